package com.solrano.soft;

import java.io.IOException;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talnotor.soft.R;
import com.solrano.base.download.DownloadManager;
import com.solrano.base.download.FileSeed.FileType;

/**
 * 扫描二维码: preview frames are decoded one at a time on a background thread until a code is
 * read. The decoded text is shown after a beep, and an http(s) link is offered as a software
 * download.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, Camera.AutoFocusCallback {
	private static final long AUTO_FOCUS_DELAY = 1500;

	Camera mCamera;
	private Camera.Size mPreviewSize;
	private SurfaceHolder mHolder;
	private boolean hasSurface;
	private TextView mNotic;

	private HandlerThread mDecodeThread;
	Handler mDecodeHandler;
	private final QRCodeReader mReader = new QRCodeReader();

	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.auto_focus:
				mCamera.autoFocus(CaptureActivity.this);
				break;
			case R.id.decode_failed:
				// Ask for the next frame.
				mCamera.setOneShotPreviewCallback(CaptureActivity.this);
				break;
			case R.id.decode_succeeded:
				handleDecode((String) msg.obj);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_zxing);
		mNotic = (TextView) findViewById(R.id.txtNotic);
		mHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without a surface the camera is opened in surfaceCreated.
		if (hasSurface)
			initCamera(mHolder);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			mDecodeHandler.sendEmptyMessage(R.id.quit);
			try {
				mDecodeThread.join();
			} catch (InterruptedException e) {
			}
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	private void initCamera(SurfaceHolder holder) {
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			mCamera.release();
			mCamera = null;
			finish();
			return;
		}
		mPreviewSize = mCamera.getParameters().getPreviewSize();
		mDecodeThread = new HandlerThread("decode");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				} else if (msg.what == R.id.quit) {
					getLooper().quit();
				}
			}
		};
		mCamera.startPreview();
		mCamera.setOneShotPreviewCallback(this);
		mCamera.autoFocus(this);
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		mDecodeHandler.obtainMessage(R.id.decode, mPreviewSize.width,
				mPreviewSize.height, data).sendToTarget();
	}

	public void onAutoFocus(boolean success, Camera camera) {
		mHandler.sendEmptyMessageDelayed(R.id.auto_focus, AUTO_FOCUS_DELAY);
	}

	/** Runs on the decode thread. The frame is NV21, whose first width*height bytes are the luminance. */
	private void decode(byte[] data, int width, int height) {
		String text = null;
		try {
			text = mReader.decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, width, height, 0, 0,
							width, height, false)))).getText();
		} catch (ReaderException e) {
		}
		if (text != null) {
			mHandler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
		} else {
			mHandler.sendEmptyMessage(R.id.decode_failed);
		}
	}

	/** No further frame is asked for once a code is read. */
	private void handleDecode(String text) {
		MediaPlayer mp = MediaPlayer.create(this, R.raw.beep);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mp.start();
		mNotic.setText(text);
		if (text.startsWith("http://") || text.startsWith("https://")) {
			DownloadManager.getInstance().downLoad(this, text, FileType.SOFT, "");
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		initCamera(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
