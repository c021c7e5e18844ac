/*
 * Gives event results the success path by default: onEventCallback forwards to onSuccess unless a
 * subclass overrides it.
 */
package cn.alralio.qmfpaykit;

/**
 * Receives the result of one kit call as a JSON object string.
 */
public abstract class QmfPayKitCallback {

    public abstract void onSuccess(String result);

    public abstract void onFailed(String result);

    public void onEventCallback(String result) {
        onSuccess(result);
    }
}
