/*
 * Shows a camera's live stream in a full-screen activity and lets the user take snapshots, browse
 * saved snapshots and switch between speaker audio and talk-back. On resume or rotation,
 * ResetLayout calls InitStream, whose worker thread fetches the device's client, registers the
 * VideoCallback and AudioCallback, sets up the tunnel and starts the stream. Decoded frames then
 * come through VideoCallback into OnVideoFrame, which posts display work to the UI thread and
 * sizes the ImageView from the first frame. The UI thread, the stream worker, the callbacks and a
 * one-second info timer all share _Client, mTunnel, mVideoWidth/mVideoHeight and _CurrentBitmap.
 * ExitThisPage tears the stream down on a background thread before the page closes.
 */
package com.jaldemex.elrobabycam;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.RenderTools;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ViewSwitcher.ViewFactory only through makeView, which hands out a plain TextView.
 */
public class LiveViewActivity extends Activity implements ViewSwitcher.ViewFactory {
    private static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;
    private static final int STS_SNAPSHOT_SCANED = 98;
    private static final int REQUEST_CODE_ALBUM = 99;

    /**
     * Both callbacks are created once per activity and reused. InitStream attaches them to the
     * client and ExitThisPage's worker detaches them, and their _Activity back-references are set
     * only when a stream is started.
     */
    private VideoCallback _VideoCallback = new VideoCallback();
    private AudioCallback _AudioCallback = new AudioCallback();
    /**
     * Touch handler for the render view. InitStream clears its render and PTZ targets before the
     * stream starts, and ModifyRenderSize binds it to Monitor, the tunnel and the video size once
     * the first frame is known.
     */
    private RenderTools.DefaultRenderViewTouchListener OnRenderViewTouchListener = new RenderTools.DefaultRenderViewTouchListener();

    /**
     * Written by InitStream's worker thread and read by UI handlers, the info timer and
     * ExitThisPage; most UI paths return early while mTunnel is still null.
     */
    private MetaClient.Client _Client = null;
    private P2PTunnel mTunnel = null; //Tunnel
    /**
     * Looked up in onCreate from the intent's uid and channel; when it is null, InitStream and
     * both layout setups return without doing anything.
     */
    private DeviceInfo mDevice = null;

    private String mConnectionMode = null;
    private String mDevUID = null;

    /**
     * Size of the last displayed frame, 0 until the first decoded frame arrives. A height above 0
     * is read throughout as "video is flowing": it stops InitStream from restarting the stream,
     * skips the loading dialog and enables the resolution and online-count display.
     */
    private int mVideoWidth = 0, mVideoHeight = 0;
    private int mSelectedChannel = 0;
    /**
     * Speaker and talk-back flags; the audio and microphone handlers switch one off before turning
     * the other on, and ExitThisPage clears both.
     */
    private boolean _isAudio = false, _isTalk = false;
    private long _TimerTick = 0;
    /**
     * Presentation time of the latest audio frame, reset to -1 at each stream start; shown next to
     * the video PTS in debug mode.
     */
    private long mAudioPTS = -1;
    private static boolean _isRecording = false;
    private int _FPSTick = 0, _FPS = 0;

    private LinearLayout linPnlCameraInfo = null;
    private TextView txtConnectionSlash = null;
    private TextView txtResolutionSlash = null;
    private TextView txtShowFPS = null;
    private TextView txtFPSSlash = null;
    private TextView txtShowBPS = null;
    private TextView txtOnlineNumberSlash = null;
    private TextView txtFrameCountSlash = null;
    private TextView txtQuality = null;
    private TextView txtRecvFrmPreSec = null;
    private TextView txtRecvFrmSlash = null;
    private TextView txtConnectionStatus = null;
    private TextView txtConnectionMode = null;
    private TextView txtResolution = null;
    private TextView txtFrameRate = null;
    private TextView txtBitRate = null;
    private TextView txtOnlineNumber = null;
    private TextView txtFrameCount = null;
    private TextView txtIncompleteFrameCount = null;

    /**
     * Last bitmap put on the monitor; GetSnapshot returns it in preference to asking the client
     * for a fresh snapshot.
     */
    private Bitmap _CurrentBitmap = null;
    private ImageView Monitor = null;
    private Timer UpdateInfoTimer = null;
    /**
     * Passed as the flip flag to both PTZ controllers in ModifyRenderSize.
     */
    private boolean _IsPTZFlip = true;
    private boolean mIsOpenAlbum = false, mIsOpenSensorLight = false;

    private BitmapDrawable bg = null;
    private BitmapDrawable bgSplit = null;

    /**
     * Last online-user count written to the screen, kept so the timer only rewrites the text when
     * the count changes.
     */
    private int _PrevOnLineCount = 0;
    /**
     * When above 1, the action bar subtitle gets a channel suffix.
     */
    private int StreamCount = 0;

    private ImageButton albumButton, snapshotButton, audioButton, microphoneButton;
    /**
     * Request codes that onRequestPermissionsResult matches to resume the snapshot or talk-back
     * action that asked for the permission.
     */
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_PERMISSION_RECORD_AUDIO = 2;


    /**
     * Receives audio format notices and raw audio buffers from the client, appends the bytes to
     * _Record when a file stream is open, and forwards each buffer's PTS to the activity.
     */
    private class AudioCallback extends AbstractObject.IAudioDataCallback {
        private LiveViewActivity _Activity = null;
        private FileOutputStream _Record = null;
        /**
         * Format of the incoming audio, overwritten by OnProbeAudio; _TotalSize counts bytes
         * appended to _Record since the last probe.
         */
        private int _Smaple = 22050, _Channel = 1, _Bits = 16, _TotalSize = 0;

