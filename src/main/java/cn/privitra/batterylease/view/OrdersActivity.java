/*
 * Shows the user's rental records in a pull-to-refresh list. Every refresh, including the one
 * initView starts by itself, first fetches the user's info by the stored user id and saves its
 * order value under "surorder". Only after that does it fetch the orders and rebuild the list in
 * place. Reaching the last row either turns the footer into a "no more data" note or, after a
 * one-second delay, reruns the same fetch chain. Each request is added to one
 * CompositeSubscription that is unsubscribed in onDestroy.
 */
package cn.privitra.batterylease.view;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.privitra.batterylease.R;
import cn.privitra.batterylease.adapter.OrdersAdapter;
import cn.privitra.batterylease.base.BaseActivity;
import cn.privitra.batterylease.bean.ClientUser;
import cn.privitra.batterylease.bean.Order;
import cn.privitra.batterylease.bean.Result;
import cn.privitra.batterylease.service.OrderService;
import cn.privitra.batterylease.service.UserService;
import cn.privitra.batterylease.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Description ：我的订单 <br>
 */
public class OrdersActivity extends BaseActivity {

     /**
      * Keeps the scroll listener from posting a second delayed reload while one is pending. It is
      * cleared inside the runnable right after getUserInfo starts the request, not when the
      * request ends.
      */
     boolean isLoading;

    private ProgressDialog mDialog;

    private TextView title;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Created when the activity is built on the main thread, so the runnables posted to it also
     * run there.
     */
    private Handler handler = new Handler();
    private OrdersAdapter adapter;
    private List<Order> orders;
    /**
     * Once unsubscribed in onDestroy, a CompositeSubscription unsubscribes at once anything added
     * to it later.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Only the scroll conditions read count, pageSize and pageNow. The threshold is pageNow *
     * pageSize; with the starting values that is 0 * 10 = 0, so count <= 0 holds and the footer
     * shows the "no more data" text.
     */
    protected int count = 0;
    protected int pageSize = 10;
    protected int pageNow = 0;
    private LinearLayout mainLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up views, and initView already starts the
        // first load.
        setContentView(R.layout.activity_orders);

