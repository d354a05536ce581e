/*
 * Shows the username, mobile and cardno values saved in the app's preferences file, under a
 * toolbar whose back arrow closes the screen.
 */
package cn.privitra.batterylease.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cn.privitra.batterylease.R;
import cn.privitra.batterylease.base.BaseActivity;
import cn.privitra.batterylease.util.SharedPreferencesUtil;

/**
 * desc   : 个人信息，显示本地保存的姓名、手机号和身份证号
 */
public class UserInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        // Each field shows an empty string when its key was never saved; toString is needed
        // because getData returns Object, and it turns a stored Integer into its digits.
        initActionBar();
        ((TextView) findViewById(R.id.tv_username)).setText(SharedPreferencesUtil.getData(this, "username", "").toString());
        ((TextView) findViewById(R.id.tv_mobile)).setText(SharedPreferencesUtil.getData(this, "mobile", "").toString());
        ((TextView) findViewById(R.id.tv_cardno)).setText(SharedPreferencesUtil.getData(this, "cardno", "").toString());
    }

    public void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        // Emptied before setSupportActionBar so only the tv_title text appears as the title, the
        // same setup TextActivity uses.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ((TextView) toolbar.findViewById(R.id.tv_title)).setText(R.string.title_user_info);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
