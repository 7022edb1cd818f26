/*
 * Keeps one device's push-token registration in static fields, saves them to SharedPreferences
 * named after the service, and sends bind or unbind requests to a remote server on background
 * threads. RegistryGCM and RegistryGCMByUUID overwrite the fields, save them, then call
 * RegGCMToken, which starts one ThreadTPNS per device UID. Each thread posts a JSON body through
 * HttpTool, and a successful post writes the registration time back to preferences. GCMReceive
 * forwards an incoming intent to a named service, loading saved properties first. All state is
 * static and shared, so _Parent must be set by ReadProperies or a Registry call before any save,
 * read or server call does anything.
 */
package com.torsavio.partial;

import android.app.IntentService;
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

import com.torsavio.cloud.Tools;

import org.apache.commons.httpclient.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a service, an instance only puts itself in the foreground when it is created; the intents it
 * receives are not processed.
 */
public class MarsPushMessageService extends IntentService {
    //Properties
    public static String _PrevRegTime = "";//Previous time for registration TPNS Server(device UUID)
    public static String _SenderID = "";   //ID for firebase push message server
    public static String _GCMToken = "";   //key for after success registration of FCM/GCM
    public static String _ServiceName = ""; //GCM Service name
    public static String _ServerURL = "https://pushmsg.example/api"; //TPNS server URL
    public static String _PackageName = ""; //Package Name of Application.
    public static String _DeviceInfoFileName = ""; // Device Info file
    /**
     * Context used for preferences, the device UDID and network checks; while it is null, saves
     * are skipped and reads return "".
     */
    public static Context _Parent = null;


    /**
     * All keys are stored in the preferences file named by _ServiceName, so a different service
     * name reads and writes a different set of values.
     */
    private static final String prevRegTimeKey = "MARS_REG_PREVREGTIME";
    private static final String gcmTokenKey = "MARS_REG_GCMID";
    private static final String senderIdKey = "MARS_REG_SENDERID";
    private static final String packageNameKey = "MARS_REG_PACKAGE";
    private static final String deviceInfoFileKey = "MARS_REG_DEVINFOFILE";

