/*
 * Wraps single device-setting requests over a P2PTunnel in abstract listener classes, one per
 * setting, which a caller subclasses and can store in the matching public field. Each listener
 * keeps a tunnel and a channel from CMDListener. Its Get or Set sends one request, passes the raw
 * reply to the subclass's GetValue or SetValue callback, and returns whether the reply counts as
 * success. Success means a non-null JSON, array or byte reply, or an int reply of zero or more.
 * Every request method catches any Exception, logs it through Tools and returns false.
 */
package com.torsavio.partial;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no tunnel itself. The listener classes are non-static inner classes, so each one needs an
 * enclosing instance, as in setting.new VideoOutListener(tunnel, 1) { ... } with both abstract
 * callbacks supplied.
 */
public class P2PTunnelSetting {
	/**
	 * 5 * 1000 = 5000 is passed as the timeout to most tunnel calls below. It is static and not
	 * final, so changing it affects every listener of every instance from the next call on.
	 * GetWifiList passes its own 3000, and the arm schedule calls take no timeout.
	 */
	public static int _DefaultTimeOut = 5 * 1000;
	
	/**
	 * Shared base state: the tunnel that each request goes through and the channel number that
	 * most requests pass with it. With a null tunnel, every Get, Set and Delete below skips the
	 * request and returns false.
	 */
	private class CMDListener{
		protected P2PTunnel _Tunnel = null;
		protected int _Channel = 0;
		
		/**
		 * Leaves the tunnel null and the channel 0. Every subclass here calls the two-argument
		 * constructor instead.
		 */
		private CMDListener() {
		}
		
		public CMDListener(P2PTunnel tunnel, int Channel){
			_Tunnel = tunnel;
			_Channel = Channel;
		}
	}
	
	
	
	/**
	 * Public slot that stays null until a caller stores a listener in it. This class only declares
	 * these fields and never reads them.
	 */
	public DeviceInfoListener _DeviceInfoListener = null;
	public abstract class DeviceInfoListener extends CMDListener {
		public DeviceInfoListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}

