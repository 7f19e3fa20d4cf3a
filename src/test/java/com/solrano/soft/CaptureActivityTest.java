/*
 * Feeds CaptureActivity one synthetic camera preview frame carrying a QR code, and checks that the
 * decoded link is shown, the beep plays and a SimpleDialog offers the link. The beep's media info
 * and a create listener are registered before the activity exists, because the player is made
 * during setup. The test then fires the surface callbacks so the activity opens its camera, builds
 * an NV21 frame from the QR matrix, and drains the decode looper before the main looper, since
 * decoding posts its result back to the main thread.
 */
package com.solrano.soft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solrano.base.ui.window.SimpleDialog;
import com.talnotor.soft.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	@Test
	public void scannedApkLinkIsOfferedForDownload() throws Exception {
		// A link ending in ".apk", which the scanner treats as a download to offer.
		String url = "http://soft.example/down/stand-in.apk";
		// The beep's data source, as Robolectric's MediaPlayer.create names it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.beep),
				new ShadowMediaPlayer.MediaInfo());
		// A one-element array lets the anonymous listener hand the created player back to the
		// test.
		final MediaPlayer[] beep = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				beep[0] = player;
			}
		});

		CaptureActivity act = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		// The device creates the preview surface; the shadow camera is opened on it.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow
				.extract(act.findViewById(R.id.preview_view))).getFakeSurfaceHolder();
		// Calling surfaceCreated on every registered callback makes the activity open the shadow
		// camera on this surface.
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceCreated(holder);

		// NV21 frame: Y plane from the QR matrix (dark module = 0, else 255), neutral chroma.
		Camera.Size size = act.mCamera.getParameters().getPreviewSize();
		// The QR square has side h and is centred across the width; for a 640×480 preview, left =
		// (640 − 480) / 2 = 80.
		int w = size.width, h = size.height, left = (w - h) / 2;
		BitMatrix qr = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, h, h);
		// NV21 holds w·h luma bytes followed by w·h/2 interleaved chroma bytes; chroma 128 is
		// neutral and luma 255 is white.
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		Arrays.fill(frame, 0, w * h, (byte) 255);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < qr.getWidth(); x++)
				if (qr.get(x, y))
					frame[y * w + left + x] = 0;

		shadowOf(act.mCamera).invokePreviewCallback(frame);
		// The decode looper runs first so its result is already posted when the main looper is
		// drained.
		shadowOf(act.mDecodeHandler.getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(url, ((TextView) act.findViewById(R.id.txtNotic)).getText().toString());
		assertEquals(R.raw.beep, shadowOf(beep[0]).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(beep[0]).getState());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SimpleDialog);
		assertTrue(dialog.isShowing());
	}
}
