/*
 * Holds a match list reply parsed by Gson. success is a boxed Boolean, and results holds the
 * UserProfile entries.
 */
package com.android.slidingmenu.model;

import com.talrodor.flamer.model.UserProfile;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Server response data model
 *
 */
public class MatchListResponse implements Serializable {
    @SerializedName("success")
    public Boolean success;

    @SerializedName("results")
    public ArrayList<UserProfile> results;
}
