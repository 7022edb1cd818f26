/*
 * Lets the user send the phone's current 2.4 GHz Wi-Fi credentials to a camera, then waits for
 * that camera to come online. onCreate loads the device record for the uid and channel extras and
 * wires the send button. onResume runs initWifi, which reads the connected SSID, BSSID and IP into
 * fields and binds the password box that the send handler reads later. Sending runs SmartLink on a
 * worker thread that polls a LAN search and SmartLink.IsConnected once a second; success goes to
 * ExitThisPage(true) on the UI thread, and a timeout posts message 1 to handler.
 */
package com.jaldemex.elrobabycam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.torsavio.cloud.MetaClient;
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

public class SmartLinkActivity extends Activity
{
 
	private Button btnSend = null;
	/**
	 * Filled by initWifi with the surrounding quotes stripped; stays empty if Wi-Fi is off or the
	 * SSID can't be read, and is passed unchanged to SmartLink.Start.
	 */
	private String _WIFI_SSID = "";   //目前連接的Wifi連接點的SSID
	private String _WIFI_PASSWORD = ""; //Wifi帳號Password
	/**
	 * Raw int from WifiInfo.getIpAddress, handed to SmartLink.Start; stays 0 until initWifi reads
	 * a connected network.
	 */
	private int _WIFI_IPAddress = 0; //行動裝置所在的Wifi的IP Address
	private DeviceInfo mDevice = null;
	private String uid = ""; //伺服器認列的帳號
	private int devCh;
	private EditText editWifiPWD;
	private List<ScanResult> mWifiList;
	private ArrayList<String> mWifiList_String;
	private CheckBox imgButton_showPW;
	private MetaClient.Client _Client = null;
	/**
	 * Only set when CameraSet returns a client for this uid, so it can stay null; ExitThisPage
	 * resets it when the security code changes.
	 */
	private P2PTunnel mTunnel = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_smart_link);
		
		try 
		{
			uid = getIntent().getStringExtra("uid");
			// -1 when the launching intent carries no "ch" extra; uid and channel together key the
			// DatabaseManager lookup.
			devCh = getIntent().getIntExtra("ch", -1);
			mDevice = DatabaseManager.Get(uid, devCh); //從資料庫取得設備資料
			
			// Any exception in this block is logged and the page still opens, leaving mDevice,
			// _Client or mTunnel null.
			_Client = CameraSet.GetMetaClient(uid);
			if (_Client != null)
				mTunnel = CameraSet.GetTunnel(_Client);
		}
		catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); }
		
		btnSend = (Button) findViewById(R.id.btn_send);

		findViewById(R.id.btnTopLeftButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ExitThisPage(false);
			}
		});	
		
		btnSend.setOnClickListener(new Button.OnClickListener() 
		{	
			public void onClick(View v) 
			{
				try
				{
					int frequency = 0;
					
					// The band is checked at click time, not taken from onResume, because the user
					// may have switched networks since.
					WifiManager WIFIManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = WIFIManager != null ? WIFIManager.getConnectionInfo() : null;
					
					if (wifiInfo != null) frequency = wifiInfo.getFrequency();
					// getFrequency is in MHz, so 2.4 GHz channels (about 2412–2484) pass, while 5
					// GHz ones (5180 and up) stop here with a toast before anything is sent.
					if (frequency > 5000) { //測試此為5G Band?
						Toast.makeText(SmartLinkActivity.this, getText(R.string.dialog_Msg_SmartLink_Frequency_Over), Toast.LENGTH_LONG).show();
						return;
					}
					
					// This works because editWifiPWD is bound in initWifi, which onResume always
					// runs before the button can be tapped.
					_WIFI_PASSWORD = editWifiPWD.getText().toString();  //edittext取出編輯之密碼
					Tools.ShowWaitingDialog(SmartLinkActivity.this, getString(R.string.dialog_Title_SmartLink), getString(R.string.dialog_Msg_SmartLink));
					// The broadcast and polling block for 20 seconds or more, so they run off the
					// UI thread; the waiting dialog stays up until the finally block.
					new Thread(new Runnable() 
					{
						public void run()
						{
							try
							{
							    SmartLink.Start(_WIFI_SSID, _WIFI_PASSWORD, _WIFI_IPAddress);
							    
								//等待設備上線(約20秒逾時)
							    int totalTime = 20*1000;
							    boolean isOnline = false;
							    // Twenty passes, each a one-second sleep plus a LAN search, so the
							    // real wait is 20 seconds plus however long the searches take.
							    for (int i = 0; i < (totalTime/1000); i++)
							    {
							    	//中斷時結束等待
							    	Thread.sleep(1000);
							    	try
							    	{
									    JSONArray ds = CameraSet.SearchByLan(3000);
									    if (ds != null)
									    {
									    	JSONObject d = null;
									    	for (int j = 0; j < ds.length(); j++)
									    	{
									    		d = ds.getJSONObject(j);
									    		@SuppressWarnings("unused")
												String deviceName = d.optString("name", "");
												String deviceUID = d.optString("uid", "");
									  		
												// The camera counts as online once a device with the
												// same uid answers the LAN search; other devices
												// found are ignored.
												if (deviceUID.equals(uid))
									    		{
									    			isOnline = true;
									    			break;
									    		}
									    	}
									    }
									    // Falls back to SmartLink's own connected flag when the
									    // LAN search did not list the camera.
									    if (!isOnline) isOnline = SmartLink.IsConnected();
									    if (isOnline) break;
							    	}
							    	catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); }
							    }
							    
							    // ExitThisPage touches views and finishes the activity, so it is
							    // posted to the UI thread; the timeout path goes through handler
							    // for the same reason.
							    if (isOnline) //連接WIFI為在線狀態
							    	runOnUiThread(new Runnable() { public void run() { ExitThisPage(true); } });
							    else //連接WIFI為離線狀態
									if (handler != null) handler.sendMessage(Message.obtain(handler, 1));	
							}
							catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); }
							finally 
							{
								// Runs on every exit, including exceptions and interrupts, so the
								// dialog closes and SmartLink stops either way.
								Tools.CloseWaitingDialog();
								SmartLink.Stop();
							}
						}
					}
					).start();
				}
				catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); }
			}
		});
		
	
	}
	
	@Override
	protected void onResume() 
	{   
	    super.onResume();
	    // Rereading Wi-Fi on every resume picks up a network change, or a location setting turned
	    // on while the user was away.
	    initWifi();

	}
	
	public void initWifi()
	{	
		imgButton_showPW = (CheckBox) findViewById(R.id.imgButton_showPW);
		EditText editWifiSSID = (EditText) findViewById(R.id.edtWifiSSID);  //edittext提供wifi ssid編輯
		EditText editWifiMAC = (EditText) findViewById(R.id.edtWifiMAC);  //edittext提供wifi mac編輯
		editWifiPWD = (EditText) findViewById(R.id.edtWifiPassword);  //edittext提供wifi pwd編輯
		
	    passwordShowOrHide(imgButton_showPW, editWifiPWD);
	
		
		try
		{		
			 //WIFI相關處理程序
			WifiManager WIFIManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = WIFIManager != null?WIFIManager.getConnectionInfo():null;
			
			if (WIFIManager != null && WIFIManager.isWifiEnabled())
			{
				if (wifiInfo != null)
				{ 	
					_WIFI_SSID = wifiInfo.getSSID();
					// WifiInfo reports this value when the SSID cannot be read, for example while
					// location is off on recent Android, so the user is sent to turn location on
					// instead of having the fields filled.
					if(_WIFI_SSID.equals("<unknown ssid>"))
					{
						openGPSSEtting();
					} 
					else
					{
						// getSSID wraps a UTF-8 name in double quotes, so "\"Home\"" becomes Home.
						_WIFI_SSID = _WIFI_SSID.substring(1, _WIFI_SSID.length() - 1);
						_WIFI_IPAddress = wifiInfo.getIpAddress();
						editWifiSSID.setText(_WIFI_SSID);
						editWifiSSID.setTextColor(Color.GRAY);
						String bssid = wifiInfo.getBSSID().toUpperCase();
						editWifiMAC.setText(bssid);
						editWifiMAC.setTextColor(Color.GRAY);
					}
				}			
				WIFIManager.startScan();// 開始掃描wifi熱點
				mWifiList = WIFIManager.getScanResults();// 取得掃描結果								
				mWifiList_String = new ArrayList<String>();//定義 wifi字串

				for (int i = 0; i < mWifiList.size(); i++)
				{
					// Keeps only SSIDs of access points below 5000 MHz, matching the band limit
					// the send button enforces.
					if(mWifiList.get(i).frequency < 5000) {
                        mWifiList_String.add(mWifiList.get(i).SSID);
                    }
				}
			}
		} 
		catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); }
	}
		
	
	public void passwordShowOrHide(CheckBox btn_im, final EditText _et_Password)
	{

        btn_im.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				 if(isChecked)
		            {
		            	//明碼實現
		            	_et_Password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		            }
		            else
		            {
		            	//密碼隱藏
		            	_et_Password.setTransformationMethod(PasswordTransformationMethod.getInstance());
		            }
		            //設置游標至文字末端
		                _et_Password.setSelection(_et_Password.length());
			}
		});
	}


	
	
	//連線逾時提示
	@SuppressWarnings("deprecation")
    Handler handler = new Handler()
	{
		// Created as a field on the main thread, so it runs there and can show toasts for the
		// worker thread.
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			// Message 1 is only sent when all twenty passes end without the camera being found.
			if (msg.what == 1)
			{
				Toast.makeText(SmartLinkActivity.this, getText(R.string.dialog_Msg_SmartLink_TimeOut), Toast.LENGTH_LONG).show();
			}
		}
	};
	
	//退出本功能頁面
	private void ExitThisPage(boolean isOK)
	{
		try 
		{
			if (isOK)
			{
				try
				{
					String deviceNickName = getIntent().getStringExtra("nickName");
					String deviceSecurityCode = getIntent().getStringExtra("securityCode");
					// A missing device record or missing extras throws here; the exception is
					// caught below and the page finishes without saving.
					boolean isNickNameModify = !mDevice.NickName.equals(deviceNickName);
					// The code counts as unchanged only when it is non-empty and either equals the
					// stored one or equals the "&&&&&&" literal. For example, with "abc" stored,
					// an extra of "abc" keeps it, while "xyz" or "" replaces it.
					boolean isSecModify = !(((mDevice.View_Password.equals(deviceSecurityCode)) || (deviceSecurityCode.equals("&&&&&&"))) && (deviceSecurityCode.length() > 0));
					
					if (isNickNameModify || isSecModify)
					{
						if (isNickNameModify) mDevice.NickName = deviceNickName;
						if (isSecModify) mDevice.View_Password = deviceSecurityCode; 
						DeviceListActivity.UpdateDevice(mDevice);
						Toast.makeText(SmartLinkActivity.this, getText(R.string.tips_edit_camera_ok).toString(), Toast.LENGTH_SHORT).show();  //設定成功
						// The tunnel is rebuilt with the new password only when the security code
						// changed; a nickname-only change just saves the record.
						if (mTunnel != null && isSecModify)
							mTunnel.Reset(mDevice.UID, mDevice.View_Account, mDevice.View_Password);
					}
				}
				catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); }				
			}
		}
		finally
		{
			// In finally, so the page closes for both the back button and a successful link, even
			// if saving throws.
			finish();
		}
	}
	
	
	//檢查GPS是否開啟
	private boolean checkGpsIsOpen() 
	{
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// Checks only the GPS provider, so network-only location counts as off here.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	//開啟GPS 
	private void openGPSSEtting()
	{	
		//此處作為GPS功能是否開啟判斷
		if(checkGpsIsOpen()) return;
		
		// The dialog can't be cancelled, so the user must choose: cancel closes the page, and
		// settings opens location settings, after which initWifi checks again on resume.
		new AlertDialog.Builder(SmartLinkActivity.this)
		.setTitle(getString(R.string.txt_open_gps))
		.setMessage(getString(R.string.txt_go_to_open))
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {

			    dialog.dismiss();
			    finish();
			}
		})
		.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				
				//轉移GPS設置
				startActivityForResult(intent, 3);
			}
		})
		.setCancelable(false)
		.show();
	}

	
}
