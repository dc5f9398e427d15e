/*
 * Gson-mapped reply that holds only a success flag, boxed so it stays null when the key is absent.
 */
package com.talrodor.flamer.model;

import com.google.gson.annotations.SerializedName;

public class SuccessResponse {
    @SerializedName("success")
    public Boolean success;
}
