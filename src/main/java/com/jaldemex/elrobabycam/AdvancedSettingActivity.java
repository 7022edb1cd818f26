/*
 * Shows and edits a camera's advanced settings (video quality, push message interval, network and
 * firmware details) over the device's P2P tunnel. onCreate looks up the device by UID and channel,
 * gets its client and tunnel, registers a command callback, then builds the panels. onStart asks
 * for the stream setting. Every reply enters through CommandCallBack into OnCommand, which moves
 * to the UI thread and updates spinners and text views by command number. OK saves changed values
 * on a worker thread, passes the device to VideoActivity and closes the page; Cancel, back and the
 * top-left button close without saving.
 */
package com.jaldemex.elrobabycam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.P2PTunnelSetting;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AdvancedSettingActivity extends Activity {
    private static Handler CheckversionHandler;

    /**
     * Set to the most recently created instance in onCreate.
     */
    public static AdvancedSettingActivity _this = null;

    private static final int REQUEST_CODE_ADVANCED = 0;
    private static final int REQUEST_CODE_RECORDING_SCHEDULE_SHOW = 1;
    private static final int REQUEST_CODE_RECORDING_SETTING = 2;

    private LinearLayout pnlVideoQuality = null;
    private LinearLayout panelCameraSetting = null;
    private LinearLayout panelRecordingSetup = null;
    private LinearLayout panelDevicesSettings = null;
    private LinearLayout pnlVideoFlip = null;
    private LinearLayout pnlEnvMode = null;
    private LinearLayout pnlWiFiSetting = null;
    private LinearLayout pnlEventSeting = null;
    private LinearLayout pnlRecordSetting = null;
    private LinearLayout pnlTimeZone = null;
    private LinearLayout pnlTPNSInterval= null;
    private LinearLayout pnlFWUpdate = null;
    private LinearLayout pnlFormatSDCard = null;
    private LinearLayout pnlDeviceInfo = null;

    private TextView btnModifySecurityCode = null;
    private Button btnFwUpgrade = null;
    private Button btnFormatSDCard = null;
    private Button btnOK = null;
    private Button btnCancel = null;

    private MetaClient.Client _Client = null;
    public P2PTunnel mTunnel = null;
    private DeviceInfo mDevice = null;
    private P2PTunnelSetting mSetting = new P2PTunnelSetting();

    // device info
    private TextView txtDeviceModel = null;
    private TextView txtViewMotionDetectionSetting = null;
    private TextView txtViewEventNotification = null;
    private TextView txtViewDevicesAlarm = null;
    private TextView txtDeviceVersion = null;
    private TextView txtIpAddress = null;
    private TextView txtGatewayAddress = null;
    private TextView txtNetMask = null;
    private TextView txtFwVision = null;
    private TextView txtTextRecordingMode = null;

    private Spinner spinFileOverwriting = null;
    private Spinner spinFileSizeSetting = null;
    private Spinner spinSelectCamera = null;
    private Button btnPairing = null;
    private Spinner spinCameraOnOff = null;
    private Spinner spinBrighness = null;
    private Spinner spinResoluation = null;
    private Spinner spinVideoQuality = null;
    private Spinner spinVideoFlip = null;
    private Spinner spinEnvironmentMode  = null;
    private Spinner spinDevicesAlarm = null;
    private Spinner spinDevicesBuzzer = null;
    private Spinner spinDevicesVideoOut = null;
    private Spinner spinMotionDetection = null;
    private Spinner spinEventNotification = null;
    private Spinner spinRecordingMode = null;
    private Spinner spinTimeZone = null;
    private Spinner spinTPNSInterval = null;

    private int mTotalSize = -1;
    private int mPostition = -1;
    private int mtotalMinute = 0;
    private JSONObject _DeviceInfo = null;
    private JSONObject _FwupStatus = null;
    private JSONObject _DeviceData = null;
    private byte[] szTimeZoneString = null;
    private String[] timeZoneList = null;
    private String[] timeZoneNameList = null;
    private String rx_status = null;
    private String tx_status = null;
    private String rx_version = null;
    private String tx_version = null;

    private int  upgradetype = -1;
    int progressValue = 0;
    ProgressDialog mProgressDialog = null;
    Handler progressHandler =null;

    /**
     * True while the device details section is hidden, so the next tap on the info panel shows it.
     */
    private boolean open = true;

    /**
     * Holds a 0-based spinner index when saving, but the 1-based device level when command 803
     * arrives.
     */
    int videoQuality = -1;
    /**
     * Becomes true once a network status reply has been shown; after that, reopening the details
     * sends no new request.
     */
    private boolean getDeviceInfo = false;

    /**
     * Spinner position tracked by the TPNS listener; setPushMsgInterval overwrites it with the
     * mapped device value, for example position 4 becomes 10.
     */
    int selectPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            _this = this;

            setTitle(getText(R.string.dialog_AdvancedSetting));

            // 讓螢幕不要進入休眠
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // panel Setting View
            setContentView(R.layout.advanced_settings);

            // get Device
            Bundle bundle = getIntent().getExtras();
            // When no stored device matches this UID and channel, mDevice stays null and
            // InitClient leaves both client and tunnel null.
            String uid = bundle.getString("dev_uid");
            int channel = bundle.getInt("camera_channel");
            mDevice = DatabaseManager.Get(uid, channel);

            spinResoluation = (Spinner) this.findViewById(R.id.spinResoluation);

            btnModifySecurityCode = (TextView) this.findViewById(R.id.btnModifySecurityCode);
            btnPairing = (Button) this.findViewById(R.id.btnPairing);
            btnOK = (Button) this.findViewById(R.id.btnOK);
            btnCancel = (Button) this.findViewById(R.id.btnCancel);

            btnModifySecurityCode.setOnClickListener(btnModifySecurityCodeOnClickListener);
            btnPairing.setOnClickListener(btnPairingOnClickListener);
            btnOK.setOnClickListener(btnOKOnClickListener);
            btnCancel.setOnClickListener(btnCancelOnClickListener);

            this.findViewById(R.id.panelDeviceInfo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap toggles the section; only the opening tap may start a request.
                    if(open){
                        findViewById(R.id.deviceinfo).setVisibility(View.VISIBLE);
                        open = false;
                        // The request waits for an answer, so it runs on its own thread and the UI
                        // stays responsive.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(!getDeviceInfo){
                                    getFWVersion();
                                }

                            }
                        }).start();
                    }else{
                        findViewById(R.id.deviceinfo).setVisibility(View.GONE);
                        open = true;
                    }
                }
            });

            this.findViewById(R.id.btnTopLeftButton)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ExitThisPage(false);
                        }
                    });
            // These views are looked up before InitPanels because initDeviceInfoPanel writes
            // placeholder text into them.
            txtIpAddress = (TextView) findViewById(R.id.txtIpAddress);
            txtGatewayAddress = (TextView) findViewById(R.id.txtGatewayAddress);
            txtNetMask = (TextView) findViewById(R.id.txtNetMask);
            txtFwVision = (TextView) findViewById(R.id.txtFwVision);
            // InitClient must run before InitPanels: initDeviceInfoPanel returns early when
            // mTunnel is still null.
            InitClient();
            // launch Panel
            InitPanels();

        } catch (Exception e) {
            // The anonymous class created here has this method as its enclosing method, which
            // gives the log a location.
            Tools.ExceptionMsgPrintOut(e,
                    new Object() {
                    }.getClass());
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }

    private void InitClient() {
        try {
            if (mDevice == null) {
                return;
            }

            // The client is looked up by device UID and the tunnel is taken from that client;
            // either may be null, and then no callback is registered.
            _Client = CameraSet.GetMetaClient(mDevice.UID);

            if (_Client != null) {
                mTunnel = CameraSet.GetTunnel(_Client);
            }

            if (mTunnel != null) {
                onCallBack();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,
                    new Object() {
                    }.getClass());
        }
    }

    private void InitPanels() {
        try {
            initDeviceInfoPanel();
            initVideoQualityPanel();
            initTPNSPanel();

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,
                    new Object() {
                    }.getClass());
        }
    }

    /**
     * Called from every onStart. Asks the device for its stream setting; the answer comes back as
     * command 803 in OnCommand, not in this method. Without a tunnel there is nothing to ask, so
     * no waiting dialog is shown.
     */
    private void GetAllSettingValues() {
        try {
            // Without a tunnel, nothing is sent and no waiting dialog is shown.
            if (mTunnel == null)
                return;
            Tools.ShowWaitingDialog(this, "", getString(R.string.refreshing));
            byte[] data = P2PCommand.SMsgAVIoctrlGetStreamCtrlReq.parseContent(mDevice.ChannelIndex);

            mTunnel.SendCommand(mDevice.ChannelIndex,
                    802, data, 2);

            // Processor runs on the worker thread; PostProcessorUI then closes the waiting dialog
            // that was opened above.
            Tools.SafeThread t = new Tools.SafeThread(this, new Object().getClass().getName()) {
                @Override
                public void Processor() {

                    // The listener is called only when one has been set on mSetting.
                    if (mSetting._VideoQualityListener != null)
                        mSetting._VideoQualityListener.Get();
                }

                @Override
                public void PostProcessorUI() {
                    Tools.CloseWaitingDialog();
                }
            };
            t.start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }
    private void initTPNSPanel(){
        try {
            pnlTPNSInterval = (LinearLayout) this.findViewById(R.id.panelTPNSInterval);
            // A hidden panel leaves spinTPNSInterval null; ExitThisPage checks for that and then
            // skips the interval.
            if (pnlTPNSInterval.getVisibility() != View.VISIBLE)
                return;

            final List<String> listTPNSInterval = new ArrayList<>();
            String[] TPNSIntervalList = this.getResources().getStringArray(R.array.TPNSInterval);
            String locale = Tools.GetLocaleLanguage();

            // German matches any locale containing "de-DE", while French and Dutch need an exact
            // match; every other locale keeps the default list.
            if (locale.contains("de-DE")) {
                TPNSIntervalList = this.getResources().getStringArray(R.array.TPNSInterval_de);
            } else if (locale.equals("fr-FR")) {
                TPNSIntervalList = this.getResources().getStringArray(R.array.TPNSInterval_fr);
            } else if (locale.equals("nl-NL")) {
                TPNSIntervalList = this.getResources().getStringArray(R.array.TPNSInterval_nl);
            }

            // List order must match the 0–6 position mapping used by command 1135 and by
            // setPushMsgInterval.
            for (String str : TPNSIntervalList) {
                listTPNSInterval.add(str);
            }
            ArrayAdapter<String> adapterVideoQuality = new ArrayAdapter<String>(this,
                    R.layout.spinner_item, listTPNSInterval);

            spinTPNSInterval = (Spinner) this.findViewById(R.id.spinTPNSInterval);
            spinTPNSInterval.setAdapter(adapterVideoQuality);
            // A stored -1 means no known interval and selects position 6, the "always" entry.
            if(mDevice.TpnsInterval == -1){
                spinTPNSInterval.setSelection(6);
            }else
                spinTPNSInterval.setSelection(mDevice.TpnsInterval);

            // The device's reply (command 1135) later replaces the selection made above.
            getPushMsgInterval();

            spinTPNSInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected (AdapterView<?> parent, View view,
                                            int position, long id) {
                    // The last position picked here is the one sent on save.
                    selectPosition = position;
                }

                @Override
                public void onNothingSelected (AdapterView<?> parent){
                }
            });
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,
                    new Object() {
                    }.getClass());
        }
    }
    private void initVideoQualityPanel() {
        try {

            // init VideoQuality spinner
            pnlVideoQuality = (LinearLayout) this.findViewById(R.id.panelVideoQualitySetting);

            final List<String> listVideoQualityTitle = new ArrayList<>();
            String[] videoQualityTitle = this.getResources()
                    .getStringArray(R.array.video_quality);
            for (String str : videoQualityTitle) {
                listVideoQualityTitle.add(str);
            }
            ArrayAdapter<String> adapterVideoQuality = new ArrayAdapter<>(this,
                    R.layout.spinner_item, listVideoQualityTitle);

            spinVideoQuality = (Spinner) this.findViewById(R.id.spinVideoQuality);
            spinVideoQuality.setAdapter(adapterVideoQuality);

            // The first entry is shown until the command 803 reply selects the device's actual
            // level.
            spinVideoQuality.setSelection(0);
            spinVideoQuality.setEnabled(true);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,
                    new Object() {
                    }.getClass());
        }
    }

    private void initDeviceInfoPanel() {
        try {
            pnlDeviceInfo = (LinearLayout) this.findViewById(R.id.panelDeviceInfo);
            // Placeholders are only set when the panel is visible and a tunnel exists; otherwise
            // the views keep their layout text.
            if (pnlDeviceInfo.getVisibility() != View.VISIBLE)
                return;
            if (mTunnel ==null)
                return;

            txtDeviceModel = (TextView) this.findViewById(R.id.txtDeviceModel);
            txtDeviceVersion = (TextView) this.findViewById(R.id.txtDeviceVersion);

            txtDeviceModel.setText(getText(R.string.tips_wifi_retrieving));
            txtDeviceVersion.setText(getText(R.string.tips_wifi_retrieving));
            txtIpAddress.setText(getText(R.string.tips_wifi_retrieving));
            txtGatewayAddress.setText(getText(R.string.tips_wifi_retrieving));
            txtNetMask.setText(getText(R.string.tips_wifi_retrieving));
            txtFwVision.setText(getText(R.string.tips_wifi_retrieving));

            txtDeviceModel.setTypeface(null, Typeface.BOLD_ITALIC);
            txtDeviceVersion.setTypeface(null, Typeface.BOLD_ITALIC);
            txtIpAddress.setTypeface(null, Typeface.BOLD_ITALIC);
            txtGatewayAddress.setTypeface(null, Typeface.BOLD_ITALIC);
            txtNetMask.setTypeface(null, Typeface.BOLD_ITALIC);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,
                    new Object() {
                    }.getClass());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the page without saving; super.onKeyDown still receives the key afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                ExitThisPage(false);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e,
                        new Object() {
                        }.getClass());
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs each time the page becomes visible, so the stream setting is asked for again on
        // return.
        GetAllSettingValues();
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();

            // Cleared on every stop.
            _DeviceData = null;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,
                    new Object() {
                    }.getClass());
        }
    }

    private void ExitThisPage(boolean boolBIPCSetting) {

        // Only the OK path (true) saves; every other path just finishes.
        if (boolBIPCSetting) {
            try {
                Tools.SafeThread t = new Tools.SafeThread(this,
                        Tools.GetFunctionName(new Object() {
                        }.getClass())) {
                    @Override
                    public void Processor() {
                        // -1 means the TPNS spinner was never created.
                        int position = -1;
                        if (spinTPNSInterval != null)
                            position = spinTPNSInterval.getSelectedItemPosition();
                        // Without a tunnel nothing is sent or stored, but the confirmation toast
                        // still appears.
                        if (mTunnel != null) {
                            videoQuality = spinVideoQuality != null ? spinVideoQuality
                                    .getSelectedItemPosition() : -1;
                            // -1 means the quality spinner is missing, and no quality command is
                            // built.
                            if(videoQuality >= 0){
                            // Only a changed value is sent. Spinner positions are 0-based and
                            // device levels 1-based: position 2 is sent as 3.
                            if (mDevice.VideoQuality != videoQuality) {
                                byte n = (byte) (videoQuality + 1);
                                byte[] buffer = P2PCommand.SMsgAVIoctrlSetStreamCtrlReq.parseContent(
                                        mDevice.ChannelIndex, n);

                                mTunnel.SendCommand(mDevice.ChannelIndex,
                                        800, buffer, 3000);
                            }
                            }

                            // The comparison uses the current spinner position, but the value sent
                            // comes from selectPosition, which the spinner listener maintains.
                            if (position >= 0) {
                                if (mDevice.TpnsInterval != position) {
                                    setPushMsgInterval(selectPosition);
                                }
                            }
                            // Both values are stored even when they are -1; a TPNS value of -1 is
                            // later shown as "always" by initTPNSPanel.
                            mDevice.TpnsInterval = position;
                            mDevice.VideoQuality = videoQuality;

                            VideoActivity._this.UpdateDevice(mDevice);
                        }
                    }

                    @Override
                    public void PostProcessorUI() {

                        Toast.makeText(AdvancedSettingActivity.this,
                                getText(R.string.tips_edit_camera_ok).toString(),
                                Toast.LENGTH_SHORT).show();

                    }
                };

                t.start();
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e,
                        new Object() {
                        }.getClass());
            }
        }

        // finish() runs right after the worker starts and does not wait for it; the worker keeps
        // reading the spinners and the tunnel.
        finish();
    }


    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The save path: send changed settings, then close.
            ExitThisPage(true);
        }
    };

    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
        @Override

        public void onClick(View v) {
            ExitThisPage(false);
        }
    };

    private View.OnClickListener btnModifySecurityCodeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The waiting dialog is opened here, before the password reset starts.
                Tools.ShowWaitingDialog(
                        AdvancedSettingActivity.this,
                        "",
                        AdvancedSettingActivity.this.getText(
                                R.string.connstus_connecting).toString());

                DeviceListActivity.resetupPassword(
                        AdvancedSettingActivity.this, mDevice, mTunnel);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e,
                        new Object() {
                        }.getClass());
            }
        }
    };


    private View.OnClickListener btnPairingOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    public void onCallBack(){
        try {
            if (mTunnel == null)
                return;

            // The callback needs this instance before callbacks start; otherwise OnData drops
            // every reply.
            _CommandCallback.advancedSettingActivity = this;
            mTunnel.SetGetCommandCallback(_CommandCallback);
            // Started only after the callback is set, so no early reply is lost.
            mTunnel.StartAllCommandCallback();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,
                    new Object() {
                    }.getClass());
        }
    }

    private CommandCallBack _CommandCallback = new CommandCallBack();

    /**
     * Forwards every tunnel reply to this activity's OnCommand, or discards it when no activity is
     * set.
     */
    private class CommandCallBack extends P2PTunnel.ICommandCallback {
        private AdvancedSettingActivity advancedSettingActivity = null;


        @Override
        public void OnData(final int _cmd, final int channel, final byte[] _rawData) {
            if(advancedSettingActivity !=null){
                advancedSettingActivity.OnCommand(_cmd,channel,_rawData);
            }
        }

    }
    private void OnCommand(final int _cmd,final int channel,final byte[] _rawData){
        try{
            // Logs each byte of the reply separately before it is handled.
            for(int i =0 ;i< _rawData.length;i++)
                Log.i("pppppppppp", _cmd +"/"+_rawData[i] + ",");

            Log.i("dddddd", _cmd + "/2093/1135/" + P2PCommand.Packet.byteArrayToInt_Little(_rawData) + "/1133");
            // Replies that arrive while there is no tunnel are ignored.
            if(mTunnel == null)
                return;
            // The views are only changed on the UI thread; callbacks arrive on the tunnel's
            // thread.
            Tools.runOnUiThreadSafe(AdvancedSettingActivity.this, new Runnable() {
                @Override
                public void run() {
                    try {
                        switch (_cmd) {
                            case 803: {
                                // Byte 4 holds the 1-based level, so a level of 3 selects spinner
                                // position 2.
                                videoQuality = _rawData[4];
                                spinVideoQuality.setSelection(videoQuality - 1);
                            }
                            break;
                            case 1135: {
                                // The first byte is the device interval, read as a signed byte so
                                // that -1 means "always". For example, 10 maps to position 4; an
                                // unlisted value leaves position 0 (Off).
                                byte value =  _rawData[0];
                                int position = 0;
                                switch (value){
                                    case 0:         //Off
                                        position = 0;
                                        break;
                                    case 1:         //1
                                        position = 1;
                                        break;
                                    case 3:         //3
                                        position = 2;
                                        break;
                                    case 5:         //5
                                        position = 3;
                                        break;
                                    case 10:         //10
                                        position = 4;
                                        break;
                                    case 30:         //30
                                        position = 5;
                                        break;
                                    case -1:         //always
                                        position = 6;
                                        break;
                                }
                                // Stored so that a later save compares the user's choice against
                                // the device's value.
                                mDevice.TpnsInterval = position;
                                spinTPNSInterval.setSelection(position);
                            }
                            break;
                            case CustomedAVIOCTRLDEFs.IOTYPE_WALMART_GETNETSTATUS_RESP:{
                                try {
                                    // The constructor fills static fields, which the next lines
                                    // read.
                                    new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp(_rawData);
                                    txtIpAddress.setText(CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.ipAddress);
                                    txtGatewayAddress.setText(CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.gateway);
                                    txtNetMask.setText(CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.mask);
                                    txtFwVision.setText(CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.TX1_Info);
                                    // Set only after every field is shown; if parsing throws, a
                                    // later reopen asks again.
                                    getDeviceInfo = true;
                                }catch (Exception e){
                                    Tools.ExceptionMsgPrintOut(e,
                                            new Object() {
                                            }.getClass());
                                }

                            }
                            break;

                            default:
                                Tools.Log_2.Print(3, "OnCommand : Unknown -> " + _cmd);
                                break;
                        }
                    }catch (Exception e){
                        Tools.ExceptionMsgPrintOut(e,
                                new Object() {
                                }.getClass());
                    }
                }
            });
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e,
                    new Object() {
                    }.getClass());
        }

    }
    private void getFWVersion(){
        try{
            // Sends a zero-filled 36-byte request on channel 0. The reply comes back through
            // OnCommand. Called only from the worker thread in the info panel's click handler,
            // because the call blocks.
            byte[] data = new byte[36];
            mTunnel.SendCommandAndWaitResp(0, CustomedAVIOCTRLDEFs.IOTYPE_WALMART_GETNETSTATUS_REQ, data,
                    3000);
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e,
                    new Object() {
                    }.getClass());
        }
    }
    /**
     * Runs on its own thread so the UI is not blocked while waiting; the answer arrives as command
     * 1135. Without a tunnel nothing is asked.
     */
    private void getPushMsgInterval(){
        try{
            if (mTunnel == null)
                return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] data = new byte[36];
                    mTunnel.SendCommandAndWaitResp(0, 1134, data,
                            3000);

                }
            }).start();
        }catch(Exception e){
            Tools.ExceptionMsgPrintOut(e,
                    new Object() {
                    }.getClass());
        }
    }
    private void setPushMsgInterval(int time){
        try{
            // map the spinner position to the interval value sent to the device
            switch (time){
                case 0: //Off
                    selectPosition = 0;
                    break;
                case 1: //1
                    selectPosition = 1;
                    break;
                case 2: //3
                    selectPosition = 3;
                    break;
                case 3: //5
                    selectPosition = 5;
                    break;
                case 4: //10
                    selectPosition = 10;
                    break;
                case 5: //30
                    selectPosition = 30;
                    break;
                case 6: //always
                    selectPosition = -1;
                    break;
                default:
                    break;
            }
            byte[] data = null;

            // The mapped value is encoded into the request payload.
            data = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetFWUpgrageReq.parseContent(selectPosition);

            // Blocks while waiting for the device, so this is only reached from ExitThisPage's
            // worker thread.
            mTunnel.SendCommandAndWaitResp(0, 1132, data,36,
                    3000);

        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e,
                    new Object() {
                    }.getClass());
        }
    }
}
