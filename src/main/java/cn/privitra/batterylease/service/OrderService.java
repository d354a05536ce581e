/*
 * Wraps the server's order endpoints: creating ordinary, recharge, deposit and surcharge orders,
 * the payment steps keyed by an order sn, refund preparation and order listing. Each static method
 * forwards to one shared Retrofit proxy of OrderInterface and returns its Observable unchanged.
 * Every endpoint is a POST with no body, and all inputs travel as URL path segments.
 */
package cn.privitra.batterylease.service;

import cn.privitra.batterylease.bean.Order;
import cn.privitra.batterylease.bean.Result;
import cn.privitra.batterylease.bean.UnifiedOrderRespose;
import cn.privitra.batterylease.http.RetrofitUtils;

import java.util.List;

import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

/**
 * desc   : 订单相关接口
 */

public class OrderService extends RetrofitUtils {

    /**
     * Created once when the class is initialised and used by every static method below.
     */
    protected static final OrderInterface orderInterface = getRetrofit().create(OrderInterface.class);

    /**
     * user and code fill the two path segments in that order.
     */
    public static Observable<Result<Order>> createOrder(String user, String code) {
        return orderInterface.createOrder(user, code);
    }

    /**
     * This is the only order call whose Result wraps a UnifiedOrderRespose rather than an Order.
     */
    public static Observable<Result<UnifiedOrderRespose>> prePay(String sn) {
        return orderInterface.prePay(sn);
    }

    /**
     * sitePay, yuePay, payFinish and payCancel each take the order's sn as their single path
     * segment, and each returns the updated Order.
     */
    public static Observable<Result<Order>> sitePay(String sn) {
        return orderInterface.sitePay(sn);
    }

    public static Observable<Result<Order>> yuePay(String sn) {
        return orderInterface.yuePay(sn);
    }

    public static Observable<Result<Order>> payFinish(String sn) {
        return orderInterface.payFinish(sn);
    }

    public static Observable<Result<Order>> payCancel(String sn) {
        return orderInterface.payCancel(sn);
    }

    /**
     * order comes before user in the path. For example, orders("5", "12") posts to
     * order/orders/5/12 and returns a list.
     */
    public static Observable<Result<List<Order>>> orders(String order, String user) {
        return orderInterface.orders(order, user);
    }

    /**
     * fee is a String, so its text goes into the path as given. For example, "12.50" yields
     * order/createRechargeOrder/{user}/12.50.
     */
    public static Observable<Result<Order>> createRechargeOrder(String user, String fee) {
        return orderInterface.createRechargeOrder(user, fee);
    }

    /**
     * The deposit, preRefund and surcharge calls are each keyed only by user.
     */
    public static Observable<Result<Order>> createDepositOrder(String user) {
        return orderInterface.createDepositOrder(user);
    }

    public static Observable<Result<Order>> preRefund(String user) {
        return orderInterface.preRefund(user);
    }

    public static Observable<Result<Order>> createSurchargeOrder(String user) {
        return orderInterface.createSurchargeOrder(user);
    }

    public interface OrderInterface {

        @POST("order/createOrder/{user}/{code}")
        Observable<Result<Order>> createOrder(@Path("user") String user, @Path("code") String code);

        @POST("order/prePay/{sn}")
        Observable<Result<UnifiedOrderRespose>> prePay(@Path("sn") String sn);

        @POST("order/sitePay/{sn}")
        Observable<Result<Order>> sitePay(@Path("sn") String sn);

        @POST("order/yuePay/{sn}")
        Observable<Result<Order>> yuePay(@Path("sn") String sn);

        @POST("order/payFinish/{sn}")
        Observable<Result<Order>> payFinish(@Path("sn") String sn);

        @POST("order/payCancel/{sn}")
        Observable<Result<Order>> payCancel(@Path("sn") String sn);

        @POST("order/orders/{order}/{user}")
        Observable<Result<List<Order>>> orders(@Path("order") String order, @Path("user") String user);

        @POST("order/createRechargeOrder/{user}/{fee}")
        Observable<Result<Order>> createRechargeOrder(@Path("user") String user, @Path("fee") String fee);

        @POST("order/createDepositOrder/{user}")
        Observable<Result<Order>> createDepositOrder(@Path("user") String user);

        @POST("order/preRefund/{user}")
        Observable<Result<Order>> preRefund(@Path("user") String user);

        @POST("order/createSurchargeOrder/{user}")
        Observable<Result<Order>> createSurchargeOrder(@Path("user") String user);

    }
}
