/*
 * Hands out one lazily created PayKitBridge for the whole process. Callers see only the abstract
 * operations it answers: named method calls with a callback, activity results, result code pairs
 * and application setup.
 */
package cn.alralio.qmfpaykit;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cn.alralio.qmfpaykit.bridge.PayKitBridge;

/**
 * The kit's entry point: one bridge serves every call of the plug-in.
 */
public abstract class QmfPayKitManager {

    private static QmfPayKitManager instance;

    /**
     * Synchronized so that concurrent first calls build a single bridge.
     */
    public static synchronized QmfPayKitManager getInstance() {
        if (instance == null) {
            instance = new PayKitBridge();
        }
        return instance;
    }

    public abstract String invokeMethod(Context context, String methodName, QmfPayKitCallback callback);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onCallback(String resultCode, String resultInfo);

    public abstract void onCreate(Application application);
}
