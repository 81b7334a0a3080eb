/*
 * Hands out one client ID per process through a lazily created singleton. The first getUUID call
 * reads the first line of uuid.txt under external storage; if that line is absent or blank, it
 * generates a random UUID and writes it back. The ID is then cached in the field, so later calls
 * never touch the file, and both getters are synchronized so concurrent first calls cannot produce
 * two different IDs.
 */
package com.unicom.android.msg.protocol.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

/**
 * @project Msg
 * @filename XiaoWoUUID.java
 * @description 客户端唯一ID，首次使用时生成并保存在外部存储中，供后续调用、重启后及其他应用读取
 */
public class XiaoWoUUID {

    private static final String TAG = XiaoWoUUID.class.getName();

    private static final String UUID_FILE = "uuid.txt";

    private static XiaoWoUUID instance;

    private String uuid;

    private XiaoWoUUID() {
    }

    public static synchronized XiaoWoUUID getInstance() {
        if (instance == null) {
            instance = new XiaoWoUUID();
        }
        return instance;
    }

    public synchronized String getUUID() {
        if (uuid == null) {
            File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.unicom.push", UUID_FILE);
            uuid = readUUID(file);
            // isEmpty covers both a missing file, where readUUID returns null, and an empty or
            // whitespace-only first line, which readUUID trims down to an empty string.
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                writeUUID(file, uuid);
            }
        }
        return uuid;
    }

    private String readUUID(File file) {
        if (file.exists()) {
            try (BufferedReader in = new BufferedReader(new FileReader(file))) {
                String line = in.readLine();
                return line == null ? null : line.trim();
            } catch (IOException e) {
                MsgLogger.e(TAG, "can not read " + file + ": " + e.getMessage());
            }
        }
        return null;
    }

    private void writeUUID(File file, String id) {
        // Creates the parent directories when absent so that FileWriter can open the file.
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(id);
        } catch (IOException e) {
            MsgLogger.e(TAG, "can not write " + file + ", the id is kept for this run: " + e.getMessage());
        }
    }
}
