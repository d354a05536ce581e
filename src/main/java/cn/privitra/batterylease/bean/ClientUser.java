/*
 * Carries a user's identity, status code, deposit and money fields; status uses the codes listed
 * below, and toString leaves out username and cardno.
 */
package cn.privitra.batterylease.bean;

/**
 * desc   : 用户，status 1 注册 2 已交押金 3 已认证 5 押金退款申请中
 */
public class ClientUser {
    private int id;
    private String username;
    private String mobile;
    private String cardno;
    private int status;
    private double deposit;
    private double balance;
    /**
     * Boxed, unlike deposit and balance, so it is null when never set; callers must check before
     * unboxing.
     */
    private Double surcharge;
    /**
     * An int, so it reads 0 when never set.
     */
    private int order;

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getMobile() {
        return mobile;
    }

    public String getCardno() {
        return cardno;
    }

    public int getStatus() {
        return status;
    }

    public double getDeposit() {
        return deposit;
    }

    public double getBalance() {
        return balance;
    }

    public Double getSurcharge() {
        return surcharge;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public String toString() {
        return "ClientUser{id=" + id + ", mobile=" + mobile + ", status=" + status + ", deposit=" + deposit
                + ", balance=" + balance + ", surcharge=" + surcharge + ", order=" + order + "}";
    }
}
