/*
 * Builds an Android system notification from a push message JSON, posts it and broadcasts receive
 * feedback. showNotification runs initNotification, which reads the ext map from the message via
 * NotificationHelper and, if it has entries, configures one shared builder. It sets the icons,
 * ticker, title, text, big-text style, time, auto-cancel, the click and delete PendingIntents, and
 * the light, vibrate and sound defaults. The built Notification is posted under a time-based id,
 * then a FEEDBACK broadcast with type 1 is sent. Dismissing the notification later fires FEEDBACK
 * with type 3. setBitmap must be called before showNotification to take effect.
 */
package com.unicom.push.core.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.unicom.android.msg.protocol.utils.MsgLogger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义的通知，支持：prompt，图标设置
 * 
 */

@SuppressLint("NewApi")
public class WoNotification {

	private Context context;
	private NotificationManager manager;
	/**
	 * Created anew in every initNotification; all set* helpers write to it, so they work only
	 * after initNotification has created it.
	 */
	private Notification.Builder builder;

	/**
	 * Stays null on a first call whose ext map is empty, which makes showNotification post
	 * nothing.
	 */
	private Notification notification;
	/**
	 * Optional large icon from setBitmap; it takes precedence over any noticeIcon name.
	 */
	private Bitmap bitMap;

	private static final String TAG = WoNotification.class.getName();

	private static final String EXTRA_TYPE = "extra_type";
	private static final String EXTRA_MESSAGE_INFO = "message_info";
	private static final String EXTRA_MAP_CHECKED = "checked";

	private static final String SOUND_RES = "res";

	private static final String JSON_KEY_LIGHTS = "lights";
	private static final String JSON_KEY_VIBRATE = "vibrate";
	private static final String JSON_KEY_SOUND = "sound";

	private static final String ACTION_ON_FEEDBACK = "com.unicom.android.pushservice.action.FEEDBACK";

	/**
	 * Sent as extra_type in FEEDBACK broadcasts: 1 after posting, 3 on dismissal.
	 */
	private static final int VALUE_RECEIVED = 1;
	private static final int VALUE_DELETED = 3;

	private JSONObject message;

	public static final String CLICK_TYPE = "clickType";

	private static final String MAP_KEY_PROMPT = "prompt";

	private static final String MAP_KEY_NOTICEICON = "noticeIcon";

	private static final String JSON_KEY_SMALLICON = "smallIcon";

	private static final String JSON_KEY_LARGEICON = "largeIcon";

	public WoNotification(Context context, JSONObject obj) {
		this.context = context;
		this.message = obj;
	}

	/**
	 * Returns 0 when there is no context.
	 */
	private int getAppIcon() {
		if (context != null) {
			return context.getApplicationInfo().icon;
		}
		return 0;
	}

	@SuppressWarnings("deprecation")
	private void initNotification() {
		MsgLogger.d(TAG, "init Notification , the message is: " + message.toString());

		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new Notification.Builder(context);

		// An empty ext map returns before any builder setup, so notification is not rebuilt.
		Map<String, String> map = NotificationHelper.getExtMap(NotificationHelper.getPushInfo(message));
		if (map.isEmpty() || map == null) {
			return;
		}
		// icon
		setIcon(map);
		// ticker
		setTicker();

		// title
		setTitle();

		// setDesc
		setDesc();

		// setStyle
		setStyle();

		// setWhen
		setWhen();

		// setAutoCancel
		setAutoCancel();

		// setContentIntent
		setContentIntent();

		// setDeleteIntent
		setDeleteIntent();

		// setPromptModel
		setPromptModel(map);

		notification = builder.getNotification();
	}

	public void showNotification() {
		MsgLogger.d(TAG, "showNotification()");
		if (context != null) {
			initNotification();
			if (notification != null && context != null) {
				manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The id is the current millisecond time cast to int (low 32 bits kept), so each
				// call posts a separate notification instead of replacing one.
				manager.notify((int) System.currentTimeMillis(), notification);
				sendShowNotificationBroadcast();
			}
		}
	}

