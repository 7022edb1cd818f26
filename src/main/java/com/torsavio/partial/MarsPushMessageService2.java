/*
 * Keeps one process-wide push registration (sender ID, token, package, device-info file name, last
 * registration time) in static fields, mirrors it to SharedPreferences, and binds or unbinds
 * device UUIDs against a push server over HTTP. The registration entry points store the values and
 * persist them. They then hand each UUID to a new ThreadTPNS, which posts a JSON body on its own
 * thread through HttpTool; a successful post writes back the registration time. Every method and
 * both nested classes share the static fields, so ReadProperies or a Registry method must run
 * first to set _Parent and the token.
 */
package com.torsavio.partial;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torsavio.cloud.Tools;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

public class MarsPushMessageService2 extends FirebaseMessagingService {

    /**
     * Preference keys for the persisted static fields; all of them live in one SharedPreferences
     * file named after _ServiceName.
     */
    private static final String prevRegTimeKey = "MARS_REG_PREVREGTIME";
    private static final String gcmIdKey = "MARS_REG_GCMID";
    private static final String SenderIDKey = "MARS_REG_SENDERID";
    private static final String PackageKey = "MARS_REG_PACKAGE";
    private static final String DevInfoFileKey = "MARS_REG_DEVINFOFILE";

    private static final Object lock = MarsPushMessageService.class;

    /**
     * Context used for preferences, device ID lookup and the HTTP threads; loadPref returns "" and
     * savePref does nothing while it is null.
     */
    public static Context _Parent = null;
    public static String _ServiceName = "";
    public static String _SenderID = "";
    public static String _GCMToken = "";
    public static String _PackageName = "";
    public static String _DeviceInfoFileName = "";
    public static String _PrevRegTime = "";
    /**
     * Base address for bind and unbind calls; ThreadTPNS reads it when each request is built, so
     * SetServerURL affects only later requests.
     */
    public static String _ServerURL = "https://pushmsg.vendor.example:8888/tpns";

    /**
     * Activity class used by onCreate for the foreground notification's intent; only the
     * constructor sets it.
     */
    private static Class<?> mainClass;

