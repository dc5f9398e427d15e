/*
 * Gson-mapped profile of another user that also carries chat summary fields such as the latest
 * message, unread count and date. Profiles are ordered by their date text: compareTo casts the
 * other object and delegates to compareDates, which parses both dates with parseDate. When either
 * date is missing or malformed the result falls back to 0, so that profile ties with every other
 * one.
 */
package com.talrodor.flamer.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserProfile implements Serializable, Comparable{

	@SerializedName("age")
	public int age;
	@SerializedName("firstName")
	public String firstName;
	@SerializedName("numLiked")
	public String numLiked;
    @SerializedName("likeToMe")
    public int likeToMe;
	@SerializedName("isMatch")
	public int  isMatch;
	@SerializedName("isFavorite")
	public int isFavorite;
	@SerializedName("numGallery")
	public int numGallery;
	@SerializedName("personalStatus")
	public int personalStatus;
	@SerializedName("userId")
	public String userId;
	@SerializedName("img")
	public String img;
	@SerializedName("avatar")
	public String avatar;
	@SerializedName("sexId")
	public String sexId;
	/*
	 * chat status
	 */

	@SerializedName ("chatStatusId")
	public int chatStatusId;


	@SerializedName("requestToMe")
    public boolean requestToMe;
    @SerializedName("meRejected")
    public boolean meRejected;

	@SerializedName("otherUserId")
	public String otherUserId;

	@SerializedName("name")
	public String name;

	@SerializedName("avatarUrl")
	public String avatarUrl;


	/**
	 * The key string keeps the "lastestMessage" spelling, and changing it changes which JSON field
	 * fills this value.
	 */
	@SerializedName("lastestMessage")
	public String lastestMessage;

	/**
	 * Text in the pattern that parseDate expects; it alone decides the sort order.
	 */
	@SerializedName("date")
	public String date;


	@SerializedName("numberMessageNotRead")
	public String numberMessageNotRead;

	@SerializedName("messageTypeId")
	public String messageTypeId;

	@SerializedName("chatTypeId")
	public int chatTypeId;

	@SerializedName("senderIdLastestMessage")
	public int senderIdLastestMessage;
	
	/**
	 * Neither field has a renamed key, and no method in this class reads them.
	 */
	public int reserved1;
	public int reserved2;




    // Compares by the "date" field; unparseable dates compare as equal
    public int compareDates(UserProfile otherUser) {
        // The result stays 0 unless both dates parse; if d1 is one second before d2,
        // Date.compareTo returns a negative value.
        int result =0;

        Date d1  =  parseDate(date);
        Date d2 =  parseDate(otherUser.date);

        if ( d1 != null && d2!=null)
        result =  d1.compareTo(d2);


        return result;
    }

    /**
     * Expects the "yyyy-MM-dd HH:mm:ss" pattern and reads it in the default time zone. Returns
     * null when the text is missing or does not match.
     */
    public Date parseDate( String strDate)
    {
        // A new formatter is built on each call because SimpleDateFormat keeps mutable parse state
        // and is not thread-safe.
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
             // A missing date (null) stays null, as an unparseable one does.
             date = strDate == null ? null : dt.parse(strDate);
        } catch (ParseException e) {
            // The failure is printed, and date stays null, so callers see the same result as for
            // missing text.
            e.printStackTrace();
        }
        return date;
    }

    @Override
    public int compareTo(Object another) {

        // The raw Comparable accepts any Object, so anything other than a UserProfile makes this
        // cast throw ClassCastException.
        UserProfile otherUser =(UserProfile) another;
        return compareDates(otherUser);
    }

    @Override
    public String toString()
    {
        // Debug text; the avatar shown is the "avatar" key, not avatarUrl.
        return "nombre: "+ firstName +" userId: "+userId+ " num images: "+ numGallery+" numLikes: "+ numLiked+" avatar "+avatar;
    }
}
