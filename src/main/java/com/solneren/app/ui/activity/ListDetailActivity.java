/*
 * Shows a detail screen with two tabs, each backed by its own fragment in one container, and
 * starts on the tab chosen by the launching intent. Tab clicks go through showTab, which swaps the
 * underline indicators and then calls setTabSelection to hide both fragments and add or show the
 * chosen one in a single transaction. The fragment manager, fetched once in initView, is the
 * shared state that keeps each fragment across switches. Both the back icon and the back key
 * finish with the same slide animation.
 */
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
	private TextView tvRechargeDetail;
	private TextView tvAwardDetail;
	private View viewRecharge;
	private View viewAward;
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
		tvRechargeDetail = findViewById(R.id.tv_productDetail);
		tvRechargeDetail.setOnClickListener(this);
		tvAwardDetail = findViewById(R.id.tv_userComment);
		tvAwardDetail.setOnClickListener(this);

		viewRecharge = findViewById(R.id.view_pro);
		viewAward = findViewById(R.id.view_user);
		// Defaults to 1 so that with no extras the first tab opens. Bundle.getInt returns 0 when a
		// non-null bundle lacks "flag", so such a launch opens the second tab instead.
		int flag = 1;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			flag = bundle.getInt("flag");
		}
		// The intent value is inverted against the tab index: flag 0 opens tab 1 (award), and any
		// other value, such as 1 or 5, opens tab 0.
		if (flag == 0) {
			showTab(1);
		} else {
			showTab(0);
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
			showTab(0);
			break;
		case R.id.tv_userComment:
			showTab(1);
			break;
		default:
			break;
		}
	}

	/**
	 * Index 0 marks the recharge tab and any other value marks the award tab. INVISIBLE rather
	 * than GONE keeps each indicator's space in the layout.
	 */
	private void showTab(int flag) {
		if (flag == 0) {
			viewRecharge.setVisibility(View.VISIBLE);
			viewAward.setVisibility(View.INVISIBLE);
		} else {
			viewRecharge.setVisibility(View.INVISIBLE);
			viewAward.setVisibility(View.VISIBLE);
		}
		setTabSelection(flag);
	}

	/**
	 * Fragments are found by the tags "detail" and "comment", so each is created only on its first
	 * selection and only shown afterwards. Hiding both first leaves just the chosen one visible.
	 * An index other than 0 or 1 would hide both and show nothing.
	 */
	private void setTabSelection(int index) {
		// 开启一个Fragment事务
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		CapitalFragment currentDetail = (CapitalFragment) fragmentManager
				.findFragmentByTag("detail");
		if (currentDetail != null) {
			fragmentTransaction.hide(currentDetail);
		}
		AwardFragment currentAward = (AwardFragment) fragmentManager.findFragmentByTag("comment");
		if (currentAward != null) {
			fragmentTransaction.hide(currentAward);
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
			AwardFragment awardFragment = (AwardFragment) fragmentManager.findFragmentByTag("comment");
			if (awardFragment == null) {
				awardFragment = new AwardFragment();
				fragmentTransaction.add(R.id.fl_detail_container,awardFragment, "comment");
			} else {
				fragmentTransaction.show(awardFragment);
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
