/*
 * Wraps the user endpoints: requesting a code for a mobile number, logging in, fetching user info,
 * recording a deposit, submitting identity details and uploading files. Each static method
 * forwards to one shared Retrofit proxy of UserInterface and returns its Observable. Except for
 * the upload, every call is a POST whose inputs are all path segments, and those calls return a
 * Result wrapping a String or a ClientUser.
 */
package cn.privitra.batterylease.service;

import cn.privitra.batterylease.bean.ClientUser;
import cn.privitra.batterylease.bean.Result;
import cn.privitra.batterylease.http.RetrofitUtils;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import rx.Observable;

/**
 * desc   : 用户相关接口
 */

public class UserService extends RetrofitUtils {

    /**
     * Created once on first use of the class and shared by all the methods below.
     */
    protected static final UserInterface userInterface = getRetrofit().create(UserInterface.class);

    public static Observable<Result<String>> code(String mobile) {
        return userInterface.code(mobile);
    }

    /**
     * type is written into the path as a decimal number. For example, ("138", "1234", 1) posts to
     * clientuser/login/138/1234/1.
     */
    public static Observable<Result<ClientUser>> login(String mobile, String code, int type) {
        return userInterface.login(mobile, code, type);
    }

    public static Observable<Result<ClientUser>> info(int id) {
        return userInterface.info(id);
    }

    /**
     * deposit goes into the path as Java's double text. For example, 99.5 becomes "99.5" and 100
     * becomes "100.0".
     */
    public static Observable<Result<ClientUser>> mortgage(int id, double deposit) {
        return userInterface.mortgage(id, deposit);
    }

    /**
     * All five values become path segments in the order given, each URL-encoded. A value
     * containing "/" therefore stays within its own segment.
     */
    public static Observable<Result<ClientUser>> authen(int id, String username, String cardno, String idfront, String idback) {
        return userInterface.authen(id, username, cardno, idfront, idback);
    }

    /**
     * This hits the same file/upload endpoint as FileUploadService, with args as query parameters
     * and one part per file. Here the Result is parsed as an Integer instead of a String.
     */
    public static Observable<Result<Integer>> uploadFileWithPartMap(Map<String, String> args, List<MultipartBody.Part> files) {
        return userInterface.uploadFileWithPartMap(args, files);
    }

    public interface UserInterface {

        @POST("clientuser/code/{mobile}")
        Observable<Result<String>> code(@Path("mobile") String mobile);

        @POST("clientuser/login/{mobile}/{code}/{type}")
        Observable<Result<ClientUser>> login(@Path("mobile") String mobile,
                                             @Path("code") String code,
                                             @Path("type") int type);

        @POST("clientuser/info/{id}")
        Observable<Result<ClientUser>> info(@Path("id") int id);

        @POST("clientuser/mortgage/{id}/{deposit}")
        Observable<Result<ClientUser>> mortgage(@Path("id") int id,
                                                @Path("deposit") double deposit);

        @POST("clientuser/authen/{id}/{username}/{cardno}/{idfront}/{idback}")
        Observable<Result<ClientUser>> authen(@Path("id") int id,
                                              @Path("username") String username,
                                              @Path("cardno") String cardno,
                                              @Path("idfront") String idfront,
                                              @Path("idback") String idback);

        @Multipart
        @POST("file/upload")
        Observable<Result<Integer>> uploadFileWithPartMap(@QueryMap Map<String, String> args, @Part List<MultipartBody.Part> files);


    }
}
