/*
 * Keeps one JSON object of synced data as a string in the "msg_store_sync" preferences and merges
 * new batches into it key by key. syncAllData reads the current object through getSyncAllData,
 * overlays every top-level key of the incoming object, then writes and commits the whole string.
 * Both methods hold the instance lock, so two read-modify-write cycles on the same instance cannot
 * interleave.
 */
package com.unicom.push.core.helper;

import android.content.Context;
import android.text.TextUtils;

import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.unicom.android.msg.protocol.utils.MsgSharedStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * @project Msg
 * @filename MessageStorageHelper.java
 * @description 保存全量与增量同步数据
 */
public class MessageStorageHelper {

    private static final String TAG = MessageStorageHelper.class.getName();

    private static final String STORE_NAME = "msg_store_sync";
    private static final String KEY_SYNC_ALL_DATA = "sync_all_data";

    private static MessageStorageHelper instance;

    private Context mContext;
    private MsgSharedStore mStore;

    private MessageStorageHelper(Context context) {
        mContext = context;
        mStore = new MsgSharedStore(context, STORE_NAME);
    }

    public static synchronized MessageStorageHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new instance is built whenever the application context differs from the cached one, so
        // each application context gets its own store.
        if (instance == null || instance.mContext != appContext) {
            instance = new MessageStorageHelper(appContext);
        }
        return instance;
    }

    /**
     * 全部已保存的同步数据，尚未同步时为空对象
     */
    public synchronized JSONObject getSyncAllData() {
        String data = mStore.getString(KEY_SYNC_ALL_DATA, null);
        if (!TextUtils.isEmpty(data)) {
            try {
                return new JSONObject(data);
            } catch (JSONException e) {
                MsgLogger.e(TAG, "stored sync data is not JSON: " + e.getMessage());
            }
        }
        // Empty, absent or unparsable stored data all read back as an empty object, so a corrupt
        // value is simply overwritten on the next merge.
        return new JSONObject();
    }

    /**
     * 合并同步数据：再次下发的key替换原值
     */
    public synchronized void syncAllData(JSONObject param) {
        JSONObject all = getSyncAllData();
        Iterator<String> keys = param.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                // Replacement is shallow: an incoming {"b":2} replaces a stored {"b":{"x":"y"}}
                // entirely instead of merging into it.
                all.put(key, param.get(key));
            }
        } catch (JSONException e) {
            MsgLogger.e(TAG, "syncAllData failed: " + e.getMessage());
            // Returning before putString leaves the stored data untouched if any key fails.
            return;
        }
        mStore.putString(KEY_SYNC_ALL_DATA, all.toString());
        mStore.commit();
    }
}
