/*
 * Describes one order: its sn, the type and status codes listed below, price, start and end site
 * ids and names, and timestamps; it is Serializable, so an Order can travel in an Intent extra or
 * a Bundle.
 */
package cn.privitra.batterylease.bean;

import java.io.Serializable;

/**
 * desc   : 订单，type 1 租用 2 充值 3 押金 4 退押金 6 滞纳金；status 1 待支付 2 已支付 3 已完成
 */
public class Order implements Serializable {
    private int id;
    private String sn;
    /**
     * type, status and price are boxed, so each is null when never set, while the int and long
     * fields default to 0; unboxing a null one throws NullPointerException.
     */
    private Integer type;
    private Integer status;
    private Double price;
    private int siteStart;
    private int siteEnd;
    private String siteStartName;
    private String siteEndName;
    private long startTime;
    private long endTime;
    private long time;

    public int getId() {
        return id;
    }

    public String getSn() {
        return sn;
    }

    public Integer getType() {
        return type;
    }

    public Integer getStatus() {
        return status;
    }

    public Double getPrice() {
        return price;
    }

    public int getSiteStart() {
        return siteStart;
    }

    public int getSiteEnd() {
        return siteEnd;
    }

    public String getSiteStartName() {
        return siteStartName;
    }

    public String getSiteEndName() {
        return siteEndName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "Order{id=" + id + ", sn=" + sn + ", type=" + type + ", status=" + status + ", price=" + price + "}";
    }
}
