/*
 * Keeps one process-wide push registration in static fields and mirrors it to SharedPreferences
 * named after the service name. The registration holds the token, package, device-info file name
 * and last registration time. RegistryJPush and RegistryJPushByUUID store a new token, persist it,
 * then call RegJPushToken, which binds either one given device UID or every record in
 * DatabaseManager. Each bind or unbind gets its own ThreadTPNS, which posts a JSON body in the
 * background through HttpTool; a 200 or 204 reply writes the time back through UpdateRegTime.
 * _Parent must be set first, by ReadProperies or a registry call, because preference access and
 * network checks return early without it.
 */
package com.torsavio.partial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;
import com.torsavio.cloud.Tools;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

public class JPushMessageService {
    public static Context _Parent = null;
    /**
     * Base address that ThreadTPNS reads when it builds a request; "/binddevice?" or
     * "/unbinddevice?" is appended to it.
     */
    public static String _ServerURL = "https://pushmsg.cloudvendor.example:8888/tpns";
    public static String _JPushToken = "";
    public static String _ServiceName = "";
    public static String _PackageName = "";
    public static String _DeviceInfoFileName = "";
    /**
     * Holds Unix seconds as a decimal string; it stays "" until read from preferences or set by
     * UpdateRegTime.
     */
    public static String _PrevRegTime = "";         //前次註冊完成的時間

    private static final String KEY_PREV_REG_TIME = "MARS_REG_PREVREGTIME";  //前次註冊完成的時間
    private static final String KEY_JPUSH_TOKEN = "MARS_REG_JPUSHID";
    private static final String KEY_SENDER_ID = "MARS_REG_SENDERID";
    private static final String KEY_PACKAGE = "MARS_REG_PACKAGE";
    private static final String KEY_DEVICE_INFO_FILE = "MARS_REG_DEVINFOFILE";
    private final static Object lock = MarsPushMessageService.class;
    private static Class<?> serviceClass;
    private static boolean initialized = false;
    private static PowerManager.WakeLock wakeLock;

    /**
     * Only writes static fields, so every instance shares them, and a later construction replaces
     * the values for the whole process; an empty or null serviceName is replaced by the class name
     * through resolveServiceName.
     */
    public JPushMessageService(String serviceName, Class<?> jPushServiceClass) {
        try {
            _ServiceName = serviceName;
            serviceClass = jPushServiceClass;
            resolveServiceName();  //取出目前服務名稱
        }
        catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Returns "" when context is non-null and Init reports the flag as set, and null for a null
     * context or an exception; the token itself is never returned here.
     */
    public static String GetToken(Context context) {
        try {
            if ( context != null) {
                if ( Init(context) ) return "";
            }
        }
        catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            return null;
        }
        return null;
    }

    //初始化
    public static boolean Init(Context context) {
        try {
            if (context != null) {
                if (!initialized) {
                    initialized = true;
                    Tools.Log_2.Print(2, "JPush Init : " + initialized);
                }
            }
        }
        catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return initialized;
    }

