/*
 * Shows the help title and text through TextActivity's layout and toolbar.
 */
package cn.privitra.batterylease.view;

import cn.privitra.batterylease.R;

/**
 * desc   : 使用帮助
 */
public class HelpActivity extends TextActivity {

    public HelpActivity() {
        super(R.string.title_help, R.string.text_help);
    }
}
