/*
 * Lists report reasons from ReportReasonItem items. Each call inflates a new row_report view, sets
 * the app font on its text, then fills in the label and the iconResId icon.
 */
package com.android.slidingmenu.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.slidingmenu.model.ReportReasonItem;
import com.android.slidingmenu.util.FontUtils;
import com.quimica.android.R;

import java.util.ArrayList;

public class ReportAdapter extends ArrayAdapter<ReportReasonItem>{
	private ArrayList<com.android.slidingmenu.model.ReportReasonItem> reasons;
	private Context context;

	public ReportAdapter(Context context, ArrayList<ReportReasonItem> reasons) {
		super(context, R.layout.row_report, reasons);
		this.context = context;
		this.reasons = reasons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.row_report, parent, false);
		TextView txtReason = (TextView) rowView.findViewById(R.id.txtReason);
		ImageView imgReason = (ImageView) rowView.findViewById(R.id.imgReason);
		
		// The font is applied before the null check, so a null entry still gets a row in the app
		// font with the layout's default text and image.
		txtReason.setTypeface(FontUtils.getTypeface(context));
		
		ReportReasonItem reason = reasons.get(position);
		
		if(reason != null){			
			// Concatenating "" prints a null label as "null" instead of clearing the text.
			txtReason.setText(reason.label + "");
			imgReason.setImageResource(reason.iconResId);
		}

		return rowView;
	}

	
}
