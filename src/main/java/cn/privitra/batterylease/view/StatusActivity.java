/*
 * Walks a user through two onboarding stages: paying a deposit, then verifying identity with a
 * name, an ID number and two uploaded ID card photos. Each resume refetches the user record, and
 * status 1 or 2 switches the screen to the verification panel. Payment chains createOrder, prePay
 * and wxPay over RxJava, sharing one progress dialog through mDialog. The order number kept in sn
 * is later passed to finishPay when an EventBus MessageEvent of type 0 arrives while the activity
 * is started. Photo picks return through onActivityResult and are uploaded; the server ids go into
 * idfront and idback, which authen needs before submitting, and each finished stage writes a
 * status value to shared preferences and closes the screen.
 */
package cn.privitra.batterylease.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.privitra.batterylease.R;
import cn.privitra.batterylease.base.BaseActivity;
import cn.privitra.batterylease.bean.ClientUser;
import cn.privitra.batterylease.bean.Order;
import cn.privitra.batterylease.bean.Result;
import cn.privitra.batterylease.bean.StepBean;
import cn.privitra.batterylease.bean.UnifiedOrderRespose;
import cn.privitra.batterylease.service.FileUploadService;
import cn.privitra.batterylease.service.OrderService;
import cn.privitra.batterylease.service.UserService;
import cn.privitra.batterylease.util.MessageEvent;
import cn.privitra.batterylease.util.SharedPreferencesUtil;
import cn.privitra.batterylease.widget.HorizontalStepView;

import com.bumptech.glide.Glide;
import com.yuyh.library.imgsel.ImageLoader;
import com.yuyh.library.imgsel.ImgSelActivity;
import com.yuyh.library.imgsel.ImgSelConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * Every widget click is routed through the single onClick switch below; registered views with no
 * case there, such as the two payment icons and the panel layouts, produce no action.
 */
