/*
 * Lets the user pick a photo from the gallery or take one with the camera, shows it, lets them
 * turn it in 90-degree steps and uploads it to the server as a multipart POST. A result from
 * either source goes to LoadImageTask, after a square crop first when type is 1. That task writes
 * a JPEG copy to external storage, stores its path in photoPath and fills the shared bitmap field
 * for display. RotateImageTask turns that bitmap and writes it back over photoPath, and
 * UploadPictureTask reads the file at photoPath, so the upload sends whatever the last load or
 * rotation wrote. The upload reports back through this activity's LandingCallback methods, which
 * finish it or, for type 1, show a closing dialog first. Request codes 1 (camera), 2345 (gallery),
 * Crop.REQUEST_CROP and permission request 21 tie each launch to its handler.
 */
package com.android.slidingmenu;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.callbacks.LandingCallback;
import com.android.slidingmenu.util.AnimationHelper;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.FontUtils;
import com.talrodor.flamer.utility.NetworkUtils;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.ViewUtils;
import com.talrodor.flamer.model.BasicResponse;
import com.google.gson.Gson;
import com.pnikosis.materialishprogress.ProgressWheel;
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

import okhttp3.MediaType;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class CameraPhotoCapture extends Activity implements LandingCallback {
  private static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");
  /**
   * Shows the loaded or rotated bitmap; the cancel and failure branches of onActivityResult clear
   * it to null.
   */
  public ImageView imageView;

  /* Photo uri*/
  public Uri photoUri = null;
  /**
   * Set to this in onCreate and handed to each UploadPictureTask as its listener, so upload
   * results arrive in onDismiss and onConfirm.
   */
  public CameraPhotoCapture activity = null;

  /* IMAGEPATH */
  private String photoPath = "";

  /* BITMAP */
  public Bitmap bitmap;

  /* BUTTONS */
  private Button uploadButton;
  /**
   * Hidden until an image result arrives; each tap runs rotateImage.
   */
  private ImageView rotateButton;

  /**
   * Shown while RotateImageTask runs and hidden again at the end of its onPostExecute.
   */
  public ProgressWheel progressWheel;

  /* PROPERTIES */
  public int imageSource = 100;
  /**
   * Read from the OPEN extra: 1 opens the gallery and 2 the camera at the end of onCreate, and any
   * other value waits for a button. It also picks the target after permission request 21. The
   * default 100 holds only when no extras are passed; with extras but no OPEN key, getInt gives 0.
   */
  public int openMode = 100;

  /* SESSION */
  private String sessionToken;

  /* Type 1 crops the photo and uploads it as profile photo */
  private int type;

  /**
   * Handles the crop result. On success it loads photoUri, which cropImage pointed at the temp
   * file, using the imageSource recorded before the crop (1 camera, 0 gallery). A cancel and a
   * Crop.RESULT_ERROR both clear the preview and hide the upload and rotate buttons; any other
   * code changes nothing, and data is not read.
   */
  private void handleActivityResult(int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      showCase(rotateButton);
      new LoadImageTask(photoUri, photoPath, imageSource).execute();
    } else if (resultCode == RESULT_CANCELED) {
      Toast.makeText(this, R.string.canceled_photo, Toast.LENGTH_SHORT).show();
      imageView.setImageBitmap(null);
      ViewUtils.hide(uploadButton);
      ViewUtils.hide(rotateButton);
    } else if (resultCode == Crop.RESULT_ERROR) {
      Toast.makeText(this, R.string.canceled_photo, Toast.LENGTH_SHORT).show();
      imageView.setImageBitmap(null);
      ViewUtils.hide(uploadButton);
      ViewUtils.hide(rotateButton);
    }
  }

  /***
   * Crop aceptable image size.
   *
   * @param source is the uri from source image.
   */
  private void cropImage(Uri source) {
    // photoUri is replaced by the temp file, so the crop result, not the camera row, is what gets
    // loaded when REQUEST_CROP returns.
    photoUri = Uri.fromFile(createTempImageFile());
    // asSquare fixes a 1:1 aspect, so a cropped image later fits the 640 upload square exactly, as
    // 640x640.
    Crop.of(source, photoUri).asSquare().start(this);
  }

  /***
   * Creates a temp image.
   *
   * @return the temp image file, or null if external storage is not mounted.
   */
  public static File createTempImageFile() {
    File imageFile = null;
    String state = Environment.getExternalStorageState();
    if (state.equals(Environment.MEDIA_MOUNTED)) {
      // The name is fixed, so every crop reuses and overwrites the same file at the root of
      // external storage.
      imageFile = new File(Environment.getExternalStorageDirectory(),
              "temporary_holder" + ".jpg");
      try {
        // A failure to create the file is ignored; while storage is mounted the File is returned
        // either way, and the crop output is written to its Uri.
        imageFile.createNewFile();
      } catch (IOException ignored) {
      }
    }
    return imageFile;
  }

  /***
   * Opens device camera.
   */
  private void openCamera() {
    /*
    * define the file-name to save photo taken by
    * Camera activity
    */
    String fileName = "Camera_Example.jpg";

    /*
     * create parameters for Intent with filename
     */
    ContentValues values = new ContentValues();
    // Title and description label the MediaStore row that the insert below creates; the camera
    // writes its full-size image into that row through EXTRA_OUTPUT.
    values.put(MediaStore.Images.Media.TITLE, fileName);
    values.put(MediaStore.Images.Media.DESCRIPTION,
            "Image capture by camera");

    /* photoUri is the current activity attribute, define and save it
     for later usage
     */
    photoUri = getContentResolver().insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

    // The Uri is kept in photoUri because the result branch for request code 1 loads from that
    // field, not from the returned intent.
    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

    intent.putExtra("return-data", true);

    // The MediaStore row is inserted before this check, so it exists even when the permission
    // dialog is shown instead of the camera. Request code 1 routes the result to the camera branch
    // of onActivityResult.
    if (ActivityCompat.checkSelfPermission(CameraPhotoCapture.this, android.Manifest
            .permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      AppHelper.showModalDialog(CameraPhotoCapture.this, ""
              , getResources().getString(R.string.check_permision_camera));

    } else {
      startActivityForResult(intent, 1);
    }
  }

  /***
   * Opens file explorer depending of android OS version.
   */
  private void openGallery() {

    try {

      // Below KitKat ACTION_GET_CONTENT is used, and from KitKat on the document picker. Both use
      // request code 2345, so onActivityResult handles them the same way.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 2345);
      } else {
        openDocumentPicker();
      }

    } catch (ActivityNotFoundException e) {
      // openDocumentPicker also runs inside this try, so with no app to handle either intent the
      // exception is only logged and the screen stays as it is.
      e.printStackTrace();

    }
  }

  /***
   * Opens the document picker for KitKat and up devices.
   */
  private void openDocumentPicker() {
    // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream, which
    // LoadImageTask needs for openInputStream.
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("image/*");
    startActivityForResult(intent, 2345);
  }

  /***
   * @param source original bitmap
   * @param windowSizePx square window size in pixels
   * @param filter anti-aliasing
   * @return new scaled bitmap that fits within the area nxn
   */
  public Bitmap scaleBitmap(Bitmap source, float windowSizePx,
                            boolean filter) {



    float scale;
    // The smaller ratio keeps the aspect ratio and makes the longer side equal windowSizePx. For
    // example, 1280x960 into 640 gives min(0.5, 0.667) = 0.5, so 640x480; a 480x320 image gives
    // 1.333 and is enlarged to 640x427 after rounding.
    scale = Math.min(windowSizePx / source.getWidth(), windowSizePx /
            source.getHeight());
    return Bitmap.createScaledBitmap(source, Math.round(source.getWidth() *
            scale), Math.round(source.getHeight() * scale), filter);
  }

  /**
   * Starting async task to rotate image.
   *
   */
  public void rotateImage() {
    // The animation runs on the main thread, and the rotation itself runs in the background task.
    AnimationHelper.animateScale(CameraPhotoCapture.this, rotateButton);
    new RotateImageTask().execute();
  }

  @Override
  public void onDismiss() {
    // Called by UploadPictureTask when the server reports success with errorNum 0. For type 1 a
    // non-cancelable notice with the nickname appears, and accept records message_photo_pending as
    // Y and finishes; other types finish at once.
    if (type == 1) {
      final Dialog dialog = new Dialog(this
              , R.style.PauseDialog);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setCancelable(false);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color
              .TRANSPARENT));
      dialog.setContentView(R.layout.modal_general);

      TextView title = (TextView) dialog.findViewById(R.id.title);
      title.setText("" + AppHelper.getCapitalizedNickname(this));
      TextView text = (TextView) dialog.findViewById(R.id.text);
      text.setText("" + getResources()
              .getString(R.string.advert_photo_pending_welcome));

      Button cancel = (Button) dialog.findViewById(R.id.exit);
      // With the exit button hidden and the dialog non-cancelable, accept is the only way out.
      ViewUtils.hide(cancel);
      Button confirm = (Button) dialog.findViewById(R.id.accept);

      cancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
        }
      });

      confirm.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
          Preferences.putString("message_photo_pending", "Y",
                  CameraPhotoCapture.this);
          finish();
        }
      });
      dialog.show();


    } else {
      finish();
    }

  }

  /**
   * Called when the server replies with success but a nonzero errorNum; it does nothing, so the
   * activity stays open with no message.
   */
  @Override
  public void onConfirm() {}

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
                                  Intent data) {

    super.onActivityResult(requestCode, resultCode, data);

    // Results of the crop started in cropImage come back under REQUEST_CROP. The cropped file is then at
    // photoUri, so only the result code is needed here.
    if (requestCode == Crop.REQUEST_CROP) {
      handleActivityResult(resultCode, data);

    } else if (requestCode == 1) {
      // Camera result: photoUri holds the MediaStore row created in openCamera.
      if (resultCode == RESULT_OK) {

        // The buttons are shown before the image loads, and hidden again below if photoUri is
        // null.
        uploadButton.setVisibility(View.VISIBLE);
        ViewUtils.show(rotateButton);
        showCase(rotateButton);


        if (photoUri != null) {
          // With type 1 the camera shot is cropped first. It is loaded when the crop returns under
          // REQUEST_CROP.
          if (type == 1) {
            // imageSource 1 marks a camera image for handleActivityResult, because cropImage
            // replaces photoUri with the temp file.
            imageSource = 1;
            cropImage(photoUri);
          } else {
            // Without a crop, the camera row is loaded directly with source type 1.
            new LoadImageTask(photoUri, photoPath, 1).execute();
          }
        } else {
          imageView.setImageBitmap(null);
          ViewUtils.hide(uploadButton);
          ViewUtils.hide(rotateButton);
          Toast.makeText(this, R.string.try_again_upload_photo, Toast
                  .LENGTH_SHORT).show();

        }

      } else if (resultCode == RESULT_CANCELED) {
        imageView.setImageBitmap(null);
        ViewUtils.hide(uploadButton);
        ViewUtils.hide(rotateButton);
        Toast.makeText(this, R.string.canceled_photo, Toast.LENGTH_SHORT)
                .show();
      } else {
        // Any other result code is handled like a cancel.
        imageView.setImageBitmap(null);
        ViewUtils.hide(uploadButton);
        ViewUtils.hide(rotateButton);
        Toast.makeText(this, R.string.canceled_photo, Toast.LENGTH_SHORT)
                .show();
      }
    } else if (requestCode == 2345) {
      if (resultCode == RESULT_OK) {
        // The gallery and the document picker return the chosen image as the intent's data Uri.
        Uri uri = data.getData();
        if (uri != null) {
          uploadButton.setVisibility(View.VISIBLE);
          ViewUtils.show(rotateButton);
          showCase(rotateButton);
          if (type == 1) {
            // imageSource 0 marks a gallery image for the load after cropping; without a crop, the
            // picked Uri is loaded straight away with source type 0.
            imageSource = 0;
            cropImage(uri);
          } else {
            new LoadImageTask(uri, photoPath, 0).execute();
          }


        } else {
          ViewUtils.hide(uploadButton);
          ViewUtils.hide(rotateButton);
          Toast.makeText(this, R.string.try_again_upload_photo, Toast
                  .LENGTH_SHORT).show();
        }
      } else if (resultCode == RESULT_CANCELED) {
        Toast.makeText(this, R.string.canceled_photo, Toast.LENGTH_SHORT)
                .show();
        imageView.setImageBitmap(null);
        ViewUtils.hide(uploadButton);
        ViewUtils.hide(rotateButton);
      } else {
        // Other result codes show the cancel toast and hide the buttons, but leave the current
        // preview in place.
        Toast.makeText(this, R.string.canceled_photo, Toast.LENGTH_SHORT)
                .show();
        ViewUtils.hide(uploadButton);
        ViewUtils.hide(rotateButton);
      }
    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must come before setContentView, since window features cannot be requested once content is
    // set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.camera_activity);

    activity = this;

    // The token is read once here, so later changes in Preferences do not reach uploads started
    // from this instance.
    sessionToken = Preferences.getString("sessionToken",
            CameraPhotoCapture.this);

    imageView = (ImageView) findViewById(R.id.showImg);

    progressWheel = (ProgressWheel) findViewById(R.id
            .progressBarRotateImage);


    Bundle extras = getIntent().getExtras();

    // Without extras, type stays 0 and openMode keeps 100, so nothing opens automatically and
    // uploads go through the privacy dialog.
    if (extras != null) {

      type = extras.getInt("TYPE");
      openMode = extras.getInt("OPEN");


    }


    Button gallery = (Button) findViewById(R.id.gallery);
    Button camera = (Button) findViewById(R.id.photo);

    rotateButton = (ImageView) findViewById(R.id.btn_rotate);

    uploadButton = (Button) findViewById(R.id.upload);
    uploadButton.setTypeface(FontUtils.getTypeface(CameraPhotoCapture
            .this));
    camera.setTypeface(FontUtils.getTypeface(CameraPhotoCapture
            .this));
    gallery.setTypeface(FontUtils.getTypeface(CameraPhotoCapture
            .this));

    // Upload and rotate stay hidden until an image result arrives.
    uploadButton.setVisibility(View.GONE);
    ViewUtils.hide(rotateButton);


    gallery.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openGallery();
      }
    });

    camera.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // The request is made when either permission is missing. With both granted the camera
        // opens straight away.
        if (ActivityCompat.checkSelfPermission(CameraPhotoCapture.this, android.Manifest
                .permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(CameraPhotoCapture.this, android.Manifest
                        .permission.CAMERA
                )
                        != PackageManager.PERMISSION_GRANTED) {
          // Request code 21 brings the answer to onRequestPermissionsResult, which picks the
          // target from openMode, not from this button.
          ActivityCompat.requestPermissions(CameraPhotoCapture.this, new
                  String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                  android.Manifest.permission.CAMERA}, 21);

        } else {
          openCamera();
        }
      }
    });

    uploadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Upload needs a network and a non-empty photoPath. photoPath stays empty until a
        // LoadImageTask has named its output file, so taps before that do nothing.
        if (NetworkUtils.isNetworkConnected(CameraPhotoCapture.this)) {
          if (!photoPath.equals("")) {
            // type 1 uploads at once as a profile photo with privacy flag 2; other types ask for
            // privacy first.
            if (type == 1) {
              UploadPictureTask uploadPictureTask =
                      new UploadPictureTask(photoPath, sessionToken,
                              true, "2");
              uploadPictureTask.setListener(activity);
              // THREAD_POOL_EXECUTOR lets the upload run alongside other AsyncTasks instead of
              // queuing behind them on the serial executor.
              uploadPictureTask.executeOnExecutor(AsyncTask
                      .THREAD_POOL_EXECUTOR);
            } else {

              final Dialog dialog = new Dialog(CameraPhotoCapture.this
                      , R.style.PauseDialog);
              dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
              dialog.getWindow().setBackgroundDrawable(new
                      ColorDrawable(Color
                      .TRANSPARENT));
              dialog.setContentView(R.layout.modal_general);

              TextView title = (TextView) dialog.findViewById(R.id.title);
              TextView text = (TextView) dialog.findViewById(R.id.text);
              title.setText("Privacidad");
              text.setText("Define la privacidad para está foto.\nLas fotos " +
                      "privadas, solo las podrán ver quien tu quieras.");

              Button cancel = (Button) dialog.findViewById(R.id.exit);
              cancel.setText("PÚBLICA");
              Button confirm = (Button) dialog.findViewById(R.id.accept);
              confirm.setText("PRIVADA");


              // The exit button, relabelled PÚBLICA, uploads with privacy flag 2.
              cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  dialog.dismiss();
                  UploadPictureTask uploadPictureTask =
                          new UploadPictureTask(photoPath, sessionToken,
                                  false, "2");
                  uploadPictureTask.setListener(activity);
                  uploadPictureTask
                          .executeOnExecutor(AsyncTask
                                  .THREAD_POOL_EXECUTOR);

                }
              });

              // The accept button, relabelled PRIVADA, uploads with privacy flag 1; both choices
              // send isProfile false.
              confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  dialog.dismiss();
                  UploadPictureTask uploadPictureTask =
                          new UploadPictureTask(photoPath, sessionToken,
                                  false, "1");
                  uploadPictureTask.setListener(activity);
                  uploadPictureTask
                          .executeOnExecutor(AsyncTask
                                  .THREAD_POOL_EXECUTOR);

                }
              });
              dialog.show();

            }
          }
        } else {
          AppHelper.showModalDialog(CameraPhotoCapture.this
                  , ""
                  , getResources().getString(R.string.check_internet));
        }

      }
    });


    // openMode 1 requests permissions only when both are missing, while openMode 2 requests them
    // when either is missing; both use request 21.
    if (openMode == 1) {

      if (ActivityCompat.checkSelfPermission(CameraPhotoCapture.this, android.Manifest
              .permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED &&
              ActivityCompat.checkSelfPermission(CameraPhotoCapture.this, android.Manifest
                      .permission.CAMERA
              )
                      != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(CameraPhotoCapture.this, new
                String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA}, 21);

      } else {
        openGallery();
      }

    } else if (openMode == 2) {

      if (ActivityCompat.checkSelfPermission(CameraPhotoCapture.this, android.Manifest
              .permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED ||
              ActivityCompat.checkSelfPermission(CameraPhotoCapture.this, android.Manifest
                      .permission.CAMERA
              )
                      != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(CameraPhotoCapture.this, new
                String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA}, 21);

      } else {
        openCamera();
      }

    }

    rotateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        rotateImage();

      }
    });
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Set on every pause, which includes each launch of the camera, picker or cropper from this
    // screen.
    Preferences.putString("activity_from_camera", "Y", CameraPhotoCapture.this);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Only request 21 is handled. Only grantResults[0], the storage permission in request order,
    // is checked. When it is granted, openMode 1 opens the gallery and any other value the camera,
    // which then checks CAMERA itself.
    switch (requestCode) {
      case 21: {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          if (openMode == 1) {
            openGallery();
          } else {
            openCamera();
          }
        }
        return;
      }
    }
  }

  /**
   * Copies the image at uri into a new JPEG on external storage and loads it into the shared
   * bitmap field. photoPath and bitmap are written on the worker thread and read on the main
   * thread in onPostExecute and by the later tasks.
   */
  class LoadImageTask extends AsyncTask<String, Void, String> {
    public ProgressDialog progressDialog;
    public boolean success = true;
    public Uri uri;
    public int sourceType = 0;
    public String outputPath;

    public LoadImageTask(Uri uri, String outputPath, int sourceType) {
      this.uri = uri;
      this.outputPath = outputPath;
      this.sourceType = sourceType;
    }


    @Override
    protected String doInBackground(String... string) {
      return loadImage(string);
    }

    protected String loadImage(String... string) {

      try {
        // openInputStream serves both the content Uris from the camera and picker and the file Uri
        // from cropImage.
        InputStream input = getContentResolver().openInputStream(uri);

        Bitmap originalBitmap = BitmapFactory.decodeStream(input);

        input.close();

        // The millisecond timestamp gives each load a new file name, so earlier copies are not
        // overwritten; photoPath points at this file for the rotate and upload steps.
        Long tsLong = new Date().getTime();
        String ts = tsLong.toString();
        String photoName = ts + ".jpg";

        File sdCard = Environment.getExternalStorageDirectory();
        File file = new File(sdCard, photoName);


        photoPath = file.getPath();

        FileOutputStream outputStream = new FileOutputStream(file);

        // Written at quality 95; the upload later decodes this file and recompresses it at 90
        // after scaling.
        originalBitmap.compress(Bitmap.CompressFormat.JPEG, 95,
                outputStream);

        int origHeight = originalBitmap.getHeight();
        final int destWidth = 1024;

        // scale matrix for the target width; it is not applied to the bitmap
        float scale = ((float) destWidth) / originalBitmap.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale(scale, origHeight * scale / origHeight);

        // sourceType, 1 for camera and 0 for gallery, is passed to the helper that builds the
        // displayed bitmap from photoPath.
        bitmap = AppHelper.loadRotatedBitmap(photoPath, sourceType);

        outputStream.flush();
        outputStream.close();

      } catch (Exception e) {
        e.printStackTrace();
        // Any exception, including a stream that decodes to null and then fails at compress, marks
        // the task failed, and onPostExecute shows the try-again toast.
        success = false;
      }

      return null;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(CameraPhotoCapture.this,
              R.style.CustomDialogTheme);
      progressDialog.setCancelable(false);
      progressDialog.show();
      // Called after show(), once the dialog has built its default layout, so the custom layout
      // replaces it.
      progressDialog.setContentView(R.layout.custom_progress_dialog);
      TextView tv = (TextView) progressDialog.findViewById(R.id
              .txtProgressDialog);

      tv.setText("" + getResources().getString(R.string.proccessing_image));


    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      progressDialog.dismiss();
      if (success) {

        // A successful run with a null bitmap means the helper returned nothing; that case gets
        // its own toast.
        if (bitmap != null) {
          imageView.setImageBitmap(bitmap);
          imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
          Toast.makeText(CameraPhotoCapture.this, "error " +
                  "foto", Toast.LENGTH_SHORT).show();
        }

      } else {
        Toast.makeText(CameraPhotoCapture.this, R.string
                .try_again, Toast.LENGTH_SHORT).show();

      }
    }
  }

  /**
   * Turns the shared bitmap 90 degrees per run, so four taps bring it back to the start. Started
   * with execute(), it uses the serial executor, so quick taps queue one after another.
   */
  public class RotateImageTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... params) {
      return rotateBitmap(params);
    }

    protected String rotateBitmap(String... string) {
      if (bitmap != null) {
        // The rotated copy replaces the field on the worker thread; with no bitmap loaded nothing
        // happens.
        bitmap = AppHelper.rotateBitmap(bitmap, 90);
      }
      return null;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      ViewUtils.show(progressWheel);
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      imageView.setImageBitmap(bitmap);

      // Overwriting photoPath at quality 100 makes the upload send the rotated image. This write
      // runs on the main thread, and only when there is a bitmap to write.
      File file = new File(photoPath);
      try {
        if (bitmap != null) {
          FileOutputStream out = new FileOutputStream(file);

          bitmap.compress(Bitmap
                  .CompressFormat.JPEG, 100, out);

          out.flush();
          out.close();
        }
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }

      ViewUtils.hide(progressWheel);

    }


  }

  /**
   * Uploads the file at imagePath with the session token and privacy flag captured at
   * construction, then maps the server reply to the listener. Its sessionToken field shadows the
   * activity's.
   */
  private class UploadPictureTask extends AsyncTask<String, Void, Void> {
    public ProgressDialog progressDialog;
    private String imagePath;
    private String sessionToken;
    private boolean isProfile;
    public boolean success = true;
    public BasicResponse response;
    private LandingCallback listener;
    private String privacyFlag = "";

    public UploadPictureTask(String imagePath, String sessionToken, boolean
            isProfile, String privacyFlag) {
      this.imagePath = imagePath;
      this.sessionToken = sessionToken;
      this.isProfile = isProfile;
      this.privacyFlag = privacyFlag;
    }

    @Override
    protected Void doInBackground(String... string) {
      return uploadPicture(string);
    }

    protected Void uploadPicture(String... string) {

      try {

        Bitmap bitmapUpload = BitmapFactory.decodeFile(imagePath);
        // Fits the image into a 640 square before sending, so a 1280x960 file goes up as 640x480.
        // The quality-90 JPEG bytes stay in memory and are not written to disk.
        Bitmap bitmapResized = scaleBitmap(bitmapUpload, 640, true);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmapResized.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        byte[] imageBytes = bos.toByteArray();

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(getString(R.string.url_server) + "/api/uploadPicture");

        // The part is always named profile.jpg, whether or not isProfile is set.
        ByteArrayBody imageEntity = new ByteArrayBody(imageBytes, "profile.jpg");

        MultipartEntity reqEntity = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE);

        // isProfile is sent as the text "1" or "2", not as a boolean.
        if (isProfile) {
          reqEntity.addPart("isProfile", new StringBody("1"));
        } else {
          reqEntity.addPart("isProfile", new StringBody("2"));
        }

        reqEntity.addPart("imageUrl", imageEntity);
        reqEntity.addPart("sessionToken", new StringBody(sessionToken));
        // sdcardPath sends the local file path as text alongside the image.
        reqEntity.addPart("sdcardPath", new StringBody(imagePath));
        reqEntity.addPart("isFacebook", new StringBody("2"));
        reqEntity.addPart("so", new StringBody("1"));
        reqEntity.addPart("deviceVersion", new StringBody(AppHelper.getAppVersion
                (CameraPhotoCapture.this) + ""));
        reqEntity.addPart("appVersion", new StringBody(getResources().getString(R
                .string.app_version)));
        reqEntity.addPart("isPrivate", new StringBody(privacyFlag));
        reqEntity.addPart("model", new StringBody(Build.MODEL + ""));
        reqEntity.addPart("brand", new StringBody(Build.BRAND +
                ""));

        httppost.setEntity(reqEntity);

        HttpResponse response = httpclient.execute(httppost);
        BufferedReader reader = new BufferedReader(new InputStreamReader(response
                .getEntity().getContent(), "UTF-8"));
        StringBuilder builder = new StringBuilder();
        // Lines are joined without separators, which is enough for Gson, since JSON does not
        // depend on line breaks.
        for (String line = null; (line = reader.readLine()) != null; ) {
          builder.append(line);
        }

        Log.d("quimicaT", "datos upload picture " + builder.toString());

        Gson gson = new Gson();
        // A body that is not valid JSON throws here and ends in the catch; an empty body yields
        // null, which leads to the try-again dialog.
        this.response = gson.fromJson(builder.toString(),
                BasicResponse.class);


      } catch (Exception e) {
        // Every exception, not only network ones, ends in the check-internet dialog in
        // onPostExecute.
        success = false;
        e.printStackTrace();
        Log.e(e.getClass().getName(), "" + e.getMessage());
      }
      return null;
    }

    public void setListener(LandingCallback listener) {
      this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(CameraPhotoCapture.this,
              R.style.CustomDialogTheme);
      progressDialog.setCancelable(false);
      progressDialog.show();
      progressDialog.setContentView(R.layout.custom_progress_dialog);
      TextView tv = (TextView) progressDialog.findViewById(R.id
              .txtProgressDialog);

      tv.setText("" + getResources().getString(R.string.updating_photo));

    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      progressDialog.dismiss();
      // A failed request shows check_internet, and a null or unsuccessful response shows
      // try_again. A successful response calls onDismiss for errorNum 0 and onConfirm otherwise;
      // with a null listener, neither is called.
      if (success) {

        if (response != null) {

          if (response.success) {

            if (response.errorNum == 0) {
              if (listener != null) {
                listener.onDismiss();
              }
            } else {
              if (listener != null) {
                listener.onConfirm();
              }

            }
          } else {
            AppHelper.showModalDialog(CameraPhotoCapture.this, "",
                    getResources().getString(R.string.try_again));
          }

        } else {
          AppHelper.showModalDialog(CameraPhotoCapture.this, ""
                  , getResources().getString(R.string.try_again));

        }

      } else {
        AppHelper.showModalDialog(CameraPhotoCapture.this, "",
                getResources().getString(R.string.check_internet));

      }
    }
  }

  /**
   * Called from each image-result branch; it highlights the given view with fixed text, mask
   * colour and showcase id 200.
   */
  public void showCase(View v) {
    new ShowcaseView.Builder(this)
            .setTarget(v)
            .setDismissText("ENTENDIDO")
            .setMaskColor(Color.parseColor("#43b5b6"))
            .setContentText("Este botón, sirve para rotar la foto.")
            .setDelay(0).setShowcaseId("200").show();
  }
}
