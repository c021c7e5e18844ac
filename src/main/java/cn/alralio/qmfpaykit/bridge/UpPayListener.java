/*
 * Packs one result pair into a two-key fastjson object and delivers its string through
 * onEventCallback, which defaults to onSuccess.
 */
package cn.alralio.qmfpaykit.bridge;

import cn.alralio.qmfpaykit.QmfPayKitCallback;

import com.alibaba.fastjson.JSONObject;
import com.chinaums.pppay.unify.UnifyPayListener;

/**
 * The UnifyPay listener of one upPay: its result goes to that call's callback as
 * {"resultCode": ..., "resultInfo": ...}.
 */
public class UpPayListener implements UnifyPayListener {

    private final QmfPayKitCallback callback;

    public UpPayListener(PayKitBridge bridge, QmfPayKitCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(String resultCode, String resultInfo) {
        // Without a callback, the result is dropped.
        if (callback != null) {
            JSONObject json = new JSONObject();
            // fastjson's toJSONString omits null values by default, so a null code or info leaves
            // its key out of the string.
            json.put("resultCode", resultCode);
            json.put("resultInfo", resultInfo);
            callback.onEventCallback(json.toJSONString());
        }
    }
}
