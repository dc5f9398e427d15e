package com.android.slidingmenu.model;

/**
 * A reason offered in the report and delete-account lists: its id as the server knows it, its
 * icon and its label.
 */
public class ReportReasonItem {

	public int id;
	public int iconResId;
	public String label;

	public ReportReasonItem(int id, int iconResId, String label) {
		this.id = id;
		this.iconResId = iconResId;
		this.label = label;
	}
}
