/*
 * Wraps one private SharedPreferences file together with a single Editor created with it. Reads go
 * to the file directly, while putString, remove and clear only stage changes on that editor until
 * commit writes them synchronously and reports whether the write succeeded.
 */
package com.unicom.android.msg.protocol.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @project Msg
 * @filename MsgSharedStore.java
 * @description 应用内命名的SharedPreferences及其编辑器
 */
public class MsgSharedStore {

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public MsgSharedStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
    }

    public void remove(String key) {
        editor.remove(key);
    }

    public void clear() {
        editor.clear();
    }

    public boolean commit() {
        return editor.commit();
    }
}
