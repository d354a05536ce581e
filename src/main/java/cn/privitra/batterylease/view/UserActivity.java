/*
 * Shows the account page and routes its taps to other screens. Each resume reads the stored
 * "userid" from SharedPreferences; if it is positive, the user-service section, logout button and
 * stored username are shown, otherwise they are hidden. Every tap registered in initView goes
 * through one onClick switch, which re-reads "userid" to decide between the target screen and
 * LoginActivity. Logout overwrites the stored session keys and closes the page.
 */
package cn.privitra.batterylease.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.privitra.batterylease.R;
import cn.privitra.batterylease.base.BaseActivity;
import cn.privitra.batterylease.bean.ClientUser;
import cn.privitra.batterylease.util.SharedPreferencesUtil;

public class UserActivity extends BaseActivity implements View.OnClickListener {
    // 个人信息
    private TextView tvUsername;
    private TextView tvAbout;
    private ImageView ivProfile;
    private Button btnLogout;

    private LinearLayout llUserService;
    private RelativeLayout rlWallet;
    private RelativeLayout rlDiscount;
    private RelativeLayout rlOrder;
    private RelativeLayout rlHelp;
    private RelativeLayout rl_ex;

    private Toolbar activityMainToolbar;
    private ClientUser user;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user);
        initView();
        initActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes here rather than in onCreate, so a login or logout done on another screen
        // shows up when this page returns to the front.
        initData();
    }

    /**
     * 初始化顶部菜单
     */
    public void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // The back arrow only finishes this activity and does no other cleanup.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        activityMainToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        ivProfile = (ImageView) findViewById(R.id.iv_profile);
        tvUsername = (TextView) findViewById(R.id.tv_username);
        tvAbout = (TextView) findViewById(R.id.tv_about);
        tvAbout.setOnClickListener(this);
        rlWallet = (RelativeLayout) findViewById(R.id.rl_wallet);
        rlDiscount = (RelativeLayout) findViewById(R.id.rl_discount);
        rlOrder = (RelativeLayout) findViewById(R.id.rl_order);
        llUserService = (LinearLayout) findViewById(R.id.ll_user_service);
        btnLogout = (Button) findViewById(R.id.btn_logout);
        btnLogout.setOnClickListener(this);

        // All these views share this activity's onClick, which tells them apart by view id.
        ivProfile.setOnClickListener(this);
        tvUsername.setOnClickListener(this);
        rlWallet.setOnClickListener(this);
        rlDiscount.setOnClickListener(this);
        rlOrder.setOnClickListener(this);

        rlHelp = (RelativeLayout) findViewById(R.id.rl_help);
        rlHelp.setOnClickListener(this);

        rl_ex = (RelativeLayout) findViewById(R.id.rl_ex);
        rl_ex.setOnClickListener(this);
    }


    private void initData() {
        // getData returns an Object, so it is turned into a string and parsed. The default 0, and
        // the -1 written on logout, both fail the > 0 test, so the page shows the logged-out
        // layout.
        int userid = Integer.parseInt(SharedPreferencesUtil.getData(this, "userid", 0).toString());
        if (userid > 0) {
            llUserService.setVisibility(View.VISIBLE);
            btnLogout.setVisibility(View.VISIBLE);
            // The fallback name is used only when no "username" is stored. After logout "" is
            // stored, but the logged-out branch never reads it.
            tvUsername.setText(SharedPreferencesUtil.getData(this, "username", "匿名用户").toString());

        } else {
            btnLogout.setVisibility(View.GONE);
            llUserService.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        Intent intent;
        Intent order;
        switch (v.getId()) {
            case R.id.tv_about:
                intent = new Intent();
                intent.setClass(this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_profile:
                // The id is read again at tap time rather than cached from initData, so each case
                // sees the current stored session.
                int userid = Integer.parseInt(SharedPreferencesUtil.getData(this, "userid", 0).toString());
                // A logged-out tap on the avatar does nothing; only the username tap sends the
                // user to login.
                if (userid > 0) {
                    intent = new Intent();
                    intent.setClass(this, UserInfoActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.tv_username:
                int u = Integer.parseInt(SharedPreferencesUtil.getData(this, "userid", 0).toString());

                // The username opens login only when logged out; a logged-in tap does nothing.
                if (u <= 0) {
                    intent = new Intent();
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.rl_wallet:
                int userid1 = Integer.parseInt(SharedPreferencesUtil.getData(this, "userid", 0).toString());
                // Wallet and orders need a session; without one the same tap opens LoginActivity
                // instead.
                if (userid1 > 0) {
                    intent = new Intent();
                    intent.setClass(this, WalletActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent();
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.rl_order:
                int userid2 = Integer.parseInt(SharedPreferencesUtil.getData(this, "userid", 0).toString());
                if (userid2 > 0) {
                    order = new Intent();
                    order.setClass(this, OrdersActivity.class);
                    startActivity(order);
                } else {
                    intent = new Intent();
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            //宣传文案
            case R.id.rl_ex:
                Intent ex=new Intent();
                ex.setClass(this,ExplanationActivity.class);
                startActivity(ex);
                break;
            //帮助
            case R.id.rl_help:
                Intent help = new Intent();
                help.setClass(this,HelpActivity.class);
                startActivity(help);
                break;
            case R.id.btn_logout:
                // Logout writes sentinel values instead of removing keys. -1 for "userid" makes
                // later > 0 checks fail here and in other screens that read the same keys.
                SharedPreferencesUtil.saveData(this, "userid", -1);
                SharedPreferencesUtil.saveData(this, "username", "");
                SharedPreferencesUtil.saveData(this, "mobile", "");
                SharedPreferencesUtil.saveData(this, "deposit", 0);
                SharedPreferencesUtil.saveData(this, "cardno", "");
                SharedPreferencesUtil.saveData(this, "status", -1);

                Toast.makeText(this, "退出成功", Toast.LENGTH_SHORT).show();
                // The page closes instead of refreshing, so the logged-out layout is only seen
                // when the page is opened again.
                finish();
                break;
            default:
                break;
        }

    }
}
