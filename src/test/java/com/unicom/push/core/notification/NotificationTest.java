/*
 * Drives notification display, click handling and click reporting the way a host app would,
 * against Robolectric shadows and a local JDK HttpServer. startServer points the cached provider
 * host and port at that server, so both click reports and icon downloads reach it.
 * joinRecordThreads and notifications() wait for background work to finish before any assertion
 * runs. External storage is a single temporary directory for the whole class, and setUp deletes
 * the click record so that every test starts with no pending IDs.
 */
package com.unicom.push.core.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * 通知、点击处理与点击上报，按宿主App的方式调用
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Prompt flags placed in the ext map: lights and sound are checked and vibrate is not, which
     * the first test expects to appear as DEFAULT_LIGHTS | DEFAULT_SOUND.
     */
    private static final String PROMPT = "prompt={\"lights\":{\"checked\":1},\"vibrate\":{\"checked\":0},\"sound\":{\"checked\":1}}";

    /** NotificationHelper reads external storage once; as on a device, it stays where it is. */
    private static File storage;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Bodies of requests the server recorded; it is a copy-on-write list because the server's
     * handler thread appends while the test thread reads.
     */
    private final List<String> posted = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * volatile so a status set by the test thread is seen by the handler thread; it applies only
     * to paths other than /icon.png and /missing.
     */
    private volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        // Reusing one directory across tests means files one test writes remain for the next
        // unless setUp removes them.
        if (storage == null) {
            storage = Files.createTempDirectory("external").toFile();
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        new File(storage, "Android/data").mkdirs();
        // Removes any click record left by an earlier test so stored IDs start from nothing.
        NotificationHelper.removeRecordFile();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static JSONObject message(String pushid, String iconUrl, String ext) throws Exception {
        // Builds the PushInfo text the parsers read: key:value pairs, an ext block of key=value
        // pairs, and iconUrl only when one is given.
        String pushInfo = "PushInfo(title:Hello, desc:World, " + (iconUrl == null ? "" : "iconUrl:" + iconUrl + ", ")
                + "ext:{" + ext + ", noticeIcon={\"smallIcon\":\"\",\"largeIcon\":\"\"}, " + PROMPT + "})";
        return new JSONObject().put("pushid", pushid).put("message_id", 7).put("pushInfo", pushInfo);
    }

    private static JSONObject click(String clickType, String clickUrl) throws Exception {
        // clickType selects the click handler and clickUrl its target; every click message uses
        // push ID p1 and type=0.
        return message("p1", null, "clickType=" + clickType + ", clickUrl=" + clickUrl + ", type=0");
    }

    /** A local server: /icon.png is a 3x2 PNG, /missing is 404, anything else records its body and answers status. */
    private String startServer() throws Exception {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the operating system pick a free port, which is read back below and stored
        // as the provider port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[0];
            int code = status;
            if (path.equals("/icon.png")) {
                body = png.toByteArray();
                code = 200;
            } else if (path.equals("/missing")) {
                code = 404;
            } else {
                // Any other path is treated as a click report: its form body is recorded before
                // the server answers with the current status, even when that status is an error.
                posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 sends no body, which the 404 and report responses rely on, because 0
            // would announce a chunked body instead.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String port = String.valueOf(server.getAddress().getPort());
        // Writes host and port under the same keys that MsgDeviceInfo.getReportDateUrl reads, so
        // reports go to this server.
        context.getSharedPreferences("msg_store_service", Context.MODE_PRIVATE).edit()
                .putString("msg_provider_host", "127.0.0.1").putString("msg_provider_port", port).commit();
        return "http://127.0.0.1:" + port;
    }

    private static void joinRecordThreads() throws InterruptedException {
        // Scans every live thread and joins each RecordThread for at most 10000 ms.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof RecordThread) {
                thread.join(10000);
            }
        }
    }

    private List<Notification> notifications(int expected) throws InterruptedException {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 200 times at 25 ms each, about five seconds in all, idling the main looper
        // every round so AsyncTask onPostExecute callbacks can run; with an expected count of 0 it
        // returns at once.
        for (int i = 0; i < 200 && shadowOf(manager).size() < expected; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void showNotificaionPostsMessageAndFeedback() throws Exception {
        JSONObject message = click("2", "http://example.org/a");
        NotificationIntent.showNotificaion(context, message);

        List<Notification> shown = notifications(1);
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("World", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("World", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("World", notification.tickerText.toString());
        // Only lights and sound are checked in PROMPT, so the vibrate default must be absent.
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND, notification.defaults);

        Intent clicked = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationHelper.PUSH_NOTIFICATION_ACTION, clicked.getAction());
        assertEquals(NotificationHelper.SYNC_TYPE_PUSHFORM_URL, clicked.getIntExtra(NotificationHelper.PUSH_NOTIFICATION_ACTION_TYPE, -1));
        // The click intent carries the original message JSON so that the click handler can read it
        // back.
        assertEquals(message.toString(), clicked.getStringExtra(NotificationHelper.PUSH_NOTIFICATION_ACTION_BODY));

        Intent feedback = shadowOf(context).getBroadcastIntents().get(0);
        assertEquals("com.unicom.android.pushservice.action.FEEDBACK", feedback.getAction());
        assertEquals(1, feedback.getIntExtra("extra_type", -1));
    }

    @Test
    public void showNotificaionDownloadsIconFirstAndStillShowsWhenItFails() throws Exception {
        String base = startServer();
        NotificationIntent.showNotificaion(context, message("p1", base + "/icon.png", "clickType=0, type=0"));
        // 3 is the width of the served PNG, showing that the downloaded bitmap became the large
        // icon.
        assertEquals(3, notifications(1).get(0).getLargeIcon().getBitmap().getWidth());
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // /missing answers 404, so the download fails and the notification must still appear.
        NotificationIntent.showNotificaion(context, message("p2", base + "/missing", "clickType=0, type=0"));
        List<Notification> shown = notifications(1);
        assertEquals(1, shown.size());
        assertEquals(48, shown.get(0).getLargeIcon().getBitmap().getWidth()); // the app's icon
    }

    @Test
    public void showNotificaionFallsBackToAppIconWithoutValidNoticeIcon() throws Exception {
        // Covers two cases: no noticeIcon entry at all, and a noticeIcon value that is not JSON.
        for (String noticeIcon : new String[]{"", ", noticeIcon=none"}) {
            JSONObject message = new JSONObject().put("pushid", "p1").put("message_id", 7)
                    .put("pushInfo", "PushInfo(title:Hello, desc:World, ext:{clickType=0, type=0" + noticeIcon + "})");
            NotificationIntent.showNotificaion(context, message);
            assertNotNull(notifications(1).get(0).getSmallIcon());
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
    }

    @Test
    public void customOrExtlessMessageShowsNoNotification() throws Exception {
        NotificationIntent.showNotificaion(context, message("p1", null, "clickType=4, type=1"));
        NotificationIntent.showNotificaion(context, new JSONObject().put("pushid", "p2").put("pushInfo", "PushInfo(title:Hello, desc:World)"));
        assertTrue(notifications(0).isEmpty());
    }

    @Test
    public void clickHandlersStartWhatTheMessageNames() throws Exception {
        // clickType 0 starts the launcher activity, 1 a named activity, 2 a URL view intent and 3
        // a DownloadManager request.
        NotificationIntent.openApp(context, click("0", ""));
        assertTrue(shadowOf(context).getNextStartedActivity().hasCategory(Intent.CATEGORY_LAUNCHER));

        NotificationIntent.openActivity(context, click("1", "com.unicom.push.core.test.DetailActivity"));
        assertEquals("com.unicom.push.core.test.DetailActivity", shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        NotificationIntent.openUrl(context, click("2", "http://example.org/a"));
        Intent view = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org/a", view.getDataString());

        NotificationIntent.downLoad(context, click("3", "http://example.org/app.apk"));
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("http://example.org/app.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void clickHandlersStartNothingWithoutTarget() throws Exception {
        // The wrapper reports a package that has no launcher activity, so openApp can resolve
        // nothing and must start nothing.
        NotificationIntent.openApp(new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "com.other.app"; // no launcher activity
            }
        }, click("0", ""));
        // Empty clickUrl values must neither start an activity nor queue a download.
        NotificationIntent.openActivity(context, click("1", ""));
        NotificationIntent.openUrl(context, click("2", ""));
        NotificationIntent.downLoad(context, click("3", ""));
        assertNull(shadowOf(context).getNextStartedActivity());
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void awakeProcessStartsServiceInOtherPackagesOnly() {
        // Installs the same service name both in another package and in this app's own package;
        // only the other package's service may be started.
        for (String packageName : new String[]{"com.other.app", context.getPackageName()}) {
            ServiceInfo service = new ServiceInfo();
            service.name = "com.unicom.push.shell.WotuiExtService";
            service.packageName = packageName;
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.services = new ServiceInfo[]{service};
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        NotificationIntent.awakeProcess(context);
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals("com.other.app", started.getComponent().getPackageName());
        assertEquals("com.unicom.push.shell.WotuiExtService", started.getComponent().getClassName());
        // A second started service would mean the app had started its own copy.
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void recordClickEnventPostsPushId() throws Exception {
        startServer();
        NotificationHelper.recordClickEnvent(context, click("0", ""));
        joinRecordThreads();
        // The expected body is the push ID, a hash computed with NotificationHelper.MD5 over the
        // concatenated string shown, and the hash type.
        assertEquals(Collections.singletonList("clickEvent=p1&ambiguous=" + NotificationHelper.MD5("p1MD5_KEY_PLACEHOLDERpush")
                + "&encryptionType=MD5"), posted);
        // A successful upload leaves no stored record behind.
        assertNull(NotificationHelper.readClickRecord());
    }

    @Test
    public void recordClickEnventKeepsPushIdWhenOfflineOrRefused() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = connectivity.getActiveNetworkInfo();
        // With a null active network, MsgDeviceInfo.isNetworkAvailable reports offline, and the ID
        // is readable from the record straight away.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NotificationHelper.recordClickEnvent(context, message("p1", null, "type=0"));
        assertEquals("p1", NotificationHelper.readClickRecord());

        shadowOf(connectivity).setActiveNetworkInfo(up);
        startServer();
        // A 500 answer leaves p2 stored alongside p1, as a comma-separated list.
        status = 500;
        NotificationHelper.recordClickEnvent(context, message("p2", null, "type=0"));
        joinRecordThreads();
        assertEquals("p1,p2", NotificationHelper.readClickRecord());
    }

    @Test
    public void sendClickRecordFilePostsStoredIdsAndRemovesFileOnSuccess() throws Exception {
        startServer();
        File record = new File(storage, "Android/data/com.unicom.push/click_record.txt");
        record.getParentFile().mkdirs();
        // A record holding only blank lines must produce no report at all.
        Files.write(record.toPath(), "\n\n".getBytes());
        NotificationHelper.SendClickRecordFile(context);
        assertTrue(posted.isEmpty());

        status = 500;
        NotificationHelper.writeClickRecord("p1");
        NotificationHelper.writeClickRecord("p2");
        NotificationHelper.SendClickRecordFile(context);
        joinRecordThreads();
        assertEquals("p1,p2", NotificationHelper.readClickRecord());

        status = 200;
        NotificationHelper.SendClickRecordFile(context);
        joinRecordThreads();
        // Index 1, because the failed 500 attempt was also recorded, at index 0.
        assertTrue(posted.get(1).startsWith("clickEvent=p1,p2&"));
        assertNull(NotificationHelper.readClickRecord());
    }

    @Test
    public void isAppAliveLooksForTheAppsProcess() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context.getPackageName();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only process names are compared, so renaming the process to another package turns the
        // check false.
        shadowOf(manager).setProcesses(Collections.singletonList(process));
        assertTrue(NotificationHelper.isAppAlive(context));
        process.processName = "com.other.app";
        assertFalse(NotificationHelper.isAppAlive(context));
    }

    @Test
    public void pushInfoParsingRules() throws Exception {
        String pushInfo = message("p1", "http://127.0.0.1:8080/i.png", "clickType=2, clickUrl=http://example.org/a, type=0")
                .getString("pushInfo");
        // getValue finds a key:value pair both in the middle of the list and just before the
        // closing parenthesis, and returns null for a key that is absent.
        assertEquals("Hello", NotificationHelper.getValue(pushInfo, "title"));
        assertEquals("http://127.0.0.1:8080/i.png", NotificationHelper.getValue(pushInfo, "iconUrl"));
        assertEquals("Hello", NotificationHelper.getValue("PushInfo(title:Hello)", "title"));
        assertNull(NotificationHelper.getValue(pushInfo, "missing"));

        Map<String, String> ext = NotificationHelper.getExtMap(pushInfo);
        assertEquals("http://example.org/a", ext.get("clickUrl"));
        // Values in braces keep their inner commas, so JSON objects come back whole.
        assertEquals("{\"smallIcon\":\"\",\"largeIcon\":\"\"}", ext.get("noticeIcon"));
        assertEquals("{\"checked\":0}", WoNotification.getValueFromJson(ext.get("prompt"), "vibrate"));
        // Five ext entries: clickType, clickUrl, type, noticeIcon and prompt.
        assertEquals(5, ext.size());
        // ext need not be the last entry, and JSON values may contain commas and spaces.
        ext = NotificationHelper.getExtMap("PushInfo(ext:{customContent={\"k\": 1, \"n\": 2}, noticeIcon={\"smallIcon\": \"\"}, type=1}, desc:World)");
        assertEquals("{\"k\": 1, \"n\": 2}", ext.get("customContent"));
        assertEquals("{\"smallIcon\": \"\"}", ext.get("noticeIcon"));
        assertEquals("1", ext.get("type"));

        assertNull(WoNotification.getValueFromJson(ext.get("prompt"), "missing"));
        // An empty JSON string yields null rather than an exception.
        assertNull(WoNotification.getValueFromJson("", "lights"));
    }
}
