/*
 * Shows the signed-in user's personal center and keeps it current. onCreate checks connectivity
 * and either shows a blocking dialog or wires the views. onResume then loads the profile through
 * Retrofit, and the callback fills the avatar, balance, masked phone, card type and credit. It
 * also sets authFlag, rechargeFlag and free, which decide what the pinned icon opens and what the
 * wallet receives, and chains a charge-info request that overwrites cashPledge and notice. Login,
 * auth and recharge screens are started with request code 0, so returning from them reloads the
 * profile once.
 */
package com.solneren.app.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solneren.app.R;
import com.solneren.app.bean.ChargeInfo;
import com.solneren.app.bean.ChargeListInfo;
import com.solneren.app.bean.PersonChildInfo;
import com.solneren.app.bean.PersonInfo;
import com.solneren.app.inter.CancleClickInter;
import com.solneren.app.inter.OkClickInter;
import com.solneren.app.service.ClearAwardApiService;
import com.solneren.app.service.QueryPersonApiService;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.ArithUtils;
import com.solneren.app.util.Commonutil;
import com.solneren.app.util.Config;
import com.solneren.app.util.Constant;
import com.solneren.app.util.IntentUtil;
import com.solneren.app.util.SharedUtil;
import com.solneren.app.util.StatusBarUtil;
import com.solneren.app.util.StrUtil;
import com.solneren.app.util.ToastUtil;
import com.solneren.app.util.WifiUtil;
import com.solneren.app.view.CircleImageView;
import com.solneren.app.view.dialog.AlertOneBtnDialog;
import com.solneren.app.view.dialog.DeleteDialog;

import me.drakeet.materialdialog.MaterialDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 个人中心界面
 */

