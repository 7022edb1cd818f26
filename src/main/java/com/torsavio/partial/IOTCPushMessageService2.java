/*
 * Keeps one push-messaging registration in static fields (token, sender id, package name, device
 * UDID, last registration and push times), mirrors it into the app's private shared preferences,
 * and reports it to a push server over HTTP. The public static entry points fill the fields,
 * persist them through saveRegistration, then start ThreadTPNS workers; each worker builds a query
 * string or JSON body and calls HttpTool up to three times. HttpTool broadcasts every reply it
 * gets under the _ServiceName action. _Parent must be set first: until then, preference writes are
 * dropped, and reads and UDID lookups return "". As a FirebaseMessagingService instance, the class
 * also runs as a foreground service with a silent notification.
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
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torsavio.cloud.Tools;

import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Apart from the constructor and onCreate, every member is static, so registration state is shared
 * by all callers and threads for the life of the process.
 */
public class IOTCPushMessageService2 extends FirebaseMessagingService {
    /**
     * Set by ReadProperies only when given non-null, and overwritten by both Registry methods.
     */
    public static Context _Parent = null;

    /**
     * Seconds since the epoch as a decimal string, set on each token registration attempt; it
     * becomes "0" when all three attempts fail.
     */
    public static String _PrevRegTime 	= "";
    public static String _SenderID 		= "";
    public static String _GCMToken 		= "";
    public static String _PackageName 	= "";
    public static String _DeviceInfoFileName = "";
    public static String _UDID = "";
    public static String _LastPushTime = "";
    public static String _ServiceName = "Acme_IOTCServers";	//broadcast action for server results
    /**
     * GET calls append a query beginning with "?cmd=" to this base; the sync POST sends its body
     * to it unchanged.
     */
    public static String _ServerURL = "https://p2pserver1.acme.example:8888/tpns/apns.php";

    /**
     * The keys below live in a preferences file named after the app package; saveRegistration
     * writes the first six, and UpdateLastPushTime writes the last.
     */
    private static final String prevRegTimeKey 	= "IOTC_REG_PREVREGTIME";
    private static final String gcmIdKey 		= "IOTC_REG_GCMID";
    private static final String senderIdKey 	= "IOTC_REG_SENDERID";
    private static final String packageKey 	    = "IOTC_REG_PACKAGE";
    private static final String udidKey 	    = "IOTC_REG_TUTKDEVIMEI";
    private static final String devInfoFileKey 	= "IOTC_REG_DEVINFOFILE";
    private static final String lastPushTimeKey = "PUSH_MSG_LASTPUSHTIME";

    private static PowerManager.WakeLock wakeLock = null;
    /**
     * Activity class used for the foreground notification's content intent; only the two-argument
     * constructor sets it.
     */
    private static Class<?> mainClass = null;
    private static final Object lock = IOTCPushMessageService.class;

    /**
     * Reads the stored value, not _LastPushTime, so the time is still there after a restart;
     * returns "" when _Parent is null or on error.
     */
    public static String GetLastPushTime(){
        try {
            return readPreference(lastPushTimeKey);
        } catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return "";
    }

    /**
     * One-shot worker for a single server call, chosen by methodType; every call uses the same
     * pattern of up to three tries that leaves httpResult "" when none succeeds.
     */
    public static class ThreadTPNS extends Thread {
        private Context context	= null;
        /**
         * Must be one of the four reg_ constants below; any other value matches no case, so
         * httpResult stays "" and the failure log line fires.
         */
        private int methodType = 0;
        /**
         * Used only in the mapping and unmapping query strings.
         */
        private int interval   = 0;
        /**
         * Device uid for the mapping calls; the sync case sends it as the JSON "udid" field.
         */
        private String uid     = "";

        public static final int reg_RegistryGCMToken 	= 0;
        public static final int reg_UnRegistryDevice	= 1;
        public static final int reg_RegistryDevice		= 2;
        public static final int reg_SyncRegistryDevice	= 3;
        public ThreadTPNS (Context context, String uid, int interval, int methodType) {
            this.context	= context;
            this.methodType = methodType;
            this.interval   = interval;
            this.uid = uid;
        }

