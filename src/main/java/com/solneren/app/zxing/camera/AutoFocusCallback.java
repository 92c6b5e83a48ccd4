/*
 * Forwards an auto-focus result at most once per setHandler call. The stored handler is cleared as
 * the message is sent, so later callbacks do nothing until setHandler is called again. The message
 * carries success as obj and arrives 1.5 s later.
 */
package com.solneren.app.zxing.camera;

import android.hardware.Camera;
import android.os.Handler;

/** Tells the handler, 1.5 s after focusing ends, that it may focus again. */
final class AutoFocusCallback implements Camera.AutoFocusCallback {

	private static final long AUTOFOCUS_INTERVAL_MS = 1500L;

	private Handler autoFocusHandler;
	private int autoFocusMessage;

	void setHandler(Handler autoFocusHandler, int autoFocusMessage) {
		this.autoFocusHandler = autoFocusHandler;
		this.autoFocusMessage = autoFocusMessage;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		Handler handler = autoFocusHandler;
		if (handler != null) {
			autoFocusHandler = null;
			handler.sendMessageDelayed(handler.obtainMessage(autoFocusMessage, success),
					AUTOFOCUS_INTERVAL_MS);
		}
	}
}
