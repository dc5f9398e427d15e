/*
 * Holds a home screen server reply parsed by Gson, mapping each annotated JSON key onto a field.
 * success is a boxed Boolean and stays null when the key is absent. The primitive fields default
 * to 0 or false.
 */
package com.android.slidingmenu.model;

import com.talrodor.androidpushnotifications.PushMessage;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Server response data model
 *
 */
public class HomeResponse implements Serializable {
    @SerializedName("success")
    public Boolean success;

    @SerializedName("results")
    public ArrayList<PushMessage> results;

    @SerializedName("age")
    public int age;

    @SerializedName("city")
    public String city;

    @SerializedName("numPrivatePics")
    public int privatePicCount;

    @SerializedName("numChatRequests")
    public int chatRequestCount;

    @SerializedName("chatStatusId")
    public int chatStatusId;

    @SerializedName("requestToMe")
    public boolean requestToMe;
}
