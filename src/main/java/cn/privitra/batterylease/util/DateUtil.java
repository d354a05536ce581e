package cn.privitra.batterylease.util;

import java.util.Date;

/**
 * desc   : 日期工具
 */
public class DateUtil {

    /**
     * start 到 end 的整分钟数
     */
    public static int getMinutes(Date start, Date end) {
        return (int) ((end.getTime() - start.getTime()) / (60 * 1000));
    }
}
