/*
 * Wraps the package list of one direct-apps answer under a single key, serializes it with fastjson
 * and passes the string to onEventCallback, which reaches onSuccess unless overridden.
 */
package cn.alralio.qmfpaykit.bridge;

import cn.alralio.qmfpaykit.QmfPayKitCallback;

import com.alibaba.fastjson.JSONObject;
import com.unionpay.UPPayAssistEx;

import java.util.List;

/**
 * UnionPay's answer to getDirectApps: the apps it names go to the callback as {"apps": [...]}.
 */
public class DirectAppsListener implements UPPayAssistEx.DirectAppsCallback {

    private final QmfPayKitCallback callback;

    public DirectAppsListener(PayKitBridge bridge, QmfPayKitCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(List<String> apps) {
        // Without a callback, the answer is dropped.
        if (callback != null) {
            JSONObject json = new JSONObject();
            json.put("apps", apps);
            callback.onEventCallback(json.toJSONString());
        }
    }
}
