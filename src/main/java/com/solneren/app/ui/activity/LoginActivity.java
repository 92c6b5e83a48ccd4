/*
 * Logs a user in with a phone number and an SMS code, guarded by an image captcha. The send-code
 * tap validates the phone and opens a captcha dialog that fetches the image with type "1". The
 * dialog's OK submits the typed captcha with type "0" to request the SMS, and success starts a
 * 30-second countdown on the send button through delayed handler messages. A content observer on
 * the SMS provider passes codes to the sms handler, which fills the code field. Login stores the
 * returned profile in shared preferences, sets a result code from the "flag" extra and opens the
 * next screen by account status. The observer is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.solneren.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.bean.PersonChildInfo;
import com.solneren.app.bean.PersonInfo;
import com.solneren.app.bean.SmsInfo;
import com.solneren.app.inter.OkClickInter;
import com.solneren.app.service.LoginApiService;
import com.solneren.app.service.SendSmsApiService;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.Commonutil;
import com.solneren.app.util.Config;
import com.solneren.app.util.Constant;
import com.solneren.app.util.IntentUtil;
import com.solneren.app.util.LogUtil;
import com.solneren.app.util.SMSContentObserver;
import com.solneren.app.util.SharedUtil;
import com.solneren.app.util.StatusBarUtil;
import com.solneren.app.util.ToastUtil;
import com.solneren.app.view.dialog.AlertImgCodeDialog;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 登录
 *
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText etUsername;
	private TextView tvSendCode;
	private TextView tvSubmit;
	private EditText etInputCheck;
	/**
	 * Seconds left on the resend countdown. It is decremented once per tick and reset to 30 when
	 * it reaches zero.
	 */
	private int sendtime = 30;
	/**
	 * Read from the "flag" extra in initView and used after a successful login to pick the result
	 * code. It stays null when there are no extras.
	 */
	private String flag;
	private AlertImgCodeDialog alertDialog;
	/**
	 * Captcha text field inside the dialog. check clears it before each new send-code request.
	 */
	private EditText inputCodeTextView;

	private ImageView imageView;

	private SMSContentObserver smsContentObserver;

	/**
	 * The only what value the sms handler reacts to. The message's obj text is copied into the
	 * code field.
	 */
	public static final int MSG_RECEIVE_CODE = 1;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		// Each what=0 message shows the remaining time, decrements sendtime and reposts itself one
		// second later. Starting from 30, the button shows 30 down to 1. The 31st message finds 0,
		// then resets and restores the button.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (sendtime != 0) {
					change();
					sendtime--;
					// 延迟1秒
					handler.sendEmptyMessageDelayed(0, 1000);
				} else {
					sendtime = 30;
					restore();
					// Flag 0 only clears pending ticks and keeps the handler, so a later send can
					// start a new countdown.
					destroyHandler(0);
				}
				break;

			default:
				break;
			}
		};
	};
	@SuppressLint("HandlerLeak")
	Handler sms = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case MSG_RECEIVE_CODE:
					etInputCheck.setText(msg.obj.toString());
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		StatusBarUtil.StatusBarLightMode(LoginActivity.this);
		StatusBarUtil.setStatusBarColor(this, R.color.white);
		initView();
		// The dialog is built once and reused for every request. Its image and input views are
		// looked up once here and used by sendCode and closeDialog.
		alertDialog = new AlertImgCodeDialog(LoginActivity.this, R.style.MyDialog,"提示", "确定");
		imageView = (ImageView) alertDialog.findImageView(R.id.imgCode_content);
		imageView.setOnClickListener(new ImgCodeViewOnClickListener());
		inputCodeTextView = alertDialog.findViewById(R.id.imgCode_input);
		smsContentObserver = new SMSContentObserver(this, sms);
		getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsContentObserver);
	}

	/**
	 * description: View初始化
	 * 
	 */
	private void initView() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			flag = bundle.getString("flag");
		}
		findViewById(R.id.iv_back).setOnClickListener(this);
		etUsername = findViewById(R.id.et_username);
		tvSendCode = findViewById(R.id.tv_sendCode);
		tvSendCode.setOnClickListener(this);
		tvSubmit = findViewById(R.id.tv_recharge);
		tvSubmit.setOnClickListener(this);
		etInputCheck = findViewById(R.id.et_inputCheck);
		findViewById(R.id.ll_userCar).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_recharge:
			check(1);
			break;
		case R.id.iv_back:
			cancleActivity();
			break;

		case R.id.tv_sendCode:
			check(0);
			break;
		case R.id.ll_userCar:
			Bundle bundle=new Bundle();
			bundle.putBoolean("hide",true);
			// Opens the web page with query parameters appended to Config.USER_CAR. The "hide"
			// flag is passed along in the same bundle.
			bundle.putString("url", Config.USER_CAR+"&from=index&type=android");
			IntentUtil.startActivity(LoginActivity.this, HtmlFiveActivity.class,bundle, true);
			break;
		default:
			break;
		}
	}

	private void cancleActivity() {
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the back key releases the countdown handler. The on-screen back icon goes
			// through cancleActivity, which does not release it.
			destroyHandler(1);
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
		return false;
	}

	/**
	 * description: 开始重发倒计时
	 * 
	 */
	private void sendErCode() {
		// The handler is gone once back has left the screen: a late reply starts no countdown.
		if (null != handler) {
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * description: 销毁Handler
	 * 
	 * @param flag 0 只移除倒计时消息，其它值同时释放Handler
	 */
	private void destroyHandler(int flag) {
		// Flag 0 is used when the countdown ends. Any other value is used when leaving, and it
		// also drops the handler so that sendErCode does nothing afterwards.
		if (null != handler) {
			if (flag == 0) {
				handler.removeMessages(0);
			} else {
				handler.removeMessages(0);
				handler = null;
			}
		}
	}

	/**
	 * description: 恢复
	 * 
	 */
	private void restore() {
		// 按钮可用
		tvSendCode.setClickable(true);
		tvSendCode.setTextColor(getResources().getColor(R.color.white));
		// 按钮背景
		tvSendCode.setBackgroundResource(R.drawable.green_bt_shape);
		// 还原文字
		tvSendCode.setText("发送验证码");
	}

	/**
	 * description: 倒计时中，按钮不可用
	 * 
	 */
	private void change() {
		tvSendCode.setTextColor(getResources().getColor(R.color.pay_gray));
		// 不可用
		tvSendCode.setClickable(false);
		// 按钮背景
		tvSendCode.setBackgroundResource(R.drawable.gray_bt_shape);
		// 修改文字
		tvSendCode.setText("重新发送("
				+ sendtime + ")");
	}

	/**
	 * description: 发送验证码与登录的输入校验
	 * 
	 */
	private void check(int type) {
		// An empty phone stops both flows. Type 0 opens the captcha flow and any other type logs
		// in. The progress dialog in the type-0 branch is stopped right away, because sendCode
		// only enqueues the request.
		String phone = etUsername.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			ToastUtil.showCustomToast(LoginActivity.this, "手机号码不能为空");
		} else if (type == 0) {
			startProgressDialog("获取图形验证码");
			Commonutil.startDialog(LoginActivity.this, progressDialog);
			inputCodeTextView.setText("");
			showDialog(phone,"1","");
			stopProgressDialog();
		} else {
			String code = etInputCheck.getText().toString().trim();
			if (TextUtils.isEmpty(code)) {
				ToastUtil.showCustomToast(LoginActivity.this, "验证码不能为空");
			} else {
				// The progress dialog started here is shown in login and stopped in both of its
				// callbacks.
				startProgressDialog("正在登陆");
				login(phone, code);
			}
		}
	}

	/**
	 *
	 * 点击图形验证码时重新获取
	 *
	 */
	class ImgCodeViewOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String phone=etUsername.getText().toString().trim();
			showDialog(phone,"1","");
		}
	}

	//显示图形验证码对话框
	private void showDialog(String phone, String type, String inputCode) {
		// Both branches request a new image with type "1". Only the first opening sets the OK
		// listener, makes the dialog non-cancelable and shows it.
		if (alertDialog.isShowing()){
			sendCode(phone,type,inputCode);
		} else {
			sendCode(phone,type,inputCode);
			alertDialog.setCancelable(false); //点击窗口外面,dialog不消失
			alertDialog.setOkListener(new OkClickInter() {
				@Override
				public void ok() {
					closeDialog();
				}
			});
			alertDialog.show();
		}
	}

	/**
	 *
	 * 图形验证码Dialog关闭方法
	 *
	 */
	private void closeDialog() {
		System.out.println("---------进入关闭Dialog方法");
		// The SMS is requested only when both the captcha and the phone are non-empty. Otherwise
		// the OK tap sends nothing.
		String inputCode = inputCodeTextView.getText().toString().trim();
		String phone = etUsername.getText().toString().trim();
		if (!inputCode.isEmpty() && !phone.isEmpty()) {
			//提交短信验证
			startProgressDialog("获取图形验证码");
			Commonutil.startDialog(LoginActivity.this, progressDialog);
			sendCode(phone,"0",inputCode);
			stopProgressDialog();
		}
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * description: 发送验证码
	 * 
	 */
	private void sendCode(String phone,String type,String input_imgCode) {
		//创建Retrofit对象
		//设置log拦截器
		HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
		// A new client and Retrofit instance are built on every call. Type "1" returns raw image
		// bytes, and every other type returns an SmsInfo JSON reply.
		logInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

		OkHttpClient client = new OkHttpClient.Builder()
				.addInterceptor(logInterceptor)
				.build();
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(Config.URL)
				.client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.build();
		SendSmsApiService apiService = retrofit.create(SendSmsApiService.class);

		if ("1".equals(type.trim())){
			//图形验证码
			Call<ResponseBody> call = apiService.getImageCode(phone, type, input_imgCode);
			call.enqueue(new Callback<ResponseBody>() {
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
					if (response.isSuccess()){
						// The body stream is decoded and then closed. A decoded image is scaled to
						// 200×120 pixels without filtering.
						Bitmap bmp = BitmapFactory.decodeStream(response.body().byteStream());
						response.body().close();
						if (bmp == null) {
							// Data that is no image is handled as a failed request.
							onFailure(call, null);
							return;
						}
						imageView.setImageBitmap(Bitmap.createScaledBitmap(bmp,200, 120, false));
					}else {
						ToastUtil.showCustomToast(LoginActivity.this, "网络异常,图形验证码获取失败！");
					}
				}

				@Override
				public void onFailure(Call call, Throwable t) {
					ToastUtil.showCustomToast(LoginActivity.this, "图形验证码获取失败！");
				}
			});
		}else {
			//短信验证码
			Call<SmsInfo> call = apiService.getSmsInfo(phone, type, input_imgCode);
			call.enqueue(new Callback<SmsInfo>() {
				@Override
				public void onResponse(Call<SmsInfo> call, Response<SmsInfo> response) {
					SmsInfo body = response.body();
					if (body == null) {
						// An error status has no body: handled as a failed request.
						onFailure(call, null);
						return;
					}
					if (body.success){
						// The countdown starts only after the server confirms the SMS was sent. A
						// failure reply shows its message instead.
						sendErCode();
					}else  {
						ToastUtil.showCustomToast(LoginActivity.this, body.msg);
					}
				}

				@Override
				public void onFailure(Call<SmsInfo> call, Throwable t) {
					ToastUtil.showCustomToast(LoginActivity.this, "发送失败");
				}
			});
		}
	}

	/**
	 * description: 登录
	 * 
	 */
	private void login(String phone, String code) {
		// Shows the progress dialog started by check. Here the Retrofit instance uses the
		// okHttpClient field rather than a client built locally.
		Commonutil.startDialog(LoginActivity.this,
				progressDialog);
		//创建Retrofit对象
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(Config.URL)
				.client(okHttpClient)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		//创建apiService接口的实例
		LoginApiService service = retrofit.create(LoginApiService.class);
//		通过retrofit对象调用业务接口的方法，传参请求数据，获得服务器端接口响应数据
		Call<PersonInfo> call = service.getLoginInfo("1",phone,code);

		call.enqueue(new Callback<PersonInfo>() {
			@Override
			public void onResponse(Call<PersonInfo> call, Response<PersonInfo> response) {
				PersonInfo body = response.body();
				// Stopped before any branch, so every reply path hides the progress dialog.
				stopProgressDialog();
				if (body == null) {
					// An error status has no body: handled as a failed request.
					onFailure(call, null);
					return;
				}
				if (body.success) {
					PersonChildInfo data = body.data;
					LogUtil.i("xiao","token received");
					// The token and profile fields are saved before navigating, so the next screen
					// can read them from shared preferences.
					SharedUtil.putString(LoginActivity.this,Constant.TOKEN,body.token);
					SharedUtil.putString(LoginActivity.this,Constant.PHONE,data.phone);
					SharedUtil.putInt(LoginActivity.this,Constant.USERID,data.uid);
					SharedUtil.putString(LoginActivity.this,Constant.NICK_NAME,data.nick_name);
					SharedUtil.putString(LoginActivity.this,Constant.INVITE_CODE,data.invitation_code);
					SharedUtil.putString(LoginActivity.this,Constant.HEAD_URL,data.head_image);
					ToastUtil.showCustomToast(LoginActivity.this,
							body.msg);
					// "custom" gives result 17, "isRiding" gives 15, and anything else, including
					// null, gives 18.
					if ("custom".equals(flag)) {
						setResult(17);
					} else if ("isRiding".equals(flag)) {
						setResult(15);
					} else {
						setResult(18);
					}
					// Only an authenticated user with deposit_status or charge_status equal to 1
					// goes to IndexActivity. For example, authentication 1 with both statuses 0
					// goes to MenuActivity, as does any other authentication value.
					if (data.authentication_status==1){
						if (data.deposit_status==1||data.charge_status==1){
							Intent intent=new Intent(LoginActivity.this,IndexActivity.class);
							startActivity(intent);
							finish();
							overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
						}else {
							Intent intent=new Intent(LoginActivity.this,MenuActivity.class);
							startActivity(intent);
							finish();
							overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
						}
					}else {
						Intent intent=new Intent(LoginActivity.this,MenuActivity.class);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
					}
				} else {
					ToastUtil.showCustomToast(LoginActivity.this,
							body.msg);
				}
			}

			@Override
			public void onFailure(Call<PersonInfo> call, Throwable t) {
				stopProgressDialog();
				ToastUtil.showCustomToast(LoginActivity.this,
						"登录失败");
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the observer stops delivering to this
		// screen's handler.
		getContentResolver().unregisterContentObserver(smsContentObserver);
	}
}
