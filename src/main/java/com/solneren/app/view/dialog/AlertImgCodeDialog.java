/*
 * Shows a one-button dialog with a title from the constructor, a fixed image from
 * R.mipmap.ad_counter, and a button whose label also comes from the constructor. Unlike
 * AlertDialog, the layout is inflated and configured in the constructor, so its views exist as
 * soon as the object is built. Tapping the button cancels the dialog and then calls the
 * OkClickInter from setOkListener, so that listener has to be set before the tap.
 */
package com.solneren.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.inter.CancleClickInter;
import com.solneren.app.inter.OkClickInter;

/**
 * Description   图片验证码弹窗
 *
 */
public class AlertImgCodeDialog extends Dialog implements View.OnClickListener{
    private Context context;

    private OkClickInter okClickInter;
    private CancleClickInter cancleClickInter;
    private String title;
    private String btnContent;
    public AlertImgCodeDialog(Context context, int themeResId, String title, String btnContent) {
        super(context, themeResId);
        this.context = context;
        this.title=title;
        this.btnContent=btnContent;
        // Because init runs here, setContentView happens before onCreate, and onCreate has nothing
        // left to do.
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The content is already set in the constructor, so this can return views of
     * onebtn_imgcode_dialog, such as imgCode_content, right after construction and before show().
     */
    public View findImageView(@IdRes int id){
        return findViewById(id);
    }

    private void init() {
        View view = View.inflate(context, R.layout.onebtn_imgcode_dialog, null);
        setContentView(view);
        TextView tvTitle=view.findViewById(R.id.imgCode_title);
        tvTitle.setText(title);

        TextView tvRight=view.findViewById(R.id.imgCode_right);
        tvRight.setOnClickListener(this);
        tvRight.setText(btnContent);

        //展示图片
        ImageView ivContent=view.findViewById(R.id.imgCode_content);
        ivContent.setImageResource(R.mipmap.ad_counter);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // A 1080 px wide screen gives an 864 px wide window; the height is left as the window
        // attributes had it.
        lp.width = (int) (dm.widthPixels * 0.8);// 窗口的宽度为屏幕的8/10
        window.setAttributes(lp);
        // 设置对话框不能通过点击外部取消
        setCanceledOnTouchOutside(false);
    }

    public void setOkListener(OkClickInter okListener) {
        this.okClickInter = okListener;
    }
    public void setCancleListener(CancleClickInter cancleListener) {
        this.cancleClickInter = cancleListener;
    }
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.imgCode_right){
            this.cancel();
            okClickInter.ok();
        }
    }


}
