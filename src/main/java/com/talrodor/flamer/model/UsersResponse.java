/*
 * Gson-mapped reply carrying a list of user profiles together with two error codes, the account
 * type and a like count kept as text. Its text form reports both error values and the list size.
 */
package com.talrodor.flamer.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UsersResponse {

    @SerializedName("errFlag")
    public int errFlag;
    @SerializedName("errorNum")
    public int errorNum;
    @SerializedName("success")
    public Boolean success;
    @SerializedName("accountTypeID")
    public String accountTypeId;
    @SerializedName("currentLikes")
    public String currentLikes;
    @SerializedName("usersProfiles")
    public ArrayList<UserProfile> usersProfiles;


    @Override
    public String toString()
    {
        // Requires usersProfiles to be non-null, since size() is called on it.
        return "error num : "+errorNum+" errorFlag: "+errFlag+" size matches: "+usersProfiles.size();

    }
}
