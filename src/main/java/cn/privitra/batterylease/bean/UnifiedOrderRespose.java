/*
 * Holds the prepay_id from a unified-order request; it stays null when never set.
 */
package cn.privitra.batterylease.bean;

/**
 * desc   : 统一下单返回
 */
public class UnifiedOrderRespose {
    private String prepay_id;

    public String getPrepay_id() {
        return prepay_id;
    }

    @Override
    public String toString() {
        return "UnifiedOrderRespose{prepay_id=" + prepay_id + "}";
    }
}
