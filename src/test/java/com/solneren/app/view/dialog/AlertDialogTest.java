/*
 * Checks AlertDialog on a bare Activity: show() builds it with its texts and a hideBtn flag, wires
 * both listeners to flags in clicked, and shows it. With hideBtn 0 the cancel area is visible and
 * each button calls its own listener, then closes the dialog. With 1 the cancel area is gone and
 * the dialog stays up until a button is used.
 */
package com.solneren.app.view.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.inter.CancleClickInter;
import com.solneren.app.inter.OkClickInter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The update dialog the map and settings screens show: texts, the forced form, and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Index 0 records the ok callback and index 1 the cancel one; JUnit makes a new instance per
     * test, so the flags start false each time.
     */
    private final boolean[] clicked = new boolean[2];

    private AlertDialog show(int hideBtn) {
        AlertDialog dialog = new AlertDialog(activity, R.style.MyDialog, "提示", "取消", "立即更新", "有新版本", hideBtn);
        dialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                clicked[0] = true;
            }
        });
        dialog.setCancleListener(new CancleClickInter() {
            @Override
            public void cancle() {
                clicked[1] = true;
            }
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void okButtonClosesAndCallsOk() {
        AlertDialog dialog = show(0);
        assertEquals("有新版本", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_left).getVisibility());
        dialog.findViewById(R.id.tv_right).performClick();
        // The ok click must reach the listener before the dialog closes.
        assertTrue(clicked[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forcedUpdateHidesCancel() {
        AlertDialog dialog = show(1);
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_left).getVisibility());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void cancelButtonCallsCancel() {
        AlertDialog dialog = show(0);
        dialog.findViewById(R.id.tv_left).performClick();
        assertTrue(clicked[1]);
        // Cancel must not also trigger the ok listener.
        assertFalse(clicked[0]);
        assertFalse(dialog.isShowing());
    }
}
