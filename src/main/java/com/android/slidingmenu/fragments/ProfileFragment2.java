/*
 * Shows the signed-in user's profile: a profile photo, a caption under it and a grid of gallery
 * photos, all filled from a getProfile request made on each resume. Tapping the photo or a grid
 * item opens a full-screen viewer. When there is no profile photo, or the grid's upload tile is
 * tapped, a chooser instead starts CameraPhotoCapture with a TYPE extra (1 profile, 2 gallery) and
 * an OPEN extra (1 gallery button, 2 camera button). Long-pressing a gallery photo offers delete
 * or a privacy change, each a POST whose reply updates the grid adapter kept on MainActivity as
 * menuAdapter. OkHttp callbacks arrive on a background thread and hand UI work to the activity's
 * main thread. mainActivity must be set, by a constructor or by getActivity() in onCreateView,
 * before any other method runs.
 */
package com.android.slidingmenu.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.Analitycs.MyApplication;
import com.android.slidingmenu.CameraPhotoCapture;
import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.activities.ImageViewerDialog;
import com.android.slidingmenu.adapters.SearchGridAdapter;
import com.android.slidingmenu.util.AnimationHelper;
import com.android.slidingmenu.util.AppHelper;
import com.talrodor.flamer.utility.NetworkUtils;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.ViewUtils;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.talrodor.flamer.model.PhotoInfo;
import com.talrodor.flamer.model.PhotosResponse;
import com.squareup.picasso.Picasso;
import com.quimica.android.R;
import com.wang.avi.AVLoadingIndicatorView;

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

/**
 * Keeps its views and the latest server data in fields shared by the click listeners, the dialogs
 * and the network callbacks. Most fields stay null until onCreateView or loadProfile fills them.
 */
public class ProfileFragment2 extends Fragment {

    /**
     * Host activity that supplies the context, the title text, the fragment manager for dialogs
     * and the shared grid adapter. It is null after the no-argument constructor until onCreateView
     * fills it.
     */
    public MainActivity mainActivity;
    /**
     * Profile photo being shown: index 0 of profileImages when there is one image, index 1 when
     * there are two. While it is null, tapping the avatar starts an upload instead of opening the
     * viewer.
     */
    public PhotoInfo currentPhoto;
    private TextView profileStatusText;

    private GridView galleryGrid;
    private ImageView profileImage, changePhotoButton;
    private ImageView editProfileButton;
    private ImageView badgeImage;

    public Animation bounceAnimation, secondAnimation;
    public ProgressBar imageProgressBar;
    /**
     * Photos handed to the image viewer, rebuilt on every grid tap from the adapter's photos
     * without their first item.
     */
    public ArrayList<PhotoInfo> contentList;

    /**
     * Set to one of the two arrays below on each long press. In both arrays index 0 is the delete
     * option and index 1 the privacy change, which matches the switch in the long-click listener.
     */
    public String dialogOptions [] = null;
    /**
     * Used when the photo's isPrivate is "1"; togglePrivacy then sends "2" to the server.
     */
    public String makePublicOptions [] = {"Borrar foto","Hacer foto publica"};
    /**
     * Used for any other non-null isPrivate value; togglePrivacy then sends "1".
     */
    public String makePrivateOptions [] = {"Borrar foto","Hacer foto privada"};

    /**
     * Last long-pressed grid item, read again when the dialog's Aceptar button is pressed.
     */
    public PhotoInfo selectedPhoto;
    /**
     * Last parsed getProfile reply, also passed to EditProfileFragment. It stays null until the
     * first reply parses, and only a successful reply makes the edit button visible.
     */
    public PhotosResponse profileData;
    /**
     * -1 by default. A value of 1 makes onCreateView open the gallery-upload chooser at once;
     * other values have no effect in this class.
     */
    public int startMode = -1;
    public AVLoadingIndicatorView profileLoader;

    /**
     * Used when the framework recreates the fragment; mainActivity is then filled in onCreateView.
     */
    public ProfileFragment2() {
    }

