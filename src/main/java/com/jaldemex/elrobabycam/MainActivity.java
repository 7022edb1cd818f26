/*
 * Shows the saved cameras in a list and streams live video from the first one into the first row's
 * picture. initView finds the device-info file under the app's files directory, loads it or moves
 * data from DatabaseManagerV1 into it, and creates each camera on a background thread. It also
 * starts a list refresh that repeats every second. When row 0 is first inflated, getView stores
 * that device and its ImageView, and InitStream attaches the audio and video callbacks and starts
 * the stream. Decoded bitmaps go from VideoCallback to OnVideoFrame, which resizes the view on a
 * new frame size and then shows each frame on the UI thread.
 */
package com.jaldemex.elrobabycam;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.firebase.FirebaseApp;
import com.torsavio.cloud.AVCodec;
import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.DataManager;
import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DatabaseManagerV1;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.P2PTunnelSetting;
import com.torsavio.partial.RenderTools;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivity extends Activity implements ViewSwitcher.ViewFactory
{

	/**
	 * Receives audio from the client. Each probe stores the format and restarts the byte count.
	 * Each raw frame is appended to _Record when it is set, and its timestamp is passed to the
	 * activity.
	 */
	private class AudioCallback extends AbstractObject.IAudioDataCallback
	{
		private MainActivity _Activity = null;
		/**
		 * Sink for raw audio bytes; while it is null nothing is written and _TotalSize stays
		 * unchanged.
		 */
		private FileOutputStream _Record = null;
		/**
		 * Defaults of 22050 Hz, mono, 16 bits, which last until the first OnProbeAudio call
		 * replaces them.
		 */
		private int _Smaple = 22050;
		private int _Channel = 1;
		private int _Bits = 16;
		private int _TotalSize = 0;

		/**
		 * Writes one byte per char, because write(int) keeps only the low 8 bits; "ab" becomes the
		 * two bytes 0x61 0x62, and any char above 255 loses its high bits.
		 */
		private void writeString(FileOutputStream fos, String s)
		{
			try
			{
				int Length = s.length();
				for (int i = 0; i < Length; i++) //문자열
				{
					fos.write((int) s.charAt(i));
				}
			} catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}
		}

		// Little-endian 16-bit write
		private void writeShort(FileOutputStream fos, short v)
		{
			try
			{
				// write(int) keeps the low 8 bits of its argument, so 0x1234 goes out as 0x34 then
				// 0x12.
				fos.write(v >> 0);
				fos.write(v >> 8);
			} catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}
		}

		// Little-endian 32-bit write
		private void writeInt(FileOutputStream fos, int v)
		{
			try
			{
				// Lowest byte first: 22050 (0x5622) goes out as 0x22, 0x56, 0x00, 0x00.
				fos.write(v >> 0);
				fos.write(v >> 8);
				fos.write(v >> 16);
				fos.write(v >> 24);
			} catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}
		}

		@Override
		protected void OnProbeAudio(int type, String codec, int smaple, int channel, int bits, int BPS)
		{
			try
			{
				_Smaple = smaple;
				_Channel = channel;
				_Bits = bits;
				// The count restarts on every probe, so _TotalSize covers only bytes received
				// since the latest format change.
				_TotalSize = 0;
				if (_Activity != null)
				{
					_Activity.OnAudioChange(codec, smaple, channel, bits, BPS);
				}
			} catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}
		}

		@Override
		protected boolean OnRawData(int type, int subtype, Object obj, int size, long pts)
		{
			try
			{
				if (_Record != null)
				{
					_TotalSize += size;
					_Record.write((byte[]) obj, 0, size);
				}
				if (_Activity != null)
				{
					// Only the timestamp is used by OnAudioFrame; the payload is passed whole, not
					// trimmed to size.
					_Activity.OnAudioFrame(pts, (byte[]) obj);
				}
			} catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}
			return true;
		}

	}

	/**
	 * Receives video from the client. Demuxed and raw data are only logged or dumped; decoded
	 * bitmaps are the only data passed on to the screen.
	 */
	private class VideoCallback extends AbstractObject.IVideoDataCallback
	{
		private MainActivity _Activity = null;
		/**
		 * Scaling buffer, created when the first 704x480 frame arrives and reused for every later
		 * frame of that size.
		 */
		private Bitmap _TempBitmap = null;
		private Canvas _Canvas = null;
		private Paint _Paint = null;
		private Rect _Rect = null;
		private File _DumpFile = null;
		private FileOutputStream _DumpStream = null;
		private long _OneSecondTimerTick = 0;

		@Override
		protected void OnProbeVideo(int type, String codec, int width, int height)
		{
			try
			{
				if (_Activity != null)
				{
					_Activity.OnVideoChange(codec, width, height);
				}
			} catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}
		}

		@Override
		protected boolean OnDemuxData(int type, int subtype, Object obj, int size, long pts, boolean KeyFrame)
		{
			Tools.Log_2.Print(0, "Video OnDemuxData : " + size);
			return true;
		}

		@Override
		protected boolean OnRawData(int type, int subtype, Object obj, int size, long pts)
		{
			try
			{
				// The whole array is dumped and flushed on each frame, whatever size says.
				if (_DumpStream != null)
				{
					_DumpStream.write((byte[]) obj);
					_DumpStream.flush();
				}
				Tools.Log_2.Print(0, "Video OnRawData : " + size);
			} catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}
			return false;
		}

		@Override
		protected boolean OnDecodedData(int type, int subtype, Object obj, int size, long pts)
		{
			try
			{
				if (_Activity != null)
				{
					// Decoded data of any other subtype is ignored.
					if (subtype == AVCodec.VCodecID_BITMAP)
					{
						Bitmap _tmp = ((Bitmap) obj);
						// 704x480 frames are stretched to 854x480
						if (_tmp.getWidth() == 704 && _tmp.getHeight() == 480)
						{
							// The buffer, canvas and paint are created once. Each later 704x480
							// frame is drawn with filtering over the full 854x480 rectangle, so
							// the same bitmap object is passed on every time.
							if (_TempBitmap == null)
							{
								Tools.Log_2.Print(2, "Special Resolution : " + _tmp.getWidth() + "x" + _tmp.getHeight());
								_TempBitmap = Bitmap.createBitmap(854, 480, Bitmap.Config.ARGB_8888);
								_Canvas = new Canvas(_TempBitmap);
								_Paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
								_Rect = new Rect(0, 0, _TempBitmap.getWidth(), _TempBitmap.getHeight());
							}
							_Canvas.drawBitmap(_tmp, null, _Rect, _Paint);
						} else
						{
							// Any other size drops the buffer, so the decoded bitmap is shown as
							// it is; if 704x480 returns, the buffer is built again.
							if (_TempBitmap != null)
							{
								_TempBitmap = null;
								_Canvas = null;
								_Paint = null;
							}
						}
						// Counts frames passed on to the screen.
						_Activity._FPSTick++;
						_Activity.OnVideoFrame(pts, _TempBitmap != null ? _TempBitmap : ((Bitmap) obj));
					}
				}
			} catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}
			return true;
		}

	}

	/**
	 * Shared tunnel settings; initView's background thread calls its _DeviceInfoListener.Get()
	 * after GCM setup.
	 */
	public static final P2PTunnelSetting mSetting = new P2PTunnelSetting();
	/**
	 * Set by initView to the activity created last.
	 */
	public static MainActivity _this = null;
	/**
	 * Bare file name until initView prefixes the files directory, giving "<files
	 * dir>/DevInfo.dat".
	 */
	public static String _DeviceInfoFile = "DevInfo.dat";
	public static final String _tutkGCMSenderID="YOUR_GCM_SENDER_ID"; 
	public static final String _tutkGCMPackageName="com.jaldemex.elrobabycam(Android)";

	/**
	 * -1 means no audio frame since the stream started; the debug overlay prints it next to the
	 * video timestamp.
	 */
	private long mAudioPTS = -1;
	private int _FPSTick = 0;
	/**
	 * Zero until the first frame arrives. InitStream treats mVideoHeight <= 0 as "stream not yet
	 * started", and ModifyRenderSize skips its work while either value is zero.
	 */
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private Bitmap _CurrentBitmap = null;
	private MetaClient.Client _Client = null;
	private P2PTunnel mTunnel = null;
	private RenderTools.DefaultRenderViewTouchListener OnRenderViewTouchListener = new RenderTools.DefaultRenderViewTouchListener();
	private DeviceInfo mDevice = null;
	private boolean _IsPTZFlip = true;
	private VideoCallback _VideoCallback = new VideoCallback();
	private AudioCallback _AudioCallback = new AudioCallback();
	/**
	 * Stays 0 in this class. It selects the channel for SetAudioEnable, while StartStream uses
	 * mDevice.ChannelIndex.
	 */
	private int mSelectedChannel = 0;
	private String mConnectionMode = null;
	/**
	 * Picture of row 0. It is null until getView inflates that row, and audio and video frames are
	 * dropped until then.
	 */
	private ImageView Monitor = null;
	private Handler _ClientStatusCheckHandler = new Handler();
	/**
	 * Refreshes the list, then reposts itself every 1000 ms, so one call keeps it running until
	 * onDestroy removes it.
	 */
	private Runnable _ClientStatusChecker = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}

			try
			{
				// Reposting only happens here, so removeCallbacks in onDestroy ends the loop.
				if (_ClientStatusCheckHandler != null && _ClientStatusChecker != null)
				{
					_ClientStatusCheckHandler.postDelayed(_ClientStatusChecker, 1000);
				}
			} catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}
		}
	};

	private VideoListAdapter adapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, or the call fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		initView();
	}

	public void initView()
	{
		FirebaseApp.initializeApp(this.getApplicationContext());
		Tools.EnableUncaughtExceptionHandler(this);
		ContextWrapper context = new ContextWrapper(MainActivity.this);
		String path = context.getFilesDir().getAbsolutePath();
		_this = this;
		if (path.length() > 0)
		{
			// The contains check prevents a second initView call from prefixing the path twice.
			if (_DeviceInfoFile.contains(path) == false)
			{
				ContextWrapper cw = new ContextWrapper(MainActivity.this);
				_DeviceInfoFile = cw.getFilesDir().getAbsolutePath() + '/' + _DeviceInfoFile;
			}
		}
        // If the file cannot be loaded, data read through DatabaseManagerV1 is saved into it, so
        // the next start reads the file directly.
        if (!DatabaseManager.LoadData(_DeviceInfoFile))
        {
            DatabaseManager.LoadData(new DatabaseManagerV1(_this), false);
            DatabaseManager.SaveData(_DeviceInfoFile);
        }
		adapter = new VideoListAdapter(this);
		// The list, camera creation and refresh loop are set up only when IsNetworkAvailable
		// returns non-null; otherwise the list has no adapter.
		if (Tools.IsNetworkAvailable(this.getApplicationContext()) != null)
		{
			listView = (ListView) findViewById(R.id.vedioList);
			listView.setAdapter(adapter);
			initCameraList();
			// A direct call refreshes once now and posts the next run for 1000 ms later.
			_ClientStatusChecker.run();
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DeviceListActivity.class.getName());

		// GCM registration runs off the UI thread and uses the static _this set above.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Tools.Log_2.Print(3, "Try Registry GCM service");
					GCMReceiver.Init(MainActivity._this, _tutkGCMSenderID, _tutkGCMPackageName, _DeviceInfoFile);
					mSetting._DeviceInfoListener.Get();
				} catch (Exception e)
				{
					Tools.ExceptionMsgPrintOut(e, new Object()
					{
					}.getClass());
				}
			}
		}).start();


		findViewById(R.id.ivMenu).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MainActivity.this, DeviceListActivity.class);
				startActivity(intent);
			}
		});




	}

	/**
	 * One row per DataManager entry; position serves as both the item and its id.
	 */
	private class VideoListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		/**
		 * Set while a refresh or getView is running, so the two avoid overlapping.
		 */
		private boolean _IsUpdating = false;

		public VideoListAdapter(Context context)
		{
			try
			{
				mInflater = LayoutInflater.from(context);
			} catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}
		}

		public final class ViewHolder
		{
		}

		@Override
		public void notifyDataSetChanged()
		{
			try
			{
				// A refresh that lands during getView is dropped, and the next one-second tick
				// tries again.
				if (_IsUpdating == true)
				{
					return;
				}
				_IsUpdating = true;
				super.notifyDataSetChanged();
				_IsUpdating = false;
			} catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}
		}

		@Override
		public int getCount()
		{
			return DataManager.DataCount();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			try
			{
				int _RetryTimer = 0;
				// Wait up to about 2 seconds for a running update to finish
				while (_RetryTimer < 2000 && _IsUpdating == true)
				{
					// Each pass sleeps 1 ms for up to 2000 passes; after that getView goes ahead
					// and takes the flag anyway.
					Thread.sleep(1);
					_RetryTimer++;
				}
				_IsUpdating = true;
				if (convertView == null)
				{
					convertView = mInflater.inflate(R.layout.item_live_view, null);
					CameraSet.GetTunnel(((DeviceInfo) DataManager.Get(position)).UID);
					// The screen streams one camera, the first, into the first row's picture.
					if (position == 0)
					{
						mDevice = (DeviceInfo) DataManager.Get(position);
						Monitor = (ImageView) convertView.findViewById(R.id.monitor);
					}
					// A null tag is stored, so recycled views also yield a null holder.
					holder = null;
					convertView.setTag(holder);
				} else
				{
					holder = (ViewHolder) convertView.getTag();
				}
				// Runs on every getView call.
				InitStream();
			} catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			} finally
			{
				// The flag is cleared even after an exception, so a failed getView does not block
				// later refreshes.
				_IsUpdating = false;
			}
			return convertView;
		}

	}

	@Override
	public View makeView()
	{
		// Supplies a plain TextView for each child a ViewSwitcher asks for.
		return new TextView(this);
	}

	private void OnVideoChange(String codec, int width, int height)
	{
		try
		{
			Tools.Log_2.Print(2, "Video stream changing : " + width + "x" + height);
		} catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}

	private void OnAudioFrame(long pts, byte[] frame)
	{
		try
		{
			if (Monitor == null)
			{
				return;
			}
			mAudioPTS = pts;
		} catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}

	private void OnVideoFrame(final long _pts, final Bitmap _bitmap)
	{
		try
		{
			if (_bitmap != null)
			{
				if (Monitor != null)
				{
					// The first frame (compared against 0x0) and every size change trigger a
					// resize on the UI thread. That step also closes the waiting dialog that
					// InitStream opened.
					if (mVideoWidth != _bitmap.getWidth() || mVideoHeight != _bitmap.getHeight())
					{
						mVideoWidth = _bitmap.getWidth();
						mVideoHeight = _bitmap.getHeight();
						Tools.Log_2.Print(2, "Get real video frame : " + mVideoWidth + "x" + mVideoHeight);
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									ModifyRenderSize();
									Tools.CloseWaitingDialog();
									Tools.Log_2.Print(2, "Set render size : " + Monitor.getLayoutParams().width + "x" + Monitor.getLayoutParams().height);
									Monitor.setImageBitmap(null);
								} catch (Exception e)
								{
									Tools.ExceptionMsgPrintOut(e, new Object()
									{
									}.getClass());
								}
							}
						});
					}
					// Each frame is posted separately. For 704x480 streams every post carries the
					// same reused bitmap, so the view shows whatever was last drawn into it.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								if (Monitor != null)
								{
									// The overlay is painted into the frame itself at baselines
									// 37, 74, 106, 138 and 170 for text size 32. initCameraList
									// turns the mode off.
									if (DatabaseManager._SystemInfo._IsDebuggerMode)
									{
										Canvas c = new Canvas(_bitmap);
										Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
										p.setColor(Color.rgb(255, 0, 0));
										p.setTextSize(32);
										c.drawText("[Debug Mode]", 5, 5 + p.getTextSize(), p);
										c.drawText("PTS : " + _pts + "/" + mAudioPTS, 5, 10 + p.getTextSize() * 2, p);
										c.drawText("FPS : " + mTunnel.GetFPS(), 5, 10 + p.getTextSize() * 3, p);
										c.drawText("Lost : " + mTunnel.GetFailFPS(), 5, 10 + p.getTextSize() * 4, p);
										c.drawText("Mode : " + mConnectionMode, 5, 10 + p.getTextSize() * 5, p);
									}
									_CurrentBitmap = _bitmap;
									Monitor.setImageBitmap(_bitmap);
									Monitor.invalidate();
								}
							} catch (Exception e)
							{
								Tools.ExceptionMsgPrintOut(e, new Object()
								{
								}.getClass());
							}
						}
					});
				}
			}
		} catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}

	private void ModifyRenderSize()
	{
		try
		{
			// Prevents division by zero in the size calculation below.
			if (mVideoWidth <= 0 || mVideoHeight <= 0)
			{
				return;
			}
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int nRenderWidth = dm.widthPixels;
			int nRenderHeight = dm.heightPixels;
			ViewGroup.LayoutParams params = Monitor.getLayoutParams();
			params.width = nRenderWidth;
			// Fits the view to the screen width first, then falls back to the height. On 1080x1920
			// with 854x480 video: 1080*480/854 = 607, which fits. On 1920x1080 with 640x480 video:
			// 1440 > 1080, so width = 1080*640/480 = 1440 and height = 1080.
			params.height = (nRenderWidth * mVideoHeight) / mVideoWidth;
			if (params.height > nRenderHeight)
			{
				params.width = (nRenderHeight * mVideoWidth) / mVideoHeight;
				params.height = nRenderHeight;
			}
			Monitor.setImageBitmap(null);
			Monitor.setLayoutParams(params);
			Monitor.setScaleType(ImageView.ScaleType.FIT_CENTER);
			Monitor.requestLayout();
			OnRenderViewTouchListener.SetRender(Monitor);
			// Binds pan/tilt touch control to this device's channel and tunnel. InitStream cleared
			// these bindings with -1 and null before the stream started.
			OnRenderViewTouchListener.SetPTZControllerH(mDevice.ChannelIndex, mTunnel, _IsPTZFlip);
			OnRenderViewTouchListener.SetPTZControllerV(mDevice.ChannelIndex, mTunnel, _IsPTZFlip);
			OnRenderViewTouchListener.SetImageSize(mVideoWidth, mVideoHeight);
		} catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}

	private void OnAudioChange(String codec, int smaple, int channel, int bits, int bps)
	{
		try
		{
			if (_Client == null)
			{
				return;
			}
			// Reads the audio state of the device channel and applies it to mSelectedChannel, so a
			// new audio format keeps the same on/off setting.
			boolean IsAudioEnable = _Client.IsAudioEnable(mDevice.ChannelIndex);
			_Client.SetAudioEnable(mSelectedChannel, IsAudioEnable);
			Tools.Log_2.Print(2, "Audio stream changing : " + smaple + "/" + channel + "/" + bits);
		} catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}

	private void InitStream()
	{
		try
		{
			if (mDevice == null)
			{
				return;
			}
			// The loading dialog appears only before the first frame; OnVideoFrame's resize step
			// closes it.
			if (mVideoHeight <= 0)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Tools.ShowWaitingDialog(MainActivity.this, "", getText(R.string.loading).toString());
					}
				});
			}
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						_Client = CameraSet.GetMetaClient(mDevice.UID);
						if (_Client != null)
						{
							// Callbacks are added and the stream is started only before the first
							// frame. After that, getView calls only refresh _Client and mTunnel is
							// not set again.
							if (mVideoHeight <= 0)
							{
								_VideoCallback._Activity = MainActivity.this;
								_AudioCallback._Activity = MainActivity.this;
								_Client.AddVideoCallback(_VideoCallback);
								_Client.AddAudioCallback(_AudioCallback);

								mTunnel = (P2PTunnel) _Client.GetTunnel();
								if (mVideoHeight <= 0 && mTunnel != null && _Client != null)
								{
									// Pan/tilt control stays detached until ModifyRenderSize binds
									// it again with the real frame size.
									OnRenderViewTouchListener.SetRender(null);
									OnRenderViewTouchListener.SetPTZControllerV(-1, null, false);
									OnRenderViewTouchListener.SetPTZControllerH(-1, null, false);
									mTunnel.SetVideoBufferTime(0);
									mTunnel.SetAVInOneStream(true);
									mTunnel.SetVideoForceDecode(false);
									mTunnel.SetAVSync(false, 8000, true);
									_Client.StartStream(mDevice.ChannelIndex);
                                    // Audio starts switched off; OnAudioChange later applies the
                                    // channel's own setting.
                                    _Client.SetAudioEnable(mSelectedChannel, false);
									_CurrentBitmap = null;
									mAudioPTS = -1;
									// Stored for the debug overlay.
									mConnectionMode = mTunnel.GetConnectionMode();

								}
							}
						}
					} catch (Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object()
						{
						}.getClass());
					}
				}
			}).start();
		} catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}

	private void initCameraList()
	{
		try
		{
			Tools.ShowWaitingDialog(_this, "", _this.getString(R.string.loading));
			// Processor creates each stored camera; PostProcessorUI then closes the loading dialog
			// shown above.
			new Tools.SafeThread(MainActivity.this, new Object().getClass())
			{
				@Override
				public void Processor()
				{
					DatabaseManager._SystemInfo._IsDebuggerMode=false;
					for (int i = 0; i < DatabaseManager.DataCount(); i++)
					{
						CreateCamera((DeviceInfo) DatabaseManager.Get(i));
					}
				}

				@Override
				public void PostProcessorUI()
				{
					Tools.CloseWaitingDialog();
				}
			}.start();
		} catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}

	public static boolean CreateCamera(DeviceInfo _Data)
	{
		try
		{
			// Maps the stored interval code to seconds for UpdateDevice: 0→0, 1→60, 3→300, 4→600,
			// 5→1800, 6→-1, and 180 for 2 or any other code.
			int TpnsInterval = 3 * 60;
			switch(_Data.TpnsInterval)
			{
				case 0:
					TpnsInterval = 0;
					break;
				case 1:
					TpnsInterval = 1 * 60;
					break;
				case 3:
					TpnsInterval = 5 * 60;
					break;
				case 4:
					TpnsInterval = 10 * 60;
					break;
				case 5:
					TpnsInterval = 30 * 60;
					break;
				case 6:
					TpnsInterval = -1;
					break;
			}
			IOTCGCMService.UpdateDevice(_Data.UID, TpnsInterval);
			// Returns the result of CameraSet.CreateCamera, or false if any step throws.
			return CameraSet.CreateCamera(_this, _Data.UID, 0, _Data.View_Account, _Data.View_Password);
		} catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
		return false;
	}

	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();
			System.gc();
			ResetDisconnectCamera();
		} catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Without this the one-second refresh would keep posting after the activity is destroyed.
		_ClientStatusCheckHandler.removeCallbacks(_ClientStatusChecker);
	}

	/**
	 * Starts one thread per stored device. A tunnel is reset with the stored account and password
	 * only when it exists, is not being created and is not alive.
	 */
	public static void ResetDisconnectCamera()
	{
		try
		{
			Tools.Log_2.Print(3, "Reset DisconnectCamera !!");
			for (int i = 0; i < DatabaseManager.DataCount(); i++)
			{
				final DeviceInfo _info = (DeviceInfo) DatabaseManager.Get(i);
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							P2PTunnel _Tunnel = CameraSet.GetTunnel(_info.UID);
							if (_Tunnel != null)
							{
								if (_Tunnel.IsCreating() == false)
								{
									if (_Tunnel.IsAlive() == false)
									{
										_Tunnel.Reset(_info.UID, _info.View_Account, _info.View_Password);
									}
								}
							}
						} catch (Exception e)
						{
							Tools.ExceptionMsgPrintOut(e, new Object()
							{
							}.getClass());
						}
					}
				}).start();
			}
		} catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}
}
