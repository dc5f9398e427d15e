/*
 * Shows a full-screen dialog with either one zoomable image loaded from imageUrl or a swipeable
 * pager of PhotoInfo pages with a circle page indicator. onViewCreated picks the mode: a non-empty
 * photos list selects the pager, and anything else loads imageUrl into the single TouchImageView.
 * In pager mode, lockMode decides whether private photos get an overlay (1) or a clickable lock
 * icon (0). That icon posts the opposite privacy value to the server and, on success, updates the
 * PhotoInfo and the icon. Closing by back or by a tap mostly notifies the host activity's
 * menuAdapter before dismissing.
 */
package com.android.slidingmenu.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.util.TouchImageView;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.ViewUtils;
import com.talrodor.flamer.model.PhotoInfo;
import com.squareup.picasso.Picasso;
import com.quimica.android.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageViewerDialog extends DialogFragment {

    /**
     * Used only in single-image mode; onDestroyView clears its drawable.
     */
    public TouchImageView photoView;

    public MainActivity mainActivity;
    /**
     * Loaded into photoView only when photos is null or empty.
     */
    public String imageUrl = "";
    public String caption = "";
    public View rootView;
    public ProgressBar imageProgress;
    public ImageView saveButton, shareButton;
    public ProgressBar saveProgress, shareProgress;
    public ViewPager viewPager;
    /**
     * A non-null, non-empty list selects pager mode; the adapter keeps this same list, so privacy
     * flips change these PhotoInfo objects.
     */
    public ArrayList<PhotoInfo> photos;
    public int startIndex = 0;
    /**
     * 1 shows the private overlay and keeps the dialog open when a private photo is tapped; 0
     * shows the clickable lock icon; other values show neither.
     */
    public int lockMode = 0;
    /**
     * 1 makes back dismiss without notifying the menu adapter; any other value goes through
     * refreshAndClose.
     */
    public int mode = 0;

    /**
     * Needed when the framework recreates the fragment; mainActivity then comes from getActivity()
     * in onCreateView, and with photos null the single-image mode is used.
     */
    public ImageViewerDialog(){

    }

    public ImageViewerDialog(MainActivity mainActivity, String imageUrl, String caption) {
        this.mainActivity = mainActivity;
        this.imageUrl = imageUrl;
        this.caption = caption;
    }

    /**
     * Same as the three-argument constructor, plus mode, which only changes how the back button
     * closes.
     */
    public ImageViewerDialog(MainActivity mainActivity, String imageUrl, String caption, int mode) {
        this.mainActivity = mainActivity;
        this.imageUrl = imageUrl;
        this.caption = caption;
        this.mode = mode;
    }

    /**
     * Pager constructor; imageUrl stays at its default and is not loaded.
     */
    public ImageViewerDialog(MainActivity mainActivity, ArrayList<PhotoInfo> photos, int startIndex, int lockMode) {
        this.mainActivity = mainActivity;
        this.photos = photos;
        this.startIndex = startIndex;
        this.lockMode = lockMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds both the single-image views and the pager; the pager path hides
        // photoView and imageProgress.
        rootView = inflater.inflate(R.layout.view_image, container, false);

        // Fallback for the no-argument constructor; the host activity must be a MainActivity or
        // this cast throws ClassCastException.
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }

        imageProgress = (ProgressBar) rootView.findViewById(R.id.progressBarImageZoom);
        saveButton = (ImageView) rootView.findViewById(R.id.btn_save_image);
        shareButton = (ImageView) rootView.findViewById(R.id.btn_share_image);
        saveProgress = (ProgressBar) rootView.findViewById(R.id.progressBar_save_image);
        shareProgress = (ProgressBar) rootView.findViewById(R.id.progressBar_share_image);
        photoView = (TouchImageView) rootView.findViewById(R.id.touchImageView);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpagerUserProfile);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pager mode: every page loads its own image with its own progress bar, so the shared
        // image view and spinner are hidden.
        if(photos != null && photos.size() > 0) {
            ViewUtils.hide(photoView);
            ViewUtils.hide(imageProgress);
            PhotoPagerAdapter pAdapter = new PhotoPagerAdapter(mainActivity, photos);
            viewPager.setAdapter(pAdapter);
            // startIndex is applied with smooth scrolling enabled.
            viewPager.setCurrentItem(startIndex, true);

            // The indicator is bound after the adapter is set so it can read the page count.
            CirclePageIndicator titleIndicator = (CirclePageIndicator) view.findViewById(R.id.titlesUserProfile);
            titleIndicator.setViewPager(viewPager);
        }
        else
        {
            ViewUtils.show(photoView);
            // On failure Picasso shows no_foto; the spinner is hidden in both callbacks so it
            // never stays visible.
            Picasso.with(mainActivity)
                    .load(imageUrl)
                    .error(R.drawable.no_foto)
                    .into(photoView, new com.squareup.picasso.Callback() {

                        @Override
                        public void onSuccess() {
                            ViewUtils.hide(imageProgress);
                        }

                        @Override
                        public void onError() {
                            ViewUtils.hide(imageProgress);
                        }
                    });


            photoView.setBackgroundColor(Color.parseColor("#000000"));
            // Caps pinch zoom at four times the fitted size.
            photoView.setMaxZoom(4f);

            // In single-image mode a tap dismisses directly, without the menu adapter refresh.
            photoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // STYLE_NORMAL with a fullscreen no-title theme makes the dialog cover the whole screen.
        this.setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Subclasses Dialog only to intercept back; getTheme() returns the fullscreen theme set in
        // onCreate.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if(mode == 1)
                    dismiss();
                else
                    refreshAndClose();
            }
        };
    }

    /**
     * The menu adapter may be null and is notified only when present, then dismiss() is called.
     */
    private void refreshAndClose()
    {
        if(mainActivity.menuAdapter != null)
            mainActivity.menuAdapter.notifyDataSetChanged();
        dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null only if onCreateView never ran; releasing the drawable drops the bitmap reference
        // along with the view.
        if(photoView != null)
            photoView.setImageDrawable(null);
    }

    /**
     * Each page is inflated fresh in instantiateItem and added to the container, then removed
     * again by destroyItem.
     */
    class PhotoPagerAdapter extends PagerAdapter {
        Context context;
        LayoutInflater inflater;
        /**
         * The constructor replaces this empty list with the caller's list.
         */
        ArrayList<PhotoInfo> photos = new ArrayList<>();

        public PhotoPagerAdapter(Context context, ArrayList<PhotoInfo> photoInfos) {
            photos = photoInfos;
            this.context = context;
            // The inflater is fetched once and reused for every page.
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // onViewCreated only builds the adapter with a non-empty list, so photos is never null
            // here.
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object is the page root returned by instantiateItem. The root of
            // pic_viewpager_page must be a FrameLayout, or this cast and the one in destroyItem throw
            // ClassCastException.
            return view == ((FrameLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching; it is added to the container further down.
            View itemView = inflater.inflate(R.layout.pic_viewpager_page, container, false);
            TouchImageView imageView = (TouchImageView) itemView.findViewById(R.id.user_gallery_detail_viewflow_item_imagen);
            ImageView imgLock = (ImageView) itemView.findViewById(R.id.imgLock);
            final ProgressBar pbLoad = (ProgressBar) itemView.findViewById(R.id.progressBarLoadGallery);
            RelativeLayout containerLock = (RelativeLayout) itemView.findViewById(R.id.containerLock);

            // Both lock views start hidden and are shown only by the lockMode checks below.
            ViewUtils.hide(containerLock);
            ViewUtils.hide(imgLock);

            // The same PhotoInfo is captured by both click listeners, so a privacy flip made by
            // togglePhotoPrivacy is seen by later taps on the image.
            final PhotoInfo photo = photos.get(position);

            if(lockMode == 1)
            {
                // Only the string "1" counts as private; null, "2" or anything else shows no
                // overlay.
                if (photo.isPrivate != null && photo.isPrivate.equals("1")) {
                    ViewUtils.show(containerLock);
                }
            }

            if(lockMode == 0) { //creando config de edicion, no se muestra lock sobre imagenes, pero se muestra boton candado para editar estado previo
                ViewUtils.show(imgLock);
                if (photo.isPrivate != null && photo.isPrivate.equals("1")) {
                    imgLock.setImageResource(R.drawable.candado);
                } else {
                    imgLock.setImageResource(R.drawable.unlock);
                }
            }

            Picasso.with(context)
                    .load(photo.imageUrl)
                    .error(R.drawable.no_foto)
                    .into(imageView, new com.squareup.picasso.Callback() {

                        @Override
                        public void onSuccess() {
                            ViewUtils.hide(pbLoad);
                        }

                        @Override
                        public void onError() {
                            ViewUtils.hide(pbLoad);
                        }
                    });



            // The view must be in the container before it is returned, as isViewFromObject matches
            // it against the returned object.
            container.addView(itemView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A private photo in lockMode 1 shows a modal and leaves the dialog open.
                    if(lockMode == 1) {
                        if (photo.isPrivate != null && photo.isPrivate.equals("1")) {
                            AppHelper.showModalDialog(mainActivity, "", "Esta foto es privada, debes solicitarla en el chat");

                        } else {
                            ImageViewerDialog.this.dismiss();
                        }
                    }
                    else
                    {
                        // Outside lockMode 1 this is the same notify-then-dismiss() sequence as
                        // refreshAndClose.
                        if(mainActivity.menuAdapter != null)
                            mainActivity.menuAdapter.notifyDataSetChanged();
                        ImageViewerDialog.this.dismiss();
                    }
                }
            });

            // imgLock is visible only in lockMode 0, so in practice only that mode can toggle
            // privacy.
            imgLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePhotoPrivacy(photo, imgLock);
                }
            });

            return itemView;
        }

        /**
         * Posts the opposite privacy value for one photo and, on success, flips photo.isPrivate
         * and the lock icon. A null photo.isPrivate counts as public, as the lock icon shows it.
         */
        public void togglePhotoPrivacy(final PhotoInfo photo, final ImageView icon)
        {
            OkHttpClient client = new OkHttpClient();
            // The non-cancelable progress dialog blocks further taps until a callback dismisses
            // it.
            final ProgressDialog progressDialog = new ProgressDialog(ImageViewerDialog.this.mainActivity , R.style.CustomDialogTheme);
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            TextView txtProgress = (TextView) progressDialog.findViewById(R.id.txtProgressDialog);
            txtProgress.setText("Actualizando foto...");

            // Example: a photo with isPrivate "1" sends "2", and one with null or "2" sends "1".
            FormBody formBody = new FormBody.Builder()
                    .add("sessionToken", "" + Preferences.getString("sessionToken", ImageViewerDialog.this.mainActivity))
                    .add("picId", "" + photo.id)
                    .add("isPrivate", "1".equals(photo.isPrivate) ? "2" : "1")
                    .build();

            // The server base URL comes from a string resource; the endpoint path is appended to
            // it.
            Request request = new Request.Builder()
                    .url(ImageViewerDialog.this.mainActivity.getString(R.string.url_server) + "/api/setPrivatePhoto")
                    .post(formBody)
                    .build();

            // enqueue runs the callbacks on a background thread, so all view and Toast work is
            // posted with runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e1) {
                    progressDialog.dismiss();
                    Looper.prepare();
                    ImageViewerDialog.this.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppHelper.showModalDialog(ImageViewerDialog.this.mainActivity, "", ImageViewerDialog.this.mainActivity.getResources().getString(R.string.check_internet));
                        }
                    });
                    Looper.myLooper().quit();
                    Looper.loop();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    progressDialog.dismiss();
                    // A response body can be read only once, so it is kept as a string for the
                    // posted Runnable.
                    final String responseBody = response.body().string();
                    Log.d("appT", "respuesta private photo " + responseBody);

                    Looper.prepare();
                    ImageViewerDialog.this.mainActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                JSONObject json = new JSONObject(responseBody);
                                // If "success" is missing, getString throws JSONException, which
                                // the catch below turns into a Toast; a JSON boolean true becomes
                                // the string "true".
                                String res = json.getString("success");

                                // Local state flips between "2" and "1", as the server keeps it:
                                // "1" becomes "2", and any other value (null too) becomes "1".
                                if(res.equals("true")) {

                                    if (!"1".equals(photo.isPrivate)) {
                                        photo.isPrivate = "1";
                                        icon.setImageResource(R.drawable.candado);
                                    } else {
                                        photo.isPrivate = "2";
                                        icon.setImageResource(R.drawable.unlock);
                                    }
                                }
                                else
                                {
                                    // Any success value other than "true" leaves the photo and
                                    // icon unchanged.
                                    Toast.makeText(ImageViewerDialog.this.mainActivity, R.string.try_again, Toast.LENGTH_SHORT).show();
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(ImageViewerDialog.this.mainActivity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            });
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page added in instantiateItem, using the same FrameLayout cast as
            // isViewFromObject.
            container.removeView((FrameLayout) object);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