        /**
         * Writes the 32-bit value little-endian, lowest byte first, since
         * FileOutputStream.write(int) keeps only the low 8 bits; 22050 (0x5622) becomes 0x22,
         * 0x56, 0x00, 0x00, the byte order RIFF headers use.
         */
        private void writeInt(FileOutputStream output, int value) {
            try {
                output.write(value >> 0);
                output.write(value >> 8);
                output.write(value >> 16);
                output.write(value >> 24);
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            }
        }

        /**
         * Same little-endian scheme for 16 bits: 16 becomes 0x10, 0x00.
         */
        private void writeShort(FileOutputStream output, short value) {
            try {
                output.write(value >> 0);
                output.write(value >> 8);
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            }
        }

        /**
         * Writes each character as its low byte only, which matches the ASCII chunk tags passed
         * here.
         */
        private void writeString(FileOutputStream output, String value) {
            try {
                for (int i = 0; i < value.length(); i++)
                    output.write((byte) value.charAt(i));
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            }
        }

        /**
         * Rewrites the RIFF/WAVE header at the start of _Record, then moves the channel back to
         * where it was, so later audio writes keep appending after the existing data.
         */
        private void writeWAVHeader(int rate, int channels, int bits, int chunk) {
            try {
                if (_Record == null)
                    return;
                FileChannel mFileChannel = _Record.getChannel();
                long position = mFileChannel.position();
                mFileChannel.position(0);
                writeString(_Record, "RIFF");
                // The caller's chunk value is written unchanged as the RIFF size field.
                writeInt(_Record, chunk);
                writeString(_Record, "WAVE");
                writeString(_Record, "fmt ");
                // A 16-byte fmt chunk with format tag 1, the PCM tag of the WAV format.
                writeInt(_Record, 16);
                writeShort(_Record, (short) 1);
                writeShort(_Record, (short) channels);
                writeInt(_Record, rate);
                // Byte rate and block align are derived from the format: 1 channel at 22050 Hz
                // with 16 bits gives 1*22050*16/8 = 44100 bytes per second and 1*16/8 = 2 bytes
                // per sample frame.
                writeInt(_Record, (channels * rate * bits / 8));
                writeShort(_Record, (short) (channels * bits / 8));
                writeShort(_Record, (short) bits);
                writeString(_Record, "data");
                mFileChannel.position(position);
                _Record.flush();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            }
        }

        @Override
        protected void OnProbeAudio(int formatTag, String encodeName, int rate, int channels, int bits, int blockAlign) {
            try {
                // Stores the new format and resets the byte count before telling the activity,
                // which then re-applies the client's audio-enable state to the selected channel.
                _Smaple = rate;
                _Channel = channels;
                _Bits = bits;
                _TotalSize = 0;
                if (_Activity != null)
                    _Activity.OnAudioChange(encodeName, rate, channels, bits, blockAlign);
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            }
        }

        @Override
        protected boolean OnRawData(int dataType, int frameIndex, Object audioData, int sampleRate, long pts) {
            try {
                if (_Record != null) {
                    // The sampleRate argument is used as the byte length of audioData: that many
                    // bytes are counted and written.
                    _TotalSize += sampleRate;
                    _Record.write((byte[]) audioData, 0, sampleRate);
                }
                // Forwarded even when no file is open, so the activity's mAudioPTS follows the
                // stream.
                if (_Activity != null)
                    _Activity.OnAudioFrame(pts, (byte[]) audioData);
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            }
            // Reports the buffer as handled in every case, including after a write failure.
            return true;
        }
    }

    /**
     * Receives video from the client at three stages (raw, demuxed, decoded). Only decoded bitmaps
     * reach the screen; raw bytes go to _DumpStream when one is open, and demuxed data is only
     * logged.
     */
    private class VideoCallback extends AbstractObject.IVideoDataCallback {
        private LiveViewActivity _Activity = null;
        /**
         * Reusable scaling target and drawing objects for 704x480 frames, created on the first
         * frame of that size and dropped when a frame of another size arrives.
         */
        private Bitmap _TempBitmap = null;
        private Canvas _Canvas = null;
        private Paint _Paint = null;
        private Rect _Rect = null;
        private File _DumpFile = null;
        private FileOutputStream _DumpStream = null;
        private long _OneSecondTimerTick = 0;

        @Override
        protected boolean OnRawData(int dataType, int frameIndex, Object videoData, int videoFrameType, long pts) {
            try {
                // Raw bytes are appended and flushed frame by frame, only while a dump stream is
                // set.
                if (_DumpStream != null) {
                    _DumpStream.write((byte[]) videoData);
                    _DumpStream.flush();
                }
                Tools.Log_2.Print(0, "Video OnRawData : " + videoFrameType);
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            }
            // Returns false here, while the demux and decode handlers return true.
            return false;
        }

        /**
         * Size changes are only logged through OnVideoChange; the view is resized from the decoded
         * frames themselves in OnVideoFrame.
         */
        @Override
        protected void OnProbeVideo(int channel, String encode, int width, int height) {
            try {
                if (_Activity != null)
                    _Activity.OnVideoChange(encode, width, height);
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            }
        }

        @Override
        protected boolean OnDemuxData(int frameType, int frameIndex, Object videoData, int videoFrameType, long pts, boolean isKeyframe) {
            Tools.Log_2.Print(0, "Video OnDemuxData : " + videoFrameType);
            return true;
        }

