/*
 * Renders chat list rows, one UserProfile each, and opens a small profile dialog from a row's
 * avatar. getView reuses rows through FriendViewHolder and first restores the views the notice
 * style changes. It then draws either a notice row (userId "-1") or a regular conversation with
 * decoded last message, elapsed time and unread counter. notifyDataSetChanged sorts the list
 * shared with the base adapter, so positions follow that order. The dialog buttons rewrite fields
 * on the friend before handing it to ChatFragment or ProfileFragment.
 */
package com.android.slidingmenu.adapters;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.fragments.ProfileFragment;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.TimeUtils;
import com.android.slidingmenu.util.ViewUtils;
import com.talrodor.androidpushnotifications.ChatFragment;
import com.talrodor.flamer.model.UserProfile;
import com.talrodor.flamer.utility.CircleTransformation;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.quimica.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;

public class FriendsAdapter extends ArrayAdapter<UserProfile> {
	public MainActivity activity;
	public List<UserProfile> friends;
	public String currentUserId = "";

	private class FriendViewHolder {
		public TextView nameView;
		public ImageView avatarView;
		public TextView messageView;
		public TextView dateView;
		public TextView countView;
		public RelativeLayout containerView;
	}

	public FriendsAdapter(MainActivity activity, List<UserProfile> friends) {
		super(activity, R.layout.row_friends, friends);
		this.activity = activity;
		this.friends = friends;

		// Without a stored "my_user_id" the field stays empty instead of null, so the
		// equalsIgnoreCase call on it in getView can always run.
		this.currentUserId = Preferences.containsKey("my_user_id", this.activity) ? Preferences.getString("my_user_id", this.activity) : "";
	}

