package com.jaldemex.elrobabycam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.torsavio.cloud.AVCodec;
import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DatabaseManagerV1;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.P2PTunnelSetting;
import com.torsavio.partial.RenderTools;
import com.torsavio.partial.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VideoActivity extends Activity implements View.OnClickListener
{
	/**
	 * Request code for AddDeviceActivity; onActivityResult saves the device file whenever this
	 * code comes back, whatever the result code, while the EditDeviceActivity request with code 1
	 * gets no handling there.
	 */
	private static final int REQUEST_CODE_CAMERA_ADD = 0;
	/**
	 * Starts as a bare file name and is made absolute once in onCreate; being static, the value
	 * survives later activity instances in the same process and is the path every load and save
	 * here uses.
	 */
	public static String _DeviceInfoFile = "DevInfo.dat";

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}
	};
	private DeviceListAdapter DevListAdapter = null;
	private ListView DeviceListView = null;
	private TextView tvFAQ = null;
	/**
	 * Created with the activity on the main thread, so the delayed runs it posts, and the list
	 * redraws they do, happen on the UI thread.
	 */
	private Handler _ClientStatusCheckHandler = new Handler();
	// Refreshes the device list every second
	private Runnable _ClientStatusChecker = new Runnable()
	{
		@Override
		public void run()
		{
			// The redraw and the reposting sit in separate try blocks so an exception from the
			// adapter cannot stop the next 1000 ms run from being posted.
			try {
				if (DevListAdapter != null)
					DevListAdapter.notifyDataSetChanged();
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}
			// Each run reposts itself, so once started the list is redrawn about once a second,
			// and through getView each redraw also polls GetConnectStatus for every row.
			try {
				if (_ClientStatusCheckHandler != null && _ClientStatusChecker != null)
					_ClientStatusCheckHandler.postDelayed(_ClientStatusChecker, 1000);
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}
		}
	};
	private JSONObject _DeviceInfo = null;
	private ResizableImageView Monitor = null;
	/**
	 * Temperature label set by OnCommand for command 1136 and shown in the streaming row's tvTemp;
	 * onStop and initStatus reset it to empty.
	 */
	private String currentTemp = "";
	private boolean _IsPTZFlip = true;
	/**
	 * List index of the row that is streaming, or -1 for none; OnVideoFrame draws a frame only
	 * when Monitor's tag equals this value as a string, e.g. tag "2" with videoPlayPosition 2.
	 */
	private int videoPlayPosition = -1;
	/**
	 * Set to 1 by onRequestPermissionsResult and back to 0 by onStop and the reconnect button;
	 * while it is 1, onResume keeps the listen and talk state and getView keeps the play overlay
	 * hidden on the streaming row.
	 */
	private int reqeustBack = 0;
	/**
	 * Label for resetConnect chosen in onResume; setupViewInPortraitLayout reapplies it when the
	 * layout is rebuilt, unless it is still empty.
	 */
	private String btnTxt = "";
	/**
	 * Static handle on the running activity used by static helpers, dialogs and worker threads;
	 * onCreate sets it only in the branch that prefixes _DeviceInfoFile, ExitThisPage clears it,
	 * and GetConnectStatus answers "Offline" while it is null.
	 */
	public static VideoActivity _this = null;
	/**
	 * vertical_direction in the portrait list, horizontal_direction in the landscape player;
	 * dispatchTouchEvent uses it to decide which control overlay a tap may hide.
	 */
	private int direction = 1;
	/**
	 * Set when the landscape player is built; the next getView of the streaming row in portrait
	 * calls ModifyRenderSize once and clears it.
	 */
	private boolean first = false;
	/**
	 * Gates the wrong-password dialog in getView: ResetPassword clears it so one dialog opens at a
	 * time, and onResume and each tunnel reset in ResetDisconnectCamera set it again.
	 */
	private boolean dialogFlag = true;
	/**
	 * Set by the reconnect button so ResetDisconnectCamera releases and resets every tunnel
	 * instead of only dead ones; getView clears it when it closes the waiting dialog.
	 */
	private boolean btnReset = false;
	/**
	 * Moment of the last password change made through ResetPassword; getView opens no further
	 * wrong-password dialog until 500 ms after it.
	 */
	private long currentTime = 0;
	private ModifyPasswordDialog	passwordDialog = new ModifyPasswordDialog();

	/**
	 * Bottom bar of the streaming row; it is hidden again when another row starts or the activity
	 * stops, so at most one row shows its controls through this field.
	 */
	private LinearLayout currentBottomControl = null;
	private ImageView ivUp2 = null;
	private ImageView ivDown2 = null;
	private ImageView ivLeft2 = null;
	private ImageView ivRight2 = null;
	/**
	 * Landscape control overlay; onStop and onConfigurationChanged set it to null before a rebuild
	 * so touches never act on a view of a discarded layout.
	 */
	private RelativeLayout rLayout2 = null;
	private RelativeLayout rlPlay = null;
	/**
	 * Written on the UI thread by touch handlers and read by the sliding loop in LongTouchSendCmd;
	 * volatile makes the cleared value visible to that loop so it ends.
	 */
	private volatile boolean longPress = false;
	private Thread longPressSendCmdThread = null;
	/**
	 * Holder of the streaming row in portrait; its relativeLayout is the control overlay that
	 * dispatchTouchEvent shows and hides.
	 */
	private DeviceListAdapter.ViewHolder _viewHolder = null;

	/**
	 * Overwritten for each device inside CheckversionHandler, so after that loop it refers to the
	 * tunnel of the last stored device.
	 */
	public static P2PTunnel _Tunnel = null;
	public static final String _tutkGCMPackageName = "com.jaldemex.elrobabycam(Android)";
	public static final String _tutkGCMSenderID = "YOUR_GCM_SENDER_ID";
	/**
	 * Message code the media-scanner callback sends to handler for the snapshot toast;
	 * stopOnGoingNotification also cancels a notification with this id.
	 */
	private static final int STS_SNAPSHOT_SCANED = 1;
	public static final int horizontal_direction = 2;
	public static final int vertical_direction = 1;
	/**
	 * One-shot flag for the whole process: the first Connected or Streaming status seen by
	 * GetConnectStatus posts to CheckversionHandler and clears it, so the version check runs once
	 * per process.
	 */
	private static boolean _IsGetDeviceInfo = true;
	private boolean isMove = false;

	private static Handler CheckversionHandler = null;

	// 儲存權限
	private static String[] PERMISSIONS_STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };
	/**
	 * Both request codes are handled in onRequestPermissionsResult, but only code 3, the storage
	 * request from callSnapshotFunction, leads to takePhoto.
	 */
	private static final int REQUEST_PERMISSION_MICPHONE_CODE = 2;
	private static final int REQUEST_PERMISSION_CAMERA_CODE = 3;

	/**
	 * CreateCamera catches its own exceptions, so the catch here sees only failures from
	 * DatabaseManager or the DeviceInfo cast, and such a failure ends the loop for the remaining
	 * devices.
	 */
	public static void FastInitial(Context _context)
	{
		try {
			for (int index = 0; index < DatabaseManager.DataCount(); index++) {
				CreateCamera((DeviceInfo) DatabaseManager.Get(index));
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	/**
	 * P2P
	 */
	public static final P2PTunnelSetting mSetting = new P2PTunnelSetting();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content view is set, which is why this
		// comes first, ahead of the layouts chosen below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		try {

			// 麥克風權限
			int hasRecordAudioPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
			//沒有權限
			if (hasRecordAudioPermission != PackageManager.PERMISSION_GRANTED) {
				// The request is asynchronous: onCreate goes on at once, and the answer arrives
				// later in onRequestPermissionsResult with code 2, where it only sets reqeustBack.
				ActivityCompat.requestPermissions(VideoActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_MICPHONE_CODE);
			}

			FirebaseApp.initializeApp(getApplicationContext());
			Tools.EnableUncaughtExceptionHandler(this);
			String _path = new ContextWrapper(this).getFilesDir().getAbsolutePath();
			// _DeviceInfoFile is static, so the contains check makes the prefixing happen once per
			// process: "DevInfo.dat" becomes the files directory plus "/DevInfo.dat" the first
			// time, and a later onCreate finds the directory already in it and leaves both the
			// path and _this as they are.
			if (_path.length() > 0 && !_DeviceInfoFile.contains(_path)) {
				_this = this;
				_DeviceInfoFile = new ContextWrapper(this).getFilesDir().getAbsolutePath() + "/" + _DeviceInfoFile;
			}

			// Only on releases older than ICE_CREAM_SANDWICH is the striped drawable tiled in both
			// directions and used as the action bar background.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped);
				bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				getActionBar().setBackgroundDrawable(bd);
			}

			// The adapter exists before either layout path runs, so the portrait setup or a later
			// retry can attach it.
			DevListAdapter = new DeviceListAdapter(this);
			// This waiting dialog is closed by later Tools.CloseWaitingDialog calls, for example
			// in initCameraList's PostProcessorUI.
			Tools.ShowWaitingDialog(_this, "", _this.getString(R.string.connstus_connecting));

			// A non-null result from IsNetworkAvailable counts as a network; only then are devices
			// loaded and the list built, otherwise the retry page waits for its button.
			if (Tools.IsNetworkAvailable(this.getApplicationContext()) != null) {
				initCameraList();
				setupView();
			} else {
				// The retry page keeps the screen on as the device layouts do, and its button
				// repeats the same two steps only once a network is available.
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				setContentView(R.layout.no_network_connection);
				Button btn = (Button) this.findViewById(R.id.btnRetry);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The retry loads the camera list and builds the views, as onCreate does with a network.
							if (Tools.IsNetworkAvailable(VideoActivity._this.getApplicationContext()) != null) {
								initCameraList();
								setupView();
							}
						} catch (Exception ex) {
							Tools.ExceptionMsgPrintOut(ex, new Object() {
							}.getClass());
						}
					}
				});
			}

			IntentFilter filter = new IntentFilter();
			filter.addAction(VideoActivity.class.getName());
			// Network changes reach NetworkStateReceiver only through a registration in code (API 24+).
			registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

			// 註冊GCM
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {

						// Runs on its own thread so registration never blocks onCreate; an
						// exception is logged and does not reach the activity.
						Tools.Log_2.Print(3, "Try Registry GCM service");
						GCMReceiver.Init(VideoActivity._this, _tutkGCMSenderID, _tutkGCMPackageName, _DeviceInfoFile);

					} catch (Exception ex) {
						Tools.ExceptionMsgPrintOut(ex, new Object() {
						}.getClass());
					}
				}
			}).start();

			// Check
			if (!SplashScreenActivity.IsCheckedRooted && !DatabaseManager._SystemInfo._IsDebuggerMode) {
				// IsCheckedRooted is static and set before the check, so the rooted warning
				// appears at most once per process and never in debugger mode.
				SplashScreenActivity.IsCheckedRooted = true;
				CheckRooted();
			}

			// This handler is fed only by GetConnectStatus. It registers the device-info
			// listeners, then runs CreateCamera for every device after 1000 ms on a Timer thread
			// and reads the device info through the listener left in mSetting.
			CheckversionHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {

					// Each pass replaces both _Tunnel and mSetting._DeviceInfoListener, so with
					// several devices only the listener built for the last index is left for the
					// timer's Get() call, and its GetValue compares versions under that device's
					// UID.
					for (int index = 0; index < DatabaseManager.DataCount(); index++) {
						DeviceInfo _info = (DeviceInfo) DatabaseManager.Get(index);

						_Tunnel = CameraSet.GetTunnel(_info.UID);
						mSetting._DeviceInfoListener = mSetting.new DeviceInfoListener(_Tunnel, _info.ChannelIndex) {
							/**
							 * This method is executed in diffrernt thread , so please update UI in UI thread
							 * @param _value :
							 */
							@Override
							public void GetValue(final JSONObject _value) {
								if (_value != null) {
									Tools.runOnUiThreadSafe(_this, new Runnable() {
										@Override
										public void run() {
											try {
												Tools.Log_2.Print(2, "---------------- IOTCAPIs:dana170901 ----------------");
												// A "version" or "tx_version" value that is not a
												// decimal integer makes parseInt throw, and the
												// catch below then skips every later step of this
												// block, the TX check included.
												_DeviceInfo = _value;
												/*
												 * Check the latest Firmware version
												 */
												int build = Integer.parseInt(_DeviceInfo.optString("version", "0"));
												String RxVersionNew = Integer.toString(build);

												// The stored value is read before being replaced, so
												// Rxversioncode is the previous build: with nothing
												// stored and "123" received, the default "0" gives
												// 0, no dialog appears and "123" is saved; a later
												// "124" gives 123 < 124 and the upgrade dialog reads
												// "from 123 to 124".
												SharedPreferences f = getSharedPreferences("fwversion", Context.MODE_PRIVATE);
												String RxVersionOld = f.getString(String.format("%s_RX", _info.UID), "0");
												int Rxversioncode = Integer.parseInt(RxVersionOld);

												SharedPreferences.Editor e = f.edit();
												e.putString(String.format("%s_RX", _info.UID), _DeviceInfo.optString("version", "0"));
												e.commit();

												// Zero means nothing has been stored for this UID
												// yet, so the first report is saved silently, and an
												// equal or lower build never raises the dialog.
												if (Rxversioncode != 0 && Rxversioncode < build) {
													AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
													String message = String.format("%s from %s to %s.", getText(R.string.txtFwUpString), RxVersionOld, RxVersionNew);
													builder.setTitle(getText(R.string.txtFwUpgrade));
													builder.setMessage(message);
													builder.setCancelable(true);
													builder.setNeutralButton(android.R.string.ok,
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int id) {
																	dialog.cancel();
																}
															});

													AlertDialog alert = builder.create();
													alert.show();
												}

												/*
												 * If the TX version is updated
												 */
												int txbuild = Integer.parseInt(_DeviceInfo.optString("tx_version", "0"));
												String TxVersionNew = Integer.toString(txbuild);

												// Only TX builds of six or more digits are tracked,
												// counted after parsing so leading zeros drop out:
												// "0123456" becomes "123456" and qualifies, while
												// "012345" becomes "12345" and is neither stored nor
												// compared.
												if (TxVersionNew.length() >= 6) {
													SharedPreferences fTx = getSharedPreferences("txversion",
															Context.MODE_PRIVATE);
													String TxVersionOld = fTx.getString(String.format("%s_TX", _info.UID), "0");
													int Txversioncode = Integer.parseInt(TxVersionOld);

													SharedPreferences.Editor eTx = fTx.edit();
													eTx.putString(String.format("%s_TX", _info.UID), _DeviceInfo.optString("tx_version", "0"));
													eTx.commit();

													// A stored 1 is treated like 0, so a previous value
													// of 1 never leads to the dialog.
													if (Txversioncode != 0 && Txversioncode < txbuild && Txversioncode != 1) {
														AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
														String message = String.format("%s from %s to %s.", getText(R.string.txtFwUpString), TxVersionOld, TxVersionNew);
														builder.setTitle(getText(R.string.txtFwUpgrade));
														builder.setMessage(message);
														builder.setCancelable(true);
														builder.setNeutralButton(android.R.string.ok,
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog, int id) {
																		dialog.cancel();
																	}
																});

														AlertDialog alert = builder.create();
														alert.show();
													}
												}
											} catch (Exception ex) {
												Tools.ExceptionMsgPrintOut(ex, new Object() {
												}.getClass());
											}
										}
									});

								}
							}
						};

					}

					// The task runs on the Timer's own thread 1000 ms after the message, creating
					// every stored camera again before asking the remaining listener for device
					// info; the answer comes back through GetValue above.
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							for (int index = 0; index < DatabaseManager
									.DataCount(); index++) {
								Tools.Log_2.Print(0, "Dana Log -> Open App 1 sec, Register TPNS.");
								CreateCamera((DeviceInfo) DatabaseManager.Get(index));
							}
							mSetting._DeviceInfoListener.Get();
						}
					};

					Timer timer = new Timer();
					timer.schedule(task, 1000);
				}
			};

		} catch (Exception ex)

		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}

	}
		
	/**
	 * DownX and DownY hold the last pointer position; moveX and moveY sum the absolute x and y
	 * steps since ACTION_DOWN, so moving back and forth still adds up.
	 */
	static float DownX=0,DownY=0;
	static float moveX=0,moveY=0;
	static long currentMS = 0;


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		//判斷觸控事件是否在螢幕顯示監控畫面上
		if (Monitor != null && Util.inRangeOfView(Monitor, ev)) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:			//檢測到使用者觸碰螢幕
					DownX = ev.getX();
					DownY = ev.getY();
					moveX = 0;
					moveY = 0;
					break;
				case MotionEvent.ACTION_MOVE:			//檢測到在螢幕上移動
					moveX = moveX + Math.abs(ev.getX() - DownX);
					moveY = moveY + Math.abs(ev.getY() - DownY);
					DownX = ev.getX();
					DownY = ev.getY();
					break;
				case MotionEvent.ACTION_UP:			//檢測到離開螢幕
					long ms = (System.currentTimeMillis() - currentMS);
					// Overlays change only while a frame is on screen, that is while
					// _CurrentBitmap is set.
					if(_CurrentBitmap != null) {
						Boolean flag = true;

						//檢查在螢幕上是點哪個區域
						if (direction == horizontal_direction) {
							//水平
							if (rLayout2.getVisibility() == View.VISIBLE && (!Util.inRangeOfView(rLayout2, ev))) {

								// A release outside a visible overlay hides it and clears flag, so
								// the same release cannot reopen it in the check below.
								flag = false;
								rLayout2.setVisibility(View.GONE);
								OnRenderViewTouchListener.viewInterceptTouchEvent(false);
							}

						} else {
							//垂直
							if (_viewHolder != null) {
								if (_viewHolder.relativeLayout.getVisibility() == View.VISIBLE && (!Util.inRangeOfView(_viewHolder.relativeLayout, ev))) {
									flag = false;
									_viewHolder.relativeLayout.setVisibility(View.GONE);
									OnRenderViewTouchListener.viewInterceptTouchEvent(false);
								}
							}
						}
						//防止點螢幕觸碰

						if (flag && OnRenderViewTouchListener.pointCount == 1 &&
								(
										(ms <= 200) || (!((moveX > 20) || (moveY > 20)))
								)
						) {
							// The overlay opens when flag is still set, a single pointer was down
							// and the gesture is short in time or small in movement: moveX 12 with
							// moveY 5 counts as a tap, while moveX 25 counts only if ms is at most
							// 200.
							if (rLayout2 != null)
								rLayout2.setVisibility(View.VISIBLE);
							if (_viewHolder != null)
								_viewHolder.relativeLayout.setVisibility(View.VISIBLE);
							OnRenderViewTouchListener.viewInterceptTouchEvent(true);
						}

						// A release over Monitor while a frame is shown also ends the
						// LongTouchSendCmd loop.
						longPress = false;
					}
					break;
			}
		}
		// super is called for every event, inside Monitor or not, so list rows and buttons still
		// get their touches.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Shows a warning when Utils.IsSystemRooted(0) reports a rooted system: Quit exits through
	 * ExitThisPage, the other button only closes it, and touches outside do not. The message size
	 * is set after show(), once the dialog's message view can be found.
	 */
	private void CheckRooted() {
		try {
			if (Utils.IsSystemRooted(0)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(_this);
				builder.setNegativeButton(_this.getText(R.string.btnQUIT), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ExitThisPage();
					}
				});
				builder.setPositiveButton(_this.getText(R.string.btnGoAhead), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.setTitle(getString(R.string.tips_SecurityNotice));
				dialog.setMessage(getString(R.string.tips_RootedMsg));
				dialog.show();
				TextView text = (TextView)dialog.findViewById(android.R.id.message);
				text.setTextSize(14.0f);
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	/**
	 * Talk is turned off on the streaming tunnel, and the finally block ends the process with
	 * System.exit(0) even when that call throws, so static state such as _this, _IsGetDeviceInfo
	 * and IsCheckedRooted starts fresh on the next launch.
	 */
	@Override
	protected void onDestroy()
	{
		try {
			super.onDestroy();
			
			if (mTunnel != null) 
			    mTunnel.SetTalking_NEW(mSelectedChannel, false, 4, 3);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		} finally {
			System.exit(0);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		try {
			super.onResume();
			// Every resume returns to portrait; only tapping play on a row sets
			// SCREEN_ORIENTATION_SENSOR, so the landscape player is reached after a row was
			// selected.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			_CurrentBitmap = null;
			dialogFlag = true;
			// The same button adds a camera when no device is stored and reconnects otherwise; its
			// click handler in findViewId makes the same split on DataCount.
			if (DatabaseManager.DataCount() == 0) {
				btnTxt = getString(R.string.dialog_AddCamera);
				resetConnect.setText(btnTxt);
			} else {
				btnTxt = getString(R.string.ctxReconnect);
				resetConnect.setText(btnTxt);
			}

			// With reqeustBack 0 this is an ordinary return, so the streaming row and the listen
			// and talk states are forgotten; after a permission result it is 1 and they are kept.
			if (reqeustBack == 0) {
				videoPlayPosition = -1;
				_isAudio = false;
				_isTalk = false;
				if (audio != null)
					audio.setImageResource(R.drawable.ic_menu_inverse);
				if (microphone != null)
					microphone.setImageResource(R.drawable.ic_microphone);
			}

			System.gc();
			// Each resume restarts tunnels that are neither alive nor being created, with btnReset
			// deciding whether all of them are released first.
			ResetDisconnectCamera();
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	@Override
	protected void onPause() {
		try {
			super.onPause();
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	@Override
	protected void onStop() {
		try {
			super.onStop();

			_viewHolder = null;
			rLayout2 = null;

			// saveLastBitmap needs both mDevice and _CurrentBitmap, so it has to run before the
			// lines below clear them; the last frame then becomes the row's stored snapshot.
			saveLastBitmap();
			// Callbacks are removed and the stream stopped so no frame or audio callback reaches
			// the activity while it is stopped.
			if (_Client != null) {
				_Client.RemoveVideoCallback(_VideoCallback);
				_Client.RemoveAudioCallback(_AudioCallback);
				_Client.SetAudioEnable(mSelectedChannel, false);
				_Client.StopStream(mSelectedChannel);

				if (mTunnel != null) {
					mTunnel.SetTalking_NEW(mSelectedChannel, false, 4, 3);
				}
			}

			if (startPlay != null) {
				startPlay.setVisibility(View.VISIBLE);
				rlPlay.setVisibility(View.VISIBLE);
			}

			if (currentBottomControl != null)
				currentBottomControl.setVisibility(View.INVISIBLE);
			currentTemp = "";
			videoPlayPosition = -1;
			_CurrentBitmap = null;
			// Interception is switched back on, and reqeustBack returns to 0 below, so the next
			// onResume does a full reset.
			OnRenderViewTouchListener.isIntercept = true;
			mDevice = null;
			reqeustBack = 0;
			System.gc();
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	/**
	 * Stores a mutable ARGB_8888 copy of the last frame as the device's first snapshot and writes
	 * the device file when DatabaseManager.Update returns true; only then is _CurrentBitmap
	 * cleared. Without a selected device or a frame it does nothing.
	 */
	private void saveLastBitmap() {
		if (mDevice != null && _CurrentBitmap != null) {
			mDevice.Snapshots[0] = _CurrentBitmap.copy(
					Bitmap.Config.ARGB_8888, true);
			if (DatabaseManager.Update(mDevice) == true) {
				DatabaseManager.SaveData(_DeviceInfoFile);
				Tools.Log_2.Print(2, "UpdateDevice : " + mDevice.UID);
				_CurrentBitmap = null;
			}
		}
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the exit confirmation; onBackPressed is empty, so the back key by itself
		// never finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPress();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The views are rebuilt for the new orientation in place; the old overlay references are
	 * dropped first and the touch helper's interception flag is cleared before setupView runs.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		OnRenderViewTouchListener.isIntercept = false;
		_viewHolder = null;
		rLayout2 = null;
		setupView();
	}

	/**
	 * Maps TpnsInterval to the seconds passed to IOTCGCMService.UpdateDevice: 0→0, 1→60, 3→300,
	 * 4→600, 5→1800, 6→-1, and any other code, 2 included, keeps 180; e.g. TpnsInterval 4
	 * registers 600. It then returns CameraSet.CreateCamera's result for channel 0 with the stored
	 * view account and password, or false after an exception.
	 */
	public static boolean CreateCamera(DeviceInfo _info)
	{
		try {
			int time = 180;
			switch (_info.TpnsInterval) {
			case 0:
				time = 0;
				break;
			case 1:
				time = 60;
				break;
			case 3:
				time = 300;
				break;
			case 4:
				time = 600;
				break;
			case 5:
				time = 1800;
				break;
			case 6:
				time = -1;
				break;
			}
			Tools.Log_2.Print(2, "步驟: " +_info.TpnsInterval);
			IOTCGCMService.UpdateDevice(_info.UID, time);
			return CameraSet.CreateCamera(_this, _info.UID, 0,
					_info.View_Account, _info.View_Password);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
		return false;
	}

	/**
	 * Starts one thread per stored device. With btnReset set, each tunnel is released and reset
	 * with the stored credentials; otherwise only a tunnel that exists, is not being created and
	 * is not alive gets reset. Either reset re-enables the wrong-password dialog.
	 */
	public void ResetDisconnectCamera()
	{
		try {
			Tools.Log_2.Print(3, "Reset DisconnectCamera !!");

			for (int index = 0; index < DatabaseManager.DataCount(); index++) {
				final DeviceInfo _info = (DeviceInfo) DatabaseManager.Get(index);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							P2PTunnel _tunnel = CameraSet.GetTunnel(_info.UID);
							if (btnReset) {
								_tunnel.Release();
								_tunnel.Reset(_info.UID, _info.View_Account, _info.View_Password);
								dialogFlag = true;
							} else if (_tunnel != null && !_tunnel.IsCreating()
									&& !_tunnel.IsAlive()) {
								_tunnel.Reset(_info.UID, _info.View_Account, _info.View_Password);
								dialogFlag = true;
							}
						} catch (Exception ex) {
							Tools.ExceptionMsgPrintOut(ex, new Object() {
							}.getClass());
						}
					}
				}).start();
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	/**
	 * A null _this makes a repeated call return at once. Worker threads and notifications are
	 * stopped before _this is cleared; the device file is saved and CameraSet finished only when
	 * at least one tunnel is connected on channel 0, and finish() runs in the finally block either
	 * way.
	 */
	private void ExitThisPage()
	{
		try {
			if (_this == null)
				return;
			Tools.ShowWaitingDialog(_this, "", getString(R.string.close));
			Tools.StopAllThreads(true, 0);
			System.gc();
			stopOnGoingNotification();
			_this = null;
			try {
				Tools.Log_2.Print(3, "----------> Start to close APP");
				if (CameraSet.GetClientSize() > 0) {
					boolean _IsHasConnect = false;
					for (int index = 0; index < DatabaseManager.DataCount()
							&& _IsHasConnect == false; index++) {
						DeviceInfo _device = ((DeviceInfo) DatabaseManager
								.Get(index));
						P2PTunnel _tunnel = CameraSet.GetTunnel(_device.UID);
						if (_tunnel != null && _tunnel.IsConnected(0)) {
							_IsHasConnect = true;
						}
					}

					if (_IsHasConnect) {
						DatabaseManager.SaveData(_DeviceInfoFile);
						CameraSet.Finish();
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			} finally {
				Tools.Log_2.Print(3, "----------> End to close APP");
				this.finish();
			}

		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	/**
	 * Chooses the layout from the display's pixel size: width below height builds the portrait
	 * list, anything else the landscape player; e.g. 1080x2340 is portrait and a square display
	 * counts as landscape.
	 */
	private void setupView()
	{
		try {
			DisplayMetrics _metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(_metrics);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			OnRenderViewTouchListener.viewInterceptTouchEvent(false);
			if (_metrics.widthPixels < _metrics.heightPixels) {
				setupViewInPortraitLayout();
			} else {
				setupViewInLandscapeLayout();
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	private ImageButton audio = null;
	private TextView resetConnect = null;
	private ImageView startPlay = null;
	private ImageButton microphone = null;

	private void setupViewInPortraitLayout() {
		try {
			setContentView(R.layout.main);
			tvFAQ = (TextView) findViewById(R.id.tvFAQ);
			direction = vertical_direction;
			resetConnect = (TextView) findViewById(R.id.resetConnect);
			if (!btnTxt.equals("")) {
				resetConnect.setText(btnTxt);
			}

			DeviceListView = (ListView) findViewById(R.id.lstCameraList);
			DeviceListView.setAdapter(DevListAdapter);
			// Runs the checker once right away for an immediate redraw; from then on it reposts
			// itself every 1000 ms.
			_ClientStatusChecker.run();

			// findViewId expects tvFAQ and resetConnect from this layout, so it has to come after
			// they are looked up.
			findViewId();
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
	}

	/**
	 * Shows the FAQ link for locales whose tag contains "de", "en", "fr" or "nl", e.g. "en-US",
	 * then wires the menu, about, reconnect and FAQ handlers of the portrait toolbar.
	 */
	public void findViewId() {
		final String _lang = Tools.GetLocaleLanguage();
		if (_lang.contains("de") || _lang.contains("en") || _lang.contains("fr") || _lang.contains("nl")) {
			tvFAQ.setVisibility(View.VISIBLE);
		}

		this.findViewById(R.id.toolBar).setVisibility(View.VISIBLE);
		// MenuImage
		this.findViewById(R.id.ivMenu).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VideoActivity.this, DeviceListActivity.class);
				startActivity(intent);
			}
		});

		this.findViewById(R.id.icon).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String _ver = "";
				try {
					PackageInfo pInfo = null;
					pInfo = getPackageManager().getPackageInfo(VideoActivity.this.getPackageName(), 0);
					_ver = pInfo.versionName;
				} catch (Exception ex) {
					Tools.ExceptionMsgPrintOut(ex, new Object() {
					}.getClass());
				}

				AboutDialog _dialog = new AboutDialog(VideoActivity._this, VideoActivity.this.getText(R.string.dialog_AboutMe).toString(), _ver);
				_dialog.setCanceledOnTouchOutside(true);
				_dialog.show();
			}
		});

		resetConnect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no stored device this opens AddDeviceActivity. Otherwise it stops the
				// stream, stores the last frame, forgets the streaming row and sets btnReset, so
				// ResetDisconnectCamera releases every tunnel and the next getView over a row that
				// is not connecting closes the waiting dialog.
				if (DatabaseManager.DataCount() == 0) {
					Intent intent = new Intent();
					intent.setClass(VideoActivity.this,
							AddDeviceActivity.class);
					startActivityForResult(intent,
							REQUEST_CODE_CAMERA_ADD);
				} else {
					if (_Client != null) {
						_Client.RemoveVideoCallback(_VideoCallback);
						_Client.RemoveAudioCallback(_AudioCallback);
						_Client.SetAudioEnable(mSelectedChannel, false);
						_Client.StopStream(mSelectedChannel);
					}

					if (startPlay != null) {
						startPlay.setVisibility(View.VISIBLE);
						rlPlay.setVisibility(View.VISIBLE);
					}

					saveLastBitmap();
					videoPlayPosition = -1;
					btnReset = true;
					reqeustBack = 0;
					_CurrentBitmap = null;
					mDevice = null;
					System.gc();
					Tools.runOnUiThreadSafe(_this, new Runnable() {
						@Override
						public void run() {
							Tools.ShowWaitingDialog(_this, "", _this.getString(R.string.connstus_connecting));
						}
					});
					ResetDisconnectCamera();
				}
			}
		});

		tvFAQ.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The link is visible only when one of the same four substrings matches, so a
				// visible link always gets an address; the first match wins, so a tag containing
				// both "de" and "en" opens the "de" one.
				String _url = "";
				if (_lang.contains("de"))
					_url = "http://www.vendor.example/de/faq";
				else if (_lang.contains("en"))
					_url = "http://www.vendor.example/en/faq";
				else if (_lang.contains("fr"))
					_url = "http://www.fr.vendor.example/fr/faq";
				else if (_lang.contains("nl"))
					_url = "http://www.vendor.example/nl/faq";

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(_url));
				startActivity(i);
			}
		});
	}

	/**
	 * Sets direction to horizontal and takes the full-width ivVideoPlay as Monitor, tagged with
	 * the current videoPlayPosition so OnVideoFrame keeps drawing into it; the four arrows drive
	 * LongTouchSendCmd.
	 */
	private void setupViewInLandscapeLayout() {
		try {
			setContentView(R.layout.main);
			first = true;
			direction = horizontal_direction;
			Monitor = (ResizableImageView) findViewById(R.id.ivVideoPlay);
			Monitor.setTag(String.valueOf(videoPlayPosition));
			Monitor.setOnClickListener(this);
			ivUp2 = (ImageView) findViewById(R.id.ivUp2);
			ivUp2.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					LongTouchSendCmd("up", event);
					return true;
				}
			});

			ivDown2 = (ImageView) findViewById(R.id.ivDown2);
			ivDown2.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					LongTouchSendCmd("down", event);
					return true;
				}
			});

			ivLeft2 = (ImageView) findViewById(R.id.ivLeft2);
			ivLeft2.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					LongTouchSendCmd("left", event);
					return true;
				}
			});

			ivRight2 = (ImageView) findViewById(R.id.ivRight2);
			ivRight2.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					LongTouchSendCmd("right", event);
					return true;
				}
			});

			rLayout2 = (RelativeLayout) findViewById(R.id.rlayout2);
			// Returns at once until a frame has set the video size; otherwise it fits Monitor to
			// the new screen.
			ModifyRenderSize();
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}
	
	/**
	 * Loads the device list on a Tools.SafeThread: if _DeviceInfoFile cannot be read, entries are
	 * taken from DatabaseManagerV1 and written to that file. Every device is then created and the
	 * list redrawn, and PostProcessorUI closes the waiting dialog.
	 */
	private void initCameraList()
	{
		try {
			Tools.ShowWaitingDialog(_this, "", _this.getString(R.string.loading));
            Tools.SafeThread _thread = new Tools.SafeThread(this, new Object().getClass())
            {
                @Override
                public void Processor() 
                {
					boolean _IsLoadOK = DatabaseManager.LoadData(_DeviceInfoFile);
					if (_IsLoadOK == false) {
						DatabaseManager.LoadData(
								new DatabaseManagerV1(_this), false);
						DatabaseManager.SaveData(_DeviceInfoFile);
					}
					DatabaseManager._SystemInfo._IsDebuggerMode = false;

					for (int index = 0; index < DatabaseManager.DataCount(); index++) {
						CreateCamera((DeviceInfo) DatabaseManager.Get(index));
					}
					SendCameraSizeNotify();
					verifyCameraLimit();
                }

                @Override
                public void PostProcessorUI() 
                {
                	Tools.CloseWaitingDialog();
                }
            };

            _thread.start();
			
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
	}

	private void SendCameraSizeNotify()
	{
		try {
			if (CameraSet.GetClientSize() == 0) {
				String.format(getText(R.string.ntfAppRunning).toString(), getText(R.string.app_name).toString());
			} else {
				String.format(getText(R.string.ntfCameraRunning).toString(), CameraSet.GetClientSize());
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	/**
	 * Redraws the list on the UI thread, skipping the redraw when no list view has been set up, as
	 * on the offline page, and then asks for the options menu to be rebuilt.
	 */
	private void verifyCameraLimit() {
		try {
			Tools.runOnUiThreadSafe(VideoActivity._this, new Runnable() {
			    @Override
			    public void run() {
					try 
					{
						if (DeviceListView == null)
							return;
						DevListAdapter.notifyDataSetChanged();
					} catch (Exception ex) {
						Tools.ExceptionMsgPrintOut(ex, new Object() {
						}.getClass());
					}
			    }
			});			
			
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}

		invalidateOptionsMenu();
	}

	/**
	 * Turns the tunnel's status for a channel into a localized label, e.g. WrongPassword gives the
	 * wrong-password text that getView looks for. Connected and Streaming share one label and also
	 * start the one-time device-info check 800 ms later. Other values and exceptions end with the
	 * unknown-device label.
	 */
	public static String GetConnectStatus(P2PTunnel _tunnel, int channel) {
		try {
			if (_this == null)
				return "Offline";
			if (_tunnel == null)
				return _this.getString(R.string.connstus_disconnect);

			switch (_tunnel.GetConnectStatus(channel)) {
			case P2PTunnel.ConnectStatus.SessionFail:
				return _this.getText(R.string.connstus_connection_failed).toString();
			case P2PTunnel.ConnectStatus.Offline:
				return _this.getText(R.string.txtCameraOffline).toString();
			case P2PTunnel.ConnectStatus.WrongPassword:
				return _this.getText(R.string.connstus_wrong_password).toString();
			case P2PTunnel.ConnectStatus.NoRespone:
				return _this.getText(R.string.tips_wifi_remote_device_timeout).toString();
			case P2PTunnel.ConnectStatus.Disconnect:
				return _this.getText(R.string.connstus_disconnect).toString();
			case P2PTunnel.ConnectStatus.Connecting:
				return _this.getText(R.string.connstus_connecting).toString();
			case P2PTunnel.ConnectStatus.Connected:
			case P2PTunnel.ConnectStatus.Streaming: {
				if (_IsGetDeviceInfo) {
					CheckversionHandler.sendEmptyMessageDelayed(0, 800);
					_IsGetDeviceInfo = false;
				}
				return _this.getText(R.string.connstus_connected).toString();
			}
			case P2PTunnel.ConnectStatus.Retrieving: {
				return _this.getText(R.string.refreshing).toString();
			}
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
		return _this.getText(R.string.connstus_unknown_device).toString();
	}

	private void stopOnGoingNotification() {
		try {
			// Get a reference to the NotificationManager:
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			mNotificationManager.cancel(0);
			mNotificationManager.cancel(STS_SNAPSHOT_SCANED);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	/**
	 * Monitor's click listener in the landscape player; the switch has only a default branch, so
	 * clicks on it change nothing.
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id) {
		default:
			break;
		}
	}

	/**
	 * Channel used for audio, talk and StopStream calls; it keeps its initial 0 here, whereas
	 * StartStream uses mDevice.ChannelIndex.
	 */
	private int mSelectedChannel = 0;
	/**
	 * Set on startStream's worker thread and cleared by removeCallBack, so several UI paths
	 * null-check it before use.
	 */
	private MetaClient.Client _Client = null;
	private P2PTunnel mTunnel = null;
	private DeviceInfo mDevice = null;
	/**
	 * Shared touch and pan-tilt helper; ModifyRenderSize hands it Monitor, the tunnel and the
	 * video size, and many handlers toggle its interception.
	 */
	private RenderTools.DefaultRenderViewTouchListener OnRenderViewTouchListener = new RenderTools.DefaultRenderViewTouchListener();
	/**
	 * One instance of each callback serves every stream; _Activity stays null until startStream
	 * sets it, and until then the callbacks forward nothing to the activity.
	 */
	private VideoCallback _VideoCallback = new VideoCallback();
	private AudioCallback _AudioCallback = new AudioCallback();
	private CommandCallback _CommandCallback = new CommandCallback();

	private Timer UpdateInfoTimer = null;
	private String mConnectionMode = null;
	private String mDevUID = null;
	/**
	 * Both stay 0 until a frame arrives; startStream treats mVideoHeight > 0 as an already running
	 * stream, so the play handler zeroes both before calling it.
	 */
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;

	private boolean _isAudio = false;
	private boolean _isTalk = false;
	private long _TimerTick = 0;
	private long mAudioPTS = -1;
	private int _FPSTick = 0;
	private int _FPS = 0;
	/**
	 * The frame on screen; non-null means a stream is showing a picture. Touch handling,
	 * snapshots, getView and saveLastBitmap read it, and onResume, onStop and row changes clear
	 * it.
	 */
	private Bitmap _CurrentBitmap = null;
	private int _PrevOnLineCount = 0;
	private int StreamCount = 0;


	/**
	 * Called on the tunnel's thread through CommandCallback, so the handling is posted to the UI
	 * thread; commands are ignored until startStream has set mTunnel.
	 */
	public void OnCommand(final int cmd, int av_index, final byte[] data)
	{
		if (mTunnel == null)
			return;

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				switch (cmd) {
				// Command 1126 with a first byte of 0 shows the txtOtherTalkbacking toast.
				case 1126:
					if (data[0] == 0) {
						Toast.makeText(VideoActivity.this, getString(R.string.txtOtherTalkbacking), Toast.LENGTH_LONG).show();
					}
					break;
					/*
					 * TEMP
					 */
				case 1136:
					// For command 1136, data[0] is the temperature as a signed byte, so -128 to
					// 127, and data[4] the unit, 0 for ℃ and 1 for ℉; e.g. 25 with unit 0 gives
					// "25℃". Other units leave currentTemp as it was, and nothing is set while no
					// frame is on screen.
					if (_CurrentBitmap != null) {
						if (data[4] == 0) {
							currentTemp = (int) data[0] + "℃";
						} else if (data[4] == 1) {
							currentTemp = (int) data[0] + "℉";
						}
					}
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Does nothing without a selected device. The loading dialog appears only while no frame size
	 * is known, and the worker below wires callbacks and starts the stream; its mVideoHeight > 0
	 * checks turn a second call into a no-op once frames are flowing.
	 */
	private void startStream()
	{
		try
		{
			if (mDevice == null)
				return;
			if (mVideoHeight <= 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Tools.ShowWaitingDialog(VideoActivity.this, "", getText(R.string.loading).toString());
					}
				});
			}
			OnRenderViewTouchListener.viewInterceptTouchEvent(false);
			Thread _thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try {
						_Client = CameraSet.GetMetaClient(mDevice.UID);
						if (_Client == null)
							return;
						if (mVideoHeight > 0)
							return;
						// The callbacks get the activity before being added, so the first
						// delivered frames already reach it.
						_VideoCallback._Activity = VideoActivity.this;
						_AudioCallback._Activity = VideoActivity.this;
						_CommandCallback._Activity = VideoActivity.this;

						_Client.AddVideoCallback(_VideoCallback);
						_Client.AddAudioCallback(_AudioCallback);

						mTunnel = (P2PTunnel) _Client.GetTunnel();
						mTunnel.SetGetCommandCallback(_CommandCallback);
						mTunnel.StartAllCommandCallback();

						// If frames have already come in through the callbacks just added, the
						// stream setup below is skipped.
						if (mVideoHeight > 0 || mTunnel == null || _Client == null)
							return;

						// Render view and pan-tilt control are cleared here and set again by
						// ModifyRenderSize once the real frame size is known.
						OnRenderViewTouchListener.SetRender(null);
						OnRenderViewTouchListener.SetPTZControllerV(-1, null, false);
						OnRenderViewTouchListener.SetPTZControllerH(-1, null, false);

						mTunnel.SetVideoBufferTime(0);
						mTunnel.SetAVInOneStream(false);
						mTunnel.SetVideoForceDecode(false);
						mTunnel.SetAVSync(false, 8 * 1000, true);
						// The stream starts on the device's channel with audio off; listening
						// starts through callAudioFunction.
						_Client.StartStream(mDevice.ChannelIndex);
						_Client.SetAudioEnable(mSelectedChannel, false);
						_CurrentBitmap = null;
						mAudioPTS = -1;

						mConnectionMode = mTunnel.GetConnectionMode();
					} catch (Exception ex) {
						Tools.ExceptionMsgPrintOut(ex, new Object() {
						}.getClass());
					}
				}
			});
			_thread.start();
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	private void OnVideoChange(String name, int w, int h)
	{
		try {
			Tools.Log_2.Print(2, "Video stream changing : " + w + "x" + h);
			/*
			 * No need to call ModifyRenderSize , as it is called by OnVideoFrame later
			 */
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	/**
	 * Reapplies the device channel's current audio setting to mSelectedChannel when the audio
	 * format changes, so the listen state carries over; without a client it does nothing.
	 */
	private void OnAudioChange(String name, int sample, int channel, int bits, int length)
	{
		try {
			if (_Client == null)
				return;
			boolean _Is = _Client.IsAudioEnable(mDevice.ChannelIndex);
			_Client.SetAudioEnable(mSelectedChannel, _Is);
			Tools.Log_2.Print(2, "Audio stream changing : " + sample + "/" + channel + "/" + bits);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	/**
	 * Runs on the decoder's callback thread. A size change updates mVideoWidth and mVideoHeight at
	 * once and posts ModifyRenderSize and the dialog close to the UI thread; every frame is then
	 * posted for display.
	 */
	private void OnVideoFrame(final long pts, final Bitmap bmp)
	{
		if (bmp == null)
			return;
		try
		{
			// Set the correct Video Resolution
			if (mVideoWidth != bmp.getWidth() || mVideoHeight != bmp.getHeight()) {
				// E.g. a first 1280x720 frame replaces 0x0 and the posted ModifyRenderSize sizes
				// Monitor for it; later frames of the same size skip this block.
				mVideoWidth = bmp.getWidth();
				mVideoHeight = bmp.getHeight();
				Tools.Log_2.Print(2, "Get real video frame : " + mVideoWidth + "x" + mVideoHeight);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							ModifyRenderSize();

							Tools.CloseWaitingDialog();

						} catch (Exception ex) {
							Tools.ExceptionMsgPrintOut(ex, new Object() {
							}.getClass());
						}
					}
				});
			}

			// Frames posted while the size is still zero are dropped by the check below.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (mVideoHeight == 0 || mVideoWidth == 0)
							return;

						// To display some Debug information
						if (DatabaseManager._SystemInfo._IsDebuggerMode) {
							// The overlay draws into bmp itself, which becomes _CurrentBitmap;
							// with text size 32 the five lines sit at y 37, 74, 106, 138 and 170.
							Canvas _c = new Canvas(bmp);
							Paint _p = new Paint(Paint.ANTI_ALIAS_FLAG);

							_p.setColor(Color.rgb(255, 0, 0));
							_p.setTextSize(32);
							_c.drawText("[Debug Mode]", 5, 5 + _p.getTextSize(), _p);
							_c.drawText("PTS : " + pts + "/" + mAudioPTS, 5, 10 + (_p.getTextSize() * 2), _p);
							_c.drawText("FPS : " + mTunnel.GetFPS(), 5, 10 + (_p.getTextSize() * 3), _p);
							_c.drawText("Lost : " + mTunnel.GetFailFPS(), 5, 10 + (_p.getTextSize() * 4), _p);
							_c.drawText("Mode : " + mConnectionMode, 5, 10 + (_p.getTextSize() * 5), _p);
						}

						_CurrentBitmap = bmp;

						// Only the view tagged with the streaming row's index receives the frame;
						// it is invalidated either way.
						if (Monitor.getTag().equals(String.valueOf(videoPlayPosition))) {
							Monitor.setImageBitmap(_CurrentBitmap);
						}
						Monitor.invalidate();
					} catch (Exception ex) {
						Tools.ExceptionMsgPrintOut(ex, new Object() {
						}.getClass());
					}
				}
			});

		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	private void OnAudioFrame(long pts, byte[] raw)
	{
		try {

			if (Monitor == null)
				return;

			mAudioPTS = pts;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	/**
	 * Receives the client's video at the raw, demuxed and decoded stages and passes decoded
	 * bitmaps on to OnVideoFrame; when _DumpStream is set, raw data is also written to it.
	 */
	private class VideoCallback extends AbstractObject.IVideoDataCallback
	{
		private VideoActivity _Activity = null;
		private Bitmap _TempBitmap = null;
		private Canvas _Canvas = null;
		private Paint _Paint = null;
		private Rect _Rect = null;
		private File _DumpFile = null;
		private FileOutputStream _DumpStream = null;
		private long _OneSecondTimerTick = 0;

		@Override
		protected boolean OnRawData(int type, int code, Object src, int size, long pts)
		{
			try {
				if (_DumpStream != null) {
					_DumpStream.write((byte[]) src);
					_DumpStream.flush();
				}

				Tools.Log_2.Print(0, "Video OnRawData : " + size);
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}
			return false;
		}

		@Override
		protected boolean OnDemuxData(int type, int code, Object src, int size, long pts, boolean IsKeyFrame)
		{
			Tools.Log_2.Print(0, "Video OnDemuxData : " + size);
			return true;
		}

		@Override
		protected boolean OnDecodedData(int type, int code, Object src, int size, long pts)
		{
			try {
				if (_Activity == null)
					return true;

				// Only decoded bitmap frames are handled
				if (code != AVCodec.VCodecID_BITMAP)
					return true;

				Bitmap _bmp = (Bitmap) src;

				Log.i("width*height", _bmp.getHeight() + "*" + _bmp.getWidth());

				// Stretch these frames to 854x480
				if ((_bmp.getWidth() == 704 && _bmp.getHeight() == 480) || (_bmp.getWidth() == 352 && _bmp.getHeight() == 240)) {
					// 704x480 and 352x240 frames are drawn scaled into one reused 854x480 bitmap,
					// e.g. 352x240 stretches about 2.43 times across and 2 times down; the buffer
					// is made on the first such frame and dropped when another size arrives, so
					// _CurrentBitmap may be that shared buffer, redrawn by the next frame.
					if (_TempBitmap == null) {
						Tools.Log_2.Print(2, "Special Resolution : " + _bmp.getWidth() + "x" + _bmp.getHeight());

						_TempBitmap = Bitmap.createBitmap(854, 480, Bitmap.Config.ARGB_8888);
						_Canvas = new Canvas(_TempBitmap);
						_Paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
						_Rect = new Rect(0, 0, _TempBitmap.getWidth(), _TempBitmap.getHeight());
					}
					_Canvas.drawBitmap(_bmp, null, _Rect, _Paint);
				} else if (_TempBitmap != null) {
					_TempBitmap = null;
					_Canvas = null;
					_Paint = null;
				}

				_Activity._FPSTick++;
				_Activity.OnVideoFrame(pts, _TempBitmap != null ? _TempBitmap : _bmp);

			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}
			return true;
		}

		@Override
		protected void OnProbeVideo(int type, String name, int w, int h)
		{
			try {
				if (_Activity != null)
					_Activity.OnVideoChange(name, w, h);
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}
		}
	}

	/**
	 * Stores the probed audio format, forwards each chunk's PTS to OnAudioFrame and, when _Record
	 * is set, appends the bytes to it while counting them in _TotalSize.
	 */
	private class AudioCallback extends AbstractObject.IAudioDataCallback
	{
		private VideoActivity _Activity = null;
		private FileOutputStream _Record = null;
		private int _Smaple = 22050;
		private int _Channel = 1;
		private int _Bits = 16;
		private int _TotalSize = 0;

		@Override
		protected void OnProbeAudio(int type, String name, int sample, int channel, int bits, int length)
		{
			try {
				_Smaple = sample;
				_Channel = channel;
				_Bits = bits;
				_TotalSize = 0;

				if (_Activity != null)
					_Activity.OnAudioChange(name, sample, channel, bits, length);
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}
		}

		@Override
		protected boolean OnRawData(int type, int code, Object src, int size, long pts)
		{
			try
			{
				// Writes exactly size bytes, which may be fewer than the array holds.
				if (_Record != null) {
					_TotalSize += size;

					_Record.write((byte[]) src, 0, size);
				}

				if (_Activity != null)
					_Activity.OnAudioFrame(pts, (byte[]) src);
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}
			return true;
		}
	}

	/**
	 * Relays tunnel commands to OnCommand once startStream has set _Activity.
	 */
	private class CommandCallback extends P2PTunnel.ICommandCallback
	{
		private VideoActivity _Activity = null;

		@Override
		public void OnData(int cmd, int avIndex, byte[] data)
		{
			if (_Activity != null)
				_Activity.OnCommand(cmd, avIndex, data);
		}
	}

	/**
	 * Without write permission both storage permissions are requested with code 3, and
	 * onRequestPermissionsResult takes the photo if the first one is granted; with permission the
	 * photo is taken at once.
	 */
	private void callSnapshotFunction() {

		if (ActivityCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_PERMISSION_CAMERA_CODE);
		} else {
			takePhoto();
		}
	}

	/**
	 * True only for MEDIA_MOUNTED, so read-only storage counts as not available.
	 */
	private static boolean isSDCardValid() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Builds IMG_ plus year, month and day, an underscore, hour, minute and second, and .jpg,
	 * zero-padding parts below 10; e.g. 9:07:03 becomes "_090703". Calendar.MONTH counts from 0,
	 * hence the +1.
	 */
	private static String getFileNameWithTime() {
		try {
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);

			StringBuffer sb = new StringBuffer();
			sb.append("IMG_");
			sb.append(year);
			if (month < 10) {
				sb.append('0');
			}
			sb.append(month);
			if (day < 10) {
				sb.append('0');
			}
			sb.append(day);
			sb.append('_');
			if (hour < 10) {
				sb.append('0');
			}
			sb.append(hour);
			if (minute < 10) {
				sb.append('0');
			}
			sb.append(minute);
			if (second < 10) {
				sb.append('0');
			}
			sb.append(second);
			sb.append(".jpg");
			return sb.toString();

		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
		return "";
	}

	/**
	 * Writes JPEG at quality 90 over any existing file, then registers it with addImageGallery;
	 * returns false for a null or empty path or a failed write.
	 */
	private boolean saveImage(String filepath, Bitmap image) {
		try {
			if (filepath != null && filepath.length() > 0) {
				boolean _IsSuccess = true;
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(filepath, false);
					image.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.flush();
					fos.close();
					fos = null;
				} catch (Exception ex) {
					System.out.println("saveImage(.): " + ex.getMessage());
					_IsSuccess = false;
				} finally {
					// fos is still set only when the write threw before it was cleared, so this
					// closes it on the failure path alone.
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						fos = null;
					}
				}

				if (_IsSuccess) {
					File _file = new File(filepath);

					addImageGallery(_file);

					return true;
				}
			}

		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
		return false;

	}

	private void addImageGallery(File file) {
		try {
			ContentValues values = new ContentValues();

			values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

			getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception ex) {
			// The provider refuses DATA from SDK 30 on; the saved file still goes to the media scanner.
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	/**
	 * The media-scanner callback reaches the success toast through this main-thread handler.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == STS_SNAPSHOT_SCANED) {
				Toast.makeText(VideoActivity.this,
						getText(R.string.tips_snapshot_ok), Toast.LENGTH_SHORT)
						.show();
			}
			super.handleMessage(msg);

		}
	};

	/**
	 * Needs mounted external storage. The DCIM subfolder named after the app is created when
	 * missing, 500 ms pass, and _CurrentBitmap is saved there; no frame or a failed save shows the
	 * failure toast, while success hands the file to the media scanner, whose callback triggers
	 * the success toast.
	 */
	public void takePhoto() {
		try {
			if (isSDCardValid()) {

				File _folder = new File(Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_DCIM).getAbsolutePath()
						+ "/" + getString(R.string.app_name));
				// Names the same directory as _folder, so the second check below finds it already
				// created.
				File _folderCopy = new File(Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_DCIM).getAbsolutePath()
						+ "/" + getString(R.string.app_name));

				if (!_folder.exists()) {
					try {
						_folder.mkdir();
					} catch (SecurityException se) {
						se.printStackTrace();
					}
				}
				if (!_folderCopy.exists()) {
					try {
						_folderCopy.mkdir();
					} catch (SecurityException se) {
						se.printStackTrace();
					}
				}

				String _filename = getFileNameWithTime();
				String _curDumpPath = _folderCopy.getAbsoluteFile()
						+ "/" + _filename;
				
				try {
					// Blocks the calling thread for 500 ms before the frame is read.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if (_CurrentBitmap == null || saveImage(_curDumpPath, _CurrentBitmap) == false) {
					Toast.makeText(this, getText(R.string.tips_snapshot_failed), Toast.LENGTH_SHORT).show();
				} else {
					MediaScannerConnection.scanFile(VideoActivity.this, new String[] { _curDumpPath }, null,
                             new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							Log.i("ExternalStorage", "Scanned " + path + ":");
							Log.i("ExternalStorage", "-> uri=" + uri);

							Message _msg = handler.obtainMessage();
							_msg.what = STS_SNAPSHOT_SCANED;
							handler.sendMessage(_msg);
						}
					});

				}

			} else {
				Toast.makeText(this, getText(R.string.tips_no_sdcard).toString(), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	/**
	 * Opens the gallery only when the folder lists at least one entry; list() gives null for a
	 * missing folder, which leads to the no-snapshot toast.
	 */
	private void callAlbumFunction() {
		try {
			File _folder = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DCIM).getAbsolutePath()
							+ "/" + getString(R.string.app_name) + "/");

			String[] _files = _folder.list();
			if (_files != null && _files.length > 0) {
	
			    Intent intent = new Intent(this, GridViewGalleryActivity.class);
			    intent.putExtra("images_path", _folder.getAbsolutePath());
			    startActivity(intent);
			} else {
				Toast.makeText(this, getText(R.string.tips_no_snapshot_found).toString(), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	/**
	 * Listening and talking exclude each other: talk is switched off first, then listening is
	 * toggled, with ic_mute_inverse shown while it is on. Nothing happens before a stream has set
	 * mTunnel or before a row's audio button was bound.
	 */
	private void callAudioFunction() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mTunnel == null || audio == null)
						return;

					if(_isTalk){
						_isTalk = false;
						microphone.setImageResource(R.drawable.ic_microphone);
						mTunnel.SetTalking_NEW(mSelectedChannel, _isTalk, 4, 3);
					}


					if (_isAudio) {
						_isAudio = false;
						audio.setImageResource(R.drawable.ic_menu_inverse);
						_Client.SetAudioEnable(mSelectedChannel, _isAudio);
					} else {
						_isAudio = true;
						audio.setImageResource(R.drawable.ic_mute_inverse);
						_Client.SetAudioEnable(mSelectedChannel, _isAudio);
					}
				} catch (Exception ex) {
					Tools.ExceptionMsgPrintOut(ex, new Object() {
					}.getClass());
				}
			}
		});
	}

	/**
	 * The counterpart of callAudioFunction: listening is switched off first, then talk toggles on
	 * the tunnel with ic_mute_microphone shown while it is on. Runs on the calling thread.
	 */
	private void callMicrophoneFunction() {
		try {

			if (mTunnel == null || microphone == null)
				return;

			if(_isAudio){
				_isAudio = false;
				audio.setImageResource(R.drawable.ic_menu_inverse);
				_Client.SetAudioEnable(mSelectedChannel, _isAudio);
			}

			if (_isTalk) {
				_isTalk = false;
				microphone.setImageResource(R.drawable.ic_microphone);
				mTunnel.SetTalking_NEW(mSelectedChannel, _isTalk, 4, 3);
			} else {
				_isTalk = true;
				microphone.setImageResource(R.drawable.ic_mute_microphone);
				mTunnel.SetTalking_NEW(mSelectedChannel, _isTalk, 4, 3);
			}

			Tools.Log_2.Print(1, "Is talking : " + _isTalk);

		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	private void ModifyRenderSize()
	{
		try {
			if (mVideoWidth <= 0 || mVideoHeight <= 0) {
				return;
			}

			DisplayMetrics _metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(_metrics);
			int _width = _metrics.widthPixels;
			int _height = _metrics.heightPixels;

			android.view.ViewGroup.LayoutParams _newSize = Monitor.getLayoutParams();
			_newSize.width = _width;
			// Fits Monitor to the screen width at the video's aspect ratio and, if that is too
			// tall, to the height instead, with integer division: on a 1080x2340 screen a 1280x720
			// video gets 1080x607, while on 2340x1080 the width fit would be 2340x1316, so it
			// becomes 1920x1080.
			_newSize.height = _width * mVideoHeight / mVideoWidth;
			if (_newSize.height > _height) {
				_newSize.height = _height;
				_newSize.width = _height * mVideoWidth / mVideoHeight;
			}

			Monitor.setImageBitmap(null);
			Monitor.setLayoutParams(_newSize);
			Monitor.setScaleType(ImageView.ScaleType.FIT_CENTER);
			Monitor.requestLayout();

			// The touch helper gets Monitor, the pan-tilt controllers for the device channel and
			// tunnel, and the video size only after the view is resized.
			OnRenderViewTouchListener.SetRender(Monitor);
			OnRenderViewTouchListener.SetPTZControllerH(mDevice.ChannelIndex, mTunnel, _IsPTZFlip);
			OnRenderViewTouchListener.SetPTZControllerV(mDevice.ChannelIndex, mTunnel, _IsPTZFlip);
			OnRenderViewTouchListener.SetImageSize(mVideoWidth, mVideoHeight);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	/**
	 * Asks before exiting; OK goes through ExitThisPage. For the listed locales the negative
	 * button's text is set to 16 after show(), when the dialog's buttons exist.
	 */
	public void onBackPress() {

		AlertDialog.Builder builder = new AlertDialog.Builder(_this);

		builder.setMessage(_this.getText(R.string.dialog_Exit));
		builder.setPositiveButton(_this.getText(R.string.btnOK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ExitThisPage();
					}
				});
		builder.setNegativeButton(_this.getText(R.string.btnCancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
		String _local = Tools.GetLocaleLanguage();
		if (_local.equals("de-DE") || _local.equals("es-ES")
				|| _local.equals("fr-FR") || _local.equals("it-IT")
				|| _local.equals("ja-JP")) {
			Button noBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			if (noBtn != null) {
				noBtn.setTextSize(16.0f);
			}
			Button yesBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			if (yesBtn != null) {
				yesBtn.setTextSize(16.0f);
			}
		}
	}

	/**
	 * Returns false without calling super, so requests to move the task to the back do nothing.
	 */
	@Override
	public boolean moveTaskToBack(boolean nonRoot)
	{
		return false;
	}

	/**
	 * Shows the default-password prompt and returns true only when the view password is "000000",
	 * debugger mode is off and the tunnel is connected on the device channel or missing; the
	 * non-short-circuit | evaluates both tests. Otherwise it returns false with no dialog.
	 */
	public boolean CheckDefaultPassword(final Activity _parent, DeviceInfo _info)
	{
		try {
			P2PTunnel _tunnel = CameraSet.GetTunnel(_info.UID);
			if ((_tunnel != null && _tunnel.IsConnected(_info.ChannelIndex) == false) | DatabaseManager._SystemInfo._IsDebuggerMode)
				return false;
			if (_info.View_Password.equals("000000") == false)
				return false;

			final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(_parent, R.style.HoloAlertDialog)).create();
			dlg.setTitle(R.string.dialog_ModifySecurityCode);
			dlg.setIcon(android.R.drawable.ic_menu_more);
			View view = dlg.getLayoutInflater().inflate(R.layout.modify_unsafe_password, null);
			final Button button = (Button) view.findViewById(R.id.btnOK);

			// The device rides on the button's tag so the click handler reads it back and looks up
			// its tunnel again at click time.
			view.setTag(_info);
			dlg.setView(view);

			button.setTag(_info);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {

						dlg.dismiss();

						// 需新取得參數
						DeviceInfo _info = (DeviceInfo) v.getTag();
						P2PTunnel _tunnel = CameraSet.GetTunnel(_info.UID);

						resetupPassword(_parent, _info, _tunnel);
					} catch (Exception ex) {
						Tools.ExceptionMsgPrintOut(ex, new Object() {
						}.getClass());
					}
				}
			});
			dlg.show();
			return true;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
			return false;
		}
	}

	/**
	 * Shows a three-field password dialog; with no tunnel nothing is shown. Label text shrinks to
	 * 10 for de-DE, es-ES and it-IT and to 7 for fr-FR and ja-JP.
	 */
	public void resetupPassword(final Activity _activity, final DeviceInfo _device, final P2PTunnel _tunnel)
	{
		if (_tunnel == null)
			return;

		try {

			final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(_activity, R.style.HoloAlertDialog)).create();
			dlg.setTitle(R.string.dialog_ModifySecurityCode);
			dlg.setIcon(android.R.drawable.ic_menu_more);
			View view = dlg.getLayoutInflater().inflate(R.layout.modify_security_code, null);
			dlg.setView(view);

			final EditText edtOldPassword = (EditText) view.findViewById(R.id.edtOldPassword);
			final EditText edtNewPassword = (EditText) view.findViewById(R.id.edtNewPassword);
			final EditText edtConfirmPassword = (EditText) view.findViewById(R.id.edtConfirmPassword);
			TextView oldPassword = (TextView) view.findViewById(R.id.txtViewOldPassword);
			TextView newPassword = (TextView) view.findViewById(R.id.txtViewNewPassword);
			TextView confirmPassword = (TextView) view.findViewById(R.id.txtViewConfirmPassword);
			String _local = Tools.GetLocaleLanguage();
			if (_local.equals("de-DE") || _local.equals("es-ES")
					|| _local.equals("it-IT")) {
				oldPassword.setTextSize(10.0f);
				newPassword.setTextSize(10.0f);
				confirmPassword.setTextSize(10.0f);
			} else if (_local.equals("fr-FR") || _local.equals("ja-JP")) {
				oldPassword.setTextSize(7.0f);
				newPassword.setTextSize(7.0f);
				confirmPassword.setTextSize(7.0f);
			} else if (_local.equals("ja-JP")) {
				oldPassword.setTextSize(8.0f);
				newPassword.setTextSize(8.0f);
				confirmPassword.setTextSize(8.0f);
			}

			Button okButton = (Button) view.findViewById(R.id.btnOK);
			Button cancelButton = (Button) view.findViewById(R.id.btnCancel);

			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String _oldPwd = edtOldPassword.getText().toString();
					final String _newPwd = edtNewPassword.getText().toString();
					String _confirmPwd = edtConfirmPassword.getText().toString();
					// The format check on new and confirmation comes first; CheckPasswordValid
					// then compares the fields and shows its own toast.
					if (Util.isPassword(_newPwd) == false || Util.isPassword(_confirmPwd) == false) {
						Toast.makeText(_activity, getString(R.string.txt_wrong_password_format),
								Toast.LENGTH_LONG).show();
					} else if (CheckPasswordValid(_device, _oldPwd, _newPwd, _confirmPwd)) {
						if (_tunnel != null) {
							// Button and fields are disabled so a second press cannot start
							// another change while the worker runs.
							v.setEnabled(false);
							edtOldPassword.setEnabled(false);
							edtNewPassword.setEnabled(false);
							edtConfirmPassword.setEnabled(false);

							Thread _thread = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// Waits up to the 2000 timeout; the new password is then
										// set on the in-memory device, and ResetCamera stores it
										// and reconnects with it.
										_tunnel.SetPassword(0, _oldPwd, _newPwd, 2000);
										_device.View_Password = _newPwd;

										// Reconnect
										ResetCamera(_activity, _device, _tunnel);

										// Removing the listener first keeps this dismiss from
										// calling CloseWaitingDialog, so the waiting dialog from
										// ResetCamera stays up until its own PostProcessorUI.
										dlg.setOnDismissListener(null);
										dlg.dismiss();

										Tools.runOnUiThreadSafe(_this, new Runnable()
										{
											@Override
											public void run()
											{
												Toast.makeText(_this, _this.getText(R.string.tips_setting_success).toString(),
														Toast.LENGTH_LONG).show();
											}
										});
									} catch (Exception ex) {
										Tools.ExceptionMsgPrintOut(ex, new Object() {
										}.getClass());
									}
								}
							});
							_thread.start();
						}
					}
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});

			// Cancel and any other dismissal close whatever waiting dialog is showing.
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Tools.CloseWaitingDialog();
				}
			});
			dlg.show();
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
	}

	/**
	 * Checks in order and toasts the first failure: no empty field, old equal to the stored
	 * password ignoring case, new equal to confirmation ignoring case, new at most 15 characters;
	 * e.g. old "abc" against stored "ABC" passes. Debugger mode skips every check.
	 */
	public static boolean CheckPasswordValid(DeviceInfo _info, String _old, String _new, String _confirm)
	{
		try {
			if (DatabaseManager._SystemInfo._IsDebuggerMode) {
				return true;
			}
			if (_old.length() == 0 || _new.length() == 0
					|| _confirm.length() == 0) {
				Toast.makeText(_this, _this.getText(R.string.tips_all_field_can_not_empty).toString(), Toast.LENGTH_LONG)
						.show();
				return false;
			} else if (_old.equalsIgnoreCase(_info.View_Password) == false) {
				Tools.Log_2.Print(4, " Old Password Wrong");
				Toast.makeText(_this, _this.getText(R.string.tips_old_password_is_wrong).toString(), Toast.LENGTH_LONG)
						.show();
				return false;
			} else if (_new.equalsIgnoreCase(_confirm) == false) {
				Tools.Log_2.Print(4, "Confirm Password Not Match");
				Toast.makeText(_this, _this.getText(R.string.tips_new_passwords_do_not_match).toString(), Toast.LENGTH_LONG)
						.show();
				return false;
			} else if (_new.length() > 15) {
				Tools.Log_2.Print(4, "Passworsd is greater 15");
				Toast.makeText(_this, _this.getText(R.string.tips_all_field_can_greater).toString(), Toast.LENGTH_LONG)
						.show();
				return false;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
		Tools.Log_2.Print(3, "CheckPasswordValid SUCCESS");
		return true;
	}

	/**
	 * Uses _this when no activity is given. The connecting dialog is posted, then a SafeThread
	 * passes the device to UpdateDevice before releasing and resetting the tunnel with the stored
	 * credentials, so the reconnect uses the new password; PostProcessorUI closes the dialog.
	 */
	public boolean ResetCamera(Activity _activity, final DeviceInfo _info, final P2PTunnel _tunnel)
	{
		if (_tunnel == null)
			return false;
		try {
			final Activity _act = (_activity == null ? _this : _activity);
			Tools.Log_2.Print(3, "ResetCamera : " + _info.UID);
			if (_act != null) {
				Tools.runOnUiThreadSafe(_act, new Runnable()
				{
					@Override
					public void run()
					{
						Tools.ShowWaitingDialog(_act, "", _act.getString(R.string.connstus_connecting));
					}
				});
			}
			Tools.SafeThread _thread = new Tools.SafeThread(_act, new Object().getClass().getName())
			{
				@Override
				public void Processor()
				{
					// The reset below runs even when UpdateDevice rejects the entry.
					UpdateDevice(_info);

					_tunnel.Release();
					_tunnel.Reset(_info.UID, _info.View_Account, _info.View_Password);
				}

				@Override
				public void PostProcessorUI()
				{
					Tools.CloseWaitingDialog();
				}
			};
			_thread.start();
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}

		return false;
	}

	/**
	 * Every validation test runs and the last failing one sets the message: empty UID, UID not 20
	 * characters, empty nickname, empty password. E.g. an empty UID fails the first two, so the
	 * 20-character message is shown; any message shows an alert and stops the update.
	 */
	public boolean UpdateDevice(DeviceInfo _info) {
		try {
			String _error = "";
			if (_info.UID.length() <= 0)
				_error = _this.getText(R.string.tips_dev_uid).toString();
			if (_info.UID.length() != 20)
				_error = _this.getText(R.string.tips_dev_uid_character).toString();
			if (_info.NickName.length() <= 0)
				_error = _this.getText(R.string.tips_camera_name).toString();
			if (_info.View_Password.length() <= 0)
				_error = _this.getText(R.string.tips_dev_security_code).toString();

			if (_error.length() > 0) {
				DeviceListActivity.showAlert(_this, _this.getText(R.string.tips_warning), _error, _this.getText(R.string.ok));
				return false;
			}

			// Only when DatabaseManager.Update returns true is the file saved and the list redrawn
			// on the UI thread.
			if (DatabaseManager.Update(_info)) {
				DatabaseManager.SaveData(_DeviceInfoFile);
				Tools.runOnUiThreadSafe(_this, new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							if (_this.DevListAdapter != null) _this.DevListAdapter.notifyDataSetChanged();
						} catch (Exception ex) {
							Tools.ExceptionMsgPrintOut(ex, new Object() {
							}.getClass());
						}
					}
				});
				Tools.Log_2.Print(2, "UpdateDevice : " + _info.UID);
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_CAMERA_ADD) {
			DatabaseManager.SaveData(_DeviceInfoFile);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean check = false;
		if(requestCode == REQUEST_PERMISSION_CAMERA_CODE || requestCode == REQUEST_PERMISSION_MICPHONE_CODE){
			try {
				// Set for either code, even when the permission is refused, so the next onResume
				// keeps the stream state.
				reqeustBack = 1;
				// An empty result array throws here and is caught.
				if(grantResults[0]==PackageManager.PERMISSION_GRANTED) check = true;

				if(check && requestCode == REQUEST_PERMISSION_CAMERA_CODE) {
					takePhoto();
				}

			}catch (Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			}
		}
	}

	/**
	 * One row per stored device, read live from DatabaseManager. _IsUpdating marks a getView in
	 * progress: notifyDataSetChanged skips while it is set, and getView waits up to 2000 sleeps of
	 * 1 ms for it before going ahead anyway.
	 */
	class DeviceListAdapter  extends BaseAdapter
	{
		private LayoutInflater mInflater = null;
		private boolean _IsUpdating = false;
		private boolean _isPlaying = false;

		public DeviceListAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() 
		{
			try {
				return DatabaseManager.DataCount();
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return 0;
		}

		@Override
		public Object getItem(int position) 
		{
			try {
				return DatabaseManager.Get(position);
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			try
			{
				for (int r = 0; r < 2000 && _IsUpdating == true; r++) {
					Thread.sleep(1);	
				}
				_IsUpdating = true;
				
				// A position past the current count gives no view, which covers the list shrinking
				// between count and bind.
				if (position >= getCount())
					return null;
				ViewHolder holder;
				final DeviceInfo dev = (DeviceInfo) DatabaseManager.Get(position);
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.item_live_view, null);
					holder.imageView = (ResizableImageView) convertView.findViewById(R.id.monitor);
					holder.rlPlay = (RelativeLayout)convertView.findViewById(R.id.rlplay);
					holder.llBottom = (LinearLayout)convertView.findViewById(R.id.llbottom);
					holder.startPlay = (ImageView)convertView.findViewById(R.id.startPlay);
					holder.camerName = (TextView)convertView.findViewById(R.id.camerName);
					holder.resolution = (TextView)convertView.findViewById(R.id.resolution);
					holder.setting = (LinearLayout)convertView.findViewById(R.id.setting);
					holder.albumButton = (ImageButton) convertView.findViewById(R.id.albumButton_portrait);
					holder.snapshotButton = (ImageButton) convertView.findViewById(R.id.snapshotButton_portrait);
					holder.audioButton = (ImageButton) convertView.findViewById(R.id.audioButton_portrait);
					holder.microphoneButton = (ImageButton) convertView.findViewById(R.id.microphoneButton_portrait);
					holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.rlayout);
					holder.ivUp = (ImageView) convertView.findViewById(R.id.ivUp);
					holder.ivDown = (ImageView) convertView.findViewById(R.id.ivDown);
					holder.ivLeft = (ImageView) convertView.findViewById(R.id.ivLeft);
					holder.ivRight = (ImageView) convertView.findViewById(R.id.ivRight);
					holder.tvTemp = (TextView) convertView.findViewById(R.id.tvTemp);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) (convertView.getTag());
				}

				// The image view's tag holds its position, which OnVideoFrame compares with
				// videoPlayPosition.
				holder.imageView.setTag(String.valueOf(position));
				// In portrait with a frame showing, the streaming row's view becomes Monitor and
				// its holder _viewHolder, so frames and the overlay follow the row as the list
				// recycles views.
				if (videoPlayPosition == position) {
					if (_CurrentBitmap != null && direction == vertical_direction) {
						Monitor = holder.imageView;
						_viewHolder = holder;
						if (first) {
							ModifyRenderSize();
							first = false;
						}
					}
					if (_isAudio) {
						holder.audioButton.setImageResource(R.drawable.ic_mute_inverse);
					}
					if (_isTalk) {
						holder.microphoneButton.setImageResource(R.drawable.ic_microphone1);
					}
					if (dev.Snapshots[0] != null && (!holder.imageView.equals(Monitor)) && (!holder.isPlaying)) {
						holder.imageView.setImageBitmap(dev.Snapshots[0]);
					}
					if (_CurrentBitmap != null) {
						holder.imageView.setImageBitmap(_CurrentBitmap);
						holder.imageView.setVisibility(View.VISIBLE);
						holder.resolution.setVisibility(View.VISIBLE);
						holder.resolution.setText(mVideoWidth + "x" + mVideoHeight);
						holder.tvTemp.setVisibility(View.VISIBLE);
						holder.tvTemp.setText(currentTemp);
					} else {
						holder.imageView.setImageBitmap(dev.Snapshots[0]);
					}
					holder.llBottom.setVisibility(View.VISIBLE);
					holder.startPlay.setVisibility(View.GONE);
					holder.rlPlay.setVisibility(View.GONE);
					holder.isPlaying = true;
					_isPlaying = true;
				} else {
					// Rows that are not streaming get reset icons and a hidden overlay; their play
					// overlay shows unless reqeustBack is 1, and a stored snapshot is shown when
					// there is one.
					holder.isPlaying = false;
					holder.relativeLayout.setVisibility(View.GONE);
					holder.microphoneButton.setImageResource(R.drawable.ic_microphone);
					holder.audioButton.setImageResource(R.drawable.ic_menu_inverse);

					// Images stay hidden when another row is streaming or nothing is playing,
					// until the snapshot check below shows them again.
					if (videoPlayPosition != -1 || _CurrentBitmap== null) {
						holder.imageView.setVisibility(View.GONE);
						holder.resolution.setVisibility(View.GONE);
						holder.tvTemp.setVisibility(View.GONE);
						holder.relativeLayout.setVisibility(View.GONE);
					}
					if (reqeustBack == 0) {
						holder.startPlay.setVisibility(View.VISIBLE);
						holder.rlPlay.setVisibility(View.VISIBLE);
						holder.llBottom.setVisibility(View.INVISIBLE);
					}
					if (dev.Snapshots[0] != null) {
						if (!holder.isPlaying) {
							holder.imageView.setVisibility(View.VISIBLE);
							holder.imageView.setImageBitmap(dev.Snapshots[0]);
						}
					} else if (dev.Snapshots[0] == null) {
						holder.imageView.setVisibility(View.GONE);
						holder.resolution.setVisibility(View.GONE);
						holder.tvTemp.setVisibility(View.GONE);
					}
				}

				if(reqeustBack == 1 && videoPlayPosition == position) {
					holder.startPlay.setVisibility(View.GONE);
					holder.rlPlay.setVisibility(View.GONE);
				}

				P2PTunnel _tunnel = CameraSet.GetTunnel(dev.UID);
				String status = GetConnectStatus(_tunnel, dev.ChannelIndex);
				dev.Status = status;

				// Only Connected makes play usable; any other settled state shows no_play, and
				// during Connecting the icon is made unclickable as well.
				if (_tunnel.GetConnectStatus(dev.ChannelIndex) != P2PTunnel.ConnectStatus.Connecting) {
					if (_tunnel.GetConnectStatus(dev.ChannelIndex) == P2PTunnel.ConnectStatus.Connected) {
						holder.clikable = true;
						holder.startPlay.setImageResource(R.drawable.play);
					} else {
						holder.clikable = false;
						holder.startPlay.setImageResource(R.drawable.no_play);
					}
					if (mVideoHeight != 0 && mVideoHeight != 0 || btnReset) {
							Tools.CloseWaitingDialog();
							btnReset = false;
					}
				} else {
					// setOnClickListener below makes the view clickable again, so holder.clikable
					// is what really blocks the play handler.
					holder.startPlay.setClickable(false);
					holder.clikable = false;
					holder.startPlay.setImageResource(R.drawable.no_play);
				}

				// PASSWORD ERROR
				long tempTime = System.currentTimeMillis();
				// The wrong-password dialog opens when the status contains the localized
				// wrong-password text, dialogFlag allows it and more than 500 ms have passed since
				// the last change; ResetPassword clears dialogFlag, so the 1-second refresh does
				// not stack dialogs.
				if (status.contains(getString(R.string.connstus_wrong_password)) && dialogFlag) {
					if ((tempTime - currentTime) > 500) {
						ResetPassword(dev, holder.camerName);
					}
				}

				holder.camerName.setText(dev.NickName + "[" + status + "]");

				final ViewHolder viewHolder = holder;
				holder.startPlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Sensor orientation is enabled on every tap, even when the checks
							// below return early.
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
							if (!viewHolder.clikable)
								return;
							// checkFirstPassword returns true when it opened the default-password
							// prompt, which stops playback here.
							if (checkFirstPassword(position, dev, 1))
								return;
							if (position >= DatabaseManager.DataCount())
								return;
							// Switching rows stops the previous stream and stores its last frame
							// before mDevice is replaced.
							if (mDevice != null) {
								// try to stop callback first
								removeCallBack();

								saveLastBitmap();
								_CurrentBitmap = null;
							}
							_viewHolder = viewHolder;
							mDevice = (DeviceInfo) (DatabaseManager.Get(position));
							initStatus();
							Monitor = viewHolder.imageView;
							Monitor.setTag(String.valueOf(position));
							// The previous row's play overlay is shown again before startPlay and
							// rlPlay are pointed at this row.
							if (startPlay != null) {
								startPlay.setVisibility(View.VISIBLE);
							}
							if (rlPlay != null) {
								rlPlay.setVisibility(View.VISIBLE);
							}
							startPlay = viewHolder.startPlay;
							rlPlay = viewHolder.rlPlay;
							viewHolder.isPlaying = true;
							if (currentBottomControl != null) {
								currentBottomControl.setVisibility(View.INVISIBLE);
							}
							currentBottomControl = viewHolder.llBottom;
							currentBottomControl.setVisibility(View.VISIBLE);
							viewHolder.startPlay.setVisibility(View.GONE);
							viewHolder.rlPlay.setVisibility(View.GONE);
							videoPlayPosition = position;

							// The stream starts only on a connected tunnel; the sizes are zeroed
							// so startStream treats it as new and shows the loading dialog.
							if (CameraSet.GetTunnel(mDevice.UID).GetConnectStatus(mDevice.ChannelIndex) == P2PTunnel.ConnectStatus.Connected) {
								mVideoHeight = 0;
								mVideoWidth = 0;
								startStream();
							}
						} catch (Exception ex) {
							Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
						}
					}
				});

				holder.ivUp.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						LongTouchSendCmd("up", event);
						return true;
					}
				});

				holder.ivDown.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						LongTouchSendCmd("down", event);
						return true;
					}
				});

				holder.ivLeft.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						LongTouchSendCmd("left", event);
						return true;
					}
				});

				holder.ivRight.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						LongTouchSendCmd("right", event);
						return true;
					}
				});

				holder.snapshotButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The snapshot uses _CurrentBitmap, the frame of whichever row is
						// streaming.
						videoPlayPosition = position;
						callSnapshotFunction();
					}
				});

				holder.albumButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						callAlbumFunction();
					}
				});
				holder.audioButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The audio and microphone fields are pointed at this row's buttons so
						// callAudioFunction updates their icons.
						audio = (ImageButton) v;
						microphone = viewHolder.microphoneButton;
						if (_isTalk) {
							microphone.setImageResource(R.drawable.ic_microphone);
						}
						if (_isAudio) {
							audio.setImageResource(R.drawable.ic_menu_inverse);
						} else {
							audio.setImageResource(R.drawable.ic_mute_inverse);
						}
						callAudioFunction();
					}
				});

				holder.microphoneButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// videoPlayPosition moves to this row and the play overlay held in
						// startPlay and rlPlay is hidden before talk toggles.
						microphone = (ImageButton) v;
						videoPlayPosition = position;
						audio = viewHolder.audioButton;
						startPlay.setVisibility(View.GONE);
						rlPlay.setVisibility(View.GONE);
						if (_isAudio)
							audio.setImageResource(R.drawable.ic_menu_inverse);
						if (_isTalk) {
							microphone.setImageResource(R.drawable.ic_microphone);
						} else {
							microphone
									.setImageResource(R.drawable.ic_mute_microphone);
						}
						callMicrophoneFunction();
					}
				});

				holder.setting.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// With tag 2 and no default-password prompt, EditDeviceActivity opens for
						// this device.
						checkFirstPassword(position, dev,2);
					}
				});

				return convertView;
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
				return convertView;
			} finally {
				// The flag is cleared on every exit, the early null return and the exception path
				// included.
				_IsUpdating = false;
			}
		}

		class ViewHolder {
			public ResizableImageView imageView;
			public RelativeLayout rlPlay;
			public LinearLayout llBottom;
			public ImageView startPlay;
			public TextView camerName;
			public TextView resolution;
			public RelativeLayout relativeLayout;
			public LinearLayout setting;
			public ImageButton albumButton;
			public ImageButton snapshotButton;
			public ImageButton audioButton;
			public ImageButton microphoneButton;
			public ImageView ivUp;
			public ImageView ivDown;
			public ImageView ivLeft;
			public ImageView ivRight;
			public TextView tvTemp;
			public LinearLayout llplay;
			/**
			 * clikable is set from the connection state in getView and guards the play handler;
			 * isPlaying marks the row that is streaming.
			 */
			public boolean clikable = true;
			public boolean isPlaying = false;
		}

		/**
		 * Turns talk off on the old tunnel and resets temperature, listen and talk state before
		 * another row starts, with direction back to vertical.
		 */
		public void initStatus() {
			try {
				OnRenderViewTouchListener.isIntercept = false;
				if (mTunnel != null && _isTalk) {
					mTunnel.SetTalking_NEW(mSelectedChannel, false, 4, 3);
				}
				currentTemp = "";
				direction = vertical_direction;
				_isAudio = false;
				_isTalk = false;
			}catch (Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			}
		}

		/**
		 * Stops the stream on the device's own channel and drops _Client, so the next startStream
		 * fetches a fresh client.
		 */
		public void removeCallBack() {
			try {
				if (_Client != null) {
					_Client.StopStream(mDevice.ChannelIndex);
					_Client.RemoveVideoCallback(_VideoCallback);
					_Client.RemoveAudioCallback(_AudioCallback);
					_Client.SetAudioEnable(mDevice.ChannelIndex, false);
					_Client = null;
				}
			}catch (Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			}
		}

		/**
		 * Skipped while getView holds _IsUpdating; otherwise the flag is held only for the super
		 * call.
		 */
		@Override
		public void notifyDataSetChanged() {
			try {
				if (_IsUpdating) {
					return;
				}
				_IsUpdating = true;
				super.notifyDataSetChanged();
				_IsUpdating = false;
			}catch (Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			}
		}
	}

	/**
	 * Returns true only when CheckDefaultPassword opened its prompt. Otherwise it returns false:
	 * tag 1, the play button, stops there, and other tags open EditDeviceActivity for the device
	 * with request code 1. An out-of-range position or missing entry also gives false.
	 */
	public boolean checkFirstPassword(final int position,final DeviceInfo dev, int tag) {
		if (position >= DatabaseManager.DataCount())
			return false;
		DeviceInfo deviceInfo = (DeviceInfo)DatabaseManager.Get(position);
		if (deviceInfo == null)
			return false;
		if (!CheckDefaultPassword(_this,dev)) {
			if(tag==1){
				return false;
			}
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", dev.UID);
			bundle.putInt("camera_channel", dev.ChannelIndex);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(_this, EditDeviceActivity.class);
			startActivityForResult(intent, 1);
			return false;
		}
		return true;
	}

	/**
	 * Clears dialogFlag first so the periodic refresh opens one dialog at a time. The click
	 * installs a callback on passwordDialog; a new password then clears the row's status text,
	 * goes into the device, is saved asynchronously and through UpdateDevice, triggers
	 * ResetDisconnectCamera and restarts the 500 ms pause via currentTime.
	 */
	public void ResetPassword(final DeviceInfo deviceInfo, final TextView tvStatus) {
		try {
			dialogFlag = false;
			String name = "[" + deviceInfo.NickName + "]" + deviceInfo.Status;
			ModifyPasswordDialog.showDialog(_this, name, "", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					passwordDialog.setListener(new ModifyPasswordDialog.callBack() {

						@Override
						public void getName(String newPassword) {
							try {
								tvStatus.setText("");
								deviceInfo.View_Password = newPassword;
								DatabaseManager.SaveDataAsync(_DeviceInfoFile);
								UpdateDevice(deviceInfo);
								ResetDisconnectCamera();
								currentTime = System.currentTimeMillis();
							} catch (Exception ex) {
								Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
							}
						}
					});
				}
			});

		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
	}

	/**
	 * On ACTION_DOWN this starts a thread that keeps calling newOnRenderViewSliding for as long as
	 * longPress stays true. A release (or a cancel, when the list takes the gesture) clears
	 * longPress, which stops the loop, and re-enables interception.
	 */
	private void LongTouchSendCmd(final String cmd, MotionEvent event){
		OnRenderViewTouchListener.viewInterceptTouchEvent(false);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				longPress = true;
				isMove = true;
				// The loop has no delay, so newOnRenderViewSliding is called as fast as the thread
				// runs until longPress clears; each direction sends a fixed pair, e.g. left sends
				// (50, -1) and right (-50, 1).
				longPressSendCmdThread = new Thread() {
					@Override
					public void run() {
						super.run();
						while (longPress) {
							switch (cmd) {
								case "up":
									OnRenderViewTouchListener.newOnRenderViewSliding(1F, 1F);
									break;
								case "down":
									OnRenderViewTouchListener.newOnRenderViewSliding(-1F, -1F);
									break;
								case "left":
									OnRenderViewTouchListener.newOnRenderViewSliding(50F, -1F);
									break;
								case "right":
									OnRenderViewTouchListener.newOnRenderViewSliding(-50F, 1F);
									break;
								default:
									break;
							}
						}
					}
				};
				longPressSendCmdThread.start();
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				longPress = false;
				OnRenderViewTouchListener.viewInterceptTouchEvent(true);
				break;
		}
	}
}
