/*
 * Registration screen that collects a name, ID number, phone, SMS code, a spinner-chosen type and
 * two ID photos, then registers by logging in with the code and submitting the identity data.
 * Tapping a photo opens the image selector with request code 1000 or 1001. onActivityResult
 * uploads the picked file and keeps the server's returned string in idfront or idback. The code
 * button checks the phone with matchPhone, starts codeTimer and asks UserService for a code.
 * submit reads the fields, spinner position and checkbox flag, then chains login and authen,
 * passing the stored photo strings along; mDialog is shared by the uploads and the registration.
 */
package cn.privitra.batterylease.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.privitra.batterylease.R;
import cn.privitra.batterylease.bean.ClientUser;
import cn.privitra.batterylease.bean.Result;
import cn.privitra.batterylease.service.FileUploadService;
import cn.privitra.batterylease.service.UserService;
import cn.privitra.batterylease.util.CodeTimer;
import cn.privitra.batterylease.util.SharedPreferencesUtil;

import com.bumptech.glide.Glide;
import com.yuyh.library.imgsel.ImageLoader;
import com.yuyh.library.imgsel.ImgSelActivity;
import com.yuyh.library.imgsel.ImgSelConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RegistActivity extends AppCompatActivity implements View.OnClickListener{

    private EditText etName,etIdcard,etMobile,etCode;
    private Button btnCode,btnRegist,btnCancle;
    private Spinner spType;
    private ArrayAdapter adapter;
    /**
     * Zero-based position of the selected spinner item, written by the selection listener and sent
     * to login as-is; it stays 0 until a selection event arrives.
     */
    private int type = 0;
    private ImageView ivFront,ivBack;
    /**
     * Strings returned by the upload service on a 200 response for the front and back photo; they
     * stay null until such a response arrives, and submit passes them to authen whatever they
     * hold.
     */
    private String idfront,idback;
    private CheckBox cbProtocol;
    private TextView tvProtocol;
    /**
     * 1 while the protocol checkbox is checked and 0 otherwise; it starts at 0, so submit refuses
     * to continue until the box has been checked.
     */
    private int isProtocol;

    private double lng,lat;
    /**
     * Holds only the timer from the latest code request, because each valid tap on the code button
     * replaces it.
     */
    private CodeTimer codeTimer;
    /**
     * One dialog field shared by both uploads and the registration; each subscription puts a new
     * dialog here, and completion or error dismisses whichever dialog the field holds at that
     * moment.
     */
    private ProgressDialog mDialog;
    /**
     * Any message, whatever its content, shows the current mobile field text as a long toast; the
     * handler is bound to the looper of the thread that constructs the activity.
     */
    Handler MyHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            //接收消息并且去更新UI线程上的控件内容
            Toast.makeText(RegistActivity.this,etMobile.getText().toString(),Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Image engine handed to the selector through ImgSelConfig; it loads each path with Glide into
     * the view the selector supplies.
     */
    private ImageLoader loader= new ImageLoader() {
        @Override
        public void displayImage(Context context, String path, ImageView imageView) {
            //Glide 加载图片简单用法
            Glide.with(context).load(path).into(imageView);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView has to run after setContentView, since it looks up every view in this layout.
        setContentView(R.layout.activity_regist);
        //找控件
        initView();
        //actionBar
        initActionBar();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A closed form keeps no countdown.
        if (codeTimer != null) {
            codeTimer.cancel();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //身份证正面
        if (requestCode == 1000 && resultCode == RESULT_OK && data != null) {
            //返回多张照片路径
            List<String> pathList = data.getStringArrayListExtra("result");
            // Every returned path becomes one part named files, and the preview is set per path,
            // so if several paths come back the last one stays shown.
            List<MultipartBody.Part> files  = new ArrayList<MultipartBody.Part>();
            for (String path : pathList) {
                File file = new File(path);
                ivFront.setImageURI(Uri.fromFile(file));//显示图片
                RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                MultipartBody.Part body = MultipartBody.Part.createFormData("files", file.getName(), requestFile);
                files.add(body);
            }

            Map<String, String> map = new HashMap<>();
            // The part map carries the stored userid preference, read with a default of 0 and sent
            // as its string form.
            map.put("id", SharedPreferencesUtil.getData(this,"userid",0).toString());

            Observable<Result<String>> observable = FileUploadService.uploadFileWithPartMap(map, files);

            // In RxJava 1 doOnSubscribe runs on the scheduler of the nearest subscribeOn after it,
            // here the main thread, so the dialog is built on the UI thread while the first
            // subscribeOn puts the upload itself on a new thread.
            observable.subscribeOn(Schedulers.newThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            mDialog = new ProgressDialog(RegistActivity.this);
                            mDialog.setMessage("上传中...");
                            mDialog.setCancelable(true);// 设置是否可以通过点击Back键取消
                            mDialog.setCanceledOnTouchOutside(false);// 设置在点击Dialog外是否取消Dialog进度条
                            mDialog.show();
                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Result<String>>() {
                        @Override
                        public void onNext(Result<String> cuResult) {
                            Log.e("login.onNext", cuResult.toString());
                            // Only a 200 code stores the returned string; any other code is just
                            // logged, with no toast, and idfront keeps its earlier value.
                            if(cuResult.getCode()==200){
                                Toast.makeText(RegistActivity.this,"上传成功",Toast.LENGTH_LONG).show();
                                idfront = cuResult.data;
                            }

                        }

                        @Override
                        public void onCompleted() {
                            // onCompleted and onError are mutually exclusive, so the dialog is
                            // dismissed once per upload either way.
                            mDialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable e) {
                            mDialog.dismiss();
                            Toast.makeText(RegistActivity.this,"上传失败",Toast.LENGTH_LONG).show();
                            Log.e("login.onError", e.toString());
                        }
                    });

        }
        //身份证反面
        else if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            //返回多张照片路径
            List<String> pathList = data.getStringArrayListExtra("result");
            List<MultipartBody.Part> files  = new ArrayList<MultipartBody.Part>();
            for (String path : pathList) {
                File file = new File(path);
                ivBack.setImageURI(Uri.fromFile(file));//显示图片
                RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                MultipartBody.Part body = MultipartBody.Part.createFormData("files", file.getName(), requestFile);
                files.add(body);
            }

            Map<String, String> map = new HashMap<>();
            // For the back photo the id sent is the siteid preference, default 0, rather than
            // userid.
            map.put("id", SharedPreferencesUtil.getData(this,"siteid",0).toString());

            Observable<Result<String>> observable = FileUploadService.uploadFileWithPartMap(map, files);

            observable.subscribeOn(Schedulers.newThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            mDialog = new ProgressDialog(RegistActivity.this);
                            mDialog.setMessage("上传中...");
                            mDialog.setCancelable(true);// 设置是否可以通过点击Back键取消
                            mDialog.setCanceledOnTouchOutside(false);// 设置在点击Dialog外是否取消Dialog进度条
                            mDialog.show();
                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Result<String>>() {
                        @Override
                        public void onNext(Result<String> cuResult) {
                            Log.e("login.onNext", cuResult.toString());
                            if(cuResult.getCode()==200){
                                Toast.makeText(RegistActivity.this,"上传成功",Toast.LENGTH_LONG).show();
                                // Same flow as the front photo; only a 200 response replaces
                                // idback.
                                idback = cuResult.data;
                            }

                        }

                        @Override
                        public void onCompleted() {
                            mDialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable e) {
                            mDialog.dismiss();
                            Toast.makeText(RegistActivity.this,"上传失败",Toast.LENGTH_LONG).show();
                            Log.e("login.onError", e.toString());
                        }
                    });



        }


    }

    //自定义actionbar
    public void initActionBar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_toolbar);
        // The toolbar's own title is blanked so that only tv_title shows the heading.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.tv_title);
        mTitle.setText("注册");
    }

    //点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_code:
                //判斷手機號是否正確
                String mobile = etMobile.getText().toString().trim();
                // An empty or non-matching number only shows a toast; no timer starts and no
                // request is sent.
                if(TextUtils.isEmpty(mobile) || !matchPhone(mobile)){
                    Toast.makeText(this,"手机号有误",Toast.LENGTH_SHORT).show();

                }else{
                    // The timer starts before the request goes out, and a new CodeTimer replaces
                    // the field on every valid tap, so onDestroy cancels only the latest one.
                    codeTimer = new CodeTimer(btnCode, 60000, 1000);
                    codeTimer.start();
                    // The request runs on a new thread and results are delivered on the main
                    // thread, so the toasts and timer calls below run on the UI thread.
                    UserService.code(mobile).subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<Result<String>>() {
                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // No code was sent, so the button may be tapped again at once.
                                    codeTimer.cancel();
                                    codeTimer.onFinish();
                                    Toast.makeText(RegistActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                                    Log.e("code.onError", e.toString());
                                }

                                @Override
                                public void onNext(Result<String> result) {
                                    // Whatever code the server returns, only its message is shown,
                                    // and the countdown keeps running even on a non-200 result.
                                    Toast.makeText(RegistActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                                }
                            });
                }
                break;
            case R.id.iv_front:
                //上传身份证正面照
                imageSelect(1000);
                break;
            case R.id.iv_back:
                //上传身份证背面照
                imageSelect(1001);
                break;
            case R.id.btn_regist:
                //请求注册
                submit();


                break;
            case R.id.btn_cancle:
                //取消注册
                finish();
                break;

        }
    }

    /**
     * from is passed on as the request code for onActivityResult. The selector allows a single
     * pick with the camera enabled and cropping switched off, so the cropSize values are not used.
     */
    private void imageSelect(int from) {
        //配置loader 为图片加载引擎
        ImgSelConfig config = new ImgSelConfig.Builder(this, loader)
                .multiSelect(false)
                .rememberSelected(false)
                .btnBgColor(Color.GRAY)
                .btnTextColor(Color.BLUE)
                .statusBarColor(Color.parseColor("#3F51B5"))
                .backResId(R.drawable.ic_back)
                .title("选择")
                .titleColor(Color.WHITE)
                .titleBgColor(Color.parseColor("#3F51B5"))
                .cropSize(1, 1, 856, 540)
                .needCrop(false)
                .needCamera(true)
                .maxNum(9)
                .build();

        ImgSelActivity.startActivity(this, config, from);
    }

    /**
     * Checks name, phone, code and ID number in that order, then the protocol flag; the first
     * failure shows a toast and returns before any request is made.
     */
    private void submit() {
        // validate
        String name = etName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        String phone = etMobile.getText().toString().trim();
        if (TextUtils.isEmpty(phone) || !matchPhone(phone)) {
            Toast.makeText(this, "手机号不正确", Toast.LENGTH_SHORT).show();
            return;
        }

        String code = etCode.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, "编码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        String idcard = etIdcard.getText().toString().trim();
        if (TextUtils.isEmpty(idcard)) {
            Toast.makeText(this, "身份证不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        if (isProtocol == 0) {
            Toast.makeText(this, "请查看并勾选协议后注册", Toast.LENGTH_SHORT).show();
            return;
        }

        // The account is made by the login with the code; its id then carries the identity.
        UserService.login(phone, code, type)
                .flatMap(new Func1<Result<ClientUser>, Observable<Result<ClientUser>>>() {
                    @Override
                    public Observable<Result<ClientUser>> call(Result<ClientUser> cuResult) {
                        // A non-200 login result is passed through unchanged, so onNext shows its
                        // message and authen is never called.
                        if (cuResult.getCode() != 200) {
                            return Observable.just(cuResult);
                        }
                        ClientUser cu = cuResult.getData();
                        // The user is saved before authen runs, so a failed authen still leaves
                        // the login stored.
                        LoginActivity.saveUser(RegistActivity.this, cu);
                        // name and idcard come from the checks above, while idfront and idback are
                        // read only when the login answers, so an upload that finishes before then
                        // is included.
                        return UserService.authen(cu.getId(), name, idcard, idfront, idback);
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        mDialog = new ProgressDialog(RegistActivity.this);
                        mDialog.setMessage("注册中...");
                        mDialog.setCancelable(true);
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<ClientUser>>() {
                    @Override
                    public void onNext(Result<ClientUser> cuResult) {
                        Log.e("regist.onNext", cuResult.toString());
                        // Only a 200 from authen, or a pass-through login result, closes the
                        // screen; any other code shows the server message and keeps the form open.
                        if (cuResult.getCode() == 200) {
                            Toast.makeText(RegistActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(RegistActivity.this, cuResult.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        mDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors only close the dialog and log the error; no toast is shown.
                        mDialog.dismiss();
                        Log.e("regist.onError", e.toString());
                    }
                });
    }



    private boolean matchPhone(String phone) {
        // Accepts exactly 11 digits: a prefix of 13x, 15x or 18x, or 145, 147, 170, 176, 177 or
        // 178, followed by 8 more digits. For example, 13812345678 matches as 138 plus 12345678,
        // and 14612345678 fails because 14 must be followed by 5 or 7.
        final String reg = "^((1[358][0-9])|(14[57])|(17[0678]))\\d{8}$";
        // The pattern is compiled again on every call.
        return Pattern.compile(reg).matcher(phone).matches();
    }

    //初始化控件
    private void initView(){

        etName = (EditText) findViewById(R.id.et_name);
        etIdcard = (EditText) findViewById(R.id.et_idcard);
        etMobile = (EditText) findViewById(R.id.et_mobile);
        etCode = (EditText) findViewById(R.id.et_code);
        btnCode = (Button) findViewById(R.id.btn_code);
        spType = (Spinner) findViewById(R.id.sp_type);
        // Spinner entries come from R.array.types; their position, not their text, is what ends up
        // in type.
        adapter = ArrayAdapter.createFromResource(this, R.array.types, android.R.layout.simple_spinner_dropdown_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spType.setAdapter(adapter);
        //选择
        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                type = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ivFront = (ImageView) findViewById(R.id.iv_front);
        ivFront.setOnClickListener(this);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        btnRegist = (Button) findViewById(R.id.btn_regist);
        btnCancle = (Button) findViewById(R.id.btn_cancle);
        btnCode.setOnClickListener(this);
        btnRegist.setOnClickListener(this);
        btnCancle.setOnClickListener(this);

        cbProtocol = (CheckBox) findViewById(R.id.cb_protocol);
        cbProtocol.setOnClickListener(this);
        // Only this listener updates isProtocol, mapping checked to 1 and unchecked to 0.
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
        // The whole protocol text becomes one clickable link to ProtocolActivity.
        addIntentLink(tvProtocol, "换电骑共享电瓶使用协议");

    }

    /**
     * The intent is built once and reused for every tap on the span.
     */
    public void addIntentLink(TextView view, String text) {
        //可以设置一段内容
        SpannableString sp = new SpannableString(text);
        //点击后打开协议页面
        final Intent userIntent = new Intent();
        userIntent.setClass(RegistActivity.this,ProtocolActivity.class);
        //setSpan中第一个参数可以选择不同的Span
        sp.setSpan(new IntentSpan(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                startActivity(userIntent);
            }
        }),
                0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The span covers the text from 0 to its full length. LinkMovementMethod is what lets the
        // ClickableSpan receive taps; without it the text would show but not react.
        view.setText(sp);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    //Span块
    class IntentSpan extends ClickableSpan {
        /**
         * Forwards a tap on the span to the wrapped listener, which here starts the protocol
         * screen. As an inner class, it holds a reference to the activity.
         */
        private final View.OnClickListener listener;
        public IntentSpan(View.OnClickListener listener) {
            this.listener = listener;
        }
        @Override
        public void onClick(View widget) {
            listener.onClick(widget);
        }
    }

}
