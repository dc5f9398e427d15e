/*
 * Lists chat options from IntStringPair items, each row showing the pair's label in the app font
 * beside an icon. Each call inflates a fresh row_option_chat view and ignores convertView.
 */
package com.android.slidingmenu.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.slidingmenu.model.IntStringPair;
import com.android.slidingmenu.util.FontUtils;
import com.quimica.android.R;

import java.util.ArrayList;

public class OptionChatAdapter extends ArrayAdapter<IntStringPair> {
	private ArrayList<com.android.slidingmenu.model.IntStringPair> options;
	private Context context;

	public OptionChatAdapter(Context context, ArrayList<IntStringPair> options) {
		super(context, R.layout.row_option_chat, options);
		this.context = context;
		this.options = options;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.row_option_chat, parent, false);
		TextView txtReason = (TextView) rowView.findViewById(R.id.txtReason);
		ImageView imgReason = (ImageView) rowView.findViewById(R.id.imgReason);

		IntStringPair reason = options.get(position);

		if (reason != null) {
			// The pair's index goes straight to setImageResource, so it has to hold a drawable
			// resource id rather than a list position. A null entry leaves the row as inflated.
			imgReason.setImageResource(reason.index);
			txtReason.setText("" + reason.label);
			txtReason.setTypeface(FontUtils.getTypeface(context));
		}

		return rowView;
	}

}
