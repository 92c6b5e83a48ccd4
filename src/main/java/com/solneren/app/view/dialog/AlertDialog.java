/*
 * Shows a confirmation dialog with a title, a message and a left and right button; all four texts
 * come from the constructor and are put onto the inflated alert_dialog layout by init when
 * onCreate runs. A right-button tap ends in the OkClickInter from setOkListener, and a left-button
 * tap ends in the CancleClickInter from setCancleListener. onClick calls both listeners without a
 * null check, so each one must be set before its button can be tapped.
 */
package com.solneren.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.inter.CancleClickInter;
import com.solneren.app.inter.OkClickInter;

public class AlertDialog extends Dialog implements View.OnClickListener{
    private Context context;

    private OkClickInter okClickInter;
    private CancleClickInter cancleClickInter;
    private String title;
    private String leftText;
    private String rightText;
    private String content;
    /**
     * Only the seven-argument constructor sets this. A value of 1 makes init hide the left
     * button's container; any other value, including the default 0, shows both buttons.
     */
    private int hideBtn;
    public AlertDialog(Context context) {
        super(context);
        this.context=context;
    }

    public AlertDialog(Context context, int themeResId, String title, String leftTxt, String rightTxt, String content) {
        super(context, themeResId);
        this.context = context;
        this.title=title;
        this.leftText=leftTxt;
        this.rightText=rightTxt;
        this.content=content;
    }
    public AlertDialog(Context context, int themeResId, String title, String leftTxt, String rightTxt, String content,int hideBtn) {
        super(context, themeResId);
        this.context = context;
        this.title=title;
        this.leftText=leftTxt;
        this.rightText=rightTxt;
        this.content=content;
        this.hideBtn=hideBtn;
    }

    protected AlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are built here rather than in a constructor, so the texts and hideBtn stored by
        // the constructor are applied when the dialog is first created, on its first show() or
        // create().
        init();
    }
    private void init() {
        View view = View.inflate(context, R.layout.alert_dialog, null);
        setContentView(view);
        TextView tvLeft=view.findViewById(R.id.tv_left);
        tvLeft.setOnClickListener(this);
        tvLeft.setText(leftText);
        TextView tvRight=view.findViewById(R.id.tv_right);
        tvRight.setOnClickListener(this);
        tvRight.setText(rightText);
        TextView tvTitle=view.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        TextView tvContent=view.findViewById(R.id.tv_content);
        tvContent.setText(content);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // 设置窗口大小
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Only the width is overridden: a 1080 px wide screen gives an 864 px wide dialog, and the
        // height keeps whatever the window attributes already held.
        lp.width = (int) (dm.widthPixels * 0.8);// 窗口的宽度为屏幕的8/10
        window.setAttributes(lp);
        // 设置对话框不能通过点击外部取消
        setCanceledOnTouchOutside(false);

        if(hideBtn==1){
            view.findViewById(R.id.ll_left).setVisibility(View.GONE);
            // Only the right button remains, and it gets the white_bg_shape background.
            tvRight.setBackgroundResource(R.drawable.white_bg_shape);
        }
    }

    public void setOkListener(OkClickInter okListener) {
        this.okClickInter = okListener;
    }
    public void setCancleListener(CancleClickInter cancleListener) {
        this.cancleClickInter = cancleListener;
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.tv_right){
            // The dialog is cancelled before ok() runs, whereas the left branch calls cancle()
            // first and cancels afterwards; cancel() also fires any OnCancelListener given to the
            // protected constructor.
            this.cancel();
            okClickInter.ok();

        }else if(v.getId()==R.id.tv_left){
            cancleClickInter.cancle();
            this.cancel();
        }
    }
}
