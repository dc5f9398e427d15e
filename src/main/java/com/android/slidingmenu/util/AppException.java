/*
 * Checked exception that carries a BillingResult. Every constructor ends in the two-argument one,
 * which takes the exception message from the result and keeps the optional cause.
 */
package com.android.slidingmenu.util;

public class AppException extends Exception {
		
    BillingResult error = null;

    public AppException(int errorCode, String message) {
        this(new BillingResult(errorCode, message));
    }
    
    public AppException(int errorCode, String message, Exception ex) {
        this(new BillingResult(errorCode, message), ex);
    }
    
    public AppException(BillingResult error) {
        this(error, null);
    }
    
    public AppException(BillingResult error, Exception ex) {
        super(error.getMessage(), ex);
        this.error = error;
    }

    public BillingResult getError() {
        return this.error;
    }
}
