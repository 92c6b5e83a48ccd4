package com.solneren.app.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solneren.app.R;

/**
 * Opens a screen with optional extras. With anim the new screen slides in from the right
 * (push_left_in/push_left_out), the reverse of the push_right_in/push_right_out used when screens
 * close.
 */
public class IntentUtil {

    public static void startActivity(Activity activity, Class<?> cls, Bundle bundle, boolean anim) {
        activity.startActivity(getIntent(activity, cls, bundle));
        if (anim) {
            activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    public static void startActivityForResult(Activity activity, Class<?> cls, Bundle bundle, boolean anim, int requestCode) {
        activity.startActivityForResult(getIntent(activity, cls, bundle), requestCode);
        if (anim) {
            activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    private static Intent getIntent(Activity activity, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(activity, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        return intent;
    }
}