	public void showProfileDialog(final UserProfile friend) {
		final Dialog customDialog = new Dialog(this.activity);

		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		customDialog.setContentView(R.layout.custom_dialog_friend);

		final ProgressBar progressBar = (ProgressBar) customDialog.findViewById(R.id.progressBarFriend);

		TextView title = (TextView) customDialog.findViewById(R.id.name_site);
		title.setText(friend.name + "");
		title.setTypeface(FontUtils.getTypeface(this.activity));

		ImageView imageSite = (ImageView) customDialog.findViewById(R.id.image_site);

		Picasso.with(this.activity).load(friend.avatarUrl).placeholder(R.drawable.no_foto).into(imageSite, new Callback() {

			@Override
			public void onSuccess() {
				ViewUtils.hide(progressBar);
			}

			@Override
			public void onError() {
				ViewUtils.hide(progressBar);
			}
		});

		ImageView btnOpenChat = (ImageView) customDialog.findViewById(R.id.email);
		btnOpenChat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				customDialog.dismiss();
				// userId, firstName and avatar are filled from otherUserId, name and avatarUrl
				// before the profile is passed on; this changes the list item itself, not a copy.
				friend.userId = friend.otherUserId;
				friend.firstName = friend.name;
				friend.avatar = friend.avatarUrl;
				final ChatFragment chat = new ChatFragment(activity, friend);
				chat.show(activity.fragmentManager, "ChatActivity.TAG");
			}
		});

		ImageView btnViewProfile = (ImageView) customDialog.findViewById(R.id.call);
		btnViewProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// For otherUserId "1" or "2" no profile opens: a modal with message_no_profile is
				// shown and the dialog stays open.
				if (!friend.otherUserId.equals("1") && !friend.otherUserId.equals("2")) {
					customDialog.dismiss();
					friend.userId = friend.otherUserId;
					friend.firstName = friend.name;
					friend.avatar = friend.avatarUrl;
					final ProfileFragment profile = new ProfileFragment(activity, friend, 4);
					profile.show(activity.fragmentManager, "DetailProfileFragment.TAG");
				} else {
					AppHelper.showModalDialog(activity, "", activity.getResources().getString(R.string.message_no_profile));
				}
			}
		});

		customDialog.show();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FriendViewHolder holder;
		if (convertView == null) {
			holder = new FriendViewHolder();

			LayoutInflater inflater = LayoutInflater.from(this.activity);
			convertView = inflater.inflate(R.layout.row_friends, parent, false);

			holder.nameView = (TextView) convertView.findViewById(R.id.txtNameUser);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.imgUser);
			holder.messageView = (TextView) convertView.findViewById(R.id.txtMessage);
			holder.dateView = (TextView) convertView.findViewById(R.id.txtDate);
			holder.countView = (TextView) convertView.findViewById(R.id.txtNumMessages);
			holder.containerView = (RelativeLayout) convertView.findViewById(R.id.containerRowChat);

			holder.nameView.setTypeface(FontUtils.getTypeface(this.activity));
			holder.messageView.setTypeface(FontUtils.getTypeface(this.activity));
			holder.dateView.setTypeface(FontUtils.getTypeface(this.activity));

			convertView.setTag(holder);
		} else {
			holder = (FriendViewHolder) convertView.getTag();
		}

		final UserProfile friend = friends.get(position);

		/**
		 * Vamos a volver normales las views que cambiamos
		 */
		ViewUtils.show(holder.dateView);
		ViewUtils.show(holder.nameView);
		// Single-line mode is restored because the notice style turns it off, and a recycled row
		// can carry that into a regular conversation.
		holder.messageView.setSingleLine(true);

		if (friend != null) {
			// userId "-1" marks a notice row: purple background, name, date and counter hidden,
			// and the full message in large bold white text over several lines.
			if (friend.userId != null && friend.userId.equals("-1")) {

				holder.containerView.setBackgroundColor(Color.parseColor("#27104B"));

				ViewUtils.hide(holder.dateView);
				ViewUtils.hide(holder.nameView);
				holder.messageView.setTextSize(18f);
				holder.messageView.setTextColor(Color.WHITE);
				ViewUtils.hide(holder.countView);
				holder.messageView.setTypeface(FontUtils.getTypeface(activity), Typeface.BOLD);

				holder.messageView.setText(friend.lastestMessage);
				holder.messageView.setSingleLine(false);

				/**
				 * Ponemos el avatar
				 */
				if (friend.reserved1 == 3) {
					// Reached only when reserved1 is 3: the URL is loaded as a circle with no_foto
					// as placeholder and on error. Any other reserved1 value uses reserved2 as a
					// drawable resource id.
					if (friend.avatarUrl != null && friend.avatarUrl.length() > 0) {
						Picasso.with(activity).load(friend.avatarUrl).placeholder(R.drawable.no_foto).error(R.drawable.no_foto).transform(new CircleTransformation()).into(holder.avatarView);
					} else {
						Picasso.with(activity).load(R.drawable.no_foto).transform(new CircleTransformation()).into(holder.avatarView);
					}
				} else {
					holder.avatarView.setImageResource(friend.reserved2);
				}
			} else {
				// setBackground exists only from API 16 (Jelly Bean), so older devices clear the
				// background through setBackgroundDrawable; clearing undoes the notice colour on a
				// recycled row.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					holder.containerView.setBackgroundDrawable(null);
				} else {
					holder.containerView.setBackground(null);
				}

				/**
				 * Ponemos el avatar
				 */
				if (friend.avatarUrl != null && friend.avatarUrl.length() > 0) {
					Picasso.with(activity).load(friend.avatarUrl).placeholder(R.drawable.no_foto).error(R.drawable.no_foto).transform(new CircleTransformation()).into(holder.avatarView);
				} else {
					Picasso.with(activity).load(R.drawable.ic_launcher).transform(new CircleTransformation()).into(holder.avatarView);
				}

				/**
				 * URLDecoder
				 */
				String msg = (friend.lastestMessage != null ? friend.lastestMessage.trim() : "");

				try {
					// Messages the current user sent get a "Tú: " prefix, then the whole string is
					// URL-decoded, so "Nos+vemos%21" from someone else shows as "Nos vemos!".
					if (currentUserId.equalsIgnoreCase(friend.senderIdLastestMessage + "")) {
						msg = URLDecoder.decode("Tú: " + msg, "UTF-8");
					} else {
						msg = URLDecoder.decode(msg, "UTF-8");
					}
				} catch (final IllegalArgumentException e) {
					e.printStackTrace();
				} catch (final UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				holder.nameView.setText(friend.name + "");

				// messageTypeId "3" replaces the message with fixed text saying a private photo
				// was requested.
				if (friend.messageTypeId != null && friend.messageTypeId.equals("3")) {
					holder.messageView.setText("Solicitud de foto privada");

				} else {
					// Html.fromHtml parses tags and entities, and joining with "" keeps only plain
					// text, so "&amp;" shows as "&" and styling is dropped.
					holder.messageView.setText("" + Html.fromHtml(msg));
				}

				holder.dateView.setText((friend.date != null ? TimeUtils.formatElapsedTime(friend.date) + "" : ""));

				/**
				 * Ponemos el contador
				 */
				if (friend.numberMessageNotRead != null && !friend.numberMessageNotRead.equals("0")) {
					// Any value other than null or "0" is shown as-is in the counter and the
					// message turns white and bold; otherwise the counter hides and the message is
					// grey.
					ViewUtils.show(holder.countView);
					holder.countView.setText(friend.numberMessageNotRead + "");

					holder.messageView.setTextColor(Color.WHITE);
					holder.messageView.setTypeface(FontUtils.getTypeface(activity), Typeface.BOLD);
				} else {
					ViewUtils.hide(holder.countView);
					holder.messageView.setTextColor(Color.parseColor("#c3c3c3"));
				}
			}
		}

		/**
		 * Ponemos el evento onclick para mostrar el modal
		 */
		holder.avatarView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (friend.userId != null && !friend.userId.equals("-1")) {
					showProfileDialog(friend);
				}
			}
		});

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		// Sorts in place in reverse of UserProfile's natural order before the base class refreshes
		// the views. Collections.reverseOrder needs UserProfile to be Comparable, otherwise sort
		// throws ClassCastException.
		Collections.sort(friends, Collections.reverseOrder());

		super.notifyDataSetChanged();
	}
}
