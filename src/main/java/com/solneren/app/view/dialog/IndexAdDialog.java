/*
 * Shows a pop-up ad carousel. init turns each AdvanceAdDataInfo's file_path into an image URL for
 * an ImageCycleView, animates and sizes the window, and wires up the close view and the image
 * view. Tapping a carousel image opens HtmlFiveActivity with that entry's words and link. Tapping
 * roundRectImageView cancels the dialog and notifies the optional OkClickInter, and the close view
 * only cancels. init runs in onCreate and iterates ad_data, so the dialog has to be built with the
 * constructor that takes the list.
 */
package com.solneren.app.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.solneren.app.R;
import com.solneren.app.bean.AdvanceAdDataInfo;
import com.solneren.app.inter.OkClickInter;
import com.solneren.app.ui.activity.HtmlFiveActivity;
import com.solneren.app.util.IntentUtil;
import com.solneren.app.weight.ImageCycleView;

import java.util.ArrayList;
import java.util.List;

public class IndexAdDialog extends Dialog implements View.OnClickListener{
    private Context context;

    private OkClickInter okClickInter;
    private ImageCycleView mAdView;
    /**
     * The click callback looks entries up by carousel position, which relies on mImageUrl being
     * built from this list in the same order.
     */
    private List<AdvanceAdDataInfo> ad_data;
    public IndexAdDialog(Context context) {
        super(context);
        this.context=context;
    }

    public IndexAdDialog(Context context, int themeResId,List<AdvanceAdDataInfo> ad_data) {
        super(context, themeResId);
        this.context = context;
        this.ad_data=ad_data;
    }

    protected IndexAdDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }


    private void init() {
        View view = View.inflate(context, R.layout.ad_alert_dialog, null);
        setContentView(view);

        //轮播数据
        ArrayList<String> mImageUrl=new ArrayList<>();
        for (AdvanceAdDataInfo data:ad_data){
            mImageUrl.add(data.file_path);
        }

        mAdView = view.findViewById(R.id.ad_view);
        // The listener is an instance field, so its initializer has run before any constructor
        // body, and it is non-null when passed here.
        mAdView.setImageResources(mImageUrl, mAdCycleViewListener);

        Window window = getWindow();
        //设置动画
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams lp = window.getAttributes();
        // 设置窗口大小
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        lp.width = (int) (dm.widthPixels * 0.85);// 窗口的宽度为屏幕的85/100
        // The height is also based on screen width: a 1080 px wide screen gives a window 918 px
        // wide and 1080 px tall.
        lp.height = (int) (dm.widthPixels * 1.00);
        window.setAttributes(lp);
        // 设置对话框不能通过点击外部取消
        setCanceledOnTouchOutside(false);

        view.findViewById(R.id.iv_adClose).setOnClickListener(this);
        view.findViewById(R.id.roundRectImageView).setOnClickListener(this);

    }

    public void setOkListener(OkClickInter okListener) {
        this.okClickInter = okListener;
    }

    @Override
    public void onClick(View v) {
        // The close button only dismisses. Tapping the image view dismisses and then calls the ok
        // listener, if one was set.
        if(v.getId()==R.id.iv_adClose)
        {
            this.cancel();
        }
        else if(v.getId()==R.id.roundRectImageView)
        {
            this.cancel();
            if (this.okClickInter != null) this.okClickInter.ok();
        }
    }

    //轮播图回调监听
    private ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {
        @Override
        public void onImageClick(int position, View imageView) {
            Bundle bundle = new Bundle();
            AdvanceAdDataInfo adDataInfo = ad_data.get(position);
            // Entries whose link is null or empty are not clickable, and the tap is ignored.
            if (adDataInfo.link == null || adDataInfo.link.equals(""))
                return;
            bundle.putString("title",adDataInfo.words);
            bundle.putString("url",adDataInfo.link);
            // The context given to the constructor must be an Activity, because it is cast here to
            // start the page.
            IntentUtil.startActivity((Activity)context, HtmlFiveActivity.class,bundle,true);
        }
    };
}
