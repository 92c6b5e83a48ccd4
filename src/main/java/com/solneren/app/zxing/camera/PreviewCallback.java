/*
 * Hands a preview frame to the handler stored by setHandler as message previewMessage, with
 * arg1/arg2 set to the configured camera resolution and obj set to the raw bytes. It then clears
 * the handler, so further frames are ignored until the next request.
 */
package com.solneren.app.zxing.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

/** Passes one preview frame, with its size, to the handler that asked for it. */
final class PreviewCallback implements Camera.PreviewCallback {

	private final CameraConfigurationManager configManager;
	private Handler previewHandler;
	private int previewMessage;

	PreviewCallback(CameraConfigurationManager configManager) {
		this.configManager = configManager;
	}

	void setHandler(Handler previewHandler, int previewMessage) {
		this.previewHandler = previewHandler;
		this.previewMessage = previewMessage;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Point size = configManager.getCameraResolution();
		Handler handler = previewHandler;
		// If no resolution is known yet, the frame is dropped and the handler stays set for the
		// next frame.
		if (handler != null && size != null) {
			previewHandler = null;
			handler.obtainMessage(previewMessage, size.x, size.y, data).sendToTarget();
		}
	}
}
