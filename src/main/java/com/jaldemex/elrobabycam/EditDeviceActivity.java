/*
 * Edits one camera entry chosen by the "dev_uid" and "camera_channel" extras: it loads the device
 * from DatabaseManager, shows its snapshot, name and live connection text, and saves a changed
 * nickname or security code when the page closes. A firmware check and upgrade run as a chain: a
 * button or getFWVersion sends a tunnel request on a new thread, the reply comes through
 * CommandCallBack into OnCommand, OnCommand moves to the UI thread and posts a code to handler,
 * and handler shows the dialog, countdown or toast. A Runnable reposts itself every 500 ms to
 * refresh the status text and re-enable Retry. The Wi-Fi setup buttons open SmartLinkActivity or
 * WifiSetting1Activity after a location-permission check and, for the manual path, a GPS check.
 * The static _this is shared by the static helpers, the handler dialogs and the save path, so it
 * must be set in onCreate before any of them run.
 */
package com.jaldemex.elrobabycam;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torsavio.cloud.JoyLink;
import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.SmartLink;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditDeviceActivity extends Activity {
    /**
     * Set in onCreate. The static GetConnectStatus and CreateCamera, the handler's dialogs and
     * UpdateDevice use it as their Context for strings, alerts and dialogs. GetConnectStatus
     * returns "Offline" while it is null.
     */
    public static EditDeviceActivity _this = null;
    private String _WIFI_SSID = "";
    private String _WIFI_PASSWORD = "";
    private int _WIFI_IPAddress = 0;
    /**
     * Looked up by UID in InitClient; it is only used there to find the tunnel.
     */
    private MetaClient.Client _Client = null;
    /**
     * Every firmware request and every status read goes through this tunnel. Most callers first
     * check it for null, because CameraSet may have no tunnel for the UID.
     */
    private P2PTunnel mTunnel = null;
    /**
     * Loaded once in onCreate. ExitThisPage and the Retry button write edits back into this same
     * object before it is saved.
     */
    private DeviceInfo mDevice = null;
    /**
     * Holds the last text from GetConnectStatus. InitClient writes it once and the reconnectStauts
     * poller rewrites it every 500 ms.
     */
    private String conectedStatus = "";
    private Spinner wifiL_Spinner;
    private List<ScanResult> mWifiList;
    private ArrayList<String> mWifiList_String;
    private static final int REQUEST_SMARTLINK = 1;
    private static final int REQUEST_CODE_ADVANCED = 0;
    private static final int REQUEST_PERMISSION_WIFI_CODE = 1;
    private static final int REQUEST_PERMISSION_SMARTLINK_CODE = 2;


    private ImageView snapshot = null;
    private TextView connectStatus = null;
    private TextView edtName = null;
    private LinearLayout llUrl;
    private TextView url;
    /**
     * Set to true by the file-download success message. The countdown's onFinish reads it to
     * choose between the ended and the failed toast.
     */
    private boolean otaSuccess = false;
    /**
     * Created by the REQUEST_CODE_UPDATEING message. It is cancelled by the download success
     * message, by a non-zero 1130 reply and by onStop, so an old countdown cannot show its toast
     * later.
     */
    private CountDownTimer timer = null;
    private boolean fwVersion = true;


    private Button btnCancel;
    private Button btnOK;

    private LinearLayout btnAdvanced;
    private LinearLayout btnFwUpgrade;
    private Button btnManualLinkSend;



    private EditText editWifiPWD_M;

    private EditText edtNickName;
    private EditText edtSecurityCode;
    private TextView edtUID;

    /**
     * A single instance is reused for the whole life of the page. onCallBack sets its owner and
     * registers it again on every onResume.
     */
    private CommandCallBack _CommandCallback = new CommandCallBack();

    private int devCH;

    /**
     * Shared by the Advanced and firmware buttons, so a click on one also delays the other.
     * Example: Advanced at t=0 ms, then firmware at t=1200 ms; 1200 is below 1500, so the firmware
     * click is ignored.
     */
    private long lastClickTime = 0;


    private View.OnClickListener btnSendOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                WifiManager wifiManager = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                WifiInfo wifiInfo = null;
                if (wifiManager != null)
                    wifiInfo = wifiManager.getConnectionInfo();
                int frequency = wifiInfo != null ? wifiInfo.getFrequency() : 0;
                if(frequency > 5000) {
                    Toast.makeText(EditDeviceActivity.this, getText(R.string.dialog_Msg_SmartLink_Frequency_Over), Toast.LENGTH_LONG).show();
                    return;
                }
                Tools.ShowWaitingDialog(EditDeviceActivity.this, getString(R.string.dialog_Title_SmartLink), getString(R.string.dialog_Msg_SmartLink));
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            SmartLink.Start(_WIFI_SSID, _WIFI_PASSWORD, _WIFI_IPAddress);
                            boolean ret = false;
                            for (int i = 0; i < 20; i++) {
                                Thread.sleep(1000);
                                try {
                                    JSONArray cameras = CameraSet.SearchByLan(3000);
                                    if (cameras != null && cameras.length() > 0) {
                                        for (int n = 0; n < cameras.length(); n++) {
                                            JSONObject camera = cameras.getJSONObject(n);
                                            String _name = camera.optString("name", "");
                                            String _uid = camera.optString("uid", "");
                                            Tools.Log_2.Print(2, "EditDeviceActivity _name is : " + _name);
                                            ret = _uid.equals(edtUID.getText().toString());
                                            if (ret)
                                                break;
                                        }
                                    }
                                    if (!ret)
                                        ret = JoyLink.IsConnected();
                                    if (ret)
                                        break;
                                } catch (Exception e) {
                                    Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                                }
                            }
                            if (ret)
                                ExitThisPage(true);
                            else {
                                Message message = Message.obtain();
                                message.what = 1;
                                handler.sendMessage(message);
                            }
                        } catch(Exception e){
                            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                        }finally {
                            Tools.CloseWaitingDialog();
                            JoyLink.Stop();
                        }
                    }
                }).start();
            }catch (Exception e){
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
        }
    };


    private View.OnClickListener btnAdvancedOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try{
                // Debounce: a second tap less than 1000 ms after the last accepted one does
                // nothing, so two settings pages cannot be stacked.
                if (System.currentTimeMillis() - lastClickTime >= FAST_CLICK_DELAY_TIME) {
                    lastClickTime = System.currentTimeMillis();
                    Bundle bundle = new Bundle();
                    // These are the same extra keys that onCreate reads, so the advanced page gets
                    // the device by the same lookup.
                    bundle.putString("dev_uid", EditDeviceActivity.this.mDevice.UID);
                    bundle.putInt("camera_channel", EditDeviceActivity.this.mDevice.ChannelIndex);
                    Intent intent = new Intent();
                    intent.setClass(EditDeviceActivity.this, AdvancedSettingActivity.class);
                    intent.putExtras(bundle);
                    // When the advanced page returns, onActivityResult runs; it only re-evaluates
                    // whether the Advanced button is enabled.
                    startActivityForResult(intent, REQUEST_CODE_ADVANCED);
                }
            }catch (Exception e){
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
        }
    };

    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Saves through ExitThisPage(true), which finishes the page whether or not anything
            // changed.
            EditDeviceActivity.this.ExitThisPage(true);
        }
    };
    private View.OnClickListener imgButtonShowPW_M_OnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                if (EditDeviceActivity.this.editWifiPWD_M.getTransformationMethod() == HideReturnsTransformationMethod.getInstance())
                {
                    EditDeviceActivity.this.editWifiPWD_M.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                else
                {
                    EditDeviceActivity.this.editWifiPWD_M.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    EditDeviceActivity.this.editWifiPWD_M.setSelection(EditDeviceActivity.this.editWifiPWD_M.getText().length());
                }
            }
            catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
        }
    };


    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Closes the page without writing the nickname or security code back.
            EditDeviceActivity.this.ExitThisPage(false);
        }
    };
    private static final int FAST_CLICK_DELAY_TIME = 1000;  // 快速点击间隔
    private static final int FAST_CLICK_DELAY_TIME_1500 = 1500;
    /**
     * The values 2 to 7 here are handler message codes set by OnCommand and read by handler. Some
     * share numbers with request codes, such as GPS_REQUEST_CODE = 3, but they travel on a
     * separate path and do not clash.
     */
    private static final int REQUEST_CODE_UPDATE = 3;
    private static final int REQUEST_CODE_NO_UPDATE = 2;
    private static final int REQUEST_CODE_UPDATEING = 4;
    private static final int REQUEST_CODE_UPDATE_FAIL = 5;
    private static final int REQUEST_CODE_DOWNFILESUCCESS = 6;
    private static int GPS_REQUEST_CODE = 3;
    private static final int REQUEST_NO_FW = 7;

    /**
     * Built during construction of the activity on the main thread, so handleMessage runs on the
     * UI thread and can show dialogs and toasts directly.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what){
                case REQUEST_CODE_ADVANCED:
                    break;
                case REQUEST_CODE_UPDATE:
                    // Shown when the check reply says an update exists. Only the positive button
                    // starts the upgrade; the negative button closes the dialog and nothing is
                    // sent.
                    new AlertDialog.Builder(_this).setTitle(R.string.tips_warning).setMessage(R.string.fwupdate_upgrade_message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog cannot be cancelled and stays open until
                            // OnCommand gets the upgrade reply and dismisses it.
                            ProgressDialogUtil.popupProgressDialog(_this, getString(R.string.txtFwProcess), false);

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Sent from a new thread with a 3000 timeout so the UI thread
                                    // does not stall while the request waits for its reply.
                                    mTunnel.SendCommandAndWaitResp(0, CustomedAVIOCTRLDEFs.IOTYPE_WALMART_SETFWUPGRAGE_REQ, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetFWUpgrageReq.parseContent(1, 1), 3000);
                                }
                            }).start();

                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();

                    break;
                case REQUEST_CODE_NO_UPDATE:
                    //已经是最新的固件版本
                    Toast.makeText(EditDeviceActivity.this, getText(R.string.txtFwIsLatest), Toast.LENGTH_LONG).show();
                    break;
                case REQUEST_CODE_UPDATEING:
                    // A dialog that cannot be cancelled covers the page while the device upgrades.
                    ProgressDialogUtil.popupProgressDialog(_this, getString(R.string.fwupdate_processing_message), false);
                    // 330 * 1000 = 330000 ms, with a tick every 1000 ms. If no download reply
                    // cancels the countdown first, onFinish closes the dialog after 330 s and
                    // picks its message from otaSuccess.
                    timer = new CountDownTimer(330*1000,1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            long time = millisUntilFinished / 1000;
                        }

                        @Override
                        public void onFinish() {
                            ProgressDialogUtil.dismiessProgressDialog(_this);
                            if(otaSuccess){
                                Toast.makeText(EditDeviceActivity.this, "OTA update has ended, please confirm whether the device function is normal", Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(EditDeviceActivity.this, "Update fail", Toast.LENGTH_LONG).show();
                            }
                        }
                    }.start();
                    break;
                // Sent for a zero upgrade reply and for a non-zero 1130 reply; both paths dismiss
                // the dialog before posting this code.
                case REQUEST_CODE_UPDATE_FAIL:
                    Toast.makeText(EditDeviceActivity.this, "Update fail", Toast.LENGTH_LONG).show();
                    break;
                case REQUEST_CODE_DOWNFILESUCCESS:
                    Toast.makeText(EditDeviceActivity.this, "File download success", Toast.LENGTH_LONG).show();
                    // timer is created only by REQUEST_CODE_UPDATEING, so a 1130 success reply
                    // may arrive on a page where no countdown was started.
                    otaSuccess = true;
                    if (timer != null)
                        timer.cancel();
                    // 30 000 ms later the dialog closes and the ended message shows; the handler's
                    // thread stays free meanwhile.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialogUtil.dismiessProgressDialog(_this);
                            Toast.makeText(EditDeviceActivity.this, "OTA update has ended, please confirm whether the device function is normal", Toast.LENGTH_LONG).show();
                        }
                    }, 30000);
                    break;
                // Makes the firmware upgrade button visible; execution then falls into default,
                // which only breaks.
                case REQUEST_NO_FW:
                    btnFwUpgrade.setVisibility(View.VISIBLE);
                default:
                    break;
            }
        }
    };

    /**
     * Built in clickEvent and reposted by itself every 500 ms to keep the connection text current.
     */
    private Runnable reconnectStauts;

    /**
     * Bridges the tunnel's command callback to this page: each reply goes to the owner's
     * OnCommand, and replies are dropped while owner is still null.
     */
    private class CommandCallBack extends P2PTunnel.ICommandCallback
    {
        private EditDeviceActivity owner = null;

        private CommandCallBack()
        {
        }

        @Override
        public void OnData(int command, int channel, byte[] data)
        {
            if (this.owner != null)
            {
                this.owner.OnCommand(command, channel, data);
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            // The order matters here: the layout must be set before any findViewById, and _this
            // must be set before InitClient, because GetConnectStatus needs _this for its strings.
            super.onCreate(savedInstanceState);
            setTitle(getText(R.string.dialog_EditCamera));
            setContentView(R.layout.edit_device);
            _this = this;
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            snapshot = (ImageView) findViewById(R.id.snapshot);
            edtName = (TextView) findViewById(R.id.edtName);
            llUrl = (LinearLayout)findViewById(R.id.llUrl);
            url = (TextView)findViewById(R.id.url);
            btnFwUpgrade = (LinearLayout)findViewById(R.id.btnFwUpgrade);
            // The starting intent must carry "dev_uid" and "camera_channel"; the Advanced button
            // and manualLink send the same keys.
            Bundle bundle = getIntent().getExtras();
            String uid = bundle.getString("dev_uid");
            this.mDevice = DatabaseManager.Get(uid, bundle.getInt("camera_channel"));
            // Only snapshot slot 0 is shown. If that slot is null, the image view keeps whatever
            // the layout gives it.
            if (this.mDevice.Snapshots[0] != null)
            {
                snapshot.setImageBitmap(this.mDevice.Snapshots[0]);
            }
            this.edtUID = ((TextView)findViewById(R.id.edtUID));
            this.connectStatus = ((TextView)findViewById(R.id.connectStatus));
            this.edtSecurityCode = ((EditText)findViewById(R.id.edtSecurityCode));
            this.edtNickName = ((EditText)findViewById(R.id.edtNickName));
            this.btnOK = ((Button)findViewById(R.id.btnOK));
            this.btnCancel = ((Button)findViewById(R.id.btnCancel));
            this.btnAdvanced = ((LinearLayout)findViewById(R.id.btnAdvanced));
            Log.i("AAAA", "1030/1031/1032/1033");
            this.edtUID.setText(uid);
            // The UID cannot be edited. The SmartLink screen and the LAN-search match read its
            // text later.
            this.edtUID.setEnabled(false);
            // InitClient must run after connectStatus is found because it sets that view's text.
            // clickEvent must come after both, because its poller reads mTunnel and connectStatus
            // at once.
            InitClient();
            clickEvent();
            if (this.mDevice != null)
            {
                // This mask stands in for the stored code. ExitThisPage treats the mask as
                // unchanged, so the real password is never shown in the field.
                this.edtSecurityCode.setText("&&&&&&");
                this.edtNickName.setText(this.mDevice.NickName);
                this.edtName.setText(this.mDevice.NickName);
            }
            initUrl();
            this.edtSecurityCode.setTextColor(Color.BLACK);
            this.edtNickName.setTextColor(Color.BLACK);
            this.btnOK.setOnClickListener(this.btnOKOnClickListener);
            this.btnCancel.setOnClickListener(this.btnCancelOnClickListener);
            this.btnAdvanced.setOnClickListener(this.btnAdvancedOnClickListener);
            this.btnFwUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The gate compares the displayed text with the connected string. The status
                    // poller sets that text, and both Connected and Streaming map to it.
                    if (!connectStatus.getText().toString().equals(getString(R.string.connstus_connected))) {
                        return;
                    }
                    if (System.currentTimeMillis() - lastClickTime >= FAST_CLICK_DELAY_TIME_1500) {
                        lastClickTime = System.currentTimeMillis();
                        // This dialog can be cancelled (true). OnCommand dismisses it only when
                        // the check reply flag is 0 or 1.
                        ProgressDialogUtil.popupProgressDialog(_this, getString(R.string.txtFwChecking),true);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The tunnel is checked inside the thread as well, because the
                                // page may lose it between the click and the send.
                                if (mTunnel == null)
                                    return ;
                                mTunnel.SendCommandAndWaitResp(0, CustomedAVIOCTRLDEFs.IOTYPE_WALMART_GETFWUPGRAGE_REQ, CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetFWUpgrageReq.parseContent(1), 3000);
                            }
                        }).start();
                    }
                }
            });
            // This replaces the earlier mode, including its resize flag.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }



    public void initUrl(){
        try{
            String language = Tools.GetLocaleLanguage();
            String linkUrl = "";
            // Matching is by substring on the language text from Tools, and the checks run in the
            // order de, en, fr, nl. The first match sets the link; for any other language the text
            // stays empty and the row keeps its layout visibility.
            if (language.contains("de") || language.contains("en") || language.contains("fr") || language.contains("nl")) {
                llUrl.setVisibility(View.VISIBLE);
            }
            if (language.contains("de")){
                linkUrl = "http://www.vendor.example/de/faq";

            } else if (language.contains("en")){
                linkUrl = "http://www.vendor.example/en/faq";

            } else if (language.contains("fr")){
                linkUrl = "http://www.fr.vendor.example/fr/faq";

            } else if (language.contains("nl")){
                linkUrl = "http://www.vendor.example/nl/faq";

            }
            url.setText(linkUrl);
            // Underlines the link text by setting the paint flags, so no spannable string is
            // needed.
            url.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
            // The value is copied into a final local so the click listener below can capture it.
            String finalLinkUrl = linkUrl;
            url.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // ACTION_VIEW with the parsed link hands the page to whatever app handles web
                    // addresses.
                    intent.setData(Uri.parse(finalLinkUrl));
                    startActivity(intent);
                }
            });
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(mTunnel != null) {
            if (mTunnel != null) {
                // The callback is cleared before the callbacks are stopped, so no more replies
                // reach OnCommand for a page that is being destroyed.
                mTunnel.SetGetCommandCallback(null);
                mTunnel.StopAllCommandCallback();
            }

            mTunnel = null;
            _this = null;
        }
    }

    @Override
    protected void onStart(){
        super.onStart();

    }

    @Override
    protected void onStop(){
        super.onStop();
        // Stops the upgrade countdown so its onFinish toast and dialog dismissal do not fire while
        // the page is hidden.
        if(timer!=null) {
            timer.cancel();
        }
        fwVersion = false;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back saves the changes and finishes the page before super also handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ExitThisPage(true);
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Attaches this page to the tunnel's command stream. It is called from every onResume, so
     * replies flow again after a child activity returns.
     */
    public void onCallBack()
    {
        try
        {
            if (this.mTunnel == null) {
                return;
            }
            // owner is set before registering so the first reply already has a target and is not
            // dropped.
            this._CommandCallback.owner = this;
            this.mTunnel.SetGetCommandCallback(this._CommandCallback);
            this.mTunnel.StartAllCommandCallback();
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Receives each tunnel reply. Every reply except the last branch sends a handler code, and the
     * handler does the visible work.
     */
    private void OnCommand(final int command, int channel, final byte[] data)
    {
        try
        {
            if (this.mTunnel == null) {
                return;
            }
            // The switch runs through Tools.runOnUiThreadSafe, so dialog dismissals below happen
            // on the UI thread.
            Tools.runOnUiThreadSafe(this, new Runnable()
            {
                public void run()
                {
                    try {
                        Log.i("AAAA",command+"/");
                        switch (command) {
                            case CustomedAVIOCTRLDEFs.IOTYPE_WALMART_GETFWUPGRAGE_RESP:
                                try{
                                    // Reads the first four bytes as a little-endian int. Example:
                                    // bytes 01 00 00 00 give 1, so the latest-version toast is
                                    // shown; bytes 00 00 00 00 give 0, so the upgrade dialog
                                    // opens.
                                    int checkFlag = P2PCommand.Packet.byteArrayToInt_Little(data,0);
                                    Message message = new Message();
                                    if (checkFlag == 0) {
                                        ProgressDialogUtil.dismiessProgressDialog(_this);
                                        message.what = REQUEST_CODE_UPDATE;
                                        handler.sendMessage(message);
                                    } else if (checkFlag == 1){
                                        ProgressDialogUtil.dismiessProgressDialog(_this);
                                        message.what = REQUEST_CODE_NO_UPDATE;
                                        handler.sendMessage(message);
                                    }
                                } catch (Exception e){
                                    Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                                }

                                break;
                            case CustomedAVIOCTRLDEFs.IOTYPE_WALMART_SETFWUPGRAGE_RESP:
                                try{

                                    Message message = new Message();
                                    // 1 starts the upgrade countdown and 0 reports failure. Any
                                    // other value posts nothing and leaves the dialog as it is.
                                    if (Util.toInt(data) == 1) {
                                        ProgressDialogUtil.dismiessProgressDialog(_this);
                                        message.what = REQUEST_CODE_UPDATEING;
                                        handler.sendMessage(message);
                                    } else if (Util.toInt(data) == 0){
                                        ProgressDialogUtil.dismiessProgressDialog(_this);
                                        message.what = REQUEST_CODE_UPDATE_FAIL;
                                        handler.sendMessage(message);
                                    }

                                }catch (Exception e){
                                    Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                                }

                                break;
                            case 1130:
                                try {
                                    Log.i("tttttt",(Util.toInt(data) + "/" + data.length));
                                    Message message = new Message();
                                    // 0 means the file arrived. Any other value stops the
                                    // countdown, closes the dialog and reports failure at once,
                                    // without waiting the 330 s.
                                    if (Util.toInt(data) == 0) {
                                        message.what = REQUEST_CODE_DOWNFILESUCCESS;
                                        handler.sendMessage(message);
                                    } else {
                                        if(timer!=null) {
                                            timer.cancel();
                                        }
                                        ProgressDialogUtil.dismiessProgressDialog(_this);
                                        message.what = REQUEST_CODE_UPDATE_FAIL;
                                        handler.sendMessage(message);
                                    }
                                }catch (Exception e){
                                    Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                                }
                                break;
                            case CustomedAVIOCTRLDEFs.IOTYPE_WALMART_GETNETSTATUS_RESP:
                                try {
                                    Message message = new Message();
                                    // parsing the net status response fills TX1_Info
                                    new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp(data);
                                    // A non-empty TX1_Info after parsing reveals the firmware
                                    // button; with an empty or null value the button keeps its
                                    // layout visibility.
                                    if (CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.TX1_Info != null
                                            && CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.TX1_Info.length() > 0) {
                                        message.what = REQUEST_NO_FW;
                                        handler.sendMessage(message);
                                    }
                                }catch (Exception e){
                                    Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                                }
                                break;
                            default:
                                // Unknown commands are only logged at level 3 and cause no UI
                                // change.
                                Tools.Log_2.Print(3, "OnCommand : Unknown -> " + command);
                        }
                    }catch (Exception e){
                        Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                    }
                }
            });
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }


    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();
            // Registers the callback again on each resume, so replies are received again after
            // returning from another page.
            onCallBack();
            if (this.btnAdvanced != null)
            {
                // The button is enabled only when there is a tunnel and it reports alive. The same
                // enabled state then decides whether the buffer size is set, so a dead tunnel is
                // never touched.
                this.btnAdvanced.setEnabled((this.mTunnel != null) && (this.mTunnel.IsAlive()));
                if (this.btnAdvanced.isEnabled())
                    this.mTunnel.SetBufferSize(524288); // 设置音视频缓冲区为512k
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Sends a 36-byte zeroed net-status request with a 1000 timeout on a new thread. A reply, if
     * one comes, reaches OnCommand as the net-status response, which can reveal the firmware
     * button. Callers must make sure mTunnel is not null before calling.
     */
    private void getFWVersion(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte data[] = new byte[36];
                mTunnel.SendCommandAndWaitResp(0x00, CustomedAVIOCTRLDEFs.IOTYPE_WALMART_GETNETSTATUS_REQ, data, 1000);
            }
        }).start();
    }


    /**
     * Runs from onCreate and again after every successful save in UpdateDevice, so the tunnel and
     * the status text follow the stored device.
     */
    private void InitClient()
    {
        try
        {
            if (this.mDevice == null) {
                return;
            }
            this._Client = CameraSet.GetMetaClient(this.mDevice.UID);
            // A null client leaves mTunnel at its earlier value instead of clearing it.
            if (this._Client != null) {
                this.mTunnel = CameraSet.GetTunnel(this._Client);
            }
            if (this.mTunnel != null) {
                getFWVersion();
            }
            // GetConnectStatus accepts a null tunnel and returns the disconnect text, so the
            // status label is always set here.
            this.conectedStatus = GetConnectStatus(this.mTunnel, this.mDevice.ChannelIndex);
            this.connectStatus.setText(this.conectedStatus);
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }


    /**
     * Runs for every returning child whatever its request code. It re-enables Advanced from
     * IsConnected on fixed channel 0, not on the device's ChannelIndex.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            super.onActivityResult(requestCode, resultCode, data);
            if (this.mTunnel != null) {
                this.btnAdvanced.setEnabled(mTunnel.IsConnected(0));
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * With isOK true it writes changed fields into mDevice and saves them through
     * DeviceListActivity; with false it only finishes. In both cases the page finishes.
     */
    private void ExitThisPage(boolean isOK)
    {
        if (isOK) {
            try
            {
                String nickName = this.edtNickName.getText().toString();
                String securityCode = this.edtSecurityCode.getText().toString();
                // Example: stored "Crib" and field "Crib" give 0; field "Nursery" gives 1, and
                // only the nickname is then replaced.
                int nickNameChanged = !this.mDevice.NickName.equals(nickName) ? 1 : 0;
                // codeChanged is 0 (unchanged) when the field holds the stored password or the "&&&&&&"
                // mask, and is not empty; an emptied field counts as a change and stores "".
                int codeChanged = ((this.mDevice.View_Password.equals(securityCode)) || (securityCode.equals("&&&&&&"))) && (securityCode.length() > 0) ? 0 : 1;
                // When nothing changed it returns early, but the finally block still calls finish,
                // so the page closes without a save or a toast.
                if ((nickNameChanged == 0) && (codeChanged == 0)) {
                    return;
                }
                if (nickNameChanged != 0) {
                    this.mDevice.NickName = nickName;
                }
                if (codeChanged != 0) {
                    this.mDevice.View_Password = securityCode;
                }
                // An exception here or above is logged, and finally still closes the page, so a
                // failed save does not keep the user on it.
                DeviceListActivity.UpdateDevice(this.mDevice);
                Toast.makeText(this, this.getText(R.string.tips_edit_camera_ok).toString(), Toast.LENGTH_SHORT).show();
                return;
            }
            catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
            finally
            {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Saves the device, then releases the tunnel and connects it again with the device's UID,
     * account and password. It returns false both for a null tunnel and after the work has
     * started.
     */
    public boolean ResetCamera(final Activity act, final DeviceInfo _DeviceInfo, final P2PTunnel p2pTunnel) {
        if (p2pTunnel == null) {
            return false;
        }
        try {
            // A null act falls back to _this. If both are null, no waiting dialog is shown, but
            // the work is still started with a null target.
            final Activity target = act == null ? EditDeviceActivity._this : act;
            Tools.Log_2.Print(3, "ResetCamera : " + _DeviceInfo.UID);
            if (target != null)
                Tools.runOnUiThreadSafe(target, new Runnable(){
                    public void run(){
                        Tools.ShowWaitingDialog(target, "", target.getString(R.string.connstus_connecting));
                    }
                });
            new Tools.SafeThread(target, new Object().getClass().getName()) {
                @Override
                public void Processor() {
                    // The save comes first so the stored entry holds the credentials that the
                    // following Reset uses.
                    EditDeviceActivity.this.UpdateDevice(_DeviceInfo);
                    p2pTunnel.Release();
                    p2pTunnel.Reset(_DeviceInfo.UID, _DeviceInfo.View_Account, _DeviceInfo.View_Password);
                }

                @Override
                public void PostProcessorUI() {
                    // Closes the waiting dialog opened above once the reset work is done.
                    Tools.CloseWaitingDialog();
                }
            }.start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return false;

    }

    public static boolean CreateCamera(DeviceInfo deviceInfo) {
        try {
            // Maps the TpnsInterval index to a value for IOTCGCMService: 0→0, 1→60, 3→300, 4→600,
            // 5→1800, 6→-1. Example: index 2 or 7 matches no case and gets the default 180.
            int interval = 180;
            switch (deviceInfo.TpnsInterval) {
                case 0:
                    interval = 0;
                    break;
                case 1:
                    interval = 60;
                    break;
                case 3:
                    interval = 300;
                    break;
                case 4:
                    interval = 600;
                    break;
                case 5:
                    interval = 1800;
                    break;
                case 6:
                    interval = -1;
                    break;
                default:
                    interval = 180;
                    break;
            }
            IOTCGCMService.UpdateDevice(deviceInfo.UID, interval);
            // The camera is created on channel 0 with _this as its Context, so this static call
            // depends on the page having been created.
            return CameraSet.CreateCamera(_this, deviceInfo.UID, 0, deviceInfo.View_Account, deviceInfo.View_Password);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return false;
    }

    /**
     * Checks the entry, then updates the database and the device file, and rebuilds the client on
     * the UI thread. It returns false on every path, whether or not the save happened.
     */
    public boolean UpdateDevice(final DeviceInfo _DeviceInfo) {
        try {
            String s = "";
            // The checks do not stop at the first failure; each later one overwrites s, so the
            // last failing rule is the one shown. Example: empty UID and empty nickname also fail
            // the 20-character rule, and the alert shows the camera-name tip.
            if (_DeviceInfo.UID.length() <= 0) {
                s = _this.getText(R.string.tips_dev_uid).toString();
            }
            if (_DeviceInfo.UID.length() != 20) {
                s = _this.getText(R.string.tips_dev_uid_character).toString();
            }
            if (_DeviceInfo.NickName.length() <= 0) {
                s = _this.getText(R.string.tips_camera_name).toString();
            }
            if (_DeviceInfo.View_Password.length() <= 0) {
                s = _this.getText(R.string.tips_dev_security_code).toString();
            }
            if (s.length() > 0) {
                DeviceListActivity.showAlert(_this, _this.getText(R.string.tips_warning), s, _this.getText(R.string.ok));
                return false;
            }
            // The file is saved only when the database update succeeds, and only then is
            // InitClient rerun to pick up the new credentials.
            if (DatabaseManager.Update(_DeviceInfo)) {
                DatabaseManager.SaveData(VideoActivity._DeviceInfoFile);
                Tools.runOnUiThreadSafe(_this, new Runnable() {
                    public void run() {
                        try {
                            InitClient();
                        } catch (Exception e) {
                            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                        }
                    }
                });
                Tools.Log_2.Print(2, "UpdateDevice : " + _DeviceInfo.UID);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return false;
    }


    /**
     * Turns the tunnel's status code for a channel into display text. It is static and needs _this
     * only for string resources.
     */
    public static String GetConnectStatus(P2PTunnel tunnel, int channel)
    {
        try
        {
            if (_this == null) {
                return "Offline";
            }
            if (tunnel == null) {
                return _this.getString(R.string.connstus_disconnect).toString();
            }
            // Connected and Streaming both read as "connected"; any code not listed below, such as
            // -1 or 5, ends as "unknown device".
            int status = tunnel.GetConnectStatus(channel);
            if (status == P2PTunnel.ConnectStatus.SessionFail) {
                return _this.getText(R.string.connstus_connection_failed).toString();
            }
            if (status == P2PTunnel.ConnectStatus.Offline) {
                return _this.getText(R.string.txtCameraOffline).toString();
            }
            if (status == P2PTunnel.ConnectStatus.WrongPassword) {
                return _this.getText(R.string.connstus_wrong_password).toString();
            }
            if (status == P2PTunnel.ConnectStatus.NoRespone) {
                return _this.getText(R.string.tips_wifi_remote_device_timeout).toString();
            }
            if (status == P2PTunnel.ConnectStatus.Disconnect) {
                return _this.getText(R.string.connstus_disconnect).toString();
            }
            if (status == P2PTunnel.ConnectStatus.Connecting) {
                return _this.getText(R.string.connstus_connecting).toString();
            }
            if (status == P2PTunnel.ConnectStatus.Connected) {
                return _this.getText(R.string.connstus_connected).toString();
            }
            if (status == P2PTunnel.ConnectStatus.Retrieving) {
                return _this.getText(R.string.refreshing).toString();
            }
            if (status == P2PTunnel.ConnectStatus.Streaming) {
                return _this.getText(R.string.connstus_connected).toString();
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        // Also reached after an exception in the checks above, so the caller always gets a string.
        return _this.getText(R.string.connstus_unknown_device).toString();
    }

    /**
     * Wires the Wi-Fi setup buttons, Retry and the top-left button, and starts the status poller.
     * It must run after InitClient has set mTunnel.
     */
    public void clickEvent() {
        findViewById(R.id.smartLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 23 the click does nothing. From API 23 on, a missing location
                // permission is requested first, and onRequestPermissionsResult continues with
                // smartLink.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(EditDeviceActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(EditDeviceActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_PERMISSION_SMARTLINK_CODE);
                    } else {
                        smartLink();
                    }
                }
            }
        });
        findViewById(R.id.wifiSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same permission gate as the SmartLink button, but with its own request code, so
                // the result handler continues with the GPS check and then manualLink.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(EditDeviceActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(EditDeviceActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_PERMISSION_WIFI_CODE);
                    } else {
                        openGPSSEtting();
                    }
                }
            }
        });
        this.reconnectStauts = new Runnable() {
            @Override
            public void run() {
                try {
                    conectedStatus = GetConnectStatus(EditDeviceActivity.this.mTunnel, EditDeviceActivity.this.mDevice.ChannelIndex);
                    EditDeviceActivity.this.connectStatus.setText(conectedStatus);
                    // Retry is re-enabled as soon as the text is anything other than connecting.
                    // The poller never disables it; only a Retry click does.
                    if(!EditDeviceActivity.this.connectStatus.getText().toString().equals(EditDeviceActivity.this.getString(R.string.connstus_connecting)))
                        findViewById(R.id.btnRetry).setEnabled(true);
                    // Reposts itself every 500 ms. If an exception is thrown before this line, no
                    // repost happens and polling stops.
                    EditDeviceActivity.this.connectStatus.postDelayed(EditDeviceActivity.this.reconnectStauts, 500);
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                }
            }
        };
        // Retry stays disabled until the first poll has run and the status is known.
        findViewById(R.id.btnRetry).setEnabled(false);
        this.connectStatus.post(this.reconnectStauts);
        findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.btnRetry).setEnabled(false);
                // The tunnel is looked up again by UID rather than taken from mTunnel, so a tunnel
                // that InitClient recreated is the one that gets reset.
                final P2PTunnel tunnel = CameraSet.GetTunnel(mDevice.UID);
                // Saves the current entry first; on success this also reruns InitClient.
                UpdateDevice(mDevice);
                if (tunnel != null) {
                    // Release runs on the UI thread at once. Reset runs on a worker thread only if
                    // the tunnel is neither creating nor alive, so a connection already in
                    // progress is not started twice.
                    tunnel.Release();
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                             if (tunnel != null) {
                                 if ((!tunnel.IsCreating()) && (!tunnel.IsAlive())){
                                     tunnel.Reset(mDevice.UID, mDevice.View_Account, mDevice.View_Password);
                                 }
                             }
                        }catch (Exception e){
                            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                        }
                    }
                }).start();
            }
        });
        findViewById(R.id.btnTopLeftButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The top-left button behaves like OK and the Back key: it saves and closes.
                ExitThisPage(true);
            }
        });
    }


    /**
     * Hands the UID, channel, nickname and security code to SmartLinkActivity. The code may still
     * be the "&&&&&&" mask if it was not edited. The result comes back to onActivityResult, which
     * ignores request code 2.
     */
    public void smartLink() {
        try {
            Intent intent = new Intent(this, SmartLinkActivity.class);	//intent对象声明
            intent.putExtra("uid",edtUID.getText().toString());
            // devCH is never assigned on this page, so the int default 0 is sent as the channel.
            intent.putExtra("ch",devCH);
            intent.putExtra("nickName",edtNickName.getText().toString());
            intent.putExtra("securityCode",edtSecurityCode.getText().toString());
            startActivityForResult(intent,2);		//开启新的activity并获取该activity返回的值
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }


    /**
     * Opens the manual Wi-Fi page with the same "dev_uid" and "camera_channel" keys that onCreate
     * reads. It is reached only after the GPS check passes.
     */
    public void manualLink() {
        try{
            Bundle bundle = new Bundle();
            bundle.putString("dev_uid", this.mDevice.UID);
            bundle.putInt("camera_channel", this.mDevice.ChannelIndex);

            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(_this, WifiSetting1Activity.class);
            startActivity(intent, bundle);
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean flag = false;
        try{
            if (requestCode == REQUEST_PERMISSION_SMARTLINK_CODE || requestCode == REQUEST_PERMISSION_WIFI_CODE) {
                // Only the first grant result is read. An empty array, as when the request is
                // cancelled, throws here, the catch logs it, and nothing opens.
                flag = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (flag) {
                    if (requestCode == REQUEST_PERMISSION_SMARTLINK_CODE) {
                        smartLink();
                    } else {
                        openGPSSEtting();
                    }
                }
            } else if(requestCode == GPS_REQUEST_CODE){
                openGPSSEtting();
            }
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * If GPS is on, it goes straight to manualLink; otherwise a dialog that cannot be cancelled
     * offers the system location settings.
     */
    private void openGPSSEtting() {
        if (checkGpsIsOpen()) {
            manualLink();
        } else {
            //没有打开则弹出对话框
            new android.app.AlertDialog.Builder(this)
                    .setTitle(getString(R.string.txt_open_gps))
                    .setMessage(getString(R.string.txt_go_to_open))
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })

                    .setPositiveButton(getString(R.string.setting),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //跳转GPS设置界面
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // On return from the settings screen, onActivityResult only
                                    // refreshes the Advanced button, so the user taps the Wi-Fi
                                    // button again to continue.
                                    startActivityForResult(intent, GPS_REQUEST_CODE);
                                }
                            })

                    .setCancelable(false)
                    .show();

        }
    }



    /**
     * 检测GPS是否打开
     */
    private boolean checkGpsIsOpen() {
        LocationManager locationManager
                = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts; network-based location being on does not pass this check.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

}
