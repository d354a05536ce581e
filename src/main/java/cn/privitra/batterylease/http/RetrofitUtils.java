/*
 * Builds one shared Retrofit on first use, with Gson for bodies and RxJava call adapters, for
 * service subclasses to create their interfaces from.
 */
package cn.privitra.batterylease.http;

import cn.privitra.batterylease.app.Constants;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * desc   : 各接口服务的基类，共用一个 Retrofit
 */
public class RetrofitUtils {

    private static Retrofit retrofit;

    /**
     * synchronized so two threads calling at once still get the same instance; Constants.BASE_URL
     * is read only on the first call.
     */
    protected static synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(Constants.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
