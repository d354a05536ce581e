/*
 * Shows one lease order for payment and submits it to the server, then closes when the server
 * answers with code 200. onCreate binds the views once, and onResume reloads the order from the
 * launching intent and fetches the user's balance and late fee through getUserInfo. The pay button
 * sends the order through sitePay, and the payment-method rows only set payType. Payment results
 * posted on the EventBus while the screen is started are confirmed through finishPay. Tapping the
 * late-fee line fetches the order the fee came from and hands it to mHandler, which opens a
 * dialog; onDestroy cancels that request and drops any queued message.
 */
package cn.privitra.batterylease.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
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
import cn.privitra.batterylease.util.WXMD5;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * 订单支付
 */
public class OrderPayActivity extends BaseActivity implements View.OnClickListener {

    private Button btnPay;
    private TextView tvSn;
    private TextView tvPrice;
    private TextView tvBalance;
    private TextView tvSurcharge;
    private Toolbar activityMainToolbar;
    /**
     * Balance row and its check box: tapping either one ticks this box, clears the WeChat box and
     * sets payType to 1.
     */
    private RelativeLayout rlYyy;
    private ImageView ivYueS;
    /**
     * WeChat row and its check box: tapping either one ticks this box, clears the balance box and
     * sets payType to 2.
     */
    private RelativeLayout rlSss;
    private ImageView ivWxpayS;

    /**
     * Reassigned from the "order" intent extra on every onResume; initData, sitePay, yuePay,
     * prePay and finishPay all dereference it.
     */
    private Order order;
    /**
     * Stays null until getUserInfo gets a code-200 response, so code that reads it has to run
     * after that response or check for null first.
     */
    private ClientUser clientUser;
    private TextView tvOrder;
    private LinearLayout llWarn;

    private String payName = "wxpay";
    /**
     * Only the four selector cases in onClick change this; pay() branches on it.
     */
    private int payType = 1;     // 1为余额，2为微信
    /**
     * Holds the latest getOrder subscription so that onDestroy can cancel it; each tap on the
     * late-fee line replaces it.
     */
    private Subscription orderSubscription;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the activity, the main thread. A message with what 0 carries an Order under the key
     * "Order" and opens the dialog; other codes are ignored.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Order order = (Order) msg.getData().getSerializable("Order");
                    showOrder(order);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Formats the start and end times in the order dialog, with two spaces between the date and
     * the time.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");

    /**
     * Views and the toolbar are set up once here; data loading is left to onResume so the balance
     * is fetched again whenever the screen comes back to the front.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_pay);
        initView();
        initActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a balance changed on another screen such as RechargeActivity
        // shows up on return.
        initData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so non-sticky events posted while the screen
        // is stopped do not reach onMessageEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread. Type 0 confirms the current order with the server, -1 and -2
     * only show a failure or cancel toast, and any other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        switch (messageEvent.getType()) {
            case 0:
                finishPay(order.getSn());
                break;
            case -1:
                Toast.makeText(OrderPayActivity.this, "支付失败", Toast.LENGTH_LONG).show();
                break;
            case -2:
                Toast.makeText(OrderPayActivity.this, "取消支付", Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * Confirms payment of the order with the given number. With code 200 it shows a toast, stores
     * 0 under "surorder" and closes the screen; any other code does nothing, and errors are only
     * logged.
     */
    private void finishPay(String sn) {
        Observable<Result<Order>> observable = OrderService.payFinish(sn);
        // In RxJava 1 the subscribeOn nearest the source wins, so the request runs on a new
        // thread. The later mainThread subscribeOn only moves the empty doOnSubscribe, and
        // observeOn brings the callbacks back to the main thread so they can touch views and show
        // toasts.
        observable.subscribeOn(Schedulers.newThread())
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
                        Log.e("onError", e.toString());
                    }

