// Stand-in for the UnifyPay SDK's WeChat listener (see UnifyPayPlugin).
package com.chinaums.pppay.unify;

import android.app.Activity;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface UnifyPayWXListener {
    void onResponse(Activity activity, BaseResp resp);
}
