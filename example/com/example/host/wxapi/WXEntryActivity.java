package com.example.host.wxapi;

import android.app.Activity;

/** Where WeChat's answers land in the host app; the plug-in reads them as this activity starts. */
public class WXEntryActivity extends Activity {
}
