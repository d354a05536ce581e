/*
 * Base for screens that show a toolbar title and one block of text: subclasses pass two string
 * resource ids to the constructor, and onCreate inflates the layout, sets up the toolbar with a
 * back arrow that closes the screen, and fills in the text.
 */
package cn.privitra.batterylease.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cn.privitra.batterylease.R;
import cn.privitra.batterylease.base.BaseActivity;

/**
 * desc   : 标题加一段文字的页面，子类给出标题和正文的字符串
 */
public abstract class TextActivity extends BaseActivity {
    private final int titleId;
    private final int textId;

    protected TextActivity(int titleId, int textId) {
        this.titleId = titleId;
        this.textId = textId;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initActionBar, which looks up the toolbar inside it.
        setContentView(R.layout.activity_text);
        initActionBar();
        ((TextView) findViewById(R.id.tv_content)).setText(textId);
    }

    public void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        // Cleared before setSupportActionBar so the toolbar's own title stays empty and tv_title
        // carries the visible title.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ((TextView) toolbar.findViewById(R.id.tv_title)).setText(titleId);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
