package com.solneren.app.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Owns the back camera for the scan screen: opens and configures it, runs the preview, hands
 * single preview frames and auto-focus results to handlers, and knows the viewfinder box both on
 * the screen and inside a decoded frame.
 */
public final class CameraManager {

	private static CameraManager cameraManager;

	private final Context context;
	private final CameraConfigurationManager configManager;
	private final PreviewCallback previewCallback;
	private final AutoFocusCallback autoFocusCallback;
	private Camera camera;
	private Rect framingRect;
	private Rect framingRectInPreview;
	private boolean initialized;
	private boolean previewing;

	/**
	 * Keeps one manager per process; a new application context replaces it only while no camera
	 * is open.
	 */
	public static void init(Context context) {
		if (cameraManager == null
				|| (cameraManager.context != context && cameraManager.camera == null)) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		this.context = context;
		this.configManager = new CameraConfigurationManager(context);
		previewCallback = new PreviewCallback(configManager);
		autoFocusCallback = new AutoFocusCallback();
	}

	/** The open camera, or null before openDriver and after closeDriver (the torch uses it). */
	public Camera getCamera() {
		return camera;
	}

	/**
	 * Opens the camera, shows its preview on the holder and sets the preview size, focus mode and
	 * orientation. Does nothing if it is already open.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("No back camera");
			}
			camera.setPreviewDisplay(holder);
			if (!initialized) {
				initialized = true;
				configManager.initFromCameraParameters(camera);
			}
			configManager.setDesiredCameraParameters(camera);
		}
	}

	public void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
			framingRect = null;
			framingRectInPreview = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			previewCallback.setHandler(null, 0);
			autoFocusCallback.setHandler(null, 0);
			previewing = false;
		}
	}

	/**
	 * The next preview frame goes to handler as message what=message, obj=the NV21 bytes,
	 * arg1/arg2=the frame's width and height. One frame per request.
	 */
	public void requestPreviewFrame(Handler handler, int message) {
		if (camera != null && previewing) {
			previewCallback.setHandler(handler, message);
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/** When focusing ends, message is sent to handler (1.5 s later), once per request. */
	public void requestAutoFocus(Handler handler, int message) {
		if (camera != null && previewing) {
			autoFocusCallback.setHandler(handler, message);
			try {
				camera.autoFocus(autoFocusCallback);
			} catch (RuntimeException e) {
				// Fixed-focus cameras refuse; scanning goes on without focusing.
			}
		}
	}

	/**
	 * The viewfinder box in screen pixels, as ViewfinderView draws it: a square of 2/3 of the
	 * screen width, centred. Null until the camera has been opened once.
	 */
	public Rect getFramingRect() {
		if (framingRect == null) {
			Point screen = configManager.getScreenResolution();
			if (camera == null || screen == null) {
				return null;
			}
			int size = screen.x / 3 * 2;
			int left = screen.x / 6;
			int top = (screen.y - size) / 2;
			framingRect = new Rect(left, top, left + size, top + size);
		}
		return framingRect;
	}

	/**
	 * The viewfinder box in the pixels of a frame as it is decoded, that is after the turn to the
	 * screen's orientation (see buildLuminanceSource).
	 */
	public Rect getFramingRectInPreview() {
		if (framingRectInPreview == null) {
			Rect frame = getFramingRect();
			if (frame == null) {
				return null;
			}
			Point cam = configManager.getCameraResolution();
			Point screen = configManager.getScreenResolution();
			boolean turn = configManager.isPortrait();
			int width = turn ? cam.y : cam.x;
			int height = turn ? cam.x : cam.y;
			framingRectInPreview = new Rect(frame.left * width / screen.x,
					frame.top * height / screen.y, frame.right * width / screen.x,
					frame.bottom * height / screen.y);
		}
		return framingRectInPreview;
	}

	/**
	 * Wraps the luminance (Y) plane of an NV21 frame, cut to the viewfinder box. On a portrait
	 * screen the landscape frame is first turned 90 degrees clockwise, as the preview is shown.
	 * Returns null if the data is shorter than width * height or the box is unknown.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRectInPreview();
		if (rect == null || data == null || data.length < width * height) {
			return null;
		}
		if (configManager.isPortrait() && width > height) {
			byte[] turned = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					turned[x * height + height - 1 - y] = data[y * width + x];
				}
			}
			data = turned;
			int tmp = width;
			width = height;
			height = tmp;
		}
		Rect crop = new Rect(rect);
		if (!crop.intersect(0, 0, width, height)) {
			return null;
		}
		return new PlanarYUVLuminanceSource(data, width, height, crop.left, crop.top,
				crop.width(), crop.height());
	}
}
