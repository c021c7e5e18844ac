/*
 * Passes each result this activity receives to UTSAndroid.dispatchActivityResult after Activity's
 * own handling, so every listener added through onAppActivityResult sees it with its request code.
 */
package com.example.host;

import android.app.Activity;
import android.content.Intent;

import io.dcloud.uts.UTSAndroid;

/** The host app's page: the uni activity, whose results go to the plug-ins' listeners. */
public class HostActivity extends Activity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UTSAndroid.dispatchActivityResult(requestCode, resultCode, data);
    }
}
