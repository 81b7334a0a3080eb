/*
 * Fetches one image URL on the AsyncTask background thread and hands the result to a
 * WoNotification on the main thread, which then shows its notification. A failed connection, an
 * HTTP error status or a body that is not an image all produce a null bitmap. onPostExecute still
 * passes that null on and shows the notification, so a download problem never suppresses the
 * message.
 */
package com.unicom.push.core.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.unicom.android.msg.protocol.utils.MsgLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @project Msg
 * @filename DownloadImageTask.java
 * @description 后台下载通知大图标，完成后显示通知（下载失败时使用默认图标）
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private static final String TAG = DownloadImageTask.class.getName();

    private WoNotification woNotification;

    public DownloadImageTask(WoNotification woNotification) {
        this.woNotification = woNotification;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            // Only the first URL passed to execute is used.
            conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            conn.setConnectTimeout(RecordThread.CONNECT_TIME_OUT);
            conn.setReadTimeout(RecordThread.READ_TIME_OUT);
            try (InputStream in = conn.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            MsgLogger.e(TAG, "download image failed: " + e.getMessage());
        } finally {
            if (conn != null) {
                // disconnect runs in finally so the connection is released whether decoding
                // succeeded or an IOException was thrown.
                conn.disconnect();
            }
        }
        if (bitmap == null) {
            MsgLogger.e(TAG, "no image from " + urls[0]);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        woNotification.setBitmap(bitmap);
        woNotification.showNotification();
    }
}
