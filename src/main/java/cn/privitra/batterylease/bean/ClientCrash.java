/*
 * Holds a crash log's id and text content; neither has a setter, and an unset content stays null.
 */
package cn.privitra.batterylease.bean;

/**
 * desc   : 异常日志
 */
public class ClientCrash {
    private int id;
    private String content;

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "ClientCrash{id=" + id + ", content=" + content + "}";
    }
}
