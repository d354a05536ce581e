/*
 * Shows the explanation title and text through TextActivity's shared layout, toolbar and back
 * navigation.
 */
package cn.privitra.batterylease.view;

import cn.privitra.batterylease.R;

/**
 * desc   : 服务说明（宣传文案）
 */
public class ExplanationActivity extends TextActivity {

    public ExplanationActivity() {
        super(R.string.title_explanation, R.string.text_explanation);
    }
}
