/*
 * Lets the user pick a photo from the gallery or the camera, crop it square, save it as a JPEG and
 * preview it in a circle with an optional 90-degree rotation, then upload it and refresh the
 * stored profile. A tap on the camera button or the image checks permissions and opens
 * showImageSourceDialog, which calls launchGallery or launchCamera. onActivityResult sends the
 * chosen image to startCrop, and handleCropResult runs PhotoSaveTask, which sets photoPath and
 * photoBitmap. The OK button does nothing until photoPath is set; it then runs ProfileUploadTask,
 * whose success path calls fetchProfile and moves on to MainActivity.
 */
package com.android.slidingmenu.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.callbacks.LandingCallback;
import com.android.slidingmenu.util.AppHelper;
import com.talrodor.flamer.utility.NetworkUtils;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.ViewUtils;
import com.talrodor.flamer.model.BasicResponse;
import com.talrodor.flamer.model.PhotosResponse;
import com.talrodor.flamer.utility.CircleTransformation;
import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.quimica.android.R;
import com.soundcloud.android.crop.Crop;
import showcase.material.view.widget.ShowcaseView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements LandingCallback only so ProfileUploadTask can call onDismiss or onConfirm on it; both
 * are empty here.
 */
public class UploadPhotoProfileActivity extends Activity implements LandingCallback {

