package com.solneren.app.inter;

/**
 * Called by the app's dialogs when their cancel button is tapped.
 */
public interface CancleClickInter {

    void cancle();
}
