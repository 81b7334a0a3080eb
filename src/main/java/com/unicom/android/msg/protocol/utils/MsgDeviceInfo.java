/*
 * Reads app and device facts for the push code: the app key from a properties asset, the channel
 * ID and cached provider address from the shared "msg_store_service" preferences, and whether a
 * connected network exists. The channel ID and the provider host and port share one preferences
 * file, so the key constants here are the contract with whoever writes them. getReportDateUrl
 * falls back to Constant's defaults when nothing is cached.
 */
package com.unicom.android.msg.protocol.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.unicom.push.core.utils.Constant;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * @project Msg
 * @filename MsgDeviceInfo.java
 * @description 应用与设备信息：Appkey、渠道ID、网络状态、上报地址
 */
public class MsgDeviceInfo {

    private static final String TAG = MsgDeviceInfo.class.getName();

    private static final String PROPERTIES_FILE = "msg.properties";
    private static final String PROPERTIES_APPKEY = "appkey";

    /**
     * Preferences file shared by the channel ID and provider address keys;
     * ExtDataStorage.setChannelId writes here too, so values in this file survive
     * ExtDataStorage.clearUserData, which clears a different file.
     */
    public static final String STORE_SERVICE = "msg_store_service";
    public static final String KEY_PROVIDER_HOST = "msg_provider_host";
    public static final String KEY_PROVIDER_PORT = "msg_provider_port";
    public static final String KEY_CHANNEL_ID = "msg_channel_id";

    /**
     * 从assets/msg.properties中读取appkey
     *
     * @param context
     * @return appkey，文件或条目不存在时返回null
     */
    public static String getCurrentAppKeyFromAssets(Context context) {
        // try-with-resources closes the asset stream on both paths; a missing asset raises
        // IOException, which is logged and ends in null rather than propagating to the caller.
        try (InputStream in = context.getAssets().open(PROPERTIES_FILE)) {
            Properties properties = new Properties();
            properties.load(in);
            String appKey = properties.getProperty(PROPERTIES_APPKEY);
            if (appKey == null) {
                MsgLogger.e(TAG, PROPERTIES_APPKEY + " is not found in " + PROPERTIES_FILE);
            }
            return appKey;
        } catch (IOException e) {
            MsgLogger.e(TAG, PROPERTIES_FILE + " can not be read from assets: " + e.getMessage());
        }
        return null;
    }

    /**
     * 获取ExtDataStorage.setChannelId保存的渠道ID
     *
     * @param context
     * @return 渠道ID，未设置时返回null
     */
    public static String getCurrentChannelID(Context context) {
        return new MsgSharedStore(context, STORE_SERVICE).getString(KEY_CHANNEL_ID, null);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both count as
        // offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 点击上报地址：缓存的provider地址与端口，未缓存时取默认值
     *
     * @param context
     * @return
     */
    public static String getReportDateUrl(Context context) {
        MsgSharedStore store = new MsgSharedStore(context, STORE_SERVICE);
        String host = store.getString(KEY_PROVIDER_HOST, Constant.DEFAULT_PROVIDER_HOST);
        String port = store.getString(KEY_PROVIDER_PORT, Constant.DEFAULT_PROVIDER_PORT);
        return "http://" + host + ":" + port + Constant.REPORT_PATH;
    }
}