		/**
		 * Returns true only for a non-null JSON reply. GetValue runs before that check, so an
		 * implementation must accept null. An exception from the tunnel or from GetValue is logged
		 * and turns into false.
		 */
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					Tools.Log_2.Print(0, "P2PTunnelSetting DeviceInfoListener : Get");
					JSONObject result = _Tunnel.GetDeviceInfo(_Channel, _DefaultTimeOut);
					GetValue(result);
					if (result != null) {
						return true;
					}
				}
			} catch (Exception ex) {
				// The empty anonymous Object subclass gives a Class object tied to this call site,
				// which is handed to the logger together with the exception.
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public abstract void GetValue(JSONObject value);
	}
	
	public FwUpgradeListener _FwUpgradeListener = null;
	public abstract class FwUpgradeListener extends CMDListener {
		public FwUpgradeListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}

		/**
		 * The (byte) cast keeps only the low 8 bits, so a value outside -128..127 wraps: 300
		 * becomes 44 and 200 becomes -56. SetValue gets the JSON reply even when it is null.
		 */
		public boolean Set(int value) {
			try {
				if (_Tunnel != null) {
					JSONObject result = _Tunnel.SetFwUpgradeCtrl(_Channel, (byte)value, _DefaultTimeOut);
					SetValue(result);
					if (result != null) {
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public abstract void SetValue(JSONObject value);
	}
	
	public WifiListListener _WifiListListener = null;
	public abstract class WifiListListener extends CMDListener {
		/**
		 * The channel is fixed at 0, and Get never sends it, because GetWifiList takes only a
		 * timeout.
		 */
		public WifiListListener(P2PTunnel tunnel) {
			super(tunnel, 0);
		}

		public boolean Get() {
			try {
				if (_Tunnel != null) {
					// Uses 3000 here rather than _DefaultTimeOut, so changing the shared timeout
					// does not affect this call.
					JSONArray result = _Tunnel.GetWifiList(3000);
					GetValue(result);
					if (result != null) {
						return true;
					}
				}
			} catch (Exception ex) {
				// Passes the class of Object itself rather than an anonymous subclass as the other
				// handlers do.
				Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
			}

			return false;
		}

		public abstract void GetValue(JSONArray value);
	}
	
	public VideoQualityListener _VideoQualityListener = null;
	public abstract class VideoQualityListener extends CMDListener {
		public VideoQualityListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}

		public boolean Get() {
			try {
				if (_Tunnel != null) {
					Tools.Log_2.Print(0, "P2PTunnelSetting VideoQualityListener : Get");
					// A negative reply means failure, but GetValue still receives the raw int, so
					// an implementation sees failure codes as ordinary values unless it checks the
					// sign.
					int result = _Tunnel.GetStreamCtrl(_Channel, _DefaultTimeOut);
					GetValue(result);
					if (result >= 0) {
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public boolean Set(int value) {
			try {
				if (_Tunnel != null) {
					Tools.Log_2.Print(0, "P2PTunnelSetting VideoQualityListener : Set");
					int result = _Tunnel.SetStreamCtrl(_Channel, (byte) value, _DefaultTimeOut);
					
					// On success SetValue gets the tunnel's reply, otherwise the requested value
					// with false. For example, Set(2) with a reply of -1 calls SetValue(2, false)
					// and returns false, while a reply of 1 calls SetValue(1, true) and returns
					// true.
					boolean isSuccessed = (result >= 0)?true:false;
					SetValue((isSuccessed)?result:value, isSuccessed);
					return isSuccessed;
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public abstract void GetValue(int value);

		public abstract void SetValue(int value, boolean isSuccensfull);
	}
	
	public VideoFlipModeListener _VideoFlipModeListener = null;
	public abstract class VideoFlipModeListener extends CMDListener {
		public VideoFlipModeListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}

		/**
		 * Same read pattern as the video quality listener: the int reply goes to GetValue first,
		 * and success is a reply of zero or more.
		 */
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					int result = _Tunnel.GetVideoFlipMode(_Channel, _DefaultTimeOut);
					GetValue(result);
					if (result >= 0) {
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public boolean Set(int value) {
			try {
				if (_Tunnel != null) {
					// The value is narrowed to a byte as in the other video setters, so only
					// -128..127 reach the tunnel unchanged.
					int result = _Tunnel.SetVideoFlipMode(_Channel, (byte) value, _DefaultTimeOut);
					boolean isSuccessed = (result >= 0)?true:false;
					SetValue((isSuccessed)?result:value, isSuccessed);
					return isSuccessed;
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public abstract void GetValue(int value);

		public abstract void SetValue(int value, boolean isSuccensfull);
	}
	
	public VideoEnvironmentModeListener _VideoEnvironmentModeListener = null;
	public abstract class VideoEnvironmentModeListener extends CMDListener {
		public VideoEnvironmentModeListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}

		/**
		 * Negative replies reach GetValue as well as deciding the false result.
		 */
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					int result = _Tunnel.GetVideoEnvironmentMode(_Channel, _DefaultTimeOut);
					GetValue(result);
					if (result >= 0) {
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public boolean Set(int value) {
			try {
				if (_Tunnel != null) {
					// If SetValue throws after a successful reply, the catch below logs it and Set
					// returns false even though the tunnel accepted the value.
					int result = _Tunnel.SetVideoEnviromentMode(_Channel, (byte) value, _DefaultTimeOut);
					boolean isSuccessed = (result >= 0)?true:false;
					SetValue((isSuccessed)?result:value, isSuccessed);
					return isSuccessed;
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public abstract void GetValue(int value);

		public abstract void SetValue(int value, boolean isSuccensfull);
	}
	
	public MotionDetectModeListener _MotionDetectModeListener = null;
	public abstract class MotionDetectModeListener extends CMDListener {
		public MotionDetectModeListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}

		public boolean Get() {
			try {
				if (_Tunnel != null) {
					// A reply of 0 counts as success, because the check is result >= 0.
					int result = _Tunnel.GetMoitionDetectMode(_Channel, _DefaultTimeOut);
					GetValue(result);
					if (result >= 0) {
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public boolean Set(int value) {
			try {
				if (_Tunnel != null) {
					// The byte cast applies here too, so 256 is sent as 0.
					int result = _Tunnel.SetMoitionDetectMode(_Channel, (byte) value, _DefaultTimeOut);
					boolean isSuccessed = (result >= 0)?true:false;
					SetValue((isSuccessed)?result:value, isSuccessed);
					return isSuccessed;
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public abstract void GetValue(int value);

		public abstract void SetValue(int value, boolean isSuccensfull);
	}
	
	public TPNSIntervalListener _TPNSIntervalListener = null;
	public abstract class TPNSIntervalListener extends CMDListener {
		public TPNSIntervalListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}

		/**
		 * Issues no request and calls no callback, so it returns false whether or not a tunnel is
		 * set.
		 */
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					// no tunnel command is issued for this setting
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		/**
		 * Sends nothing over the tunnel. When a tunnel is present, it reports the requested value
		 * to SetValue as successful and returns true. The only false paths are a null tunnel or an
		 * exception thrown by SetValue.
		 */
		public boolean Set(int value) {
			try {
				if (_Tunnel != null) {
					Tools.Log_2.Print(0, "P2PTunnelSetting TPNSIntervalListener : Set");
					SetValue(value, true);
					return true;
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public abstract void GetValue(int value);

		public abstract void SetValue(int value, boolean isSuccensfull);
	}
	
	public RecordingModeListener _RecordingModeListener = null;
	public abstract class RecordingModeListener extends CMDListener {
		public RecordingModeListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}

		public boolean Get() {
			try {
				if (_Tunnel != null) {
					// Same contract as the other int readers: GetValue first, then true only for a
					// reply of zero or more.
					int result = _Tunnel.GetRecordingMode(_Channel, _DefaultTimeOut);
					GetValue(result);
					if (result >= 0) {
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public boolean Set(int value) {
			try {
				if (_Tunnel != null) {
					// The value goes to the tunnel as a full int with no byte narrowing, unlike
					// the video setters above, so 300 is sent as 300.
					int result = _Tunnel.SetRecordingMode(_Channel, value, _DefaultTimeOut);
					boolean isSuccessed = (result >= 0)?true:false;
					SetValue((isSuccessed)?result:value, isSuccessed);
					return isSuccessed;
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public abstract void GetValue(int value);

		public abstract void SetValue(int value, boolean isSuccensfull);
	}
	
	public RecordingDurationListener _RecordingDurationListener = null;
	public abstract class RecordingDurationListener extends CMDListener {
		public RecordingDurationListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}

		/**
		 * The streamId is forwarded together with the channel. The matching Set takes no streamId.
		 */
		public boolean Get(int streamId) {
			try {
				if (_Tunnel != null) {
					int result = _Tunnel.GetRecordingDuration(_Channel, streamId, _DefaultTimeOut);
					GetValue(result);
					if (result >= 0) {
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public boolean Set(int value) {
			try {
				if (_Tunnel != null) {
					// The failure path reports the requested value. For example, Set(60) with a
					// reply of -2 calls SetValue(60, false).
					int result = _Tunnel.SetRecordingDuration(_Channel, value, _DefaultTimeOut);
					boolean isSuccessed = (result >= 0)?true:false;
					SetValue((isSuccessed)?result:value, isSuccessed);
					return isSuccessed;
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public abstract void GetValue(int value);

		public abstract void SetValue(int value, boolean isSuccensfull);
	}
	
	public OverWritingModeListener _OverWritingModeListener = null;
	public abstract class OverWritingModeListener extends CMDListener {
		public OverWritingModeListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}

		public boolean Get(int streamId) {
			try {
				if (_Tunnel != null) {
					int result = _Tunnel.GetOverWritingMode(_Channel, _DefaultTimeOut);
					GetValue(result);
					if (result >= 0) {
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public boolean Set(int value) {
			try {
				if (_Tunnel != null) {
					// The value is passed as an int without narrowing, as in the recording
					// setters.
					int result = _Tunnel.SetOverWritingMode(_Channel, value, _DefaultTimeOut);
					boolean isSuccessed = (result >= 0)?true:false;
					SetValue((isSuccessed)?result:value, isSuccessed);
					return isSuccessed;
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public abstract void GetValue(int value);

		public abstract void SetValue(int value, boolean isSuccensfull);
	}
	
	public RecordingEnableListener _RecordingEnableListener = null;
	public abstract class RecordingEnableListener extends CMDListener {
		public RecordingEnableListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}

		public boolean Get(int streamId) {
			try {
				if (_Tunnel != null) {
					// Sends the channel and the streamId. GetValue receives the raw int, negative
					// included.
					int result = _Tunnel.GetRecordingEnable(_Channel, streamId, _DefaultTimeOut);
					GetValue(result);
					if (result >= 0) {
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public boolean Set(int value) {
			try {
				if (_Tunnel != null) {
					// As in the other int setters, the callback runs before Set returns, so it
					// sees the outcome first.
					int result = _Tunnel.SetRecordingEnable(_Channel, value, _DefaultTimeOut);
					boolean isSuccessed = (result >= 0)?true:false;
					SetValue((isSuccessed)?result:value, isSuccessed);
					return isSuccessed;
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public abstract void GetValue(int value);

		public abstract void SetValue(int value, boolean isSuccensfull);
	}
	
	public VideoBrighnessListener _VideoBrighnessListener = null;
	public abstract class VideoBrighnessListener extends CMDListener {
		public VideoBrighnessListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}

		public boolean Get(int streamId) {
			try {
				if (_Tunnel != null) {
					// The same channel-and-streamId read as the recording listeners, with success
					// meaning a reply of zero or more.
					int result = _Tunnel.GetVideoBrighness(_Channel, streamId, _DefaultTimeOut);
					GetValue(result);
					if (result >= 0) {
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public boolean Set(int value) {
			try {
				if (_Tunnel != null) {
					// Sends the full int with no range check here. Any bounds on brightness are
					// left to the tunnel or the device.
					int result = _Tunnel.SetVideoBrighness(_Channel, value, _DefaultTimeOut);
					boolean isSuccessed = (result >= 0)?true:false;
					SetValue((isSuccessed)?result:value, isSuccessed);
					return isSuccessed;
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public abstract void GetValue(int value);

		public abstract void SetValue(int value, boolean isSuccensfull);
	}
	
	public DeviceAlarmListener _DeviceAlarmListener = null;
	public abstract class DeviceAlarmListener extends CMDListener{
		public DeviceAlarmListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}

		public boolean Get(int streamId) {
			try {
				if (_Tunnel != null) {
					// The streamId is forwarded with the channel. A negative reply is passed on to
					// GetValue and makes Get return false.
					int result = _Tunnel.GetDeviceAlarm(_Channel, streamId, _DefaultTimeOut);
					GetValue(result);
					if (result >= 0) {
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public boolean Set(int value) {
			try {
				if (_Tunnel != null) {
					// On failure SetValue receives the requested value, not the negative reply, so
					// the callback never sees the error code from a Set.
					int result = _Tunnel.SetDeviceAlarm(_Channel, value, _DefaultTimeOut);
					boolean isSuccessed = (result >= 0)?true:false;
					SetValue((isSuccessed)?result:value, isSuccessed);
					return isSuccessed;
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public abstract void GetValue(int value);

		public abstract void SetValue(int value, boolean isSuccensfull);
	}
	
	public DeviceBuzzerListener _DeviceBuzzerListener = null;
	public abstract class DeviceBuzzerListener extends CMDListener {
		public DeviceBuzzerListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}

		public boolean Get(int streamId) {
			try {
				if (_Tunnel != null) {
					// The same read contract as the alarm listener: GetValue runs first, and true
					// only for a reply of zero or more.
					int result = _Tunnel.GetDeviceBuzzer(_Channel, streamId, _DefaultTimeOut);
					GetValue(result);
					if (result >= 0) {
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public boolean Set(int value) {
			try {
				if (_Tunnel != null) {
					// Sends the int as is. The outcome reaches both SetValue and the caller's
					// return value.
					int result = _Tunnel.SetDeviceBuzzer(_Channel, value, _DefaultTimeOut);
					boolean isSuccessed = (result >= 0)?true:false;
					SetValue((isSuccessed)?result:value, isSuccessed);
					return isSuccessed;
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public abstract void GetValue(int value);

		public abstract void SetValue(int value, boolean isSuccensfull);
	}
	
	public VideoOutListener _VideoOutListener = null;
	public abstract class VideoOutListener extends CMDListener{
		public VideoOutListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}

		public boolean Get(int streamId) {
			try {
				if (_Tunnel != null) {
					// Forwards the channel and streamId. A thrown exception skips GetValue and
					// returns false.
					int result = _Tunnel.GetVideoOut(_Channel, streamId, _DefaultTimeOut);
					GetValue(result);
					if (result >= 0) {
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public boolean Set(int value) {
			try {
				if (_Tunnel != null) {
					// As in the other setters, an exception from the tunnel call skips SetValue
					// entirely, so the callback only runs when a reply came back.
					int result = _Tunnel.SetVideoOut(_Channel, value, _DefaultTimeOut);
					boolean isSuccessed = (result >= 0)?true:false;
					SetValue((isSuccessed)?result:value, isSuccessed);
					return isSuccessed;
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public abstract void GetValue(int value);

		public abstract void SetValue(int value, boolean isSuccensfull);
	}
	
	public EventNotificationListener _EventNotificationListener = null;
	public abstract class EventNotificationListener extends CMDListener {
		public EventNotificationListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}

		/**
		 * Both methods return false on every path and never call a callback, whether or not a
		 * tunnel is set.
		 */
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					// no tunnel command is issued for this setting
					return false;
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public boolean Set(int value) {
			try {
				if (_Tunnel != null) {
					return false;
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public abstract void GetValue(int value);

		public abstract void SetValue(int value, boolean isSuccensfull);
	}
	
	public TimeZoneListener _TimeZoneListener = null;
	public abstract class TimeZoneListener extends CMDListener {
		public TimeZoneListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}

		/**
		 * The streamId is ignored. Like Set below, it returns false on every path without sending
		 * a request.
		 */
		public boolean Get(int streamId) {
			try {
				if (_Tunnel != null) {
					// no tunnel command is issued for this setting
					return false;
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public boolean Set(int value) {
			try {
				if (_Tunnel != null) {
					return false;
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public abstract void GetValue(int value);

		public abstract void SetValue(int value, boolean isSuccensfull);
	}
	
	public PirSchduleListener _PirSchduleListener = null;
	public abstract class PirSchduleListener extends CMDListener {
		
		public PirSchduleListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}

		/**
		 * Passes the streamId where other listeners pass the channel, and _Channel is not sent.
		 * Success is a non-null array, and GetValue sees null on failure.
		 */
		public boolean Get(int streamId) {
			try {
				if (_Tunnel != null) {
					JSONArray result = _Tunnel.GetPirSchedule(streamId, _DefaultTimeOut);
					GetValue(result);
					if (result != null) {
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}
		/**
		 * Nothing shown here changes it, so every Set passes index 0.
		 */
		private int scheduleIndex = 0;
		/**
		 * Returns the tunnel's boolean directly, and SetValue is not called here. The channel is
		 * not sent.
		 */
		public boolean Set(int streamId,JSONArray value) {
			try {
				if (_Tunnel != null) {
					return _Tunnel.SetPirSchedule(scheduleIndex,streamId,value,_DefaultTimeOut);
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}
			return false;
		}

		public abstract void GetValue(JSONArray value);

		public abstract void SetValue(int streamId, boolean isSuccensfull);
	}
	
	/**
	 * The field shares its name with the class. Java keeps field names and type names apart, so
	 * both remain usable, but code that refers to the type must be read with that in mind.
	 */
	public BatteryStatusListener BatteryStatusListener = null;
	public abstract class BatteryStatusListener extends CMDListener {
		
		public BatteryStatusListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}
		
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					// Sends 30 and the timeout but not the channel. GetValue receives the raw
					// bytes, or null when nothing came back.
					byte[] result = _Tunnel.GetBatteryStatus(30, _DefaultTimeOut);
					GetValue(result);
					if (result != null) 
					{
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return false;
		}
		
		/**
		 * Sends nothing and ignores both arguments. It returns true whenever a tunnel is set, and
		 * SetValue is not called.
		 */
		public boolean Set(int index, JSONArray value) {
			try {
				if (_Tunnel != null) {
					return true;
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
		}

		public abstract void GetValue(byte[] value);

		public abstract void SetValue(int streamId, boolean isSuccensfull);
	}
	
	public DisarmSchduleListener _DisarmSchduleListener = null;
	public abstract class DisarmSchduleListener extends CMDListener {
		
		public DisarmSchduleListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}
		
		
		/**
		 * Takes no channel or timeout, since the tunnel call has no parameters. GetValue runs
		 * before the null check, so it must accept null.
		 */
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					byte[] result = _Tunnel.GetArm_DisArmSchedule();
					GetValue(result);
					if (result != null) 
					{
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}
			return false;
		}
		
		public boolean Set(byte[] value) {
			try {
				if (_Tunnel != null) {
					// Returns the tunnel's result as is. Nothing in this class calls SetValue.
					return _Tunnel.SetArm_DisArmSchedule(value);
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
			
		}
		public abstract void GetValue(byte[] value);
		public abstract void SetValue(byte[] value);
		
		
		
	}
	
	/**
	 * Sends exactly the same requests as DisarmSchduleListener, through the same pair of tunnel
	 * calls, so the two listeners differ only in which callbacks a caller supplies.
	 */
	public ArmSchduleListener _ArmSchduleListener = null;
	public abstract class ArmSchduleListener extends CMDListener {
		
		public ArmSchduleListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}
		
		
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					// No timeout argument is passed, so _DefaultTimeOut has no effect on this
					// request.
					byte[] result = _Tunnel.GetArm_DisArmSchedule();
					GetValue(result);
					if (result != null) 
					{
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}
			return false;
		}
		
		public boolean Set(byte[] value) {
			try {
				if (_Tunnel != null) {
					// The byte array goes to the tunnel unchanged, and its boolean reply is the
					// result.
					return _Tunnel.SetArm_DisArmSchedule(value);
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}

			return false;
			
		}
		public abstract void GetValue(byte[] value);
		public abstract void SetValue(byte[] value);
		
		
		
	}
	
	public PairCameraListener PairCameraListener = null;
	public abstract class PairCameraListener extends CMDListener {
		/**
		 * Per-listener flag checked at the start of Get. Set and Delete do not consult it.
		 */
		private boolean fetching = false;
		public PairCameraListener(P2PTunnel tunnel, int Channel) {
			super(tunnel, Channel);
		}
		
		
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					// While fetching is set, Get returns false without sending a request or
					// calling GetValue.
					if(fetching){
						return false;
					}
					// Set before the blocking request and cleared in the finally block, after
					// GetValue has run or an exception has been logged.
					fetching = true;
					byte[] result = _Tunnel.GetPairCamera(_DefaultTimeOut);
					GetValue(result);
					if (result != null) 
					{
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}finally{
				fetching = false;
			}
			return false;
		}
		
		public boolean Set(int value) {
			try {
				if (_Tunnel != null) {
					// Sends the value with the timeout and no channel. SetValue gets the raw
					// reply, null included, and Set returns true only when bytes came back.
					byte[] result = _Tunnel.SetPairCamera(value ,_DefaultTimeOut);
					SetValue(result);
					if (result != null) 
					{
						
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return false;
			
		}
		
		
		public boolean Delete(int value) {
			try {
				if (_Tunnel != null) {
					// Mirrors Set, using DeletePairCamera and the DeleteValue callback. The value
					// is passed as is, without a channel.
					byte[] result = _Tunnel.DeletePairCamera(value,_DefaultTimeOut);
					DeleteValue(result);
					
					if (result != null) 
					{
						
						return true;
					}
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return false;

			
		}
		public abstract void GetValue(byte[] value);

		public abstract void SetValue(byte[] value);
		public abstract void DeleteValue(byte[] value);
		
		
	}
}
