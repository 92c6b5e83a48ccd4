/*
 * Callers build it with a theme and the message, optionally set either listener, then show it;
 * showing runs onCreate, which inflates the layout, binds the text, routes both buttons to onClick
 * and widens the window. Either button closes the dialog, and each callback is skipped when its
 * listener is null.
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

/**
 * Confirm dialog: a message with "取消" (left, cancel listener) and "确定" (right, ok listener).
 */
public class DeleteDialog extends Dialog implements View.OnClickListener {
    private Context context;

    private OkClickInter okClickInter;
    private CancleClickInter cancleClickInter;
    private String content;

    public DeleteDialog(Context context, int themeResId, String content) {
        super(context, themeResId);
        this.context = context;
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        View view = View.inflate(context, R.layout.dialog_delete, null);
        setContentView(view);
        ((TextView) view.findViewById(R.id.tv_content)).setText(content);
        // Both buttons share this listener and onClick tells them apart by view id.
        view.findViewById(R.id.tv_left).setOnClickListener(this);
        view.findViewById(R.id.tv_right).setOnClickListener(this);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // For example a 720 px wide screen gives a 576 px wide dialog.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        lp.width = (int) (dm.widthPixels * 0.8);// 窗口的宽度为屏幕的8/10
        window.setAttributes(lp);
        // 设置对话框不能通过点击外部取消
        setCanceledOnTouchOutside(false);
    }

    public void setOkListener(OkClickInter okListener) {
        this.okClickInter = okListener;
    }

    /**
     * Only the left button calls it; closing with the back key cancels the dialog without calling
     * either listener.
     */
    public void setcanCleListener(CancleClickInter cancleListener) {
        this.cancleClickInter = cancleListener;
    }

    @Override
    public void onClick(View v) {
        // As in AlertDialog: the right button dismisses and then calls the ok listener, the left
        // button calls the cancel listener and then dismisses.
        if (v.getId() == R.id.tv_right) {
            // cancel also fires an OnCancelListener if one is set on the dialog.
            this.cancel();
            if (okClickInter != null) {
                okClickInter.ok();
            }
        } else if (v.getId() == R.id.tv_left) {
            if (cancleClickInter != null) {
                cancleClickInter.cancle();
            }
            this.cancel();
        }
    }
}
