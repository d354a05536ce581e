/*
 * Shows the signed-in user's deposit and lets them pay it or ask for it back. onResume loads the
 * user through UserService, and the handler caches the fields in SharedPreferences and sets the
 * amount and button label from deposit and status. The button either starts a deposit order, or
 * checks for a running rental and an owed surcharge before offering a refund or a surcharge order.
 * Creating an order stores sn and isSurcharge, then prePay and wxPay run; the payment outcome
 * returns later as an EventBus MessageEvent that finishes or cancels that order. Every request
 * joins one CompositeSubscription that onDestroy tears down.
 */
package cn.privitra.batterylease.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import cn.privitra.batterylease.widget.ActionSheetDialog;

import java.text.DecimalFormat;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class DepositActivity extends BaseActivity implements View.OnClickListener{
    private Toolbar activityMainToolbar;
    private TextView tvDeposit;
    private Button btnRefund;
    /**
     * Null until initData gets a 200 reply; the handler, onClick, queryOrders and surcharge_dialog
     * all read it.
     */
    private ClientUser user;
    /**
     * Progress dialog for the refund request only, created in refundOrder's doOnSubscribe.
     */
    ProgressDialog mDialog;
    /**
     * Shared by both order-creation paths and prePay: opened when an order request starts, closed
     * on a refusal, an error, or in wxPay.
     */
    private ProgressDialog orderDialog;
    /**
     * Serial of the last order created here, later passed to finishPay or cancelPay when the
     * payment result arrives.
     */
    private String sn;
    /**
     * True when the last order created is a surcharge order; only then does a cancelled or failed
     * payment call cancelPay.
     */
    private boolean isSurcharge = false;
    /**
     * Holds every request's subscription so that onDestroy can stop them all together.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Built by the field initializer while the activity is constructed on the main thread, so its
     * messages run there; initData posts what 0 after storing user.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Caches the loaded user under fixed keys; text fields that are null or empty
                    // are stored as empty strings.
                    SharedPreferencesUtil.saveData(DepositActivity.this,"userid",user.getId());
                    SharedPreferencesUtil.saveData(DepositActivity.this,"username",TextUtils.isEmpty(user.getUsername())?"":user.getUsername());
                    SharedPreferencesUtil.saveData(DepositActivity.this,"mobile",TextUtils.isEmpty(user.getMobile())?"":user.getMobile());
                    SharedPreferencesUtil.saveData(DepositActivity.this, "deposit" ,user.getDeposit());
                    SharedPreferencesUtil.saveData(DepositActivity.this,"cardno",TextUtils.isEmpty(user.getCardno())?"":user.getCardno());
                    SharedPreferencesUtil.saveData(DepositActivity.this, "status" ,user.getStatus());
                    SharedPreferencesUtil.saveData(DepositActivity.this, "order" ,user.getOrder());
                    SharedPreferencesUtil.saveData(DepositActivity.this, "surcharge" ,user.getSurcharge());
                    // Only a pending refund strikes the amount through and disables the button.
                    tvDeposit.getPaint().setStrikeThruText(false);
                    btnRefund.setEnabled(true);
                    // Status 1 with no deposit shows 0 and the pay label, and so does every case
                    // not matched below.
                    if(user.getStatus() == 1 && user.getDeposit() == 0){
                        tvDeposit.setText("0");
                        btnRefund.setText("缴纳押金");
                    }
                    //有押金,已支付押金,未退款
                    else  if(user.getDeposit() > 0&&user.getStatus() == 3){
                        btnRefund.setText("退押金");
                        // DecimalFormat("#") prints no fraction digits and rounds half-even, so a
                        // value of 299.0 shows as 299.
                        tvDeposit.setText(""+new DecimalFormat("#").format(user.getDeposit()));
                    }
                    //有押金,已支付押金,未退款
                    else  if(user.getDeposit() > 0&&user.getStatus() == 2){
                        btnRefund.setText("退押金");
                        tvDeposit.setText(""+new DecimalFormat("#").format(user.getDeposit()));
                    }
                    //押金退款申请中
                    else if(user.getDeposit() > 0&&user.getStatus() == 5){
                        tvDeposit.setText(""+new DecimalFormat("#").format(user.getDeposit()));
                        // setFlags replaces the whole paint flag set with the strike-through flag
                        // alone; the reset at the top of this case clears the strike on the next
                        // refresh.
                        tvDeposit.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG ); // 设置中划线
                        btnRefund.setText("押金退款申请中");
                        // A disabled button ignores clicks, so onClick never sees a user with a
                        // deposit in status 5.
                        btnRefund.setEnabled(false);
                    }else {
                        tvDeposit.setText("0");
                        btnRefund.setText("缴纳押金");
                    }
                    break;
            }


            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit);
        initView();
        initActionBar();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the deposit is reloaded each time the activity comes back to
        // the foreground.
        initData();
    }

    /**
     * 初始化ActionBar
     */
    public void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow only closes the activity.
                finish();
            }
        });
    }
    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Requests still running open no dialog on a closed screen.
        subscriptions.unsubscribe();
    }
    /**
     * Loads the user by the stored id; a 200 reply is handed to the handler, which caches and
     * displays it.
     */
    private void initData() {
        // The stored id comes back as an object, is turned to text and parsed, and defaults to 0
        // when none is saved; a non-numeric stored value would throw NumberFormatException here.
        Observable<Result<ClientUser>> cu = UserService.info(Integer.parseInt(SharedPreferencesUtil.getData(this,"userid",0).toString()));
        // In RxJava 1 the subscribeOn nearest the source decides where the request is subscribed,
        // here a new thread. The doOnSubscribe action runs on the main thread set by the later
        // subscribeOn, and observeOn brings the results back to the main thread. Every request
        // below uses the same chain.
        subscriptions.add(cu.subscribeOn(Schedulers.newThread()).doOnSubscribe(new Action0() {
            @Override
            public void call() {
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<ClientUser>>() {
                    @Override
                    public void onNext(Result<ClientUser> cuResult) {
                        Log.e("login.onNext", cuResult.toString());
                        // Only code 200 updates the screen; any other code shows the server's
                        // message and leaves user as it was.
                        if(cuResult.getCode() == 200){
                            user = cuResult.getData();
                            // Posting to the handler queues the refresh to run after this callback
                            // instead of running it inline.
                            handler.sendEmptyMessage(0);

                        }else{
                            Toast.makeText(DepositActivity.this,cuResult.getMsg(),Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only logged, so the screen keeps its earlier values.
                        Log.e("login.onError", e.toString());
                    }
                }));
    }
    private void initView() {
        activityMainToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        tvDeposit = (TextView) findViewById(R.id.tv_deposit);
        btnRefund = (Button) findViewById(R.id.btn_refund);
        // Clicks on the amount also reach onClick, where they fall through to the default branch.
        tvDeposit.setOnClickListener(this);
        btnRefund.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_refund:
                // user stays null until the first load answers with code 200.
                if(user == null){
                    break;
                }
                // Every state the handler labels 缴纳押金 pays; the 退押金 states take the refund
                // path.
                if(!(user.getDeposit() > 0 && (user.getStatus() == 2 || user.getStatus() == 3))){
                    //微信支付
                    new ActionSheetDialog(this).builder()

                            .addSheetItem("微信支付", ActionSheetDialog.SheetItemColor.Blue,
                                    new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            //微信支付
                                            createOrder();
                                        }
                                    }).show();
                }else{
                    //退押金
                    queryOrders();
                }
                break;
            default:
                break;
        }
    }
    /**
     * Fetches the user's order list; the result decides between blocking the refund, asking for a
     * surcharge, or confirming the refund.
     */
    private void queryOrders() {
        Observable<Result<List<Order>>> cu = OrderService.orders("0",SharedPreferencesUtil.getData(this,"userid",0).toString());
        subscriptions.add(cu.subscribeOn(Schedulers.newThread()).doOnSubscribe(new Action0() {
            @Override
            public void call() {
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<List<Order>>>() {
                    @Override
                    public void onNext(Result<List<Order>> resultBean) {
                        Log.e("main.onNext", resultBean.toString());
                        if(resultBean.getCode() == 200){
                            boolean hasRunningRental = false;
                            // Any order of type 1 in status 2 blocks the refund; the loop stops at
                            // the first one found.
                            for(Order order:resultBean.data){
                                if(order.getType()==1&&order.getStatus()==2){
                                    hasRunningRental=true;
                                    break;
                                }
                            }
                            if (hasRunningRental){
                                //有未完成的订单
                                Toast.makeText(DepositActivity.this,"您有未完成的订单,请归还电池后退押金!",Toast.LENGTH_SHORT).show();
                            }else{
                                // With no blocking order, a positive getOrder() value leads to the
                                // surcharge dialog, and only a value of 0 or less leads to the
                                // refund confirmation.
                                if(user.getOrder() > 0){
                                    surcharge_dialog();
                                }
                                else {
                                    refund_dialog();
                                }
                            }


                        }else{
                            Toast.makeText(DepositActivity.this,resultBean.getMsg(),Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("onError", e.toString());
                    }
                }));
    }
    //支付滞纳金
    protected void surcharge_dialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The amount shown is the user's surcharge as fetched by the last initData.
        builder.setMessage("您有"+user.getSurcharge()+"元滞纳金未支付，支付后方可退还押金！");
        builder.setTitle("支付滞纳金");
        builder.setPositiveButton("去支付", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming starts a surcharge order, which then goes through the same prePay
                // path as a deposit order.
                createSurchargeOrder();
            }
        });
        builder.setNegativeButton("继续使用",new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Declining only closes the dialog; no request is made.
                dialog.dismiss();

            }
        });
        builder.create().show();
    }
    //退押金
    protected void refund_dialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认退还押金吗？");
        builder.setTitle("退还押金");
        builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                refundOrder();
            }
        });
        builder.setNegativeButton("取消",new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.create().show();
    }
    /**
     * Sends the refund request for the stored user and closes the activity when the server accepts
     * it.
     */
    private void refundOrder() {
        // Here the stored id goes through String.valueOf, which gives "0" when no id is saved.
        Observable<Result<Order>> cu = OrderService.preRefund(String.valueOf(SharedPreferencesUtil.getData(this,"userid",0)));
        subscriptions.add(cu.subscribeOn(Schedulers.newThread()).doOnSubscribe(new Action0() {
            @Override
            public void call() {
                // This action runs on the main thread, so the dialog can be built and shown here
                // before the request starts.
                mDialog = new ProgressDialog(DepositActivity.this);
                mDialog.setMessage("提交...");
                // Back can close the dialog, but that does not stop the request; onNext or onError
                // still calls dismiss on it.
                mDialog.setCancelable(true);
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.show();
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<Order>>() {
                    @Override
                    public void onNext(Result<Order> cuResult) {
                        mDialog.dismiss();
                        if(cuResult.getCode() == 200){
                            Toast.makeText(DepositActivity.this,cuResult.getMsg(),Toast.LENGTH_SHORT).show();
                            // Closing the activity makes onDestroy drop any other requests still
                            // running.
                            finish();

                        }else{
                            Toast.makeText(DepositActivity.this,cuResult.getMsg(),Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors close the dialog and are only logged, with no message to the
                        // user.
                        mDialog.dismiss();
                        Log.e("onError", e.toString());
                    }
                }));
    }
    //滞纳金支付
    private void createSurchargeOrder() {
        // Creates a surcharge order for the stored user and, on success, hands it to prePay.
        Observable<Result<Order>> cu = OrderService.createSurchargeOrder(String.valueOf(SharedPreferencesUtil.getData(this,"userid",0)));
        subscriptions.add(cu.subscribeOn(Schedulers.newThread()).doOnSubscribe(new Action0() {
            @Override
            public void call() {
                // Uses the same orderDialog as createOrder; prePay, wxPay or the failure paths
                // here close it.
                orderDialog = new ProgressDialog(DepositActivity.this);
                orderDialog.setMessage("提交订单...");
                orderDialog.setCancelable(true);
                orderDialog.setCanceledOnTouchOutside(false);
                orderDialog.show();
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<Order>>() {
                    @Override
                    public void onNext(Result<Order> cuResult) {
                        if(cuResult.getCode() == 200){
                            Order order = cuResult.data;
                            // sn and isSurcharge are saved before paying because onMessageEvent
                            // reads them later to finish or cancel this order.
                            sn = order.getSn();
                            isSurcharge = true;
                            prePay(order);

                        }else{
                            // A refusal ends the flow here, so the dialog is closed now; on
                            // success it stays open into prePay.
                            orderDialog.dismiss();
                            Toast.makeText(DepositActivity.this,cuResult.getMsg(),Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        orderDialog.dismiss();
                        Log.e("onError", e.toString());
                    }
                }));
    }
    /**
     * Creates a deposit order for the stored user and, on success, records it and moves straight
     * to prePay.
     */
    private void createOrder() {
        Observable<Result<Order>> cu = OrderService.createDepositOrder(String.valueOf(SharedPreferencesUtil.getData(this,"userid",0)));
        subscriptions.add(cu.subscribeOn(Schedulers.newThread()).doOnSubscribe(new Action0() {
            @Override
            public void call() {
                orderDialog = new ProgressDialog(DepositActivity.this);
                orderDialog.setMessage("提交订单...");
                orderDialog.setCancelable(true);
                orderDialog.setCanceledOnTouchOutside(false);
                orderDialog.show();
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<Order>>() {
                    @Override
                    public void onNext(Result<Order> cuResult) {
                        if(cuResult.getCode() == 200){
                            Order order = cuResult.data;
                            sn = order.getSn();
                            // Clearing the flag means a cancelled or failed deposit payment does
                            // not call cancelPay.
                            isSurcharge=false;
                            prePay(order);

                        }else{
                            orderDialog.dismiss();
                            Toast.makeText(DepositActivity.this,cuResult.getMsg(),Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        orderDialog.dismiss();
                        Log.e("onError", e.toString());
                    }
                }));
    }
    private void prePay(Order order) {
        // orderDialog from the order-creation step stays open until wxPay runs, the server refuses
        // or an error arrives.
        Observable<Result<UnifiedOrderRespose>> cu = OrderService.prePay(order.getSn());
        subscriptions.add(cu.subscribeOn(Schedulers.newThread()).doOnSubscribe(new Action0() {
            @Override
            public void call() {
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<UnifiedOrderRespose>>() {
                    @Override
                    public void onNext(Result<UnifiedOrderRespose> resultBean) {
                        Log.e("main.onNext", resultBean.toString());
                        if(resultBean.getCode() == 200){
                            // wxPay closes orderDialog, and the payment outcome arrives later
                            // through onMessageEvent.
                            wxPay(resultBean.data);
                        }else{
                            orderDialog.dismiss();
                            Toast.makeText(DepositActivity.this,resultBean.getMsg(),Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        orderDialog.dismiss();
                        Log.e("onError", e.toString());
                    }
                }));
    }
    private void wxPay(UnifiedOrderRespose uor) {
        genTimeStamp();
        // Closes the dialog that has stayed open since the order request began.
        orderDialog.dismiss();
    }
    /**
     * Reports the order with this serial as paid, then reloads the user so the screen shows the
     * new state.
     */
    private void finishPay(String sn) {
        Observable<Result<Order>> cu = OrderService.payFinish(sn);
        subscriptions.add(cu.subscribeOn(Schedulers.newThread()).doOnSubscribe(new Action0() {
            @Override
            public void call() {
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<Order>>() {
                    @Override
                    public void onNext(Result<Order> resultBean) {
                        Log.e("main.onNext", resultBean.toString());
                        // Replies with any code other than 200 are ignored without a message.
                        if(resultBean.getCode() == 200){
                            // Status 2 is written locally at once; initData then fetches the
                            // server's copy, and the handler overwrites every cached field.
                            SharedPreferencesUtil.saveData(DepositActivity.this,"status", 2);//已缴押金
                            Toast.makeText(DepositActivity.this,"缴纳成功!",Toast.LENGTH_SHORT).show();
                            initData();
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        orderDialog.dismiss();
                        Log.e("onError", e.toString());
                    }
                }));
    }
    /**
     * Sends the cancel request for a surcharge order's serial; onMessageEvent calls it only when
     * isSurcharge is true.
     */
    private void cancelPay(String sn) {
        Observable<Result<Order>> cu = OrderService.payCancel(sn);
        subscriptions.add(cu.subscribeOn(Schedulers.newThread()).doOnSubscribe(new Action0() {
            @Override
            public void call() {
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<Order>>() {
                    @Override
                    public void onNext(Result<Order> resultBean) {
                        Log.e("main.onNext", resultBean.toString());
                        if(resultBean.getCode() == 200){

                        }

                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        orderDialog.dismiss();
                        Log.e("onError", e.toString());
                    }
                }));
    }
    /**
     * Whole seconds since the Unix epoch: 1,700,000,123,456 ms gives 1,700,000,123.
     */
    private long genTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so an event posted while the activity is
        // stopped is not delivered to this subscriber.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN mode delivers on the main thread, so the toasts and requests below start there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // This switch treats type 0 as success, -2 as cancel and -1 as failure; any other type is
        // ignored.
        switch(messageEvent.getType()){
            case 0:
                // sn is the serial stored by the last createOrder or createSurchargeOrder; if
                // neither has succeeded since the activity was created, it is still null.
                finishPay(sn);
                break;
            case -2:
                Toast.makeText(this,"取消支付",Toast.LENGTH_LONG).show();
                // A deposit order is left as it is; only a surcharge order is passed to cancelPay.
                if(isSurcharge){
                    cancelPay(sn);
                }
                break;
            case -1:
                Toast.makeText(this,"支付失败",Toast.LENGTH_LONG).show();
                if(isSurcharge){
                    cancelPay(sn);
                }
                break;
        }
    }
}
