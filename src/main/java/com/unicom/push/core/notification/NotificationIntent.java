/*
 * Actions run for a received push message: showing it as a notification, or, on click, downloading
 * a file, opening an activity, opening a URL or launching the app; there is also a hook that wakes
 * sibling services through KeepAlive. Every target except openApp's comes from the clickUrl entry
 * of the ext map that NotificationHelper parses out of the message's pushInfo text, and each
 * action does nothing when that entry is empty. Messages whose ext type is "1" count as custom and
 * are never shown by showNotificaion.
 */
package com.unicom.push.core.notification;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.unicom.android.msg.protocol.utils.MsgLogger;

import org.json.JSONObject;

/**
 * @project Msg
 * @filename NotificationIntent.java
 * @description 定义响应方法
 */
public class NotificationIntent {
    private static final String TAG = NotificationIntent.class.getName();

    private static final String PUSH_TYPE = "type";
    private static final String CLICK_URL = "clickUrl";
    private static final String PUSH_TYPE_MESSAGE = "1";

    /**
     * 下载apk程序
     *
     * @param context
     * @param message
     */
    public static void downLoad(Context context, JSONObject message) {
        MsgLogger.i(TAG, "ionvoke downLoad() method");
        String url = NotificationHelper.getExtMap(NotificationHelper.getPushInfo(message)).get(CLICK_URL);
        MsgLogger.d(TAG, "url : " + url);
        if (!TextUtils.isEmpty(url)) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The URL goes to the system DownloadManager with a default request, and the returned
            // download ID is not kept.
            downloadManager.enqueue(new DownloadManager.Request(Uri.parse(url)));
        }
    }

    /**
     * 打开指定的activity
     *
     * @param context
     * @param message
     */
    public static void openActivity(Context context, JSONObject message) {
        MsgLogger.i(TAG, "invoke openActivity() method");
        // 获取pushInfo
        String activityAdress = NotificationHelper.getExtMap(NotificationHelper.getPushInfo(message)).get(CLICK_URL);
        if (!TextUtils.isEmpty(activityAdress)) {
            Intent activityIntent = new Intent();
            // setClassName with a context resolves the class inside this app's own package, so
            // clickUrl must be a fully qualified activity class of this app.
            activityIntent.setClassName(context, activityAdress);
            // NEW_TASK is needed because the context may not be an Activity, and starting an
            // activity from a non-Activity context requires this flag.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
        }

    }

    /**
     * 打开应用程序
     *
     * @param context
     * @param message
     */
    public static void openApp(Context context, JSONObject message) {
        MsgLogger.i(TAG, "invoke openApp() method");
        String packageName = context.getPackageName();
        // The message is unused: this starts the app's own launch entry, and nothing happens if
        // the package has no launch intent.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            context.startActivity(launchIntent);
        }
    }

    /**
     * 打开自定义uri
     *
     * @param context
     * @param message
     */
    public static void openUrl(Context context, JSONObject message) {
        MsgLogger.i(TAG, "invoke openUrl() method");
        String url = NotificationHelper.getExtMap(NotificationHelper.getPushInfo(message)).get(CLICK_URL);
        MsgLogger.d(TAG, "url : " + url);
        if (!TextUtils.isEmpty(url)) {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(urlIntent);
        }
    }

    /**
     * 渲染通知
     *
     * @param context
     * @param message
     */
    public static void showNotificaion(Context context, JSONObject message) {
        MsgLogger.i(TAG, "invoke showNotificaion() method");
        if (!isCustomerMsg(message)) { // 自定义消息不弹出通知，由App自行处理
            WoNotification woNoti = new WoNotification(context, message);
            // iconUrl is read from the top level of pushInfo with getValue, not from the ext map.
            String url = NotificationHelper.getValue(NotificationHelper.getPushInfo(message), "iconUrl");
            MsgLogger.i(TAG, "iconUrl:" + url);
            if (!TextUtils.isEmpty(url)) {
                MsgLogger.d(TAG, "iconUrl is not empty");
                // With an icon URL, the WoNotification is handed to DownloadImageTask;
                // showNotification is called here only when there is no icon URL.
                new DownloadImageTask(woNoti).execute(url);
            } else {
                MsgLogger.d(TAG, "iconUrl is empty");
                woNoti.showNotification();
            }
        }

    }

    /**
     * 唤起进程
     *
     * @param context
     */
    public static void awakeProcess(Context context) {
        MsgLogger.i(TAG, "invoke awakeProcess() method");
        if (context != null) {
            KeepAlive.getInstance(context).awakeProcess();
        }
    }

    /**
     * 是否是自定义消息
     *
     * @param message
     * @return
     */
    public static boolean isCustomerMsg(JSONObject message) {
        if (message != null) {
            // For example, a pushInfo containing ext:{type=1, clickUrl=x} yields the string "1",
            // so the message counts as custom and gets no notification.
            String value = NotificationHelper.getExtMap(NotificationHelper.getPushInfo(message)).get(PUSH_TYPE);
            if (PUSH_TYPE_MESSAGE.equals(value)) {
                return true;
            }
        }
        return false;
    }

}
