/*
 * Gson-mapped, serializable reply listing a user's photos in separate profile and gallery lists,
 * along with account data and a like count kept as text.
 */
package com.talrodor.flamer.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PhotosResponse implements Serializable{
	@SerializedName("errorNum")
	public int errorNum;
	@SerializedName("success")
	public Boolean success;
	@SerializedName("currentLikes")
	public String currentLikes;
	@SerializedName("accountTypeID")
	public String accountTypeId;
	@SerializedName("descriptionOptions")
	public String descriptionOptions;
	/**
	 * Filled from the short "pimgs" key, while gallery photos come from "gimgs".
	 */
	@SerializedName("pimgs")
	public ArrayList<PhotoInfo> profileImages;
	@SerializedName("gimgs")
	public ArrayList<PhotoInfo> galleryImages;

}
