/*
 * Exercises DataFactory's public calls under Robolectric the way a host app would, then checks the
 * stored effects directly in the underlying preferences and files. Each test relies on a storage
 * rule of the helpers: sync data merges shallowly by key, the user ID persists in a file, extras
 * and the channel ID live in separate preferences, and a successful update resets the cached
 * provider address.
 */
package com.unicom.push.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.unicom.android.msg.protocol.utils.MsgDeviceInfo;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DataFactory的每项接口，按调用方的方式调用
 */
@RunWith(RobolectricTestRunner.class)
public class DataFactoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void syncDataMergesFullSetAndIncrement() throws Exception {
        // Starts from an empty object, since nothing has been synced yet in a fresh Robolectric
        // application.
        assertEquals(0, DataFactory.getAllSyncData(context).length());
        DataFactory.setAllSyncData(context, new JSONObject("{\"a\":1,\"b\":{\"x\":\"y\"}}"));
        // This second batch replaces the nested object under b with 2 and adds c, while a
        // survives; the empty batch that follows changes nothing.
        DataFactory.setAllSyncData(context, new JSONObject("{\"b\":2,\"c\":\"three\"}"));
        DataFactory.setAllSyncData(context, new JSONObject());
        assertEquals(new JSONObject("{\"a\":1,\"b\":2,\"c\":\"three\"}").toString(),
                DataFactory.getAllSyncData(context).toString());
    }

    @Test
    public void appKeyComesFromAssets() {
        // Expects the test assets to contain a msg.properties file carrying this appkey.
        assertEquals("test-app-key-0001", DataFactory.getCurrentAppKey(context));
    }

    @Test
    public void userIdIsStableAndStored() throws Exception {
        String id = DataFactory.getUserId(context);
        // 36 is the length of a canonical UUID string: 32 hex digits plus four hyphens.
        assertEquals(36, id.length());
        assertEquals(id, DataFactory.getUserId(context));
        File file = new File(Environment.getExternalStorageDirectory(), "Android/data/com.unicom.push/uuid.txt");
        // The file holds exactly the ID, with no trailing newline.
        assertEquals(id, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void extInfoIsAddedRemovedAndCleared() {
        SharedPreferences store = context.getSharedPreferences("msg_store_ext", Context.MODE_PRIVATE);
        DataFactory.addExtInfo(context, "k1", "v1");
        DataFactory.addExtInfo(context, "k2", "v2");
        DataFactory.removeExtInfo(context, "k1");
        assertFalse(store.contains("k1"));
        assertEquals("v2", store.getString("k2", null));
        DataFactory.setChannelId(context, "channel-7");
        // Clearing the extras must leave the channel ID alone, because it lives in
        // msg_store_service.
        DataFactory.clearExtInfo(context);
        assertTrue(store.getAll().isEmpty());
        assertEquals("channel-7", DataFactory.getChannelId(context));
    }

    @Test
    public void channelIdIsReadBack() {
        assertNull(DataFactory.getChannelId(context));
        DataFactory.setChannelId(context, "channel-9");
        assertEquals("channel-9", DataFactory.getChannelId(context));
    }

    @Test
    public void sdkVersionIsEleven() {
        assertEquals(11, DataFactory.getSDKVersion());
    }

    @Test
    public void defaultUpdateUrlCarriesAppKey() {
        assertEquals("http://update.push.example.com/push/update?appkey=test-app-key-0001",
                DataFactory.getDefaultUpdateURL(context));
    }

    @Test
    public void updateSuccessForgetsServerAndRegistrationTime() {
        SharedPreferences service = context.getSharedPreferences("msg_store_service", Context.MODE_PRIVATE);
        // Seeds a cached provider address and a registration time so the test can see that both
        // are removed.
        service.edit().putString("msg_provider_host", "127.0.0.1").putString("msg_provider_port", "8089")
                .putLong("last_reg_time", 1234L).commit();
        assertEquals("http://127.0.0.1:8089/push/clickRecord", MsgDeviceInfo.getReportDateUrl(context));
        DataFactory.updateSuccess(context);
        // After updateSuccess the report URL reverts to Constant's default host and port.
        assertEquals("http://provider.push.example.com:80/push/clickRecord", MsgDeviceInfo.getReportDateUrl(context));
        assertFalse(service.contains("last_reg_time"));
    }
}
