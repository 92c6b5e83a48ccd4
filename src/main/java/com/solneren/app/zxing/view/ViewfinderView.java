/*
 * Draws the scanner overlay above the camera preview: a dimmed mask around a square scan window,
 * green corner marks, a scan line moving down inside the window, and circles at points passed in
 * through addPossibleResultPoint. onDraw recomputes the window from the display size on every
 * pass. While no result bitmap is set, onDraw posts its own redraw of just the window area every
 * 10 ms, which drives both the line and the two-frame point display. drawResultBitmap freezes the
 * overlay on a decoded image, and drawViewfinder clears that image and restarts live drawing.
 */
package com.solneren.app.zxing.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.google.zxing.ResultPoint;
import com.solneren.app.R;
import com.solneren.app.util.LogUtil;
import com.solneren.app.zxing.camera.CameraManager;

import java.util.Collection;
import java.util.HashSet;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder
 * rectangle and partial transparency outside it, as well as the laser scanner
 * animation and result points.
 */
public final class ViewfinderView extends View {
	private static final String TAG = "log";

	/**
	 * 刷新界面的时间
	 */
	private static final long ANIMATION_DELAY = 10L;
	/**
	 * 中间滑动线的最顶端位置
	 */
	private  int slideTop ;
	/**
	 * 中间滑动线的最底端位置
	 */
	private  int slideBottom ;
	/**
	 * 画笔对象
	 */
	private Paint paint;

	private final int maskColor;
	private final int resultColor;
	private final int resultPointColor;
	private Collection<ResultPoint> possibleResultPoints;
	private Collection<ResultPoint> lastPossibleResultPoints;

	/**
	 * 第一次进入
	 */
	boolean isFirst;

	/**
	 * Static, so it holds the density seen by the most recent constructor and is shared by every
	 * instance.
	 */
	private static float density;// 屏幕密度
	private static final int TEXT_SIZE = 16;// 文字大小
	private static final int TEXT_PADDING_TOP = 30;// 文字距离扫描框顶部的距离
	private Bitmap resultBitmap;

	// 扫描线移动的距离
	private static final int SPEEN_DISTANCE = 4;
	// 四个绿色边角对应的宽度
	private static final int CORNER_WIDTH = 4;
	// 扫描框中的中间线的宽度
	private static final int MIDDLE_LINE_WIDTH = 8;
	// 扫描框中的中间线的与扫描框左边和右边的间隙
	private static final int MIDDLE_LINE_PADDING = 15;
	/**
	 * 20 dp in pixels, for example 60 px at density 3. The corner bars are this long and
	 * CORNER_WIDTH thick; CORNER_WIDTH is 4 px and is not scaled.
	 */
	private int cornerLength;
	private static final int OPAQUE = 0xFF;

	/**
	 * Constructor initializes the paint and the other static fields.
	 *
	 * @param context
	 * @param attrs
	 */
	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 获取屏幕密度
		density = context.getResources().getDisplayMetrics().density;
		// 将dp转换成像素
		cornerLength = (int)(20 * density);
		paint = new Paint();