        @Override
        public void run() {
            String httpResult = "";
            try {
                // With no context, nothing can be read or sent, so the thread ends without
                // logging.
                if (context == null) return;

                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Slot 0 holds the app version, slot 2 the device UDID, slot 3 the OS release, and
                // slot 4 the model.
                String clientInfo[] = new String[5];
                clientInfo[0] = DatabaseManagerV1.get_appver(context);
                clientInfo[2] = deviceUdid();
                clientInfo[3] = android.os.Build.VERSION.RELEASE;
                // Spaces are encoded so the model fits in the query string, e.g. "Pixel 7" becomes
                // "Pixel%207".
                clientInfo[4] = android.os.Build.MODEL.replace(" ", "%20");
                String language = Locale.getDefault().getLanguage();
                String reg_api="";
                int x;
                switch (methodType) {
                    case reg_RegistryDevice:
                        reg_api="?cmd=reg_mapping&appid="+_PackageName+"&uid="+uid+"&udid="+clientInfo[2]+"&os=android&interval="+interval;
                        // Stops early when the body contains "success" or "updated" in any case;
                        // e.g. replies "", "error", "Success" break at x=2 and keep "Success",
                        // while three misses leave x at 3.
                        for (x=0; x<3; x++){
                            httpResult = new HttpTool(context).httpGet(_ServerURL+reg_api);
                            if (httpResult.length()>0 &&
                                    (httpResult.toLowerCase().contains("success") ||
                                     httpResult.toLowerCase().contains("updated"))){
                                Tools.Log_2.Print(2, "IOTCPushMessageService Mapping : Success");
                                break;
                            }
                        }
                        if (x >= 3) httpResult = "";	//every attempt failed
                        break;

                    case reg_UnRegistryDevice:
                        reg_api="?cmd=unreg_mapping&appid="+_PackageName+"&uid="+uid+"&udid="+clientInfo[2]+"&os=android&interval="+interval;
                        for (x=0; x<3; x++){
                            httpResult = new HttpTool(context).httpGet(_ServerURL+reg_api);
                            if (httpResult.length()>0 &&
                                    (httpResult.toLowerCase().contains("success") ||
                                            httpResult.toLowerCase().contains("updated"))){
                                Tools.Log_2.Print(2, "IOTCPushMessageService UnRegistryDevice : Success");
                                break;
                            }
                        }
                        if (x >= 3) httpResult = "";	//every attempt failed
                        break;

                    // The query is rebuilt on every try, and a body containing "login" also counts
                    // as success here.
                    case reg_RegistryGCMToken:
                        for (x=0; x<3; x++){
                            reg_api = "?cmd=reg_client&token="+_GCMToken+"&appid="+_PackageName+"&dev=0&udid="+clientInfo[2]+"&os=android&lang="+language+"&osver="+clientInfo[3]+"&appver="+clientInfo[0]+"&model="+clientInfo[4];
                            httpResult = new HttpTool(context).httpGet(_ServerURL+reg_api);
                            // The registration time is stored before the reply is checked, so
                            // every attempt is stamped; milliseconds are divided down, e.g.
                            // 12,345,678 ms is stored as "12345".
                            UpdateRegTime(System.currentTimeMillis()/1000);
                            if (httpResult.length()>0 &&
                                    (httpResult.toLowerCase().contains("success") ||
                                     httpResult.toLowerCase().contains("login"))){
                                Tools.Log_2.Print(2, "IOTCPushMessageService RegistryGCMToken : Success");
                                break;
                            }
                        }
                        if (x >= 3) httpResult = "";	//every attempt failed

                        // On total failure the stored time becomes "0" and the in-memory token is
                        // cleared, which makes RegGCMToken, RemoveDevice and UpdateDevice do
                        // nothing until a new token is supplied.
                        if (httpResult.length() <= 0) {
                            UpdateRegTime(0);
                            _GCMToken = "";
                            // savePreference skips empty values, so the stored token key keeps its
                            // earlier value while prevRegTime is written as "0".
                            saveRegistration();
                            Tools.Log_2.Print(2, "IOTCPushMessageService RegistryGCMToken : Fail");
                        }
                        break;
                    case reg_SyncRegistryDevice:
                        // JSONObject.put can throw JSONException; the outer catch handles it, and
                        // no request is sent.
                        JSONObject jo = new JSONObject();
                        jo.put("cmd", "sync");
                        jo.put("udid", uid);
                        jo.put("token", _GCMToken);
                        jo.put("appid", _PackageName);
                        jo.put("os", "android");

                        reg_api = _ServerURL;
                        for (x=0; x<3; x++) {
                            // A fresh StringEntity is built for each try from the same JSON text.
                            httpResult = new HttpTool(context).httpPost(reg_api, new StringEntity(jo.toString()));
                            if (httpResult.length()>0 &&
                                (httpResult.toLowerCase().contains("success")||
                                 httpResult.toLowerCase().contains("updated"))){
                                break;
                            }
                        }
                        if (x >= 3) httpResult = "";	//every attempt failed
                        break;
                }

                // A single failure line is logged at level 3 for every method type, including
                // unknown ones.
                if (httpResult.length() <= 0) Tools.Log_2.Print(3, "TPNS call API FAIL : method type --> "+methodType);
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
        }
    }

