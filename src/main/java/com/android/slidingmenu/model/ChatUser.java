/*
 * Holds one chat user parsed by Gson. Annotated fields take the named JSON keys, while
 * chatStatusId has no annotation and uses its field name. toString prints each field next to its
 * JSON key.
 */
package com.android.slidingmenu.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Model for chat user
 *
 */
public class ChatUser implements Serializable {

    @SerializedName("idUser")
    public String userId;

    @SerializedName("username")
    public String username;

    @SerializedName("date_birthday")
    public String birthday;

    @SerializedName("picture")
    public String picture;

    public int chatStatusId;

    @Override
    public String toString() {
        return "idUser: " + userId + " username: " + username + " date_birthday: " + birthday + " picture: " + picture + " chatStatusId " + chatStatusId;
    }
}
