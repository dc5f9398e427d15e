package com.android.slidingmenu.adapters2;

/**
 * One place the maps host predicts for what the user typed: its description ("Getafe, Madrid,
 * España") and the place id that geocodes it.
 */
public class CityPrediction {

	private final String description;
	private final String placeId;

	public CityPrediction(String description, String placeId) {
		this.description = description;
		this.placeId = placeId;
	}

	public String getDescription() {
		return description;
	}

	public String getPlaceId() {
		return placeId;
	}
}