    /**
     * Each request creates its own Apache client and shuts it down afterwards; the result is ""
     * when the URL is null, there is no network, or anything throws.
     */
    private static class HttpTool{
        private Context context = null;

        public HttpTool(Context context){
            this.context = context;
        }

        private String httpGet(String strUrl){
            String result = "";
            try {
                if (strUrl != null) {
                    // Checking first means an offline call returns at once, so the three tries in
                    // ThreadTPNS all fail immediately, with no waiting between them.
                    if (!isNetworkAvailable()) return result;

                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    HttpGet getMethod = new HttpGet(strUrl);
                    getMethod.addHeader("Content-Type", "application/x-www-form-urlencoded");
                    // BasicResponseHandler returns the body for 2xx replies and throws for status
                    // 300 or higher; the catch below then leaves result as "".
                    String response = httpclient.execute(getMethod, new BasicResponseHandler());
                    if (response != null) {
                        result = response;
                        // The raw body goes out as the "result" extra on every reply, including
                        // replies the caller then treats as failure.
                        Intent intent = new Intent(_ServiceName);
                        intent.putExtra("result", response);
                        context.sendBroadcast(intent);
                    }
                    httpclient.getConnectionManager().shutdown();
                    Tools.Log_2.Print(2, "Http Get : "+((response != null)?"SUCCESS":"FAIL")+" --> " + strUrl);
                    Tools.Log_2.Print(0, "Http Get result : "+result.trim());
                }
            } catch (Exception ex){
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }

            return result;
        }

        /**
         * Same flow as httpGet, but the given entity is sent as the request body.
         */
        private String httpPost(String strUrl, StringEntity body){
            String result = "";
            try {
                if (strUrl != null) {
                    if (!isNetworkAvailable()) return result;

                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    HttpPost postMethod = new HttpPost(strUrl);
                    postMethod.addHeader("Content-Type", "application/x-www-form-urlencoded");
                    postMethod.setEntity(body);
                    String response = httpclient.execute(postMethod, new BasicResponseHandler());
                    if (response != null) {
                        result = response;
                        Intent intent = new Intent(_ServiceName);
                        intent.putExtra("result", response);
                        context.sendBroadcast(intent);
                    }

                    httpclient.getConnectionManager().shutdown();
                    Tools.Log_2.Print(2, "Http Post : "+((response != null)?"SUCCESS":"FAIL")+" --> " + strUrl);
                    Tools.Log_2.Print(0, "Http Post result : "+result.trim());
                }
            } catch (Exception ex){
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }

            return result;
        }

        /**
         * Returns true only when an active network exists and reports itself connected; no context
         * or any exception gives false.
         */
        private boolean isNetworkAvailable() {
            try {
                if(context == null) return false;

                ConnectivityManager mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = mgr.getActiveNetworkInfo();
                if(info != null && info.isConnected()) return true;
            }
            catch (Exception ex) { Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass()); }

            return false;
        }
    }

    public static void onCustomMessage(RemoteMessage remoteMessage) {
    }

    public static void onCustomMessage(Intent intent) {    }

