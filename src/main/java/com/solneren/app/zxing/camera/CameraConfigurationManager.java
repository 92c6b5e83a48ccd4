package com.solneren.app.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

/** Reads the screen size, picks the preview size and applies the scan settings to the camera. */
final class CameraConfigurationManager {

	/** Larger frames only slow decoding down. */
	private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;

	private final Context context;
	private Point screenResolution;
	private Point cameraResolution;

	CameraConfigurationManager(Context context) {
		this.context = context;
	}

	void initFromCameraParameters(Camera camera) {
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The same numbers ViewfinderView draws its box with.
		screenResolution = new Point(display.getWidth(), display.getHeight());
		cameraResolution = findBestPreviewSize(camera.getParameters());
	}

	/** Preview size, auto focus where supported, and a portrait preview on a portrait screen. */
	void setDesiredCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		camera.setParameters(parameters);
		if (isPortrait()) {
			camera.setDisplayOrientation(90);
		}
	}

	Point getScreenResolution() {
		return screenResolution;
	}

	Point getCameraResolution() {
		return cameraResolution;
	}

	boolean isPortrait() {
		return screenResolution != null && screenResolution.x < screenResolution.y;
	}

	/** The largest supported preview size up to MAX_PREVIEW_PIXELS, else the current one. */
	private static Point findBestPreviewSize(Camera.Parameters parameters) {
		Camera.Size best = null;
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				int pixels = size.width * size.height;
				if (pixels <= MAX_PREVIEW_PIXELS
						&& (best == null || pixels > best.width * best.height)) {
					best = size;
				}
			}
		}
		if (best == null) {
			best = parameters.getPreviewSize();
		}
		return new Point(best.width, best.height);
	}
}
