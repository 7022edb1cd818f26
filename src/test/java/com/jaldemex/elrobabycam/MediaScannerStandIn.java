/*
 * Replaces the media scanner's static scanFile for Robolectric runs, so that code waiting for a
 * scan's completion gets its callback at once, on the calling thread.
 */
package com.jaldemex.elrobabycam;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * Stand-in for the phone's media scanner, the host's part (robolectric.properties): Robolectric's own only notes the
 * paths handed to it; here each scan completes at once and tells its listener, as the phone's scanner does.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn extends ShadowMediaScannerConnection {
	/**
	 * Robolectric calls this in place of MediaScannerConnection.scanFile; the mime types are
	 * ignored.
	 */
	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
		// A null callback or a null path array means no calls; otherwise each path is reported
		// once, in order, with a null Uri.
		for (int i = 0; callback != null && paths != null && i < paths.length; i++) {
			callback.onScanCompleted(paths[i], null);
		}
	}
}
