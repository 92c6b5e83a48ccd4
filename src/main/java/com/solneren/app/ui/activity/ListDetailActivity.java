package com.solneren.app.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.ui.fragment.AwardFragment;
import com.solneren.app.ui.fragment.CapitalFragment;
import com.solneren.app.util.StatusBarUtil;

/**
 * 明细详情
 */
public class ListDetailActivity extends BaseActivity implements View.OnClickListener {
	private TextView tvProductDetail;
	private TextView tvUserComment;
	private View viewPro;
	private View viewUser;
	private FragmentManager fragmentManager;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_detail);
		StatusBarUtil.StatusBarLightMode(ListDetailActivity.this);
		StatusBarUtil.setStatusBarColor(this, R.color.white);
		initView();
	}

	private void initView() {
		fragmentManager = getSupportFragmentManager();
		ImageView ivBack = findViewById(R.id.iv_back);
		ivBack.setOnClickListener(this);

		TextView tvTitle = findViewById(R.id.tv_title);
		tvTitle.setText("明细");

		findViewById(R.id.iv_back).setOnClickListener(this);
		tvProductDetail = findViewById(R.id.tv_productDetail);
		tvProductDetail.setOnClickListener(this);
		tvUserComment = findViewById(R.id.tv_userComment);
		tvUserComment.setOnClickListener(this);

		viewPro = findViewById(R.id.view_pro);
		viewUser = findViewById(R.id.view_user);
		// With no extras the first tab opens. "flag" 0 opens the second tab and any other value
		// the first. If extras exist without "flag", Bundle.getInt returns 0, so the second tab
		// opens.
		int flag = 1;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			flag = bundle.getInt("flag");
		}
		if (flag == 0) {
			productComment(1);
		} else {
			productComment(0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.tv_productDetail:
			productComment(0);
			break;
		case R.id.tv_userComment:
			productComment(1);
			break;
		default:
			break;
		}
	}

	/**
	 * Callers pass 0 or 1. 0 underlines the first tab and any other value the second; the same
	 * value then picks the fragment.
	 */
	private void productComment(int flag) {
		if (flag == 0) {
			viewPro.setVisibility(View.VISIBLE);
			viewUser.setVisibility(View.INVISIBLE);
		} else {
			viewPro.setVisibility(View.INVISIBLE);
			viewUser.setVisibility(View.VISIBLE);
		}
		setTabSelection(flag);
	}

	/**
	 * Both tagged fragments are hidden first so at most one is visible, and an index other than 0
	 * or 1 leaves both hidden. A fragment is created only when its tag is not found, so each tab
	 * is added once and later only shown again.
	 */
	private void setTabSelection(int index) {
		// 开启一个Fragment事务
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// These casts hold only while "detail" tags a CapitalFragment and "comment" tags an
		// AwardFragment.
		CapitalFragment currentDetail = (CapitalFragment) fragmentManager
				.findFragmentByTag("detail");
		if (currentDetail != null) {
			fragmentTransaction.hide(currentDetail);
		}
		AwardFragment currentComment = (AwardFragment) fragmentManager.findFragmentByTag("comment");
		if (currentComment != null) {
			fragmentTransaction.hide(currentComment);
		}
		switch (index) {
		case 0:
			CapitalFragment detailFragment = (CapitalFragment) fragmentManager
					.findFragmentByTag("detail");
			if (detailFragment == null) {
				detailFragment = new CapitalFragment();
				fragmentTransaction.add(R.id.fl_detail_container, detailFragment, "detail");
			} else {
				fragmentTransaction.show(detailFragment);
			}
			break;
		case 1:
			AwardFragment commentFragment = (AwardFragment) fragmentManager.findFragmentByTag("comment");
			if (commentFragment == null) {
				commentFragment = new AwardFragment();
				fragmentTransaction.add(R.id.fl_detail_container,commentFragment, "comment");
			} else {
				fragmentTransaction.show(commentFragment);
			}
			break;
		}
		fragmentTransaction.commit();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
		return false;
	}
}
