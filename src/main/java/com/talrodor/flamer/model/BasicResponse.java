/*
 * Gson-mapped reply that carries an error number and a success flag read from JSON.
 */
package com.talrodor.flamer.model;

import com.google.gson.annotations.SerializedName;

public class BasicResponse {
	@SerializedName("errorNum")
	public int errorNum;
	@SerializedName("success")
	public Boolean success;
}
