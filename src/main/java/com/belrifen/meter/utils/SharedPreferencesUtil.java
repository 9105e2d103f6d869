/*
 * Stores and reads single values in one private preferences file, picking the typed put or get
 * call from the runtime simple class name of the value or default. setData commits each write
 * synchronously with commit, and getData uses the default's type to choose the getter. A read must
 * therefore pass a default of the same type the key was written with, and callers cast the
 * returned Object back.
 */
package com.belrifen.meter.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    private static final String FILE_NAME = "sharedPreferences";

    /**
     * 存数据
     *
     * @param context
     * @param key
     * @param data
     */
    public static void setData(Context context, String key, Object data) {
        // A null data throws here on getClass. A type other than Integer, Boolean, String, Float
        // or Long matches no branch, so the editor commits with nothing put.
        String type = data.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (type.equals("Integer")) {
            editor.putInt(key, (Integer) data);
        } else if (type.equals("Boolean")) {
            editor.putBoolean(key, (Boolean) data);
        } else if (type.equals("String")) {
            editor.putString(key, (String) data);
        } else if (type.equals("Float")) {
            editor.putFloat(key, (Float) data);
        } else if (type.equals("Long")) {
            editor.putLong(key, (Long) data);
        }
        editor.commit();
    }

    /**
     * 取出数据
     *
     * @param context
     * @param key
     * @param defValue
     * @return
     */
    public static Object getData(Context context, String key, Object defValue) {
        // The default fixes both the getter and the boxed return type. A default such as a Double
        // matches no branch and the method returns null.
        String type = defValue.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, context.MODE_PRIVATE);
        if (type.equals("Integer")) {
            return sharedPreferences.getInt(key, (Integer) defValue);
        } else if (type.equals("Boolean")) {
            return sharedPreferences.getBoolean(key, (Boolean) defValue);
        } else if (type.equals("String")) {
            return sharedPreferences.getString(key, (String) defValue);
        } else if (type.equals("Float")) {
            return sharedPreferences.getFloat(key, (Float) defValue);
        } else if (type.equals("Long")) {
            return sharedPreferences.getLong(key, (Long) defValue);
        }
        return null;
    }
}