    private static Class<?> mainClass = null;
    private static final Object classLock = MarsPushMessageService.class;
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Writes into static fields, so the most recently constructed instance decides the service
     * name and notification target for every static call.
     */
    public MarsPushMessageService(String serviceName, Class<?> mainActivity) {
        super(serviceName);
        try {
            _ServiceName = serviceName;
            mainClass = mainActivity;
            initServiceName();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    public static void GCMReceive(Context context, String serviceName, Intent intent) {
        try {

            Tools.Log_2.Print(2, "Push Service GCMReceive : " + serviceName + " -> " + intent.getExtras().toString());

            // Properties are loaded from preferences only once per process, the first time a
            // context is seen.
            if(_Parent == null)
                ReadProperies(context);

            initServiceName();
            // Redirects the intent to the class named by serviceName inside the caller's package.
            intent.setClassName(context, serviceName);
            // On API 26 and later the started service has to call startForeground soon after it
            // starts, which onCreate does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            }else {
                context.startService(intent);
            }

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * Always replaces _Parent, even when the early return below keeps the values already in
     * memory.
     */
    public static void ReadProperies(Context context) {
        try {
            _Parent = context;
            initServiceName();
            //Checking old data
            if (_GCMToken.length() > 0 && _SenderID.length() > 0 && _PackageName.length() > 0)
                return;

            _PrevRegTime = readProperty(prevRegTimeKey);
            _SenderID = readProperty(senderIdKey);
            _GCMToken = readProperty(gcmTokenKey);
            _PackageName = readProperty(packageNameKey);
            _DeviceInfoFileName = readProperty(deviceInfoFileKey);

            //log
            Tools.Log_2.Print(2, "------------------------------------------------------------------------");
            Tools.Log_2.Print(2, _ServiceName + " read GCM token : " + _GCMToken);
            Tools.Log_2.Print(2, _ServiceName + " read Sender ID : " + _SenderID);
            Tools.Log_2.Print(2, _ServiceName + " read Package : " + _PackageName);
            Tools.Log_2.Print(0, _ServiceName + " read DeviceInfoFileName : " + _DeviceInfoFileName);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * A null _UID re-binds every device in DatabaseManager, each with its own TpnsInterval; a
     * non-null _UID binds just that UID with interval 1. Each bind starts its own thread, so three
     * stored devices give three concurrent posts.
     */
    public static void RegGCMToken(String _UID) {
        try {
            if (_GCMToken.length() <= 0)
                return;

            // The device list is loaded from _DeviceInfoFileName only when DataCount reports a
            // value below zero.
            if (_UID == null && DatabaseManager.DataCount() < 0)
                DatabaseManager.LoadData(_DeviceInfoFileName);

            if (_UID == null) {
                DeviceInfo dev;
                for (int i = 0; i < DatabaseManager.DataCount(); i++) {
                    dev = (DeviceInfo) DatabaseManager.Get(i);
                    ThreadTPNS TPNS = new ThreadTPNS(_Parent);
                    TPNS.UpdateDevice(Tools.GetDeviceUDID(_Parent), _PackageName, _GCMToken, dev.UID, dev.TpnsInterval);
                }
            } else {
                ThreadTPNS TPNS = new ThreadTPNS(_Parent);
                TPNS.UpdateDevice(Tools.GetDeviceUDID(_Parent), _PackageName, _GCMToken, _UID, 1);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
            return;
        }
    }

    /**
     * Returns false only for an empty service name or an exception; true does not mean the server
     * accepted the token, because the posts run later on their own threads.
     */
    public static boolean RegistryGCM(Context context, String senderID, String token, String packageName, String deviceInfoFileName) {
        try {
            initServiceName();
            if (_ServiceName.length() <= 0)
                return false;

            _Parent = context;
            _SenderID = senderID;
            _GCMToken = token;
            _PackageName = packageName;
            _DeviceInfoFileName = deviceInfoFileName;
            // Properties are saved before the server call, so they persist whether or not the post
            // succeeds.
            saveAllProperties();

            RegGCMToken(null);

            //log
            Tools.Log_2.Print(2, _ServiceName + "  registry GCM token : " + token);
            return true;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        return false;
    }


    public static boolean RegistryGCMByUUID(Context context, String senderID, String token, String packageName, String uid) {
        try {

            initServiceName();
            if (_ServiceName.length() <= 0)
                return false;

            _Parent = context;
            _SenderID = senderID;
            _GCMToken = token;
            _PackageName = packageName;
            // saveProperty skips empty values, so this blank leaves any file name stored by an
            // earlier RegistryGCM in preferences, where ReadProperies can load it again.
            _DeviceInfoFileName = "";
            saveAllProperties();

            RegGCMToken(uid);
            Tools.Log_2.Print(2, _ServiceName + " registry GCM token : " + token);
            return true;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        return false;
    }

    /**
     * Does nothing until a token is known; the unbind is sent for the given UID only.
     */
    public static void RemoveDevice(String _UID) {
        try {
            if (_GCMToken.length() <= 0)
                return;
            ThreadTPNS TPNS = new ThreadTPNS(_Parent);
            TPNS.RemoveDevice(Tools.GetDeviceUDID(_Parent), _PackageName, _GCMToken, _UID);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * Re-binds one UID with a caller-chosen interval, which is sent as the map entry's "interval".
     */
    public static void UpdateDevice(String _UID, int _Interval) {
        try {

            if (_GCMToken.length() <= 0)
                return;

            ThreadTPNS TPNS = new ThreadTPNS(_Parent);
            TPNS.UpdateDevice(Tools.GetDeviceUDID(_Parent), _PackageName, _GCMToken, _UID, _Interval);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * Stores the time as a decimal string; 0 becomes "0", which is non-empty and is therefore
     * still saved.
     */
    public static void UpdateRegTime(long _Time) {
        try {
            _PrevRegTime = _Time + "";
            saveProperty(prevRegTimeKey, _PrevRegTime);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * Only fills an empty or null name, using the fully qualified name of the class enclosing the
     * anonymous object, that is, this class.
     */
    private static void initServiceName() {
        try {
            if (_ServiceName != null && _ServiceName.length() > 0)
                return;

            _ServiceName = new Object() {
            }.getClass().getEnclosingClass().getName();

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * Affects only requests built after the change, because each ThreadTPNS reads _ServerURL when
     * its request method is called.
     */
    private static void setServerURL(String serverURL) {
        try {
            _ServerURL = serverURL;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }


    /**
     * An empty key or value is ignored, so a blank field never erases a stored one; commit writes
     * synchronously before returning.
     */
    private static void saveProperty(String key, String value) {
        try {
            if (_Parent == null) return;

            if (key.length() <= 0 || value.length() <= 0) return;

            SharedPreferences settings = _Parent.getSharedPreferences(_ServiceName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putString(key, value);

            editor.commit();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * Returns "" when there is no context or the key is not stored, and null for an empty key.
     */
    private static String readProperty(String key) {

        try {
            if (_Parent == null) return "";

            if (key.length() <= 0) return null;

            SharedPreferences settings = _Parent.getSharedPreferences(_ServiceName, Context.MODE_PRIVATE);

            String _Result = settings.getString(key, "");

            if (_Result.length() < 0) return "";
            else return _Result;

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        return "";
    }


    /**
     * Each of the five fields goes through saveProperty, so the empty ones keep their previous
     * stored values.
     */
    private static void saveAllProperties() {

        try {
            saveProperty(prevRegTimeKey, _PrevRegTime);
            saveProperty(senderIdKey, _SenderID);
            saveProperty(gcmTokenKey, _GCMToken);
            saveProperty(packageNameKey, _PackageName);
            saveProperty(deviceInfoFileKey, _DeviceInfoFileName);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    public static void onCustomMessage(Intent intent)
    {

    }

    private void ignoreIntent(Intent intent) {

    }

    /**
     * Wraps a single blocking JSON POST, tied to the context used for the connectivity check.
     */
    private static class HttpTool {
        private Context context = null;

        public HttpTool(Context context) {
            this.context = context;
        }

        /**
         * Returns "success" for HTTP 200 or 204 and "" otherwise, including when there is no URL,
         * no network or an exception.
         */
        private String post(String url, JSONObject pJsonBody) {
            String responseData = "";
            try {
                if (url != null && isNetworkAvailable()) {

                    org.apache.commons.httpclient.HttpClient httpClient = new org.apache.commons.httpclient.HttpClient();
                    // Connection and socket timeouts are 30000 ms each, so a silent server can
                    // hold the thread for up to about a minute.
                    httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
                    httpClient.getHttpConnectionManager().getParams().setSoTimeout(30000);

                    org.apache.commons.httpclient.methods.PostMethod httpPost = new org.apache.commons.httpclient.methods.PostMethod(url);

                    httpPost.setRequestHeader("Keep-alive", "false");
                    httpPost.setRequestHeader("Connection", "close");
                    httpPost.setRequestHeader("Content-Type", "application/json; charset=UTF-8");
                    httpPost.setRequestBody(pJsonBody.toString());

                    int result = httpClient.executeMethod(httpPost);
                    if (result == HttpStatus.SC_OK || result == HttpStatus.SC_NO_CONTENT) {
                        responseData = "success";
                        // unbinding requests reset the registration time to 0
                        long lRegTime = 0;
                        // Unbind URLs carry "binding=false" and store time 0; any other successful
                        // post stores the current epoch time in seconds.
                        if (!url.contains("binding=false"))
                            lRegTime = System.currentTimeMillis() / 1000;

                        UpdateRegTime(lRegTime);
                    } else {
                        // On any other status the connection is released so that it is not kept
                        // open.
                        httpClient.getHttpConnectionManager().closeIdleConnections(0);
                        httpPost.releaseConnection();
                    }
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }

            Tools.Log_2.Print(2, "HTTP Post : " + ((responseData.length() > 0) ? "SUCCESS" : "FAIL") + " --> " + url);
            return responseData;
        }

        /**
         * Counts as available only when the active network reports itself connected; a null
         * context or any exception gives false.
         */
        private boolean isNetworkAvailable() {
            try {

                if (context == null)
                    return false;

                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
                    return true;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }

            return false;
        }
    }


    /**
     * Each instance carries one request: the request method fills url and pJsonBody and then
     * starts the thread. Because a Thread can be started only once, a second request on the same
     * instance throws, and the catch logs it, so callers create a new instance per request.
     */
    private static class ThreadTPNS extends Thread {

        private Context context = null;

        private String url = "";
        private JSONObject pJsonBody = null;

        public ThreadTPNS(Context context) {
            this.context = context;
        }

        /**
         * Unlike UpdateDevice, the arguments are not checked for emptiness; the map entry uses the
         * key "uuid" and binding is false.
         */
        public void RemoveDevice(String udid, String appId, String gcmToken, String uid) {

            try {

                url = _ServerURL + "/binddevice?binding=false";

                pJsonBody = new JSONObject();
                JSONArray pJsonMaps = new JSONArray();

                JSONObject pJsonMap = new JSONObject();
                pJsonMap.put("uuid", uid);
                pJsonMaps.put(pJsonMap);

                pJsonBody = new JSONObject();
                pJsonBody.put("udid", udid);
                pJsonBody.put("appid", appId);
                pJsonBody.put("token", gcmToken);
                pJsonBody.put("binding", false);
                pJsonBody.put("map", pJsonMaps);
                pJsonBody.put("os", "android");

                //log
                Tools.Log_2.Print(2, "RemoveDevice to GCMServer : " + url);

                start();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
        }

        public void UpdateDevice(String udid, String appId, String gcmToken, String uid, int interval) {
            try {

                // Any empty argument returns without starting the thread, so for example a device
                // with no UDID sends nothing.
                if (udid.length() <= 0 || appId.length() <= 0 || gcmToken.length() <= 0 || uid.length() <= 0) return;

                // Because the URL has no "binding=false", a successful bind stores the current
                // time as the registration time.
                url = _ServerURL + "/binddevice?";

                JSONArray pJsonMaps = new JSONArray();

                JSONObject pJsonMap = new JSONObject();
                pJsonMap.put("uid", uid);
                pJsonMap.put("interval", interval);

                pJsonMaps.put(pJsonMap);

                pJsonBody = new JSONObject();
                pJsonBody.put("udid", udid);
                pJsonBody.put("appid", appId);
                pJsonBody.put("token", gcmToken);
                pJsonBody.put("binding", true);

                pJsonBody.put("map", pJsonMaps);
                pJsonBody.put("os", "android");

                //log
                Tools.Log_2.Print(2, "UpdateDevices to GCMServer : " + url);

                start();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
        }

        /**
         * Fields set before start() are visible here because Thread.start orders them before run.
         */
        @Override
        public void run() {
            try {

                if (context == null || pJsonBody == null)
                    return;

                // Runs exactly one attempt; an empty result continues past the loop to the failure
                // log.
                for (int i = 0; i < 1; i++) {
                    HttpTool httpTool = new HttpTool(context);
                    String result = httpTool.post(url, pJsonBody);
                    if (result == null || result.length() <= 0) {
                        continue;
                    }

                    Tools.Log_2.Print(3, "TPNS call API success : method type --> " + url);
                    return;
                }

            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }

            Tools.Log_2.Print(3, "TPNS call API FAIL : method type --> " + url);

        }
    }

    /**
     * Delivered intents are dropped; the service is only kept in the foreground.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    }

    @Override
    public void onCreate() {

        try {
            super.onCreate();
            // A channel is needed on API 26 and later for the foreground notification;
            // IMPORTANCE_NONE keeps it from alerting the user.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "MarsPushMsg";
                String channelName = "MarsPushMsg";
                NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
                NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(chan);
            }

            Intent nintent = new Intent(this, mainClass);
            PendingIntent contentIntent =
                    PendingIntent.getActivity(this, 0, nintent, PendingIntent.FLAG_NO_CREATE);
            Notification noti = new NotificationCompat.Builder(this, "MarsPushMsg")
                    .setContentIntent(contentIntent).build();

            // Must run after a startForegroundService start, as in GCMReceive; id 1 is the fixed
            // notification id.
            startForeground(1, noti);
            Tools.Log_2.Print(2, "IOTCGCMService Create");

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }
}
