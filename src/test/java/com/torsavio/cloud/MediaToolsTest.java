/*
 * Exercises MetaClient's media helpers and Utils under Robolectric's audio, codec and build
 * shadows. The audio tests catch every AudioTrack write through a ShadowAudioTrack listener and
 * compare it with the PCM the raw callback saw. The microphone test feeds ShadowAudioRecord a
 * source whose sample value the test changes mid-run. The decoder test registers a Robolectric AVC
 * codec that copies input to output, and the PTZ test replays finger slides on an ImageView and
 * reads the commands the CameraStandIn recorded. Listeners and sources registered with the static
 * shadows are removed in finally blocks so they do not outlive their test.
 */
package com.torsavio.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torsavio.partial.RenderTools;
import com.torsavio.partial.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodec;

import standin.CameraStandIn;

/** Audio through AudioTrack, video through MediaCodec, slides into PTZ, and Utils' checks. */
@RunWith(RobolectricTestRunner.class)
public class MediaToolsTest {
	/**
	 * The Context for the decoder, the views and the Google services check; a new one is built for
	 * each test instance.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private CameraStandIn camera;

	@After
	public void close() {
		if (camera != null)
			camera.Stop();
	}

	/** The camera's PCM reaches AudioTrack through MetaClient's DefaultAudioDecoder once the channel is unmuted, not before. */
	@Test
	public void cameraPcmPlaysThroughAudioTrackWhenUnmuted() throws Exception {
		final List<byte[]> sent = Collections.synchronizedList(new ArrayList<byte[]>());
		final List<byte[]> played = Collections.synchronizedList(new ArrayList<byte[]>());
		// Records every AudioTrack write, whichever track makes it.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data);
		ShadowAudioTrack.addAudioDataListener(listener);
		camera = CameraStandIn.Start("MEDIA000000000000001", "Nursery", "123456");
		P2PTunnel.WaitForP2PLibReady(3000, 0);
		MetaClient.Client client = MetaClient.CreateP2PClient(null, camera.uid, 1, "admin", "123456", 3000, null);
		try {
			client.AddAudioCallback(new AbstractObject.IAudioDataCallback() {
				protected boolean OnRawData(int channel, int fmtType, Object data, int length, long timestamp) { return sent.add(Arrays.copyOf((byte[]) data, length)); }
				protected void OnProbeAudio(int channel, String codec, int sampleRate, int channels, int bitDepth, int profile) { }
			});
			client.Start();
			assertTrue(client.StartStream(0));
			// Waits up to 5 s for four raw PCM frames, so the muted channel has had something it
			// could have played.
			for (int i = 0; i < 50 && sent.size() < 4; i++) {
				Thread.sleep(100);
			}
			// While the channel is still muted, none of the sent PCM may have reached AudioTrack.
			assertFalse(playedAnyOf(played, sent));
			assertTrue(client.SetAudioEnable(0, true));
			for (int i = 0; i < 50 && !playedAnyOf(played, sent); i++) {
				Thread.sleep(100);
			}
			assertTrue(playedAnyOf(played, sent));
		}
		finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
			client.Close();
		}
	}

	/** DefaultAudioDecoder writes the given length of a reused PCM frame to AudioTrack, and an MP3 frame not at all. */
	@Test
	public void pcmDecoderPlaysTheGivenLengthOfPcmOnly() {
		final List<byte[]> played = Collections.synchronizedList(new ArrayList<byte[]>());
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data);
		ShadowAudioTrack.addAudioDataListener(listener);
		// Unmuted before any frame, since muted frames are not played.
		DefaultAudioDecoder decoder = new DefaultAudioDecoder(0, 8000, 1, 16, 0);
		try {
			assertTrue(decoder.SetMute(false));
			byte[] frame = new byte[1000];
			Arrays.fill(frame, (byte) 7);
			// Only 320 of the 1000 bytes are given, so the single write must be exactly 320
			// sevens; the mp3 frame is refused and adds no write.
			assertTrue(decoder.PutFrameData(AVCodec.GetCodecID("pcm_s16be"), frame, 320, 0, false));
			assertFalse(decoder.PutFrameData(AVCodec.GetCodecID("mp3"), frame, 320, 40, false));
			assertEquals(1, played.size());
			assertArrayEquals(Arrays.copyOf(frame, 320), played.get(0));
		}
		finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
			decoder.Close();
		}
	}

	/** While talking, the level of the phone's microphone (unsigned 8-bit, silence at 128) reads 0 for silence and high for a full swing. */
	@Test
	public void talkLevelOfTheMicrophone() throws Exception {
		// A one-element array lets the anonymous source read a value the test changes later.
		final byte[] sample = {(byte) 0x80};
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
				Arrays.fill(audio, offset, offset + size, sample[0]);
				// Sleeping size/16 ms per read, for example 16 ms for 256 bytes, paces reads at 16
				// bytes per millisecond instead of returning at once.
				SystemClock.sleep(size / 16);
				return size;
			}
		});
		camera = CameraStandIn.Start("MEDIA000000000000003", "Nursery", "123456");
		P2PTunnel.WaitForP2PLibReady(3000, 0);
		P2PTunnel tunnel = new P2PTunnel(camera.uid, 1, "admin", "123456", 3000);
		try {
			assertTrue(tunnel.Start());
			assertTrue(tunnel.SetTalking_NEW(0, true, 4, 3));
			Thread.sleep(300);
			// 0x80 in every sample is silence for unsigned 8-bit audio, so the level is exactly 0.
			assertEquals(0.0, tunnel.GetAudioVolume(), 0.0);
			// 0xFF is the top of the swing; after 300 ms the level must read above 40.
			sample[0] = (byte) 0xFF;
			Thread.sleep(300);
			assertTrue(String.valueOf(tunnel.GetAudioVolume()), tunnel.GetAudioVolume() > 40);
		}
		finally {
			// Talking is switched off and the static source cleared even when an assertion fails.
			tunnel.SetTalking_NEW(0, false, 4, 3);
			ShadowAudioRecord.clearSource();
			tunnel.Release();
		}
	}

	/** HWVideoDecoder passes frames through MediaCodec and hands the decoded pictures on; a non-key frame is refused while it waits for a key frame, and the key frame's GOP is taken,
	 *  also a frame as long as the one before; a frame larger than the codec's input buffer is refused and its buffer goes back to the codec. */
	@Test
	public void hwDecoderTakesFramesThroughMediaCodec() {
		// Robolectric's AVC decoder: each frame gives a 64x48 YUV 4:2:0 picture
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 64 * 48 * 3 / 2, (in, out) -> {
			// Copies the whole input to the output and moves the position to the limit, marking
			// the output buffer as fully written.
			out.put(in);
			out.position(out.limit());
		}));
		// The codec's input buffers hold 4096 bytes and its output holds 64 * 48 * 3 / 2 = 4608,
		// one YUV 4:2:0 picture, so the 5000-byte frames below do not fit.
		HWVideoDecoder decoder = new HWVideoDecoder(activity, null, 0, 3, 64, 48);
		final List<String> decoded = new ArrayList<String>();
		decoder.BindCallback(new AbstractObject.IVideoDataCallback() {
			protected boolean OnRawData(int channel, int fmtType, Object data, int length, long timestamp) { return false; }
			protected boolean OnDemuxData(int channel, int fmtType, Object data, int length, long timestamp, boolean isKeyFrame) { return false; }
			protected boolean OnDecodedData(int channel, int fmtType, Object frame, int length, long timestamp) {
				return decoded.add(fmtType + " " + ((Bitmap) frame).getWidth() + "x" + ((Bitmap) frame).getHeight() + " @" + timestamp);
			}
			protected void OnProbeVideo(int channel, String codec, int width, int height) { }
		});
		decoder.WaitForKeyFrame(true);
		// Waiting for a key frame, the non-key frame at 0 is refused. The key frame at 40 is
		// taken, then frames at 80 to 200 of 92 to 95 bytes.
		assertFalse(decoder.PutFrameData(3, new byte[90], 90, 0, false));
		assertTrue(decoder.PutFrameData(3, new byte[90], 90, 40, true));
		for (int i = 2; i <= 5; i++) {
			assertTrue(decoder.PutFrameData(3, new byte[90 + i], 90 + i, i * 40, false));
		}
		// more than the codec's 10 input buffers: each refused frame's buffer goes back to the codec for the next frame
		for (int i = 0; i < 10; i++) {
			// 5000 bytes exceed the 4096-byte input buffer, so the frame is refused. Ten rounds
			// use more than the codec's ten buffers, so each accepted 95-byte frame shows the
			// refused buffer was returned.
			assertFalse(decoder.PutFrameData(3, new byte[5000], 5000, 240, false));
			assertTrue(decoder.PutFrameData(3, new byte[95], 95, 240, false));
		}
		decoder.Close();
		// Robolectric's codec reports its output format first: the GOP's pictures come out from its second frame on
		List<String> expected = new ArrayList<String>(Arrays.asList("113 64x48 @80", "113 64x48 @120", "113 64x48 @160", "113 64x48 @200"));
		expected.addAll(Collections.nCopies(10, "113 64x48 @240"));
		assertEquals(expected, decoded);
	}

	/** A one-finger slide on the picture view sends the camera the PTZ command of its direction; none while the parent intercepts. */
	@Test
	public void slideOnTheViewBecomesPtzCommand() throws Exception {
		camera = CameraStandIn.Start("MEDIA000000000000002", "Nursery", "123456");
		P2PTunnel.WaitForP2PLibReady(3000, 0);
		P2PTunnel tunnel = new P2PTunnel(camera.uid, 1, "admin", "123456", 3000);
		assertTrue(tunnel.Start());
		ImageView view = new ImageView(activity);
		FrameLayout parent = new FrameLayout(activity);
		parent.addView(view, 320, 240);
		activity.setContentView(parent);
		// Both axes drive PTZ on channel 0 of the same tunnel.
		RenderTools.DefaultRenderViewTouchListener listener = new RenderTools.DefaultRenderViewTouchListener();
		listener.SetRender(view);
		listener.SetPTZControllerH(0, tunnel, true);
		listener.SetPTZControllerV(0, tunnel, true);

		// While the parent intercepts touches, the listener sends nothing.
		listener.viewInterceptTouchEvent(true);
		slide(view, 60, 0);
		assertEquals(0, camera.ptzCommands.size());
		listener.viewInterceptTouchEvent(false);
		slide(view, 60, 0);
		slide(view, 0, 60);
		// One horizontal and one vertical slide give one command each, recorded in order.
		assertEquals(2, camera.ptzCommands.size());
		assertArrayEquals(new byte[]{3, 8, 0, 0, 0, 0, 0, 0}, camera.ptzCommands.get(0));
		assertArrayEquals(new byte[]{1, 8, 0, 0, 0, 0, 0, 0}, camera.ptzCommands.get(1));
		parent.removeView(view);	// a screen's teardown: the view already left its parent
		listener.SetRender(null);
		// SetRender(null) must clear _Monitor even though the view has already left its parent.
		assertEquals(null, listener._Monitor);
		tunnel.Release();
	}

	/** Utils answers: a build signed with test keys counts as rooted; with no Google Play services installed the services check is false;
	 *  a password needs two of digits, letters and special chars. */
	@Test
	public void rootAndGoogleServicesChecks() {
		// The test-keys build tag alone makes IsSystemRooted true.
		ShadowBuild.setTags("test-keys");
		assertTrue(Utils.IsSystemRooted(0));
		assertFalse(Utils.IsGoogleServicesAvailable(activity));
		// All digits or all letters is a single character class and gives "<2"; letters plus
		// digits give "success".
		assertEquals("<2", Utils.CheckPasswordValid("12345678"));
		assertEquals("<2", Utils.CheckPasswordValid("abcdefgh"));
		assertEquals("success", Utils.CheckPasswordValid("abcd1234"));
	}

	// a finger down, held past the 200 ms tap window, moved by (dx, dy) in two steps, and lifted after the 300 ms PTZ pause
	private static void slide(ImageView view, float dx, float dy) throws InterruptedException {
		// Every event reuses down as its event time, so any timing the listener needs comes from
		// the real sleeps between dispatches.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// 250 ms is past the 200 ms tap window, so the gesture counts as a slide.
		Thread.sleep(250);
		// The first move stays at the down point and the second carries the whole offset.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
		// 350 ms outlasts the 300 ms PTZ pause before the next slide or assertion.
		Thread.sleep(350);
	}

	/**
	 * True if some played write longer than 15 bytes equals the start of some sent frame; for
	 * example, a 320-byte write matches a 640-byte frame whose first 320 bytes agree. Shorter
	 * writes are skipped, so they cannot match by chance. played is locked for the iteration, as
	 * synchronizedList requires, and sent is copied with toArray while the camera thread may still
	 * be adding.
	 */
	private static boolean playedAnyOf(List<byte[]> played, List<byte[]> sent) {
		synchronized (played) {
			for (byte[] p : played) {
				for (byte[] s : sent.toArray(new byte[0][])) {
					if (p.length > 15 && Arrays.equals(p, Arrays.copyOf(s, p.length))) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
