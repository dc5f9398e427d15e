/*
 * Holds one chat push as an object mapped by Gson: each annotated field takes the JSON key given
 * in SerializedName, while avatarUrl and notificationText use their own names.
 */
package com.talrodor.androidpushnotifications;

import com.google.gson.annotations.SerializedName;

public class PushMessage {
    @SerializedName("msg")
    public String message;
    @SerializedName("sfid")
    public String senderFacebookId;
    @SerializedName("sname")
    public String senderName;
    @SerializedName("dt")
    public String dateTime;
    @SerializedName("senderId")
    public String senderId;
    public String avatarUrl;
    @SerializedName("messageTypeId")
    public String messageTypeId;
    @SerializedName("imageUrl")
    public String imageUrl;
    @SerializedName("picId")
    public String picId;
    @SerializedName("privatePicStatusId")
    public String privatePicStatusId;
    /**
     * Unlike the other fields, this one is an int, so Gson needs a numeric value for it.
     */
    @SerializedName("chatStatusId")
    public int chatStatusId;
    public String notificationText;
    @Override
    public String toString() {
        // Returns name and id separated by a space, for example "n 7".
        return senderName + " " + senderId;
    }
}