		Resources resources = getResources();
		maskColor = resources.getColor(R.color.viewfinder_mask);
		resultColor = resources.getColor(R.color.result_view);
		resultPointColor = resources.getColor(R.color.possible_result_points);
		possibleResultPoints = new HashSet<ResultPoint>(5);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Nothing is drawn until the camera manager has a framing rect. Beyond this check its
		// values are only logged, and the window drawn below is computed from the display.
		Rect frame = CameraManager.get().getFramingRect();
		if (frame == null) {
			return;
		}

		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);

		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		//扫描框边长为屏幕宽度的2/3，左右各留1/6
		final int FrameSize = width/3;
		final int FrameWidth = FrameSize*2;
		final int padding = FrameSize/2;
		final int LEFT = padding;
		final int RIGHT = width-padding;
		// For example, on a 1080 x 1920 display: FrameSize 360, side 720, padding 180, so LEFT
		// 180, RIGHT 900, TOP 600 and BOTTOM 1320.
		final int TOP = (height -FrameWidth)/2;
		final int BOTTOM = TOP+FrameWidth;

		// 初始化中间线滑动的最上边和最下边
		if (!isFirst) {
			isFirst = true;
			slideTop = TOP;
			slideBottom = BOTTOM;
		}

		// 设置遮罩颜色
		paint.setColor(resultBitmap != null ? resultColor : maskColor);

		LogUtil.i("jian", "viewfinderView LEFT:" + LEFT + " RIGHT:" + RIGHT + " TOP:" + TOP + " BOTTOM:" + BOTTOM);
		LogUtil.i("jian", "width:" + width + " height:" + height);

		//绘制上边
		canvas.drawRect(0, 0, width, TOP, paint);

		//绘制左边
		canvas.drawRect(0, TOP,LEFT, BOTTOM+1, paint);

		//绘制右边
		canvas.drawRect(RIGHT+1, TOP, width, BOTTOM+1, paint);

		//绘制底部
		canvas.drawRect(0, BOTTOM+1, width, height, paint);

		LogUtil.i("jian","frame.left:"+frame.left+"  frame.top:"+frame.top+"  frame.right:"+frame.right+"  frame.bottom:"+frame.bottom);

		// With a result bitmap, the bitmap is drawn at the window's top-left and no redraw is
		// posted, so the overlay stays frozen until drawViewfinder clears it.
		if (resultBitmap != null) {
			// Draw the opaque result bitmap over the scanning rectangle
			paint.setAlpha(OPAQUE);
			canvas.drawBitmap(resultBitmap, LEFT, TOP, paint);
		} else {

			// 绘制焦点框外边长框矩形边框(四个角显示)
			paint.setColor(getResources().getColor(R.color.green));
			// 左上角
			canvas.drawRect(LEFT, TOP, LEFT + cornerLength, TOP + CORNER_WIDTH, paint);
			canvas.drawRect(LEFT, TOP, LEFT + CORNER_WIDTH, TOP + cornerLength, paint);
			// 右上角
			canvas.drawRect(RIGHT- cornerLength, TOP, RIGHT, TOP + CORNER_WIDTH, paint);
			canvas.drawRect(RIGHT - CORNER_WIDTH, TOP, RIGHT, TOP + cornerLength, paint);
			// 左下角
			canvas.drawRect(LEFT, BOTTOM - CORNER_WIDTH, LEFT + cornerLength, BOTTOM, paint);
			canvas.drawRect(LEFT, BOTTOM - cornerLength, LEFT + CORNER_WIDTH, BOTTOM, paint);
			// 右下角
			canvas.drawRect(RIGHT - cornerLength, BOTTOM - CORNER_WIDTH, RIGHT, BOTTOM,
					paint);
			canvas.drawRect(RIGHT - CORNER_WIDTH, BOTTOM - cornerLength, RIGHT, BOTTOM, paint);


			// 绘制焦点框内移动的线
			slideTop += SPEEN_DISTANCE;
			// The line advances 4 px per frame and wraps to TOP when it reaches BOTTOM; a 720 px
			// window takes 180 frames per sweep.
			if (slideTop >= BOTTOM) {
				slideTop = TOP;
			}

			Rect lineRect = new Rect();
			lineRect.left = LEFT + MIDDLE_LINE_PADDING;
			lineRect.right = RIGHT - MIDDLE_LINE_PADDING;
			// The scan-line bitmap is stretched into an 8 px tall band centred on slideTop and
			// inset 15 px from each side.
			lineRect.top = slideTop - CORNER_WIDTH;
			lineRect.bottom = slideTop + CORNER_WIDTH;
			canvas.drawBitmap(((BitmapDrawable) (getResources()
							.getDrawable(R.mipmap.custom_grid_scan_line))).getBitmap(), null, lineRect,
					paint);


			// 设置文字画笔样式
			paint.setColor(Color.WHITE);
			paint.setTextSize(TEXT_SIZE * density);
			paint.setAlpha(0x40);
			paint.setTypeface(Typeface.create("System", Typeface.BOLD));

			Collection<ResultPoint> currentPossible = possibleResultPoints;
			// Both sets are read before either field is reassigned, so the previous frame's points
			// still draw in this frame.
			Collection<ResultPoint> currentLast = lastPossibleResultPoints;
			// New points are drawn as opaque 6 px circles, offset from the window's top-left, and
			// then moved to lastPossibleResultPoints while a fresh set replaces them. On the next
			// frame they are drawn as half-alpha 3 px circles and then dropped.
			if (currentPossible.isEmpty()) {
				lastPossibleResultPoints = null;
			} else {
				possibleResultPoints = new HashSet<ResultPoint>(5);
				lastPossibleResultPoints = currentPossible;
				paint.setAlpha(OPAQUE);
				paint.setColor(resultPointColor);
				for (ResultPoint point : currentPossible) {
					canvas.drawCircle(LEFT + point.getX(), TOP + point.getY(), 6.0f, paint);
				}
			}
			if (currentLast != null) {
				paint.setAlpha(OPAQUE / 2);
				paint.setColor(resultPointColor);
				for (ResultPoint point : currentLast) {
					canvas.drawCircle(LEFT + point.getX(), TOP + point.getY(), 3.0f,
							paint);
				}
			}

			// Request another update at the animation interval, but only
			// repaint the laser line,
			// not the entire viewfinder mask.
			postInvalidateDelayed(ANIMATION_DELAY, LEFT, TOP, RIGHT,
					BOTTOM);
		}
	}

	public void drawViewfinder() {
		// Clearing the bitmap puts onDraw back into live mode, which posts its own 10 ms redraws
		// again.
		resultBitmap = null;
		invalidate();
	}

	/**
	 * Draw a bitmap with the result points highlighted instead of the live
	 * scanning display.
	 *
	 * @param barcode
	 *            An image of the decoded barcode.
	 */
	public void drawResultBitmap(Bitmap barcode) {
		resultBitmap = barcode;
		invalidate();
	}

	public void addPossibleResultPoint(ResultPoint point) {
		// Points collect here until the next scanning-mode onDraw swaps the set out.
		possibleResultPoints.add(point);
	}
}