                    @Override
                    public void onNext(Result<Order> resultBean) {
                        Log.e("main.onNext", resultBean.toString());
                        if (resultBean.getCode() == 200) {
                            Toast.makeText(OrderPayActivity.this, "支付成功", Toast.LENGTH_LONG).show();
                            SharedPreferencesUtil.saveData(OrderPayActivity.this, "surorder", 0);
                            OrderPayActivity.this.finish();
                        }
                    }
                });
    }

    /**
     * Clears the title and shows a back arrow that closes the screen.
     */
    public void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderPayActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The source order of the late fee must not open its dialog on a closed screen.
        if (orderSubscription != null) {
            orderSubscription.unsubscribe();
        }
        // Unsubscribing stops a pending response from arriving; this line drops a what-0 message
        // that getOrder has already queued before the activity was destroyed.
        mHandler.removeMessages(0);
    }

    /**
     * Every payment selector, the pay button, the late-fee line and the surcharge label share this
     * activity as their click listener, so onClick tells them apart by view id.
     */
    private void initView() {
        activityMainToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        tvSn = (TextView) findViewById(R.id.tv_sn);
        tvPrice = (TextView) findViewById(R.id.tv_price);
        tvBalance = (TextView) findViewById(R.id.tv_balance);
        btnPay = (Button) findViewById(R.id.btn_pay);
        btnPay.setOnClickListener(this);

        tvSurcharge = (TextView) findViewById(R.id.tv_surcharge);
        tvSurcharge.setOnClickListener(this);
        ivYueS = (ImageView) findViewById(R.id.iv_yue_s);
        ivYueS.setOnClickListener(this);
        rlYyy = (RelativeLayout) findViewById(R.id.rl_yyy);
        rlYyy.setOnClickListener(this);

        ivWxpayS = (ImageView) findViewById(R.id.iv_wxpay_s);
        ivWxpayS.setOnClickListener(this);
        rlSss = (RelativeLayout) findViewById(R.id.rl_sss);
        rlSss.setOnClickListener(this);

        tvOrder = (TextView) findViewById(R.id.tv_order);
        tvOrder.setOnClickListener(this);
        llWarn = (LinearLayout) findViewById(R.id.ll_warn);
    }

    /**
     * Must run after initView because it writes into the bound views. The order type picks the
     * price label: type 1 (rental) also shows the surcharge and the warning block, while types 2,
     * 3 and 6 hide them. Any other type leaves all three views as they were.
     */
    private void initData() {
        order = (Order) OrderPayActivity.this.getIntent().getSerializableExtra("order");
        // A missing "order" extra leaves order null, and this line then throws.
        tvSn.setText("订单编号：" + order.getSn());
        switch (order.getType()) {
            case 1:
                tvPrice.setText("租用金额：" + order.getPrice());
                tvPrice.setVisibility(View.VISIBLE);
                tvSurcharge.setVisibility(View.VISIBLE);
                llWarn.setVisibility(View.VISIBLE);
                break;
            case 2:
                tvPrice.setText("充值金额：" + order.getPrice());
                tvPrice.setVisibility(View.VISIBLE);
                tvSurcharge.setVisibility(View.GONE);
                llWarn.setVisibility(View.GONE);
                break;
            case 3:
                tvPrice.setText("押金金额：" + order.getPrice());
                tvPrice.setVisibility(View.VISIBLE);
                tvSurcharge.setVisibility(View.GONE);
                llWarn.setVisibility(View.GONE);
                break;
            case 6:
                tvPrice.setText("滞纳金金额：" + order.getPrice());
                tvPrice.setVisibility(View.VISIBLE);
                tvSurcharge.setVisibility(View.GONE);
                llWarn.setVisibility(View.GONE);
                break;
        }
        // Runs after the order views are filled; the balance and late-fee texts arrive later, when
        // the response comes in.
        getUserInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_yyy:
                ivYueS.setImageResource(R.drawable.ic_check_box);
                ivWxpayS.setImageResource(R.drawable.ic_check_box_outline);
                payType = 1;
                break;
            case R.id.iv_yue_s:
                ivYueS.setImageResource(R.drawable.ic_check_box);
                ivWxpayS.setImageResource(R.drawable.ic_check_box_outline);
                payType = 1;
                break;
            case R.id.rl_sss:
                ivYueS.setImageResource(R.drawable.ic_check_box_outline);
                ivWxpayS.setImageResource(R.drawable.ic_check_box);
                payType = 2;
                break;
            case R.id.iv_wxpay_s:
                ivYueS.setImageResource(R.drawable.ic_check_box_outline);
                ivWxpayS.setImageResource(R.drawable.ic_check_box);
                payType = 2;
                break;
            case R.id.tv_order:
                // user info may not have loaded yet
                if (clientUser != null && clientUser.getSurcharge() != null && clientUser.getSurcharge() > 0) {
                    getOrder();
                }
                break;
            case R.id.btn_pay:
                sitePay();
                break;
        }
    }

    /**
     * Balance payment first checks that the balance covers the price plus any late fee, with a
     * null fee counted as 0. For example, balance 10, price 8 and fee 3 need 11, so a toast
     * appears and RechargeActivity opens; with no fee, 8 is no more than 10, so yuePay runs. Any
     * other payType goes to prePay. clientUser must already be loaded.
     */
    private void pay() {
        if (payType == 1) {
            double balance = clientUser.getBalance();
            // The price goes through floatValue before it is widened to double, so the comparison
            // uses float precision.
            double price = order.getPrice().floatValue();
            double surcharge = clientUser.getSurcharge()==null?0:clientUser.getSurcharge();
            if (balance >= (surcharge + price)) {
                yuePay();
            } else {
                Toast.makeText(OrderPayActivity.this, "余额不足，请先充值！", Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.setClass(OrderPayActivity.this, RechargeActivity.class);
                startActivity(intent);
            }
        } else {
            prePay();
        }
    }

    /**
     * Submits the order number to the server. Code 200 shows a success toast and closes the
     * screen, other codes show a failure toast, and transport errors are only logged.
     */
    private void sitePay() {
        Observable<Result<Order>> observable = OrderService.sitePay(
                order.getSn()
        );
        observable.subscribeOn(Schedulers.newThread())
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
                        Log.e("onError", e.toString());
                    }

                    @Override
                    public void onNext(Result<Order> resultBean) {
                        Log.e("main.onNext", resultBean.toString());
                        if (resultBean.getCode() == 200) {
                            Toast.makeText(OrderPayActivity.this, "租用成功", Toast.LENGTH_LONG).show();
                            OrderPayActivity.this.finish();
                        } else {
                            Toast.makeText(OrderPayActivity.this, "租用失败 ", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Pays the order from the account balance. Results are handled the same way as in sitePay.
     */
    private void yuePay() {
        Observable<Result<Order>> observable = OrderService.yuePay(
                order.getSn()
        );
        observable.subscribeOn(Schedulers.newThread())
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
                        Log.e("onError", e.toString());
                    }

                    @Override
                    public void onNext(Result<Order> resultBean) {
                        Log.e("main.onNext", resultBean.toString());
                        if (resultBean.getCode() == 200) {
                            Toast.makeText(OrderPayActivity.this, "租用成功", Toast.LENGTH_LONG).show();
                            OrderPayActivity.this.finish();
                        } else {
                            Toast.makeText(OrderPayActivity.this, "租用失败 ", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void getUserInfo() {
        // The stored "userid" falls back to 0 and is converted with toString then parseInt, so a
        // non-numeric stored value throws NumberFormatException here on the calling thread.
        Observable<Result<ClientUser>> observable = UserService.info(Integer.parseInt(SharedPreferencesUtil.getData(OrderPayActivity.this, "userid", 0).toString()));
        observable.subscribeOn(Schedulers.newThread())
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
                        Log.e("login.onError", e.toString());
                    }

                    @Override
                    public void onNext(Result<ClientUser> cuResult) {
                        Log.e("Order.pay.userinfo", cuResult.toString());
                        if (cuResult.getCode() == 200) {
                            clientUser = cuResult.getData();
                            tvBalance.setText(clientUser.getBalance()+"元");
                            tvSurcharge.setText("滞纳金额：" + (clientUser.getSurcharge() == null ? "0" : clientUser.getSurcharge()));
                            // With a fee of 5 the line says the last late fee of 5 yuan will be
                            // paid with this order and offers to show where it came from. A null
                            // or zero fee shows the zero-fee text, and that matches the guard in
                            // onClick that blocks getOrder.
                            if (clientUser.getSurcharge() != null && clientUser.getSurcharge() > 0) {
                                tvOrder.setText("上次的滞纳金为" + clientUser.getSurcharge() + "元，此订单会一同支付，查看滞纳金来源");
                            } else {
                                tvOrder.setText("上次的滞纳金为0元");
                            }
                        }
                    }
                });
    }

    /**
     * Asks the server to prepare payment for this order number. On code 200 it reads the current
     * time through genTimeStamp; other codes and errors only reach the log.
     */
    private void prePay() {
        Observable<Result<UnifiedOrderRespose>> observable = OrderService.prePay(
                order.getSn());
        observable.subscribeOn(Schedulers.newThread())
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
                        Log.e("onError", e.toString());
                    }

                    @Override
                    public void onNext(Result<UnifiedOrderRespose> resultBean) {
                        Log.e("main.onNext", resultBean.toString());
                        if (resultBean.getCode() == 200) {
                            genTimeStamp();
                        }
                    }
                });
    }

    /**
     * Whole seconds since the epoch; integer division truncates, so 12,345 ms gives 12.
     */
    private long genTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Builds "k=v&" for each entry in the order ContentValues yields them (this code does not sort
     * them). It then appends "key=" and the constant, takes the MD5 digest from WXMD5 and
     * upper-cases it. For example, {a=1} becomes "a=1&key=" plus the constant before hashing. A
     * null value throws on toString.
     */
    private String genAppSign(ContentValues content) {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, Object> entry : content.valueSet()) {
            sb.append(entry.getKey());
            sb.append('=');
            sb.append(entry.getValue().toString());
            sb.append('&');
        }
        sb.append("key=");
        sb.append("YOUR_WEIXIN_API_KEY");

        return WXMD5.getMessageDigest(sb.toString().getBytes()).toUpperCase();
    }

    /**
     * Looks up the order that the user's late fee belongs to, by clientUser's order and id sent as
     * strings, so clientUser must be loaded first.
     */
    private void getOrder(){
        Observable<Result<List<Order>>> observable = OrderService.orders("" + clientUser.getOrder(), ""+clientUser.getId());
        orderSubscription = observable.subscribeOn(Schedulers.newThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<List<Order>>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("onError", e.toString());
                    }

                    @Override
                    public void onNext(Result<List<Order>> resultBean) {
                        Log.e("order.pay.showOrder", resultBean.toString());
                        // An empty list or a non-200 code shows nothing; when several orders come
                        // back, only the first is shown.
                        if (resultBean.getCode() == 200 && resultBean.data.size() > 0) {
                            Order order = resultBean.data.get(0);
                            // The order is passed through mHandler instead of being shown
                            // directly, so the dialog opens on a later pass of the main loop, and
                            // onDestroy can still drop it with removeMessages.
                            Message msg = new Message();
                            msg.what = 0;
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("Order", order);
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                        }
                    }
                });
    }

    /**
     * Fills the dialog_order layout with the order's start and end site names and times, and
     * closes it with its OK button.
     */
    private void showOrder(Order order) {
        FrameLayout layout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.dialog_order, null);
        final Dialog dialog = new AlertDialog.Builder(this).create();
        // The custom layout is set after show because AlertDialog installs its own content when it
        // is first shown, and that would replace a layout set earlier.
        dialog.show();
        dialog.getWindow().setContentView(layout);

        TextView start_site = (TextView) layout.findViewById(R.id.start_site);
        start_site.setText(order.getSiteStartName());
        TextView start_time = (TextView) layout.findViewById(R.id.start_time);
        // Start and end times are taken as epoch milliseconds for Date(long) and formatted with
        // sdf.
        start_time.setText(sdf.format(new Date(order.getStartTime())));
        TextView end_site = (TextView) layout.findViewById(R.id.end_site);
        end_site.setText(order.getSiteEndName());
        TextView end_time = (TextView) layout.findViewById(R.id.end_time);
        end_time.setText(sdf.format(new Date(order.getEndTime())));
        Button btnOK = (Button) layout.findViewById(R.id.positiveButton);
        // The OK button only closes the dialog; nothing else on the screen changes.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
