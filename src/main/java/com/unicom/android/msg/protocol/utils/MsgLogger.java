/*
 * Static wrappers that pass a tag and message straight to android.util.Log at info, debug or error
 * level, adding no filtering or formatting of their own.
 */
package com.unicom.android.msg.protocol.utils;

import android.util.Log;

/**
 * @project Msg
 * @filename MsgLogger.java
 * @description 日志输出，按级别写入android.util.Log
 */
public class MsgLogger {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