    /**
     * Writes static state, so building another instance replaces the service name and activity
     * class for every caller.
     */
    public MarsPushMessageService2(String serviceName, Class<?> mainActivity) {
        try {
            _ServiceName = serviceName;
            mainClass = mainActivity;

            initServiceName();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Loads the persisted registration into the static fields. _Parent is assigned before any load
     * because loadPref reads preferences through it, and initServiceName runs first because
     * _ServiceName names the preference file.
     */
    public static void ReadProperies(Context context) {
        try {
            _Parent = context;
            initServiceName();

            // 在讀一次 Property
            if (_GCMToken.length() > 0 && _SenderID.length() > 0 && _PackageName.length() > 0)
                return;

            _PrevRegTime = loadPref(prevRegTimeKey);
            _SenderID = loadPref(SenderIDKey);
            _GCMToken = loadPref(gcmIdKey);
            _PackageName = loadPref(PackageKey);
            _DeviceInfoFileName = loadPref(DevInfoFileKey);

            Tools.Log_2.Print(2, "------------------------------------------------------------------------");
            Tools.Log_2.Print(2, _ServiceName + " read GCM token : " + _GCMToken);
            Tools.Log_2.Print(2, _ServiceName + " read Sender ID : " + _SenderID);
            Tools.Log_2.Print(2, _ServiceName + " read Package : " + _PackageName);
            Tools.Log_2.Print(0, _ServiceName + " read DeviceInfoFileName : " + _DeviceInfoFileName);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Sends bind requests for the stored token; each request runs on its own new thread, so the
     * method returns before any server reply, and with no token it does nothing.
     */
    public static void RegGCMToken(String appID, String UUID, int interval) {
        try {
            if (_GCMToken.length() <= 0)
                return;

            // 註冊目前手機所有的 UUID 到 PushMServer
            if (UUID == null && DatabaseManager.DataCount() < 0) {
                // The device list is loaded from the stored file name only when DataCount reports
                // a negative count; a count of zero skips loading and binds nothing.
                DatabaseManager.LoadData(_DeviceInfoFileName);
            }

            if (UUID == null) {
                // Each stored device is bound with its own TpnsInterval, so the interval argument
                // is ignored on this branch, while appID is sent unchanged for every device.
                for (int nLoop = 0; nLoop < DatabaseManager.DataCount(); nLoop++) {
                    DeviceInfo device = (DeviceInfo)DatabaseManager.Get(nLoop);
                    new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), appID, _GCMToken, device.UID, device.TpnsInterval);
                }
            } else {
                // 只註冊指定的 UUID 到 PushServer
                new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), appID, _GCMToken, UUID, interval);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Registers the token for every stored device. Values are persisted before RegGCMToken runs so
     * a later ReadProperies finds them; true means the requests were started, not that the server
     * accepted them.
     */
    public static boolean RegistryGCM(Context context, String senderID, String gcmToken, String packageName, String fileName) {
        try {
            initServiceName();
            if (_ServiceName.length() <= 0)
                return false;

            _Parent = context;
            _SenderID = senderID;
            _GCMToken = gcmToken;
            _PackageName = packageName;
            _DeviceInfoFileName = fileName;
            saveAllPrefs();

            // The package name doubles as the app ID sent to the server.
            RegGCMToken(packageName, null, 0);
            Tools.Log_2.Print(2, _ServiceName + "  registry GCM token : " + gcmToken);
            return true;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return false;
    }

    /**
     * Like RegistryGCM but binds one UUID with the given interval. The device-info file name is
     * cleared in memory, yet savePref skips empty values, so a name stored earlier stays in
     * preferences and ReadProperies reads it back.
     */
    public static boolean RegistryGCMByUUID(Context context, String senderID, String gcmToken, String packageName, String UUID, int interval) {
        try {
            initServiceName();
            if (_ServiceName.length() <= 0)
                return false;

            _Parent = context;
            _SenderID = senderID;
            _GCMToken = gcmToken;
            _PackageName = packageName;
            _DeviceInfoFileName = "";
            saveAllPrefs();

            RegGCMToken(packageName, UUID, interval);
            Tools.Log_2.Print(2, _ServiceName + " registry GCM token : " + gcmToken);
            return true;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return false;
    }

    /**
     * Unbinds UUID using the stored package name as app ID; there is no token check here, unlike
     * UpdateDevice.
     */
    public static void RemoveDevice(String UUID) {
        try {
            // TPNS RemoveDevice
            new ThreadTPNS(_Parent).RemoveDevice(Tools.GetDeviceUDID(_Parent), _PackageName, _GCMToken, UUID);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Same unbind, with the caller's app ID in place of the stored package name.
     */
    public static void RemoveDevice(String appID, String UUID) {
        try {
            // TPNS RemoveDevice
            new ThreadTPNS(_Parent).RemoveDevice(Tools.GetDeviceUDID(_Parent), appID, _GCMToken, UUID);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    public static void SetServerURL(String url) {
        try {
            _ServerURL = url;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Binds one UUID under the stored package name; with an empty token nothing is sent.
     */
    public static void UpdateDevice(String UUID, int interval) {
        try {
            if (_GCMToken.length() <= 0)
                return;

            new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), _PackageName, _GCMToken, UUID, interval);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    public static void UpdateDevice(String appID, String UUID, int interval) {
        try {
            if (_GCMToken.length() <= 0)
                return;

            new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), appID, _GCMToken, UUID, interval);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Stored as a decimal string of seconds; the 0 written after an unbind is saved too, because
     * "0" is not empty.
     */
    public static void UpdateRegTime(long time) {
        try {
            _PrevRegTime = time + "";
            savePref(prevRegTimeKey, _PrevRegTime);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    public static void onCustomMessage(RemoteMessage message) {}

    public static void onCustomMessage(Intent intent) {}

    // ================================================================================================

    private static void initServiceName() {
        // Fills an empty _ServiceName with this class's fully qualified name, since the anonymous
        // Object subclass's enclosing class is MarsPushMessageService2. That name also names the
        // preference file, so changing it hides values saved under the old name.
        try {
            if (_ServiceName == null || _ServiceName.length() <= 0) {
                _ServiceName = new Object(){}.getClass().getEnclosingClass().getName();
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Returns "" when no context is set and null for an empty key; a missing key reads as ""
     * through the getString default, so callers can test length without a null check.
     */
    private static String loadPref(String key) {
        try {
            if (_Parent == null)
                return "";
            else if (key.length() <= 0)
                return null;
            SharedPreferences sp = _Parent.getSharedPreferences(_ServiceName, Context.MODE_PRIVATE);
            String res = sp.getString(key, "");
            return (res.length() >= 0) ? res : "";
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return "";
    }

    /**
     * Empty keys and values are never written, so clearing a field in memory never clears its
     * stored copy. commit writes synchronously, so the value is stored when the method returns.
     */
    private static void savePref(String key, String value) {
        try {
            SharedPreferences sp;
            SharedPreferences.Editor editor;

            if (_Parent == null)
                return;
            else if (key.length() <= 0)
                return;
            else if (value.length() <= 0)
                return;

            sp = _Parent.getSharedPreferences(_ServiceName, Context.MODE_PRIVATE);
            editor = sp.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Persists every field; empty ones leave their previously stored values in place.
     */
    private static void saveAllPrefs() {
        try {
            savePref(prevRegTimeKey, _PrevRegTime);
            savePref(SenderIDKey, _SenderID);
            savePref(gcmIdKey, _GCMToken);
            savePref(PackageKey, _PackageName);
            savePref(DevInfoFileKey, _DeviceInfoFileName);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    // ================================================================================================

    private static PowerManager.WakeLock wakeLock;
    /**
     * On Android O and later, creates the channel that the foreground notification needs, then
     * calls startForeground with ID 1 so the service runs in the foreground. Failures are logged
     * and swallowed.
     */
    @Override
    public void onCreate() {
        try {
            super.onCreate();

            String CHANNEL_ID = "MarsPushMsg";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "MarsPushMsg", NotificationManager.IMPORTANCE_NONE);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, mainClass), PendingIntent.FLAG_NO_CREATE);
            Notification notification =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setContentIntent(pendingIntent)
                            .build();
            super.startForeground(1, notification);
            Tools.Log_2.Print(0, "IOTCGCMService Create");
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * One-shot request thread: UpdateDevice or RemoveDevice sets url and body and then calls
     * start. A Thread can be started only once, so every request uses a new instance.
     */
    private static class ThreadTPNS extends Thread {

        private Context context = null;

        private String url = "";
        private JSONObject body = null;


        public ThreadTPNS(Context context) {
            this.context = context;
        }

        /**
         * Builds the /binddevice JSON body. If the UDID, app ID, token or UUID is empty it returns
         * before start, so no thread runs; a null one throws on length and is logged.
         */
        public void UpdateDevice(final String UDID, String appID, final String tokenID, final String UUID, int interval) {
            try {
                if (UDID.length() <= 0 || appID.length() <= 0 || tokenID.length() <= 0 || UUID.length() <= 0)
                    return;

                url = _ServerURL + "/binddevice?";
                body = new JSONObject();
                body.put("udid", UDID);
                body.put("appid", appID);
                body.put("token", tokenID);
                body.put("uuid", UUID);
                body.put("interval", interval);
                body.put("os", "android");

                Tools.Log_2.Print(2, "UpdateDevices to GCMServer : " + url);
                start();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        /**
         * Builds the /unbinddevice body without the emptiness checks of UpdateDevice and without
         * an interval.
         */
        public void RemoveDevice(final String UDID, String appID, final String tokenID, final String UUID) {
            try {
                url = _ServerURL + "/unbinddevice?";
                body = new JSONObject();
                body.put("udid", UDID);
                body.put("appid", appID);
                body.put("token", tokenID);
                body.put("uuid", UUID);
                body.put("os", "android");

                Tools.Log_2.Print(2, "RemoveDevice from GCMServer : " + url);
                start();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        /**
         * Posts the prepared body on this thread, and returns at once when there is no context or
         * no body (start called without a builder method).
         */
        @Override
        public void run() {
            try {
                if (context == null)
                    return;
                else if (body == null)
                    return;

                boolean retry = false;
                int retryCount = 0;
                // Any non-empty reply ends the loop. An empty reply sets retryCount to 1, and the
                // condition retryCount < 1 then stops the loop, so each request makes one post.
                do {
                    retry = false;
                    String reply = new HttpTool(context).postJson(url, body);
                    if (reply != null && reply.length() > 0) {
                        Tools.Log_2.Print(2, "TPNS call API Respone : " + reply);
                        retry = false;
                        break;
                    } else {
                        retry = true;
                        retryCount++;
                    }
                } while (retry && retryCount < 1);
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
    }

    /**
     * Wrapper around commons-httpclient that checks connectivity before posting.
     */
    private static class HttpTool {
        private Context context = null;

        public HttpTool(Context context) {
            this.context = context;
        }

        /**
         * Returns the response text, or "" when the url is null, no network is connected, the
         * status is not 200 or 204, or an exception is thrown.
         */
        private String postJson(String url, JSONObject body) {
            String reply = "";
            boolean success = false;

            try {
                if (url != null && isNetworkAvailable() == true) {
                    HttpClient client = new HttpClient();
                    // Connect and read timeouts are both 30000 ms, so a stalled server holds the
                    // request thread for up to about 30 s per phase.
                    client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
                    client.getHttpConnectionManager().getParams().setSoTimeout(30000);

                    PostMethod post = new PostMethod(url);
                    post.setRequestHeader("Keep-alive", "false");
                    post.setRequestHeader("Connection", "close");
                    post.setRequestHeader("Content-Type", "application/json; charset=UTF-8");
                    post.setRequestBody(body.toString());
                    int statusCode = client.executeMethod(post);
                    if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT) {
                        byte[] responseBody = post.getResponseBody();
                        if (responseBody != null)
                            reply = new String(responseBody, "UTF-8");
                        success = true;
                        // A success records the registration time. The unbind URL contains
                        // "unbinddevice" and stores 0, while a bind stores the current time in
                        // whole seconds, e.g. 5,999 ms gives 5.
                        UpdateRegTime((url != null && url.contains("unbinddevice")) ? 0 : System.currentTimeMillis() / 1000);
                    } else {
                        client.getHttpConnectionManager().closeIdleConnections(0);
                        post.releaseConnection();
                        success = false;
                    }
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
            // A 204 with no body sets success but leaves reply empty, so it logs FAIL and run
            // counts it as an empty reply.
            Tools.Log_2.Print(2, "HTTP Post : " + ((success == true && reply.length() > 0) ? "SUCCESS" : "FAIL") + " --> " + url);
            return reply;
        }
        // check network connection
        private boolean isNetworkAvailable() {
            try {
                if (context == null )
                  return false;

                boolean net_avail = true;
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // True only when an active network exists and is connected; with no context the
                // method returns false earlier.
                net_avail = (networkInfo != null && networkInfo.isConnected()) ? true : false;
                return net_avail;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
            return false;
        }
    }


}
