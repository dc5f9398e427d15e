/*
 * Gson-mapped, serializable description of one photo, with a public URL and a local selection
 * flag; its text form joins the name and id with a space.
 */
package com.talrodor.flamer.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PhotoInfo implements Serializable {
	@SerializedName("id")
	public String id;
	@SerializedName("status")
	public String status;
	@SerializedName("imageUrl")
	public String imageUrl;
	@SerializedName("name")
	public String name;
	@SerializedName("isPrivate")
	public String isPrivate;
	/**
	 * This has no renamed key and holds the local checked state.
	 */
	public boolean checked;
	@SerializedName("avatarUrl")
	public String avatarUrl;
	@Override
	public String toString() {
		return name + " " + id;
	}
}
