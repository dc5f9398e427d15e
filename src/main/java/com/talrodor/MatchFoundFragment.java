/*
 * Shows a frameless dialog that announces a match. It reads the matched ChatUser either from the
 * constructor or, after the dialog is recreated, from the "match" argument. It fills the title
 * with the match's username and loads the match's picture twice: full size as a background and as
 * a round thumbnail beside the user's own avatar from Preferences. The play button only closes the
 * dialog. The chat button opens a ChatFragment for the match and then closes the dialog.
 */
package com.talrodor;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.model.ChatUser;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.Preferences;
import com.talrodor.androidpushnotifications.ChatFragment;
import com.talrodor.flamer.model.UserProfile;
import com.talrodor.flamer.utility.CircleTransformation;
import com.quimica.android.R;
import com.squareup.picasso.Picasso;

public class MatchFoundFragment extends DialogFragment {

	private ChatUser match;

	public MainActivity activity;

	/**
	 * The system uses this constructor when it recreates the dialog (after a rotation or a process
	 * restore); match then comes back from the arguments the other constructor set.
	 */
	public MatchFoundFragment(){

	}

	public MatchFoundFragment(MainActivity activity, ChatUser match){
		this.activity = activity;
		this.match = match;
		// The match is also stored as a Serializable argument here, while the fragment is not yet
		// added, so that the no-argument constructor path can restore it in onCreateView.
		setArguments(new Bundle());
		getArguments().putSerializable("match", match);
	}

	public ImageView matchImage;
	public ImageView userImage;
	public ImageView backgroundUserImage;
	public TextView matchTitle;
	public TextView matchSubtitle;

	public Button playButton;
	public Button chatButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
		final View layout = inflater.inflate(R.layout.match_found_screen, group);

		// activity is null when the no-argument constructor was used; the result of getActivity()
		// then has to be a MainActivity or the cast throws.
		if(activity == null)
			activity = (MainActivity) getActivity();
		// Restores match the same way; the title below dereferences match, so the restored value
		// must be non-null.
		if(match == null)
			match = (ChatUser) getArguments().getSerializable("match");

		Typeface font = FontUtils.getTypeface(activity);

		matchImage = (ImageView) layout.findViewById(R.id.imgMatch);
		userImage = (ImageView) layout.findViewById(R.id.imgUser);
		backgroundUserImage = (ImageView) layout.findViewById(R.id.backgroundImageUser);

		chatButton = (Button) layout.findViewById(R.id.btnChatMatch);
		playButton = (Button) layout.findViewById(R.id.btnPlay);

		// Clears any text transformation, such as all-caps from the theme, so both button labels
		// show exactly as the layout gives them.
		chatButton.setTransformationMethod(null);
		playButton.setTransformationMethod(null);

		matchTitle = (TextView) layout.findViewById(R.id.txtMatch);
		matchSubtitle = (TextView) layout.findViewById(R.id.txtSubTitle);
		matchSubtitle.setTypeface(FontUtils.getTypeface(activity));

		// Example: with username "u1" the title is the have_match_with string followed by " u1!".
		matchTitle.setText(activity.getResources().getString(R.string.have_match_with) + " " + match.username + "!");

		matchTitle.setTypeface(font);
		playButton.setTypeface(font);
		chatButton.setTypeface(font);
        
		loadImage(match.picture, backgroundUserImage);
		// Thumbnails are resized to 200x200, center-cropped and then made round by
		// CircleTransformation; the background gets the same picture unscaled.
		loadThumbnail(match.picture, matchImage);
		loadThumbnail(Preferences.getString("avatar_user", activity), userImage);

		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		chatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UserProfile user = new UserProfile();
				user.userId = match.userId;
				user.name = match.username;
				user.avatar = match.picture;

				// The chat is opened from match's id, name and picture before dismiss() runs.
				ChatFragment fragment = new ChatFragment(activity, user, 3);
				fragment.show(activity.fragmentManager, "ChatActivity.TAG");

				dismiss();
			}
		});

		return layout;
	}

	@Override
	public void onCreate(Bundle savedState) {
		// setStyle is called from onCreate because it only takes effect if it runs before the
		// dialog itself is built.
		super.onCreate(savedState);
		// frameless dialog style with the Holo light theme
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_DarkActionBar);
	}
 
	private void loadImage(String picture, ImageView imageView){
		Picasso.with(getActivity()).load(picture).into(imageView);
	}

	/**
	 * Picasso loads the picture asynchronously and sets it into the view once the load and all
	 * transformations have finished.
	 */
	private void loadThumbnail(String picture, ImageView imageView){
		Picasso.with(getActivity()).load(picture)
		.resize(200, 200)
		.centerCrop()
		.transform(new CircleTransformation())
		.into(imageView);
	}
}
