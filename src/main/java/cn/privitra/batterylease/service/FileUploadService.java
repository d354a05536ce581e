/*
 * Uploads files as multipart POST requests through a Retrofit proxy made from FileUploadInterface.
 * There are two overloads of uploadFileWithPartMap, told apart by their parameters. One posts to
 * any URL the caller gives and returns the raw response. The other posts to the fixed file/upload
 * endpoint and returns a parsed Result holding a String.
 */
package cn.privitra.batterylease.service;

import cn.privitra.batterylease.bean.Result;
import cn.privitra.batterylease.http.RetrofitUtils;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import rx.Observable;

/**
 * desc   : 文件上传相关接口
 */

public class FileUploadService extends RetrofitUtils {

    protected static final FileUploadInterface fileUploadInterface = getRetrofit().create(FileUploadInterface.class);

    public static Observable<ResponseBody> uploadFileWithPartMap(String url, Map<String, RequestBody> partMap, MultipartBody.Part file) {
        return fileUploadInterface.uploadFileWithPartMap(url, partMap, file);
    }

    /**
     * args go into the query string, not the body. For example, {a=1} becomes file/upload?a=1.
     * Each element of files is sent as its own part.
     */
    public static Observable<Result<String>> uploadFileWithPartMap(Map<String, String> args, List<MultipartBody.Part> files) {
        return fileUploadInterface.uploadFileWithPartMap(args, files);
    }

    public interface FileUploadInterface {
        @Multipart
        @POST
        Observable<ResponseBody> uploadFileWithPartMap(@Url String url, @PartMap Map<String, RequestBody> partMap, @Part MultipartBody.Part file);

        /**
         * 上传文件，其它参数作为查询参数传递
         *
         * @param args  查询参数
         * @param files 封装MulitPart参数的集合
         * @return 上传结果
         */

        @Multipart
        @POST("file/upload")
        Observable<Result<String>> uploadFileWithPartMap(@QueryMap Map<String, String> args, @Part List<MultipartBody.Part> files);
    }
}
