/*
 * Static helpers for push on Android: starting or binding a registration service, asking a push
 * server to send to one UUID, and posting system notifications. Each notification builder follows
 * the same steps. It picks or keeps a notification ID, wraps an activity intent carrying extras
 * into a PendingIntent keyed by that ID, creates channel "notify_1" on Android O and later, then
 * posts through NotificationManager. Calls share only that channel, the static server URL and
 * instance; each failure is logged and swallowed.
 */
package com.torsavio.partial;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.torsavio.cloud.Tools;

import java.net.URLEncoder;
import java.util.Random;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

public class PushMessage {

    /**
     * Only the private constructor sets this; BindGCMService reads its class on Android O and
     * later.
     */
    private static PushMessage instance = null;
    public static String _ServerURL = "https://pushmsg.vendor.example/api"; //push message server URL
    private PushMessage() {
        instance = this;
    }

    /**
     * Records the bound service's binder and component name, and clears both on disconnect.
     */
    private static class GCMServiceConnection implements ServiceConnection {
        private Context context = null;

        public String _ServiceName  = "";
        public IBinder _ServiceBinder = null;

        public GCMServiceConnection(Context context) {
            this.context = context;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                _ServiceName = className.getPackageName() + "." + className.getClassName();
                _ServiceBinder = service;
                Tools.Log_2.Print(2, "ServiceConnected : " + _ServiceName);
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }

        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // After a disconnect, readers see an empty name and a null binder until the next
            // connect.
            Tools.Log_2.Print(2, "ServiceDisconnected : " + _ServiceName);
            _ServiceName = "";
            _ServiceBinder = null;
        }
    }

    /**
     * On Android O and later, starts the service as a foreground service. Earlier versions bind to
     * and start whatever handles the REGISTER action in sPackageName, and BIND_AUTO_CREATE creates
     * that service if needed. The return value is always "".
     */
    public static String BindGCMService(final Context context, final String sPackageName) {
        if (context == null)
            return "";
        try {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(
                        new Intent(context, instance.getClass()));
            }else {
                GCMServiceConnection gcmSC = new GCMServiceConnection(context);

                Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
                // Setting the package makes the service intent explicit, which bindService and
                // startService require from Android 5.0.
                intent.setPackage(sPackageName);
                context.bindService(intent, gcmSC, Context.BIND_AUTO_CREATE);
                context.startService(intent);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return "";
    }

    /**
     * Asks the server to push to one UUID with an empty POST body; returns the response text on
     * 200 or 204, and "" on other statuses or any exception.
     */
    public static String PushMARSMessage(String sUUID, String sGCMID) {
        try {
            HttpClient client = new HttpClient();
            client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
            client.getHttpConnectionManager().getParams().setSoTimeout(30000);

            // The UUID is form-encoded into the query, e.g. "cam 1" becomes "cam+1".
            PostMethod post = new PostMethod(_ServerURL + "/pushmsg?uuid=" + URLEncoder.encode(sUUID, "UTF-8"));
            post.setRequestHeader("Keep-alive", "false");
            post.setRequestHeader("Connection", "close");
            post.setRequestHeader("Content-Type", "application/json; charset=UTF-8");

            int statusCode = client.executeMethod(post);
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT) {
                byte[] responseBody = post.getResponseBody();
                return ((responseBody != null) ? new String(responseBody, "UTF-8") : "");
            } else {
                client.getHttpConnectionManager().closeIdleConnections(0);
                post.releaseConnection();
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }

        return "";
    }

    /**
     * Posts a notification with title, text, small icon, colour and a large icon decoded from
     * iLogo. Tapping it opens clsOpen with the extra dev_uid; when clsOpen is null the
     * notification has no tap action.
     */
    public static void SendNotification_NEW(Context context,
                                        int iNotifyID,
                                        String sTitle,
                                        String sMsg,
                                        int iSmallIcon,
                                        int iColor,
                                        int iLogo,
                                        String sUID,
                                        int iLogin,
                                        Class<? extends Object> clsOpen) {
        if (context == null) {
            return;
        }

        try {
            NotificationManager mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // A non-positive ID is replaced by nextInt(98)+1, i.e. 1 to 98; two such notifications
            // can draw the same number, and the later one then replaces the earlier.
            if (iNotifyID <= 0) {
                iNotifyID = new Random().nextInt(98)+1;
            }

            PendingIntent pIntent = null;
            if (clsOpen != null) {
                Bundle bundle = new Bundle();
                bundle.putString("dev_uid", sUID);

                Intent intent = new Intent(context, clsOpen);
                intent.setAction("notification_cancelled");
                intent.putExtras(bundle);

                // The ID is also the request code, so notifications with different IDs keep
                // separate intents, while FLAG_UPDATE_CURRENT refreshes the extras of an earlier
                // one with the same ID.
                pIntent = PendingIntent.getActivity(context, iNotifyID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            Notification notification = null;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                if (mNotificationMgr != null) {
                    String NOTIFICATION_CHANNEL_ID = "notify_1";
                    // The channel's visible name is the current title; creating an existing
                    // channel ID again updates its name but not its importance, so all these
                    // notifications share one channel.
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, sTitle, NotificationManager.IMPORTANCE_DEFAULT);

                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.canShowBadge();
                    notificationChannel.setShowBadge(true);

                    mNotificationMgr.createNotificationChannel(notificationChannel);
                }

                notification =
                        new Notification.Builder(context, "notify_1")
                                .setContentTitle(sTitle)
                                .setContentText(sMsg)
                                .setBadgeIconType(iLogo)
                                .setSmallIcon(iSmallIcon)
                                .setColor(iColor)
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iLogo))
                                .setContentIntent(pIntent)
                                .build();
            } else {
                // Before O there is no channel, and neither colour nor badge type is set.
                notification =
                        new Notification.Builder(context)
                                .setContentTitle(sTitle)
                                .setContentText(sMsg)
                                .setSmallIcon(iSmallIcon)
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iLogo))
                                .setContentIntent(pIntent)
                                .build();
            }

            if (notification != null && mNotificationMgr != null) {
                mNotificationMgr.notify(iNotifyID, notification);
                Tools.Log_2.Print(2, "SendNotification : " + sTitle);
            }

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Variant without colour or large icon; iSmallIcon serves as both the small icon and the badge
     * type.
     */
    public static void SendNotification(Context context, int iNotifyID, String sTitle, String sMsg,
                                        int iSmallIcon, String sUID, int iLogin, Class<? extends Object> clsOpen) {
        if (context == null) {
            return;
        }

        try {
            NotificationManager mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent pIntent = null;
            if (iNotifyID <= 0) {
                iNotifyID = new Random().nextInt(98)+1;
            }

            if (clsOpen != null) {
                Bundle bundle = new Bundle();
                bundle.putString("dev_uid", sUID);

                Intent intent = new Intent(context, clsOpen);
                intent.setAction("notification_cancelled");
                intent.putExtras(bundle);

                pIntent = PendingIntent.getActivity(context, iNotifyID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            Notification notification = null;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (mNotificationMgr != null) {
                    String NOTIFICATION_CHANNEL_ID = "notify_1";
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, sTitle, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.canShowBadge();
                    notificationChannel.setShowBadge(true);
                    mNotificationMgr.createNotificationChannel(notificationChannel);
                }
                notification =
                        new Notification.Builder(context, "notify_1")
                                .setContentTitle(sTitle)
                                .setContentText(sMsg)
                                .setBadgeIconType(iSmallIcon)
                                .setSmallIcon(iSmallIcon)
                                .setContentIntent(pIntent)
                                .build();
            } else {
                notification =
                        new Notification.Builder(context)
                                .setContentTitle(sTitle)
                                .setContentText(sMsg)
                                .setContentIntent(pIntent)
                                .setSmallIcon(iSmallIcon)
                                .build();
            }
            if (notification != null && mNotificationMgr != null) {
                mNotificationMgr.notify(iNotifyID, notification);
                Tools.Log_2.Print(2, "SendNotification : " + sTitle);
            }

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }


    /**
     * Variant for event messages. It keeps iNotifyID as given with no random replacement, uses
     * FLAG_ONE_SHOT so the tap intent works once, and sets setAutoCancel so a tap removes the
     * notification.
     */
    public static void SendNotification(Context context, int iNotifyID, String sTitle, String sMsg, long lTime,
                                        int iSmallIcon, int iColor, int iLogo, String sUID, int iLogin, Class<? extends Object> clsOpen) {
        if (context == null) {
            return;
        }

        try {
            NotificationManager mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            PendingIntent pIntent = null;
            if (clsOpen != null) {

                Bundle bundle = new Bundle();

                // Extras are added only for messages containing "Motion"; any other message opens
                // clsOpen with an empty bundle. A null sMsg throws here, is logged, and nothing is
                // posted.
                if (sMsg.contains("Motion") ) {
                    // The first of CH1 to CH4 that is found wins, otherwise 0xFF: "Motion CH2"
                    // gives 2, and "CH12" gives 1 because it contains "CH1".
                    int iChannel = 0xFF;
                    if (sMsg.contains("CH1")) {
                        iChannel = 1;
                    } else if (sMsg.contains("CH2")) {
                        iChannel = 2;
                    } else if (sMsg.contains("CH3")) {
                        iChannel = 3;
                    } else if (sMsg.contains("CH4")) {
                        iChannel = 4;
                    }
                    bundle.putInt("PushMsg_Login", 1);
                    bundle.putInt("PushMsg_MsgID", iNotifyID);
                    bundle.putString("PushMsg_UID", sUID);
                    bundle.putInt("PushMsg_Channel", iChannel);
                    // lTime passes through unchanged for the opened activity.
                    bundle.putLong("PushMsg_Time", lTime);
                }

                Intent intent = new Intent(context, clsOpen);
                intent.setAction("notification_clicked");
                intent.putExtras(bundle);

                pIntent = PendingIntent.getActivity(context, iNotifyID, intent, PendingIntent.FLAG_ONE_SHOT);
            }

            Notification notification = null;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                if (mNotificationMgr != null) {
                    String NOTIFICATION_CHANNEL_ID = "notify_1";
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, sTitle, NotificationManager.IMPORTANCE_DEFAULT);

                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.canShowBadge();
                    notificationChannel.setShowBadge(true);

                    mNotificationMgr.createNotificationChannel(notificationChannel);
                }
                notification =
                        new Notification.Builder(context, "notify_1")
                                .setContentTitle(sTitle)
                                .setContentText(sMsg)
                                .setBadgeIconType(iLogo)
                                .setSmallIcon(iSmallIcon)
                                .setColor(iColor)
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iLogo))
                                .setContentIntent(pIntent)
                                .setAutoCancel(true)
                                .build();
            } else {
                notification =
                        new Notification.Builder(context)
                                .setContentTitle(sTitle)
                                .setContentText(sMsg)
                                .setSmallIcon(iSmallIcon)
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iLogo))
                                .setContentIntent(pIntent)
                                .setAutoCancel(true)
                                .build();
            }

            // Posting with an ID that is already shown replaces that notification.
            if (notification != null && mNotificationMgr != null) {
                mNotificationMgr.notify(iNotifyID, notification);
                Tools.Log_2.Print(2, "SendNotification : " + sTitle);
            }

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
}
