/*
 * Checks the plug-in's JS-facing functions and the bridge's result paths under Robolectric,
 * against the stub UnionPay and UnifyPay SDKs. setUp registers a fresh HostActivity as the uni
 * activity and clears the fields of the shared PayKitBridge. Results are collected into
 * UTSJSONObject lists through MyQmfPayKitCallback. Activity results travel from
 * ShadowActivity.receiveResult to HostActivity.onActivityResult and then to UTSAndroid's
 * listeners.
 */
package uts.sdk.modules.AlralioQmfPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import cn.alralio.qmfpaykit.QmfPayKitManager;
import cn.alralio.qmfpaykit.bridge.DirectAppsListener;
import cn.alralio.qmfpaykit.bridge.PayKitBridge;
import cn.alralio.qmfpaykit.bridge.UpPayListener;

import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.example.host.HostActivity;
import com.unionpay.UPPayAssistEx;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayKitTest {

    private Activity activity;
    private PayKitBridge bridge;
    /**
     * JUnit 4 creates a new test instance for each method, so got starts empty in every test.
     */
    private final List<UTSJSONObject> got = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        UTSAndroid.setUniActivity(activity);
        bridge = (PayKitBridge) QmfPayKitManager.getInstance();
        // getInstance hands every test the same bridge, and it outlives each test in the JVM, so
        // these fields are cleared or an earlier test's values would leak in.
        bridge.appId = null;
        bridge.unifyPayPlugin = null;
        bridge.wxCallback = null;
        bridge.unionPayCallback = null;
    }

    /**
     * Static so that WeChatAnswerTest can reuse it; the lambda returns Unit.INSTANCE because the
     * Kotlin function type it implements expects Unit from Java.
     */
    static MyQmfPayKitCallback callbackInto(List<UTSJSONObject> got) {
        return new MyQmfPayKitCallback(result -> {
            got.add(result);
            return Unit.INSTANCE;
        });
    }

    /**
     * Registers an activity for UPPayAssistEx.ACTION_PAY with the shadow package manager. The
     * stub's wallet lookup queries that action, so the package then counts as an installed wallet
     * and is listed by getDirectApps.
     */
    private void installWallet(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".PayActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(UPPayAssistEx.ACTION_PAY), info);
    }

    @Test
    public void checkAppInstalledAnswersWhetherPackageManagerKnowsThePackage() {
        assertTrue(IndexKt.checkAppInstalledByJs(activity.getPackageName()));
        assertFalse(IndexKt.checkAppInstalledByJs("com.example.not.installed"));
    }

    @Test
    public void checkWalletInstalledAnswersWhetherAWalletIsInstalled() {
        // No activity takes ACTION_PAY yet, so the stub reports no wallet; the mode and merchant
        // arguments do not change its answer.
        assertFalse(IndexKt.checkWalletInstalledByJs("00", "merchant"));
        installWallet("com.unionpay");
        assertTrue(IndexKt.checkWalletInstalledByJs("00", "merchant"));
    }

    @Test
    public void requestsWithThePlaceholderKeyChangeNothingAndStartNothing() {
        // A plugin with no listener, plus an installed wallet, makes any change visible. Each
        // ...ByJs call below must leave the bridge fields, the plugin's listener and the started
        // activities as they were, and must never call back.
        UnifyPayPlugin plugin = UnifyPayPlugin.getInstance(activity);
        plugin.setListener(null);
        bridge.unifyPayPlugin = plugin;
        installWallet("com.unionpay");
        UTSCallback callback = new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                got.add((UTSJSONObject) args[0]);
                return null;
            }
        };
        UTSJSONObject params = new UTSJSONObject();
        params.put("appId", "wx01");
        params.put("tn", "100");

        IndexKt.initializeByJs(params);
        IndexKt.cleanByJs();
        IndexKt.wxMiniPayByJs(params, callback);
        IndexKt.upPayByJs("01", "{}", callback);
        IndexKt.ysfPayByJs("{\"tn\":\"100\"}", callback);
        IndexKt.startPayByJs(params, callback);
        IndexKt.getDirectAppsByJs(params, callback);

        assertNull(bridge.appId);
        assertSame(plugin, bridge.unifyPayPlugin);
        assertNull(plugin.getListener());
        assertNull(bridge.wxCallback);
        assertNull(bridge.unionPayCallback);
        // Null means no call started any activity, even though a wallet is installed to take the
        // pay action.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(got.isEmpty());
    }

    @Test
    public void upPayResultReachesTheLatestCallerAndIsDroppedWithoutAPlugin() {
        List<UTSJSONObject> first = new ArrayList<>();
        UnifyPayPlugin plugin = UnifyPayPlugin.getInstance(activity);
        bridge.unifyPayPlugin = plugin;
        // The second setListener replaces the first, so onCallback below reaches only got.
        plugin.setListener(new UpPayListener(bridge, callbackInto(first)));
        plugin.setListener(new UpPayListener(bridge, callbackInto(got)));

        // getInstance returns the bridge set up above, so the result goes to the listener of
        // bridge.unifyPayPlugin.
        QmfPayKitManager.getInstance().onCallback("0000", "paid");
        assertTrue(first.isEmpty());
        assertEquals(1, got.size());
        assertEquals("0000", got.get(0).getString("resultCode"));
        assertEquals("paid", got.get(0).getString("resultInfo"));

        // With no plugin on the bridge, the late result reaches no listener and got keeps one
        // entry.
        bridge.unifyPayPlugin = null;
        QmfPayKitManager.getInstance().onCallback("1000", "late");
        assertEquals(1, got.size());
    }

    @Test
    public void unionPayResultReachesTheCallbackOnceWithItsMessage() {
        // Each case pairs a pay_result with the resultInfo it must produce. The upper-case FAIL is
        // matched as well, and an unknown value yields an empty resultInfo.
        String[][] cases = {
                {"success", "云闪付支付成功"}, {"FAIL", "云闪付支付失败！"}, {"cancel", "用户取消了云闪付支付"}, {"pending", ""}};
        for (String[] c : cases) {
            got.clear();
            bridge.unionPayCallback = callbackInto(got);
            // The stub starts the wallet with startActivityForResult under REQUEST_CODE. The next
            // line takes that request so that results can be fed back with its code.
            UPPayAssistEx.startPay(activity, null, null, "100", "00");
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            // Carries no pay_result and must produce no callback.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()); // another activity's result
            Intent result = new Intent().putExtra("pay_result", c[0]).putExtra("result_data", "{\"sign\":\"s\"}");
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
            // The same result sent a second time must not reach the callback again, so each
            // callback is used once.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);

            assertEquals(1, got.size());
            assertEquals(c[0], got.get(0).getString("resultCode"));
            assertEquals(c[1], got.get(0).getString("resultInfo"));
            assertEquals("{\"sign\":\"s\"}", got.get(0).getString("result_data"));
        }
    }

    @Test
    public void directAppsAnswerReachesTheCallback() {
        installWallet("com.unionpay");
        // The stub answers synchronously, so the result is in got as soon as this call returns.
        UPPayAssistEx.getDirectApps(activity, "00", null, new DirectAppsListener(bridge, callbackInto(got)));
        assertEquals(1, got.size());
        assertEquals(Arrays.asList("com.unionpay"), got.get(0).getJSONArray("apps"));
    }
}
