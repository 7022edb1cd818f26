/*
 * Screen that fetches the Wi-Fi networks a camera reports over its P2P tunnel and lets the user
 * pick one, see its security and signal, and type a password. The caller must set the static
 * devUID and devCH before onResume. onResume looks the device up, opens the client and tunnel
 * through InitClient, then clicks Refresh. Refresh runs UpdateWifiList on a background thread
 * behind a waiting dialog. UpdateWifiList merges the results into _WIFIList and rebuilds the
 * spinner on the UI thread. Choosing an item fills the security and signal labels, and OK or
 * Cancel closes the screen.
 */
package com.jaldemex.elrobabycam;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WiFiSettingActivity extends Activity {

	/**
	 * Static, so the value outlives any single instance. An empty value makes onResume skip the
	 * device lookup and the refresh.
	 */
	public static String devUID = "";
    public static int devCH = 0;


    private DeviceInfo mDevice = null;
    private MetaClient.Client _Client = null;
    private P2PTunnel		mTunnel			= null;

    private Spinner spinWiFiSSID = null;
    private TextView txtWiFiSignal = null;
    private TextView txtWiFiSecurity = null;
    private EditText edtWiFiPassword = null;
    private CheckBox checkBox = null;

    private android.widget.Button btnOK = null;
    private android.widget.Button btnCancel = null;
    private android.widget.Button btnRefresh = null;

	/**
	 * Merged networks shown in the spinner. Spinner positions index this list directly.
	 */
	private ArrayList<JSONObject> _WIFIList = new ArrayList<JSONObject>();

	private boolean stopCheck = true;

    private AdapterView.OnItemSelectedListener spinWifiItemSelectedListener = new Spinner.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            try
            {

                // Positions outside _WIFIList are ignored, and the labels keep their previous
                // text.
                if (position >= 0 && position < _WIFIList.size())
                {
                    JSONObject wifiInfo = _WIFIList.get(position);
                    // A missing enctype gives -1, so the label reads Unknown. A value at or beyond
                    // the description table's length throws before either label is set, and the
                    // catch below logs it.
                    int type = wifiInfo.optInt("enctype", -1);
                    String security = "Unknown";
                    if(type >= 0)
                    {
                        security = P2PCommand.AVIOTC_WIFIAPENC_DESCRIPTION[type];
                    }
                    txtWiFiSecurity.setText(security);
                    // Shown as a percentage, defaulting to 0% when signal is absent.
                    txtWiFiSignal.setText(wifiInfo.optInt("signal", 0) + "%");
                }
            }
            catch (Exception ex)
            {

				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without a tunnel the button does nothing.
			if (mTunnel != null)
			{
				try
				{

					if(_WIFIList == null) {return;}
                    String password = edtWiFiPassword.getText().toString();
                    // With no selection the position is -1, so get throws, the catch logs it, and
                    // the screen stays open.
                    JSONObject wifiInfo = _WIFIList.get(spinWiFiSSID != null ? spinWiFiSSID.getSelectedItemPosition() : -1);

                    int type = wifiInfo.optInt("enctype", -1);
                    // Closing is blocked only when enctype is 2 or more and the password is empty.
                    // A network with an unknown or lower type closes even with an empty password.
                    // This branch only calls finish.
                    if(!(type >= 2 && password.length() <= 0)) {
                        if (wifiInfo != null) {
                            String ssid = wifiInfo.optString("ssid", "");
                            if (ssid.length() >= 0) {
                                finish();
                            }
                        }
                    }
                }
	            catch (Exception ex)
	            {

					Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	            }
			}
		}
		
	};

	private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener btnRefreshOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try
            {
				// The button is re-enabled in PostProcessorUI, so a second tap cannot start
				// another fetch while one is pending.
				btnRefresh.setEnabled(false);
				Tools.ShowWaitingDialog(WiFiSettingActivity.this, "", getText(R.string.tips_wifi_retrieving).toString());
				new Tools.SafeThread(WiFiSettingActivity.this, Tools.GetFunctionName(new Object(){}.getClass()))
				{
					@Override
					public void Processor()
					{
						// Waits up to 5000 ms for the device's list off the UI thread.
						// UpdateWifiList posts its own view changes back through runOnUiThread.
						UpdateWifiList(5000);
					}
					@Override
					public void PostProcessorUI()
					{
						btnRefresh.setEnabled(true);
						Tools.CloseWaitingDialog();
					}
				}.start();
            }
            catch (Exception e)
            {

				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
		}
		
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged and swallowed, which can leave later views or
        // listeners unset.
        try
        {
	        super.onCreate(savedInstanceState);
	        setTitle(getText(R.string.dialog_WiFiSetting));

		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			                     WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	  
			
			setContentView(R.layout.manage_device_wifi);
			
			
			
			btnOK = (android.widget.Button) findViewById(R.id.btnOK);		
			btnCancel = (android.widget.Button) findViewById(R.id.btnCancel);
			btnRefresh = (android.widget.Button) findViewById(R.id.btnRefresh);
			
			spinWiFiSSID = (Spinner)findViewById(R.id.spinWiFiSSID);
			txtWiFiSignal = (TextView)findViewById(R.id.txtWiFiSignal);
			txtWiFiSecurity = (TextView)findViewById(R.id.txtWiFiSecurity);
			edtWiFiPassword = (EditText)findViewById(R.id.edtWiFiPassword);
            checkBox = (CheckBox)findViewById(R.id.chbShowHiddenPassword);
            float density = getResources().getDisplayMetrics().density;
            // Adds 5 dp of left padding converted to pixels, for example 10 px at density 2.0.
            checkBox.setPadding(checkBox.getPaddingLeft() + (int)(5 * density),
                    checkBox.getPaddingTop(),
                    checkBox.getPaddingRight(),
                    checkBox.getPaddingBottom());

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked shows the password as plain text. Unchecked masks it again.
                    edtWiFiPassword.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() :PasswordTransformationMethod.getInstance());
                }
            });
			btnOK.setOnClickListener(btnOKOnClickListener);
			btnCancel.setOnClickListener(btnCancelOnClickListener);
			btnRefresh.setOnClickListener(btnRefreshOnClickListener);
			spinWiFiSSID.setOnItemSelectedListener(spinWifiItemSelectedListener);
        }
        catch (Exception e)
        {

			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		try
        {
            Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
            int ori = mConfiguration.orientation; //获取屏幕方向
            if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                //横屏
            } else {
                //竖屏
            }
        }
        catch (Exception e)
        {

			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		try
        {
			stopCheck = true;

			super.onStop();
        }
        catch (Exception e)
        {

			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        
	}

	
	@Override
	protected void onResume() {
		try
        {
			super.onResume();
			
			// Runs on every resume, so returning to this screen reloads the device and starts
			// another fetch.
			if(devUID.length() > 0)
			{
				mDevice = DatabaseManager.Get(devUID, devCH);
				InitClient();
				// performClick goes through btnRefreshOnClickListener, so the first load uses the
				// same dialog and background thread as a manual refresh.
				btnRefresh.performClick();
			}
        }
        catch (Exception e)
        {

			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
	}
	
	/**
	 * When no device was found, _Client and mTunnel keep their earlier values. mTunnel is replaced
	 * only when a client exists for the UID.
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
	   
	/**
	 * Returns the device's raw array, or null when there is no tunnel, no network, or the fetch
	 * failed. Its only caller ignores the return value and relies on the changes to _WIFIList and
	 * the spinner.
	 */
	private JSONArray UpdateWifiList(int timeout)
	{
		JSONArray wifiList = null;
		try
		{
			if (mTunnel == null)
				return null;
			// A null result from Tools.IsNetworkAvailable stops the fetch before anything is sent.
			if(Tools.IsNetworkAvailable(this) == null)
			{
				return null;
			}
			// Empties the spinner first, so old entries disappear while the blocking fetch below
			// waits.
			runOnUiThread(new Runnable() {
				public void run(){
					try
			        {
				        if(spinWiFiSSID != null)
				        {
				            spinWiFiSSID.setAdapter(null);
				        }
			        }
			        catch (Exception ex)
			        {

						Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			        }
				}
			});
			wifiList = mTunnel.GetWifiList(timeout);
			if(wifiList != null)
			{
				// The old list is cleared only when the device returns at least one entry. An
				// empty or null response keeps the previous networks on screen.
				if(wifiList.length() > 0)
				{
					_WIFIList.clear();
				}
				for(int i = 0; i < wifiList.length(); i++)
				{
                    JSONObject wifi = wifiList.getJSONObject(i);
                    String ssid = wifi.optString("ssid", "");
					int signal = wifi.optInt("signal", 0);
					// Entries with a blank ssid are skipped. An ssid already listed is not added
					// again, so duplicates collapse to the first one seen.
					if(ssid.length() > 0)
					{
						boolean exist = false;
						for(int j = 0; j < _WIFIList.size(); j++)
						{
							JSONObject listed = _WIFIList.get(j);
							String listedSsid = listed.optString("ssid", "");
							if(listedSsid.equals(ssid))
							{
								exist = true;
								break;
							}
						}
						if(!exist)
						{
							// Inserting at index 0 reverses the device's order: a response A, B, C
							// becomes C, B, A.
							_WIFIList.add(0,wifi);
						}
					}
				}
			}
			// The spinner is rebuilt whenever the list is non-empty, including when it holds only
			// entries kept from an earlier fetch.
			if(_WIFIList.size() > 0)
			{
				runOnUiThread(new Runnable() {
					public void run(){
						try
				        {
				            String[] strSSID = new String[_WIFIList.size()];
				            for(int i = 0; i < _WIFIList.size(); i++)
				            {
				            	strSSID[i] = _WIFIList.get(i).optString("ssid", "");
							}
				            ArrayAdapter<String> adapterSSID = new ArrayAdapter<String>(WiFiSettingActivity.this, android.R.layout.simple_spinner_item, strSSID);
				            // 设置下拉列表风格
				            adapterSSID.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				            adapterSSID.notifyDataSetChanged();
				            spinWiFiSSID.setAdapter(adapterSSID);
				            // Selecting position 0 lets the item-selected listener fill the labels
				            // for the first network.
				            spinWiFiSSID.setSelection(0);
				        }
				        catch (Exception ex)
				        {

							Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
				        }
					}
				});
			}
		}
		catch (Exception e)
        {

			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

		return wifiList;
	}
	
}
