/*
 * Shows the protocol title and text through TextActivity's shared layout and toolbar.
 */
package cn.privitra.batterylease.view;

import cn.privitra.batterylease.R;

/**
 * desc   : 使用协议
 */
public class ProtocolActivity extends TextActivity {

    public ProtocolActivity() {
        super(R.string.title_protocol, R.string.text_protocol);
    }
}