public class MenuActivity extends BaseActivity implements OnClickListener{
	/**
	 * Only the profile callback assigns the flags. Fields that a branch does not assign keep their
	 * value from an earlier load. Before the first load every flag is -1, so an icon click does
	 * nothing.
	 */
	private int authFlag = -1;    //Flag = -1 不显示实名按钮
	/**
	 * Read only when authFlag is not 0. The value 1 (deposit paid) matches no branch in onClick,
	 * so an icon click in that state opens nothing.
	 */
	private int rechargeFlag = -1;   // = -1 不显示充值按钮     = 2 充值保证金或者限时卡 = 0 充值按钮
	/**
	 * Forwarded to WalletActivity as the "free" extra. Set to 0 whenever deposit_status is 2, and
	 * to -1 when it is 1.
	 */
	private int free = -1;           //保证金状态   =-1表示不显示
	private CircleImageView clHead;
	private TextView tvMoney,credit,tvPhone;
	/**
	 * inviteCode stays null until a successful profile load and is forwarded as-is to
	 * InviteActivity. notice starts from the launching intent and is later replaced by the
	 * charge-info response.
	 */
	private String inviteCode,notice;//邀请码，
	/**
	 * Starts from the intent's "money" extra, defaulting to -1, and is overwritten once charge
	 * info arrives. The wallet receives it as "money".
	 */
	private int cashPledge = -1;//押金
	/** Set when a returned result has reloaded the profile, so the onResume after it does not. */
	private boolean resultLoaded;
	private ImageView ivAuth;//认证图钉
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);
		StatusBarUtil.setStatusBarColor(this, R.color.menu_title);
		// When offline, createDialog and initView are skipped. The only way out is the
		// non-cancelable dialog, whose button finishes the activity.
		boolean connectivity = WifiUtil.isConnectivity(this);
		if (!connectivity ) {
			showNetDialog();
		}else{
			createDialog();
			initView();
		}
	}
	/**
	 * 提示dialog
	 */
	private void showNetDialog() {
		AlertOneBtnDialog alertDialog = new AlertOneBtnDialog(MenuActivity.this, R.style.MyDialog, "提示", "网络连接异常，请检查网络", "知道了");
		alertDialog.setCancelable(false);
		alertDialog.setOkListener(new OkClickInter() {
			@Override
			public void ok() {
				finish();
			}
		});
		alertDialog.show();
	}
	
	private void initView() {
		// Seeding these from the launching intent gives the wallet and car recharge screens values
		// before the charge-info request returns.
		cashPledge = getIntent().getIntExtra("money", -1);
		notice = getIntent().getStringExtra("notice");
		//头像
		clHead = findViewById(R.id.cl_head);
		tvMoney = findViewById(R.id.tv_money);
		credit = findViewById(R.id.credit);//信用值
		// Every row shares this activity as its listener, and onClick dispatches by view id.
		findViewById(R.id.rl_set).setOnClickListener(this);
		findViewById(R.id.ll_person).setOnClickListener(this);
		findViewById(R.id.rl_money).setOnClickListener(this);
		findViewById(R.id.rl_route).setOnClickListener(this);
		findViewById(R.id.rl_message).setOnClickListener(this);
		findViewById(R.id.rl_invite).setOnClickListener(this);
		findViewById(R.id.rl_userUse).setOnClickListener(this);
		findViewById(R.id.rl_convertCoupon).setOnClickListener(this);
		findViewById(R.id.rl_coupon).setOnClickListener(this);
		tvPhone = findViewById(R.id.tv_phone);
		//顶部
		ImageView ivBack = findViewById(R.id.iv_back);
		ivBack.setOnClickListener(this);
		ivBack.setImageResource(R.mipmap.back_white);
		TextView tvTitle = findViewById(R.id.tv_title);
		tvTitle.setText("联联单车");
		ivAuth = findViewById(R.id.iv_auth);
		ivAuth.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			cancleActivity();
			break;
//		头像跳转个人信息
		case R.id.ll_person:
			IntentUtil.startActivity(this, PersonInfoActivity.class, null, true);
			break;
//			实名，充值按钮
		case R.id.iv_auth:
			// Priority is name auth first, then deposit recharge, then car recharge with the
			// notice text. All three use request code 0, so coming back triggers a reload through
			// onActivityResult.
			if (authFlag==0) {
				IntentUtil.startActivityForResult(this, NameAuthActivity.class, null, true,0);
			}else if (rechargeFlag==0) {
				IntentUtil.startActivityForResult(this, RechargeActivity.class, null, true,0);
			}else if (rechargeFlag==2) {
				Bundle bundle = new Bundle();
				bundle.putString("notice", notice);
				IntentUtil.startActivityForResult(this, CarRechargeActivity.class, bundle, true,0);
			}
			break;
			//钱包
		case R.id.rl_money:
			// The wallet gets free, cashPledge and notice as last loaded. If charge info has not
			// returned yet, these are still the intent values or -1.
			Intent intent = new Intent();
			intent.setClass(this, WalletActivity.class);
			intent.putExtra("free", free);
			intent.putExtra("money", cashPledge);
			intent.putExtra("notice", notice);
			startActivity(intent);
			break;
			//优惠券
		case R.id.rl_coupon:
			Bundle myBundle = new Bundle();
			myBundle.putString("title", "我的优惠券");
			myBundle.putBoolean("hide", true);
			// The token is read from shared preferences on every click and appended as a query
			// parameter. For a token T the URL becomes MY_CONPON + "?token=T&type=android".
			String token = SharedUtil.getString(this, Constant.TOKEN);
			String couponUrl = Config.MY_CONPON+"?token="+token+"&type=android";
			myBundle.putString("url",couponUrl);
			IntentUtil.startActivity(this, LockHfiveActivity.class, myBundle, true);
			break;
		case R.id.rl_route:
			IntentUtil.startActivity(this, RouteActivity.class, null, true);
			break;
		//通知消息
		case R.id.rl_message:
			Bundle bundleMess = new Bundle();
			bundleMess.putBoolean("hide", true);
			String tokenMess = SharedUtil.getString(this, Constant.TOKEN);
			// Unlike the coupon and guide pages, this URL carries no type parameter and no title.
			// It also opens in HtmlFiveActivity rather than LockHfiveActivity.
			String noticeUrl = Config.NOTICE+"?token="+tokenMess;
			bundleMess.putString("url",noticeUrl);
			IntentUtil.startActivity(this, HtmlFiveActivity.class, bundleMess, true);
			break;
		//邀请好友
		case R.id.rl_invite:
			Bundle bundle = new Bundle();
			bundle.putString("inviteCode", inviteCode);
			IntentUtil.startActivity(this, InviteActivity.class, bundle, true);
			break;
			//兑换优惠券
		case R.id.rl_convertCoupon:
			Bundle convrtBundle = new Bundle();
			convrtBundle.putString("title", "兑换优惠券");
			convrtBundle.putBoolean("hide", true);
			String convertToken= SharedUtil.getString(this, Constant.TOKEN);
			String convertUrl = Config.CONVERT_CONPON+"?token="+convertToken+"&type=android";
			convrtBundle.putString("url",convertUrl);
			IntentUtil.startActivity(this, LockHfiveActivity.class, convrtBundle, true);
			break;
			//用户指南
		case R.id.rl_userUse:
			String guideToken = SharedUtil.getString(this, Constant.TOKEN);
			Bundle userBundle = new Bundle();
			userBundle.putString("title", "用户指南");
			userBundle.putBoolean("hide", true);
			String guideUrl = Config.USER_WAYS+"?token="+guideToken+"&type=android";
			userBundle.putString("url",guideUrl);
			IntentUtil.startActivity(this, LockHfiveActivity.class, userBundle, true);
			break;
			//设置
		case R.id.rl_set:
			IntentUtil.startActivity(this, SettingActivity.class, null, true);
			break;
		default:
			break;
		}
	}
	/**退出Activity*/
	private void cancleActivity() {
		// Used by the back icon and by the login dialog's cancel button. The slide animation
		// applies to the transition that finish starts.
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key closes the screen with the same slide animation as the back icon.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
		return false;
	}
	
	private Dialog dialog;
	private void createDialog() {
		// 拍照dialog
		View view = getLayoutInflater().inflate(R.layout.take_photo, null);
		view.findViewById(R.id.bt_takePhoto).setOnClickListener(this);
		view.findViewById(R.id.bt_selectPhoto).setOnClickListener(this);
		view.findViewById(R.id.bt_canclePhoto).setOnClickListener(this);
		dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		// Setting y to the display height places the window at the bottom edge, and the animation
		// style slides it in from there.
		wl.y = getWindowManager().getDefaultDisplay().getHeight();

		wl.width = ViewGroup.LayoutParams.FILL_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		// Applies the edited x, y, width and height to the dialog window.
		dialog.onWindowAttributesChanged(wl);
		dialog.setCanceledOnTouchOutside(false);
	}
	private void getPersonInfo() {
		// Builds a new Retrofit instance on each call, using the okHttpClient from the base class,
		// and enqueues asynchronously. Retrofit delivers the callbacks on the Android main thread,
		// so the views can be touched directly.
		String token= SharedUtil.getString(this, Constant.TOKEN);
		startProgressDialog("获取个人信息");
		Commonutil.startDialog(this, progressDialog);
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(Config.URL)
				.client(okHttpClient)
				.addConverterFactory(GsonConverterFactory.create()).build();
		QueryPersonApiService apiService = retrofit.create(QueryPersonApiService.class);
		Call<PersonInfo> call = apiService.getUserInfo(token);
		call.enqueue(new Callback<PersonInfo>() {
			@Override
			public void onResponse(Call<PersonInfo> call, Response<PersonInfo> response) {
				// Retrofit returns a null body for non-2xx responses, so server errors end up in
				// the toast below rather than in onFailure.
				PersonInfo body = response.body();		
				stopProgressDialog();
				if (body==null) {
					ToastUtil.showCustomToast(MenuActivity.this, "服务器出错");
				}else {
					// The error code is checked before success, so an expired login shows the
					// re-login dialog even when success is false.
					showUnLogin(body.error);//登录失效
					if (body.success) {
						PersonChildInfo data = body.data;
						// Charge info is requested only after a successful profile and runs in
						// parallel with the rest of this callback. Its later result overwrites
						// cashPledge and notice.
						getChargeListInfo();
						//信息全局数据
						Constant.REAL_NAME = data.real_name;
						Constant.CARD_ID = data.card_id;
						inviteCode = data.invite_code;
						credit.setText("信用值:"+data.credit_integral);
						// Decision table: auth 0 with deposit 0 or 2 shows an auth icon and sets
						// authFlag 0. Auth 1 with deposit 0 shows the charge icon. Deposit 1 hides
						// the icon, as does deposit 2 with charge 1. Deposit 2 with charge 0 shows
						// charge1 and the dialog. Any other combination leaves the icon as it was.
						// Example: auth 1, deposit 2, charge 0 gives rechargeFlag 2, so a click
						// opens CarRechargeActivity.
						if (data.authentication_status ==0 &&  data.deposit_status==0) {//未实名,充值
							ivAuth.setImageResource(R.mipmap.bz_rz);
							ivAuth.setVisibility(View.VISIBLE);
							authFlag = 0;
						}else if (data.authentication_status ==0 &&  data.deposit_status == 2) {//未实名,返还
							ivAuth.setImageResource(R.mipmap.bz_rz1);
							ivAuth.setVisibility(View.VISIBLE);
							free = 0;
							authFlag = 0;
						}else if (data.authentication_status == 1) {
							if (data.deposit_status == 0 ){//已经实名，未充值
								rechargeFlag = 0;
								authFlag = -1;
								ivAuth.setVisibility(View.VISIBLE);
								ivAuth.setImageResource(R.mipmap.bz_charge);
							}else if (data.deposit_status==1) {//已经充值,不显示 
								rechargeFlag = 1;
								free = -1;
								ivAuth.setVisibility(View.GONE);
							}else if (data.deposit_status==2 && data.charge_status==1) {//已退押金，不显示
								 ivAuth.setVisibility(View.GONE);
								 free = 0;
							}else if (data.deposit_status==2 && data.charge_status==0) {//返还押金
								rechargeFlag = 2;
								authFlag = -1;
								free = 0;
								ivAuth.setVisibility(View.VISIBLE);
								ivAuth.setImageResource(R.mipmap.bz_charge1);
								// Shown on every profile load in this state, including each
								// resume. Both buttons use plain starts, so the refresh after them
								// comes from onResume, not from onActivityResult.
								MaterialDialog materialDialog = new MaterialDialog(MenuActivity.this);
								materialDialog.setTitle("说明").setMessage("去充值:首次充值50元及以上可终身免押金\n充押金:押金充值要求为99元,可秒退")
								.setPositiveButton("去充值", new OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent pay = new Intent(MenuActivity.this,CarRechargeActivity.class);
										pay.putExtra("pay", 1);
										startActivity(pay);
										materialDialog.dismiss();
									}
								}).setNegativeButton("充押金", new OnClickListener() {
									@Override
									public void onClick(View v) {
										IntentUtil.startActivity(MenuActivity.this, RechargeActivity.class, null, true);
										materialDialog.dismiss();
									}
								});
								materialDialog.show();
							}
						}
						// A null or empty URL falls back to the launcher icon. Otherwise memory
						// and disk caching are bypassed, so a new avatar at the same URL is shown.
						if (TextUtils.isEmpty(data.head_image)) {
							clHead.setImageResource(R.mipmap.ic_launcher);
						}else {
							Glide.with(MenuActivity.this).load(data.head_image).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(clHead);
						}
						// The balance goes through ArithUtils.round2 before display.
						tvMoney.setText(ArithUtils.round2(data.money));
						String useTime="";
						//用户类型[3日卡4周卡5月卡6季卡7年卡]         
						int type = data.type;
						if (type==3) {
							useTime = "日卡";
						}else if (type==4) {
							useTime = "周卡";
						}else if (type==5) {
							useTime = "月卡";
						}else if (type==6) {
							useTime = "季卡";
						}else if (type == 7) {
							useTime = "年卡";
						}
						if (TextUtils.isEmpty(useTime)) {
							tvPhone.setText(StrUtil.replaceStar(data.phone, 3, 7));	
						}else {
							// Example: type 5 shows the masked phone followed by "(月卡)".
							tvPhone.setText(StrUtil.replaceStar(data.phone, 3, 7)+"("+useTime+")");	
						}
						
						// The unmasked phone, uid and nickname are saved to shared preferences for
						// other screens.
						SharedUtil.putString(MenuActivity.this, Constant.PHONE, data.phone);
						SharedUtil.putInt(MenuActivity.this, Constant.USERID, data.uid);
						SharedUtil.putString(MenuActivity.this, Constant.NICK_NAME, data.nick_name);
						//骑行奖励
						if (data.award_money>0){
							showAward(data.award_money);
						}
					}
				}
			}
			@Override
			public void onFailure(Call<PersonInfo> call, Throwable t) {
				// Covers network errors and unparsable bodies. The progress dialog is closed on
				// this path as well as on a response.
				stopProgressDialog();
				ToastUtil.showCustomToast(MenuActivity.this, "获取信息失败1");
			}
		});
	}
	
	private void getChargeListInfo() {
		// Starts no progress dialog of its own; it runs while the profile callback is finishing.
		String token= SharedUtil.getString(this, Constant.TOKEN);
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(Config.URL)
				.client(okHttpClient)
				.addConverterFactory(GsonConverterFactory.create()).build();
		QueryPersonApiService apiService = retrofit.create(QueryPersonApiService.class);
		Call<ChargeInfo> call = apiService.getChargeInfo(token);
		call.enqueue(new Callback<ChargeInfo>() {
			@Override
			public void onResponse(Call<ChargeInfo> call, Response<ChargeInfo> response) {
				ChargeInfo body = response.body();		
				if (body==null) {
					ToastUtil.showCustomToast(MenuActivity.this, "服务器出错");
				}else {
					if (body.success) {
						ChargeListInfo data = body.data;
						// A later profile load overwrites these values again through the next
						// call.
						cashPledge = data.getCashPledge();
						notice = data.getNotice();
					}
				}
			}
			@Override
			public void onFailure(Call<ChargeInfo> call, Throwable t) {
				stopProgressDialog();
				ToastUtil.showCustomToast(MenuActivity.this, "获取信息失败");
			}
		});
	}
	
	/**
	 * 登录失效时提示重新登录
	 * @param error 10：登录失效
	 */
	private void showUnLogin(int error) {
		// Only error 10 acts. The dialog cannot be dismissed, so the user must either log in
		// (request code 0, reloading on return) or leave the screen.
		if (error==10) {
			DeleteDialog deleteDialog = new DeleteDialog(MenuActivity.this, R.style.MyDialog, "登录失效，请重新登录");
			deleteDialog.setOkListener(new OkClickInter() {
				@Override
				public void ok() {
					IntentUtil.startActivityForResult(MenuActivity.this, LoginActivity.class, null, true,0);
				}
			});
			deleteDialog.setcanCleListener(new CancleClickInter() {
				@Override
				public void cancle() {
					cancleActivity();
				}
			});
			deleteDialog.setCancelable(false);
			deleteDialog.show();
		}
	}
	
	private void showAward(final double mAwardMoney){
		// The amount is concatenated as a double, so 1.5 shows as "1.5" inside the message.
		AlertOneBtnDialog alertOneBtnDialog=new AlertOneBtnDialog(MenuActivity.this,R.style.MyDialog,"提示","您获得了"+mAwardMoney+"元骑行奖励","立即查看");
		alertOneBtnDialog.setOkListener(new OkClickInter() {
			@Override
			public void ok() {
				clearAward();
			}
		});
		alertOneBtnDialog.show();
	}

	private void clearAward(){
		// Runs from the award dialog's button. On success it opens ListDetailActivity with flag 0;
		// otherwise it toasts the server's msg.
		String token= SharedUtil.getString(this, Constant.TOKEN);
		startProgressDialog("获取骑行奖励明细");
		Commonutil.startDialog(this, progressDialog);
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(Config.URL)
				.client(okHttpClient)
				.addConverterFactory(GsonConverterFactory.create()).build();
		ClearAwardApiService apiService = retrofit.create(ClearAwardApiService.class);
		Call<PersonInfo> call = apiService.clearAward(token);
		call.enqueue(new Callback<PersonInfo>() {
			@Override
			public void onResponse(Call<PersonInfo> call, Response<PersonInfo> response) {
				PersonInfo body = response.body();		
				stopProgressDialog();
				if (body==null) {
					ToastUtil.showCustomToast(MenuActivity.this, "服务器出错");
				}else {
					if (body.success) {
						Bundle bundle = new Bundle();
						bundle.putInt("flag", 0);
						IntentUtil.startActivity(MenuActivity.this, ListDetailActivity.class, bundle, true);
					}else {
						ToastUtil.showCustomToast(MenuActivity.this, body.msg);
					}
				}
			}
			@Override
			public void onFailure(Call<PersonInfo> call, Throwable t) {
				stopProgressDialog();
				ToastUtil.showCustomToast(MenuActivity.this, "获取信息失败");
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every startActivityForResult here uses request code 0 (name auth, recharge, car
		// recharge, login), so a return from any of them reloads the person info, whatever the
		// result code. The onResume that follows then loads nothing more.
		if (requestCode == 0) {
			getPersonInfo();
			resultLoaded = true;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs on each return to the foreground, so profile, balance and flags are
		// fetched again even after plain startActivity launches, unless a returned result has
		// just fetched them. With no token the user goes to login first, and the reload happens
		// through onActivityResult.
		String token =SharedUtil.getString(this, Constant.TOKEN);
		// The flag is cleared only when a token exists, and its value does not change what gets
		// loaded.
		boolean updateFLag = SharedUtil.getBoolean(this, Constant.UPDATE_PHOTO, false);
		if (TextUtils.isEmpty(token)) {
			IntentUtil.startActivityForResult(this, LoginActivity.class, null, true, 0);
		}else {
			if (!resultLoaded) {
				getPersonInfo();
			}
			// Reset after every resume that has a token, so only the single resume following a
			// returned result skips the load.
			resultLoaded = false;
			if (updateFLag) {
				SharedUtil.putBoolean(this, Constant.UPDATE_PHOTO, false);
			}
		}
	}
}
