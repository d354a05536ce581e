/*
 * A generic callback that receives each value of type T.
 */
package cn.privitra.batterylease.http;

/**
 * desc   : 回调接口
 */

public interface SubscriberOnNextListener<T> {
    void onNext(T t);
}
