/*
 * Shows a list of devices from DeviceService in a RecyclerView and lets the user rent one by
 * tapping it. The tap checks the "userid" saved in SharedPreferences. A value above 0 sends the
 * device's mcode to OrderService.createOrder, and a successful order opens OrderPayActivity; any
 * other value sends the user to LoginActivity. The adapter is built over the same `devices` list
 * that the fetch appends to, so a notify after the append is all the list needs. Both requests run
 * on a new thread and deliver their results on the main thread, where toasts and activity starts
 * happen.
 */
package cn.privitra.batterylease.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.privitra.batterylease.R;
import cn.privitra.batterylease.adapter.ListAdapter;
import cn.privitra.batterylease.base.BaseActivity;
import cn.privitra.batterylease.bean.Device;
import cn.privitra.batterylease.bean.Order;
import cn.privitra.batterylease.bean.Result;
import cn.privitra.batterylease.service.DeviceService;
import cn.privitra.batterylease.service.OrderService;
import cn.privitra.batterylease.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * 列表
 */
public class ListActivity extends BaseActivity {
	private RecyclerView rvList;
	/**
	 * Owned by this activity but shared by reference with the adapter, so it must be changed in
	 * place and never reassigned.
	 */
	private List<Device> devices = new ArrayList<>();
	private ListAdapter adapter;
	private ProgressDialog mDialog;
	/**
	 * Filled from the server's total in each successful device response.
	 */
	protected int count = 0;    //查询的总条数
	protected int pageSize = 10;//每页加载的条数
	protected int pageNow = 1;  //当前加载的页数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_list);

		initView();

	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		rvList = (RecyclerView) findViewById(R.id.rv_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		rvList.setLayoutManager(layoutManager);

		adapter = new ListAdapter(this, devices);
		rvList.setAdapter(adapter);
		adapter.setOnItemClickListener(new ListAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				// getData falls back to 0, so a device with no saved login parses to 0 and takes
				// the login branch.
				if (Integer.parseInt(SharedPreferencesUtil.getData(ListActivity.this, "userid", 0)
						.toString()) > 0) {
					//提交订单
					codeSubmit(devices.get(position).getMcode());
				} else {
					Toast.makeText(ListActivity.this, "请先登录！", Toast.LENGTH_LONG).show();
					Intent intent = new Intent();
					intent.setClass(ListActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			}

			@Override
			public void onItemLongClick(View view, int position) {

			}
		});

		getdevices();
	}

	/**
	 * 获取设备列表
	 */
	private void getdevices() {
		// Asks for page pageNow of size pageSize, which is page 1 with 10 items under the field
		// defaults.
		Observable<Result<List<Device>>> cu = DeviceService.devices(-1, -1, pageNow, pageSize);
		// In RxJava 1 the request runs on the first subscribeOn thread, while doOnSubscribe runs
		// on the later mainThread one.
		cu.subscribeOn(Schedulers.newThread())
				.doOnSubscribe(new Action0() {
					@Override
					public void call() {

					}
				})
				.subscribeOn(AndroidSchedulers.mainThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Result<List<Device>>>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						Log.e("onError", e.toString());
					}

					@Override
					public void onNext(Result<List<Device>> resultBean) {
						Log.e("main.onNext", resultBean.toString());
						// Only code 200 counts as success; any other code shows the server's
						// message and leaves the list unchanged.
						if (resultBean.getCode() == 200) {
							count = resultBean.count;
							Log.e("count", "=" + count);
							List<Device> list = resultBean.data;
							Log.e("list.size", "=" + list.size());

							// Appends rather than replaces, so every successful fetch adds to the
							// items already shown.
							devices.addAll(list);

							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(ListActivity.this, resultBean.getMsg(), Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * 提交订单
	 */
	private void codeSubmit(String code) {
		// The user id reaches the server as a string, such as "5" for a stored 5.
		Observable<Result<Order>> cu = OrderService.createOrder(String.valueOf(SharedPreferencesUtil.
				getData(ListActivity.this, "userid", 0)), code);
		cu.subscribeOn(Schedulers.newThread())
				.doOnSubscribe(new Action0() {
					@Override
					public void call() {
						// Runs on the main thread, because of the subscribeOn(mainThread) below
						// it, so the dialog can be shown before the request starts.
						mDialog = new ProgressDialog(ListActivity.this);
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
						// The dialog is dismissed on both completion and error, so it closes
						// whichever way the request ends.
						mDialog.dismiss();
					}

					@Override
					public void onError(Throwable e) {
						mDialog.dismiss();
						Log.e("onError", e.toString());
					}

					@Override
					public void onNext(Result<Order> cuResult) {
						if (cuResult.getCode() == 200) {
							Intent resultIntent = new Intent();
							resultIntent.setClass(ListActivity.this, OrderPayActivity.class);
							Bundle bundle = new Bundle();
							// OrderPayActivity receives the server's order as a Serializable under
							// the key "order".
							bundle.putSerializable("order", cuResult.data);
							resultIntent.putExtras(bundle);
							startActivity(resultIntent);
						} else
							Toast.makeText(ListActivity.this, cuResult.getMsg(), Toast.LENGTH_SHORT).show();
					}
				});
	}
}