public class StatusActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar activityMainToolbar;
    /**
     * Rebuilt from scratch on each call to showStep2, holding three StepBean entries in display
     * order with the values 1, 0 and -1.
     */
    private List<StepBean> stepsBeanList;
    private ImageView ivWxpayS, ivAlipayS;
    private Button btnMortgage, btnAuthen;
    private EditText etUsername, etCardno;
    private RelativeLayout rlMortgage, rlAuthen;
    private HorizontalStepView mHorizontalStepView;
    /**
     * A single dialog slot shared by all requests. Each request that opens a dialog replaces the
     * reference, and later callbacks dismiss whatever it holds at that moment, so the order,
     * prepay and wxPay chain depends on no other request opening a dialog in between.
     */
    private ProgressDialog mDialog;
    /**
     * Null until initData gets a 200 result. showStep2 and finishPay both read it, so they behave
     * as written only after that fetch has succeeded.
     */
    private ClientUser clientUser;

    private ImageView ivFront, ivBack;
    /**
     * idfront and idback hold the server strings returned by the photo uploads and stay null until
     * an upload succeeds. sn holds the order number from the latest createOrder.
     */
    private String idfront, idback, sn;
    /**
     * Set to 1 or 0 by the checkbox listener; authen refuses to submit while it is 0, which is
     * also its starting value.
     */
    private int isProtocol;
    private TextView tvProtocol;
    private CheckBox cbProtocol;

    int stepIndex = 1;
    private TextView tvTitle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        initActionBar();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetching here rather than in onCreate means the panel follows status changes made
        // while another activity, such as the image picker or the protocol page, was in front.
        initData();
    }

    public void initActionBar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        //设置返回键
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvTitle = (TextView)toolbar.findViewById(R.id.tv_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so payment result events are delivered only while
        // this activity is started; an event posted while it is stopped is not received here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Type 0 starts the server-side completion using the order number saved by createOrder; -1
        // and -2 only show a toast, and any other type is ignored.
        switch (messageEvent.getType()) {
            case 0:
                finishPay(sn);
                break;
            case -1:
                Toast.makeText(this, "支付失败", Toast.LENGTH_LONG).show();
                break;
            case -2:
                Toast.makeText(this, "取消支付", Toast.LENGTH_LONG).show();
                break;
        }
    }

    //控件初始化
    private void initView() {
        //支付部分
        ivWxpayS = (ImageView) findViewById(R.id.iv_wxpay_s);
        ivWxpayS.setOnClickListener(this);
        ivAlipayS = (ImageView) findViewById(R.id.iv_alipay_s);
        ivAlipayS.setOnClickListener(this);
        btnMortgage = (Button) findViewById(R.id.btn_mortgage); //缴纳按钮
        btnMortgage.setOnClickListener(this);
        rlMortgage = (RelativeLayout) findViewById(R.id.rl_mortgage); //缴纳
        rlMortgage.setOnClickListener(this);

        //认证部分
        etUsername = (EditText) findViewById(R.id.et_username);
        etUsername.setOnClickListener(this);
        etCardno = (EditText) findViewById(R.id.et_cardno);
        etCardno.setOnClickListener(this);
        btnAuthen = (Button) findViewById(R.id.btn_authen);
        btnAuthen.setOnClickListener(this);
        rlAuthen = (RelativeLayout) findViewById(R.id.rl_authen);
        rlAuthen.setOnClickListener(this);

        ivFront = (ImageView) findViewById(R.id.iv_front);
        ivFront.setOnClickListener(this);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        cbProtocol = (CheckBox) findViewById(R.id.cb_protocol);
        cbProtocol.setOnClickListener(this);
        // The checkbox state is mirrored into an int so that authen can test it without reading
        // the widget.
        cbProtocol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isProtocol = 1;
                } else {
                    isProtocol = 0;
                }
            }
        });
        tvProtocol = (TextView) findViewById(R.id.tv_protocol);
        tvProtocol.setOnClickListener(this);
        // Turns the whole protocol caption into a tappable link that opens ProtocolActivity.
        addIntentLink(tvProtocol, "换电骑共享电瓶使用协议");
    }

    public void addIntentLink(TextView view, String text) {
        // The span covers index 0 through text.length(), so any tap on the caption triggers it.
        // Without setMovementMethod the TextView would not pass taps to the ClickableSpan, and the
        // link would do nothing.
        SpannableString sp = new SpannableString(text);
        final Intent userIntent = new Intent();
        userIntent.setClass(this, ProtocolActivity.class);
        sp.setSpan(new IntentSpan(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                startActivity(userIntent);
            }
        }), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(sp);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Adapts a plain click listener to ClickableSpan, so the span keeps the default link styling
     * while the action stays in the caller's listener.
     */
    class IntentSpan extends ClickableSpan {
        private final View.OnClickListener listener;
        public IntentSpan(View.OnClickListener listener){
            this.listener = listener;
        }
        @Override
        public void onClick(View widget) {
            listener.onClick(widget);
        }
    }

    private void showStep2() {

        // The ID number must be both non-null and non-empty. A status of 2 with an ID number
        // already on record skips the verification form: the local status becomes 3 and the screen
        // closes.
        if (clientUser.getStatus() == 2 && clientUser.getCardno() != null && !"".equals(clientUser.getCardno())) {

            //status 为2且已有身份证号码，直接完成认证
            SharedPreferencesUtil.saveData(this, "status", 3);
            Toast.makeText(this, "认证成功，开始使用。", Toast.LENGTH_SHORT).show();
            finish();

        } else {
            // Switches the visible panel from deposit payment to identity verification and
            // retitles the toolbar to match.
            tvTitle.setText("身份认证");
            rlMortgage.setVisibility(View.GONE);
            rlAuthen.setVisibility(View.VISIBLE);
            final HorizontalStepView stepView = (HorizontalStepView) findViewById(R.id.hsv_step_view);

            // The second StepBean argument is 1, 0 and -1 for the three steps; together with the
            // complete, default and attention icons set below, the step view uses it to draw each
            // step's state.
            stepsBeanList = new ArrayList<>();
            StepBean stepBean0 = new StepBean("注册", 1);
            StepBean stepBean2 = new StepBean("认证", 0);
            StepBean stepBean3 = new StepBean("租用", -1);

            stepsBeanList.add(stepBean0);
            stepsBeanList.add(stepBean2);
            stepsBeanList.add(stepBean3);

            // Each setter returns the step view, which is why the configuration is written as one
            // chained expression.
            stepView
                    .setStepViewTexts(stepsBeanList)//总步骤
                    .setTextSize(16)//set textSize
                    .setStepsViewIndicatorCompletedLineColor(ContextCompat.getColor(this, android.R.color.white))//设置StepsViewIndicator完成线的颜色
                    .setStepsViewIndicatorUnCompletedLineColor(ContextCompat.getColor(this, R.color.uncompleted_text_color))//设置StepsViewIndicator未完成线的颜色
                    .setStepViewComplectedTextColor(ContextCompat.getColor(this, android.R.color.white))//设置StepsView text完成的颜色
                    .setStepViewUnComplectedTextColor(ContextCompat.getColor(this, R.color.uncompleted_text_color))//设置StepsView text未完成的颜色
                    .setStepsViewIndicatorCompleteIcon(ContextCompat.getDrawable(this, R.drawable.complted))//设置StepsViewIndicator CompleteIcon
                    .setStepsViewIndicatorDefaultIcon(ContextCompat.getDrawable(this, R.drawable.default_icon))//设置StepsViewIndicator DefaultIcon
                    .setStepsViewIndicatorAttentionIcon(ContextCompat.getDrawable(this, R.drawable.attention));//设置StepsViewIndicator AttentionIcon

        }
    }

    private void initData() {
        // The user id is stored in preferences with a default of 0, then stringified and parsed
        // back to an int because getData returns an Object.
        Observable<Result<ClientUser>> cu = UserService.info(Integer.parseInt(SharedPreferencesUtil.getData(this, "userid", 0).toString()));
        // In RxJava 1 the subscribeOn nearest the source decides where the request runs, here a
        // new thread. The later subscribeOn(mainThread) only moves subscription, and therefore any
        // doOnSubscribe action, onto the UI thread.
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
                        Log.e("login.onError", e.toString());
                    }

                    @Override
                    public void onNext(Result<ClientUser> cuResult) {

                        Log.e("login.onNext", cuResult.toString());

                        // A non-200 code, like an error, leaves the screen unchanged; the deposit
                        // panel stays as laid out.
                        if (cuResult.getCode() == 200) {
                            clientUser = cuResult.getData();

                            // Statuses 1 and 2 both lead to showStep2, which decides between
                            // closing and showing the verification form; other statuses keep the
                            // current layout.
                            switch (clientUser.getStatus()) {

                                case 1:
                                    showStep2();
                                    break;

                                case 2:
                                    showStep2();
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                });
    }


    /**
     * The picker library calls this to render thumbnails; it hands the path to Glide, which loads
     * it into the given view.
     */
    private ImageLoader loader = new ImageLoader() {
        @Override
        public void displayImage(Context context, String path, ImageView imageView) {
            Glide.with(context).load(path).into(imageView);
        }
    };

    @Override
    public void onClick(View v) {
        // Only four ids have cases here; the request codes 1000 and 1001 passed to imageSelect
        // must match the ones checked in onActivityResult.
        switch (v.getId()) {

            case R.id.iv_front:
                //身份证正面
                imageSelect(1000);
                break;

            case R.id.iv_back:
                //身份证背面
                imageSelect(1001);
                break;

            case R.id.btn_mortgage: //缴纳

                createOrder();
                break;

            case R.id.btn_authen: //认证
                authen();
                break;
        }
    }

    private void imageSelect(int from) {
        // Configures a single-image picker with camera capture enabled; the result comes back
        // through onActivityResult with the request code given as from.
        ImgSelConfig config = new ImgSelConfig.Builder(this, loader)
                .multiSelect(false)
                .rememberSelected(false)
                .btnBgColor(Color.GRAY)
                .btnTextColor(Color.BLUE)
                /* 返回图标ResId */
                .backResId(R.drawable.ic_back)
                .title("选择")
                .titleColor(Color.WHITE)
                .titleBgColor(Color.parseColor("#3F51B5"))
                .statusBarColor(Color.parseColor("#3F51B5"))
                .needCrop(false)
                .cropSize(1, 1, 428, 270)
                .needCamera(true)
                .maxNum(9)
                .build();
        ImgSelActivity.startActivity(this, config, from);
    }

    private void submit() {
        // validate
        String username = etUsername.getText().toString().trim();
        // Each check shows a toast and returns on the first empty field; when both are filled the
        // method simply ends.
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(this, "username不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        String cardno = etCardno.getText().toString().trim();
        if (TextUtils.isEmpty(cardno)) {
            Toast.makeText(this, "cardno不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

    }

    //点击购买并缴费按钮
    private void createOrder() {

        // Here the user id goes in as a String via String.valueOf, not parsed to an int as in
        // initData and authen.
        Observable<Result<Order>> cu = OrderService.createDepositOrder(String.valueOf(SharedPreferencesUtil.getData(this, "userid", 0)));
        cu.subscribeOn(Schedulers.newThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {

                        // Runs on the UI thread because of the later subscribeOn(mainThread). The
                        // dialog can be dismissed with the back key, which hides it without
                        // stopping the request chain.
                        mDialog = new ProgressDialog(StatusActivity.this);
                        mDialog.setMessage("提交订单...");
                        //设置ProgressDialog 是否可以按退回键取消
                        mDialog.setCancelable(true);
                        //设置点击进度对话框外的区域对话框不消失
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<Order>>() {
                    // Nothing is dismissed on success here because the dialog stays up through
                    // prePay and is closed in wxPay.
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

                        // On 200 the same dialog carries on into prePay. Any other code closes it
                        // and shows the server's message.
                        if (cuResult.getCode() == 200) {
                            Order order = cuResult.data;
                            // sn is kept for onMessageEvent, which passes it to finishPay once
                            // payment reports success.
                            sn = order.getSn();
                            prePay(order);
                        } else {
                            mDialog.dismiss();
                            Toast.makeText(StatusActivity.this, cuResult.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    //下订单成功后发出prepay请求
    private void prePay(Order order) {

        // Requests prepayment data for the order number just created; it shares createOrder's
        // dialog and opens none of its own.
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

                        // Success hands the response to wxPay, which closes the dialog; failure
                        // closes it here and shows the server message.
                        if (resultBean.getCode() == 200) {
                            wxPay(resultBean.data);
                        } else {
                            mDialog.dismiss();
                            Toast.makeText(StatusActivity.this, resultBean.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Last step of the order chain. It logs the prepay id and dismisses the dialog that
     * createOrder opened, and no further request is made from here.
     */
    private void wxPay(UnifiedOrderRespose uor) {

        genTimeStamp();
        Log.e("prepayid", uor.getPrepay_id());
        mDialog.dismiss();
    }

    //服务器端回调支付成功
    private void finishPay(String sn) {

        // Triggered from onMessageEvent with the sn saved by createOrder. It opens no dialog, so
        // onError dismisses whatever dialog mDialog still references.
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
                            // The next step depends on whether the fetched user already has an ID
                            // number. A non-200 code does nothing, and the screen stays on the
                            // deposit panel.
                            if (clientUser.getCardno()!= null && !"".equals(clientUser.getCardno()))
                            {
                                //已有身份证号，直接开始使用
                                SharedPreferencesUtil.saveData(StatusActivity.this, "status", 3);
                                Toast.makeText(StatusActivity.this, "缴纳成功，开始使用。", Toast.LENGTH_SHORT).show();
                                finish();
                            } else  {

                                // This branch only runs when the ID number is null or empty, so
                                // the showStep2 call below fails its first check whatever the
                                // status and shows the verification form.
                                SharedPreferencesUtil.saveData(StatusActivity.this, "status", 2);
                                Toast.makeText(StatusActivity.this, "缴纳成功，开始认证", Toast.LENGTH_SHORT).show();

                                //支付完成后本地切换到下一步
                                showStep2();
                            }
                        }
                    }
                });

    }

    /**
     * Converts milliseconds to whole seconds by integer division, so 1700000000999 ms becomes
     * 1700000000 and the fraction is dropped.
     */
    private long genTimeStamp() {

        return System.currentTimeMillis() / 1000;
    }

    //点击注册
    private void authen() {

        // validate
        String username = etUsername.getText().toString().trim();
        // The checks run in a fixed order: name, ID number, front photo, back photo, then the
        // protocol checkbox. Only the first failing one is reported. TextUtils.isEmpty treats the
        // null idfront and idback as missing.
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
            return;
        }

        String cardno = etCardno.getText().toString().trim();
        if (TextUtils.isEmpty(cardno)) {
            Toast.makeText(this, "请输入身份证号", Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(idfront)) {
            Toast.makeText(this, "请上传身份证正面", Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(idback)) {
            Toast.makeText(this, "请上传身份证背面", Toast.LENGTH_SHORT).show();
            return;
        } else if (isProtocol == 0) {
            Toast.makeText(this, "请查看并勾选协议后注册", Toast.LENGTH_SHORT).show();
            return;
        }
        // replace removes every occurrence of "file_" and ".png", not just a leading prefix or
        // trailing suffix, so an upload result like "file_42.png" is sent as "42".
        Observable<Result<ClientUser>> cu = UserService.authen(Integer.parseInt(SharedPreferencesUtil.getData(this, "userid", 0).toString()),
                etUsername.getText().toString().trim(),
                etCardno.getText().toString().trim(),
                idfront.replace("file_", "").replace(".png", ""),
                idback.replace("file_", "").replace(".png", ""));
        cu.subscribeOn(Schedulers.newThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {

                        // Unlike the upload and order dialogs, this one cannot be cancelled with
                        // the back key while verification is pending.
                        mDialog = new ProgressDialog(StatusActivity.this);
                        mDialog.setMessage("认证中...");
                        //设置ProgressDialog 是否可以按退回键取消
                        mDialog.setCancelable(false);
                        //设置点击进度对话框外的区域对话框不消失
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<ClientUser>>() {
                    @Override
                    public void onCompleted() {

                        // The dialog is closed in onCompleted for success and in onError for
                        // failure, since RxJava 1 calls one or the other, never both.
                        mDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        mDialog.dismiss();
                        Log.e("onError", e.toString());
                    }

                    @Override
                    public void onNext(Result<ClientUser> cuResult) {

                        if (cuResult.getCode() == 200) {
                            // Stores the status the server returns after verification, rather than
                            // a fixed value as showStep2 and finishPay do, then closes the screen.
                            SharedPreferencesUtil.saveData(StatusActivity.this, "status", cuResult.getData().getStatus());
                            Toast.makeText(StatusActivity.this, "认证成功，开始使用。", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(StatusActivity.this, cuResult.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * A cancelled picker, or one that returns no data, does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //身份证正面
        if (requestCode == 1000 && resultCode == RESULT_OK && data != null) {

            List<String> pathList = data.getStringArrayListExtra("result");
            List<MultipartBody.Part> files = new ArrayList<>();

            // Every returned path is previewed and queued for upload; with several paths, the
            // preview ends on the last one while all of them are sent.
            for (String path : pathList) {

                File file = new File(path);
                ivFront.setImageURI(Uri.fromFile(file));
                RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                // Each file is sent as a multipart form part named "files" and keeps its local
                // file name.
                MultipartBody.Part body = MultipartBody.Part.createFormData("files", file.getName(), requestFile);
                files.add(body);
            }

            Map<String, String> map = new HashMap<>();
            // The upload is keyed by the site id from preferences, which defaults to 0 when none
            // is stored, and is then turned into a string.
            map.put("id", SharedPreferencesUtil.getData(this,"siteid",0).toString());

            Observable<Result<String>> observable = FileUploadService.uploadFileWithPartMap(map, files);
            // Uses the same threading as the other requests: the upload runs on a new thread, and
            // the dialog and callbacks run on the UI thread.
            observable.subscribeOn(Schedulers.newThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {

                            mDialog = new ProgressDialog(StatusActivity.this);
                            mDialog.setMessage("上传中...");
                            //设置ProgressDialog 是否可以按退回键取消
                            mDialog.setCancelable(true);
                            //设置点击进度对话框外的区域对话框不消失
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.show();
                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Result<String>>() {
                        @Override
                        public void onCompleted() {

                            mDialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // onCompleted is not called after an error, so this path must close
                            // the dialog itself.
                            mDialog.dismiss();
                            Toast.makeText(StatusActivity.this, "上传失败", Toast.LENGTH_LONG).show();
                            Log.e("login.onError", e.toString());
                        }

                        @Override
                        public void onNext(Result<String> cuResult) {

                            Log.e("login.onNext", cuResult.toString());

                            if (cuResult.getCode() == 200) {

                                Toast.makeText(StatusActivity.this, "上传成功", Toast.LENGTH_LONG).show();
                                // Only a 200 result records the id. On any other code idfront
                                // keeps its old value, so authen goes on blocking until an upload
                                // succeeds.
                                idfront = cuResult.data;
                            }
                        }
                    });
        }

        //身份证背面
        else if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            List<String> pathList = data.getStringArrayListExtra("result");
            List<MultipartBody.Part> files = new ArrayList<>();

            for (String path : pathList) {

                File file = new File(path);
                ivBack.setImageURI(Uri.fromFile(file));
                RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                MultipartBody.Part body = MultipartBody.Part.createFormData("files", file.getName(), requestFile);
                files.add(body);
            }

            Map<String, String> map = new HashMap<>();
            map.put("id", SharedPreferencesUtil.getData(this,"siteid",0).toString());
            Observable<Result<String>> observable = FileUploadService.uploadFileWithPartMap(map, files);

            observable.subscribeOn(Schedulers.newThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {

                            mDialog = new ProgressDialog(StatusActivity.this);
                            mDialog.setMessage("上传中...");
                            //设置ProgressDialog 是否可以按退回键取消
                            mDialog.setCancelable(true);
                            //设置点击进度对话框外的区域对话框不消失
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.show();
                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Result<String>>() {
                        @Override
                        public void onCompleted() {

                            mDialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable e) {
                            mDialog.dismiss();
                            Toast.makeText(StatusActivity.this, "上传失败", Toast.LENGTH_LONG).show();
                            Log.e("login.onError", e.toString());
                        }

                        @Override
                        public void onNext(Result<String> cuResult) {

                            Log.e("login.onNext", cuResult.toString());

                            if (cuResult.getCode() == 200) {

                                Toast.makeText(StatusActivity.this, "上传成功", Toast.LENGTH_LONG).show();
                                // As for the front photo, a non-200 result leaves idback unchanged
                                // and keeps authen from submitting.
                                idback = cuResult.data;
                            }
                        }
                    });
        }
    }
}
