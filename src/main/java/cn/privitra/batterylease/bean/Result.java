/*
 * Wraps a server reply: a status code (200 means success), a message, a typed payload and a count,
 * which has no getter and is read as a public field.
 */
package cn.privitra.batterylease.bean;

/**
 * desc   : 服务端统一返回结果，code 200 为成功
 */
public class Result<T> {
    public int code;
    public String msg;
    public T data;
    public int count;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Result{code=" + code + ", msg='" + msg + "', count=" + count + ", data=" + data + "}";
    }
}
