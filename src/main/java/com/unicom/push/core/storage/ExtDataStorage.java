/*
 * Stores third-party key/value extras in the "msg_store_ext" preferences and the channel ID in the
 * separate file that MsgDeviceInfo reads. Each mutating call commits immediately, so callers need
 * no separate save step. clearUserData empties only the extras file, which is why a channel ID set
 * earlier still reads back afterwards.
 */
package com.unicom.push.core.storage;

import android.content.Context;

import com.unicom.android.msg.protocol.utils.MsgDeviceInfo;
import com.unicom.android.msg.protocol.utils.MsgSharedStore;

/**
 * @project Msg
 * @filename ExtDataStorage.java
 * @description 第三方扩展信息与渠道ID的保存
 */
public class ExtDataStorage {

    private static final String STORE_NAME = "msg_store_ext";

    private static ExtDataStorage instance;

    private Context mContext;
    private MsgSharedStore mStore;

    private ExtDataStorage(Context context) {
        mContext = context;
        mStore = new MsgSharedStore(context, STORE_NAME);
    }

    public static synchronized ExtDataStorage getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Rebuilt whenever a different application context is passed; otherwise the same store and
        // its single editor are reused.
        if (instance == null || instance.mContext != appContext) {
            instance = new ExtDataStorage(appContext);
        }
        return instance;
    }

    public void setUserData(String key, String value) {
        mStore.putString(key, value);
        // commit writes synchronously on the calling thread before returning.
        mStore.commit();
    }

    public void removeUserData(String key) {
        mStore.remove(key);
        mStore.commit();
    }

    public void clearUserData() {
        mStore.clear();
        mStore.commit();
    }

    /**
     * 渠道ID保存在MsgDeviceInfo.getCurrentChannelID读取之处，不随clearUserData清除
     */
    public void setChannelId(String channelId) {
        MsgSharedStore store = new MsgSharedStore(mContext, MsgDeviceInfo.STORE_SERVICE);
        store.putString(MsgDeviceInfo.KEY_CHANNEL_ID, channelId);
        store.commit();
    }
}
