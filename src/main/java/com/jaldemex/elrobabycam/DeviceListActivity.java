/*
 * Shows the saved cameras as a list and drives their connections, saved records and alerts from
 * one screen. Device records live in DatabaseManager and are saved to a file, while each record's
 * tunnel is looked up in CameraSet by UID. The static helpers (AddDevice, UpdateDevice,
 * RemoveDevice, CreateCamera and the reset and close methods) change both, then refresh
 * DevListAdapter through the static _this. onCreate builds either the list or an offline page, and
 * setupView loads the records on a worker thread, creates a camera for each and starts a
 * one-second refresh loop. Each refresh calls GetConnectStatus per row, and the first connected
 * status schedules CheckversionHandler to compare reported firmware versions with those kept in
 * shared preferences.
 */
package com.jaldemex.elrobabycam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DatabaseManagerV1;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.P2PTunnelSetting;
import com.torsavio.partial.Utils;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Most helpers here are static and reach the live screen through _this, which onCreate sets and
 * ExitThisPage clears. Helpers that call _this without a null check need onCreate to have run
 * first.
 */
public class DeviceListActivity extends Activity {
    /**
     * The add button is governed by verifyCameraLimit, which counts records in DatabaseManager.
     * The add entries in the options menu count tunnels in CameraSet. Both compare the count with
     * this bound using less-than, so with 4 the add option disappears.
     */
    public static final int CAMERA_MAX_LIMITS = 4;
    private static final int CTX_MENU_ITEM_EDIT_CAM = 2;
    private static final int CTX_MENU_ITEM_FWUPGRADE = 7;
    private static final int CTX_MENU_ITEM_GET_SUPPORT = 5;
    private static final int CTX_MENU_ITEM_RECONNECT = 1;
    private static final int CTX_MENU_ITEM_REMOVE_CAM = 6;
    private static final int CTX_MENU_ITEM_VIEW_SNAPSHOT = 4;
    /**
     * These ids are matched by the switch in onOptionsItemSelected, so each value must stay unique
     * among the three.
     */
    private static final int OPT_MENU_ITEM_ABOUT = 2;
    private static final int OPT_MENU_ITEM_ADD_CAM = 1;
    private static final int OPT_MENU_ITEM_EXIT = 3;
    /**
     * Passed to startActivityForResult: 0 when AddDeviceActivity opens and 1 when a tapped row
     * opens EditDeviceActivity.
     */
    private static final int REQUEST_CODE_CAMERA_ADD = 0;
    private static final int REQUEST_CODE_CAMERA_VIEW = 1;
    /**
     * Starts as a bare file name. onCreate prefixes it with the app's private files directory, and
     * the contains check there stops a later onCreate in the same process from adding the prefix a
     * second time.
     */
    public static String _DeviceInfoFile = "DevInfo.dat";
    private final int CONTEXT_MENU_ID = 1;
    private DeviceListAdapter DevListAdapter;
    private ListView DeviceListView;
    /**
     * Main-thread handler that reposts _ClientStatusChecker. It is created with the activity, so
     * the refresh loop runs on the UI thread.
     */
    private Handler _ClientStatusCheckHandler = new Handler();
    /**
     * FWUpgradeTimerTask cancels this timer when it fires, so the field must hold the timer that
     * scheduled that task before the task runs.
     */
    private Timer FwUpgradetimer;
    /**
     * Holds the latest JSON reply from a device's info listener during the firmware check. Each
     * reply replaces it, and its version fields are read right away on the UI thread.
     */
    private JSONObject _DeviceInfo;
    // Refreshes the device list every second while the handler is alive
    private Runnable _ClientStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                // The adapter's notifyDataSetChanged returns early while a row is being built. A
                // tick that lands during getView is therefore skipped, not queued, and the next
                // tick redraws.
                if (DeviceListActivity.this.DevListAdapter != null) {
                    DeviceListActivity.this.DevListAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            try {
                // Reposting from inside run keeps the loop going. setupView calls run once to
                // start the chain, and any further direct call would start a second chain posting
                // at the same rate.
                if (DeviceListActivity.this._ClientStatusCheckHandler != null && DeviceListActivity.this._ClientStatusChecker != null) {
                    DeviceListActivity.this._ClientStatusCheckHandler.postDelayed(DeviceListActivity.this._ClientStatusChecker, 1000L);
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    };
    TextView addCamera;
    /**
     * Compile-time switches read by other screens. Only _IsDeviceInfoEnable,
     * _IsVideoQulitySetupEnable and _IsTPSNSetupEnable are on.
     */
    public static final boolean _IsFWUpdateSetupEnable = false;
    public static final boolean _IsCameraSetupEnable = false;
    public static final boolean _IsVideoEnvEnable = false;
    public static final boolean _IsVideoFlipSetupEnable = false;
    public static final boolean _IsEventSetupEnable = false;
    public static final boolean _IsRecordSetupEnable = false;
    public static final boolean _IsRecordingSetupEnable = false;
    public static final boolean _IsWifiSetupEnable = false;
    public static final boolean _IsDeviceInfoEnable = true;
    public static final boolean _IsDeviceSetupEnable = false;
    public static final boolean _IsVideoQulitySetupEnable = true;
    public static final boolean _IsTimeZoneSetupEnable = false;
    public static final boolean _IsTPSNSetupEnable = true;
    /**
     * Computed once, when the class is loaded, under the public DCIM directory.
     */
    public static String _SaveImageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/SmartBabyCam";
    /**
     * Passed unchanged to GCMReceiver.Init in onCreate, together with the package label below and
     * the device file path.
     */
    public static final String _tutkGCMSenderID = "YOUR_GCM_SENDER_ID";
    public static final String _tutkGCMPackageName = "com.jaldemex.elrobabycam(Android)";
    /**
     * Static pointer to the live screen. Static helpers and listeners call through it, so it must
     * be set before any of them runs. ExitThisPage puts it back to null, after which
     * GetConnectStatus answers Offline.
     */
    public static DeviceListActivity _this = null;
    /**
     * The firmware-check loop overwrites this once per record. After the loop ends it holds the
     * tunnel of the last record.
     */
    public static P2PTunnel _Tunnel = null;
    /**
     * Shared settings object. The startup thread calls Get on its current _DeviceInfoListener, and
     * CheckversionHandler replaces that listener once per record.
     */
    public static final P2PTunnelSetting mSetting = new P2PTunnelSetting();
    /**
     * Gate for the firmware check. GetConnectStatus clears it at the first connected or streaming
     * status, so within one process the check is scheduled only once.
     */
    private static boolean _IsGetDeviceInfo = true;
    public static int nShowMessageCount = 0;
    /**
     * Assigned in onCreate. GetConnectStatus posts to it, so a connected status seen before
     * onCreate has run would find it null; the call then lands in the catch, and the gate stays
     * open for a later try.
     */
    private static Handler CheckversionHandler = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Opens the edit screen for the tapped row, unless CheckDefaultPassword has shown its
     * change-password dialog instead.
     */
    private ListView.OnItemClickListener DeviceListViewOnItemClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The list can still show rows after records have been removed and before the next
                // redraw, so positions at or beyond DataCount are ignored.
                if (position < DatabaseManager.DataCount()) {
                    DeviceInfo _dev = (DeviceInfo) DatabaseManager.Get(position);
                    if (_dev == null) {
                        return;
                    }
                    // CheckDefaultPassword returns true only after showing its dialog. It returns
                    // false when the tunnel exists but is not connected, in debugger mode, when
                    // the password is not the default, or on an error; in all those cases the edit
                    // screen opens.
                    if (!DeviceListActivity.CheckDefaultPassword(DeviceListActivity._this, _dev)) {
                        Bundle bundle = new Bundle();
                        // EditDeviceActivity finds the record from these two extras: the UID and
                        // its channel.
                        bundle.putString("dev_uid", _dev.UID);
                        bundle.putInt("camera_channel", _dev.ChannelIndex);
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.setClass(DeviceListActivity._this, EditDeviceActivity.class);
                        DeviceListActivity.this.startActivityForResult(intent, REQUEST_CODE_CAMERA_VIEW);
                    }
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    };
    private TextView tvModuleTitleTextView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Firebase is set up before the push registration thread further down is started.
            FirebaseApp.initializeApp(getApplicationContext());
            Tools.EnableUncaughtExceptionHandler(this);
            // The app's private files directory. It turns the bare device file name into an
            // absolute path.
            String pathDirPath = new ContextWrapper(this).getFilesDir().getAbsolutePath();
            _this = this;
            // Example: a files directory ending in /files turns DevInfo.dat into that directory
            // followed by /DevInfo.dat. A recreated activity finds the directory already in the
            // path and leaves the path unchanged.
            if (pathDirPath.length() > 0 && !_DeviceInfoFile.contains(pathDirPath)) {
                _DeviceInfoFile = new ContextWrapper(this).getFilesDir().getAbsolutePath() + "/" + _DeviceInfoFile;
            }
            // The adapter is created before any view exists because setupView, the receiver and
            // the static helpers all use it once the screen is built.
            this.DevListAdapter = new DeviceListAdapter(this);
            // A non-null result means a network is available. Otherwise the offline layout is
            // shown, and its Retry button builds the list only once a network is found.
            if (Tools.IsNetworkAvailable(getApplicationContext()) != null) {
                setupView();
            } else {
                // Keep-screen-on is also set on the offline path, matching what setupView does for
                // the list.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                setContentView(R.layout.no_network_connection);
                ((Button) findViewById(R.id.btnRetry)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Retry does nothing while the network check still returns null, so
                            // the user can press it again.
                            if (Tools.IsNetworkAvailable(DeviceListActivity._this.getApplicationContext()) != null) {
                                DeviceListActivity.this.setupView();
                            }
                        } catch (Exception e) {
                            Tools.ExceptionMsgPrintOut(e, new Object() {
                            }.getClass());
                        }
                    }
                });
            }
            // IsCheckedRooted is static on SplashScreenActivity, so the root warning is shown at
            // most once per process. It is skipped entirely in debugger mode.
            if (!SplashScreenActivity.IsCheckedRooted && !DatabaseManager._SystemInfo._IsDebuggerMode) {
                SplashScreenActivity.IsCheckedRooted = true;
                CheckRooted();
            }
            // The action is this class's full name. Broadcasts sent with it make
            // ResultStateReceiver redraw the row for the camera they name.
            IntentFilter _filter = new IntentFilter();
            _filter.addAction(DeviceListActivity.class.getName());
            // The push service announces each alarm on this filter; flags are taken from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
                registerReceiver(new ResultStateReceiver(), _filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(new ResultStateReceiver(), _filter);
            }
            // Push registration and the first device-info request run off the main thread. A
            // failure in either is logged, and the screen carries on.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Tools.Log_2.Print(3, "Try Registry GCM service");
                        GCMReceiver.Init(DeviceListActivity._this, DeviceListActivity._tutkGCMSenderID, DeviceListActivity._tutkGCMPackageName, DeviceListActivity._DeviceInfoFile);
                        // Calls Get on whichever listener mSetting holds at this moment.
                        // CheckversionHandler later replaces that listener once per record.
                        DeviceListActivity.mSetting._DeviceInfoListener.Get();
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            }).start();
            // Compares the firmware versions reported by each device with the stored ones and announces upgrades
            CheckversionHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    int i = 0;
                    // For each stored record this looks up the tunnel by UID, binds a new listener
                    // to it and the record's channel, and stores that listener in mSetting. Each
                    // pass replaces the previous listener, so when the loop ends only the last
                    // record's listener remains in mSetting.
                    while (i < DatabaseManager.DataCount()) {
                        final DeviceInfo _info = (DeviceInfo) DatabaseManager.Get(i);
                        DeviceListActivity._Tunnel = CameraSet.GetTunnel(_info.UID);
                        // The anonymous subclass captures _info, so each reply is matched to its
                        // own record even though the shared fields are overwritten.
                        DeviceListActivity.mSetting._DeviceInfoListener = DeviceListActivity.mSetting.new DeviceInfoListener(DeviceListActivity._Tunnel, _info.ChannelIndex) {
                            @Override
                            public void GetValue(final JSONObject _value) {
                                if (_value != null) {
                                    // Replies may arrive on another thread, so the preference and
                                    // dialog work is moved onto the UI thread.
                                    Tools.runOnUiThreadSafe(DeviceListActivity._this, new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Tools.Log_2.Print(2, "---------------- IOTCAPIs:devuser170901 ----------------");
                                                DeviceListActivity.this._DeviceInfo = _value;
                                                // The RX version is parsed as a whole number, and a
                                                // missing key counts as 0. A non-numeric value
                                                // throws, which skips the rest of this reply,
                                                // including the TX check.
                                                int NewFWVer = Integer.parseInt(DeviceListActivity.this._DeviceInfo.optString("version", "0"));
                                                String NewVerInfo = Integer.toString(NewFWVer);
                                                // The last RX version seen for each device is kept
                                                // in the fwversion preferences under its UID
                                                // followed by _RX.
                                                SharedPreferences versionInfo_RX = DeviceListActivity.this.getSharedPreferences("fwversion", Context.MODE_PRIVATE);
                                                String OldFWVer_RX = versionInfo_RX.getString(String.format("%s_RX", _info.UID), "0");
                                                int OldVerInfo_RX = Integer.parseInt(OldFWVer_RX);
                                                // The new value is saved before the comparison, so
                                                // the next reply is compared against this one and an
                                                // upgrade is announced only once.
                                                SharedPreferences.Editor editor_RX = versionInfo_RX.edit();
                                                editor_RX.putString(String.format("%s_RX", _info.UID), DeviceListActivity.this._DeviceInfo.optString("version", "0"));
                                                editor_RX.commit();
                                                // A stored 0 means no earlier value is known, so
                                                // nothing is announced. Example: stored 105 and
                                                // reported 106 shows the dialog; stored 0 and
                                                // reported 106 only saves 106.
                                                if (OldVerInfo_RX != 0 && OldVerInfo_RX < NewFWVer) {
                                                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(DeviceListActivity.this);
                                                    // The text reads as the localized upgrade phrase
                                                    // followed by the old and new numbers, for example
                                                    // "from 105 to 106."
                                                    String FwUpdateInfo = String.format("%s from %s to %s.", DeviceListActivity.this.getText(R.string.txtFwUpString), OldFWVer_RX, NewVerInfo);
                                                    dlgAlert.setTitle(DeviceListActivity.this.getText(R.string.txtFwUpgrade));
                                                    dlgAlert.setMessage(FwUpdateInfo);
                                                    dlgAlert.setCancelable(true);
                                                    dlgAlert.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                                    dlgAlert.create().show();
                                                }
                                                // The TX version gets the same treatment in the
                                                // txversion preferences, under the UID followed by
                                                // _TX, but only when the parsed number has at least
                                                // six digits.
                                                int NewFWVer_TX = Integer.parseInt(DeviceListActivity.this._DeviceInfo.optString("tx_version", "0"));
                                                String NewVerInfo_TX = Integer.toString(NewFWVer_TX);
                                                // Example: 123456 is compared and saved, while
                                                // 12345, or a missing key that parses to 0, is
                                                // neither compared nor saved.
                                                if (NewVerInfo_TX.length() >= 6) {
                                                    SharedPreferences versionInfo_TX = DeviceListActivity.this.getSharedPreferences("txversion", Context.MODE_PRIVATE);
                                                    String OldFWVer_TX = versionInfo_TX.getString(String.format("%s_TX", _info.UID), "0");
                                                    int OldVerInfo_TX = Integer.parseInt(OldFWVer_TX);
                                                    SharedPreferences.Editor editor_TX = versionInfo_TX.edit();
                                                    editor_TX.putString(String.format("%s_TX", _info.UID), DeviceListActivity.this._DeviceInfo.optString("tx_version", "0"));
                                                    editor_TX.commit();
                                                    // A stored 1 is handled like a stored 0, so no
                                                    // dialog appears for a previous value of 1.
                                                    if (OldVerInfo_TX != 0 && OldVerInfo_TX < NewFWVer_TX && OldVerInfo_TX != 1) {
                                                        AlertDialog.Builder dlgAlert_TX = new AlertDialog.Builder(DeviceListActivity.this);
                                                        String FwUpdateInfo_TX = String.format("%s from %s to %s.", DeviceListActivity.this.getText(R.string.txtFwUpString), OldFWVer_TX, NewVerInfo_TX);
                                                        dlgAlert_TX.setTitle(DeviceListActivity.this.getText(R.string.txtFwUpgrade));
                                                        dlgAlert_TX.setMessage(FwUpdateInfo_TX);
                                                        dlgAlert_TX.setCancelable(true);
                                                        dlgAlert_TX.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.cancel();
                                                            }
                                                        });
                                                        dlgAlert_TX.create().show();
                                                    }
                                                }
                                            } catch (Exception e) {
                                                Tools.ExceptionMsgPrintOut(e, new Object() {
                                                }.getClass());
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        i++;
                    }
                    // After the loop, a camera is created again for every record 1.5 s later. This
                    // happens on the Timer's own thread, so CreateCamera runs off the main thread
                    // here.
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            for (int i = 0; i < DatabaseManager.DataCount(); i++) {
                                DeviceListActivity.CreateCamera((DeviceInfo) DatabaseManager.Get(i));
                            }
                        }
                    };
                    // Each message starts a new Timer for this one-shot task.
                    new Timer().schedule(task, 1500L);
                }
            };
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Shows a warning when IsSystemRooted reports a rooted system. Quit closes the app through
     * ExitThisPage, Go Ahead only dismisses, and touches outside the dialog do not close it.
     */
    private void CheckRooted() {
        try {
            if (Utils.IsSystemRooted(0)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(_this);
                builder.setNegativeButton(_this.getText(R.string.btnQUIT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        DeviceListActivity.this.ExitThisPage();
                    }
                });
                builder.setPositiveButton(_this.getText(R.string.btnGoAhead), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog rootWarningDlg = builder.create();
                rootWarningDlg.setCanceledOnTouchOutside(false);
                rootWarningDlg.setTitle(getString(R.string.tips_SecurityNotice));
                rootWarningDlg.setMessage(getString(R.string.tips_RootedMsg));
                // show must run first because the dialog's message view can be looked up only once
                // the dialog is shown; the next line then sets its text to 14sp.
                rootWarningDlg.show();
                ((TextView) rootWarningDlg.findViewById(android.R.id.message)).setTextSize(14.0f);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Runs once on its timer's thread. It cancels FwUpgradetimer, which ends its own timer, and
     * then closes the waiting dialog that ShowProcessBar opened.
     */
    public class FWUpgradeTimerTask extends TimerTask {
        public FWUpgradeTimerTask() {
        }

        @Override
        public void run() {
            DeviceListActivity.this.FwUpgradetimer.cancel();
            Tools.CloseWaitingDialog();
        }
    }

    /**
     * Opens the waiting dialog labelled Fw Upgrade on the list screen; FWUpgradeTimerTask is what
     * closes it.
     */
    public void ShowProcessBar() {
        try {
            Tools.ShowWaitingDialog(_this, "", "Fw Upgrade");
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // On every resume, each record whose tunnel is neither being created nor alive gets a
            // reconnect attempt on its own thread.
            System.gc();
            ResetDisconnectCamera();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            System.gc();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // onBackPressed is empty, so this finish() call is the only way back closes the page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        // The key event still goes to the base class after finish has been requested.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        // Returns false without calling the base method, so calls to move this task to the back
        // report that nothing was moved.
        return false;
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Scans the CameraSet tunnels by index and returns false as soon as one is connected on
     * channel 0. An error also yields false, so true comes only from a full scan with no
     * connection, including when there are zero tunnels.
     */
    private static boolean IsAllDeviceDisconnected() {
        try {
            for (int i = 0; i < CameraSet.GetClientSize(); i++) {
                P2PTunnel _client = CameraSet.GetTunnel(i);
                if (_client != null && _client.IsConnected(0)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
            return false;
        }
    }

    /**
     * Validates a new record and shows a warning for the last failed check. It then either updates
     * an existing entry or adds the record, saves it, creates its camera and refreshes the list.
     */
    public static boolean AddDevice(DeviceInfo _dev) {
        boolean _Error = false;
        try {
            String _Module = "";
            // The checks run in order and each one overwrites _Module, so only the last failing
            // message is shown. An empty UID fails both the empty check and the 20-character
            // check.
            if (_dev.UID.length() == 0) {
                _Module = _this.getText(R.string.tips_dev_uid).toString();
                _Error = true;
            }
            if (_dev.UID.length() != 20) {
                _Module = _this.getText(R.string.tips_dev_uid_character).toString();
                _Error = true;
            }
            if (_dev.NickName.length() == 0) {
                _Module = _this.getText(R.string.tips_camera_name).toString();
                _Error = true;
            }
            // An empty view password sets a warning but not _Error, so the alert is shown and
            // adding continues.
            if (_dev.View_Password.length() == 0) {
                _Module = _this.getText(R.string.tips_dev_security_code).toString();
            }
            // The duplicate check looks the UID up on channel 0 only.
            if (DatabaseManager.Get(_dev.UID, 0) != null) {
                _Module = _this.getText(R.string.tips_add_camera_duplicated).toString();
                _Error = true;
            }
            // When only the password warning is set, the alert appears and execution falls through
            // to the add.
            if (_Module.length() > 0) {
                showAlert(_this, _this.getText(R.string.tips_warning), _Module, _this.getText(R.string.ok));
                if (_Error) {
                    return false;
                }
            }
            if (DatabaseManager.Get(_dev.UID, 0) != null) {
                return UpdateDevice(_dev);
            }
            if (DatabaseManager.Add(_dev)) {
                // The record is saved through VideoActivity._DeviceInfoFile, while initCameraList
                // loads through this class's _DeviceInfoFile. Both must name the same file for the
                // list to reload what was added.
                DatabaseManager.SaveData(VideoActivity._DeviceInfoFile);
                // CreateCamera registers the push interval and opens the tunnel.
                // ResetDisconnectCamera then starts a reconnect thread for each record whose
                // tunnel is idle.
                CreateCamera(_dev);
                ResetDisconnectCamera();
                // Without a live screen the record is still stored and its camera created, but the
                // limit, list and toast updates below are skipped.
                if (_this == null) {
                    return false;
                }
                // Hides the add button once the record count reaches CAMERA_MAX_LIMITS and
                // rebuilds the options menu.
                _this.verifyCameraLimit();
                if (_this.DevListAdapter != null) {
                    _this.DevListAdapter.notifyDataSetChanged();
                }
                Toast.makeText(_this, _this.getText(R.string.tips_add_camera_ok).toString(), Toast.LENGTH_SHORT).show();
                Tools.Log_2.Print(3, "AddDevice : " + _dev.UID);
            }
            return false;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
            return false;
        }
    }

    /**
     * Checks the record again, with no duplicate check, and replaces it in DatabaseManager. When
     * the update succeeds it saves and refreshes the list on the UI thread.
     */
    public static boolean UpdateDevice(DeviceInfo _device) {
        try {
            String _Module = "";
            // Each failing check overwrites _Module, so the message shown is the last failure.
            // Unlike AddDevice, an empty password blocks the update here.
            if (_device.UID.length() <= 0) {
                _Module = _this.getText(R.string.tips_dev_uid).toString();
            }
            if (_device.UID.length() != 20) {
                _Module = _this.getText(R.string.tips_dev_uid_character).toString();
            }
            if (_device.NickName.length() <= 0) {
                _Module = _this.getText(R.string.tips_camera_name).toString();
            }
            if (_device.View_Password.length() <= 0) {
                _Module = _this.getText(R.string.tips_dev_security_code).toString();
            }
            if (_Module.length() > 0) {
                showAlert(_this, _this.getText(R.string.tips_warning), _Module, _this.getText(R.string.ok));
                return false;
            } else if (DatabaseManager.Update(_device)) {
                DatabaseManager.SaveData(VideoActivity._DeviceInfoFile);
                // UpdateDevice is also called from worker threads, for example ResetCamera's
                // SafeThread, which is why the list refresh is posted to the UI thread.
                Tools.runOnUiThreadSafe(_this, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (DeviceListActivity._this.DevListAdapter != null) {
                                DeviceListActivity._this.DevListAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            Tools.ExceptionMsgPrintOut(e, new Object() {
                            }.getClass());
                        }
                    }
                });
                Tools.Log_2.Print(2, "UpdateDevice : " + _device.UID);
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
            return false;
        }
    }

    /**
     * Removes the record by UID and channel. The camera, saved file, add button, push registration
     * and list are updated only when DatabaseManager returns the removed entry.
     */
    public static boolean RemoveDevice(DeviceInfo _dev) {
        try {
            Tools.Log_2.Print(3, "Try to RemoveDevice : " + _dev.UID);
            if (DatabaseManager.Remove(_dev.UID, _dev.ChannelIndex) != null) {
                CameraSet.Remove(_dev.UID, _dev.ChannelIndex);
                DatabaseManager.SaveData(VideoActivity._DeviceInfoFile);
                _this.verifyCameraLimit();
                IOTCGCMService.RemoveDevice(_dev.UID);
                if (_this.DevListAdapter != null) {
                    _this.DevListAdapter.notifyDataSetChanged();
                }
                Toast.makeText(_this, _this.getText(R.string.tips_remove_camera_ok).toString(), Toast.LENGTH_SHORT).show();
                Tools.Log_2.Print(3, "RemoveDevice : " + _dev.UID);
            }
            return false;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
            return false;
        }
    }

    /**
     * Maps the record's stored interval choice to seconds for IOTCGCMService, then asks CameraSet
     * to create the tunnel with the record's view account and password.
     */
    public static boolean CreateCamera(DeviceInfo _dev) {
        try {
            int TpnsInterval = 0;
            // Choices 0 to 6 become 0, 60, 180, 300, 600, 1800 and -1 seconds, and any other value
            // falls back to 180. Example: TpnsInterval 3 sends 300.
            switch (_dev.TpnsInterval) {
                case 0:
                    TpnsInterval = 0;
                    break;
                case 1:
                    TpnsInterval = 60;
                    break;
                case 2:
                    TpnsInterval = 180;
                    break;
                case 3:
                    TpnsInterval = 300;
                    break;
                case 4:
                    TpnsInterval = 600;
                    break;
                case 5:
                    TpnsInterval = 1800;
                    break;
                case 6:
                    TpnsInterval = -1;
                    break;
                default:
                    TpnsInterval = 180;
                    break;
            }
            IOTCGCMService.UpdateDevice(_dev.UID, TpnsInterval);
            // Channel 0 is passed whatever the record's ChannelIndex holds.
            return CameraSet.CreateCamera(_this, _dev.UID, 0, _dev.View_Account, _dev.View_Password);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
            return false;
        }
    }

    /**
     * Blocks the calling thread for the releases, at least the 200 ms sleep, plus the time spent
     * waiting for the library to be ready.
     */
    public static void ResetAllCamera() {
        try {
            // DeInit ends every session: each tunnel is released first, so that
            // ResetDisconnectCamera finds it not alive and connects it again.
            for (int i = 0; i < DatabaseManager.DataCount(); i++) {
                P2PTunnel _client = CameraSet.GetTunnel(((DeviceInfo) DatabaseManager.Get(i)).UID);
                if (_client != null) {
                    _client.Release();
                }
            }
            // DeInit and WaitForP2PLibReady restart the library before the reconnect, and the 200
            // ms sleep comes after the wait returns.
            P2PTunnel.DeInit();
            P2PTunnel.WaitForP2PLibReady(0);
            Thread.sleep(200L);
            Tools.Log_2.Print(3, "Reset All Camera !!");
            ResetDisconnectCamera();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Starts one thread per record. Each thread looks up the tunnel by UID and calls Reset only
     * when that tunnel is neither being created nor alive; records with no tunnel are skipped.
     */
    public static void ResetDisconnectCamera() {
        try {
            Tools.Log_2.Print(3, "Reset DisconnectCamera !!");
            for (int i = 0; i < DatabaseManager.DataCount(); i++) {
                // _dev is final, so each thread keeps its own record while the loop moves on.
                final DeviceInfo _dev = (DeviceInfo) DatabaseManager.Get(i);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            P2PTunnel _client = CameraSet.GetTunnel(_dev.UID);
                            if (_client != null && !_client.IsCreating() && !_client.IsAlive()) {
                                _client.Reset(_dev.UID, _dev.View_Account, _dev.View_Password);
                            }
                        } catch (Exception e) {
                            Tools.ExceptionMsgPrintOut(e, new Object() {
                            }.getClass());
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Stops each record's tunnel on its own SafeThread, named after this method, and returns
     * without waiting for the stops to finish.
     */
    public static void CloseAllCamera() {
        try {
            Tools.Log_2.Print(3, "Close All Camera !!");
            for (int i = 0; i < DatabaseManager.DataCount(); i++) {
                final DeviceInfo _dev = (DeviceInfo) DatabaseManager.Get(i);
                new Tools.SafeThread(_this, Tools.GetFunctionName(new Object() {
                }.getClass())) {
                    @Override
                    public void Processor() {
                        P2PTunnel _client = CameraSet.GetTunnel(_dev.UID);
                        if (_client != null) {
                            _client.Stop();
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Shows a connecting dialog, then on a worker thread saves the record, releases the tunnel and
     * resets it with the record's credentials. PostProcessorUI closes the dialog afterwards.
     */
    public static boolean ResetCamera(Activity activity, final DeviceInfo _device, final P2PTunnel _tunnel) {
        // A null tunnel returns before any dialog is shown or any thread is started.
        if (_tunnel == null) {
            return false;
        }
        try {
            // A null activity falls back to the list screen. If that is null as well, no dialog is
            // shown, but the thread still starts.
            if (activity == null) {
                activity = _this;
            }
            Tools.Log_2.Print(3, "ResetCamera : " + _device.UID);
            if (activity != null) {
                final Activity _act = activity;
                Tools.runOnUiThreadSafe(activity, new Runnable() {
                    @Override
                    public void run() {
                        Tools.ShowWaitingDialog(_act, "", _act.getString(R.string.connstus_connecting));
                    }
                });
            }
            new Tools.SafeThread(activity, new Object().getClass().getName()) {
                @Override
                public void Processor() {
                    // UpdateDevice runs first so that a changed password is saved before the
                    // tunnel reconnects using it.
                    DeviceListActivity.UpdateDevice(_device);
                    // Release comes before Reset, so the reset starts from a closed session.
                    _tunnel.Release();
                    _tunnel.Reset(_device.UID, _device.View_Account, _device.View_Password);
                }

                @Override
                public void PostProcessorUI() {
                    Tools.CloseWaitingDialog();
                }
            }.start();
            return false;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
            return false;
        }
    }

    /**
     * Builds an overflow submenu whose items depend on the network and on the tunnel count. On
     * devices with a permanent menu key, or below Honeycomb, the same items are also added to the
     * top-level menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Clearing first drops items from an earlier build, since verifyCameraLimit calls
            // invalidateOptionsMenu and the menu is built again.
            menu.clear();
            SubMenu menuMain = menu.addSubMenu("");
            // Add Camera appears only with a network and fewer than CAMERA_MAX_LIMITS tunnels in
            // CameraSet. Example: with 4 tunnels only About and Exit are listed.
            if (Tools.IsNetworkAvailable(getApplicationContext()) != null && CameraSet.GetClientSize() < CAMERA_MAX_LIMITS) {
                menuMain.add(0, OPT_MENU_ITEM_ADD_CAM, 1, getText(R.string.optAddCamera).toString());
                menuMain.add(0, OPT_MENU_ITEM_ABOUT, 2, getText(R.string.optAbout).toString());
                menuMain.add(0, OPT_MENU_ITEM_EXIT, 3, getText(R.string.optExit).toString());
            } else {
                menuMain.add(0, OPT_MENU_ITEM_ABOUT, 2, getText(R.string.optAbout).toString());
                menuMain.add(0, OPT_MENU_ITEM_EXIT, 3, getText(R.string.optExit).toString());
            }
            MenuItem subMenu = menuMain.getItem();
            subMenu.setIcon(R.drawable.ic_menu_overflow);
            // Keeps the overflow icon in the action bar.
            subMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Above API 10 the plain items are added only when a permanent menu key exists; below
            // API 11 they are always added.
            if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && ViewConfiguration.get(getApplicationContext()).hasPermanentMenuKey()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                if (Tools.IsNetworkAvailable(_this.getApplicationContext()) != null && CameraSet.GetClientSize() < CAMERA_MAX_LIMITS) {
                    menu.add(0, OPT_MENU_ITEM_ADD_CAM, 1, getText(R.string.optAddCamera).toString());
                    menu.add(0, OPT_MENU_ITEM_ABOUT, 2, getText(R.string.optAbout).toString());
                    menu.add(0, OPT_MENU_ITEM_EXIT, 3, getText(R.string.optExit).toString());
                } else {
                    menu.add(0, OPT_MENU_ITEM_ABOUT, 2, getText(R.string.optAbout).toString());
                    menu.add(0, OPT_MENU_ITEM_EXIT, 3, getText(R.string.optExit).toString());
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AboutDialog dlg;
        try {
            int id = item.getItemId();
            switch (id) {
                case OPT_MENU_ITEM_ADD_CAM:
                    // The limit is checked again at selection, because the menu may have been
                    // built before the count changed.
                    if (CameraSet.GetClientSize() < CAMERA_MAX_LIMITS) {
                        Intent intent = new Intent();
                        intent.setClass(_this, AddDeviceActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_CAMERA_ADD);
                        break;
                    }
                    break;
                case OPT_MENU_ITEM_ABOUT:
                    String VerInfo = "";
                    try {
                        // The installed versionName goes into the About dialog. If the lookup
                        // fails, the dialog shows an empty version.
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        VerInfo = pInfo.versionName;
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                    dlg = new AboutDialog(_this, getText(R.string.dialog_AboutMe).toString(), VerInfo);
                    dlg.setCanceledOnTouchOutside(true);
                    dlg.show();
                    break;
                case OPT_MENU_ITEM_EXIT:
                    // ExitThisPage ends the whole process, not just this screen.
                    ExitThisPage();
                    break;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when it has shown a dialog asking the user to change the default view
     * password. The caller then skips opening the edit screen.
     */
    public static boolean CheckDefaultPassword(final Activity _parent, final DeviceInfo _device) {
        try {
            P2PTunnel _client = CameraSet.GetTunnel(_device.UID);
            // The non-short-circuit | evaluates both sides. A tunnel that exists but is not
            // connected on the record's channel returns false, debugger mode returns false, and a
            // null tunnel or a connected one goes on to the password test.
            if ((_client != null && !_client.IsConnected(_device.ChannelIndex)) | DatabaseManager._SystemInfo._IsDebuggerMode) {
                return false;
            }
            // Only an exact match with this fixed default value brings up the prompt.
            if (_device.View_Password.equals("000000")) {
                final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(_parent, R.style.HoloAlertDialog)).create();
                dlg.setTitle(R.string.dialog_ModifySecurityCode);
                dlg.setIcon(android.R.drawable.ic_dialog_info);
                View container = dlg.getLayoutInflater().inflate(R.layout.modify_unsafe_password, null);
                Button btnOKButton = (Button) container.findViewById(R.id.btnOK);
                // The record is set as the button's tag, and the click reads it back from v, not
                // from the captured parameter.
                container.setTag(_device);
                dlg.setView(container);
                btnOKButton.setTag(_device);
                btnOKButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            dlg.dismiss();
                            DeviceInfo _new_dev = (DeviceInfo) v.getTag();
                            P2PTunnel _tunnel = CameraSet.GetTunnel(_new_dev.UID);
                            // The tunnel is looked up again at click time. A null result makes
                            // resetupPassword return without showing its dialog.
                            DeviceListActivity.resetupPassword(_parent, _new_dev, _tunnel);
                        } catch (Exception e) {
                            Tools.ExceptionMsgPrintOut(e, new Object() {
                            }.getClass());
                        }
                    }
                });
                dlg.show();
                return true;
            }
            return false;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
            return false;
        }
    }

    /**
     * Debugger mode passes everything. Otherwise the checks run in order: empty fields, old
     * password (ignoring case), confirmation (ignoring case), then a length over 15. The first
     * failure shows a long toast and returns false.
     */
    public static boolean CheckPasswordValid(DeviceInfo _device, String _oldpassword, String _newpassword, String _confirmpassword) {
        try {
            if (DatabaseManager._SystemInfo._IsDebuggerMode) {
                return true;
            }
            if (_oldpassword.length() == 0 || _newpassword.length() == 0 || _confirmpassword.length() == 0) {
                Toast.makeText(_this, _this.getText(R.string.tips_all_field_can_not_empty).toString(), Toast.LENGTH_LONG).show();
                return false;
            } else if (!_oldpassword.equalsIgnoreCase(_device.View_Password)) {
                Tools.Log_2.Print(4, " Old Password Wrong");
                Toast.makeText(_this, _this.getText(R.string.tips_old_password_is_wrong).toString(), Toast.LENGTH_LONG).show();
                return false;
            } else if (!_newpassword.equalsIgnoreCase(_confirmpassword)) {
                Tools.Log_2.Print(4, "Confirm Password Not Match");
                Toast.makeText(_this, _this.getText(R.string.tips_new_passwords_do_not_match).toString(), Toast.LENGTH_LONG).show();
                return false;
            } else if (_newpassword.length() > 15) {
                Tools.Log_2.Print(4, "Passworsd is greater 15");
                Toast.makeText(_this, _this.getText(R.string.tips_all_field_can_greater).toString(), Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log_2.Print(3, "CheckPasswordValid SUCCESS");
        return true;
    }

    /**
     * Shows the change-password dialog for a record. OK validates the input, then a worker thread
     * sets the new password on the device, stores it in the record and reconnects through
     * ResetCamera.
     */
    public static void resetupPassword(final Activity _activity, final DeviceInfo _device, final P2PTunnel _tunnel) {
        if (_tunnel == null) {
            return;
        }
        try {
            final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(_activity, R.style.HoloAlertDialog)).create();
            dlg.setTitle(R.string.btnModifySecurityCode);
            dlg.setIcon(android.R.drawable.ic_dialog_info);
            View container = dlg.getLayoutInflater().inflate(R.layout.modify_security_code, null);
            dlg.setView(container);
            final EditText edtOldPassword = (EditText) container.findViewById(R.id.edtOldPassword);
            final EditText edtNewPassword = (EditText) container.findViewById(R.id.edtNewPassword);
            final EditText edtConfirmPassword = (EditText) container.findViewById(R.id.edtConfirmPassword);
            final TextView txtViewOldPassword = (TextView) container.findViewById(R.id.txtViewOldPassword);
            final TextView txtViewNewPassword = (TextView) container.findViewById(R.id.txtViewNewPassword);
            final TextView txtViewConfirmPassword = (TextView) container.findViewById(R.id.txtViewConfirmPassword);
            String _language_cfg = Tools.GetLocaleLanguage();
            if (!_language_cfg.equals("de-DE") && !_language_cfg.equals("es-ES") && !_language_cfg.equals("it-IT") && !_language_cfg.equals("fr-FR") && !_language_cfg.equals("ja-JP")) {
                _language_cfg.equals("ja-JP");
            }
            Button btnOKButton = (Button) container.findViewById(R.id.btnOK);
            Button btnCancelButton = (Button) container.findViewById(R.id.btnCancel);
            btnOKButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String _oldPwd = edtOldPassword.getText().toString();
                    final String _newPwd = edtNewPassword.getText().toString();
                    String _replyPwd = edtConfirmPassword.getText().toString();
                    // This first comparison is case-sensitive, so a case difference in the old
                    // password is rejected here, before CheckPasswordValid's case-insensitive
                    // test.
                    if (!_oldPwd.equals(_device.View_Password)) {
                        Toast.makeText(_activity, _activity.getString(R.string.txt_wrong_password_old), Toast.LENGTH_LONG).show();
                    } else if (Util.isPassword(_newPwd) && Util.isPassword(_replyPwd)) {
                        if (!_newPwd.equals(_replyPwd)) {
                            Toast.makeText(_activity, _activity.getString(R.string.txt_new_password2), Toast.LENGTH_LONG).show();
                        } else if (!DeviceListActivity.CheckPasswordValid(_device, _oldPwd, _newPwd, _replyPwd)) {
                        } else {
                            if (_tunnel != null) {
                                // The button and fields are disabled so the request is not sent
                                // twice while the worker thread runs.
                                v.setEnabled(false);
                                edtOldPassword.setEnabled(false);
                                edtNewPassword.setEnabled(false);
                                edtConfirmPassword.setEnabled(false);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Sets the password on channel 0 with a timeout of
                                            // 2000. If this throws, the record keeps its old
                                            // password and the dialog stays open.
                                            _tunnel.SetPassword(0, _oldPwd, _newPwd, 2000);
                                            // The record takes the new password before ResetCamera
                                            // runs, so UpdateDevice saves it and Reset connects
                                            // with it.
                                            _device.View_Password = _newPwd;
                                            DeviceListActivity.ResetCamera(_activity, _device, _tunnel);
                                            // Removing the listener first means this dismissal
                                            // does not close the connecting dialog that
                                            // ResetCamera has just asked to show.
                                            dlg.setOnDismissListener(null);
                                            dlg.dismiss();
                                            Tools.runOnUiThreadSafe(DeviceListActivity._this, new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(DeviceListActivity._this, DeviceListActivity._this.getText(R.string.tips_setting_success).toString(), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        } catch (Exception e) {
                                            Tools.ExceptionMsgPrintOut(e, new Object() {
                                            }.getClass());
                                        }
                                    }
                                }).start();
                            }
                        }
                    } else {
                        Toast.makeText(_activity, _activity.getString(R.string.txt_wrong_password_format), Toast.LENGTH_LONG).show();
                    }
                }
            });
            btnCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
            // Cancel and other dismissals close any waiting dialog that is still open.
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Tools.CloseWaitingDialog();
                }
            });
            dlg.show();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Shows a closing dialog, stops threads, cancels notifications and clears _this. It then saves
     * the records and finishes the cameras if one is connected, and the finally block exits the
     * process.
     */
    private void ExitThisPage() {
        try {
            // Once _this has been cleared, a repeated call returns without doing anything.
            if (_this == null) {
                return;
            }
            Tools.ShowWaitingDialog(_this, "", getString(R.string.close));
            Tools.StopAllThreads(true, 0);
            System.gc();
            stopOnGoingNotification();
            // From here on, static helpers see no live screen.
            _this = null;
            try {
                Tools.Log_2.Print(3, "----------> Start to close APP");
                if (CameraSet.GetClientSize() > 0) {
                    boolean _IsConnected = false;
                    // The scan stops at the first record whose tunnel is connected on channel 0.
                    for (int i = 0; i < DatabaseManager.DataCount() && !_IsConnected; i++) {
                        P2PTunnel _client = CameraSet.GetTunnel(((DeviceInfo) DatabaseManager.Get(i)).UID);
                        if (_client != null && _client.IsConnected(0)) {
                            _IsConnected = true;
                        }
                    }
                    // Device data is only saved and the cameras finished when at least one is connected
                    if (_IsConnected) {
                        DatabaseManager.SaveData(_DeviceInfoFile);
                        CameraSet.Finish();
                    }
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            } finally {
                Tools.Log_2.Print(3, "----------> End to close APP");
                System.exit(0);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Builds the list screen only once; a later call returns at once because DeviceListView is
     * already set.
     */
    private void setupView() {
        try {
            if (this.DeviceListView != null) {
                return;
            }
            // On Retry the offline screen has already set content, and requestWindowFeature would throw then.
            if (getWindow().peekDecorView() == null) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.main);
            this.addCamera = (TextView) findViewById(R.id.resetConnect);
            // The icon and menu bars are hidden, and rl is shown.
            findViewById(R.id.llIcon).setVisibility(View.GONE);
            findViewById(R.id.rl).setVisibility(View.VISIBLE);
            this.addCamera.setText(getString(R.string.dialog_AddCamera));
            findViewById(R.id.llMenu).setVisibility(View.GONE);
            findViewById(R.id.rl).setVisibility(View.VISIBLE);
            this.tvModuleTitleTextView = (TextView) findViewById(R.id.tvModuleTitleTextView);
            this.tvModuleTitleTextView.setText(getString(R.string.txtDeviceList));
            // The top-left button finishes the activity but, unlike ExitThisPage, does not end the
            // process.
            findViewById(R.id.btnTopLeftButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceListActivity.this.finish();
                }
            });
            this.DeviceListView = (ListView) findViewById(R.id.lstCameraList);
            this.DeviceListView.setAdapter(this.DevListAdapter);
            this.DeviceListView.setOnItemClickListener(this.DeviceListViewOnItemClickListener);
            // initCameraList loads the records on a worker thread, and the refresh loop started
            // next redraws whatever DatabaseManager holds until loading completes.
            initCameraList();
            // Calling run directly starts the one-second refresh chain.
            this._ClientStatusChecker.run();
            this.addCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CameraSet.GetClientSize() < CAMERA_MAX_LIMITS) {
                        Intent intent = new Intent();
                        intent.setClass(DeviceListActivity._this, AddDeviceActivity.class);
                        DeviceListActivity.this.startActivityForResult(intent, REQUEST_CODE_CAMERA_ADD);
                    }
                }
            });
            // The delete icon toggles the remove buttons for all rows at once.
            findViewById(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceListActivity.this.DevListAdapter.setShowDeleteBtn(!DeviceListActivity.this.DevListAdapter.isShowDeleteBtn());
                }
            });
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Shows an alert with a single button that dismisses it. The context must be able to host a
     * dialog, which is why callers here pass _this.
     */
    public static void showAlert(Context context, CharSequence title, CharSequence message, CharSequence buttonText) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }

    /**
     * Shows a loading dialog, then on a SafeThread loads the records, creates a camera for each
     * and updates the limit display. PostProcessorUI closes the dialog and replays the launch
     * intent.
     */
    private void initCameraList() {
        try {
            Tools.ShowWaitingDialog(_this, "", _this.getString(R.string.loading));
            new Tools.SafeThread(this, new Object().getClass()) {
                @Override
                public void Processor() {
                    // Falls back to the old database format when the device file cannot be loaded
                    if (!DatabaseManager.LoadData(DeviceListActivity._DeviceInfoFile)) {
                        // Records read from the older store are written straight to the current
                        // file, so the next start loads that file.
                        DatabaseManager.LoadData(new DatabaseManagerV1(DeviceListActivity._this), false);
                        DatabaseManager.SaveData(DeviceListActivity._DeviceInfoFile);
                    }
                    // Debugger mode is switched off after every load, whatever the file held.
                    DatabaseManager._SystemInfo._IsDebuggerMode = false;
                    for (int i = 0; i < DatabaseManager.DataCount(); i++) {
                        DeviceListActivity.CreateCamera((DeviceInfo) DatabaseManager.Get(i));
                    }
                    // The notification title and the limit check both run after the cameras are
                    // created, so they see the new counts.
                    DeviceListActivity.this.SendCameraSizeNotify();
                    DeviceListActivity.this.verifyCameraLimit();
                }

                @Override
                public void PostProcessorUI() {
                    Tools.CloseWaitingDialog();
                    // A notification's tap that starts this screen carries its camera as onNewIntent's does.
                    DeviceListActivity.this.onNewIntent(DeviceListActivity.this.getIntent());
                }
            }.start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }

    private void startOnGoingNotification(String message) {
    }

    /**
     * Cancels notification ids 0 and 1. showNotification uses random ids from 1 to 98, so id 1
     * here can also clear one of those alerts.
     */
    private void stopOnGoingNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(0);
            notificationManager.cancel(1);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Builds an alert that opens EventListActivity with the device's UID, name, channel and
     * credentials.
     */
    private void showNotification(DeviceInfo _device, int _nChannel, int _nEventType, long _eventTime) {
        try {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Bundle bundle = new Bundle();
            bundle.putString("dev_uid", _device.UID);
            bundle.putString("dev_nickname", _device.NickName);
            bundle.putInt("camera_channel", _nChannel);
            bundle.putString("view_acc", _device.View_Account);
            bundle.putString("view_pwd", _device.View_Password);
            Intent intent = new Intent(this, EventListActivity.class);
            intent.setAction("notification_cancelled");
            // NEW_TASK with CLEAR_TOP brings an existing event list to the front instead of
            // stacking another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bundle);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every alert share one PendingIntent,
            // so older alerts open the event list of the latest device.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getDefault());
            calendar.setTimeInMillis(_eventTime);
            calendar.add(Calendar.MONTH, 0);
            Notification notification = new Notification.Builder(this).setContentTitle(getText(R.string.app_name)).setContentText(String.format(getText(R.string.ntfIncomingEvent).toString(), _device.NickName)).setContentIntent(pendingIntent).setDefaults(16).setSmallIcon(R.drawable.ic_launcher).build();
            // EventNotification values 0, 1 and 2 select lights, sound or vibration, and any other
            // value selects all three.
            if (_device.EventNotification == 0) {
                // These replace the defaults set on the builder.
                notification.defaults = Notification.DEFAULT_LIGHTS;
            } else if (_device.EventNotification == 1) {
                notification.defaults = Notification.DEFAULT_SOUND;
            } else if (_device.EventNotification == 2) {
                notification.defaults = Notification.DEFAULT_VIBRATE;
            } else {
                notification.defaults = Notification.DEFAULT_ALL;
            }
            // Random ids from 1 to 98 stop a new alert from replacing the previous one, though two
            // alerts can get the same id.
            mNotificationManager.notify(new Random().nextInt(98) + 1, notification);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Maps an event code to its label. Code 0 means all when bAll is set and full-time recording
     * otherwise, and unknown codes give an empty string. Example: 16 gives the reboot label.
     */
    public static String getEventType(Context context, int _nEventType, boolean bAll) {
        String eventString = "";
        try {
            switch (_nEventType) {
                case 0:
                    return (bAll ? context.getText(R.string.evttype_all) : context.getText(R.string.evttype_fulltime_recording)).toString();
                case 1:
                    return context.getText(R.string.evttype_motion_detection).toString();
                case 2:
                    return context.getText(R.string.evttype_video_lost).toString();
                case 3:
                    return context.getText(R.string.evttype_io_alarm).toString();
                case 4:
                    return context.getText(R.string.evttype_motion_pass).toString();
                case 5:
                    return context.getText(R.string.evttype_video_resume).toString();
                case 6:
                    return context.getText(R.string.evttype_io_alarm_pass).toString();
                case 16:
                    return context.getText(R.string.evttype_expt_reboot).toString();
                case 17:
                    return context.getText(R.string.evttype_sd_fault).toString();
                default:
                    return eventString;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
            return "";
        }
    }

    /**
     * Turns a tunnel's status on a channel into display text, and the first connected or streaming
     * status also schedules the firmware check.
     */
    public static String GetConnectStatus(P2PTunnel _client, int _ChannelIndex) {
        try {
            // With no live screen there are no string resources to use, so a fixed English word is
            // returned.
            if (_this == null) {
                return "Offline";
            }
            if (_client == null) {
                return _this.getString(R.string.connstus_disconnect);
            }
            // The default label sits in the middle of the switch but only catches unmatched
            // values, which break out to the unknown-device text at the end.
            switch (_client.GetConnectStatus(_ChannelIndex)) {
                case P2PTunnel.ConnectStatus.SessionFail:
                    return _this.getText(R.string.connstus_connection_failed).toString();
                case P2PTunnel.ConnectStatus.Offline:
                    return _this.getText(R.string.txtCameraOffline).toString();
                case P2PTunnel.ConnectStatus.WrongPassword:
                    return _this.getText(R.string.connstus_wrong_password).toString();
                case P2PTunnel.ConnectStatus.NoRespone:
                    return _this.getText(R.string.tips_wifi_remote_device_timeout).toString();
                default:
                    break;
                case P2PTunnel.ConnectStatus.Disconnect:
                    return _this.getText(R.string.connstus_disconnect).toString();
                case P2PTunnel.ConnectStatus.Connecting:
                    return _this.getText(R.string.connstus_connecting).toString();
                case P2PTunnel.ConnectStatus.Connected:
                case P2PTunnel.ConnectStatus.Streaming:
                    // The first connected device triggers the firmware version check
                    if (_IsGetDeviceInfo) {
                        // handleMessage runs 800 ms later on the main thread and builds the
                        // per-device listeners.
                        CheckversionHandler.sendEmptyMessageDelayed(0, 800L);
                        _IsGetDeviceInfo = false;
                    }
                    return _this.getText(R.string.connstus_connected).toString();
                case P2PTunnel.ConnectStatus.Retrieving:
                    return _this.getText(R.string.refreshing).toString();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return _this.getText(R.string.connstus_unknown_device).toString();
    }

    private void showSDCardFormatDialog(P2PTunnel client, final DeviceInfo device) {
        try {
            final AlertDialog dlg = new AlertDialog.Builder(_this).create();
            dlg.setTitle(R.string.dialog_FormatSDCard);
            dlg.setIcon(android.R.drawable.ic_dialog_info);
            View container = dlg.getLayoutInflater().inflate(R.layout.format_sdcard, null);
            dlg.setView(container);
            final CheckBox chbShowTipsFormatSDCard = (CheckBox) container.findViewById(R.id.chbShowTipsFormatSDCard);
            Button btnFormatSDCardButton = (Button) container.findViewById(R.id.btnFormatSDCard);
            Button btnCloseButton = (Button) container.findViewById(R.id.btnClose);
            btnFormatSDCardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    device.ShowTipsForFormatSDCard = chbShowTipsFormatSDCard.isChecked();
                    DeviceListActivity.UpdateDevice(device);
                    dlg.dismiss();
                }
            });
            btnCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    device.ShowTipsForFormatSDCard = chbShowTipsFormatSDCard.isChecked();
                    DeviceListActivity.UpdateDevice(device);
                    dlg.dismiss();
                }
            });
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Handles an intent that carries dev_uid. If the camera is not connected, the row's push badge
     * count goes up; if it is connected, the count resets and the event list opens.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);
            P2PTunnel _client = null;
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The lookup uses channel 0 whatever channel the intent carries.
                DeviceInfo dev = DatabaseManager.Get(bundle.getString("dev_uid"), 0);
                if (dev != null) {
                    _client = CameraSet.GetTunnel(dev.UID);
                }
                if (_client == null || !_client.IsConnected(dev.ChannelIndex)) {
                    // PushMsgCount feeds the badge that getView shows on the row.
                    dev.PushMsgCount++;
                    this.DevListAdapter.notifyDataSetChanged();
                } else {
                    dev.PushMsgCount = 0;
                    Bundle mbundle = new Bundle();
                    mbundle.putString("dev_uid", dev.UID);
                    mbundle.putString("dev_nickname", dev.NickName);
                    mbundle.putInt("camera_channel", dev.ChannelIndex);
                    mbundle.putString("view_acc", dev.View_Account);
                    mbundle.putString("view_pwd", dev.View_Password);
                    Intent intentSubs = new Intent(this, EventListActivity.class);
                    intentSubs.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentSubs.putExtras(mbundle);
                    startActivity(intentSubs);
                }
            }
            // setIntent makes getIntent return this intent, and initCameraList passes getIntent
            // back here after loading.
            setIntent(intent);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * With no tunnels the title is the app-running text. Otherwise it is the camera-running text
     * with the count; for example, 2 tunnels put 2 in the title.
     */
    private void SendCameraSizeNotify() {
        try {
            String title = CameraSet.GetClientSize() == 0 ? String.format(getText(R.string.ntfAppRunning).toString(), getText(R.string.app_name).toString()) : String.format(getText(R.string.ntfCameraRunning).toString(), Integer.valueOf(CameraSet.GetClientSize()));
            startOnGoingNotification(title);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Shows the add button while there are fewer than CAMERA_MAX_LIMITS records and hides it from
     * that count on, then rebuilds the options menu. Example: 3 records show it, 4 hide it.
     */
    private void verifyCameraLimit() {
        try {
            Tools.runOnUiThreadSafe(_this, new Runnable() {
                @Override
                public void run() {
                    try {
                        // Before setupView has built the list there is nothing to update.
                        if (DeviceListActivity.this.DeviceListView == null) {
                            return;
                        }
                        if (DatabaseManager.DataCount() < CAMERA_MAX_LIMITS) {
                            DeviceListActivity.this.addCamera.setVisibility(View.VISIBLE);
                        } else {
                            DeviceListActivity.this.addCamera.setVisibility(View.GONE);
                        }
                        DeviceListActivity.this.DevListAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            });
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        // invalidateOptionsMenu runs on the calling thread, outside the post to the UI thread.
        invalidateOptionsMenu();
    }

    /**
     * Rows are read from DatabaseManager by position, so the list follows the stored order.
     */
    class DeviceListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        /**
         * A plain flag, set while a row is being built or a refresh is running, and checked by
         * both getView and notifyDataSetChanged.
         */
        private boolean _IsUpdating = false;
        private boolean showDeleteBtn = false;

        public DeviceListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            try {
                return DatabaseManager.DataCount();
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            try {
                return DatabaseManager.Get(position);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // Waits up to about two seconds for a running update to finish
                int i = 0;
                // Example: if the flag stays set, the loop ends after 2000 one-millisecond sleeps
                // and the row is built anyway.
                while (i < 2000 && this._IsUpdating) {
                    Thread.sleep(1L);
                    i++;
                }
                // Set before the work and cleared in finally, so an early return or an exception
                // still releases it.
                this._IsUpdating = true;
                // Positions at or beyond the current count return null.
                if (position >= getCount()) {
                    return null;
                }
                if (convertView == null) {
                    convertView = this.mInflater.inflate(R.layout.device_list, null);
                    ViewHolder holder = new ViewHolder();
                    holder.img = (ImageView) convertView.findViewById(R.id.img);
                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    holder.info = (TextView) convertView.findViewById(R.id.info);
                    holder.status = (TextView) convertView.findViewById(R.id.status);
                    holder.eventLayout = (FrameLayout) convertView.findViewById(R.id.eventLayout);
                    holder.GCM_Prompt = (TextView) convertView.findViewById(R.id.GCM_Prompt);
                    // The remove listener is attached once per inflated view and reads its record
                    // from the tag set during binding, so a recycled view removes the record it
                    // currently shows.
                    holder.eventLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                final DeviceInfo _dev = (DeviceInfo) v.getTag();
                                new AlertDialog.Builder(DeviceListActivity._this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(DeviceListActivity.this.getText(R.string.tips_warning)).setMessage(DeviceListActivity.this.getText(R.string.tips_remove_camera_confirm)).setPositiveButton(DeviceListActivity.this.getText(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            DeviceListActivity.RemoveDevice(_dev);
                                        } catch (Exception e) {
                                            Tools.ExceptionMsgPrintOut(e, new Object() {
                                            }.getClass());
                                        }
                                    }
                                }).setNegativeButton(DeviceListActivity.this.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).show();
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {
                                }.getClass());
                            }
                        }
                    });
                    // The holder is stored as the view's tag so recycled views skip the
                    // findViewById calls.
                    convertView.setTag(holder);
                }
                DeviceInfo _dev = (DeviceInfo) DatabaseManager.Get(position);
                ViewHolder holder = (ViewHolder) convertView.getTag();
                // The remove frame follows the toggle on every bind, so recycled views also pick
                // up the current state.
                if (this.showDeleteBtn) {
                    holder.eventLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.eventLayout.setVisibility(View.GONE);
                }
                if (_dev != null && holder != null) {
                    P2PTunnel _client = CameraSet.GetTunnel(_dev.UID);
                    // The status text is worked out again on every bind, and this is also the path
                    // that starts the firmware check.
                    _dev.Status = DeviceListActivity.GetConnectStatus(_client, _dev.ChannelIndex);
                    holder.index = position;
                    holder.title.setText(_dev.NickName);
                    holder.info.setText(_dev.UID);
                    holder.status.setText(_dev.Status);
                    // INVISIBLE keeps the badge's space even when there are no pushes.
                    holder.GCM_Prompt.setVisibility(_dev.PushMsgCount != 0 ? View.VISIBLE : View.INVISIBLE);
                    holder.GCM_Prompt.setText(Integer.toString(_dev.PushMsgCount));
                    holder.eventLayout.setTag(_dev);
                    // Only the first snapshot is shown, and a null bitmap leaves the image empty.
                    holder.img.setImageBitmap(_dev.Snapshots[0]);
                    return convertView;
                }
                return null;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
                // On an error the convertView passed in is returned unchanged, and it can be null.
                return convertView;
            } finally {
                this._IsUpdating = false;
            }
        }

        @Override
        public void notifyDataSetChanged() {
            try {
                // A refresh asked for while a row is being built is dropped rather than delayed,
                // and the next one-second tick redraws.
                if (this._IsUpdating) {
                    return;
                }
                this._IsUpdating = true;
                super.notifyDataSetChanged();
                this._IsUpdating = false;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }

        /**
         * Changing the toggle redraws every row through notifyDataSetChanged.
         */
        public void setShowDeleteBtn(boolean show) {
            this.showDeleteBtn = show;
            notifyDataSetChanged();
        }

        public boolean isShowDeleteBtn() {
            return this.showDeleteBtn;
        }

        /**
         * Caches a row's views, and index holds the position it was last bound to.
         */
        public final class ViewHolder {
            public TextView GCM_Prompt;
            public FrameLayout eventLayout;
            public TextView info;
            public int disconnectTick = 0;
            public int index = -1;
            public ImageView img = null;
            public TextView title = null;
            public TextView status = null;

            public ViewHolder() {
            }
        }
    }

    /**
     * Redraws the list when a broadcast names the UID of a stored camera. Broadcasts without
     * dev_uid are ignored.
     */
    private class ResultStateReceiver extends BroadcastReceiver {
        private ResultStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String uid = intent.getStringExtra("dev_uid");
                if (uid != null) {
                    for (int i = 0; i < DatabaseManager.DataCount(); i++) {
                        DeviceInfo _dev = (DeviceInfo) DatabaseManager.Get(i);
                        // A UID held by several records causes one redraw per match.
                        if (_dev != null && _dev.UID.equals(uid)) {
                            DeviceListActivity.this.DevListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }
}
