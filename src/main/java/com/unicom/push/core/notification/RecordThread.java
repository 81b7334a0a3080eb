/*
 * Sends one click record to a server as a form-encoded POST on its own thread, signed with an MD5
 * digest of the record, a fixed key and the suffix "push". The constructor only stores the URL,
 * record, encryption type and upload type, and run calls postHttpRequest, swallowing any exception
 * it throws. After the response the upload type decides the cleanup through NotificationHelper. An
 * HTTP 200 removes the record file for file uploads, while a non-200 answer or a URL or IO failure
 * writes the record back for string uploads.
 */
package com.unicom.push.core.notification;

import android.text.TextUtils;

import com.unicom.android.msg.protocol.utils.MsgLogger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordThread extends Thread {

	private String url;
	private String clickEvent;
	private String encryptionType;
	/**
	 * Compared with NotificationHelper.UPLOAD_TYPE_FILE and UPLOAD_TYPE_STRING; any other value
	 * gets no cleanup on either success or failure.
	 */
	private int uploadType;

	private static final String MD5_KEY = "MD5_KEY_PLACEHOLDER";

	private static final String TAG = RecordThread.class.getName();

	/**
	 * Both timeouts are 30 * 1000 = 30000 ms.
	 */
	public static final int CONNECT_TIME_OUT = 30 * 1000;
	public static final int READ_TIME_OUT = 30 * 1000;

	private static String METHOD_POST = "POST";

	private static int STATUS_SUCCESS = 200;

	public RecordThread(String url, String clickEvent, String encryptionType, int uploadType) {
		this.clickEvent = clickEvent;
		this.url = url;
		this.encryptionType = encryptionType;
		this.uploadType = uploadType;
	}

	@Override
	public void run() {
		try {
			postHttpRequest();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Returns a one-key JSON object string, e.g. ("a", "b") gives {"a":"b"}; an empty or null
	 * value skips the put, so an object with no keys is serialized.
	 */
	public static String generateJson(String name, String value) {
		JSONObject json = new JSONObject();
		if (!TextUtils.isEmpty(value)) {
			try {
				json.put(name, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json.toString();
	}

	public void postHttpRequest() {
		// The digest is sent as the ambiguous parameter next to clickEvent, computed over
		// clickEvent, MD5_KEY and "push" concatenated in that order.
		String ambiguous = NotificationHelper.MD5(clickEvent + MD5_KEY + "push");

		StringBuilder params = new StringBuilder();

		MsgLogger.i(TAG, "postHttpRequest url: " + url + " clickEvent: " + clickEvent + " ambiguous: " + ambiguous + " encryptionType: " + encryptionType+" uploadType: "+uploadType);
		
		DataOutputStream outr;
		try {
			MsgLogger.d(TAG, "begin send!");
			URL submitUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) submitUrl.openConnection();
			conn.setConnectTimeout(CONNECT_TIME_OUT);
			conn.setReadTimeout(READ_TIME_OUT);
			conn.setRequestMethod(METHOD_POST);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
			conn.connect();
			outr = new DataOutputStream(conn.getOutputStream());

			// The body is written only after connect(); the pairs are joined with & exactly as the
			// values stand, with no further encoding.
			params.append("clickEvent=").append(clickEvent).append("&ambiguous=").append(ambiguous).append("&encryptionType=").append(encryptionType);

			MsgLogger.d(TAG, "params： " + params.toString());
			outr.writeBytes(params.toString());
			outr.flush();
			outr.close();
			// Blocks until the server answers; only exactly 200 counts as success, so any other
			// code, even another 2xx, takes the failure branch.
			int responseCode = conn.getResponseCode();
			MsgLogger.d(TAG, "ResponseCode = " + responseCode);
			if (responseCode == STATUS_SUCCESS) {
				MsgLogger.d(TAG, "success submit click record");
				if(uploadType==NotificationHelper.UPLOAD_TYPE_FILE){
					NotificationHelper.removeRecordFile();
				}
			} else {
				// On failure only string uploads save the event with writeClickRecord; file
				// uploads leave the record file untouched.
				if(uploadType==NotificationHelper.UPLOAD_TYPE_STRING){
					MsgLogger.e(TAG, "getResponseCode error ,writeClickRecord..");
					NotificationHelper.writeClickRecord(clickEvent);
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			if(uploadType==NotificationHelper.UPLOAD_TYPE_STRING){
				MsgLogger.e(TAG, "MalformedURLException error ,writeClickRecord..");
				NotificationHelper.writeClickRecord(clickEvent);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if(uploadType==NotificationHelper.UPLOAD_TYPE_STRING){
				MsgLogger.e(TAG, "IOException error ,writeClickRecord..");
				NotificationHelper.writeClickRecord(clickEvent);
			}
		} finally {
			MsgLogger.d(TAG, "postHttpRequest finished!");
		}

	}
}
