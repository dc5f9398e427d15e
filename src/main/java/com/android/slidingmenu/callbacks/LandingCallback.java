/*
 * Declares the two outcomes a landing prompt can report, confirm or dismiss.
 */
package com.android.slidingmenu.callbacks;

public interface LandingCallback {
    
    void onConfirm();
    void onDismiss();
    
}
