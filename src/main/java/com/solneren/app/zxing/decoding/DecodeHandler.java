/*
 * Runs on the decode thread's looper. Each decode message carries a frame and its size; the frame
 * is cut to the viewfinder, binarized and read by one reused MultiFormatReader, and the outcome is
 * posted to the activity's handler. A quit message ends this thread's loop.
 */
package com.solneren.app.zxing.decoding;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.solneren.app.R;
import com.solneren.app.zxing.MipcaActivityCapture;
import com.solneren.app.zxing.camera.CameraManager;
import com.solneren.app.zxing.camera.PlanarYUVLuminanceSource;

import java.util.Hashtable;

/** Decodes one preview frame per R.id.decode message and reports to the activity's handler. */
final class DecodeHandler extends Handler {

	private final MipcaActivityCapture activity;
	/**
	 * Hints are set once in the constructor. decodeWithState keeps them, so each frame only needs
	 * a reset afterwards.
	 */
	private final MultiFormatReader multiFormatReader = new MultiFormatReader();

	DecodeHandler(MipcaActivityCapture activity, Hashtable<DecodeHintType, Object> hints) {
		multiFormatReader.setHints(hints);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.decode:
			decode((byte[]) message.obj, message.arg1, message.arg2);
			break;
		case R.id.quit:
			// Quits the looper of the thread running this handler, so the decode thread's run
			// returns and a join on it can finish.
			Looper.myLooper().quit();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the viewfinder part of the frame. A code gives decode_succeeded with the Result and
	 * the cropped grey picture; anything else gives decode_failed.
	 */
	private void decode(byte[] data, int width, int height) {
		Result rawResult = null;
		PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width,
				height);
		// A null source (no viewfinder box, data shorter than width * height, or a box outside the
		// frame) still ends in decode_failed, so the capture handler asks for the next frame.
		if (source != null) {
			try {
				rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(
						new HybridBinarizer(source)));
			} catch (ReaderException re) {
				// no code in this frame
			} finally {
				multiFormatReader.reset();
			}
		}
		Handler handler = activity.getHandler();
		// Without a handler the outcome is dropped and nothing asks for another frame.
		if (handler == null) {
			return;
		}
		if (rawResult != null) {
			Message message = Message.obtain(handler, R.id.decode_succeeded, rawResult);
			Bundle bundle = new Bundle();
			// source is non-null here, since a result can only come from a built source.
			bundle.putParcelable(DecodeThread.BARCODE_BITMAP, source.renderCroppedGreyscaleBitmap());
			message.setData(bundle);
			message.sendToTarget();
		} else {
			Message.obtain(handler, R.id.decode_failed).sendToTarget();
		}
	}
}
