/*
 * Logs a user in with a mobile number and a code sent to it. getCode checks the number, starts a
 * countdown on the code button and asks UserService to send a code. submit sends the mobile, the
 * code and the selected type to UserService.login; on code 200 it stores the returned user with
 * saveUser and closes the screen. The radio group keeps `type` current, and the login subscription
 * is held so that onDestroy can unsubscribe it. In the toolbar, the register link opens
 * RegistActivity and the back arrow finishes this screen.
 */
package cn.privitra.batterylease.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.privitra.batterylease.R;
import cn.privitra.batterylease.base.BaseActivity;
import cn.privitra.batterylease.bean.ClientUser;
import cn.privitra.batterylease.bean.Result;
import cn.privitra.batterylease.service.UserService;
import cn.privitra.batterylease.util.CodeTimer;
import cn.privitra.batterylease.util.SharedPreferencesUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private EditText etMobile, etCode;
	private Button btnCode, btnLogin;
	/**
	 * Built anew on each valid code request; it drives the countdown shown on btnCode.
	 */
	private CodeTimer codeTimer; // 计算时间器
	private ImageView ivWx, ivQq, ivWb;
	private ProgressDialog mDialog = null;
	/**
	 * Holds the subscription from the most recent submit call, the one onDestroy unsubscribes.
	 */
	private Subscription loginSubscription;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
		initActionBar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A closed screen keeps no countdown and answers no login still running.
		if (codeTimer != null) {
			codeTimer.cancel();
		}
		if (loginSubscription != null) {
			loginSubscription.unsubscribe();
		}
	}

	private TextView tv_reg;

	/**
	 * Needs the toolbar and its tv_reg child to exist in activity_login. The empty title leaves
	 * room for the toolbar's own views.
	 */
	public void initActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
		toolbar.setTitle("");
		tv_reg = (TextView) toolbar.findViewById(R.id.tv_reg);
		tv_reg.setOnClickListener(this);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private RadioButton excellent, fine, general;
	private RadioGroup rgType;

	private void initView() {
		etMobile = (EditText) findViewById(R.id.et_mobile);
		etCode = (EditText) findViewById(R.id.et_code);
		btnCode = (Button) findViewById(R.id.btn_code);
		btnLogin = (Button) findViewById(R.id.btn_login);

		ivWx = (ImageView) findViewById(R.id.iv_wx);
		ivQq = (ImageView) findViewById(R.id.iv_qq);
		ivWb = (ImageView) findViewById(R.id.iv_wb);

		btnCode.setOnClickListener(this);
		btnLogin.setOnClickListener(this);

		excellent = (RadioButton) findViewById(R.id.excellent);
		excellent.setOnClickListener(this);
		fine = (RadioButton) findViewById(R.id.fine);
		fine.setOnClickListener(this);
		general = (RadioButton) findViewById(R.id.general);
		general.setOnClickListener(this);
		rgType = (RadioGroup) findViewById(R.id.rgType);
		rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
				// An id matching none of the three cases leaves type as it was.
				switch (checkedId) {
					case R.id.excellent:
						type = 1;
						break;
					case R.id.fine:
						type = 2;
						break;
					case R.id.general:
						type = 3;
						break;
				}
			}
		});
	}

	/**
	 * Starts at 1, the value also set for excellent, until the radio group reports a change.
	 */
	private int type = 1;

	@Override
	public void onClick(View v) {
		// Clicks on the three radio buttons also arrive here and match no case, because the group
		// listener handles their choice.
		switch (v.getId()) {
			case R.id.tv_reg:
				Intent reg = new Intent();
				reg.setClass(this, RegistActivity.class);
				startActivity(reg);
				break;
			case R.id.btn_code:
				getCode();
				break;
			case R.id.btn_login:
				submit();
				break;
		}
	}

	/**
	 * matches() needs the whole string to fit, so a valid number with extra characters around it
	 * fails.
	 */
	private boolean matchPhone(String text) {
		// Accepts 11 digits: a three-digit prefix from the listed sets, then eight digits. A
		// number starting 138 matches; one starting 120 does not.
		String regex = "^((1[358][0-9])|(14[57])|(17[0678]))\\d{8}$";
		Pattern ptrn = Pattern.compile(regex);
		Matcher mtch = ptrn.matcher(text);
		return mtch.matches();
	}

	private void getCode() {
		String mobile = etMobile.getText().toString().trim();
		// An empty field and a number that fails the pattern both lead to the label_error_mobile
		// toast, with no timer and no request.
		if (!TextUtils.isEmpty(mobile) && matchPhone(mobile)) {
			// The countdown of 60000 ms in 1000 ms ticks starts before the request; a request
			// that fails stops it.
			codeTimer = new CodeTimer(btnCode, 60000, 1000);
			codeTimer.start();
			// No dialog is shown here; the countdown on the button is the only sign that the
			// request is in progress.
			Observable<Result<String>> cu = UserService.code(mobile);
			cu.subscribeOn(Schedulers.newThread())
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
							Toast.makeText(LoginActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
							Log.e("onError", e.toString());
						}

						@Override
						public void onNext(Result<String> resultBean) {
							Log.e("onNext", resultBean.toString());
							if (resultBean.getCode() == 0) {
								Toast.makeText(LoginActivity.this, resultBean.getMsg(), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(LoginActivity.this, resultBean.getMsg(), Toast.LENGTH_SHORT).show();
							}
						}
					});
		} else {
			Toast.makeText(LoginActivity.this, getResources().getString(R.string.label_error_mobile),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void submit() {
		// validate
		String mobile = etMobile.getText().toString().trim();
		// Login checks only that both fields are non-empty; the phone pattern is applied only when
		// a code is requested.
		if (TextUtils.isEmpty(mobile)) {
			Toast.makeText(LoginActivity.this, getResources().getString(R.string.label_mobile),
					Toast.LENGTH_SHORT).show();
			return;
		}

		String code = etCode.getText().toString().trim();
		if (TextUtils.isEmpty(code)) {
			Toast.makeText(LoginActivity.this, getResources().getString(R.string.label_code), Toast.LENGTH_SHORT).show();
			return;
		}

		// type carries the radio choice, 1, 2 or 3, to the server.
		Observable<Result<ClientUser>> cu = UserService.login(mobile, code, type);
		// The subscription is kept so onDestroy can stop the callbacks below from reaching a
		// finished activity.
		loginSubscription = cu.subscribeOn(Schedulers.newThread())
				.doOnSubscribe(new Action0() {
					@Override
					public void call() {
						// Runs on the main thread, because of the later subscribeOn(mainThread),
						// before the request starts on the new thread.
						mDialog = new ProgressDialog(LoginActivity.this);
						mDialog.setMessage("登录中...");
						mDialog.setCancelable(true);
						mDialog.setCanceledOnTouchOutside(false);
						mDialog.show();
					}
				})
				.subscribeOn(AndroidSchedulers.mainThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Result<ClientUser>>() {
					@Override
					public void onCompleted() {
						// Dismissed on both completion and error, so the dialog closes whichever
						// way the login ends.
						mDialog.dismiss();
					}

					@Override
					public void onError(Throwable e) {
						mDialog.dismiss();
						Toast.makeText(LoginActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
						Log.e("login.onError", e.toString());
					}

					@Override
					public void onNext(Result<ClientUser> cuResult) {
						Log.e("login.onNext", cuResult.toString());
						if (cuResult.getCode() == 200) {
							// ListActivity reads the saved "userid" and treats a value above 0 as
							// logged in.
							saveUser(LoginActivity.this, cuResult.getData());
							Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
							finish();
						} else
							Toast.makeText(LoginActivity.this, cuResult.getMsg(), Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * 用户信息保存到SharedPreferences. The register form saves its new user the same way.
	 */
	static void saveUser(Context context, ClientUser cu) {
		// Each string field is stored as "" when empty, so later reads find a string. id, deposit
		// and status are stored as the server returned them.
		SharedPreferencesUtil.saveData(context, "userid", cu.getId());
		SharedPreferencesUtil.saveData(context, "username", TextUtils.isEmpty(cu.getUsername()) ? "" : cu.getUsername());
		SharedPreferencesUtil.saveData(context, "mobile", TextUtils.isEmpty(cu.getMobile()) ? "" : cu.getMobile());
		SharedPreferencesUtil.saveData(context, "deposit", cu.getDeposit());
		SharedPreferencesUtil.saveData(context, "cardno", TextUtils.isEmpty(cu.getCardno()) ? "" : cu.getCardno());
		SharedPreferencesUtil.saveData(context, "status", cu.getStatus());
	}
}
