/*
 * Fetches site lists from the server through a Retrofit proxy made from SiteInterface. The methods
 * mix return types. Two return a Retrofit Call, which the caller must execute or enqueue. One
 * returns an Observable.
 */
package cn.privitra.batterylease.service;

import cn.privitra.batterylease.bean.Result;
import cn.privitra.batterylease.bean.Site;
import cn.privitra.batterylease.http.RetrofitUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

import rx.Observable;

/**
 * desc   : 站点相关接口
 */

public class SiteService extends RetrofitUtils {

    protected static final SiteInterface siteInterface = getRetrofit().create(SiteInterface.class);

    /**
     * token travels in a request header named token, not in the URL.
     */
    public static Call<Result<List<Site>>> sites(String token) {
        return siteInterface.sites(token);
    }

    /**
     * The path is fixed at site/sites/0, with no inputs.
     */
    public static Observable<Result<List<Site>>> sites() {
        return siteInterface.sites();
    }

    /**
     * name becomes the single segment after site/.
     */
    public static Call<Result<List<Site>>> sites1(String name) {
        return siteInterface.sites1(name);
    }


    public interface SiteInterface {

        @GET("site/sites")
        Call<Result<List<Site>>> sites(@Header("token") String token);

        @GET("site/sites/0")
        Observable<Result<List<Site>>> sites();

        @GET("site/{name}")
        Call<Result<List<Site>>> sites1(@Path("name") String name);

    }
}
