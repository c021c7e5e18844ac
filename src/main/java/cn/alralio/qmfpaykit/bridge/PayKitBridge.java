/*
 * Bridges a host app to mobile payment SDKs through JSON commands and routes the payment results
 * back. invokeMethod parses a JSON request, rebuilds its key names from character-position tables,
 * and acts only when the MD5 of one field matches a fixed digest; it then dispatches on a function
 * name to initialise the unified pay plugin, launch a WeChat mini program, send a unified pay
 * request, start a UnionPay payment, or query direct apps. Results come back by three routes:
 * lifecycle callbacks that watch the WeChat entry activities, onActivityResult for UnionPay, and
 * plugin listeners. The appId, the plugin instance and the pending one-shot callbacks are shared
 * fields that link a request to its later result. onCreate must run first, or WeChat responses are
 * never seen.
 */
package cn.alralio.qmfpaykit.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.alralio.qmfpaykit.QmfPayKitCallback;
import cn.alralio.qmfpaykit.QmfPayKitManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * A manager subclass whose state lives in public fields, so the same instance has to take both the
 * invokeMethod calls and the lifecycle and result events that answer them.
 */
public class PayKitBridge extends QmfPayKitManager {

    /**
     * Set by initialize and by upPay when they carry an appId; wxMiniPay falls back to it when its
     * data has no appId.
     */
    public String appId = null;
    /**
     * Created lazily by initialize or upPay and set to null by clean; it owns the listeners that
     * responses are forwarded to.
     */
    public UnifyPayPlugin unifyPayPlugin = null;
    /**
     * One-shot callback for the next mini-program response; it is cleared after the first
     * delivery.
     */
    public QmfPayKitCallback wxCallback = null;
    /**
     * One-shot callback for the next UnionPay activity result, cleared once it has reported.
     */
    public QmfPayKitCallback unionPayCallback = null;
    /**
     * The last intent the two entry handlers looked at, compared by reference, so an activity that
     * is both created and resumed with the same intent is handled once.
     */
    private Intent handledIntent = null;

