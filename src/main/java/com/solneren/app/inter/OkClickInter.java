package com.solneren.app.inter;

/**
 * Called by the app's dialogs when their confirm button is tapped.
 */
public interface OkClickInter {

    void ok();
}
