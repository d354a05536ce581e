/*
 * Queries device data from the server. Both static methods forward to one Retrofit proxy made from
 * DeviceInterface. That proxy is created when the class is first used and shared by every caller.
 * devices returns a paged list and minfo returns a single device looked up by code.
 */
package cn.privitra.batterylease.service;

import cn.privitra.batterylease.bean.Device;
import cn.privitra.batterylease.bean.Result;
import cn.privitra.batterylease.http.RetrofitUtils;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

/**
 * desc   : 设备相关接口
 */

public class DeviceService extends RetrofitUtils {

    protected static final DeviceInterface deviceInterface = getRetrofit().create(DeviceInterface.class);

    /**
     * The four ints fill the path in order. For example, (3, 7, 1, 20) requests
     * device/devices/3/7/1/20.
     */
    public static Observable<Result<List<Device>>> devices(int depotId, int siteId, int now, int size) {
        return deviceInterface.devices(depotId, siteId, now, size);
    }

    /**
     * mcode is URL-encoded into the last path segment.
     */
    public static Observable<Result<Device>> minfo(String mcode) {
        return deviceInterface.minfo(mcode);
    }


    public interface DeviceInterface {

        @GET("device/devices/{depotId}/{siteId}/{now}/{size}")
        Observable<Result<List<Device>>> devices(@Path("depotId") int depotId,
                                                 @Path("siteId") int siteId,
                                                 @Path("now") int now,
                                                 @Path("size") int size);

        @GET("device/minfo/{mcode}")
        Observable<Result<Device>> minfo(@Path("mcode") String mcode);

    }
}