    public ProfileFragment2(final MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * A startMode of 1 opens the gallery chooser once the view is created.
     */
    public ProfileFragment2(final MainActivity mainActivity, int startMode) {
        this.mainActivity = mainActivity;
        this.startMode = startMode;
    }

    /**
     * show change photo button
     */
    private void showChangeButton() {
        ViewUtils.show(changePhotoButton);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied and the
        // view is returned unattached for the framework to add.
        final View rootView = inflater.inflate(R.layout.fragment_layout2, null);

        Log.wtf("quimicaaaaa","show profileeeeeeeeeeeeeeeeeeeeee");


        // With the no-argument constructor, mainActivity is still null here, so it is taken from
        // getActivity() cast to MainActivity.
        if (mainActivity == null)
            mainActivity = ((MainActivity) getActivity());

        // Every creation writes the profile label into the activity's shared title text.
        ViewUtils.show(mainActivity.titleText);
        mainActivity.titleText.setText(mainActivity.getString(R.string.profile));

        profileImage = (ImageView) rootView.findViewById(R.id.imageprofile);
        editProfileButton = (ImageView) rootView.findViewById(R.id.imgEditProfile);
        badgeImage = (ImageView) rootView.findViewById(R.id.imageView11);
        profileStatusText = (TextView) rootView.findViewById(R.id.profile_pic_text);
        galleryGrid = (GridView) rootView.findViewById(R.id.profile_gallery_gridview);
        changePhotoButton = (ImageView) rootView.findViewById(R.id.btn_change_profile);

        bounceAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.bounce);
        secondAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.second);
        // imageProgressBar covers single avatar loads; profileLoader covers the whole getProfile
        // request.
        imageProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBarImageProfile);
        profileLoader = (AVLoadingIndicatorView) rootView.findViewById(R.id.progressBarGetProfile);

        // Removes these four stored keys every time the view is built; nothing else in this class
        // reads them.
        Preferences.removeString("dulce", mainActivity);
        Preferences.removeString("apasionada", mainActivity);
        Preferences.removeString("atrevida", mainActivity);
        Preferences.removeString("traviesa", mainActivity);

        /** Listeners */
        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the edit dialog with whatever profileData holds at tap time, which is null
                // before the first getProfile reply.
                AnimationHelper.animateScale(mainActivity, editProfileButton);
                EditProfileFragment editProfileFragment = new EditProfileFragment(mainActivity, profileData);
                editProfileFragment.show(mainActivity.fragmentManager, "FragmentEditProfile.TAG");
            }
        });

        // The avatar and the badge share one handler, so both open the viewer or start an upload,
        // depending on currentPhoto.
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onProfileImageClick();
            }
        });

        badgeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onProfileImageClick();
            }
        });

        galleryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // The item comes from whichever adapter the grid holds; loadProfile sets that
                // adapter to mainActivity.menuAdapter.
                PhotoInfo imageInfo = (PhotoInfo) parent.getAdapter().getItem(position);
                // An item whose imageUrl is the marker "BAJAR" acts as the upload tile instead of
                // a photo.
                if (imageInfo.imageUrl.equals("BAJAR")) {
                    // The limit uses the gallery count stored by loadProfile and deletePhoto. Only
                    // the exact string "10" blocks the upload, with a modal and no chooser; a
                    // missing key allows it.
                    if ( Preferences.containsKey("preferences_images_gallery", mainActivity) ) {
                        if ( Preferences.getString("preferences_images_gallery", mainActivity).equals("10") ) {
                            AppHelper.showModalDialog(mainActivity, "", "Solo puedes subir 10 fotos de galeria, borra una de tu galeria dejando presionado sobre la foto que quieras");
                        } else {
                            // Type 2 marks a gallery upload for the chooser and for
                            // CameraPhotoCapture.
                            showPhotoSourceDialog(2, mainActivity.getResources().getString(R.string.msg_modal_update_gallery));
                        }
                    } else {
                        showPhotoSourceDialog(2, mainActivity.getResources().getString(R.string.msg_modal_update_gallery));
                    }
                } else {
                    // The list skips item 0 of the adapter's photos, so index position-1 in the
                    // list is the same photo as the tapped position in the grid. Example: photos
                    // [P0, A, B, C] and a tap at 2 (B) give the list [A, B, C] and start index 1,
                    // which is B.
                    contentList = new ArrayList<>();
                    int photoCount = mainActivity.menuAdapter.photos.size();
                    for (int i=1; i< photoCount; i++) {
                        contentList.add( mainActivity.menuAdapter.photos.get(i) );
                    }
                    ImageViewerDialog imageViewer = new ImageViewerDialog(mainActivity, contentList, position-1, 0);
                    imageViewer.show(mainActivity.fragmentManager, "ViewContent.TAG");
                }

            }
        });

        galleryGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {

                // Kept in a field that the dialog's button callback reads after this listener has
                // returned.
                selectedPhoto = (PhotoInfo) parent.getAdapter().getItem(position);

                // A photo with no isPrivate value gets no dialog, but the press is still consumed
                // because the listener returns true.
                if ( selectedPhoto.isPrivate != null ){

                    if (selectedPhoto.isPrivate.equals("1"))
                        dialogOptions = makePublicOptions;
                    else
                        dialogOptions = makePrivateOptions;


                    // Item 0 starts checked and the list's click listener is null, so tapping a
                    // row only moves the check. Aceptar reads the checked row after dismissing;
                    // the back key closes the dialog with no action.
                    new AlertDialog.Builder(mainActivity)
                            .setSingleChoiceItems(dialogOptions, 0, null)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    // Row 0 leads to the delete confirmation and row 1 to the
                                    // privacy request; any other value does nothing.
                                    int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();

                                    switch (selectedPosition){
                                        case 0:
                                            showDeleteDialog(selectedPhoto,position);
                                            break;
                                        case 1:
                                            togglePrivacy(selectedPhoto,view);
                                            break;
                                        default:
                                            break;
                                    }

                                }
                            }).show();


                }



                // Returning true consumes the long press, so the item click listener does not fire
                // as well.
                return true;
            }
        });


        changePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The request is made only when both checks fail; if either permission is already
                // held, the chooser opens, and its camera button then checks both permissions
                // again.
                if ( ActivityCompat.checkSelfPermission( mainActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission( mainActivity , Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED) {
                    // Code 12 is the profile-photo code that onRequestPermissionsResult turns into
                    // TYPE 1.
                    ActivityCompat.requestPermissions( mainActivity, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA }, 12 );
                    return;
                }

                AnimationHelper.animateScale(mainActivity, changePhotoButton);
                showPhotoSourceDialog(1, mainActivity.getResources().getString(R.string.msg_modal_update_photo));
            }
        });

        // Because startMode stays set, the gallery chooser opens on every creation of this view,
        // not just the first.
        if (startMode == 1)
            showPhotoSourceDialog(2, mainActivity.getResources().getString(R.string.msg_modal_update_gallery));

        return rootView;
    }

    /**
     * A photo that is already set opens in the viewer; otherwise the tap starts a profile-photo
     * upload behind the same permission gate as the change button. The "" + concatenations turn a
     * null url or name into the text "null" instead of passing null.
     */
    public void onProfileImageClick() {
        if (currentPhoto != null)
            openContentViewer("" + currentPhoto.imageUrl, "" + currentPhoto.name);
        else {
                /* request storage and camera permissions */
            if ( ActivityCompat.checkSelfPermission( mainActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission( mainActivity , Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions( mainActivity, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA }, 12 );
                return;
            }
            showPhotoSourceDialog(1, mainActivity.getResources().getString(R.string.msg_modal_update_photo));
        }
    }

    /**
     * shows the gallery picker with the contents by the argument @type
     * 1. profile picture
     * 2. gallery picture
     *
     * @param type    1 for the profile picture, 2 for a gallery picture
     * @param message text shown in the dialog
     */
    public void showPhotoSourceDialog(final int type, String message) {
        // Not cancelable, so the back key does nothing and only the three buttons close it. The
        // listeners capture type and send it as the TYPE extra.
        final Dialog dialog = new Dialog(mainActivity, R.style.PauseDialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.modal_select_image);

        TextView updatePhotoText = (TextView) dialog.findViewById(R.id.subtitle);
        updatePhotoText.setText(message);

        Button galleryBtn = (Button) dialog.findViewById(R.id.galeria);
        Button cameraBtn = (Button) dialog.findViewById(R.id.camara);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancelar);

        // A null transformation method shows each label as set, dropping any all-caps
        // transformation that a button style would apply.
        galleryBtn.setTransformationMethod(null);
        cameraBtn.setTransformationMethod(null);
        cancelBtn.setTransformationMethod(null);

        // The gallery button starts CameraPhotoCapture with OPEN 1 and runs no permission check.
        galleryBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(mainActivity, CameraPhotoCapture.class);
                intent.putExtra("TYPE", type);
                intent.putExtra("OPEN", 1);
                ProfileFragment2.this.startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
            }
        });

        cameraBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the permission check, so a denied permission leaves no chooser
                // open. A grant then continues in the permission-result method, whose request
                // code (12 profile, 13 gallery) carries the type.
                dialog.dismiss();

                // Here a missing grant of either permission triggers the request. The code is 11 +
                // type, so type 1 gives 12 and type 2 gives 13.
                if ( ActivityCompat.checkSelfPermission( mainActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission( mainActivity , Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions( mainActivity, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA }, 11 + type );
                    return;
                }

                // Reached only with both permissions held; OPEN 2 marks the camera path, against 1
                // from the gallery button.
                Intent intent = new Intent(mainActivity, CameraPhotoCapture.class);
                intent.putExtra("TYPE", type);
                intent.putExtra("OPEN", 2);
                ProfileFragment2.this.startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
            }
        });

        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
           /* response to permissions request */
        switch ( requestCode ) {
            case 12:
            case 13:
                // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE in the order
                // requested. On a grant it opens the camera (OPEN 2) for the profile photo (code
                // 12, TYPE 1) or a gallery photo (code 13, TYPE 2).
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    Intent intent = new Intent(mainActivity, CameraPhotoCapture.class);
                    // requestCode - 11 recovers the type: 12 gives 1 and 13 gives 2. Code 12 also
                    // comes from the change button and the avatar tap, so a grant there opens the
                    // camera directly instead of the chooser.
                    intent.putExtra("TYPE", requestCode - 11);
                    intent.putExtra("OPEN", 2);
                    ProfileFragment2.this.startActivity(intent);
                    mainActivity.overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
                }
                break;
        }
    }

    /**
     * Confirmation step before deletePhoto. The dialog is not cancelable, so only its two buttons
     * close it. position is passed through unchanged as the grid index to remove.
     */
    public void showDeleteDialog(final PhotoInfo photoInfo, final int position) {
        final Dialog dialog = new Dialog(mainActivity, R.style.PauseDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.modal_general);

        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setText(""+mainActivity.getResources().getString(R.string.delete_photo_gallery));

        Button cancelBtn = (Button) dialog.findViewById(R.id.exit);
        Button acceptBtn = (Button) dialog.findViewById(R.id.accept);

        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        acceptBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accept does not dismiss the dialog here. deletePhoto closes it after a success
                // reply or a network failure, and a refused delete leaves it open so the user can
                // retry or cancel.
                deletePhoto(photoInfo.id, position, dialog);
            }
        });

        dialog.show();

    }

    /**
     * Sends the opposite privacy value to setPrivatePhoto: an isPrivate of "1" sends "2", and any
     * other value sends "1". The photo's isPrivate must be non-null, which the long-click listener
     * checks. photoView is the long-pressed grid cell whose lock icon changes on success.
     */
    public void togglePrivacy( final PhotoInfo photoInfo, final View photoView ){

        OkHttpClient client = new OkHttpClient();
        // A non-cancelable progress dialog covers the request. Its custom layout is set after
        // show(), and the text view is then looked up inside that layout.
        final ProgressDialog progressDialog = new ProgressDialog(mainActivity, R.style.CustomDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        TextView txtProgress = (TextView) progressDialog.findViewById(R.id.txtProgressDialog);
        txtProgress.setText("Actualizando foto...");

        FormBody formBody = new FormBody.Builder()
                .add("sessionToken", ""+Preferences.getString("sessionToken", mainActivity))
                .add("picId", ""+photoInfo.id)
                .add("isPrivate", photoInfo.isPrivate.equals("1")? "2" : "1" )
                .build();

        Request request = new Request.Builder().url(mainActivity.getString(R.string.url_server) + "/api/setPrivatePhoto").post(formBody).build();
        // enqueue runs the call on OkHttp's background threads, so both callbacks pass their view
        // work to runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                progressDialog.dismiss();
                // Looper.prepare gives the callback thread a looper. Calling quit() before loop()
                // makes loop() return at once, so the callback finishes right after posting.
                Looper.prepare();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.showModalDialog(mainActivity, "", mainActivity.getResources().getString(R.string.check_internet));
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                progressDialog.dismiss();
                // The whole body is read here on the background thread; the finally block in the
                // posted runnable closes it afterwards.
                final String json = response.body().string();
                Log.d("quimicaT", "respuesta private photo " + json);
                Looper.prepare();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject object = new JSONObject(json);
                            // getString throws JSONException when "success" is missing, which
                            // leads to the catch and the server-error toast. Any value other than
                            // "true" shows the try-again toast and changes nothing.
                            String success = object.getString("success");
                            if ( success.equals("true") ) {
                                // The lock icon is looked up inside the long-pressed cell, not the
                                // whole grid.
                                ImageView imgLock = (ImageView) photoView.findViewById(R.id.imgLock);
                                // The local flag flips between "2" and "1", as the server keeps
                                // it: "1" becomes "2" and hides the lock; any other value becomes "1".
                                if (photoInfo.isPrivate != null && !photoInfo.isPrivate.equals("1")) {
                                    photoInfo.isPrivate = "1";
                                    ViewUtils.show(imgLock);
                                } else {
                                    photoInfo.isPrivate = "2";
                                    ViewUtils.hide(imgLock);
                                }
                                // notifyDataSetChanged makes the grid redraw its cells from the
                                // shared adapter.
                                mainActivity.menuAdapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(mainActivity, R.string.try_again, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            Toast.makeText(mainActivity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                        } finally {
                            response.body().close();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    /**
     * Posts the photo id with the session token, the device IP and the app version to
     * deleteUserPicture. position must be the photo's index in mainActivity.menuAdapter.photos,
     * because a success removes that index. dialog is the confirmation, closed on success or on a
     * network failure.
     */
    public void deletePhoto(String photoId, final int position, final Dialog dialog) {
        OkHttpClient client = new OkHttpClient();
        final ProgressDialog progressDialog = new ProgressDialog(mainActivity, R.style.CustomDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        TextView txtProgress = (TextView) progressDialog.findViewById(R.id.txtProgressDialog);
        txtProgress.setText(""+ getResources().getString(R.string.deleting_photo_from_gallery));

        FormBody formBody = new FormBody.Builder()
                .add("sessionToken", ""+Preferences.getString("sessionToken", mainActivity))
                .add("ip", ""+AppHelper.getDeviceIp(mainActivity))
                .add("version", AppHelper.getAppVersion(mainActivity))
                .add("id", ""+photoId)
                .build();

        Request request = new Request.Builder().url(mainActivity.getString(R.string.url_server) + "/api/deleteUserPicture").post(formBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure closes both the progress dialog and the confirmation before
                // showing the no-connection modal.
                progressDialog.dismiss();
                Looper.prepare();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        AppHelper.showModalDialog(mainActivity, "", mainActivity.getResources().getString(R.string.check_internet));
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                progressDialog.dismiss();
                final String json = response.body().string();
                Log.d("quimicaT", "respuesta layout 2 delete: " + json);
                Looper.prepare();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject object = new JSONObject(json);
                            String success = object.getString("success");
                            if ( success.equals("true") ) {
                                dialog.dismiss();
                                // numGalleryPics from the reply replaces the stored gallery count
                                // used by the 10-photo check. If that field is missing or not an
                                // integer, getInt throws after the confirmation is already
                                // dismissed, and the photo stays in the grid.
                                Preferences.putString("preferences_images_gallery", ""+object.getInt("numGalleryPics"), mainActivity);
                                // This code already runs on the main thread, so runOnUiThread runs
                                // the inner runnable at once instead of posting it.
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Removal is by index, so position must still match the
                                        // list. Setting the adapter on the grid again makes the
                                        // grid rebuild its cells.
                                        mainActivity.menuAdapter.photos.remove(position);
                                        mainActivity.menuAdapter.notifyDataSetChanged();
                                        galleryGrid.setAdapter(mainActivity.menuAdapter);
                                    }
                                });
                            } else {
                                // A refused delete keeps the confirmation open.
                                Toast.makeText(mainActivity, R.string.try_again, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            Toast.makeText(mainActivity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                        } finally {
                            response.body().close();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    /**
     * opens the ViewContent dialog fragment
     *
     * @param url      image to show
     * @param username name shown with the image
     */
    public void openContentViewer(final String url, final String username) {
        ImageViewerDialog imageViewer = new ImageViewerDialog(mainActivity, url, username);
        imageViewer.show(mainActivity.fragmentManager, "ViewContent.TAG");
    }


    /**
     * Runs from onResume on each resume with a connection. It shows the loader and posts the
     * session token to getProfile. On the main thread it then parses the reply with Gson into
     * PhotosResponse and fills the likes, the edit button, the status dialog, the avatar, the
     * caption and the gallery grid.
     */
    public void loadProfile() {
        ViewUtils.show(profileLoader);
        OkHttpClient client = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("sessionToken", ""+Preferences.getString("sessionToken", mainActivity))
                .build();

        Request request = new Request.Builder().url(mainActivity.getString(R.string.url_server) + "/api/getProfile").post(formBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Looper.prepare();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the loader is hidden and the change button shown, so an
                        // upload is still possible.
                        ViewUtils.hide(profileLoader);
                        AppHelper.showModalDialog(mainActivity, "", mainActivity.getResources().getString(R.string.check_internet));
                        ViewUtils.show(changePhotoButton);
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read on the background thread; parsing and every view update run in the posted
                // runnable.
                final String json = response.body().string();

                Looper.prepare();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Gson returns null for an empty body, which leads to the outer else
                            // branch and the no-connection toast.
                            com.google.gson.Gson parser = new com.google.gson.Gson();
                            profileData = parser.fromJson(json, PhotosResponse.class);


                            if (profileData != null) {
                                if (profileData.success) {

                                    if (profileData.currentLikes != null) {
                                        // A non-numeric count makes parseInt throw before the
                                        // loader is hidden, so the loader stays visible and the
                                        // outer catch shows the server-error toast.
                                        int like = Integer.parseInt(profileData.currentLikes);
                                        // Example: "3" calls setLikes("3"). "0" stores "0", writes
                                        // it to both counters and switches both credit icons to
                                        // no_credito; each view is null-checked, so a missing one
                                        // is skipped.
                                        if (like > 0)
                                            mainActivity.setLikes("" + like);
                                        else {
                                            /** update likes and credit views */
                                            Preferences.putString("currentLikes", "" + like, mainActivity);
                                            if (mainActivity.likesText != null)
                                                mainActivity.likesText.setText("" + like);
                                            if (mainActivity.creditsText != null)
                                                mainActivity.creditsText.setText("" + like);
                                            if (mainActivity.storeCreditsIcon != null)
                                                mainActivity.storeCreditsIcon.setImageResource(R.drawable.no_credito);
                                            if (mainActivity.creditsIcon != null)
                                                mainActivity.creditsIcon.setImageResource(R.drawable.no_credito);

                                        }
                                    } else {
                                        // When the reply has no count, the last stored
                                        // currentLikes is shown.
                                        mainActivity.creditsText.setText(Preferences.getString("currentLikes", mainActivity));
                                    }

                                    ViewUtils.show(editProfileButton);
                                    AnimationHelper.fadeIn(editProfileButton, 200);
                                    ViewUtils.hide(profileLoader);

                                    // The account type is stored and then drives
                                    // showStatusMessage.
                                    Preferences.putString("user_status", "" + profileData.accountTypeId, mainActivity);
                                    showStatusMessage(profileData.accountTypeId);

                                    // The number of profile images picks the branch. 0 clears the
                                    // stored avatar. 1 shows index 0. 2 shows index 1, falling
                                    // back to index 0 when index 1 has status 4. A null list, or
                                    // any other size, leads to the final else.
                                    if (profileData.profileImages != null && profileData.profileImages.size() == 0) {
                                        Preferences.putString("avatar_user", "", mainActivity);
                                        // The gallery count stored here feeds the 10-photo check
                                        // in the grid listener. The new adapter replaces
                                        // mainActivity.menuAdapter, which deletePhoto and
                                        // togglePrivacy later use.
                                        Preferences.putString("preferences_images_gallery", "" + profileData.galleryImages.size(), mainActivity);
                                        mainActivity.menuAdapter = new SearchGridAdapter(profileData.galleryImages, mainActivity);
                                        galleryGrid.setAdapter(mainActivity.menuAdapter);
                                    }

                                    else if (profileData.profileImages != null && profileData.profileImages.size() == 1) {
                                        // hide badge image
                                        ViewUtils.hide(badgeImage);

                                        currentPhoto = profileData.profileImages.get(0);
                                        String photoStatus;
                                        int photoStatusId;
                                        String photoUrl = currentPhoto.imageUrl;

                                        Preferences.putString("avatar_user", "" + currentPhoto.avatarUrl, mainActivity);
                                        photoStatus = currentPhoto.status;
                                        // The parsed status picks the case. 1, 3 and 5 load the
                                        // image; 2 shows the review modal and leaves the avatar
                                        // unchanged; 4 shows the denied placeholder and drops the
                                        // stored avatar; other numbers do nothing.
                                        photoStatusId = Integer.parseInt(photoStatus);

                                        switch (photoStatusId) {
                                            case 1:
                                                // photo is pending, show current image set
                                                loadProfileImage(photoUrl);
                                                break;
                                            case 2:
                                                // notify the user
                                                AppHelper.showModalDialog(mainActivity, "", mainActivity.getResources().getString(R.string.revise_photo_team_quimica));
                                                break;
                                            case 3:
                                                loadProfileImage(photoUrl);
                                                break;
                                            case 4:
                                                // show the denied placeholder
                                                Picasso.with(mainActivity).load(R.drawable.denied_photo).into(profileImage);
                                                Preferences.removeString("avatar_user", mainActivity);
                                                break;
                                            case 5:
                                                loadProfileImage(photoUrl);
                                                break;
                                        }

                                        Preferences.putString("preferences_images_gallery", "" + profileData.galleryImages.size(), mainActivity);
                                        mainActivity.menuAdapter = new SearchGridAdapter(profileData.galleryImages, mainActivity);
                                        galleryGrid.setAdapter(mainActivity.menuAdapter);

                                        // text under avatar
                                        SpannableStringBuilder builder = new SpannableStringBuilder();
                                        // The status is read again with a null guard for the
                                        // caption. "1" gives the pending text; any other value
                                        // leaves the builder empty, which falls back to "Perfil".
                                        currentPhoto = profileData.profileImages.get(0);
                                        photoStatus = currentPhoto.status != null ? currentPhoto.status : "";

                                        if (photoStatus.equals("1")) {
                                            // photo pending
                                            builder.append("Pendiente de validar");
                                            builder.setSpan(new ForegroundColorSpan(0xFFE46B29), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        } else if (photoStatus.equals("4")) {
                                            builder.append("");
                                            builder.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }

                                        profileStatusText.setText(builder.toString().isEmpty() ? "Perfil" : "" + builder);

                                        // The change button is shown whenever one or two images
                                        // arrive, whatever their status.
                                        showChangeButton();

                                    }

                                    else if (profileData.profileImages != null && profileData.profileImages.size() == 2) {
                                        // hide badge image
                                        ViewUtils.hide(badgeImage);

                                        // Index 1 is the image checked here. Its avatar goes to
                                        // avatar_temporal, and only status 5 also writes it to
                                        // avatar_user; status 4 falls back to index 0's image and
                                        // avatar.
                                        currentPhoto = profileData.profileImages.get(1);
                                        String photoStatus;
                                        int photoStatusId;
                                        String photoUrl = currentPhoto.imageUrl;
                                        String avatarUrl = currentPhoto.avatarUrl;

                                        Preferences.putString("avatar_temporal", "" + avatarUrl, mainActivity);

                                        photoStatus = currentPhoto.status;
                                        photoStatusId = Integer.parseInt(photoStatus);

                                        switch (photoStatusId) {
                                            case 1:
                                                // photo is pending, show the new image
                                                loadProfileImage(photoUrl);
                                                break;
                                            case 2:
                                                // notify the user
                                                AppHelper.showModalDialog(mainActivity, "", mainActivity.getResources().getString(R.string.revise_photo_team_quimica));
                                                break;
                                            case 3:
                                                loadProfileImage(photoUrl);
                                                break;
                                            case 4:
                                                // show previous image
                                                Picasso.with(mainActivity).load(profileData.profileImages.get(0).imageUrl).into(profileImage);
                                                Preferences.removeString("avatar_temporal", mainActivity);
                                                AppHelper.showModalDialog(mainActivity, "", "" + mainActivity.getResources().getString(R.string.denegated_photo));
                                                Preferences.putString("avatar_user", "" + profileData.profileImages.get(0).avatarUrl, mainActivity);
                                                break;
                                            case 5:
                                                loadProfileImage(photoUrl);
                                                Preferences.putString("avatar_user", "" + avatarUrl, mainActivity);
                                                break;
                                        }

                                        Preferences.putString("preferences_images_gallery", "" + profileData.galleryImages.size(), mainActivity);
                                        mainActivity.menuAdapter = new SearchGridAdapter(profileData.galleryImages, mainActivity);
                                        galleryGrid.setAdapter(mainActivity.menuAdapter);

                                        // text under avatar
                                        SpannableStringBuilder builder = new SpannableStringBuilder();
                                        currentPhoto = profileData.profileImages.get(1);
                                        photoStatus = currentPhoto.status != null ? currentPhoto.status : "";

                                        // Status "4" shows the profile label and "1" the pending
                                        // text; any other status leaves the builder empty, which
                                        // also gives the profile label.
                                        if (photoStatus.equals("1")) {
                                            // photo pending
                                            builder.append("Pendiente de validar");
                                            builder.setSpan(new ForegroundColorSpan(0xFFE46B29), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        } else if (photoStatus.equals("4")) {
                                            builder.append("" + mainActivity.getString(R.string.profile));
                                            builder.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }

                                        profileStatusText.setText(builder.toString().isEmpty() ? mainActivity.getString(R.string.profile) : "" + builder);

                                        showChangeButton();
                                    }


                                    else {
                                        // A null list, or one with more than two images, ends here
                                        // and leaves the grid's adapter as it was.
                                        ViewUtils.show(changePhotoButton);
                                    }


                                } else {
                                    // errorNum 100 calls AppHelper.logoutToRegister. Any other
                                    // error keeps the page usable, with the change button shown
                                    // and a try-again toast.
                                    if (profileData.errorNum == 100) {
                                        // session expired
                                        AppHelper.logoutToRegister(mainActivity);
                                    } else {
                                        ViewUtils.show(changePhotoButton);
                                        Toast.makeText(mainActivity, R.string.try_again, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                // error response server
                                ViewUtils.show(changePhotoButton);
                                Toast.makeText(mainActivity, R.string.check_internet, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e1) {
                            // Catches every exception raised while parsing and updating views,
                            // including number parsing and null lists; the finally block closes
                            // the body in every case.
                            e1.printStackTrace();
                            Toast.makeText(mainActivity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                        } finally {
                            response.body().close();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }


    /**
     * Status "1" shows its dialog on every profile load, because this method does not check the
     * key its accept button stores. Status "2" shows only until its accept button stores
     * message_photo_pending. Any other status shows nothing.
     */
    public void showStatusMessage(String status) {
        if (status.equals("1")) {
            final NiftyDialogBuilder dialog = NiftyDialogBuilder.getInstance(mainActivity);
            dialog.withTitle(null);
            dialog.withMessage(null);
            dialog.isCancelableOnTouchOutside(false);
            dialog.withDialogColor(android.graphics.Color.TRANSPARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.withDuration(500);
            dialog.withEffect(Effectstype.Slidetop);
            // The modal_general layout is placed in the dialog. Its cancel button is hidden and
            // outside touches are off, so the accept button is the visible way to close it.
            dialog.setCustomView(R.layout.modal_general, mainActivity);
            TextView text = (TextView) dialog.findViewById(R.id.text);
            TextView userName = (TextView) dialog.findViewById(R.id.title);
            userName.setText(" " + AppHelper.getCapitalizedNickname(mainActivity));
            Log.wtf("quimicaaaaa","accediendooooo al perfillllllllll de usuariooooo ");
            text.setText(mainActivity.getResources().getString(R.string.msg_update_photo)+"\n\n"+mainActivity.getResources().getString(R.string.advantages_upload_photo));

            Button cancelBtn = (Button) dialog.findViewById(R.id.exit);
            ViewUtils.hide(cancelBtn);
            Button acceptBtn = (Button) dialog.findViewById(R.id.accept);

            cancelBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            acceptBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Stores message_not_photo as "Y"; this class does not read that key.
                    Preferences.putString("message_not_photo", "Y", mainActivity);
                }
            });
            dialog.show();
        }

        else if (status.equals("2") && !Preferences.containsKey("message_photo_pending", mainActivity)) {
            final NiftyDialogBuilder dialog = NiftyDialogBuilder.getInstance(mainActivity);
            dialog.withTitle(null);
            dialog.withMessage(null);
            dialog.isCancelableOnTouchOutside(false);
            dialog.withDialogColor(android.graphics.Color.TRANSPARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.withDuration(500);
            dialog.withEffect(Effectstype.Slidetop);
            dialog.setCustomView(R.layout.modal_general, mainActivity);
            TextView text = (TextView) dialog.findViewById(R.id.text);
            TextView userName = (TextView) dialog.findViewById(R.id.title);
            userName.setText(""+AppHelper.getCapitalizedNickname(mainActivity));
            text.setText(""+mainActivity.getResources().getString(R.string.advert_photo_pending_profile));

            Button cancelBtn = (Button) dialog.findViewById(R.id.exit);
            ViewUtils.hide(cancelBtn);
            Button acceptBtn = (Button) dialog.findViewById(R.id.accept);

            cancelBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            acceptBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Once this key exists, later loads no longer show the status "2" dialog.
                    Preferences.putString("message_photo_pending", "Y", mainActivity);
                }
            });
            dialog.show();
        }
    }

    /**
     * Shows the small progress bar until Picasso either loads the url or falls back to the no_foto
     * image; both callbacks hide the bar.
     */
    public void loadProfileImage(String url) {
        ViewUtils.show(imageProgressBar);
        Picasso.with(mainActivity).load(url).error(R.drawable.no_foto).into(profileImage, new com.squareup.picasso.Callback(){
            @Override public void onSuccess() {
                ViewUtils.hide(imageProgressBar);
            }

            @Override public void onError() {
                ViewUtils.hide(imageProgressBar);
            }
        });
    }

    @Override
    public void onResume() {

        // Every resume reloads the profile when connected, so returning from CameraPhotoCapture
        // refreshes the avatar and the grid.
        super.onResume();

        if (NetworkUtils.isNetworkConnected(mainActivity))
            loadProfile();
        else
            Toast.makeText(mainActivity, R.string.check_internet, Toast.LENGTH_SHORT).show();

        // The change button is shown here whatever the connection or the reply.
        showChangeButton();
        MyApplication.getInstance().trackScreen("fragment profile");

    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
