/*
 * Callers build it with a theme and the three texts, optionally set the ok listener, then show it;
 * showing runs onCreate, which inflates the layout, binds the texts and the button, and widens the
 * window. The dialog closes only through the button or the back key.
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
import com.solneren.app.inter.OkClickInter;

/**
 * One-button dialog: a title, a message and a single button. Its text is stored by the
 * constructor and bound to the layout in onCreate.
 */
public class AlertOneBtnDialog extends Dialog implements View.OnClickListener {
    private Context context;

    private OkClickInter okClickInter;
    private String title;
    private String content;
    private String btnText;

    public AlertOneBtnDialog(Context context, int themeResId, String title, String content, String btnText) {
        super(context, themeResId);
        this.context = context;
        this.title = title;
        this.content = content;
        this.btnText = btnText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // Inflated without a parent, so the root's layout size is not applied; the width comes
        // from the window below.
        View view = View.inflate(context, R.layout.dialog_one_btn, null);
        setContentView(view);
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
        ((TextView) view.findViewById(R.id.tv_content)).setText(content);
        TextView tvOk = view.findViewById(R.id.tv_ok);
        tvOk.setText(btnText);
        tvOk.setOnClickListener(this);

        Window window = getWindow();
        // For example a 1080 px wide screen gives an 864 px wide dialog.
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        lp.width = (int) (dm.widthPixels * 0.8);// 窗口的宽度为屏幕的8/10
        window.setAttributes(lp);
        // 设置对话框不能通过点击外部取消
        setCanceledOnTouchOutside(false);
    }

    /**
     * Read at click time, so it can be set before or after show; only the button calls it, not the
     * back key.
     */
    public void setOkListener(OkClickInter okListener) {
        this.okClickInter = okListener;
    }

    @Override
    public void onClick(View v) {
        // The button dismisses first and then calls the ok listener, if one was set.
        if (v.getId() == R.id.tv_ok) {
            // cancel also fires an OnCancelListener if one is set on the dialog.
            this.cancel();
            if (okClickInter != null) {
                okClickInter.ok();
            }
        }
    }
}
