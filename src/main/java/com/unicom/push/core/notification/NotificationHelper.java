/*
 * Helpers behind push notification handling: click reporting with an offline file buffer, resource
 * lookups by name, an MD5 digest written with a custom 16-character alphabet, and a hand-written
 * parser for the pushInfo text. When the network is up, a click is sent at once through
 * RecordThread. Otherwise its push ID is appended to click_record.txt, and SendClickRecordFile
 * later reads that file as one comma-joined string and sends it as a file-type upload. The chain
 * getExtMap, getExtValue, convertStrToExtMap turns an ext:{k=v, k2={...}} section into a map,
 * tracking quotes and brace depth so that nested JSON values stay whole.
 */
package com.unicom.push.core.notification;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.unicom.android.msg.protocol.utils.MsgDeviceInfo;
import com.unicom.android.msg.protocol.utils.MsgLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @project Msg
 * @filename NotificationHelper.java
 */
public class NotificationHelper {

    private static final String TAG = NotificationHelper.class.getName();

    /**
     * Upload type passed to RecordThread: STRING for a single live click, FILE for the buffered
     * batch read from click_record.txt.
     */
    public static final int UPLOAD_TYPE_STRING = 0;
    public static final int UPLOAD_TYPE_FILE = 1;

    public static final int SYNC_TYPE_PUSHFORM_OPENAPP = 17; // 打开APP
    public static final int SYNC_TYPE_PUSHFORM_ACTIVITY = 18; // 指定activity
    public static final int SYNC_TYPE_PUSHFORM_URL = 19; // 指定URL
    public static final int SYNC_TYPE_PUSHFORM_DOWNLOAD = 20; // 下载URL
    public static final int SYNC_TYPE_PUSHFORM_CUSTOM = 21; // 自定义

    public static final String ENCRYPTION_TYPE = "MD5";

    private static File sdcardDir = Environment.getExternalStorageDirectory();

    public static final String PUSH_NOTIFICATION_ACTION = "com.unicom.android.pushservice.action.PUSH_MESSAGE";

    public static final String PUSH_NOTIFICATION_ACTION_TYPE = "notification_type";
    public static final String PUSH_NOTIFICATION_ACTION_BODY = "notification_body";

    /**
     * Both paths are fixed when the class loads, from the external storage directory at that
     * moment; every file method below uses PATH.
     */
    private static File Dir = new File(sdcardDir + "/Android/data/com.unicom.push");
    private static String PATH = Dir + "/click_record.txt";

    /**
     * app是否在运行
     *
     * @param context
     * @return Boolean true-正在运行
     */
    public static boolean isAppAlive(Context context) {
        // Matches only a process whose name equals the package name, which is the app's main
        // process; processes with a suffixed name do not count.
        String packageName = context.getPackageName();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (int i = 0; i < appProcesses.size(); i++) {
            if (appProcesses.get(i).processName.equals(packageName)) {
                MsgLogger.d(TAG, String.format("the %s is running, isAppAlive return true", packageName));
                return true;
            }
        }
        MsgLogger.d(TAG, String.format("the %s is not running, isAppAlive return false", packageName));
        return false;
    }