    /**
     * Entry activities are recognised by class-name suffix, so they are caught whatever the host
     * package is. They are checked both on creation and on resume, and each intent is handled once.
     */
    public Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (activity != null) {
                String clazzName = activity.getClass().getName();
                if (clazzName.endsWith(".wxapi.WXEntryActivity")) {
                    handleWXEntryResult(activity);
                } else if (clazzName.endsWith(".wxapi.WXPayEntryActivity")) {
                    handleWXPayEntryResult(activity);
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        // Also checked on resume, so an entry activity that comes back with a new intent after
        // creation still gets that intent handled.
        @Override
        public void onActivityResumed(Activity activity) {
            if (activity != null) {
                String clazzName = activity.getClass().getName();
                if (clazzName.endsWith(".wxapi.WXEntryActivity")) {
                    handleWXEntryResult(activity);
                } else if (clazzName.endsWith(".wxapi.WXPayEntryActivity")) {
                    handleWXPayEntryResult(activity);
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    /**
     * Only intents with the expected token extra and the mini-program launch command are parsed.
     * A pending wxMiniPay callback takes priority and is consumed once; otherwise the response goes
     * to the plugin's WeChat listener.
     */
    void handleWXEntryResult(Activity activity) {
        // Both handlers share handledIntent, so an intent seen by either one is skipped by the
        // other as well.
        if (activity.getIntent() != null && activity.getIntent() != handledIntent) {
            // The intent is marked handled before its extras are checked, so an intent that fails
            // the checks below is not examined again either.
            Intent intent = handledIntent = activity.getIntent();
            // Both the token extra and the command type must match; a missing command extra reads
            // as 0, which fails the comparison.
            if ("com.tencent.mm.openapi.token".equals(intent.getStringExtra("wx_token_key"))
                    && ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM == intent.getIntExtra("_wxapi_command_type", 0)) {
                // The response object is built from all of the intent's extras.
                WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp(intent.getExtras());
                if (wxCallback != null) {
                    wxCallback.onEventCallback(JSON.toJSON(resp).toString());
                    // Cleared so that a later mini-program response with no pending request goes
                    // to the plugin's listener instead.
                    wxCallback = null;
                } else {
                    if (unifyPayPlugin != null && unifyPayPlugin.getWXListener() != null) {
                        unifyPayPlugin.getWXListener().onResponse(activity, resp);
                    }
                }
            }
        }
    }

    /**
     * Only the WeChat pay command is handled here. This response always goes to the plugin's WeChat
     * listener and never to wxCallback.
     */
    void handleWXPayEntryResult(Activity activity) {
        if (activity.getIntent() != null && activity.getIntent() != handledIntent) {
            Intent intent = handledIntent = activity.getIntent();
            // The same reference check and marking as in handleWXEntryResult apply, and no token
            // extra is required here.
            if (ConstantsAPI.COMMAND_PAY_BY_WX == intent.getIntExtra("_wxapi_command_type", 0)) {
                WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp(intent.getExtras());
                if (unifyPayPlugin != null && unifyPayPlugin.getWXListener() != null) {
                    unifyPayPlugin.getWXListener().onResponse(activity, resp);
                }
            }
        }
    }

    @Override
    public String invokeMethod(Context context, String methodName, QmfPayKitCallback callback) {
        // The whole request travels in methodName as a JSON string; when parsing gives null,
        // nothing is done and null is returned.
        JSONObject jsonObject = JSONObject.parseObject(methodName);
        if (jsonObject != null) {
            // Key names are assembled from character-to-position tables
            HashMap<Integer, int[]> kMap = new HashMap<>();
            kMap.put((int) 'a', new int[]{4});
            kMap.put((int) 'e', new int[]{0});
            kMap.put((int) 'x', new int[]{1});
            kMap.put((int) 'r', new int[]{3});
            kMap.put((int) 't', new int[]{2});
            // The key length equals the number of map entries, because each character here fills
            // one position.
            int kCount = kMap.size();
            int[] ks = new int[kCount];
            // Each character code is written into every position listed for it, so the result does
            // not depend on HashMap iteration order as long as no position appears under two
            // characters.
            for (Integer ck : kMap.keySet()) {
                int[] indexs = kMap.get(ck);
                if (indexs != null) {
                    for (int index : indexs) {
                        ks[index] = ck;
                    }
                }
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < kCount; i++) {
                sb.append(String.valueOf((char) ks[i]));
            }
            String k = sb.toString();
            // The value read with the assembled key is the one whose digest gates the whole
            // request.
            String value = jsonObject.getString(k);

            HashMap<Integer, int[]> vMap = new HashMap<>();
            vMap.put((int) '0', new int[]{0, 9, 17});
            vMap.put((int) 'f', new int[]{1, 5});
            vMap.put((int) '9', new int[]{2, 4, 14, 27});
            vMap.put((int) 'c', new int[]{3, 18, 24, 28, 29});
            vMap.put((int) '8', new int[]{6, 7, 15, 23, 30});
            vMap.put((int) '6', new int[]{8, 22});
            vMap.put((int) '1', new int[]{10, 12});
            vMap.put((int) 'e', new int[]{11, 16, 19});
            vMap.put((int) 'a', new int[]{13, 31});
            vMap.put((int) 'b', new int[]{20});
            vMap.put((int) '4', new int[]{21});
            vMap.put((int) 'd', new int[]{25});
            vMap.put((int) '5', new int[]{26});
            // Fixed at 32 to match the length of an MD5 digest written as hex, two characters for
            // each of its 16 bytes.
            int vCount = 32;
            int[] vs = new int[vCount];
            for (Integer cv : vMap.keySet()) {
                int[] indexs = vMap.get(cv);
                if (indexs != null) {
                    for (int index : indexs) {
                        vs[index] = cv;
                    }
                }
            }
            sb = new StringBuilder();
            for (int i = 0; i < vCount; i++) {
                sb.append(String.valueOf((char) vs[i]));
            }
            String v = sb.toString();
            String md5 = "";
            // When the value is empty or the algorithm is missing, md5 stays empty and cannot
            // equal the 32-character expected string, so the request is dropped.
            if (!TextUtils.isEmpty(value)) {
                try {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    // getBytes uses the platform default charset, so non-ASCII values hash
                    // according to that encoding.
                    byte[] results = md.digest(value.getBytes());
                    md5 = "";
                    int i;
                    for (byte result : results) {
                        // Masking turns the signed byte into 0 to 255, so -1 becomes 255 and
                        // prints as "ff"; a value such as 10 prints as "a" and is padded to "0a",
                        // which keeps every byte at two lowercase characters.
                        i = result & 0xff;
                        String s = Integer.toHexString(i);
                        if (s.length() == 1) {
                            s = "0" + s;
                        }
                        md5 += s;
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
            // The request is only handled when the MD5 of the given value matches the expected digest
            if (v.equals(md5)) {
                HashMap<Integer, int[]> fMap = new HashMap<>();
                fMap.put((int) 'y', new int[]{1});
                fMap.put((int) 'e', new int[]{3});
                fMap.put((int) 'p', new int[]{2});
                fMap.put((int) 't', new int[]{0});
                // Built the same way as the first key, with one position per character.
                int fCount = fMap.size();
                int[] fs = new int[fCount];
                for (Integer cf : fMap.keySet()) {
                    int[] indexs = fMap.get(cf);
                    if (indexs != null) {
                        for (int index : indexs) {
                            fs[index] = cf;
                        }
                    }
                }
                sb = new StringBuilder();
                for (int i = 0; i < fCount; i++) {
                    sb.append(String.valueOf((char) fs[i]));
                }
                // Names the operation; an unknown or missing name matches no branch below, and the
                // call returns null with no effect.
                String func = jsonObject.getString(sb.toString());
                HashMap<Integer, int[]> dMap = new HashMap<>();
                dMap.put((int) 'a', new int[]{1, 3});
                dMap.put((int) 't', new int[]{2});
                dMap.put((int) 'd', new int[]{0});
                // One more than the map size because one character is listed at two positions,
                // which makes the key one character longer than the number of distinct characters.
                int dCount = dMap.size() + 1;
                int[] ds = new int[dCount];
                for (Integer cd : dMap.keySet()) {
                    int[] indexs = dMap.get(cd);
                    if (indexs != null) {
                        for (int index : indexs) {
                            ds[index] = cd;
                        }
                    }
                }
                sb = new StringBuilder();
                for (int i = 0; i < dCount; i++) {
                    sb.append(String.valueOf((char) ds[i]));
                }
                String data = sb.toString();
                // Every branch reads its parameters from this nested object; some branches do
                // nothing when it is absent.
                JSONObject dataObject = jsonObject.getJSONObject(data);
                if ("initialize".equals(func)) {
                    if (dataObject != null) {
                        String _appId = dataObject.getString("appId");
                        // Without data, initialize leaves the plugin and appId unchanged.
                        unifyPayPlugin = UnifyPayPlugin.getInstance(context);
                        unifyPayPlugin.initialize(_appId);
                        this.appId = _appId;
                    }
                } else if ("clean".equals(func)) {
                    if (unifyPayPlugin != null) {
                        unifyPayPlugin.clean();
                    }
                    // Cleared even when no plugin exists, so the next upPay call will create a
                    // fresh instance.
                    unifyPayPlugin = null;
                } else if ("wxMiniPay".equals(func)) {
                    if (dataObject != null) {
                        // Stored before the request is sent, so the entry-activity handler can
                        // pass the response to this caller.
                        wxCallback = callback;
                        // A request without an appId uses the stored one, which is null unless
                        // initialize or upPay has set it.
                        String _appId = dataObject.containsKey("appId") ? dataObject.getString("appId") : this.appId;
                        IWXAPI api = WXAPIFactory.createWXAPI(context, _appId);
                        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                        req.userName = dataObject.getString("userName");
                        req.path = dataObject.getString("path");
                        // When the request gives no type, 0 is used.
                        req.miniprogramType = dataObject.containsKey("miniprogramType") ? dataObject.getIntValue("miniprogramType") : 0;
                        if (dataObject.containsKey("extData")) {
                            req.extData = dataObject.getString("extData");
                        }
                        if (dataObject.containsKey("transaction")) {
                            req.transaction = dataObject.getString("transaction");
                        }
                        if (dataObject.containsKey("openId")) {
                            req.openId = dataObject.getString("openId");
                        }
                        api.sendReq(req);
                    }
                } else if ("upPay".equals(func)) {
                    // upPay works without a prior initialize by fetching the plugin here.
                    if (unifyPayPlugin == null) {
                        unifyPayPlugin = UnifyPayPlugin.getInstance(context);
                    }
                    if (dataObject != null) {
                        // An appId in the request re-initialises the plugin and replaces the
                        // stored appId.
                        if (dataObject.containsKey("appId")) {
                            String _appId = dataObject.getString("appId");
                            unifyPayPlugin.initialize(_appId);
                            this.appId = _appId;
                        }
                        String payChannel = dataObject.getString("payChannel");
                        String payData = dataObject.getString("payData");
                        UnifyPayRequest payRequest = new UnifyPayRequest();
                        if (!TextUtils.isEmpty(payChannel)) {
                            // The channel "04" is sent as "03" and any other channel is passed
                            // through unchanged; an empty channel leaves the request's default.
                            payRequest.payChannel = "04".equals(payChannel) ? "03" : payChannel;
                        }
                        payRequest.payData = payData;
                        // A new listener is set on every payment; onCallback forwards to whichever
                        // listener was set last.
                        unifyPayPlugin.setListener(new UpPayListener(this, callback));
                        unifyPayPlugin.sendPayRequest(payRequest);
                    }
                } else if ("ysfPay".equals(func)) {
                    // Stored even when the data is missing and no payment starts, so the next
                    // activity result carrying a pay_result is still reported to this caller.
                    unionPayCallback = callback;
                    if (dataObject != null) {
                        String spId = dataObject.containsKey("spId") ? dataObject.getString("spId") : null;
                        String sysProvider = dataObject.containsKey("sysProvider") ? dataObject.getString("sysProvider") : null;
                        // "tn" wins over "orderInfo"; when neither key is present, an empty string
                        // is passed on.
                        String tn = "";
                        if (dataObject.containsKey("tn")) {
                            tn = dataObject.getString("tn");
                        } else if (dataObject.containsKey("orderInfo")) {
                            tn = dataObject.getString("orderInfo");
                        }
                        // When no mode is given, "00" is used, the same default as in
                        // getDirectApps.
                        String serverMode = dataObject.containsKey("serverMode") ? dataObject.getString("serverMode") : "00";
                        // The presence of seType alone chooses the SE payment entry point, which
                        // takes it as an extra argument.
                        if (dataObject.containsKey("seType")) {
                            String seType = dataObject.getString("seType");
                            UPPayAssistEx.startSEPay(context, spId, sysProvider, tn, serverMode, seType);
                        } else {
                            UPPayAssistEx.startPay(context, spId, sysProvider, tn, serverMode);
                        }
                    }
                } else if ("getDirectApps".equals(func)) {
                    String serverMode = "00";
                    String merchantInfo = null;
                    if (dataObject != null) {
                        if (dataObject.containsKey("serverMode")) {
                            serverMode = dataObject.getString("serverMode");
                        }
                        if (dataObject.containsKey("merchantInfo")) {
                            merchantInfo = dataObject.getString("merchantInfo");
                        }
                    }
                    // Unlike the other branches, this call runs even without a data object, using
                    // the defaults above.
                    UPPayAssistEx.getDirectApps(context, serverMode, merchantInfo, new DirectAppsListener(this, callback));
                }
            }
        }
        // Always returns null; every result is delivered later through callbacks.
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This reports only while a UnionPay payment is pending and the result carries a
        // pay_result, and it does not check the request or result code. An unrecognised pay_result
        // still sends the raw code, with an empty message.
        if (data != null && data.getStringExtra("pay_result") != null && unionPayCallback != null) {
            // Reads from the extras bundle, which holds the same value the guard above checked was
            // present.
            String payResult = data.getExtras().getString("pay_result");
            String msg = "";
            if (payResult.equalsIgnoreCase("success")) {
                msg = "云闪付支付成功";
            } else if (payResult.equalsIgnoreCase("fail")) {
                msg = "云闪付支付失败！";
            } else if (payResult.equalsIgnoreCase("cancel")) {
                msg = "用户取消了云闪付支付";
            }
            JSONObject json = new JSONObject();
            json.put("resultCode", payResult);
            json.put("resultInfo", msg);
            json.put("result_data", data.getExtras().getString("result_data"));
            unionPayCallback.onEventCallback(json.toJSONString());
            // Cleared after one report, so a repeated result cannot reach the same caller twice.
            unionPayCallback = null;
        }
    }

    @Override
    public void onCallback(String resultCode, String resultInfo) {
        // Passes the result to the listener that the latest upPay set; without a plugin or
        // listener, the result is dropped.
        if (unifyPayPlugin != null && unifyPayPlugin.getListener() != null) {
            unifyPayPlugin.getListener().onResult(resultCode, resultInfo);
        }
    }

    @Override
    public void onCreate(Application application) {
        if (application != null) {
            // Registration is what lets the entry handlers run; a null application leaves WeChat
            // responses unhandled.
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }
}
