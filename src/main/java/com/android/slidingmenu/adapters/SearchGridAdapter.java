/*
 * Supplies a photo grid whose first cell is a plus tile, followed by the given photos in reverse
 * order. The constructor copies the list and getView reuses cells through SearchViewHolder. Each
 * avatar URL is loaded centre-cropped with a progress wheel until Picasso reports back, and
 * private photos get a lock icon.
 */
package com.android.slidingmenu.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.slidingmenu.util.ViewUtils;
import com.talrodor.flamer.model.PhotoInfo;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.quimica.android.R;

import java.util.ArrayList;

/**
 * Adaptador para el grid de busqueda de fotos
 */
public class SearchGridAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Holds its own list, so adding to or removing from the caller's list after construction does
	 * not reach the grid.
	 */
	public ArrayList<PhotoInfo> photos;
	private LayoutInflater inflater;
	private Typeface typeface;

	public SearchGridAdapter(ArrayList<PhotoInfo> photos, Context context) {
		this.photos = new ArrayList<PhotoInfo>();

		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Light.ttf");
		this.photos.clear();

		// Copies back to front, then puts the placeholder at index 0: an input of [a, b, c]
		// becomes [placeholder, c, b, a], so position 0 is the plus tile.
		for (int i = photos.size() - 1; i >= 0; i--) {
			this.photos.add(photos.get(i));
		}
		this.photos.add(0, this.createPlaceholderPhoto());
	}

	/**
	 * imageUrl "BAJAR" marks the placeholder, which getView draws as the plus icon and
	 * ProfileFragment2 tests on a tap. Every other photo needs a non-null imageUrl and avatarUrl,
	 * because getView dereferences both.
	 */
	private PhotoInfo createPlaceholderPhoto() {
		PhotoInfo photo = new PhotoInfo();
		photo.imageUrl = "BAJAR";
		photo.id = "0";

		return photo;
	}

	public PhotoInfo getPhoto(int index) {
		return photos.get(index);
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		return getPhoto(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the item's hashCode rather than its position.
		return photos.get(position).hashCode();
	}

	public class SearchViewHolder {
		public ProgressWheel progressView;
		public ImageView photoView;
		public TextView titleView;
		public ImageView lockView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchViewHolder holder;
		if (convertView == null) {
			// The holder caches the child views so recycled cells skip findViewById.
			convertView = inflater.inflate(R.layout.search_gridview_adapter, null);

			holder = new SearchViewHolder();

			holder.photoView = (ImageView) convertView.findViewById(R.id.search_profile_foto);
			holder.lockView = (ImageView) convertView.findViewById(R.id.imgLock);
			holder.titleView = (TextView) convertView.findViewById(R.id.textView2);
			holder.progressView = (ProgressWheel) convertView.findViewById(R.id.progressBarLoadImage);

			holder.titleView.setTypeface(typeface);

			convertView.setTag(holder);
		} else {
			holder = (SearchViewHolder) convertView.getTag();
		}

		// Reset first because a recycled cell may still show the lock or title from an earlier
		// photo.
		ViewUtils.hide(holder.lockView);
		ViewUtils.hide(holder.titleView);

		PhotoInfo photo = photos.get(position);

		// The placeholder shows the plus drawable with no network load and hides the progress
		// wheel.
		if (photo.imageUrl.equals("BAJAR")) {
			holder.photoView.setImageResource(R.drawable.lh_ic_plus_icon);
			ViewUtils.hide(holder.titleView);
			ViewUtils.hide(holder.progressView);

		} else {
			String avatarUrl = photo.avatarUrl;

			// An empty avatarUrl draws no_foto at 150×150 without the wheel. A URL is loaded at
			// 300×300 and the wheel stays visible until the success or error callback hides it.
			if (avatarUrl.isEmpty()) {
				Picasso.with(context).load(R.drawable.no_foto).resize(150, 150).centerCrop().into(holder.photoView);
			} else {
				ViewUtils.show(holder.progressView);
				// A final copy of holder lets the anonymous callback reach the wheel.
				final SearchViewHolder holder2 = holder;
				Picasso.with(context).load(avatarUrl).error(R.drawable.no_foto).resize(300, 300).centerCrop().into(holder.photoView, new Callback() {

					@Override
					public void onError() {
						ViewUtils.hide(holder2.progressView);
					}

					@Override
					public void onSuccess() {
						ViewUtils.hide(holder2.progressView);
					}
				});
			}

		}

		/**
		 * Si la foto es privada
		 */
		if (photo.isPrivate != null && photo.isPrivate.equals("1")) {
			// Only isPrivate "1" shows the lock. The hide above covers every other value,
			// including null.
			ViewUtils.show(holder.lockView);
		}

		return convertView;
	}

}