        @Override
        protected boolean OnDecodedData(int frameType, int frameIndex, Object videoFrame, int videoFrameType, long pts) {
            // Frames are shown only while the activity is attached and frameIndex equals 113;
            // every other decoded frame is skipped and still reported as handled.
            try {
                //Notify frame updated
                if (_Activity != null && frameIndex == 113) {
                    Bitmap bmp = (Bitmap) videoFrame;
                    // A frame of exactly 704x480 is stretched with filtering to fill an 854x480
                    // bitmap, so the activity receives and sizes itself to 854x480; frames of any
                    // other size pass through unchanged.
                    if (bmp.getWidth() == 704 && bmp.getHeight() == 480) {
                        if (_TempBitmap == null) {
                            Tools.Log_2.Print(2, "Special Resolution : " + bmp.getWidth() + "x" + bmp.getHeight());
                            _TempBitmap = Bitmap.createBitmap(854, 480, Bitmap.Config.ARGB_8888);
                            _Canvas = new Canvas(_TempBitmap);
                            _Paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                            _Rect = new Rect(0, 0, _TempBitmap.getWidth(), _TempBitmap.getHeight());
                        }
                        _Canvas.drawBitmap(bmp, null, _Rect, _Paint);
                    } else if (_TempBitmap != null) {
                        // Leaving the special size drops the scaling bitmap, so the next 704x480
                        // frame creates a fresh one.
                        _TempBitmap = null;
                        _Canvas = null;
                        _Paint = null;
                    }
                    // Counts displayed frames on the activity, written from this callback.
                    _Activity._FPSTick++;
                    // The scaled bitmap is one object reused for every special-size frame, so the
                    // activity holds the same bitmap that the next frame redraws into.
                    _Activity.OnVideoFrame(pts, (_TempBitmap != null ? _TempBitmap : bmp));
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            }
            return true;
        }
    }

