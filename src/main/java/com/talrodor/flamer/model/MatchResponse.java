/*
 * Gson-mapped match reply with a success flag, the current like count kept as text, and any new
 * matches.
 */
package com.talrodor.flamer.model;

import com.android.slidingmenu.model.ChatUser;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MatchResponse {

    @SerializedName("success")
    public Boolean success;
    @SerializedName("currentLikes")
    public String currentLikes;
    /**
     * The JSON key is the singular "newMatch", but the field holds a list of chat users.
     */
    @SerializedName("newMatch")
    public ArrayList<ChatUser> newMatches;


}
