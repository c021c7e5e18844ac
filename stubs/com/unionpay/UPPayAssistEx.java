// Stand-in for the UnionPay SDK (a payment service that can't be had here): its wallet is any app
// that takes ACTION_PAY; it starts that wallet for a result and never reports paid by itself.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class UPPayAssistEx {

    public static final String ACTION_PAY = "com.unionpay.PAY";
    public static final int REQUEST_CODE = 10;

    public interface DirectAppsCallback {
        void onResult(List<String> apps);
    }

    public static boolean checkWalletInstalled(Context context, String mode, String merchantInfo) {
        return !wallets(context).isEmpty();
    }

    public static void startPay(Context context, String spId, String sysProvider, String tn, String serverMode) {
        startSEPay(context, spId, sysProvider, tn, serverMode, null);
    }

    public static void startSEPay(Context context, String spId, String sysProvider, String tn, String serverMode, String seType) {
        Intent intent = new Intent(ACTION_PAY)
                .putExtra("spId", spId)
                .putExtra("sysProvider", sysProvider)
                .putExtra("tn", tn)
                .putExtra("serverMode", serverMode)
                .putExtra("seType", seType);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
    }

    public static void getDirectApps(Context context, String serverMode, String merchantInfo, DirectAppsCallback callback) {
        callback.onResult(wallets(context));
    }

    private static List<String> wallets(Context context) {
        List<String> apps = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(ACTION_PAY), 0)) {
            apps.add(info.activityInfo.packageName);
        }
        return apps;
    }
}
