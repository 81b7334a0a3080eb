/*
 * Holds default hosts, a port and paths for the update and click-report services, and builds the
 * update URL from them.
 */
package com.unicom.push.core.utils;

import android.content.Context;

import com.unicom.android.msg.protocol.utils.MsgDeviceInfo;

/**
 * @project Msg
 * @filename Constant.java
 * @description 默认服务地址与路径（占位主机名，部署时替换为实际服务的主机名）
 */
public class Constant {

    public static final String DEFAULT_UPDATE_HOST = "update.push.example.com";
    public static final String UPDATE_PATH = "/push/update";

    public static final String DEFAULT_PROVIDER_HOST = "provider.push.example.com";
    /**
     * The port is kept as a string rather than a number.
     */
    public static final String DEFAULT_PROVIDER_PORT = "80";
    public static final String REPORT_PATH = "/push/clickRecord";

    /**
     * 升级服务URL
     *
     * @param context
     * @param host    升级服务主机，为null时使用默认主机
     * @return
     */
    public static String buildUpdateUrl(Context context, String host) {
        return "http://" + (host == null ? DEFAULT_UPDATE_HOST : host) + UPDATE_PATH
                + "?appkey=" + MsgDeviceInfo.getCurrentAppKeyFromAssets(context);
    }
}
