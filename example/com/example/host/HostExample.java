/*
 * Runs the plug-in once, end to end, inside a Robolectric test method. A HostActivity is built and
 * registered first. The two install checks print their answers at once. Each payment call then
 * gets a printer callback, which records its name in silent until it is invoked, so the final loop
 * lists the calls whose callbacks had not fired by then. params builds a UTSJSONObject from
 * alternating key and value strings.
 */
package com.example.host;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import uts.sdk.modules.AlralioQmfPay.IndexKt;

/**
 * uni-app's part under Robolectric: makes HostActivity the uni activity, then calls the plug-in's
 * ...ByJs functions as a page script would, and prints what comes back.
 * Run: mvn -B -ntp -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private final List<String> silent = new ArrayList<>();

    private UTSCallback printer(String name) {
        silent.add(name);
        return new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                // remove drops one occurrence and returns false on a missing name, so a callback
                // fired twice causes no error and the name leaves the list on its first call.
                silent.remove(name);
                // args[0] assumes at least one argument; a call with none throws
                // ArrayIndexOutOfBoundsException.
                System.out.println(name + " callback <- " + args[0]);
                return null;
            }
        };
    }

    private static UTSJSONObject params(String... pairs) {
        UTSJSONObject params = new UTSJSONObject();
        // Pairs are read two at a time; an odd count makes pairs[i + 1] throw
        // ArrayIndexOutOfBoundsException for the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    @Test
    public void run() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        UTSAndroid.setUniActivity(activity);

        System.out.println("checkAppInstalledByJs(" + activity.getPackageName() + ") = "
                + IndexKt.checkAppInstalledByJs(activity.getPackageName()));
        System.out.println("checkWalletInstalledByJs(00) = " + IndexKt.checkWalletInstalledByJs("00", ""));

        IndexKt.initializeByJs(params("appId", "wx0000000000000000"));
        System.out.println("initializeByJs done");
        IndexKt.wxMiniPayByJs(params("userName", "gh_000000000000", "path", "pages/pay/index"), printer("wxMiniPayByJs"));
        IndexKt.upPayByJs("01", "{\"orderId\":\"1\"}", printer("upPayByJs"));
        IndexKt.ysfPayByJs("{\"tn\":\"100000000000\",\"serverMode\":\"01\"}", printer("ysfPayByJs"));
        IndexKt.startPayByJs(params("tn", "100000000001", "serverMode", "01"), printer("startPayByJs"));
        IndexKt.getDirectAppsByJs(params("serverMode", "01"), printer("getDirectAppsByJs"));
        IndexKt.cleanByJs();
        System.out.println("cleanByJs done");

        for (String name : silent) {
            System.out.println(name + " callback <- nothing (a request with getExtra()'s placeholder key is ignored)");
        }
    }
}