        initView();
        initActionBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests still running answer no closed screen.
        subscriptions.unsubscribe();
    }

    public void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_toolbar);
        // The empty toolbar title leaves only the custom tv_title text visible.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        title = (TextView) toolbar.findViewById(R.id.tv_title);
        title.setText("租用记录");

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {

        // The adapter gets this same list instance, and getData clears and refills it in place, so
        // it must not be reassigned after the adapter is built.
        orders = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // Posted to the view's queue, so the spinner is switched on only once the view is
        // attached; every result and error handler turns it off again.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getUserInfo();
            }
        };
        swipeRefreshLayout.setOnRefreshListener(listener);

        // A listener only fires on a swipe, so calling it here starts the first load. Its
        // callbacks are delivered later through the main thread, after the adapter below has been
        // set.
        listener.onRefresh();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new OrdersAdapter(this,orders);
        recyclerView.setAdapter(adapter);


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.d("test", "StateChanged = " + newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Log.d("test", "onScrolled");
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // Matches only when the last adapter item is on screen. The null checks skip a row
                // that is not laid out, or one that has no progressBar footer view.
                if (lastVisibleItemPosition + 1 == adapter.getItemCount()
                        && count <= pageNow * pageSize
                        && layoutManager.findViewByPosition(lastVisibleItemPosition) != null
                        && layoutManager.findViewByPosition(lastVisibleItemPosition).findViewById(R.id.progressBar) != null
                        ) {
                    layoutManager.findViewByPosition(lastVisibleItemPosition).findViewById(R.id.progressBar).setVisibility(View.GONE);
                    ((TextView) layoutManager.findViewByPosition(lastVisibleItemPosition).findViewById(R.id.tv_protxt)).setText("没有更多数据了");
                }
                // The second branch only runs when count is greater than pageNow * pageSize.
                if (lastVisibleItemPosition + 1 == adapter.getItemCount()
                        && count > pageNow * pageSize
                        ) {
                    Log.d("test", "loading executed");

                    boolean isRefreshing = swipeRefreshLayout.isRefreshing();
                    // No extra load is started while a pull refresh is already running.
                    if (isRefreshing) {
                        adapter.notifyItemRemoved(adapter.getItemCount());
                        return;
                    }
                    if (!isLoading) {
                        isLoading = true;
                        // After 1000 ms this reruns the full refresh. getData clears the list
                        // first, so a "load more" reloads from the start instead of appending.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getUserInfo();
                                Log.e("test", "load more completed");
                                isLoading = false;
                            }
                        }, 1000);
                    }
                }
            }
        });
    }



    private void getUserInfo(){
        // The stored value is turned into text and then parsed. The default 0 gives "0" and then
        // 0, and text that is not an integer throws NumberFormatException on the calling thread.
        int userid = Integer.parseInt(SharedPreferencesUtil.getData(this, "userid", 0).toString());

        Observable<Result<ClientUser>> cu = UserService.info(userid);

        // The outer subscribeOn(mainThread) runs the subscription, and with it doOnSubscribe, on
        // the main thread. The inner subscribeOn(newThread) moves the network source onto a new
        // thread, and observeOn brings the results back to the main thread.
        subscriptions.add(cu.subscribeOn(Schedulers.newThread())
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
                        // A failure here ends the chain: the orders are not fetched and the
                        // spinner stops.
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(OrdersActivity.this, "网络错误", Toast.LENGTH_LONG).show();
                        Log.e("login.onError", e.toString());

                    }

                    @Override
                    public void onNext(Result<ClientUser> cuResult) {
                        Log.e("login.onNext", cuResult.toString());
                        // Only code 200 moves on to the orders request, so getData always runs
                        // after the user info has been saved.
                        if(cuResult.getCode()==200){
                            ClientUser clientUser = cuResult.getData();
                            SharedPreferencesUtil.saveData(OrdersActivity.this, "surorder", clientUser.getOrder());
                            //重新加载订单
                            getData();
                        }else{
                            // A non-200 reply shows the server's message and stops the spinner
                            // without touching the list.
                            Toast.makeText(OrdersActivity.this, cuResult.getMsg(), Toast.LENGTH_LONG).show();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }));
    }


    /**
     * 先清空以前的列表再加载
     */
    private void getData(){
        // The user id goes in as the stored value's text, not the parsed integer that getUserInfo
        // uses.
        Observable<Result<List<Order>>> cu = OrderService.orders("0",SharedPreferencesUtil.getData(this, "userid", 0).toString());

        subscriptions.add(cu.subscribeOn(Schedulers.newThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // Cleared at subscription on the main thread, so each response replaces
                        // the list instead of adding to it. The adapter is told at once, so a
                        // scroll while the request runs binds no row that is gone.
                        orders.clear();
                        adapter.notifyDataSetChanged();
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
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(OrdersActivity.this, "网络错误", Toast.LENGTH_LONG).show();
                        Log.e("onError", e.toString());

                    }

                    @Override
                    public void onNext(Result<List<Order>> resultBean) {
                        Log.e("orders.onNext", resultBean.toString());
                        if(resultBean.getCode()==200){
                            // Type-1 orders are kept only with a status above 1, and orders of any
                            // other type are always kept. For example, type 1 with status 1 is
                            // dropped, type 1 with status 2 is kept, and type 2 with status 0 is
                            // kept.
                            for(int i=0;i<resultBean.data.size();i++){
                                Order o = resultBean.data.get(i);
                                if(o.getType().intValue()==1){
                                    if(o.getStatus().intValue()>1)
                                    orders.add(o);
                                }else
                                    orders.add(o);
                            }

                            // The adapter is notified once, after all the rows have been added.
                            adapter.notifyDataSetChanged();
                        }else{
                            Toast.makeText(OrdersActivity.this, resultBean.msg, Toast.LENGTH_LONG).show();
                        }
                        // The spinner stops after both success and a server refusal.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }));
    }

}
