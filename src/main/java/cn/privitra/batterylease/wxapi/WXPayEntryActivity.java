package cn.privitra.batterylease.wxapi;

import android.app.Activity;

public class WXPayEntryActivity extends Activity {
}
