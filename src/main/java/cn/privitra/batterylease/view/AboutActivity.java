/*
 * Shows the about title and text through TextActivity's layout and toolbar.
 */
package cn.privitra.batterylease.view;

import cn.privitra.batterylease.R;

/**
 * desc   : 关于我们
 */
public class AboutActivity extends TextActivity {

    public AboutActivity() {
        super(R.string.title_about, R.string.text_about);
    }
}
