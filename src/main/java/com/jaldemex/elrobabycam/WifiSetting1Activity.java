/*
 * Screen that lists the 2.4 GHz networks from the phone's own Wi-Fi scan and sends the chosen SSID
 * and password to a camera over its P2P tunnel. onCreate reads the device UID and channel from the
 * intent extras, opens the client and tunnel through InitClient, and wires the buttons. It then
 * calls initWifi, which the refresh button also calls. The send button builds a set-Wi-Fi request
 * and waits for the reply. It then shows either a success dialog that closes the screen or a
 * failure toast. Spinner positions index mWifiList_String, which initWifi fills.
 */
package com.jaldemex.elrobabycam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class WifiSetting1Activity extends Activity {
    /**
     * Raw scan results. Only the 2.4 GHz subset is copied into mWifiList_String.
     */
    private List<ScanResult> mWifiList;
    private Spinner wifiL_Spinner;
    private CheckBox imgButton_showPW;
    private Button btnManualLinkSend;
    private EditText editWifiPWD_M;
    private ArrayList<String> mWifiList_String;
    private MetaClient.Client _Client = null;
    private P2PTunnel mTunnel = null;
    private DeviceInfo mDevice = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_wifi_setting1);

        Bundle bundle = getIntent().getExtras();
        // Without extras, mDevice stays null and InitClient returns at once. Sending then shows
        // only the failure toast.
        if(bundle != null)
        {
          String uid = bundle.getString("dev_uid");
          // getInt returns 0 when the camera_channel extra is missing.
          int ch = bundle.getInt("camera_channel");
          mDevice = DatabaseManager.Get(uid, ch);
        }
        this.InitClient();

        editWifiPWD_M = (EditText) findViewById(R.id.edtWifiPassword_M);
        wifiL_Spinner = (Spinner) findViewById(R.id.wifi_List_spinner);
        btnManualLinkSend = (Button) findViewById(R.id.btnManualSend);
        findViewById(R.id.btnTopLeftButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiSetting1Activity.this.finish();
            }
        });

        imgButton_showPW = (CheckBox) findViewById(R.id.imgButton_showPW_M);

        // Runs after the views above are found, because it reads imgButton_showPW and
        // editWifiPWD_M.
        initWifi();

       findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {

           @Override
           public void onClick(View v) {
               initWifi();
           }
       });

        btnManualLinkSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // If initWifi never filled the list because Wi-Fi was off, or nothing is
                    // selected, this throws. The catch only logs it, so no toast appears.
                    String ssid = mWifiList_String.get(wifiL_Spinner.getSelectedItemPosition());
                    String pwd = editWifiPWD_M.getText().toString();

                    byte netType = 0;
                    byte resv = 0;
                    if (mTunnel != null)
                    {
                        // SSID and password are encoded with the platform default charset. netType
                        // and resv are both sent as 0.
                        byte[] request = P2PCommand.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), pwd.getBytes(), netType, resv);
                        // 834: set Wi-Fi config request
                        byte[] readData = mTunnel.SendCommandAndWaitResp(0, 834, request, 2500);
                        // This toast appears only after the send-and-wait call above has returned
                        // on the UI thread.
                        Toast.makeText(WifiSetting1Activity.this, getString(R.string.set_loading), Toast.LENGTH_LONG).show();
                        if (readData != null) {
                            final P2PCommand.SMsgAVIoctrlSetWifiResp sWIFICONFIGInfo = new P2PCommand.SMsgAVIoctrlSetWifiResp(readData);
                            // Success is read from the static result field of
                            // SMsgAVIoctrlSetWifiResp, not from sWIFICONFIGInfo. A value of 1
                            // opens the dialog. Any other value, or a null reply, falls through to
                            // the failure toast.
                            if (P2PCommand.SMsgAVIoctrlSetWifiResp.result == 1) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(WifiSetting1Activity.this);
                                builder.setTitle(getString(R.string.set_success));
                                // Not cancelable, so OK is the only way out, and it both dismisses
                                // the dialog and finishes the screen.
                                builder.setCancelable(false);
                                builder.setMessage(getString(R.string.ml_Msg_Success));
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            dialog.dismiss();
                                            WifiSetting1Activity.this.finish();
                                        } catch (Exception ex) {
                                            Tools.ExceptionMsgPrintOut(ex, new Object() {
                                            }.getClass());
                                        }
                                    }
                                });

                                final AlertDialog alert = builder.create();
                                alert.show();
                                // Skips the failure toast below.
                                return;
                            }
                        }
                    }
                    Toast.makeText(WifiSetting1Activity.this, getString(R.string.ml_Msg_Fail), Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                }
            }
        });

    }

    /**
     * A new listener replaces any earlier one on the box, so repeated calls from initWifi leave
     * exactly one in place.
     */
    public void passwordShowOrHide(CheckBox box, final EditText _et_Password) {

        /**
         * Password show or hide
         */
        box.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if(isChecked)
                    _et_Password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                else
                    _et_Password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                // Puts the cursor back at the end of the text after switching visibility.
                _et_Password.setSelection(_et_Password.length());
            }
        });
    }
    /**
     * When no device was found, _Client and mTunnel stay null. mTunnel is set only when a client
     * exists for the UID.
     */
    private void InitClient()
    {
        try
        {
            if(mDevice == null)
            {
                return;
            }
            _Client = CameraSet.GetMetaClient(mDevice.UID);
            if(_Client != null)
            {
                mTunnel	= CameraSet.GetTunnel(_Client );
            }
        }
        catch (Exception e)
        {

            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }
    public void initWifi()
    {
        try
        {
            passwordShowOrHide( imgButton_showPW,editWifiPWD_M);
            Tools.runOnUiThreadSafe(this, new Runnable() {
                @Override
                public void run(){
                    // This dialog is closed below once the scan results are read.
                    Tools.ShowWaitingDialog(WifiSetting1Activity.this, "", getString(R.string.connstus_connecting));
                }
            });

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo;
            if (wifiManager != null)
            {
                wifiInfo= wifiManager.getConnectionInfo();
            }

            // When Wi-Fi is off or the service is missing, the spinner and mWifiList_String stay
            // as they were, which is null on the first call. The dialog is still closed below.
            if (wifiManager != null && wifiManager.isWifiEnabled())
            {
                // startScan only requests a scan. getScanResults returns the results the system
                // already holds, so a newer scan may show up only on a later refresh.
                wifiManager.startScan();
                mWifiList = wifiManager.getScanResults();
                mWifiList_String = new ArrayList<String>();
                // only 2.4 GHz networks
                for(int i =0;i<mWifiList.size();i++) {
                        // Frequency is in MHz, so a 2412 MHz network is kept and a 5180 MHz one is
                        // dropped. Duplicate and empty SSIDs are not filtered.
                        if(mWifiList.get(i).frequency<5000)
                        mWifiList_String.add(mWifiList.get(i).SSID );
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        this, R.layout.view_list_item ,mWifiList_String );
                // Finds the same spinner view already stored in onCreate.
                wifiL_Spinner  = (Spinner)findViewById(R.id.wifi_List_spinner);
                wifiL_Spinner .setAdapter(adapter);
                wifiL_Spinner .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int position, long id) {
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

            }
            // Closes the waiting dialog directly, while the show was posted through
            // runOnUiThreadSafe. Both run on the UI thread when initWifi is called from onCreate
            // or a click.
            Tools.CloseWaitingDialog();
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }
}