    public ImageView profileImage;
    public ImageView rotateButton;
    public ImageView cameraButton;
    public ImageView layerImage;
    public TextView titleText;
    public TextView bodyText;
    public TextView descriptionText;
    public TextView cancelText;
    public Button okButton;
    public ProgressBar rotateProgress;
    /**
     * Holds the MediaStore row the camera writes to after launchCamera, then is replaced in
     * startCrop by the crop output file, which PhotoSaveTask reads.
     */
    public Uri photoUri = null;
    public Bitmap photoBitmap;
    /**
     * An empty string means no photo has been saved yet. PhotoSaveTask sets it, RotateImageTask
     * overwrites that file, and ProfileUploadTask uploads it.
     */
    private String photoPath = "";
    private String sessionToken;
    /**
     * Read from the "TYPE" extra. Only the value 1 makes the upload send isProfile "1"; any other
     * value, including the default 0 when the extra is missing, sends "2".
     */
    private int photoType;
    /**
     * Passed into PhotoSaveTask as its rotation argument, so AppHelper.loadRotatedBitmap receives
     * 0 for gallery images and 1 for camera images.
     */
    public int sourceType = 0;// 0 galeria 1 camara

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_upload_photo_profile);

        initViews();

        // getExtras returns null when the activity is started without extras; photoType then keeps
        // its default of 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            photoType = bundle.getInt("TYPE");
        }
    }

    /**
     * Does not call super, so the back key does not close this screen. The user leaves only
     * through cancelPhoto or a successful upload.
     */
    @Override
    public void onBackPressed() {
    }

    public void initViews() {

        // Inicializando vistas
        profileImage = (ImageView) findViewById(R.id.imageProfile);
        rotateButton = (ImageView) findViewById(R.id.rotateImage);
        cameraButton = (ImageView) findViewById(R.id.camera);
        layerImage = (ImageView) findViewById(R.id.layerimage);
        titleText = (TextView) findViewById(R.id.title);
        bodyText = (TextView) findViewById(R.id.body);
        descriptionText = (TextView) findViewById(R.id.description);
        cancelText = (TextView) findViewById(R.id.txtCancel);
        okButton = (Button) findViewById(R.id.btnOk);
        rotateProgress = (ProgressBar) findViewById(R.id.progressBarRotate);
        // Read once here for the upload. fetchProfile reads the token from Preferences again on
        // its own.
        sessionToken = com.android.slidingmenu.util.Preferences.getString("sessionToken", this);

        // Agregando eventos click a las acciones
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Because the two checks are joined with &&, permissions are requested only when
                // both are denied. If either one is granted, the dialog opens, and the later steps
                // check storage and camera again.
                if (ActivityCompat.checkSelfPermission(UploadPhotoProfileActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(UploadPhotoProfileActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                    // Request code 22 is handled in onRequestPermissionsResult, which opens the
                    // source dialog when the first permission is granted.
                    ActivityCompat.requestPermissions(UploadPhotoProfileActivity.this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA},
                            22);
                } else {
                    showImageSourceDialog();
                }
            }
        });

        // Tapping the preview image behaves exactly like the camera button, so the user can
        // replace the photo.
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ActivityCompat.checkSelfPermission(UploadPhotoProfileActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(UploadPhotoProfileActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(UploadPhotoProfileActivity.this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA},
                            22);
                } else {
                    showImageSourceDialog();
                }
            }
        });

        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // photoBitmap stays null until PhotoSaveTask has loaded a photo, so taps before
                // that are ignored.
                if (photoBitmap != null) {
                    // execute uses AsyncTask's serial executor, so repeated taps queue up and each
                    // one rotates the result of the previous run.
                    new RotateImageTask().execute(new String[0]);
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (NetworkUtils.isNetworkConnected(UploadPhotoProfileActivity.this)) {
                    // Without a saved photo the tap is silently ignored; no message is shown.
                    if (!photoPath.equals("")) {
                        ProfileUploadTask uploadTask;
                        if (photoType == 1)
                        {
                            uploadTask = new ProfileUploadTask(photoPath, sessionToken, true);
                        } else {
                            uploadTask = new ProfileUploadTask(photoPath, sessionToken, false);
                        }
                        uploadTask.setListener(UploadPhotoProfileActivity.this);
                        // Runs on the thread pool instead of the serial queue, so a rotation task
                        // still in that queue does not delay the upload.
                        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    }
                } else {
                    AppHelper.showModalDialog(UploadPhotoProfileActivity.this, "", UploadPhotoProfileActivity.this.getResources().getString(R.string.check_internet));
                }

            }
        });

    }

    /**
     * Posts the session token, device IP and app version as a form to /api/getProfile. The
     * progress dialog is passed in by ProfileUploadTask and stays visible until a callback here
     * dismisses it. On success it saves the account type and the first profile image URL and opens
     * MainActivity.
     */
    public void fetchProfile(String imagePath, final ProgressDialog progressDialog) {

        OkHttpClient client = new OkHttpClient();

        FormBody requestBody = new FormBody.Builder()
                .add("sessionToken", "" + com.android.slidingmenu.util.Preferences.getString("sessionToken", this))
                .add("ip", "" + AppHelper.getDeviceIp(this))
                .add("version", AppHelper.getAppVersion(this))
                .build();

        Request request = new Request.Builder()
                .url(getString(R.string.url_server) + "/api/getProfile")
                .post(requestBody)
                .build();

        // enqueue runs the callbacks on an OkHttp worker thread, which is why every dialog and
        // toast below goes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                progressDialog.dismiss();
                Looper.prepare();
                UploadPhotoProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.showModalDialog(UploadPhotoProfileActivity.this, "", UploadPhotoProfileActivity.this.getResources().getString(R.string.check_internet));
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads and consumes the whole body, so the body can only be read this
                // one time.
                final String myResponse = response.body().string();
                Log.d("quimicaT", "respuesta: " + myResponse);
                progressDialog.dismiss();

                Looper.prepare();
                try {
                    // Malformed JSON throws, and an empty body makes fromJson return null, so
                    // reading success throws. Both cases reach the outer catch and show the
                    // error_reponse_server toast.
                    PhotosResponse profileResponse = new Gson().fromJson(myResponse, PhotosResponse.class);
                    if (profileResponse.success) {

                        try {
                            com.android.slidingmenu.util.Preferences.putString("user_status", "" + profileResponse.accountTypeId, UploadPhotoProfileActivity.this);
                            // An empty profileImages list makes get(0) throw. The inner catch only
                            // prints it, so the user stays on this screen with the dialog already
                            // dismissed.
                            com.android.slidingmenu.util.Preferences.putString("avatar_user", "" + profileResponse.profileImages.get(0).imageUrl, UploadPhotoProfileActivity.this);

                            Intent intent = new Intent(UploadPhotoProfileActivity.this, MainActivity.class);
                            // The value 1 marks a completed upload; cancelPhoto sends 2 for the
                            // skipped case.
                            intent.putExtra("finish_tutorial", 1);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
                            // Finishing removes this screen, so returning from MainActivity does
                            // not show it again.
                            finish();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finally {
                            response.body().close();
                        }
                    } else {
                        // The server answered but reported failure; this toast reuses the
                        // connectivity message.
                        UploadPhotoProfileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(UploadPhotoProfileActivity.this, R.string.check_internet, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UploadPhotoProfileActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UploadPhotoProfileActivity.this, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    /**
     * Builds a new dialog on every call, with buttons for gallery, camera and cancel.
     */
    public void showImageSourceDialog() {

        final Dialog dialog = new Dialog(UploadPhotoProfileActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.modal_select_image);

        Button btnGalery = (Button) dialog.findViewById(R.id.galeria);
        Button btnCamera = (Button) dialog.findViewById(R.id.camara);
        Button btnCancel = (Button) dialog.findViewById(R.id.cancelar);

        // Clearing the transformation method removes any all-caps transformation, so the button
        // labels show exactly as written in the layout.
        btnGalery.setTransformationMethod(null);
        btnCamera.setTransformationMethod(null);
        btnCancel.setTransformationMethod(null);

        btnGalery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                launchGallery();
            }
        });

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the storage permission is checked here. If it is denied, both permissions
                // are requested under code 22 and this dialog stays open. A grant then opens a
                // second dialog from onRequestPermissionsResult.
                if (ActivityCompat.checkSelfPermission(UploadPhotoProfileActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(UploadPhotoProfileActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                            22);
                } else {
                    dialog.dismiss();
                    // Camera permission is checked again inside launchCamera.
                    launchCamera();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Only request code 22 is handled. The code 0 request from launchCamera has no case, so after
     * granting the camera the user has to tap again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        switch (requestCode) {
            case 22: {
                // The length check covers an interrupted request, which returns empty arrays.
                // Index 0 is the storage permission, since it comes first in every request that
                // uses code 22.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    showImageSourceDialog();
                }
            }
        }
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onConfirm() {
    }

    /**
     * Leaves with finish_tutorial set to 2 and finishes this activity. Together with a successful
     * upload, this is the only way out, because back is disabled.
     */
    public void cancelPhoto(View v) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("finish_tutorial", 2);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
        this.finish();
    }


    /**
     * A successful crop has already written the square image to photoUri, the temporary file set
     * in startCrop. PhotoSaveTask then decodes it and saves the final copy.
     */
    private void handleCropResult(int resultCode, Intent data) {
        if (resultCode == android.app.Activity.RESULT_OK) {
            new PhotoSaveTask(photoUri, photoPath, sourceType).execute(new String[0]);
        } else {
            // This restores the camera button that was hidden when
            // the camera returned.
            if (resultCode == RESULT_CANCELED) {
                ViewUtils.hide(layerImage);
                ViewUtils.show(cameraButton);
                Toast.makeText(this, R.string.canceled_photo, Toast.LENGTH_SHORT).show();
            } else if (resultCode == Crop.RESULT_ERROR) {
                // The crop library stores the failure in the result intent; only its message is
                // shown.
                Throwable e = Crop.getError(data);
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * insert creates an empty MediaStore image row and returns its content Uri, and the camera
     * writes the full-size picture there through EXTRA_OUTPUT. If insert returns null, the 7896
     * result branch shows try_again.
     */
    public void launchCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "Camera_Example.jpg");
        values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
        photoUri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        cameraIntent.putExtra("return-data", true);

        // The MediaStore row already exists at this point, even when the capture waits for the
        // camera permission.
        if (ActivityCompat.checkSelfPermission(UploadPhotoProfileActivity.this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(UploadPhotoProfileActivity.this, new String[]{Manifest.permission.CAMERA}, 0);

        } else {
            // Request code 7896 is matched in onActivityResult.
            startActivityForResult(cameraIntent, 7896);
        }
    }

    public void launchGallery()
    {

        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 7890);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the screen from picking to confirming. It is called by PhotoSaveTask once the image
     * has been saved.
     */
    public void showConfirmState() {
        // Ocultando botones de cancelar y describir
        ViewUtils.hide(cancelText);
        ViewUtils.hide(descriptionText);

        // Mostrando botón ok
        ViewUtils.show(okButton);

        // Cambiando textos
        titleText.setText(getResources().getString(R.string.title_confirm_photo));
        bodyText.setText(getResources().getString(R.string.msg_confirm_photo));

    }

    /**
     * Sends results to three flows: crop, camera (7896) and gallery (7890). Both capture flows end
     * in startCrop, and the crop flow ends in handleCropResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // The crop comes back here because startCrop launches it with this activity.
        if (requestCode == Crop.REQUEST_CROP) {
            handleCropResult(resultCode, data);
        }  else if (requestCode == 7896) {

            if (resultCode == android.app.Activity.RESULT_OK) {

                // The overlay is shown and the camera button hidden before cropping; the cancel
                // branch in handleCropResult reverses both.
                ViewUtils.show(layerImage);
                ViewUtils.hide(cameraButton);

                if (photoUri != null) {

                    // A value of 1 marks a camera source for PhotoSaveTask's rotation argument.
                    sourceType = 1;
                    startCrop(photoUri);

                } else {
                    Toast.makeText(this, R.string.try_again, Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, R.string.canceled_photo, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.canceled_photo, Toast.LENGTH_SHORT).show();
            }

        }else if (requestCode == 7890) {

            if (resultCode == android.app.Activity.RESULT_OK) {

                // For ACTION_GET_CONTENT the chosen image comes back as the intent's data Uri,
                // which may be null.
                Uri selectedImage = data.getData();

                if (selectedImage != null) {
                    sourceType=0;
                    startCrop(selectedImage);
                }else {
                    Toast.makeText(this, R.string.try_again, Toast.LENGTH_SHORT).show();
                }

            }else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, R.string.canceled_photo, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * photoUri is replaced with the temporary file before cropping, so the camera's MediaStore Uri
     * is no longer referenced after this. asSquare fixes the crop to a 1:1 aspect ratio.
     */
    private void startCrop(Uri source) {
        photoUri = Uri.fromFile(createTempImageFile());
        Crop.of(source, photoUri).asSquare().start(this);
    }

    /**
     * Returns null when external storage is not mounted. The file name is fixed, so each crop
     * overwrites the previous temporary image. createNewFile returns false for an existing file,
     * and the file object is returned in every mounted case.
     */
    public static File createTempImageFile(){

        File tempFile = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            tempFile = new File(Environment.getExternalStorageDirectory(), "temporary_holder.jpg");
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
            }
        }

        return tempFile;
    }


    /**
     * onPreExecute shows a progress dialog that cannot be cancelled. doInBackground decodes the
     * saved file, re-encodes it and posts a multipart form. onUploadResult either dismisses the
     * dialog with an error or hands it to fetchProfile.
     */
    private class ProfileUploadTask extends AsyncTask {

        private String imagePath;
        private String sessionToken;
        private boolean isProfile;
        public ProgressDialog progressDialog;
        public BasicResponse response;
        /**
         * Starts true and is set to false only by the catch in doInBackground.
         */
        public boolean success = true;
        /**
         * Must be set with setListener before execution; onUploadResult skips the callback when it
         * is null.
         */
        private LandingCallback listener;

        public ProfileUploadTask(String imagePath, String sessionToken, boolean isProfile) {
            this.imagePath = imagePath;
            this.sessionToken = sessionToken;
            this.isProfile = isProfile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(UploadPhotoProfileActivity.this, R.style.CustomDialogTheme);
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // The text view is looked up in the custom layout just installed, so the content has
            // to be set before this call.
            TextView updateText = (TextView) progressDialog.findViewById(R.id.txtProgressDialog);
            updateText.setText("" + getResources().getString(R.string.updating_photo));
        }

        @Override
        protected Void doInBackground(Object... arg0) {

            try {

                // Any exception from here to the parse, whether a decode, network or JSON failure,
                // is caught below and becomes success = false.
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

                bitmap = AppHelper.scaleBitmap(bitmap, 640.0F, true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG quality 90 in memory. The bytes become the "imageUrl" part with the file
                // name profile.jpg.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);

                byte[] imageBytes = baos.toByteArray();

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(getString(R.string.url_server) + "/api/uploadPicture");

                ByteArrayBody byteArrayBody = new ByteArrayBody(imageBytes, "profile.jpg");
                MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                // The flag is "1" for a profile picture and "2" otherwise, following photoType ==
                // 1 in the OK handler.
                if (isProfile) {
                    reqEntity.addPart("isProfile", new StringBody("1"));
                } else {
                    reqEntity.addPart("isProfile", new StringBody("2"));
                }
                reqEntity.addPart("imageUrl", byteArrayBody);
                reqEntity.addPart("sessionToken", new StringBody(sessionToken));
                reqEntity.addPart("sdcardPath", new StringBody(imagePath));
                reqEntity.addPart("isFacebook", new StringBody("2"));
                reqEntity.addPart("so", new StringBody("1"));
                reqEntity.addPart("isPrivate", new StringBody("2"));
                // deviceVersion gets the value from AppHelper.getAppVersion, while appVersion
                // comes from the app_version string resource.
                reqEntity.addPart("deviceVersion", new StringBody("" + AppHelper.getAppVersion(UploadPhotoProfileActivity.this)));
                reqEntity.addPart("appVersion", new StringBody(getResources().getString(R.string.app_version)));
                reqEntity.addPart("model", new StringBody("" + android.os.Build.MODEL));
                reqEntity.addPart("brand", new StringBody("" + android.os.Build.BRAND));
                httppost.setEntity(reqEntity);

                HttpResponse responses = httpclient.execute(httppost);
                // The response is read as UTF-8 and the lines are joined without separators, which
                // is harmless for JSON.
                BufferedReader rd = new BufferedReader(new InputStreamReader(responses.getEntity().getContent(), "UTF-8"));
                String line;
                StringBuilder resFromServer = new StringBuilder();
                while ((line = rd.readLine()) != null) {
                    resFromServer.append(line);
                }
                response = new Gson().fromJson(resFromServer.toString(), BasicResponse.class);

            } catch (Exception e) {
                success = false;
                e.printStackTrace();
                Log.e(e.getClass().getName(), "" + e.getMessage());
            }
            return null;

        }

        public void setListener(LandingCallback listener) {
            this.listener = listener;
        }

        /**
         * Runs on the UI thread. The super call to onPostExecute does nothing for AsyncTask.
         */
        protected void onUploadResult(Void result) {
            super.onPostExecute(result);

            if (success) {
                // This is only reached with success still true. That means the catch in
                // doInBackground did not run and response was assigned from the parsed body,
                // which is null when the body is empty.
                if (response == null || !response.success) {
                    progressDialog.dismiss();
                    AppHelper.showModalDialog(UploadPhotoProfileActivity.this, "", UploadPhotoProfileActivity.this.getResources().getString(R.string.try_again));
                } else {
                    // Both errorNum branches notify the listener and then call fetchProfile.
                    if (response.errorNum == 0) {
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    } else {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                    // The progress dialog stays visible here; fetchProfile dismisses it in either
                    // callback.
                    fetchProfile(imagePath, progressDialog);
                }
            } else {
                // Any exception during the upload leads here, and the connectivity message is
                // shown whatever the actual cause was.
                progressDialog.dismiss();
                AppHelper.showModalDialog(UploadPhotoProfileActivity.this, "", UploadPhotoProfileActivity.this.getResources().getString(R.string.check_internet));
            }
        }

        /**
         * The task is a raw AsyncTask, so these Object overrides cast and forward to the typed
         * helpers; a null result casts without error.
         */
        @Override
        protected void onPostExecute(Object result) {
            onUploadResult((Void) result);
        }

    }

    /**
     * Each run rotates the shared photoBitmap, overwrites the file at photoPath with it, and shows
     * the result as a circle. That file is what ProfileUploadTask later uploads.
     */
    public class RotateImageTask extends AsyncTask {

        File photoFile;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ViewUtils.show(rotateProgress);
        }

        protected String rotateImage(String... params) {
            // photoBitmap is replaced rather than copied, so each tap builds on the last rotation.
            photoBitmap = AppHelper.rotateBitmap(photoBitmap, 90.0F);

            photoFile = new File(photoPath);
            FileOutputStream fos;

            try {
                fos = new FileOutputStream(photoFile);
                // Re-encodes at quality 100 over the saved copy; write errors are only printed.
                photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Shows a circle made by AppHelper.toCircleBitmap from the in-memory bitmap, whereas
         * onImageSaved uses Picasso with CircleTransformation on the file.
         */
        protected void onImageRotated(String result) {
            super.onPostExecute(result);

            ViewUtils.show(profileImage);
            // Convertir a circulo
            Bitmap roundedBitmap = AppHelper.toCircleBitmap(photoBitmap);
            profileImage.setImageBitmap(roundedBitmap);
            ViewUtils.hide(rotateProgress);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return rotateImage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onImageRotated((String) result);
        }
    }

    /**
     * Copies the cropped image to a timestamp-named JPEG in the external storage root, records it
     * in photoPath and loads photoBitmap from it. Only an IOException sets success to false.
     */
    class PhotoSaveTask extends AsyncTask {

        public ProgressDialog progressDialog;
        public Uri sourceUri;
        public File savedFile ;
        public String path;
        public boolean success = true;
        /**
         * Receives sourceType, so it holds 0 or 1 and not a number of degrees.
         */
        public int rotation=0;

        public PhotoSaveTask(Uri sourceUri, String path, int rotate) {
            this.sourceUri = sourceUri;
            this.path = path;
            this.rotation=rotate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Creando vista de cargando
            progressDialog = new ProgressDialog(UploadPhotoProfileActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.proccessing_image));


            progressDialog.show();
        }

        protected String saveImage(String... params) {

            try {
                // Obteniendo bitmap
                InputStream imageStream = getContentResolver().openInputStream(sourceUri);
                Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                imageStream.close();

                // Generando nombre para la imagen
                String fileName = new Date().getTime() + ".jpg";

                // Obteniendo directorio raiz
                File root = Environment.getExternalStorageDirectory();


                savedFile = new File(root, fileName);


                // Set on the background thread. From this point the OK button will upload this
                // file.
                photoPath = savedFile.getPath();

                FileOutputStream fos = new FileOutputStream(savedFile);
                selectedImage.compress(Bitmap.CompressFormat.JPEG, 95,
                        fos);

                int height = selectedImage.getHeight();
                int width = selectedImage.getWidth();
                int targetWidth = 1024;

                float scaleWidth = ((float) targetWidth) / width;
                // Because height cancels out, scaleHeight equals scaleWidth. For example, a width of
                // 2048 gives 1024 / 2048 = 0.5 on both axes, which keeps the aspect ratio.
                float scaleHeight = height * scaleWidth / height;
                // La matriz se calcula pero no se aplica al bitmap
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);

                // Reads the file back from photoPath instead of reusing selectedImage, passing the
                // source flag as the rotation argument.
                photoBitmap =  AppHelper.loadRotatedBitmap(photoPath, rotation);


                fos.flush();
                fos.close();

            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }

            return null;
        }

        /**
         * The dialog is dismissed on both paths. The rotate button, its showcase hint and the
         * preview are shown only when photoBitmap loaded.
         */
        protected void onImageSaved(String result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
            if (success) {

                ViewUtils.show(profileImage);
                ViewUtils.show(layerImage);
                ViewUtils.hide(cameraButton);
                showConfirmState();

                if (photoBitmap != null) {
                    ViewUtils.show(rotateButton);
                    showCase(rotateButton);
                    ViewUtils.show(profileImage);
                    profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Loads the saved file, not photoBitmap, so the preview shows the bytes that
                    // will be uploaded.
                    Picasso.with(UploadPhotoProfileActivity.this).load(new File(photoPath)).transform(new CircleTransformation()).into(profileImage);
                }
            } else {

                Toast.makeText(UploadPhotoProfileActivity.this, R.string.error_reponse_server,
                        Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return saveImage((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onImageSaved((String)result);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.finish();
    }

    /**
     * Highlights the given view with a coloured mask, a Spanish hint about rotating the photo and
     * a dismiss label, shown with no delay.
     */
    public void showCase(View anchor) {

        new ShowcaseView.Builder(this)
                .setTarget(anchor)
                .setDismissText("ENTENDIDO")
                .setMaskColor(Color.parseColor("#43b5b6"))
                .setContentText("Este botón, sirve para rotar la foto.")
                .setDelay(0)
                .setShowcaseId("300")
                .show();

    }

}
