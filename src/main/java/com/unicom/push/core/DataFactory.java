/*
 * Static entry points that pass sync data, extension key-values, the channel ID and identity
 * lookups on to the storage and device-info helpers, so callers never touch those singletons
 * directly. Sync data leaves through getAllSyncData and comes back through setAllSyncData, both
 * via the MessageStorageHelper instance for the given context. Extension data and the channel ID
 * are written through ExtDataStorage. updateSuccess is the only method with logic of its own:
 * after an upgrade it clears the cached agent and provider endpoints and the last registration
 * time.
 */
package com.unicom.push.core;

import android.content.Context;

import com.unicom.android.msg.protocol.utils.MsgDeviceInfo;
import com.unicom.android.msg.protocol.utils.MsgSharedStore;
import com.unicom.android.msg.protocol.utils.XiaoWoUUID;
import com.unicom.push.core.helper.MessageStorageHelper;
import com.unicom.push.core.storage.ExtDataStorage;
import com.unicom.push.core.utils.Constant;

import org.json.JSONObject;

/**
 * @project Msg
 * @filename DataFactory.java
 * @description 封装接口定义的的数据请求方法
 */
public class DataFactory {

    /**
     * 获取全量数据，内含懒量数据同步需要的数据。
     *
     * @param context
     * @return
     */
    public static JSONObject getAllSyncData(Context context) {
        return MessageStorageHelper.getInstance(context).getSyncAllData();
    }

    /**
     * 接收全量增量数据。
     *
     * @param context
     * @param param
     */
    public static void setAllSyncData(Context context, JSONObject param) {
        // A null object or one with no keys is dropped here, so syncAllData only ever receives a
        // JSONObject that holds at least one key.
        if (param == null || param.length() <= 0) {
            return;
        }
        MessageStorageHelper.getInstance(context).syncAllData(param);
    }

    /**
     * 获取Appkey
     *
     * @param context
     * @return
     */
    public static String getCurrentAppKey(Context context) {
        return MsgDeviceInfo.getCurrentAppKeyFromAssets(context);
    }

    /**
     * 获取客户端唯一ID
     *
     * @param context
     * @return
     */
    public static String getUserId(Context context) {
        // The context argument is unused; the ID comes from the XiaoWoUUID singleton whichever
        // context is passed.
        return XiaoWoUUID.getInstance().getUUID();
    }

    /**
     * 接收第三方信息:key-values
     *
     * @param context
     * @param key
     * @param value
     */
    public static void addExtInfo(Context context, String key, String value) {
        // Writes go to the ExtDataStorage singleton for this context; removeExtInfo and
        // clearExtInfo below act on the same store.
        ExtDataStorage.getInstance(context).setUserData(key, value);
    }

    /**
     * 移除扩展信息
     *
     * @param context
     * @param key
     */
    public static void removeExtInfo(Context context, String key) {
        ExtDataStorage.getInstance(context).removeUserData(key);
    }

    /**
     * 清楚扩展信息
     *
     * @param context
     */
    public static void clearExtInfo(Context context) {
        ExtDataStorage.getInstance(context).clearUserData();
    }

    /**
     * SDK的版本号
     *
     * @return
     */
    public static int getSDKVersion() {
        return 11; // 当前版本
    }

    /**
     * 获取默认的升级服务URL
     *
     * @param context
     * @return
     */
    public static String getDefaultUpdateURL(Context context) {
        return Constant.buildUpdateUrl(context, null);
    }

    /**
     * 升级成功后清除缓存的服务器地址与注册时间
     *
     * @param context
     */
    public static void updateSuccess(Context context) {
        // The host and port of both the agent and the provider, plus last_reg_time, all live in
        // the msg_store_service store; they are removed one by one and committed together by the
        // single call after the last removal.
        MsgSharedStore sharedStore = new MsgSharedStore(context, "msg_store_service");
        sharedStore.remove("msg_agent_host");
        sharedStore.remove("msg_agent_port");
        sharedStore.remove("msg_provider_host");
        sharedStore.remove("msg_provider_port");
        sharedStore.remove("last_reg_time");
        sharedStore.commit();
    }

    /**
     * 设置渠道ID
     *
     * @param context   上下文
     * @param channelid 渠道ID
     */
    public static void setChannelId(Context context, String channelid) {
        ExtDataStorage.getInstance(context).setChannelId(channelid);
    }

    /**
     * 获取渠道ID
     *
     * @param context 上下文
     * @return 渠道ID
     */
    public static String getChannelId(Context context) {
        // Read back through MsgDeviceInfo, not through ExtDataStorage, which is the store that
        // setChannelId writes to.
        return MsgDeviceInfo.getCurrentChannelID(context);
    }
}
