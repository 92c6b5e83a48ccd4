package com.solneren.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solneren.app.R;

/**
 * Download progress dialog: a horizontal bar and the percentage done.
 */
public class ProgressBarDialog extends Dialog {
    private Context context;
    private ProgressBar progressBar;
    private TextView tvPercent;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public ProgressBarDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        View view = View.inflate(context, R.layout.dialog_progress_bar, null);
        setContentView(view);
        progressBar = view.findViewById(R.id.pb_progress);
        tvPercent = view.findViewById(R.id.tv_percent);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        lp.width = (int) (dm.widthPixels * 0.8);// 窗口的宽度为屏幕的8/10
        window.setAttributes(lp);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Shows progress bytes out of total. Callers report from the download thread, so the views
     * are updated on the main thread. A total of 0 or less (length unknown) leaves the bar as it is.
     */
    public void setProgressBar(final int total, final int progress) {
        if (total <= 0) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressBar == null) {
                    return;
                }
                progressBar.setMax(total);
                progressBar.setProgress(progress);
                tvPercent.setText((int) (progress * 100L / total) + "%");
            }
        });
    }
}
