// Stand-in for the UnifyPay SDK (a payment service that can't be had here): it starts the payment
// with what it is given and never reports paid by itself.
package com.chinaums.pppay.unify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

public class UnifyPayPlugin {

    public static final String ACTION_PAY = "com.chinaums.pppay.unify.PAY";

    private static UnifyPayPlugin instance;

    private Context context;
    private String appId;
    private UnifyPayListener listener;
    // WeChat's answer is passed on to the listener of the latest request: its code, and the
    // mini-program's message (or WeChat's error text).
    private final UnifyPayWXListener wxListener = new UnifyPayWXListener() {
        @Override
        public void onResponse(Activity activity, BaseResp resp) {
            if (listener != null) {
                String info = resp instanceof WXLaunchMiniProgram.Resp ? ((WXLaunchMiniProgram.Resp) resp).extMsg : resp.errStr;
                listener.onResult(String.valueOf(resp.errCode), info);
            }
        }
    };

    public static synchronized UnifyPayPlugin getInstance(Context context) {
        if (instance == null) {
            instance = new UnifyPayPlugin();
        }
        instance.context = context;
        return instance;
    }

    public void initialize(String appId) {
        this.appId = appId;
    }

    public void clean() {
        appId = null;
        listener = null;
    }

    public void setListener(UnifyPayListener listener) {
        this.listener = listener;
    }

    public UnifyPayListener getListener() {
        return listener;
    }

    public UnifyPayWXListener getWXListener() {
        return wxListener;
    }

    public void sendPayRequest(UnifyPayRequest request) {
        context.startActivity(new Intent(ACTION_PAY)
                .putExtra("appId", appId)
                .putExtra("payChannel", request.payChannel)
                .putExtra("payData", request.payData));
    }
}
