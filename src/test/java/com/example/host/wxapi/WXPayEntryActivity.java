package com.example.host.wxapi;

import android.app.Activity;

/** Where WeChat's pay answers land in the host app. */
public class WXPayEntryActivity extends Activity {
}
