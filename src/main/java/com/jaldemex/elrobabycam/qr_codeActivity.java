/*
 * The surface's callbacks own the phone camera. surfaceCreated opens it and starts the preview
 * with this activity as frame callback; surfaceDestroyed, or a successful read, releases it.
 * onPreviewFrame tries each frame on its own, and on the first hit releases the camera before it
 * hands the text on, so no later frame is decoded. mCamera is null whenever no camera is held, so
 * a second releaseCamera does nothing.
 */
package com.jaldemex.elrobabycam;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torsavio.cloud.Tools;

/**
 * Shows the phone camera's preview and reads a QR code from its frames. The first code read goes
 * to AddDeviceActivity.UpdateQRCode and the screen closes. AddDeviceActivity has asked for the
 * CAMERA permission before it starts this screen.
 */
@SuppressWarnings("deprecation")
public class qr_codeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	/**
	 * Null whenever no camera is held.
	 */
	Camera mCamera = null;
	/**
	 * Read once at open, and every frame is decoded as this size.
	 */
	private Camera.Size mPreviewSize;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			// The window feature has to be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.qr_code);
			((SurfaceView) findViewById(R.id.svPreview)).getHolder().addCallback(this);
		}
		catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); }
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{
			mCamera = Camera.open();
			// Read before the preview starts, so it is set before the first frame arrives.
			mPreviewSize = mCamera.getParameters().getPreviewSize();
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		}
		catch (Exception e)
		{
			// No camera to be had (none, or in use): the screen closes without a code.
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
			releaseCamera();
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		releaseCamera();
	}

	/**
	 * Preview frames come as NV21, whose first width x height bytes are the picture's luminance.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		try
		{
			// The crop is the whole frame and the false leaves it unmirrored.
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, mPreviewSize.width, mPreviewSize.height, 0, 0, mPreviewSize.width, mPreviewSize.height, false))));
			// The camera is released before the result goes on, which also clears this callback.
			releaseCamera();
			AddDeviceActivity.UpdateQRCode(result.getText());
			finish();
		}
		catch (ReaderException e)
		{
			// No readable code in this frame; the next frame is tried.
		}
		catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); }
	}

	private void releaseCamera()
	{
		if (mCamera != null)
		{
			// The callback is cleared first, so no frame arrives while the preview stops.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