    /**
     * A non-empty name is kept; otherwise the anonymous object's enclosing class, this class,
     * supplies its fully qualified name.
     */
    private static void initServiceName(){
        try {
            if (_ServiceName != null && _ServiceName.length() > 0){}
            else _ServiceName = new Object() {}.getClass().getEnclosingClass().getName();
        } catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * Empty fields are skipped by savePreference, so they keep whatever value was stored before.
     */
    private static void saveRegistration(){
        try {
            savePreference(prevRegTimeKey,  _PrevRegTime);
            savePreference(senderIdKey,     _SenderID);
            savePreference(gcmIdKey, 	    _GCMToken);
            savePreference(packageKey, 	    _PackageName);
            savePreference(devInfoFileKey, _DeviceInfoFileName);
            savePreference(udidKey,          _UDID);

        } catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * Once the token, sender id, package and UDID are all non-empty in memory, this returns before
     * touching preferences, so storage is read at most until a registration fills them.
     */
    public static void ReadProperies(Context parent){
        try {
            initServiceName();

            if (parent != null) _Parent = parent;
            if (_GCMToken.length() > 0 && _SenderID.length() > 0 && _PackageName.length() > 0 && _UDID.length() > 0) return;

            _PrevRegTime = readPreference(prevRegTimeKey);
            _SenderID = readPreference(senderIdKey);
            _GCMToken = readPreference(gcmIdKey);
            _PackageName = readPreference(packageKey);
            _DeviceInfoFileName = readPreference(devInfoFileKey);
            _UDID = readPreference(udidKey);

            // A live lookup fills a missing UDID; it is not saved here.
            if (_UDID.length() <= 0) _UDID = deviceUdid();

            Tools.Log_2.Print(2, "------------------------------------------------------------------------");
            Tools.Log_2.Print(2, _ServiceName+" read GCM token : "+_GCMToken);
            Tools.Log_2.Print(2, _ServiceName+" read Sender ID : "+_SenderID);
            Tools.Log_2.Print(2, _ServiceName+" read Package : "+_PackageName);
            Tools.Log_2.Print(0, _ServiceName+" read UDID token : "+_UDID);
            Tools.Log_2.Print(0, _ServiceName+" read DeviceInfoFileName : "+_DeviceInfoFileName);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * Needs _Parent; it returns "" when _Parent is null or when the lookup throws.
     */
    private static String deviceUdid() {
        try {
            if(_Parent == null) return "";

            return Tools.GetDeviceUDID(_Parent);
        } catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        return "";
    }

    /**
     * _Parent is assigned before deviceUdid and saveRegistration because both depend on it;
     * returns true once state is saved and the thread started, not when the server accepts it.
     */
    public static boolean RegistryGCM(Context parent, String sederID, String gcmID, String packageName, String deviceInfoFileName){
        try {
            initServiceName();

            if(_ServiceName.length() > 0)	{
                _Parent = parent;
                _SenderID = sederID;
                _GCMToken = gcmID;
                _PackageName = packageName;
                _DeviceInfoFileName = deviceInfoFileName;
                _UDID = deviceUdid();

                saveRegistration();
                RegGCMToken();

                Tools.Log_2.Print(2, _ServiceName+" get new GCM token : "+gcmID);
                return true;
            }
        } catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        return false;
    }

    /**
     * Unlike RegistryGCM, this keeps an existing UDID. The empty file name is not written, so the
     * stored one remains. The token and mapping threads run concurrently, so the mapping may reach
     * the server before the token registration.
     */
    public static boolean RegistryGCMByUUID(Context parent, String sederID, String gcmID, String packageName, String myUUID, int interval){
        try {
            initServiceName();

            if(_ServiceName.length() > 0)	{
                _Parent = parent;
                _SenderID = sederID;
                _GCMToken = gcmID;
                _PackageName = packageName;
                _DeviceInfoFileName = "";
                if (_UDID.length() <= 0) _UDID = deviceUdid();

                saveRegistration();
                RegGCMToken();
                UpdateDevice(myUUID, interval);

                Tools.Log_2.Print(2, _ServiceName+" registry GCM token : "+gcmID);
                return true;
            }
        } catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        return false;
    }

    /**
     * Needs a non-empty token and UDID; the empty uid and zero interval are not used by the token
     * case.
     */
    public static void RegGCMToken(){
        try {
            if (_GCMToken.length() > 0 && _UDID.length() > 0) {
                ThreadTPNS ttpns = new ThreadTPNS(_Parent, "", 0, ThreadTPNS.reg_RegistryGCMToken);
                ttpns.start();
            }
        } catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * Same guard as RegGCMToken; the uid names the device mapping to remove on the server.
     */
    public static void RemoveDevice(String uid){
        try {
            if (_GCMToken.length() > 0 && _UDID.length() > 0) {
                ThreadTPNS ttpns = new ThreadTPNS(_Parent, uid, 0, ThreadTPNS.reg_UnRegistryDevice);
                ttpns.start();
            }
        } catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * Starts a mapping registration; the server accepts "success" or "updated" as a result.
     */
    public static void UpdateDevice(String myUUID, int interval){
        try {
            if (_GCMToken.length() > 0 && _UDID.length() > 0) {
                ThreadTPNS ttpns = new ThreadTPNS(_Parent, myUUID, interval, ThreadTPNS.reg_RegistryDevice);
                ttpns.start();
            }
        } catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * Stores the timestamp as a decimal string; any value, including 0, is non-empty and is
     * therefore written.
     */
    public static void UpdateLastPushTime(long timeStamp) {
        try {
            _LastPushTime = String.valueOf(timeStamp);
            savePreference(lastPushTimeKey, _LastPushTime);
        } catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * Called by ThreadTPNS with seconds, or with 0 after a failed registration, which is stored as
     * "0".
     */
    public static void UpdateRegTime(long timeStamp) {
        try {
            _PrevRegTime = timeStamp+"";
            savePreference(prevRegTimeKey, _PrevRegTime);
        } catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    private static void setServerUrl(String serverURL) {
        try {
            _ServerURL = serverURL;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    //region : preference methods...
    private static void savePreference(String key, String value) {
        // Writes one string into the package-named preferences file; commit writes synchronously
        // before returning.
        try {
            // Without a context, the write is dropped silently.
            if (_Parent == null) return;
            // Empty keys or values are never written, so this method cannot clear a stored field.
            if (key.length() <= 0 || value.length() <= 0) return;

            SharedPreferences.Editor prefs = _Parent.getSharedPreferences(_Parent.getPackageName(), Context.MODE_PRIVATE).edit();
            prefs.putString(key, value);
            prefs.commit();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * Returns "" with no context or on error, null for an empty key, and otherwise the stored
     * string or "" when it is absent.
     */
    private static String readPreference(String key) {
        try {
            if (_Parent == null) return "";
            if (key.length() <= 0) return null;

            SharedPreferences prefs = _Parent.getSharedPreferences(_Parent.getPackageName(), Context.MODE_PRIVATE);
            String value = prefs.getString(key, "");
            if (value.length() >= 0) return value;
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        return "";
    }
    //endregion

    //region : foreground service operation...
    public IOTCPushMessageService2(String ServiceName, Class<?> mainActivity) {
        // These are shared statics, so the last constructed instance sets the broadcast action and
        // notification activity for all static calls.
        try {
            _ServiceName = ServiceName;
            mainClass = mainActivity;
            initServiceName();
        } catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * On API 26 and higher, a channel with IMPORTANCE_NONE must exist before a notification can
     * use it; that importance keeps the notification from showing.
     */
    @Override
    public void onCreate() {
        try {
            super.onCreate();

            String CHANNEL_ID = "AcmePushMsg";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        CHANNEL_ID,
                        NotificationManager.IMPORTANCE_NONE);

                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);
            }

            Intent notificationIntent = new Intent(this, mainClass);
            // FLAG_NO_CREATE only returns an existing matching PendingIntent and never creates
            // one, so the content intent can be null.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_NO_CREATE);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentIntent(pendingIntent)
                    .build();

            // startForeground needs a non-zero id; 1 identifies this service's notification.
            startForeground(1, notification);

            Tools.Log_2.Print(2, "IOTCGCMService Create");
        } catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }
    //endregion
}