    //讀取Properties設定
    public static void ReadProperies(Context context) {
        try {
            // _Parent must be assigned before readPref runs, since readPref returns "" without a
            // context.
            _Parent = context;
            resolveServiceName();  //取出目前服務名稱

            //_JPushToken 有值，且 _PackageName 也有值，就不需要透過Properties 取出了
            if (_JPushToken.length() > 0 && _PackageName.length() > 0) {
                return;
            }
            _PrevRegTime = readPref(KEY_PREV_REG_TIME);     //前次註冊完成的時間
            _JPushToken = readPref(KEY_JPUSH_TOKEN);        //JPush ID
            _PackageName = readPref(KEY_PACKAGE);
            _DeviceInfoFileName = readPref(KEY_DEVICE_INFO_FILE);

            Tools.Log_2.Print(2, "------------------------------------------------------------------------");
            Tools.Log_2.Print(2, _ServiceName + " read JPush token : " + _JPushToken);
            Tools.Log_2.Print(2, _ServiceName + " read Package : " + _PackageName);
            Tools.Log_2.Print(0, _ServiceName + " read DeviceInfoFileName : " + _DeviceInfoFileName);
        }
        catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    //註冊JPush Token
    public static void RegJPushToken(String packageName, String deviceUID, int tpnsInterval) {
        try {
            //沒有JPush Token資料，就不執行
            if (_JPushToken.length() <= 0) {
                return;
            }
            //如果沒有的話，就呼叫讀取資料裝置資訊
            if (deviceUID == null && DatabaseManager.DataCount() < 0) {
                DatabaseManager.LoadData(_DeviceInfoFileName);
            }

            if ( deviceUID == null) {
                for(int i = 0; i < DatabaseManager.DataCount(); i ++) {
                    DeviceInfo device = (DeviceInfo)DatabaseManager.Get(i);
                    // A fresh ThreadTPNS is needed for every device because each instance starts
                    // itself and a Thread can be started only once.
                    new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), packageName, _JPushToken, device.UID, device.TpnsInterval);
                }
            }
            else {
                new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), packageName, _JPushToken, deviceUID, tpnsInterval);
            }
        }
        catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Order matters: _Parent must be set before saveRegistration, because writePref skips
     * everything without a context, and _JPushToken must be set before RegJPushToken, which exits
     * on an empty token. It then binds every device listed through the device-info file.
     */
    public static boolean RegistryJPush(Context context, String jPushToken, String packageName, String deviceInfoFileName) {
        try {
            resolveServiceName();    //補抓服務名稱
            // resolveServiceName normally fills this from the class name, so the check fails only
            // if that lookup threw.
            if (_ServiceName.length() > 0) {
                Init(context);
                _Parent = context;
                _JPushToken = jPushToken;
                _PackageName = packageName;
                _DeviceInfoFileName = deviceInfoFileName;
                saveRegistration();
                RegJPushToken(packageName, null, 0);
                Tools.Log_2.Print(2, _ServiceName + "  registry JPush token : " + jPushToken);
                return true;
            }
        }
        catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return false;
    }

    /**
     * Binds a single device by uuid with the given interval. The file name is cleared in memory,
     * but writePref skips empty values, so the previously stored file name stays in preferences.
     */
    public static boolean RegistryJPushByUUID(Context context, String jPushToken, String packageName, String uuid, int tpnsInterval) {
        try {
            resolveServiceName();    //補抓服務名稱
            if (_ServiceName.length() > 0) {
                Init(context);
                _Parent = context;
                _JPushToken = jPushToken;

                _PackageName = packageName;
                _DeviceInfoFileName = "";

                saveRegistration(); //儲存註冊資料
                RegJPushToken(packageName, uuid, tpnsInterval);
                Tools.Log_2.Print(2, _ServiceName + " registry Jiguang token : " + jPushToken);
                return true;
            }
        }
        catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return false;
    }

    /**
     * Sends no interval; the device UDID and server address are taken from the current static
     * state when the request is built.
     */
    public static void RemoveDevice(String packageName, String deviceUID) {
        try {
            //沒有JPush Token資料，就不執行
            if (_JPushToken.length() <= 0) {
                return;
            }
            new ThreadTPNS(_Parent).RemoveDevice(Tools.GetDeviceUDID(_Parent), packageName, _JPushToken, deviceUID);
        }
        catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Affects only requests built after this call, since ThreadTPNS concatenates _ServerURL when
     * RemoveDevice or UpdateDevice is called.
     */
    public static void SetServerURL(String serverURL) {
        try {
            _ServerURL = serverURL;
        }
        catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    public static void UpdateDevice(String packageName, String deviceUID, int tpnsInterval) {
        try {
            //沒有JPush Token資料，就不執行
            if (_JPushToken.length() <= 0) {
                return;
            }
            new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), packageName, _JPushToken, deviceUID, tpnsInterval);
        }
        catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    public static void UpdateRegTime(long time) {
        try {
            // Stored as a decimal string of seconds; HttpTool passes 0 after an unbind, and "0" is
            // non-empty, so writePref still saves it.
            _PrevRegTime = time + "";
            writePref(KEY_PREV_REG_TIME, _PrevRegTime);
        }
        catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Reads from a private preferences file named by _ServiceName, so a different service name
     * reads a different file. Returns "" without a context, null for an empty key, and "" when the
     * key is absent.
     */
    private static String readPref(String key) {
        try {
            if (_Parent == null) return "";  //Context is null
            if (key.length() <= 0) {
                return null;
            }
            SharedPreferences prefs = _Parent.getSharedPreferences(_ServiceName, Context.MODE_PRIVATE);

            String value = prefs.getString(key, "");
            if (value.length() < 0) value = "";  //無任何值
            return value;
        }
        catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return "";
    }

    private static void resolveServiceName() {
        // Falls back to the enclosing class name when no service name is set
        try {
            if (_ServiceName == null || _ServiceName.length() <= 0) {
                // The anonymous class is enclosed by JPushMessageService, so the fallback is that
                // class's fully qualified name.
                _ServiceName = new Object(){}.getClass().getEnclosingClass().getName();
            }
        }
        catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    private static void writePref(String key, String value) {
        try {
            if (_Parent == null) return;  //Context is null
            // Empty values are never written, so clearing a field in memory leaves the old stored
            // value in place.
            if (key.length() <= 0 || value.length() <= 0) return;  //沒有值，直接離開

            SharedPreferences prefs = _Parent.getSharedPreferences(_ServiceName, Context.MODE_PRIVATE);
            Editor edit = prefs.edit();
            edit.putString(key, value);
            // commit writes synchronously on the calling thread, which includes the ThreadTPNS
            // worker when it goes through UpdateRegTime.
            edit.commit();
        }
        catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    private static void saveRegistration() {
        try {
            // Each writePref call opens the preferences and commits on its own, so four separate
            // writes happen here.
            writePref(KEY_PREV_REG_TIME, _PrevRegTime); //註冊最後成功的時間
            writePref(KEY_JPUSH_TOKEN, _JPushToken);    //JPush ID
            writePref(KEY_PACKAGE, _PackageName);       //Package Name
            writePref(KEY_DEVICE_INFO_FILE, _DeviceInfoFileName);
        }
        catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Single-use worker: RemoveDevice or UpdateDevice fills url and payload and then calls start,
     * and run posts them. Calling a second setup method on the same instance would start the
     * thread twice, which Thread does not allow.
     */
    private static class ThreadTPNS extends Thread {
        private Context context = null;
        private String url = "";
        private JSONObject payload = null;

        public ThreadTPNS(Context context) {
            this.context = context;
        }

        public void RemoveDevice(String udid, String appid, String jpushid, String uuid) {
            try {
                url = _ServerURL + "/unbinddevice?";
                payload = new JSONObject();
                payload.put("udid", udid);
                payload.put("appid", appid);
                payload.put("token", jpushid);
                payload.put("uuid", uuid);
                payload.put("os","jpush");

                Tools.Log_2.Print(2, "RemoveDevice from JPushServer : " + url);
                this.start();
            }
            catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
        }

        public void UpdateDevice(String udid, String appid, String jpushid, String uuid, int tpnsInterval) {
            try {
                // Any empty identifier cancels the request silently without starting the thread; a
                // null one throws inside this try and is only logged.
                if (udid.length() <= 0 || appid.length() <= 0 || jpushid.length() <= 0 || uuid.length() <= 0) {
                    return;
                }

                url = _ServerURL + "/binddevice?";
                payload = new JSONObject();
                payload.put("udid", udid);
                payload.put("appid", appid);
                payload.put("token", jpushid);
                payload.put("uuid", uuid);
                payload.put("interval", tpnsInterval);
                payload.put("os","jpush");

                Tools.Log_2.Print(2, "UpdateDevices to JPushServer : " + url);
                this.start();
            }
            catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
        }

        @Override
        public void run() {
            try {
                // Covers a thread started without either setup method having built a payload.
                if (context == null || payload == null) return;

                // With max = 1 there is a single attempt; an empty or null reply simply ends the
                // thread.
                int i = 0, max = 1;
                for (i = 0; i < max; i++) {
                    HttpTool httpTool = new HttpTool(context);
                    String respone = httpTool.postJson(url, payload);

                    if (respone != null && respone.length() > 0) {
                        Tools.Log_2.Print(2, "TPNS call API Respone : " + respone);
                        return;
                    }
                }
            }
            catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
        }

    }

    private static class HttpTool {
        private Context context = null;

        public HttpTool(Context context) {
            this.context = context;
        }

        /**
         * Returns the response body as text. It returns "" when the URL is null, the network is
         * down, the status is not 200 or 204, or an exception is thrown, and run treats "" as no
         * reply.
         */
        private String postJson(String url, JSONObject jsonObject) {
            String responseText = "";
            if (url != null) {
                try {
                    if ( isNetworkAvailable() ) {
                        HttpClient httpClient = new HttpClient();           //Time out 30s
                        // Connect and read timeouts are both 30000 ms, so a single post can hold
                        // the worker for around 30 s in each phase.
                        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
                        httpClient.getHttpConnectionManager().getParams().setSoTimeout(30000);

                        PostMethod method = new PostMethod(url);
                        method.setRequestHeader("Keep-alive", "false");
                        method.setRequestHeader("Connection", "close");
                        method.setRequestHeader("Content-Type",  "application/json; charset=UTF-8");
                        method.setRequestBody(jsonObject.toString());

                        int retrunStatus = httpClient.executeMethod(method);

                        // On 200 or 204 the stored registration time becomes the current Unix
                        // seconds for a bind, or 0 when the URL contains "unbinddevice". A 204
                        // reply usually has no body, so the returned text can still be "".
                        if (retrunStatus == HttpStatus.SC_OK || retrunStatus == HttpStatus.SC_NO_CONTENT) {
                            byte[] responseBody = method.getResponseBody();
                            if (responseBody != null) {
                                responseText = new String(responseBody,"UTF-8");
                            }
                            //更新成功執行時間
                            JPushMessageService.UpdateRegTime(url.contains("unbinddevice")?0:System.currentTimeMillis()/1000);
                        }
                        else {
                            // On other statuses idle connections are closed and this method's
                            // connection is released before "" is returned.
                            httpClient.getHttpConnectionManager().closeIdleConnections(0);
                            method.releaseConnection();
                        }
                    }
                }
                catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                }
            }
            Tools.Log_2.Print(2, "HTTP Post : " + (responseText.length() > 0?"SUCCESS":"FAIL") + " --> " + url);

            return responseText;
        }

        //Checking network environment
        private boolean isNetworkAvailable() {
            // Gives true only when a context exists and the active network reports connected;
            // otherwise postJson skips the request entirely.
            try {
                if (this.context == null) return false;

                ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) return activeNetwork.isConnected();
            }
            catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
            return false;
        }

    }

    //Custom message push callback
    public static void onCustomMessage(Intent intent) {
    }

    //Custom message push callback
    public static void onCustomMessage(RemoteMessage message) {
    }

    public void onCreate() {
    }
}
