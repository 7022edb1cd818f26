/*
 * Runs the add-camera form, where the user enters a nickname, a 20-character UID and a security
 * code. The UID can be typed, scanned through qr_codeActivity after a camera permission check, or
 * picked from a LAN search dialog. UpdateQRCode is static: it stores a UID in a static field and,
 * when the static _this is set, writes it into the form, and onResume re-applies that stored
 * value. The LAN search runs on a Tools.SafeThread and swaps its hits into listDevices, which the
 * dialog's adapter reads. OK validates the fields, rejects a nickname already used in DataManager,
 * and passes a new DeviceInfo to DeviceListActivity.AddDevice before closing.
 */
package com.jaldemex.elrobabycam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torsavio.cloud.DataManager;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DeviceInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddDeviceActivity extends Activity
{
	/**
	 * Ties the camera permission prompt to its case in onRequestPermissionsResult.
	 */
	private static final int REQUEST_PERMISSION_CAMERA_CODE = 3;
	
	public static final int REQUEST_CODE_GETUID_BY_SCAN_BARCODE = 0;
	
	/**
	 * Set in onCreate so the static UpdateQRCode can reach this instance's views. Nothing here
	 * clears it, so it keeps pointing at the last created instance.
	 */
	public static AddDeviceActivity _this = null;
	private IntentFilter filter;	
	
	private Button btnScan;
	private Button btnSearch;
	private Button btnOK;
	private Button btnCancel;
	private EditText edtUID;
	private EditText edtSecurityCode;
	private EditText edtName;
	/**
	 * Rows of the LAN search dialog. It is written only in PostProcessorUI, and both the adapter
	 * and the item click index into it.
	 */
	private ArrayList<SearchResult> listDevices = new ArrayList<SearchResult>();

	/**
	 * Static, so a stored UID outlives the activity instance and is written into the form again by
	 * onResume.
	 */
	private static String _DeviceUID = "";
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try{
			super.onCreate(savedInstanceState);
			setTitle(getText(R.string.dialog_AddCamera));
			setContentView(R.layout.add_device);
	
			_this = this;
			
			filter = new IntentFilter();
			filter.addAction(AddDeviceActivity.class.getName());
	
			edtUID = (EditText) this.findViewById(R.id.edtUID);
			edtSecurityCode = (EditText) this.findViewById(R.id.edtSecurityCode);
			edtName = (EditText) this.findViewById(R.id.edtNickName);
			
			edtUID.setTextColor(Color.BLACK);
			edtSecurityCode.setTextColor(Color.BLACK);
			edtName.setTextColor(Color.BLACK);
	
			btnScan = (Button)this.findViewById(R.id.btnScan);
			btnScan.setOnClickListener(btnScanClickListener);
			btnSearch= (Button)this.findViewById(R.id.btnSearch);
			btnSearch.setOnClickListener(btnSearchOnClickListener);
	
			btnOK = (Button)this.findViewById(R.id.btnOK);
			btnOK.setOnClickListener(btnOKOnClickListener);
			btnCancel = (Button)this.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(btnCancelOnClickListener);
			
			// Keeps the soft keyboard closed when the form opens, even though the edit fields can
			// take focus.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		try {
			super.onResume();
			
			// Re-applies the last stored UID, so a value stored while this activity was not in
			// front appears once it resumes.
			UpdateQRCode(_DeviceUID);
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try {
			super.onConfigurationChanged(newConfig);
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	

	/**
	 * The UID is stored first, so even a null or short value replaces the remembered one. Values
	 * under 20 characters then return here without touching the form.
	 */
	public static void UpdateQRCode(String deviceUid)
	{
		try
		{
			_DeviceUID = deviceUid;
			
			if(_DeviceUID == null || _DeviceUID.length() < 20)
			{
				return;
			}
			
			// keep only upper-case letters and digits of an over-long scan
			if(_DeviceUID.length() > 20)
			{
				// For example, a 24-character scan made of five groups of upper-case letters and
				// digits joined by four dashes loses the dashes and becomes a 20-character UID. A
				// value of exactly 20 characters is kept unfiltered, and a filtered result can end
				// up with any length.
				String cleanUID = "";
				for (int j = 0; j < _DeviceUID.length(); j++) 
				{
					if (_DeviceUID.substring(j, j + 1).matches("[A-Z0-9]{1}")) 
					{
						cleanUID += _DeviceUID.substring(j, j+1);
					}
				}
				
				_DeviceUID = cleanUID;
			}
			
			Tools.Log_2.Print(2, "UpdateQRCode : " + _DeviceUID);
			if(_this != null)
			{
				// Focus then moves to the security code, the next field the user has to fill.
				_this.edtUID.setText(_DeviceUID);
				_this.edtUID.invalidate();
				_this.edtSecurityCode.requestFocus();
				
				Tools.Log_2.Print(2, "Refresh QRCode : " + _DeviceUID);
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	
	private boolean isSDCardValid()
	{
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
		
	@Override
	protected void onDestroy()
	{
		try {
			super.onDestroy();
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	
	private View.OnClickListener btnScanClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				// Without the camera permission, the tap only asks for it. The scanner is then
				// started from onRequestPermissionsResult once the user grants it, so the user
				// does not have to tap again.
				int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
				if(permissionCheck != PackageManager.PERMISSION_GRANTED)
				{
					ActivityCompat.requestPermissions(AddDeviceActivity.this, new String[] { Manifest.permission.CAMERA }, REQUEST_PERMISSION_CAMERA_CODE);
				}
				else
				{
					Intent qrCamera = new Intent(AddDeviceActivity.this, qr_codeActivity.class);
					startActivityForResult(qrCamera, REQUEST_CODE_GETUID_BY_SCAN_BARCODE);					
				}
			}
			catch (Exception e)
			{
	            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
	        }
		}
	};
	
	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) 
	{
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        switch (requestCode)	
        {
	        case REQUEST_PERMISSION_CAMERA_CODE:
	        {
	        	try
	        	{
		        	// A denial leaves the form as it is. An empty result array makes this index
		        	// throw, which is caught and logged.
		        	boolean permissionGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
	
		        	if(permissionGranted == true)
		        	{
		        		Intent qrCamera = new Intent(AddDeviceActivity.this, qr_codeActivity.class);
		        		startActivityForResult(qrCamera, REQUEST_CODE_GETUID_BY_SCAN_BARCODE);
		        	}
	        	}
	        	catch (Exception e) 
	        	{
	        		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                } 
	        	
	            break;
	        }
        }
	}
	
	private AlertDialog _dlgSearchByLan = null;
	
	private View.OnClickListener btnSearchOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				// A new dialog is built on each tap, and _dlgSearchByLan always points at the
				// latest one; DoSearchCamera and the search thread look up their views in it.
				_dlgSearchByLan = null;
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AddDeviceActivity.this, R.style.HoloAlertDialog));
				_dlgSearchByLan = builder.create();
				
				_dlgSearchByLan.setTitle(getText(R.string.dialog_LanSearch));
				_dlgSearchByLan.setIcon(android.R.drawable.ic_menu_more);
	
				LayoutInflater inflater = _dlgSearchByLan.getLayoutInflater();
				View layout = inflater.inflate(R.layout.search_device, null);
				_dlgSearchByLan.setView(layout);
	
				final ProgressBar pbLanSearch = (ProgressBar) layout.findViewById(R.id.pbLanSearch);
				final ListView lstSearchResult = (ListView) layout.findViewById(R.id.lstSearchResult);
				final Button btnRefresh = (Button) layout.findViewById(R.id.btnRefresh);
	
				// The adapter reads listDevices directly, so it holds no list of its own.
				SearchResultListAdapter adapter = new SearchResultListAdapter(_dlgSearchByLan.getLayoutInflater());
				
				lstSearchResult.setAdapter(adapter);
				lstSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						try
						{
							// position indexes listDevices, the same list the adapter draws from,
							// so the tapped row's UID goes into the form.
							SearchResult device = listDevices.get(position);
							edtUID.setText(device.UID);
							_dlgSearchByLan.dismiss();
						}
						catch (Exception e)
						{
							Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
						}					
					}
				});
	
				btnRefresh.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{					
						try
						{
							DoSearchCamera();
						}
						catch(Exception ex)
						{
							Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
						}
					}
				});
					
				// Shown before the first search because DoSearchCamera finds the progress bar and
				// the refresh button through the dialog, whose content is set up when it is shown;
				// the null checks cover views that are not found.
				_dlgSearchByLan.show();
				
				DoSearchCamera();
			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}

		// Shows the progress bar and disables refresh until the thread's UI step enables it again,
		// so a dialog runs only one search at a time. The query runs in Processor and the list
		// update in PostProcessorUI.
		public void DoSearchCamera()
		{
			ProgressBar pbLanSearch = (ProgressBar) _dlgSearchByLan.findViewById(R.id.pbLanSearch);
			Button btnRefresh = (Button) _dlgSearchByLan.findViewById(R.id.btnRefresh);
			
			if(pbLanSearch != null)
			{
				pbLanSearch.setVisibility(View.VISIBLE);
			}
			
			if(btnRefresh != null)
			{
				btnRefresh.setEnabled(false);
			}
			
			
			Tools.SafeThread SearchCameraThread = new Tools.SafeThread(AddDeviceActivity.this, Tools.GetFunctionName(new Object(){}.getClass()))
			{
				// The hits are gathered here and handed to the adapter's list on the UI thread.
				private ArrayList<SearchResult> found = new ArrayList<SearchResult>();

				@Override
				public void Processor()
				{
					try
					{
						// Passes 3000 to the LAN search. A null result leaves found empty, so the
						// UI step then clears the list.
						JSONArray SearchResultArray = CameraSet.SearchByLan(3000);
						if (SearchResultArray != null)
						{
							Tools.Log_2.Print(2, "Search camera SUCCESS : " + SearchResultArray);

							JSONObject SearchCmdResponse;
							
							for (int count = 0; count < SearchResultArray.length(); count++)
							{
								SearchCmdResponse = SearchResultArray.getJSONObject(count);

								SearchCmdResponse.optString("name", "");
								String uid = SearchCmdResponse.optString("uid", "");
								
								// Only entries whose uid is exactly 20 characters, the length the
								// OK check requires, are offered; all others are dropped without
								// notice.
								if(uid.length() == 20)
								{
									String IPAddr = SearchCmdResponse.optString("ipaddr", "");
									int port = SearchCmdResponse.optInt("port", 0);
									found.add(new SearchResult(uid, IPAddr, port));
								}
							}
						}
					} 
					catch (Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
					}
				}

				@Override
				public void PostProcessorUI()
				{
					// The whole list is replaced on the UI thread, so a refresh shows only the
					// latest hits and never repeats rows from earlier searches.
					listDevices.clear();
					listDevices.addAll(found);
					ListView lstSearchResult = (ListView) _dlgSearchByLan.findViewById(R.id.lstSearchResult);
					ProgressBar pbLanSearch = (ProgressBar) _dlgSearchByLan.findViewById(R.id.pbLanSearch);
					Button btnRefresh = (Button) _dlgSearchByLan.findViewById(R.id.btnRefresh);
					
					if(btnRefresh != null)
					{
						btnRefresh.setEnabled(true);
					}
					
					if(pbLanSearch != null)
					{
						pbLanSearch.setVisibility(View.GONE);
					}

					if(lstSearchResult != null)
					{
						// Because the adapter reads listDevices, notifying it is enough to redraw
						// the rows.
						if(lstSearchResult.getAdapter() != null)
						{
							SearchResultListAdapter adapter = (SearchResultListAdapter)lstSearchResult.getAdapter();
							adapter.notifyDataSetChanged();
						}
					}
				}
				
			};
			
			SearchCameraThread.start();
		}
	};

	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				String errMsg = "";
				// Each check below overwrites errMsg, so when several fields fail, only the
				// message of the last failing check in this order is shown.
				String nickName = edtName.getText().toString().trim();
				String uid = edtUID.getText().toString().trim();
				String security_code = edtSecurityCode.getText().toString().trim();
	
				if (nickName.length() == 0 ) 
				{
					errMsg = getString(R.string.tips_camera_name);
				}
	
				if (uid.length() == 0 ) 
				{
					errMsg = getString(R.string.tips_dev_uid);
				}
				// Any UID that is not exactly 20 characters long fails, which matches the length
				// kept by the LAN search.
				if (uid.length() != 20)
				{
					errMsg = getString(R.string.tips_dev_uid_character);
				}
	
				if (security_code.length() == 0 )
				{
					errMsg = getString(R.string.tips_dev_security_code);
				}
				
				if (errMsg.length() > 0) 
				{
					Toast.makeText(AddDeviceActivity.this, errMsg, Toast.LENGTH_SHORT).show();
					return;
				}
				
				boolean nickNameExist = false;
				
				// The name check is an exact, case-sensitive equals over every stored entry, and
				// each entry is cast to DeviceInfo.
				if(DataManager.DataCount() > 0)
				{
					for (int i = 0; i < DataManager.DataCount(); i++)
					{
						DeviceInfo deviceInfo = (DeviceInfo)DataManager.Get(i);
						if(deviceInfo.NickName.equals(nickName) == true)
						{
							nickNameExist = true;
							break;
						}
					}
				}
				
				if(nickNameExist == true)
				{
					Toast.makeText(AddDeviceActivity.this, "Current device name already exists", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The form supplies only the nickname, UID and security code. Every other
				// constructor argument is a fixed value, and the UID is passed twice.
				DeviceInfo DeviceInfoForAdd = new DeviceInfo(0L, uid, nickName, uid, "admin", security_code, "", 180, 2, 0, null);
				DeviceListActivity.AddDevice(DeviceInfoForAdd);
				
				AddDeviceActivity.this.finish();
			}
			catch(Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object()
				{
				}.getClass());
			}
		}
	};

	private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				AddDeviceActivity.this.finish();
			}
			catch(Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object()
				{
				}.getClass());
			}
		}
	};

	/**
	 * Row model for one search hit, holding the UID and IP shown in the list.
	 */
	private class SearchResult
	{
		public String UID;
		public String IP;

		public SearchResult(String uid, String ip, int port)
		{
			this.UID = uid;
			this.IP = ip;
		}
	}

	private class SearchResultListAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;

		public SearchResultListAdapter(LayoutInflater inflater)
		{
			this.mInflater = inflater;
		}

		@Override
		public int getCount()
		{
			// Counts straight from listDevices, so the row count follows each swap in
			// PostProcessorUI once notifyDataSetChanged runs.
			return listDevices.size();
		}

		@Override
		public Object getItem(int position)
		{
			return listDevices.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position doubles as the id, so an id names a row slot and not a particular
			// camera across refreshes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
				ViewHolder holder = null;
				SearchResult device = (SearchResult) getItem(position);

				// A new row is inflated and its two text views are looked up once. Recycled rows
				// reuse the holder stored in their tag and skip findViewById.
				if (convertView == null)
				{
					convertView = mInflater.inflate(R.layout.search_device_result, null);
					holder = new ViewHolder();
					holder.uid = (TextView) convertView.findViewById(R.id.uid);
					holder.ip = (TextView) convertView.findViewById(R.id.ip);

					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}

				holder.uid.setText(device.UID);
				holder.ip.setText(device.IP);

				return convertView;
			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			
			// Reached only after an exception has been logged.
			return null;
		}

		public final class ViewHolder
		{
			public TextView uid;
			public TextView ip;
		}
	}
}
