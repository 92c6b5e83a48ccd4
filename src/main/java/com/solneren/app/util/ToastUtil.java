/*
 * Shows short messages as Android toasts, either directly, through a shared Handler for callers on
 * other threads, or with a custom centered layout. Each showToast and showToastInThread call
 * stores the given Context in a static field. The Handler reads that field only when it handles a
 * message, so the toast uses whichever Context was stored last. showerror turns AMap error codes
 * into readable text by throwing and catching an AMapException that carries the text.
 */
package com.solneren.app.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.AMapException;
import com.solneren.app.R;

public class ToastUtil {

	public static final int SHOW_TOAST = 0;
	/**
	 * Overwritten by every showToast and showToastInThread call and read back by baseHandler, so
	 * it keeps the most recent caller's Context referenced for as long as the class is loaded.
	 */
	private static Context mContext = null;

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that first loads this class, and that thread needs a Looper at that moment; queued toasts
	 * are shown on that thread.
	 */
	private static Handler baseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_TOAST:
				showToast(mContext, msg.getData().getString("TEXT"));
				break;
			default:
				break;
			}
		}
	};

	public static void showToast(Context context, String text) {
		mContext = context;
		// Text that StrUtil.isEmpty flags shows nothing, and the Handler path goes through this
		// check too.
		if(!StrUtil.isEmpty(text)) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}

	public static void showToast(Context context, int resId) {
		mContext = context;
		// Appending an empty string turns the resource's CharSequence into a plain String,
		// dropping any styling; unlike the String overload, this one has no emptiness check.
		Toast.makeText(context, context.getResources().getText(resId) + "", Toast.LENGTH_SHORT).show();
	}

	public static void showToastInThread(Context context, int resId) {
		mContext = context;
		// The resource string is resolved now, on the caller's thread, and only the text travels
		// in the message Bundle under "TEXT".
		Message msg = baseHandler.obtainMessage(SHOW_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString("TEXT", context.getResources().getString(resId));
		msg.setData(bundle);
		baseHandler.sendMessage(msg);
	}

	public static void showToastInThread(Context context, String text) {
		mContext = context;
		Message msg = baseHandler.obtainMessage(SHOW_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString("TEXT", text);
		msg.setData(bundle);
		baseHandler.sendMessage(msg);
	}

	/**
	 * 显示自定义区域的Toast
	 */
	public static void showCustomToast(Context context, String text) {
		View toastRoot = LayoutInflater.from(context).inflate(
				R.layout.book_reading_seekbar_toast, null);
		TextView chapterNameTV = toastRoot
				.findViewById(R.id.chapterName);
		chapterNameTV.setText(text);
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER,
				0,
				PixelFormat.formatDipToPx( context, 70));// 居中，纵向偏移70dp

		toast.setDuration(Toast.LENGTH_SHORT);
		// A Toast built with new Toast has no view of its own, so setView must run before show.
		toast.setView(toastRoot);
		toast.show();
	}
	
	public static void showerror(Context context,int rCode ) {
		try {
			// Each listed code throws an AMapException whose message is caught below and shown, so
			// a known code displays only its text; for example, 1002 shows the key-error message.
			// Any other code falls to default and shows "查询失败：" followed by the number, such as
			// "查询失败：5000".
			switch (rCode) {
			case 1001:
				throw new AMapException("用户签名未通过");
			case 1002:
				throw new AMapException("用户key不正确或过期");
			case 1003:
				throw new AMapException("请求服务不存在");
			case 1004:
				throw new AMapException("访问已超出日访问量");
			case 1005:
				throw new AMapException("用户访问过于频繁");
			case 1006:
				throw new AMapException("用户IP无效");
			case 1007:
				throw new AMapException("用户域名无效");
			case 1008:
				throw new AMapException("用户MD5安全码未通过");
			case 1009:
				throw new AMapException("请求key与绑定平台不符");
			case 1010:
				throw new AMapException("IP访问超限");
			case 1011:
				throw new AMapException("服务不支持https请求");
			case 1012:
				throw new AMapException("权限不足，服务请求被拒绝");
			case 1013:
				throw new AMapException("开发者删除了key，key被删除后无法正常使用");
			case 1100:
				throw new AMapException("请求服务响应错误");
			case 1101:
				throw new AMapException("引擎返回数据异常");
			case 1102:
				throw new AMapException("服务端请求链接超时");
			case 1103:
				throw new AMapException("读取服务结果超时");
			case 1200:
				throw new AMapException("请求参数非法");
			case 1201:
				throw new AMapException("缺少必填参数");
			case 1202:
				throw new AMapException("请求协议非法");
			case 1203:
				throw new AMapException("其他未知错误");
			case 1800:
				throw new AMapException("没有对应的错误");
			case 1801:
				throw new AMapException("协议解析错误 - ProtocolException");
			case 1802:
				throw new AMapException("socket 连接超时 - SocketTimeoutException");
			case 1803:
				throw new AMapException("url异常 - MalformedURLException");
			case 1804:
				throw new AMapException("未知主机 - UnKnowHostException");
			case 1806:
				throw new AMapException("http或socket连接失败 - ConnectionException");
			case 1900:
				throw new AMapException("未知错误");
			case 1901:
				throw new AMapException("无效的参数 - IllegalArgumentException");
			case 1902:
				throw new AMapException("IO 操作异常 - IOException");
			case 1903:
				throw new AMapException("空指针异常 - NullPointException");
			case 2000:
				throw new AMapException("tableID格式不正确不存在");
			case 2001:
				throw new AMapException("ID不存在");
			case 2002:
				throw new AMapException("服务器维护中");
			case 2003:
				throw new AMapException("key对应的tableID不存在");
			case 2100:
				throw new AMapException("找不到对应的userid信息,请检查您提供的userid是否存在");
			case 2101:
				throw new AMapException("App key未开通“附近”功能,请注册附近KEY");
			case 2200:
				throw new AMapException("已开启自动上传");
			case 2201:
				throw new AMapException("USERID非法");
			case 2202:
				throw new AMapException("NearbyInfo对象为空");
			case 2203:
				throw new AMapException("两次单次上传的间隔低于7秒");
			case 2204:
				throw new AMapException("Point为空，或与前次上传的相同");
			case 3000:
				throw new AMapException("规划点（包括起点、终点、途经点）不在中国陆地范围内");
			case 3001:
				throw new AMapException("规划点（起点、终点、途经点）附近搜不到路");
			case 3002:
				throw new AMapException("路线计算失败，通常是由于道路连通关系导致");
			case 3003:
				throw new AMapException("起点终点距离过长");
			case 4000:
				throw new AMapException("短串分享认证失败");
			case 4001:
				throw new AMapException("短串请求失败");
				
			default:
				Toast.makeText(context, "查询失败：" + rCode,
						Toast.LENGTH_LONG).show();
				break;
			}
		} catch (Exception e) {
			// Catches the exceptions thrown above and shows their message as a long toast; nothing
			// is rethrown to the caller.
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
}