    public static void recordClickEnvent(Context context, JSONObject message) {
        MsgLogger.i(TAG, "invoke recordClickEnvent() method");
        if (message != null) {
            try {
                // getString throws if pushid is missing; that is caught below, so a message
                // without it records nothing.
                String pushid = message.getString("pushid");

                // Online, the single ID is reported now; offline, it is appended to the buffer
                // file for SendClickRecordFile to send later.
                if (MsgDeviceInfo.isNetworkAvailable(context)) {
                    new RecordThread(MsgDeviceInfo.getReportDateUrl(context), pushid, ENCRYPTION_TYPE, UPLOAD_TYPE_STRING).start();
                } else {
                    writeClickRecord(pushid);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * All three file methods lock on the class, so within this process an append cannot interleave
     * with readClickRecord or removeRecordFile.
     */
    public static synchronized void writeClickRecord(String pushId) {
        MsgLogger.d(TAG, "writeClickRecord()");
        if (!Dir.exists()) {
            // mkdir creates only the last directory level, so the parent path must already exist
            // for the file to be created.
            Dir.mkdir();
        }
        if (!TextUtils.isEmpty(pushId)) {
            File file = new File(PATH);
            if (!file.exists()) {
                try {
                    MsgLogger.i(TAG, "path " + PATH + "is not exists ,create new file");
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // FileWriter in append mode keeps earlier IDs, and each ID goes on its own line, which
            // is the format readClickRecord reads line by line.
            try (BufferedWriter out = new BufferedWriter(new FileWriter(file, true))) {
                MsgLogger.i(TAG, "write into file :" + pushId);
                out.write(pushId);
                out.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized String readClickRecord() {
        MsgLogger.i(TAG, "readClickRecord()");
        StringBuffer sb = new StringBuffer();
        String result = null;
        File file = new File(PATH);
        if (file.exists()) {
            try (BufferedReader in = new BufferedReader(new FileReader(file))) {
                String line;
                // Blank lines are skipped and every other line gets a trailing comma; for example,
                // lines a and b build "a,b," before the last comma is cut off to give "a,b".
                while ((line = in.readLine()) != null) {
                    if (!TextUtils.isEmpty(line)) {
                        sb.append(line).append(",");
                        MsgLogger.i(TAG, "read pushID: " + line);
                    }
                }
                if (sb.length() > 0) {
                    result = sb.toString().trim().substring(0, sb.length() - 1);
                }
            } catch (FileNotFoundException e) {
                MsgLogger.e(TAG, "file is not found!");
                e.printStackTrace();
            } catch (IOException e) {
                MsgLogger.e(TAG, "IOException");
                e.printStackTrace();
            }
        }
        // Null, not an empty string, when the file is missing or holds no non-empty lines.
        return result;
    }

    public static synchronized void removeRecordFile() {
        MsgLogger.i(TAG, "remove click_record.txt");
        File file = new File(PATH);
        if (file.exists()) {
            file.delete();
        }
    }

    public static void SendClickRecordFile(Context context) {
        MsgLogger.i(TAG, "SendClickRecordFile()");
        String pushIds = readClickRecord();

        // Sends only when there is buffered data and a network; the file is not removed here,
        // because removeRecordFile is a separate call.
        if (!TextUtils.isEmpty(pushIds) && MsgDeviceInfo.isNetworkAvailable(context)) {
            try {
                MsgLogger.i(TAG, "start to send data");

                new RecordThread(MsgDeviceInfo.getReportDateUrl(context), pushIds, ENCRYPTION_TYPE, UPLOAD_TYPE_FILE).start();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            MsgLogger.i(TAG, "pushIds is empty or Network is not Available");
        }
    }

    public static Bitmap getBitmapByName(Context context, String iconName) {
        Bitmap bitMap = null;
        if (context != null) {
            // getIdentifier returns 0 when this app's package has no drawable of that name, so the
            // bitmap stays null in that case.
            int iconId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            MsgLogger.d(TAG, "ID" + iconId);
            if (iconId > 0) {
                bitMap = BitmapFactory.decodeResource(context.getResources(), iconId);
                MsgLogger.d(TAG, "Bitmap is not null: " + iconId);
            }
        }
        return bitMap;
    }

    public static int getIdByName(Context context, String name, String defType) {
        // 0 is also the not-found value, returned for a null context, a missing resource or a
        // lookup that throws.
        int id = 0;
        if (context != null) {
            try {
                id = context.getResources().getIdentifier(name, defType, context.getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return id;
    }


    /**
     * 计算MD5摘要，并以自定义的16个字符输出
     *
     * @param encryStr 待计算的字符串
     * @return 摘要字符串，算法不可用时返回null
     */
    public static String MD5(String encryStr) {
        // Each digest byte becomes two characters, high nibble first, with each nibble used as an
        // index into this table; MD5's 16 bytes therefore give a 32-character string.
        char hexDigits[] = {'d', 'f', '5', 'g', '4', '6', 's', 'd', 'f', 'k', 'x', '9', '1', 'v', 'p', '2'};
        byte[] btInput = encryStr.getBytes();
        try {
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest
                    .getInstance(ENCRYPTION_TYPE);
            // 使用指定的字节更新摘要
            mdInst.update(btInput);
            // 获得密文
            byte[] md = mdInst.digest();
            // 把密文转换成十六进制的字符串形式
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The & 0xf keeps the index in 0..15 for negative bytes, where the shift on the
                // sign-extended int would otherwise leave high bits set.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getValue(String content, String name) {
        return getValue(content, name, ",");
    }

    private static String getValue(String content, String name, String endFlag) {
        String resultStr = null;
        // Finds the name followed by a colon and returns the text up to the next comma, or up to
        // the next ")" if no comma follows; for example, content "a:1,iconUrl:x.png)" with name
        // iconUrl gives x.png. The result is null if the name or both end markers are absent.
        int index = content.indexOf(name + ":");
        if (index > -1) {
            // The + 1 steps over the colon, so the value starts at the first character after it.
            int start = index + name.length() + 1;
            int end = getEndPosition(content, start, endFlag);
            if (end > -1) {
                resultStr = content.substring(start, end);
            }
        }
        return resultStr;
    }

    private static int getEndPosition(String content, int start, String endFlag) {
        int end = content.indexOf(endFlag, start);
        if (end == -1) {
            end = content.indexOf(")", start);
        }
        return end;
    }

    public static String getPushInfo(JSONObject message) {
        String pushInfo = null;
        if (message != null) {
            try {
                pushInfo = message.getString("pushInfo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return pushInfo;
    }

    public static Map<String, String> getExtMap(String content) {
        MsgLogger.d(TAG, "getExtMap content = " + content);
        String extValue = getExtValue(content, "ext");
        // An absent or empty ext section yields a new empty map, so callers can call get on the
        // result without a null check.
        return (!TextUtils.isEmpty(extValue)) ? convertStrToExtMap(extValue) : new HashMap<String, String>();
    }

    private static String getExtValue(String content, String name) {
        int offset = 0;
        int last = 0;
        // Returns the brace-delimited text right after "name:". For example, for id:7,ext:{k=v,
        // u={"a":1}},x:2 it returns {k=v, u={"a":1}}: the inner closing brace lowers the depth
        // from 1 to 0, and the next closing brace ends the scan.
        int index = content.indexOf(name + ":");
        if (index == -1) {
            return null;
        }
        String tmp = content.substring(index);

        // Positions from here on count bytes in the default charset, not chars.
        byte[] arr = tmp.getBytes();

        offset = name.length() + 1;
        last = offset;
        int len = arr.length;
        boolean is_string = false;
        int json_index = 0;
        // The scan starts one past the opening brace, which must sit directly after the colon. A
        // quote toggles string mode so braces inside strings are not counted, and a backslash
        // skips the next byte.
        for (index = offset + 1; index < len; ++index) {
            if ('\\' == arr[index]) {
                index++;

            } else if ('"' == arr[index]) {
                if (is_string) {
                    is_string = false;
                } else {
                    is_string = true;
                }

            } else if (!is_string && '{' == arr[index]) {
                json_index++;
            } else if (!is_string && '}' == arr[index]) {

                // Depth 0 means this brace closes the outer ext object, so last is set to include
                // it and the scan stops.
                if (json_index == 0) {
                    last = index + 1;
                    break;
                } else {
                    json_index--;
                }
            } else {
                last = index;
            }
        }

        return new String(arr, offset, last - offset);
    }

    private static Map<String, String> convertStrToExtMap(String extStr) {
        // Parses text shaped like a Map's toString output: the outer braces are stripped, then
        // key=value entries are split on ", "; for example, {k=v, u=w} gives k to v and u to w.
        extStr = extStr.trim();
        extStr = extStr.substring(1, extStr.length() - 1);
        int offset = 0;
        Map<String, String> map = new HashMap<String, String>();
        if (!TextUtils.isEmpty(extStr)) {
            try {
                // getNextOffset returns -1 after the last entry. An entry without "=" makes
                // substring throw, which ends parsing but keeps the entries already put.
                while (offset != -1) {
                    String key = getNextKey(extStr, offset);
                    String value = getNextValue(extStr, offset);
                    map.put(key, value);
                    offset = getNextOffset(extStr, offset);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    private static String getNextKey(String extStr, int offset) {
        int start = offset;
        int end = extStr.indexOf("=", offset);
        String ret = extStr.substring(start, end);
        return ret.trim();
    }

    private static String getNextValue(String extStr, int offset) {
        String ret;
        int start = extStr.indexOf("=", offset);

        // A value starting with a brace is taken whole by the depth-aware scan, so commas inside
        // it do not split it.
        if ('{' == (extStr.charAt(start + 1))) {
            ret = getJSONValue(extStr, start + 1);

        } else {
            // A plain value ends at the next comma followed by a space; a comma without a space
            // stays inside the value.
            int end = extStr.indexOf(", ", start + 1);
            if (end == -1) {
                ret = extStr.substring(start + 1);
            } else {
                ret = extStr.substring(start + 1, end);

            }
            ret = ret.trim();

        }
        return ret;
    }

    private static int getNextOffset(String extStr, int offset) {
        int ret = -1;

        int start = extStr.indexOf("=", offset);

        // For a JSON value, start moves past the object so that a ", " inside it is not taken as
        // the separator. For example, in k={"a":1, "b":2}, u=w the "=" is at 1, the object is 14
        // long, and the search begins at 16, finding the separator before u.
        if ('{' == (extStr.charAt(start + 1))) {
            String value = getJSONValue(extStr, start + 1);
            start = start + value.length();
        }

        int end = extStr.indexOf(", ", start + 1);
        if (end != -1) {
            // The + 2 skips the comma and the space, so the next key starts at its first
            // character.
            ret = end + 2;

        }
        return ret;
    }

    /**
     * Same quote- and depth-aware scan as getExtValue, but it starts at the opening brace found at
     * start and returns the object including its closing brace.
     */
    private static String getJSONValue(String content, int start) {
        int offset = 0;
        int last = 0;
        String tmp = content.substring(start);

        byte[] arr = tmp.getBytes();

        int index;
        int len = arr.length;
        boolean is_string = false;
        int json_index = 0;
        for (index = offset + 1; index < len; ++index) {
            if ('\\' == arr[index]) {
                index++;

            } else if ('"' == arr[index]) {
                if (is_string) {
                    is_string = false;
                } else {
                    is_string = true;
                }

            } else if (!is_string && '{' == arr[index]) {
                json_index++;

            } else if (!is_string && '}' == arr[index]) {
                if (json_index == 0) {
                    last = index + 1;
                    break;
                } else {
                    json_index--;
                }
            } else {
                last = index;
            }
        }

        // offset is 0 here, so last is both the end index and the length of the result.
        return new String(arr, offset, last);
    }
}