    /**
     * Sets full-screen, keep-screen-on and the portrait layout, then reads the device uid and
     * channel from the intent and looks the device up. With no extras, getExtras returns null, the
     * exception is caught and mDevice stays null, so no stream starts. Streaming itself starts
     * later, from onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.live_view_portrait);

            // Striped action bar backgrounds, applied in ShowInfo only on API levels below Ice
            // Cream Sandwich.
            bg = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped);
            bgSplit = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped_split_img);

            Bundle b = getIntent().getExtras();
            mDevUID = b.getString("dev_uid");
            mSelectedChannel = b.getInt("camera_channel");
            mVideoWidth = 0;
            mVideoHeight = 0;
            mDevice = DatabaseManager.Get(mDevUID, mSelectedChannel);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Leaving the foreground closes the page through ExitThisPage, so coming back does not resume
     * this stream; onDestroy makes the same call.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            Tools.Log_2.Print(2, "LiveView onStop");
            ExitThisPage();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            Tools.Log_2.Print(2, "LiveView onPause");
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    /**
     * Each resume goes through ResetLayout, which starts the stream if no frame has arrived yet
     * and builds the layout for the current orientation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            Tools.Log_2.Print(2, "LiveView onResume");
            ResetLayout();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            Tools.Log_2.Print(2, "LiveView onDestroy");
            ExitThisPage();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    /**
     * ResetLayout swaps in the layout for the new orientation and rebinds every view, since
     * setContentView replaces the old ones.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            ResetLayout();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    //Portrait/Landscape mode : Reset layout
    public void ResetLayout() {
        // InitStream runs before the layout swap, but its stream work is on its own thread, so the
        // views set up below may be bound before or after the client is ready. Width below height
        // picks portrait, and a square or wider display picks landscape: 1080x1920 gives portrait,
        // 1920x1080 landscape.
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            InitStream();
            Tools.Log_2.Print(2, "ResetLayout : " + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);
            if (displayMetrics.widthPixels < displayMetrics.heightPixels)
                setupViewInPortraitLayout();
            else
                setupViewInLandscapeLayout();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    /**
     * Binds the control buttons, which exist only in the portrait layout. Because setContentView
     * replaced the views, the speaker and microphone icons are restored here from _isAudio and
     * _isTalk.
     */
    private void initUIView() {
        albumButton = findViewById(R.id.albumButton_portrait);
        snapshotButton = findViewById(R.id.snapshotButton_portrait);
        audioButton = findViewById(R.id.audioButton_portrait);
        microphoneButton = findViewById(R.id.microphoneButton_portrait);

        if (_isAudio)
            audioButton.setImageResource(R.drawable.ic_menu_speaker);
        if (_isTalk)
            microphoneButton.setImageResource(R.drawable.ic_menu_microphone);

        // Shows a dark-gray highlight while a button is pressed and clears it to transparent on
        // release; returning false lets the click listeners below still fire.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(Color.DKGRAY);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.parseColor("#00000000"));
                }
                return false;
            }
        };

        albumButton.setOnTouchListener(touchListener);
        snapshotButton.setOnTouchListener(touchListener);
        audioButton.setOnTouchListener(touchListener);
        microphoneButton.setOnTouchListener(touchListener);

        albumButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                callAlbumFunction();
            }
        });

        snapshotButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                callSnapshotFunction();
            }
        });

        audioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                callAudioFunction();
            }
        });

        microphoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                callMicrophoneFunction();
            }
        });
    }

    /**
     * Returns at once when there is no device. The loading dialog is shown only while no frame has
     * arrived; OnVideoFrame closes it on the first frame.
     */
    private void InitStream() {
        try {
            if (mDevice == null)
                return;

            //Show loading
            if (mVideoHeight <= 0)
                runOnUiThread(new Runnable() {
                    public void run() {
                        Tools.ShowWaitingDialog(LiveViewActivity.this, "", getText(R.string.loading).toString());
                    }
                });

            // Video stream callback
            (new Thread(new Runnable() {
                public void run() {
                    try {
                        // The client lookup runs off the UI thread. If a frame has already
                        // arrived, the worker stops here, so a resume or rotation neither
                        // registers the callbacks twice nor restarts a running stream.
                        _Client = CameraSet.GetMetaClient(mDevice.UID);
                        //Setup callback
                        if (_Client == null || mVideoHeight > 0)
                            return;
                        // Back-references are set before registration, so the first callbacks can
                        // already reach the activity.
                        _VideoCallback._Activity = LiveViewActivity.this;
                        _AudioCallback._Activity = LiveViewActivity.this;
                        _Client.AddVideoCallback(_VideoCallback);
                        _Client.AddAudioCallback(_AudioCallback);
                        mTunnel = (P2PTunnel) _Client.GetTunnel();

                        //Start stream
                        if (mVideoHeight <= 0 && mTunnel != null && _Client != null) {
                            //Setup PTZ control
                            OnRenderViewTouchListener.SetRender(null);
                            // PTZ and render targets stay cleared until ModifyRenderSize knows the
                            // video size and binds them again.
                            OnRenderViewTouchListener.SetPTZControllerV(-1, null, false);
                            OnRenderViewTouchListener.SetPTZControllerH(-1, null, false);
                            // Tunnel options are set before StartStream so that they apply to this
                            // stream.
                            mTunnel.SetVideoBufferTime(0);
                            mTunnel.SetAVInOneStream(true);
                            mTunnel.SetVideoForceDecode(false);
                            mTunnel.SetAVSync(false, 8000, true);
                            //Start stream
                            _Client.StartStream(mDevice.ChannelIndex);
                            //Disable audio
                            _Client.SetAudioEnable(mSelectedChannel, false);
                            // Audio starts disabled, and the speaker button enables it. Clearing
                            // the last frame and the audio PTS makes snapshots and the debug
                            // overlay start fresh for the new stream.
                            _CurrentBitmap = null;
                            mAudioPTS = -1;
                            // Cached for the debug overlay, so frames do not query the tunnel for
                            // it.
                            mConnectionMode = mTunnel.GetConnectionMode();
                        }
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                    }
                }
            })).start();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    private void OnVideoChange(String encode, int width, int height) {
        try {
            Tools.Log_2.Print(2, "Video stream changing : " + width + "x" + height);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    /**
     * Called from OnProbeAudio when the audio format changes. It reads the client's audio-enable
     * flag for the device's channel index and applies it to the selected channel, so a new format
     * keeps the speaker's on/off state.
     */
    private void OnAudioChange(String encode, int rate, int channels, int bits, int blockAlign) {
        try {
            if (_Client == null)
                return;
            //Reset audio status
            boolean audioStatus = _Client.IsAudioEnable(mDevice.ChannelIndex);
            _Client.SetAudioEnable(mSelectedChannel, audioStatus);
            Tools.Log_2.Print(2, "Audio stream changing : " + rate + "/" + channels + "/" + bits);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    /**
     * Fits the monitor to the screen and keeps the video's aspect ratio: full width first, then
     * limited by height. A 1080x1920 screen with 1280x720 video gives 1080x607 (1080*720/1280,
     * truncated). On a 1920x1080 screen, 640x480 video first gives a height of 1440, which is over
     * 1080, so the view becomes 1440x1080. Nothing changes until a frame size is known.
     */
    private void ModifyRenderSize() {
        try {
            if (mVideoWidth <= 0 || mVideoHeight <= 0)
                return;
            //Get screen size
            int screenWidth = 0, screenHeight = 0;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;

            ViewGroup.LayoutParams layoutParams = Monitor.getLayoutParams();
            layoutParams.width = screenWidth;
            layoutParams.height = (screenWidth * mVideoHeight / mVideoWidth);
            if (layoutParams.height > screenHeight) {
                layoutParams.height = screenHeight;
                layoutParams.width = (screenHeight * mVideoWidth / mVideoHeight);
            }
            // Clears the old image before the new size is applied; the next refresh supplies the
            // current frame.
            Monitor.setImageBitmap(null);
            Monitor.setLayoutParams(layoutParams);
            Monitor.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Monitor.requestLayout();

            //Modify layout info
            OnRenderViewTouchListener.SetRender(Monitor);
            OnRenderViewTouchListener.SetPTZControllerH(mDevice.ChannelIndex, mTunnel, _IsPTZFlip);
            OnRenderViewTouchListener.SetPTZControllerV(mDevice.ChannelIndex, mTunnel, _IsPTZFlip);
            OnRenderViewTouchListener.SetImageSize(mVideoWidth, mVideoHeight);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    /**
     * Size bookkeeping happens on the calling thread, and all view work is posted with
     * runOnUiThread. Called off the UI thread, both runnables are queued in order, so the resize
     * and the closing of the loading dialog run before the frame is shown.
     */
    private void OnVideoFrame(long pts, final Bitmap bitmap) {
        try {
            if (bitmap == null || Monitor == null)
                return;
            // Comparing with the last size means ModifyRenderSize runs only on the first frame and
            // on later size changes, not on every frame.
            if (mVideoWidth != bitmap.getWidth() || mVideoHeight != bitmap.getHeight()) {
                mVideoWidth = bitmap.getWidth();
                mVideoHeight = bitmap.getHeight();
                Tools.Log_2.Print(2, "Get real video frame : " + mVideoWidth + "x" + mVideoHeight);
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            ModifyRenderSize();
                            //Close loading
                            Tools.CloseWaitingDialog();
                            Tools.Log_2.Print(2, "Set render size : " + Monitor.getLayoutParams().width + "x" + Monitor.getLayoutParams().height);
                            Monitor.setImageBitmap(null);
                        } catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                        }
                    }
                });
            }
            //refresh display
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (Monitor == null)
                            return;
                        //draw debug info
                        if (DatabaseManager._SystemInfo._IsDebuggerMode) {
                            Canvas mCanvas = new Canvas(bitmap);
                            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            mPaint.setColor(Color.rgb(255, 0, 0));
                            mPaint.setTextSize(32);
                            mCanvas.drawText("[Debug Mode]", 5, mPaint.getTextSize() + 5, mPaint);
                            mCanvas.drawText("PTS : " + pts + "/" + mAudioPTS, 5, mPaint.getTextSize() * 2 + 10, mPaint);
                            mCanvas.drawText("FPS : " + mTunnel.GetFPS(), 5, mPaint.getTextSize() * 3 + 10, mPaint);
                            mCanvas.drawText("Lost : " + mTunnel.GetFailFPS(), 5, mPaint.getTextSize() * 4 + 10, mPaint);
                            mCanvas.drawText("Mode : " + mConnectionMode, 5, mPaint.getTextSize() * 5 + 10, mPaint);
                        }
                        // Kept as the latest frame for GetSnapshot, including any debug text drawn
                        // onto it.
                        _CurrentBitmap = bitmap;
                        Monitor.setImageBitmap(bitmap);
                        Monitor.invalidate();
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                    }
                }
            });
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    /**
     * Records only the audio PTS, for the debug overlay; the audio bytes are not used here, and
     * nothing is recorded once Monitor is null.
     */
    private void OnAudioFrame(long pts, byte[] audioData) {
        try {
            if (Monitor == null)
                return;
            //Notify audio updated
            mAudioPTS = pts;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    //Landscape layout
    private void setupViewInLandscapeLayout() {
        // Landscape shows only the video and info panel: the action bar is hidden and no control
        // buttons are bound.
        try {
            if (mDevice == null)
                return;
            setContentView(R.layout.live_view_landscape);
            this.getActionBar().hide();
            ShowInfo();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    //Portrait layout
    private void setupViewInPortraitLayout() {
        // Portrait shows the action bar and binds the control buttons before ShowInfo binds the
        // views the two layouts share.
        try {
            if (mDevice == null)
                return;
            setContentView(R.layout.live_view_portrait);
            this.getActionBar().show();
            initUIView();
            ShowInfo();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    //Update camera info for layout
    private void ShowInfo() {
        // After a setContentView, this rebinds the views both layouts share, hides the detailed
        // statistics fields, resizes the monitor for the known video size and restarts the
        // one-second info timer. The subtitle adds a channel suffix only when StreamCount is above
        // 1; for example, mSelectedChannel 0 gives " - CH1".
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                getActionBar().setBackgroundDrawable(bg);
                bgSplit.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                getActionBar().setSplitBackgroundDrawable(bgSplit);
            }

            //Show action bar subtitle
            this.getActionBar().setSubtitle(getText(R.string.dialog_LiveView).toString() + " : " + mDevice.NickName + (StreamCount > 1 ? (" - CH" + (mSelectedChannel + 1)) : ""));

            linPnlCameraInfo = (LinearLayout) findViewById(R.id.pnlCameraInfo);
            if (linPnlCameraInfo != null)
                linPnlCameraInfo.setEnabled(false);

            // Monitor is rebound from the new layout; OnVideoFrame and OnAudioFrame skip their
            // work while it is null.
            Monitor = (ImageView) findViewById(R.id.monitor);
            txtConnectionSlash = (TextView) findViewById(R.id.txtConnectionSlash);
            txtResolutionSlash = (TextView) findViewById(R.id.txtResolutionSlash);
            txtQuality = (TextView) findViewById(R.id.txtQuality);

            //all value
            txtConnectionStatus = (TextView) findViewById(R.id.txtConnectionStatus);
            txtConnectionMode = (TextView) findViewById(R.id.txtConnectionMode);
            txtResolution = (TextView) findViewById(R.id.txtResolution);
            txtFrameRate = (TextView) findViewById(R.id.txtFrameRate);
            txtBitRate = (TextView) findViewById(R.id.txtBitRate);
            txtFrameCount = (TextView) findViewById(R.id.txtFrameCount);
            txtIncompleteFrameCount = (TextView) findViewById(R.id.txtIncompleteFrameCount);


            //all hide
            if (txtConnectionMode != null)
                txtConnectionMode.setVisibility(View.INVISIBLE);
            if (txtFrameRate != null)
                txtFrameRate.setVisibility(View.INVISIBLE);
            if (txtBitRate != null)
                txtBitRate.setVisibility(View.INVISIBLE);

            if (txtFrameCount != null)
                txtFrameCount.setVisibility(View.INVISIBLE);
            if (txtIncompleteFrameCount != null)
                txtIncompleteFrameCount.setVisibility(View.INVISIBLE);
            if (txtRecvFrmPreSec != null)
                txtRecvFrmPreSec.setVisibility(View.INVISIBLE);
            if (txtBitRate != null)
                txtBitRate.setVisibility(View.INVISIBLE);
            if (txtShowBPS != null)
                txtShowBPS.setVisibility(View.INVISIBLE);
            if (txtShowFPS != null)
                txtShowFPS.setVisibility(View.INVISIBLE);

            if (txtConnectionStatus != null)
                txtConnectionStatus.setEnabled(false);
            if (txtResolution != null)
                txtResolution.setEnabled(false);
            if (txtOnlineNumber != null)
                txtOnlineNumber.setEnabled(false);
            if (txtQuality != null)
                txtQuality.setEnabled(false);

            if (txtConnectionSlash != null)
                txtConnectionSlash.setText("");
            if (txtResolutionSlash != null)
                txtResolutionSlash.setText("");
            if (txtFPSSlash != null)
                txtFPSSlash.setText("");
            if (txtOnlineNumberSlash != null)
                txtOnlineNumberSlash.setText("");
            if (txtFrameCountSlash != null)
                txtFrameCountSlash.setText("");
            if (txtRecvFrmSlash != null)
                txtRecvFrmSlash.setText("");


            // Applies the known video size to the newly inflated monitor; before the first frame
            // ModifyRenderSize returns without change.
            if (Monitor != null)
                ModifyRenderSize();
            // The old timer is cancelled first, so repeated layout switches do not leave two
            // timers updating the same fields.
            if (UpdateInfoTimer != null)
                UpdateInfoTimer.cancel();
            UpdateInfoTimer = null;
            if (UpdateInfoTimer == null) {
                _TimerTick = 0;
                // A daemon timer ticks every 1000 ms starting immediately, and each tick posts its
                // work to the UI thread. Ticks do nothing until InitStream's worker has set the
                // tunnel, which may come after this call.
                UpdateInfoTimer = new Timer(true);
                UpdateInfoTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    if (mTunnel == null)
                                        return;
                                    _TimerTick++;
                                    if (txtConnectionStatus != null)
                                        txtConnectionStatus.setText(DeviceListActivity.GetConnectStatus(mTunnel, mSelectedChannel));
                                    // Resolution text appears only once a frame has set the size.
                                    if (txtResolution != null && mVideoHeight > 0)
                                        txtResolution.setText(getText(R.string.txtResoluation) + " : " + (mVideoWidth) + "x" + mVideoHeight);

                                    // Quality label derived from the tunnel's current FPS through
                                    // getPerformance.
                                    if (txtQuality != null)
                                        txtQuality.setText(getText(R.string.txtQuality) + getPerformance(mTunnel.GetFPS()));


                                    if (txtOnlineNumber != null && mVideoWidth > 0 && mVideoHeight > 0) {
                                        // The count is capped at 100, and a reported 0 is stored
                                        // and shown as 1. A count of 5 shows 5, while 250 is
                                        // capped to 100, fails the below-100 check and is logged
                                        // instead of shown. Because 0 is stored as 1, a steady 0
                                        // never equals the stored value and reruns this block on
                                        // every tick.
                                        int onlineNumber = mTunnel.GetOnLineUserCount();
                                        if (onlineNumber > 100)
                                            onlineNumber = 100;
                                        if (_PrevOnLineCount != onlineNumber) {
                                            _PrevOnLineCount = (onlineNumber == 0 ? 1 : onlineNumber);
                                            if (_PrevOnLineCount < 100 && _PrevOnLineCount >= 0) {
                                                if (txtOnlineNumber != null)
                                                    txtOnlineNumber.setText("" + _PrevOnLineCount);
                                            } else
                                                Tools.Log_2.Print(3, "Get streaming notify : " + _PrevOnLineCount);
                                        }
                                    }
                                } catch (Exception ex) {
                                    Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                                }
                            }
                        });
                    }
                }, 0, 1000);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    //Fresh album
    private void addImageGallery(File file) {
        // Registers the saved JPEG in MediaStore by its file path so gallery apps can list it; a
        // failed insert is only logged.
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    //Save snapshot
    private boolean saveImage(String fileName, Bitmap bmp) {
        // The permission request does not wait for an answer, so the write below is tried at once
        // either way; a write the system refuses throws into the catch and shows the failure
        // toast.
        try {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        50);
            }

            // A null or empty name or a null bitmap goes straight to the failure toast and returns
            // false.
            if (fileName != null && fileName.length() > 0 && bmp != null) {
                boolean bolFailed = false;
                try {
                    // With append set to false, a file of the same name is overwritten, as happens
                    // when two snapshots are taken within the same second.
                    FileOutputStream fos = new FileOutputStream(fileName, false);
                    // JPEG at quality 90; the stream is flushed and closed only after a successful
                    // compress.
                    if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos))
                        bolFailed = true;
                    else {
                        fos.flush();
                        fos.close();
                        Tools.Log_2.Print(2, "Save snapshot sucess : " + fileName);
                    }
                } catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                    bolFailed = true;
                }
                if (bolFailed) {
                    Toast.makeText(LiveViewActivity.this, getString(R.string.tips_snapshot_failed), Toast.LENGTH_LONG).show();
                    return false;
                }
                // Returns true once the file is written; the gallery registration here only logs
                // its own failures and cannot change the result.
                addImageGallery(new File(fileName));
                Toast.makeText(LiveViewActivity.this, getString(R.string.tips_snapshot_ok), Toast.LENGTH_LONG).show();
                Tools.Log_2.Print(2, "Add Image to gallery : " + fileName);
                return true;
            } else {
                Toast.makeText(LiveViewActivity.this, getString(R.string.tips_snapshot_failed), Toast.LENGTH_LONG).show();
                Tools.Log_2.Print(4, "Save snapshot FAIL");
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            Toast.makeText(LiveViewActivity.this, getString(R.string.tips_snapshot_failed), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    //Snapshot file name
    private static String getFileNameWithTime() {
        // Builds IMG_yyyyMMdd_HHmmss.jpg from the local time with zero-padded fields;
        // Calendar.MONTH counts from 0, hence the +1. On an exception it returns an empty string.
        try {
            Calendar myCal = Calendar.getInstance();
            int nYear = myCal.get(Calendar.YEAR);
            int nMonth = myCal.get(Calendar.MONTH) + 1;
            int nDay = myCal.get(Calendar.DATE);
            int nHour = myCal.get(Calendar.HOUR_OF_DAY);
            int nMin = myCal.get(Calendar.MINUTE);
            int nSec = myCal.get(Calendar.SECOND);
            return "IMG_" + String.format("%04d%02d%02d_%02d%02d%02d", nYear, nMonth, nDay, nHour, nMin, nSec) + ".jpg";
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
        return "";
    }

    //Connection mode
    private String getSessionMode(int type) {
        // Maps 0, 1 and 2 to the P2P, relay and LAN labels; any other value gives the "none"
        // label.
        switch (type) {
            case 0:
                return getText(R.string.connmode_p2p).toString();
            case 1:
                return getText(R.string.connmode_relay).toString();
            case 2:
                return getText(R.string.connmode_lan).toString();
        }
        return getText(R.string.connmode_none).toString();
    }

    //Performance
    private String getPerformance(int fps) {
        // Thresholds on frames per second: below 3 is bad, 3 to 5 normal, 6 and above good; for
        // example, 4 gives normal.
        if (fps < 3)
            return getText(R.string.txtBad).toString();
        if (fps < 6)
            return getText(R.string.txtNormal).toString();
        return getText(R.string.txtGood).toString();
    }

    //SD Card valid
    private static boolean isSDCardValid() {
        // True only when the external storage state is exactly MEDIA_MOUNTED, so a read-only mount
        // counts as not valid.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    //Create snapshot folder
    private void PrepareSnapshotFolder() {
        // Creates the snapshot directory only while the tunnel reports the selected channel as
        // connected; mkdir makes only the last path element, so the parent must already exist.
        try {
            if (mTunnel == null || !mTunnel.IsConnected(mSelectedChannel))
                return;
            File dstFile = new File(DeviceListActivity._SaveImageDir);
            File dstFileR = new File(DeviceListActivity._SaveImageDir);

            if (!dstFile.exists())
                try {
                    dstFile.mkdir();
                } catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                }
            if (!dstFileR.exists())
                try {
                    dstFileR.mkdir();
                } catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    //Get snapshot
    private Bitmap GetSnapshot() {
        // Prepares the folder first so the caller can save straight away. It then prefers the last
        // displayed frame and asks the client for a snapshot only when no frame has been shown,
        // returning null when neither is available.
        PrepareSnapshotFolder();
        Bitmap bmp = null;
        try {
            if (_CurrentBitmap != null)
                return _CurrentBitmap;
            if (_Client != null && mTunnel != null)
                bmp = _Client.GetSnapshot(mDevice.ChannelIndex);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
        return bmp;
    }

    //Close LiveView page
    private void ExitThisPage() {
        // With a started stream finish() is called only from PostProcessorUI, so the page closes
        // after the stream has been stopped. The talk, audio and timer state is reset before
        // anything else.
        try {
            Tools.Log_2.Print(2, "Start LiveView close");
            _isAudio = false;
            _isTalk = false;
            _PrevOnLineCount = 0;
            // The timer is cancelled first so its ticks stop touching views that are about to go
            // away.
            if (UpdateInfoTimer != null) {
                UpdateInfoTimer.cancel();
                UpdateInfoTimer = null;
            }
            // Without a started stream there is nothing to release, and the page finishes without
            // the waiting dialog.
            if (Monitor == null || _Client == null || mTunnel == null) {
                finish();
                return;
            }
            // The dialog stays up until PostProcessorUI closes it after the release work.
            Tools.ShowWaitingDialog(this, "", getString(R.string.refreshing));
            new Tools.SafeThread(LiveViewActivity.this, new Object().getClass()) {
                public void Processor() {
                    //Refresh snapshot
                    Bitmap bmp = GetSnapshot();
                    // The final frame becomes the device's first snapshot and is saved back
                    // through DeviceListActivity, so the device list can show the last image seen.
                    if (bmp != null) {
                        mDevice.Snapshots[0] = bmp;
                        DeviceListActivity.UpdateDevice(mDevice);
                    }

                    //Release video resource
                    if (_Client != null) {
                        // Callbacks are removed before audio, talk-back and the stream are turned
                        // off, so no more frames reach the activity during shutdown.
                        Tools.Log_2.Print(2, "LiveView thread closing page");
                        _Client.RemoveVideoCallback(_VideoCallback);
                        _Client.RemoveAudioCallback(_AudioCallback);
                        _Client.SetAudioEnable(mSelectedChannel, false);
                        mTunnel.SetTalking_NEW(mSelectedChannel, false, 4, 10);
                        _Client.StopStream(mSelectedChannel, false);
                    }
                    Tools.Log_2.Print(2, "LiveView closed");
                }

                // Nulls Monitor, the tunnel and the client, so a later ExitThisPage call, such as
                // onDestroy after onStop, takes the early finish() path instead of releasing
                // again.
                public void PostProcessorUI() {
                    if (Monitor != null)
                        Monitor.setImageBitmap(null);
                    Monitor = null;
                    mTunnel = null;
                    _Client = null;
                    Tools.CloseWaitingDialog();
                    Tools.Log_2.Print(2, "LiveView finish");
                    finish();
                }
            }.start();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    /**
     * Back goes through the same shutdown as onStop instead of finishing directly, so the stream
     * is released first.
     */
    @Override
    public void onBackPressed() {
        ExitThisPage();
    }

    // ViewSwitcher.ViewFactory view

    @Override
    public View makeView() {
        // A plain TextView serves as each view the ViewSwitcher asks for.
        return new TextView(this);
    }
    //================================================ Album Feature =================================================

    //Call gallery album function
    private void callAlbumFunction() {
        // Opens the gallery only when the snapshot directory lists at least one entry; File.list
        // returns null when the path is not a readable directory, which shows the same "no
        // snapshot" toast. The gallery gets the device uid and the directory path.
        try {

            File reading = new File(DeviceListActivity._SaveImageDir);

            String[] fileNames = reading.list();
            if (fileNames != null && fileNames.length > 0) {
                mIsOpenAlbum = true;
                String firstFilePath = reading.getAbsolutePath() + "/" + fileNames[fileNames.length - 1];
                Intent intent = new Intent(this, GridViewGalleryActivity.class);
                intent.putExtra("snap", mDevUID);
                intent.putExtra("images_path", reading.getAbsolutePath());
                startActivity(intent);
            } else {
                Toast.makeText(this, getText(R.string.tips_no_snapshot_found).toString(), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }
    //================================================ Snapshot Feature =================================================

    //Call snapshot function
    private void callSnapshotFunction() {
        // Without storage permission this only requests it, and onRequestPermissionsResult takes
        // the snapshot when that request comes back granted. With permission, the current frame is
        // saved under a time-stamped name in the snapshot directory.
        try {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
            } else {
                saveImage(DeviceListActivity._SaveImageDir + "/" + getFileNameWithTime(), GetSnapshot());
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    //================================================ Audio Feature =================================================
    private void callAudioFunction() {
        // Speaker and talk-back exclude each other: a press first stops talk-back if it is on,
        // then flips _isAudio and the client's audio for the selected channel. Does nothing before
        // the tunnel exists.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (mTunnel == null || audioButton == null)
                        return;
                    if (_isTalk) {
                        _isTalk = false;
                        microphoneButton.setImageResource(R.drawable.ic_microphone);
                        mTunnel.SetTalking_NEW(mSelectedChannel, _isTalk, 4, 3);
                    }
                    if (_isAudio) {
                        _isAudio = false;
                        audioButton.setImageResource(R.drawable.ic_menu_inverse);
                        _Client.SetAudioEnable(mSelectedChannel, _isAudio);
                    } else {
                        _isAudio = true;
                        audioButton.setImageResource(R.drawable.ic_menu_speaker);
                        _Client.SetAudioEnable(mSelectedChannel, _isAudio);
                    }
                } catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                }
            }
        });
    }

    /**
     * Needs RECORD_AUDIO; without it, only the request is made and the toggle happens in
     * onRequestPermissionsResult. With it, the speaker is switched off first, then talk-back is
     * flipped.
     */
    private void callMicrophoneFunction() {
        try {
            if (mTunnel == null || microphoneButton == null)
                return;
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_PERMISSION_RECORD_AUDIO);
            } else {
                if (_isAudio) {
                    _isAudio = false;
                    audioButton.setImageResource(R.drawable.ic_menu_inverse);
                    _Client.SetAudioEnable(mSelectedChannel, _isAudio);
                }
                if (_isTalk) {
                    _isTalk = false;
                    microphoneButton.setImageResource(R.drawable.ic_microphone);
                    mTunnel.SetTalking_NEW(mSelectedChannel, _isTalk, 4, 3);
                } else {
                    _isTalk = true;
                    microphoneButton.setImageResource(R.drawable.ic_menu_microphone);
                    mTunnel.SetTalking_NEW(mSelectedChannel, _isTalk, 4, 3);
                }
                Tools.Log_2.Print(1, "Is talking : " + _isTalk);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    /**
     * Resumes the action that asked for a permission, and only when the first result is granted; a
     * denial does nothing. An empty result array throws on grantResults[0], and the exception is
     * caught.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            boolean permissionAllowed = grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (permissionAllowed) {
                switch (requestCode) {
                    // Same toggle as callMicrophoneFunction, run now that the permission exists.
                    case REQUEST_PERMISSION_RECORD_AUDIO:
                        if (_isAudio) {
                            _isAudio = false;
                            audioButton.setImageResource(R.drawable.ic_menu_inverse);
                            _Client.SetAudioEnable(mSelectedChannel, _isAudio);
                        }
                        if (_isTalk) {
                            _isTalk = false;
                            microphoneButton.setImageResource(R.drawable.ic_microphone);
                            mTunnel.SetTalking_NEW(mSelectedChannel, _isTalk, 4, 3);
                        } else {
                            _isTalk = true;
                            microphoneButton.setImageResource(R.drawable.ic_menu_microphone);
                            mTunnel.SetTalking_NEW(mSelectedChannel, _isTalk, 4, 3);
                        }
                        break;
                    // Takes the snapshot that the click asked for before permission was granted.
                    case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE:
                        saveImage(DeviceListActivity._SaveImageDir + "/" + getFileNameWithTime(), GetSnapshot());
                        break;
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }
}
