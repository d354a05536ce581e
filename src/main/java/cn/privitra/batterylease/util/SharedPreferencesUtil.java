/*
 * Saves and reads single values in one private preferences file, choosing the put method by the
 * value's runtime type; reads go through getAll, so they return the stored object as it is.
 */
package cn.privitra.batterylease.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * desc   : SharedPreferences 存取，取回的值保持存入时的类型
 */
public class SharedPreferencesUtil {

    private static final String FILE_NAME = "batterylease";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Integer 存为 int，Double 存为 float，其它存为字符串；null 删除该项。
     */
    public static void saveData(Context context, String key, Object data) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (data == null) {
            editor.remove(key);
        } else if (data instanceof Integer) {
            editor.putInt(key, (Integer) data);
        } else if (data instanceof Double) {
            // Stored as a float, so a Double comes back from getData as a Float, and digits beyond
            // float precision are lost.
            editor.putFloat(key, ((Double) data).floatValue());
        } else {
            editor.putString(key, data.toString());
        }
        // apply updates memory at once and writes to disk in the background, so a getData right
        // after sees the new value.
        editor.apply();
    }

    /**
     * 没有存过的项返回 defValue。
     */
    public static Object getData(Context context, String key, Object defValue) {
        Object value = preferences(context).getAll().get(key);
        return value == null ? defValue : value;
    }
}
