/*
 * Shows the wallet and runs the deposit payment flow. Each resume fetches the user record by the
 * stored id, writes its fields back to SharedPreferences, and shows the balance and a deposit
 * label derived from status and deposit. Tapping the deposit label starts a chain: createOrder
 * makes a deposit order and keeps its sn, prePay sends that sn, and wxPay logs the prepay id and
 * closes the progress dialog. The payment outcome arrives as an EventBus MessageEvent while the
 * activity is started. Type 0 calls finishPay with the kept sn, which marks status 2 and reloads.
 */
package cn.privitra.batterylease.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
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
import cn.privitra.batterylease.bean.Order;
import cn.privitra.batterylease.bean.Result;
import cn.privitra.batterylease.bean.UnifiedOrderRespose;
import cn.privitra.batterylease.service.OrderService;
import cn.privitra.batterylease.service.UserService;
import cn.privitra.batterylease.util.MessageEvent;
import cn.privitra.batterylease.util.SharedPreferencesUtil;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class WalletActivity extends BaseActivity implements View.OnClickListener {

    // 钱包信息
    private TextView tvBalance;
    private Button btnDesc;
    private Button btnRecharge;
    private RelativeLayout rlCoupon;
    private TextView tvDeposit;
    private ImageView ivArrow;
    private LinearLayout llUserService;
    private Toolbar activityMainToolbar;
    private RelativeLayout rlDeposit;

    /**
     * Last user record from the server, set in initData's onNext.
     */
    private ClientUser user;
    /**
     * Created only in createOrder's subscribe hook. It is dismissed by wxPay and by the error
     * handlers of createOrder, prePay and finishPay, so those paths expect createOrder to have run
     * first.
     */
    private ProgressDialog mDialog;
    /**
     * Serial of the latest deposit order. Set in createOrder and read by onMessageEvent when a
     * success event arrives, which may be long after the order call.
     */
    private String sn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_wallet);
        initView();
        initActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from the server on every resume, so changes made in RechargeActivity or
        // DepositActivity appear on return.
        initData();
    }

    /**
     * 初始化顶部菜单
     */
    public void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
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
        // Only btn_recharge, rl_deposit and tv_deposit have cases in onClick; taps on the other
        // registered views reach its default branch.
        activityMainToolbar.setOnClickListener(this);

        tvBalance = (TextView) findViewById(R.id.tv_balance);
        tvBalance.setOnClickListener(this);

        btnDesc = (Button) findViewById(R.id.btn_desc);
        btnDesc.setOnClickListener(this);

        btnRecharge = (Button) findViewById(R.id.btn_recharge);
        btnRecharge.setOnClickListener(this);

        rlCoupon = (RelativeLayout) findViewById(R.id.rl_coupon);
        rlCoupon.setOnClickListener(this);

        tvDeposit = (TextView) findViewById(R.id.tv_deposit);
        tvDeposit.setOnClickListener(this);

        ivArrow = (ImageView) findViewById(R.id.iv_arrow);
        ivArrow.setOnClickListener(this);

        rlDeposit = (RelativeLayout) findViewById(R.id.rl_deposit);
        rlDeposit.setOnClickListener(this);

        llUserService = (LinearLayout) findViewById(R.id.ll_user_service);
        llUserService.setOnClickListener(this);


    }


    private void initData() {
        // The stored id is parsed from its string form; with nothing stored the request is made
        // for id 0.
        Observable<Result<ClientUser>> cu = UserService.info(Integer.parseInt(SharedPreferencesUtil.getData(this, "userid", 0).toString()));
        cu.subscribeOn(Schedulers.newThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<ClientUser>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(WalletActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                        Log.e("login.onError", e.toString());
                    }

                    @Override
                    public void onNext(Result<ClientUser> cuResult) {
                        Log.e("login.onNext", cuResult.toString());
                        if (cuResult.getCode() == 200) {

                            user = cuResult.getData();

                            // Writes server values back to the shared keys that UserActivity
                            // reads. Empty or null text fields are stored as "", so later toString
                            // calls on them have a value.
                            SharedPreferencesUtil.saveData(WalletActivity.this, "userid", user.getId());
                            SharedPreferencesUtil.saveData(WalletActivity.this, "username", TextUtils.isEmpty(user.getUsername())?"":user.getUsername());
                            SharedPreferencesUtil.saveData(WalletActivity.this, "mobile", TextUtils.isEmpty(user.getMobile())?"":user.getMobile());
                            SharedPreferencesUtil.saveData(WalletActivity.this, "deposit", user.getDeposit());
                            SharedPreferencesUtil.saveData(WalletActivity.this, "cardno", TextUtils.isEmpty(user.getCardno())?"":user.getCardno());
                            SharedPreferencesUtil.saveData(WalletActivity.this, "status", user.getStatus());

                            // The "#" pattern prints no fraction digits and rounds half-even by
                            // default: 12.6 shows as "13", 12.5 as "12".
                            tvBalance.setText(""+ new DecimalFormat("#").format(user.getBalance()));

                            // Mapping: status 1 with deposit 0 gives the pay prompt; a positive
                            // deposit with status 2 or 3 gives "paid"; a positive deposit with
                            // status 5 gives "refund pending". Any other pair, e.g. status 4 or
                            // deposit 0 with status 2, falls to the pay prompt.
                            if(user.getStatus() == 1&& user.getDeposit()==0){
                                tvDeposit.setText("缴纳押金");
                            }else if(user.getDeposit()>0 && user.getStatus() == 2){
                                tvDeposit.setText("已交押金");
                            }else if(user.getDeposit()>0 && user.getStatus() == 3){
                                tvDeposit.setText("已交押金");
                            }else if(user.getDeposit()>0 && user.getStatus() == 5){
                                tvDeposit.setText("押金退款申请中");
                            }else{
                                tvDeposit.setText("缴纳押金");
                            }

                        } else {
                            // On a non-200 code only the server message is shown; the views keep
                            // their earlier values.
                            Toast.makeText(WalletActivity.this, cuResult.getMsg(), Toast.LENGTH_SHORT).show();

                        }
                    }
                });
    }


    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_recharge:
                intent = new Intent();
                intent.setClass(this, RechargeActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_deposit:
                intent = new Intent();
                intent.setClass(this, DepositActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_deposit:
                // Tapping the deposit label starts the order chain; the label text set in initData
                // is not checked here.
                createOrder();
                break;
            default:
                break;
        }

    }

    private void createOrder() {
        Observable<Result<Order>> cu = OrderService
                .createDepositOrder(String.valueOf(SharedPreferencesUtil.getData(this, "userid", 0)));
        // In RxJava 1 the subscribeOn nearest the source decides where the request runs (a new
        // thread). The later subscribeOn(mainThread) makes doOnSubscribe run on the main thread,
        // which is needed because it creates and shows a dialog. observeOn delivers results on the
        // main thread.
        cu.subscribeOn(Schedulers.newThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {

                        mDialog = new ProgressDialog(WalletActivity.this);
                        mDialog.setMessage("提交订单...");
                        // Back can cancel the dialog, but a touch outside it cannot.
                        mDialog.setCancelable(true);
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<Order>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        mDialog.dismiss();
                        Log.e("onError", e.toString());
                    }

                    @Override
                    public void onNext(Result<Order> cuResult) {
                        if (cuResult.getCode() == 200) {
                            Order order = cuResult.data;
                            // Kept in the field because the success event that needs it arrives
                            // later, outside this callback.
                            sn = order.getSn();
                            prePay(order);
                        } else {
                            Toast.makeText(WalletActivity.this, cuResult.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    /**
     * 统一下单
     *
     * @param order
     */
    private void prePay(Order order) {
        // Asks the server to pre-create the payment for this order; the dialog from createOrder
        // stays shown meanwhile.
        Observable<Result<UnifiedOrderRespose>> cu = OrderService.prePay(order.getSn());
        cu.subscribeOn(Schedulers.newThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {

                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<UnifiedOrderRespose>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        mDialog.dismiss();
                        Log.e("onError", e.toString());
                    }

                    @Override
                    public void onNext(Result<UnifiedOrderRespose> resultBean) {
                        Log.e("main.onNext", resultBean.toString());
                        if (resultBean.getCode() == 200) {
                            // Only a 200 reply moves on to wxPay, which is where the dialog is
                            // normally dismissed.
                            wxPay(resultBean.data);
                        }
                    }
                });
    }

    /**
     * 完成支付
     *
     * @param sn
     */
    private void finishPay(String sn) {
        // Reports the paid order to the server, identified by the sn from createOrder.
        Observable<Result<Order>> cu = OrderService.payFinish(sn);
        cu.subscribeOn(Schedulers.newThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {

                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<Order>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        mDialog.dismiss();
                        Log.e("onError", e.toString());
                    }

                    @Override
                    public void onNext(Result<Order> resultBean) {
                        Log.e("main.onNext", resultBean.toString());
                        if (resultBean.getCode() == 200) {
                            // Status 2 is stored at once; the initData call below then fetches the
                            // server record and overwrites all cached fields.
                            SharedPreferencesUtil.saveData(WalletActivity.this, "status", 2);
                            Toast.makeText(WalletActivity.this, "缴纳成功，开始认证", Toast.LENGTH_SHORT).show();
                            initData();
                        }
                    }
                });
    }


    /**
     * Takes the unified-order reply, computes a timestamp it discards, logs the prepay id, and
     * closes the dialog shown since createOrder.
     */
    private void wxPay(UnifiedOrderRespose uor) {
        genTimeStamp();
        Log.e("prepayid", uor.getPrepay_id());
        mDialog.dismiss();

    }

    /**
     * 时间戳（秒）
     */
    private long genTimeStamp() {
        // Whole seconds since the epoch; integer division drops the remainder, e.g. 5,999 ms gives
        // 5.
        return System.currentTimeMillis() / 1000;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so payment events posted while the screen is
        // stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode runs the handler on the UI thread, which the toasts and finishPay's
     * subscription need.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {

        // Type -2 means cancelled, -1 failed, 0 succeeded; any other type is ignored.
        switch (messageEvent.getType()) {

            case -2:
                Toast.makeText(this, "取消支付", Toast.LENGTH_LONG).show();
                break;

            case -1:
                Toast.makeText(this, "支付失败", Toast.LENGTH_LONG).show();
                break;

            case 0:
                //支付成功通知服务端动作
                finishPay(sn);
                break;

            default:
                break;
        }
    }

}
