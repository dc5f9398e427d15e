/*
 * Shows a list of strings, one per row, each in the txtMail view of a newly inflated row_mail
 * layout.
 */
package com.android.slidingmenu.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quimica.android.R;

import java.util.List;

public class MailAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final List<String> mails;

	public MailAdapter(Context context, List<String> mails) {
		super(context, R.layout.row_mail, mails);
		this.context = context;
		this.mails = mails;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not reused; a null entry leaves
		// the layout's default text in place.
		View rowView = inflater.inflate(R.layout.row_mail, parent, false);
		TextView txtMail = (TextView) rowView.findViewById(R.id.txtMail);
		String mail = mails.get(position);
		if (mail != null) {
			txtMail.setText("" + mail);
		}

		return rowView;
	}
}
