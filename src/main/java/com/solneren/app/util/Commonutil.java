package com.solneren.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solneren.app.R;

import java.io.File;

/**
 * Shared helpers of the screens: the loading dialog, version, APK install and screen sizes.
 */
public class Commonutil {

    /**
     * A loading dialog showing content. Back and touches outside do not close it; the screen
     * dismisses or cancels it when its work ends.
     */
    public static Dialog getDialog(Context context, String content) {
        View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
        ((TextView) v.findViewById(R.id.tv_content)).setText(content);
        LinearLayout layout = v.findViewById(R.id.dialog_view);
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // No dimming or blur behind the dialog.
        loadingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
                | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        return loadingDialog;
    }

    /**
     * Shows the dialog unless the activity is closing (a window of a finishing activity cannot be
     * added) or the dialog is already up.
     */
    public static void startDialog(Activity activity, Dialog dialog) {
        if (dialog != null && !activity.isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * The app's versionName, e.g. "1.0"; "" if it cannot be read.
     */
    public static String getVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Hands the downloaded APK to the system installer as a file:// URI. From Android 7 a file URI
     * leaving the app would throw FileUriExposedException, so the VM policy check is lifted first.
     */
    public static void installApk(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Makes the status bar translucent (Android 4.4 and up), so the screen draws under it. Called
     * before setContentView; the screen pads its header by SystemBarTintManager.getStatusHeight.
     */
    public static void setStatusBackground(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public static int dpToPx(Context context, int dp) {
        return PixelFormat.formatDipToPx(context, dp);
    }

    /**
     * Screen width in pixels.
     */
    public static int getWidth(Context context) {
        return getMetrics(context).widthPixels;
    }

    /**
     * Screen height in pixels.
     */
    public static int getHeight(Context context) {
        return getMetrics(context).heightPixels;
    }

    private static DisplayMetrics getMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