	private PendingIntent getPendingIntent() {
		MsgLogger.d("TAG", "getPendingIntent()");
		int type = -1;

		// Maps clickType 0 to 4 onto the five SYNC_TYPE_PUSHFORM_* action types. A missing
		// clickType leaves type at -1 and adds no action-type extra, while a non-numeric one makes
		// parseInt throw NumberFormatException.
		Intent intent = new Intent(NotificationHelper.PUSH_NOTIFICATION_ACTION);

		if (message == null) {
			return null;
		}

		int messageId = getMessageId();

		Map<String, String> map = NotificationHelper.getExtMap(NotificationHelper.getPushInfo(message));
		if (!TextUtils.isEmpty(map.get(CLICK_TYPE))) {
			type = Integer.parseInt(map.get(CLICK_TYPE));
		}
		MsgLogger.d(TAG, "click type : " + type);

		switch (type) {
		case 0:
			intent.putExtra(NotificationHelper.PUSH_NOTIFICATION_ACTION_TYPE, NotificationHelper.SYNC_TYPE_PUSHFORM_OPENAPP);
			break;
		case 1:
			intent.putExtra(NotificationHelper.PUSH_NOTIFICATION_ACTION_TYPE, NotificationHelper.SYNC_TYPE_PUSHFORM_ACTIVITY);
			break;
		case 2:
			intent.putExtra(NotificationHelper.PUSH_NOTIFICATION_ACTION_TYPE, NotificationHelper.SYNC_TYPE_PUSHFORM_URL);
			break;
		case 3:
			intent.putExtra(NotificationHelper.PUSH_NOTIFICATION_ACTION_TYPE, NotificationHelper.SYNC_TYPE_PUSHFORM_DOWNLOAD);
			break;
		case 4:
			intent.putExtra(NotificationHelper.PUSH_NOTIFICATION_ACTION_TYPE, NotificationHelper.SYNC_TYPE_PUSHFORM_CUSTOM);
			break;
		default:
			break;
		}

		intent.putExtra(NotificationHelper.PUSH_NOTIFICATION_ACTION_BODY, message.toString());

		// Uses message_id as the request code with FLAG_UPDATE_CURRENT, so two notifications with
		// the same message_id share one PendingIntent and the later extras replace the earlier
		// ones.
		return PendingIntent.getBroadcast(context, messageId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private String getTitle() {
		String s = null;
		if (message != null) {
			s = NotificationHelper.getValue(NotificationHelper.getPushInfo(message), "title");
		}

		return s;
	}

	private String getDesc() {
		return NotificationHelper.getValue(NotificationHelper.getPushInfo(message), "desc");
	}

	private int getMessageId() {
		// optInt gives 0 when message_id is missing or not numeric.
		return message.optInt("message_id");
	}

	public WoNotification setBitmap(Bitmap bitMap) {
		this.bitMap = bitMap;
		return this;
	}

	private void setTicker() {
		builder.setTicker(getDesc());
	}

	private void setTitle() {
		builder.setContentTitle(getTitle());
	}

	private void setDesc() {
		builder.setContentText(getDesc());
	}

	private void setWhen() {
		builder.setWhen(System.currentTimeMillis());
	}

	private void setAutoCancel() {
		builder.setAutoCancel(true);
	}

	private void setContentIntent() {
		builder.setContentIntent(getPendingIntent());
	}

	private void setDeleteIntent() {
		builder.setDeleteIntent(getDeletePendingIntent());
	}

	private PendingIntent getDeletePendingIntent() {
		int messageId = getMessageId();
		Intent extraIntent = new Intent(ACTION_ON_FEEDBACK);
		extraIntent.putExtra(EXTRA_TYPE, VALUE_DELETED);
		extraIntent.putExtra(EXTRA_MESSAGE_INFO, message.toString());
		return PendingIntent.getBroadcast(context, messageId, extraIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The prompt value must be JSON with lights, vibrate and sound keys, each a JSON string
	 * holding an int under checked. Any missing key throws JSONException, which is caught and
	 * leaves the defaults unset. Example: lights 1, vibrate 0, sound 1 with no res gives
	 * DEFAULT_LIGHTS | DEFAULT_SOUND.
	 */
	private void setPromptModel(Map<String, String> map) {
		if (map == null || map.isEmpty()) {
			return;
		}

		String prompt = map.get(MAP_KEY_PROMPT);
		if (TextUtils.isEmpty(prompt)) {
			return;
		}

		try {
			JSONObject jobj = new JSONObject(prompt);
			String jlight = jobj.getString(JSON_KEY_LIGHTS);
			String jvibrator = jobj.getString(JSON_KEY_VIBRATE);
			String jsound = jobj.getString(JSON_KEY_SOUND);

			// Flags are applied only when the lights string is non-empty, whatever the other two
			// hold.
			if (!TextUtils.isEmpty(jlight)) {

				JSONObject lightJson = new JSONObject(jlight);
				JSONObject vibrateJson = new JSONObject(jvibrator);
				JSONObject soundJson = new JSONObject(jsound);

				int lightchecked = lightJson.getInt(EXTRA_MAP_CHECKED);
				int vibratchecked = vibrateJson.getInt(EXTRA_MAP_CHECKED);
				int soundchecked = soundJson.getInt(EXTRA_MAP_CHECKED);

				int flag = 0;

				if (lightchecked == 1) {
					flag |= Notification.DEFAULT_LIGHTS;
				}
				if (vibratchecked == 1) {
					flag |= Notification.DEFAULT_VIBRATE;
				}
				if (soundchecked == 1) {
					String res = soundJson.optString(SOUND_RES);
					if (!TextUtils.isEmpty(res)) {
						Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + NotificationHelper.getIdByName(context, res, "raw"));
						builder.setSound(soundUri);
					} else {
						flag |= Notification.DEFAULT_SOUND;
					}
				}

				builder.setDefaults(flag);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setIcon(Map<String, String> map) {
		try {
			// Without a noticeIcon entry the text "{}" is parsed, so both optString calls return
			// "" and both icons fall back to the app icon.
			JSONObject iconjson = new JSONObject(map.containsKey(MAP_KEY_NOTICEICON) ? map.get(MAP_KEY_NOTICEICON) : "{}");
			setSmallIcon(iconjson.optString(JSON_KEY_SMALLICON));
			setLargeIcon(iconjson.optString(JSON_KEY_LARGEICON));
		} catch (JSONException e) {
			MsgLogger.e(TAG, "JSONException ,when create iconjson object");
			// Null takes the same empty-string fallback path in both setters.
			setSmallIcon(null); // default icons
			setLargeIcon(null);
		}
	}

	@SuppressWarnings("deprecation")
	private void setSmallIcon(String smallIcon) {

		if (!TextUtils.isEmpty(smallIcon)) {
			int smallIconId = NotificationHelper.getIdByName(context, smallIcon, "drawable");
			builder.setSmallIcon(smallIconId);
		} else {
			builder.setSmallIcon(getAppIcon()); // default small icon.
		}

	}

	@SuppressWarnings("deprecation")
	private void setLargeIcon(String largeIcon) {
		// Precedence is the setBitmap bitmap, then the named drawable, then the app icon decoded
		// from resources.
		if (bitMap != null) {
			builder.setLargeIcon(bitMap);
		} else {
			if (!TextUtils.isEmpty(largeIcon)) {
				builder.setLargeIcon(NotificationHelper.getBitmapByName(context, largeIcon));
			} else {
				builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getAppIcon()));
			}
		}
	}

	private void setStyle() { // 设置BigText样式
		// BigTextStyle needs API 16 (JELLY_BEAN); older devices show only the single-line title
		// and text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Notification.BigTextStyle style = new Notification.BigTextStyle();
			style.bigText(getDesc()).setBigContentTitle(getTitle());
			builder.setStyle(style);
		}
	}

	private String getPackageName() {
		return context.getApplicationInfo().packageName;
	}

	/**
	 * Called only after notify, so type 1 means the notification was actually posted.
	 */
	private void sendShowNotificationBroadcast() { // 反馈收到消息
		if (message != null) {
			Intent extraIntent = new Intent(ACTION_ON_FEEDBACK);
			extraIntent.putExtra(EXTRA_TYPE, VALUE_RECEIVED);
			extraIntent.putExtra(EXTRA_MESSAGE_INFO, message.toString());

			if (context != null) {
				context.sendBroadcast(extraIntent);
			}
		}
	}

	/**
	 * Returns null when info is empty, is not valid JSON, or lacks the key.
	 */
	public static String getValueFromJson(String info, String key) {
		if (!TextUtils.isEmpty(info)) {
			try {
				JSONObject jsonObject = new JSONObject(info);
				return jsonObject.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
