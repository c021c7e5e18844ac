// Stand-in for the UnifyPay SDK's request (see UnifyPayPlugin).
package com.chinaums.pppay.unify;

public class UnifyPayRequest {
    public String payChannel;
    public String payData;
}
