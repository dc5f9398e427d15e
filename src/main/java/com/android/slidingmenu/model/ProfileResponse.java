/*
 * Holds a profile reply parsed by Gson. Here age is a String, and the JSON key
 * "descriptionOptions" fills description. isFavorite and isMatch arrive as ints. pimgs and gimgs
 * become two separate PhotoInfo lists.
 */
package com.android.slidingmenu.model;

import com.talrodor.flamer.model.PhotoInfo;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Server response data model
 *
 */
public class ProfileResponse implements Serializable {
    @SerializedName("success")
    public Boolean success;

    @SerializedName("name")
    public String name;

    @SerializedName("age")
    public String age;

    @SerializedName("city")
    public String city;

    @SerializedName("personalStatus")
    public String personalStatus;

    @SerializedName("descriptionOptions")
    public String description;

    @SerializedName("pimgs")
    public ArrayList<PhotoInfo> personalImages;

    @SerializedName("gimgs")
    public ArrayList<PhotoInfo> galleryImages;

    @SerializedName("isFavorite")
    public int favorite;

    @SerializedName("isMatch")
    public int match;

    @SerializedName("chatStatusId")
    public int chatStatusId;
}
