/*
 * Posts client crash records to the server. The static add method forwards to a Retrofit proxy
 * built once from CrashInterface and returns an Observable of the server's Result wrapping a
 * ClientCrash.
 */
package cn.privitra.batterylease.service;

import cn.privitra.batterylease.bean.ClientCrash;
import cn.privitra.batterylease.bean.Result;
import cn.privitra.batterylease.http.RetrofitUtils;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;

/**
 * desc   : 异常日志相关接口
 */

public class CrashService extends RetrofitUtils {

    protected static final CrashInterface crashInterface = getRetrofit().create(CrashInterface.class);

    public static Observable<Result<ClientCrash>> add(RequestBody route) {
        return crashInterface.add(route);
    }

    public interface CrashInterface {

        /**
         * The JSON headers are fixed here, so callers must build a JSON-encoded body.
         */
        @POST("clientCrash/add")
        @Headers({"Content-Type: application/json","Accept: application/json"})
        Observable<Result<ClientCrash>> add(@Body RequestBody route);

    }
}
