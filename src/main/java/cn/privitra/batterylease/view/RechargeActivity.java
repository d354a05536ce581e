/*
 * Lets the user top up their balance. Each time the screen resumes, it fetches the user's info and
 * shows the balance rounded to whole yuan. The pay button runs a chain: createOrder posts a
 * recharge order for the typed amount and keeps its sn, prePay requests a prepay for that sn, and
 * wxPay logs the prepay id and closes the progress dialog. The payment outcome arrives as an
 * EventBus MessageEvent while the screen is started, and a type 0 event calls finishPay with the
 * kept sn, which toasts and closes the screen when the server accepts it.
 */
package cn.privitra.batterylease.view;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * Description ：充值 <br>
 */
public class RechargeActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvBalance;
    private EditText etYuan;
    private ImageView ivWxpay;
    private ImageView ivWxpayS;
    private RelativeLayout rlSss;
    private LinearLayout llUserService;
    private Button btnPay;

    private Toolbar activityMainToolbar;
    /**
     * Filled from the user info response in initData and null until the first one arrives; it is
     * only used to show the balance.
     */
    private ClientUser user;
    /**
     * Set in createOrder, then read by onMessageEvent when the payment result arrives. It is null
     * until an order has been created.
     */
    private  String sn;
    /**
     * Created in createOrder's doOnSubscribe and dismissed by whichever handler ends the order,
     * prepay or payment chain.
     */
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);

        initView();
        initActionBar();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the balance is fetched
        // again each time the screen comes back.
        initData();
    }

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

    @Override
    public void onStart() {
        super.onStart();
        // Events are delivered only between onStart and onStop. The subscriber is not sticky, so
        // an event posted while the screen is stopped never reaches it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN mode delivers on the main thread, so the toasts and the finishPay chain start from the
     * UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent ) {
        // 支付结果回调
        switch (messageEvent.getType()){
            case 0:{
                // Type 0 confirms the sn kept by createOrder, which is still null if no order was
                // created on this screen.
                finishPay(this.sn);
            }
                break;
            case -1:{
                Toast.makeText(this,"支付失败",Toast.LENGTH_LONG).show();

            }
                break;
            case -2:{
                Toast.makeText(this,"取消支付",Toast.LENGTH_LONG).show();
            }
                break;
        }
    }

    /**
     * Several views get this click listener, but onClick only acts on btn_pay; clicks on the
     * others match no case.
     */
    private void initView() {
        activityMainToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        activityMainToolbar.setOnClickListener(this);

        tvBalance = (TextView) findViewById(R.id.tv_balance);
        etYuan = (EditText) findViewById(R.id.et_yuan);//充值金额

        ivWxpay = (ImageView) findViewById(R.id.iv_wxpay);
        ivWxpay.setOnClickListener(this);

        ivWxpayS = (ImageView) findViewById(R.id.iv_wxpay_s);
        ivWxpayS.setOnClickListener(this);

        rlSss = (RelativeLayout) findViewById(R.id.rl_sss);
        rlSss.setOnClickListener(this);

        llUserService = (LinearLayout) findViewById(R.id.ll_user_service);
        llUserService.setOnClickListener(this);

        btnPay = (Button) findViewById(R.id.btn_pay);
        btnPay.setOnClickListener(this);
    }

    private void initData() {
        int userid = Integer.parseInt(SharedPreferencesUtil.getData(this, "userid", 0).toString());
        Observable<Result<ClientUser>> cu = UserService.info(userid);
        // The subscription is not kept, so a reply can still arrive after the screen has closed.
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
                        // A failure is only logged, and the balance text keeps whatever it showed
                        // before.
                        Log.e("login.onError", e.toString());
                    }

                    @Override
                    public void onNext(Result<ClientUser> cuResult) {
                        Log.e("login.onNext", cuResult.toString());
                        if(cuResult.getCode()==200){
                            user = cuResult.getData();
                            // DecimalFormat("#") prints no decimals and rounds half-even, so 12.6
                            // shows as 13 and 12.5 as 12.
                            tvBalance.setText("我的余额："+new DecimalFormat("#").format(user.getBalance())+"元");
                        }else {
                            Toast.makeText(RechargeActivity.this, cuResult.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pay:
                createOrder();
                break;
        }
    }

    /**
     * 创建充值订单
     */
    private void createOrder() {
        // Only emptiness is checked; the trimmed text is sent exactly as typed.
        final String yuan = etYuan.getText().toString().trim();
        if (TextUtils.isEmpty(yuan)) {
            Toast.makeText(this, "请输入充值金额", Toast.LENGTH_SHORT).show();
            return;
        }

        // The user id is sent as String.valueOf of the stored value, where initData parses it to
        // an int.
        Observable<Result<Order>> cu = OrderService.createRechargeOrder(String.valueOf(SharedPreferencesUtil.getData(this, "userid", 0)), yuan);
        cu.subscribeOn(Schedulers.newThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // Runs on the main thread because of the subscribeOn(mainThread) below it,
                        // which the dialog needs. The same mDialog is dismissed later by the
                        // prepay, payment, refusal and error handlers.
                        mDialog = new ProgressDialog(RechargeActivity.this);
                        mDialog.setMessage("提交订单...");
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
                            // The sn is stored before prepay because the later payment event
                            // carries no order and finishPay needs it; the dialog stays open.
                            sn=order.getSn();
                            prePay(order);
                        } else {
                            // A refusal closes the dialog here, since no later step will run.
                            mDialog.dismiss();
                            Toast.makeText(RechargeActivity.this, cuResult.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    private void prePay(Order order) {
        // Runs under the dialog opened in createOrder, so each failure path here dismisses that
        // same dialog.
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
                            // On success the dialog is left for wxPay to close.
                            wxPay(resultBean.data);
                        } else {
                            mDialog.dismiss();
                            Toast.makeText(RechargeActivity.this, resultBean.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    private void wxPay(UnifiedOrderRespose uor) {
        // The timestamp from genTimeStamp is computed but not stored; the method then logs the
        // prepay id and ends the dialog begun in createOrder.
        genTimeStamp();
        Log.e("prepayid",uor.getPrepay_id());
        mDialog.dismiss();
    }


    private void finishPay(String sn) {
        // Reports the finished payment for the given sn. Only code 200 gives feedback, and it
        // closes the screen; any other code leaves it as is.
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
                            Toast.makeText(RechargeActivity.this,"支付成功",Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                });
    }

    private long genTimeStamp() {
        // Integer division truncates to whole seconds, so 12,999 ms gives 12.
        return System.currentTimeMillis() / 1000;
    }

}
