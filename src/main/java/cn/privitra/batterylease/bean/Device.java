/*
 * Holds a battery's mcode and site name, the two values ListAdapter prints on each row.
 */
package cn.privitra.batterylease.bean;

/**
 * desc   : 电池设备
 */
public class Device {
    private String mcode;
    private String siteName;

    public String getMcode() {
        return mcode;
    }

    public String getSiteName() {
        return siteName;
    }

    @Override
    public String toString() {
        return "Device{mcode=" + mcode + ", siteName=" + siteName + "}";
    }
}
