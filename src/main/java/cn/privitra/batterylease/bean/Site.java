/*
 * Holds a site's numeric id and display name; neither has a setter, so an unset name stays null.
 */
package cn.privitra.batterylease.bean;

/**
 * desc   : 站点
 */
public class Site {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Site{id=" + id + ", name=" + name + "}";
    }
}
