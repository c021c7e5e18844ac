/*
 * Drives WeChat answers through the host's two entry activities and checks where each one lands:
 * nowhere, the bridge's pending wxCallback, or the UnifyPay plugin's listener. answer builds a
 * WXLaunchMiniProgram.Resp, stores it in intent extras along with a token and a command type, and
 * runs the entry activity through its lifecycle. The plug-in is loaded first by a ByJs call, with
 * the host as the uni activity.
 */
package uts.sdk.modules.AlralioQmfPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.alralio.qmfpaykit.QmfPayKitManager;
import cn.alralio.qmfpaykit.bridge.PayKitBridge;
import cn.alralio.qmfpaykit.bridge.UpPayListener;

import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.example.host.HostActivity;
import com.example.host.wxapi.WXEntryActivity;
import com.example.host.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSJSONObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The plug-in loads once in its JVM (surefire forks one a test class), with the Application of the
 * uni activity of that moment; so the WeChat answers are checked in one test.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatAnswerTest {

    /**
     * Answers carrying any other wx_token_key are ignored, as the first answer in the test shows.
     */
    private static final String TOKEN = "com.tencent.mm.openapi.token";

    private static void answer(Class<? extends Activity> entry, String token, int commandType, String extMsg) {
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = extMsg;
        Bundle extras = new Bundle();
        // toBundle writes the response's fields into the extras, with errCode left at its default
        // of 0, and the entry activity reads them back.
        resp.toBundle(extras);
        Intent intent = new Intent().putExtras(extras)
                .putExtra("wx_token_key", token).putExtra("_wxapi_command_type", commandType);
        // setup() creates, starts and resumes the activity; pause().resume() then takes it through
        // one more resume.
        Robolectric.buildActivity(entry, intent).setup().pause().resume();
    }

    @Test
    public void weChatAnswersReachThePendingCallbackOnceAndOtherwiseTheUpPayListener() {
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        UTSAndroid.setUniActivity(host);
        assertTrue(IndexKt.checkAppInstalledByJs(host.getPackageName())); // the plug-in loads
        PayKitBridge bridge = (PayKitBridge) QmfPayKitManager.getInstance();
        List<UTSJSONObject> mini = new ArrayList<>();
        List<UTSJSONObject> upPay = new ArrayList<>();
        bridge.unifyPayPlugin = UnifyPayPlugin.getInstance(host);
        bridge.unifyPayPlugin.setListener(new UpPayListener(bridge, PayKitTest.callbackInto(upPay)));
        bridge.wxCallback = PayKitTest.callbackInto(mini);

        // These three answers must change nothing: a wrong token, type 5 on WXEntryActivity, and
        // type 19 on WXPayEntryActivity. Only type 19 on the first and type 5 on the second are
        // accepted below.
        answer(WXEntryActivity.class, "other.token", 19, "forged");
        answer(WXEntryActivity.class, TOKEN, 5, "wrong type");
        answer(WXPayEntryActivity.class, TOKEN, 19, "wrong type");
        assertTrue(mini.isEmpty());
        assertTrue(upPay.isEmpty());
        assertNotNull(bridge.wxCallback);

        // The first accepted mini-program answer goes to the pending wxCallback with its extMsg
        // and errCode, and then clears it.
        answer(WXEntryActivity.class, TOKEN, 19, "opened");
        assertEquals(1, mini.size());
        assertEquals("opened", mini.get(0).getString("extMsg"));
        assertEquals(0, mini.get(0).getIntValue("errCode"));
        assertNull(bridge.wxCallback);

        // With wxCallback used up, both answers fall to the plugin's WeChat listener. It reports
        // extMsg as resultInfo and errCode as the string resultCode, so errCode 0 becomes "0".
        answer(WXEntryActivity.class, TOKEN, 19, "again");
        answer(WXPayEntryActivity.class, TOKEN, 5, "paid");
        assertEquals(1, mini.size());
        assertEquals(2, upPay.size());
        assertEquals("again", upPay.get(0).getString("resultInfo"));
        assertEquals("paid", upPay.get(1).getString("resultInfo"));
        assertEquals("0", upPay.get(1).getString("resultCode"));
    }
}
