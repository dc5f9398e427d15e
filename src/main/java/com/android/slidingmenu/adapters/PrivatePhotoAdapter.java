/*
 * Shows a grid of blurred photos that the user picks by tapping. Each call inflates a fresh cell,
 * loads the photo URL through a blur transformation, and colours the cell when its PhotoInfo is
 * checked. A tap toggles checked and keeps selectedIds in step, so callers read the chosen photos
 * from that list.
 */
package com.android.slidingmenu.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.slidingmenu.util.BlurTransformation;
import com.talrodor.flamer.model.PhotoInfo;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.quimica.android.R;

import java.util.ArrayList;

public class PrivatePhotoAdapter extends ArrayAdapter<PhotoInfo>{
	private Context context;
	private ArrayList<PhotoInfo> photos;
	/**
	 * Holds ids in the order they were picked; an id is appended on each tap that turns its photo
	 * from unchecked to checked.
	 */
	public ArrayList<String> selectedIds = new ArrayList<String>();

	public PrivatePhotoAdapter(Context context, ArrayList<PhotoInfo> photos) {
		super(context, R.layout.row_item_grid_private_photos, photos);
		this.context = context;
		this.photos = photos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.row_item_grid_private_photos, parent, false);
		final RelativeLayout containerDifused = (RelativeLayout) rowView.findViewById(R.id.containerDifused);
		final ImageView imageView = (ImageView) rowView.findViewById(R.id.privatePhoto);
		final PhotoInfo photo = photos.get(position);
		
		/**
		 * Ponermos la foto
		 */
		if (photo != null) {
			String foto = photo.imageUrl;
			// Blur radius 25 is applied to the loaded bitmap; both callbacks do nothing.
			Picasso.with(context).load(foto).placeholder(R.drawable.no_foto).transform(new BlurTransformation(context, 25)).into(imageView, new Callback() {
				
				@Override
				public void onError() {
					
				}
				
				@Override
				public void onSuccess() {
					
				}
			});
			// A cell drawn again keeps the highlight of a photo already chosen.
			if (photo.checked) {
				containerDifused.setBackgroundColor(Color.parseColor("#4AAFC8"));
			}
		}
		
		containerDifused.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selection lives on the PhotoInfo object, so it survives cells being redrawn.
				// Trace: a tap on unchecked photo "7" sets checked and appends "7"; a second tap
				// clears checked and removes "7".
				if(photo.checked){
					containerDifused.setBackgroundColor(Color.parseColor("#00000b"));
					containerDifused.setAlpha(0.7f);
					photo.checked = false;
					
					// The contains check keeps indexOf from returning -1, since remove(-1) would
					// throw IndexOutOfBoundsException.
					if(selectedIds.contains(photo.id)){
						selectedIds.remove(selectedIds.indexOf(photo.id));
					}
				} else {
					containerDifused.setBackgroundColor(Color.parseColor("#4AAFC8"));
					photo.checked = true;
					
					selectedIds.add(photo.id);
				}
				
			}
		});

		return rowView;
	}
}
