/*
 * Checks both video decode paths under Robolectric. The first is a CameraStandIn's MJPEG stream
 * through a MetaClient channel; the second is an H.264 stream made by an ffmpeg process and fed to
 * FFMpegDemuxer in pieces. Both end in Received, which puts the probe string and each decoded
 * Bitmap into one queue in arrival order, so assertReceived can demand the probe before any
 * Bitmap. close releases the client, camera and demuxer, each only if the running test created it.
 */
package com.torsavio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;

/**
 * Stream bytes pushed into FFMpegDemuxer are probed by the native ffmpeg3 replacement, and the decoder
 * MetaClient picks for the probed codec turns the frames into Bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
public class DecodeTest {
	/**
	 * Holds the probe string followed by Bitmaps; polling it with a timeout makes a missing item
	 * fail after 10 s instead of hanging the test.
	 */
	private final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
	// the raw frames the video callback is handed (the camera's pictures differ from frame to frame)
	private final List<byte[]> rawFrames = Collections.synchronizedList(new ArrayList<byte[]>());
	private CameraStandIn camera;
	private MetaClient.Client client;
	private FFMpegDemuxer demuxer;

	/** The camera's MJPEG stream on a MetaClient channel becomes Bitmaps through JPEGDecoder; each
	 *  frame reaches the callback once, the first (key) frame too. */
	@Test
	public void cameraMjpegStreamReachesTheVideoCallbackAsBitmaps() throws Exception {
		camera = CameraStandIn.Start("STANDIN0000000000007", "Nursery", "123456");
		// The P2P library must be ready before the client is created.
		P2PTunnel.WaitForP2PLibReady(3000, 0);
		client = MetaClient.CreateP2PClient(null, camera.uid, 1, "admin", "123456", 3000, null);
		client.AddVideoCallback(new Received());
		client.Start();
		assertTrue(client.StartStream(0));
		assertReceived("mjpeg", camera.width, camera.height);
		// The first two raw frames must differ, so the stream carries changing pictures and not
		// one repeated frame.
		assertFalse(Arrays.equals(rawFrames.get(0), rawFrames.get(1)));
	}

	/** An H.264 stream (made by Debian's ffmpeg) 200 pixels wide, not a multiple of 16, pushed in pieces, becomes
	 *  Bitmaps of its size and colour through FFMpegDecoder. */
	@Test
	public void h264StreamDecodesIntoBitmaps() throws Exception {
		// Needs an ffmpeg binary on the PATH; it writes eight frames of solid 0x3366CC at 200x120,
		// with B-frames off, as raw H.264 to stdout.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=0x3366CC:size=200x120:rate=10",
				"-frames:v", "8", "-bf", "0", "-c:v", "libx264", "-f", "h264", "-").start();
		byte[] h264 = ffmpeg.getInputStream().readAllBytes();
		// stdout is read to the end before waitFor, so the process cannot block on a full pipe.
		assertEquals(0, ffmpeg.waitFor());
		demuxer = new FFMpegDemuxer(0, 0);
		// joined as MetaClient joins them: the probe makes the decoder, and demuxed frames go to it
		demuxer.BindVideoCallback(new Received() {
			// Stays null until the probe arrives; OnDemuxData relies on the probe coming before
			// any demuxed frame.
			private FFMpegDecoder decoder;

			@Override
			protected void OnProbeVideo(int channel, String codec, int width, int height) {
				super.OnProbeVideo(channel, codec, width, height);
				decoder = new FFMpegDecoder(channel, demuxer, width, height);
				decoder.BindCallback(new Received());
			}

			@Override
			protected boolean OnDemuxData(int channel, int fmtType, Object data, int length, long timestamp, boolean isKeyFrame) {
				return decoder.PutFrameData(fmtType, (byte[]) data, length, timestamp, isKeyFrame);
			}
		});
		// Pieces are 500 bytes and the last one is shorter: a 1234-byte stream goes in as bytes
		// 0–499, 500–999 and 1000–1233, each with its offset as the last argument.
		for (int off = 0; off < h264.length; off += 500) {
			byte[] piece = Arrays.copyOfRange(h264, off, Math.min(off + 500, h264.length));
			demuxer.PushRawData(0, piece, piece.length, off);
		}
		int pixel = assertReceived("h264", 200, 120).getPixel(100, 60);
		// The centre pixel's summed channel error from 0x33, 0x66, 0xCC must stay under 16: for
		// example 0x35, 0x64, 0xCA gives 2 + 2 + 2 = 6 and passes. The pixel's hex is the failure
		// message.
		assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 0x33) + Math.abs(Color.green(pixel) - 0x66) + Math.abs(Color.blue(pixel) - 0xCC) < 16);
	}

	@After
	public void close() {
		if (client != null)
			client.Close();
		if (camera != null)
			camera.Stop();
		if (demuxer != null)
			demuxer.Release();
	}

	// The probe comes first, then two Bitmaps of the probed size; returns the second.
	private Bitmap assertReceived(String codec, int width, int height) throws InterruptedException {
		assertEquals(codec + " " + width + "x" + height, received.poll(10, TimeUnit.SECONDS));
		Bitmap bitmap = null;
		// Two Bitmaps are required, not one, so the decoder must keep producing past the first
		// (key) frame.
		for (int i = 0; i < 2; i++) {
			bitmap = (Bitmap) received.poll(10, TimeUnit.SECONDS);
			assertNotNull(bitmap);
			assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
		}
		return bitmap;
	}

	/** A video callback that keeps the probe ("codec WxH"), the decoded Bitmaps and the raw frames. */
	private class Received extends AbstractObject.IVideoDataCallback {
		@Override
		protected void OnProbeVideo(int channel, String codec, int width, int height) {
			received.add(codec + " " + width + "x" + height);
		}

		@Override
		protected boolean OnDecodedData(int channel, int fmtType, Object frame, int length, long timestamp) {
			// LinkedBlockingQueue.add returns true when it succeeds, so the result is true exactly
			// for Bitmap output, and other formats are not queued.
			return fmtType == AVCodec.VCodecID_BITMAP && received.add(frame);
		}

		@Override
		protected boolean OnDemuxData(int channel, int fmtType, Object data, int length, long timestamp, boolean isKeyFrame) {
			return false;
		}

		@Override
		protected boolean OnRawData(int channel, int fmtType, Object data, int length, long timestamp) {
			// Only the first length bytes are copied, so each stored frame keeps its own contents.
			rawFrames.add(Arrays.copyOf((byte[]) data, length));
			return false;
		}
	}
}
