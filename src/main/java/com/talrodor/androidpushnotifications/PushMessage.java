package com.talrodor.androidpushnotifications;

import com.google.a.a.c_2;

/**
 * Fields are mapped to the push keys named in the annotations. avatarUrl and notificationText have
 * no key.
 */
public class PushMessage {
    @c_2(a="msg")
    public String message;
    @c_2(a="sfid")
    public String senderFacebookId;
    @c_2(a="sname")
    public String senderName;
    @c_2(a="dt")
    public String dateTime;
    @c_2(a="senderId")
    public String senderId;
    public String avatarUrl;
    @c_2(a="messageTypeId")
    public String messageTypeId;
    @c_2(a="imageUrl")
    public String imageUrl;
    @c_2(a="picId")
    public String picId;
    @c_2(a="privatePicStatusId")
    public String privatePicStatusId;
    /**
     * chatStatusId is an int here, while GcmService reads it as a string.
     */
    @c_2(a="chatStatusId")
    public int chatStatusId;
    public String notificationText;
    @Override
    public String toString() {
        return senderName + " " + senderId;
    }
}
