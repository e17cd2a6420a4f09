/*
 * Shows a live camera preview framed to a 16:9 band, and turns either a captured photo or a
 * gallery pick into an image URI for CreationActivity. onCreate reads an optional
 * ExtraFeatureSelfieBean from the extras, which supplies the title, topic texts and colours.
 * buildLayout then opens a camera, adds a CameraPreview to the frame and sizes the top and bottom
 * bars around the band once the frame is laid out. A capture runs mPicture, which rotates and
 * mirrors the JPEG to match the display, crops it to 16:9 and saves it to a temp file. mCamera and
 * the preview are shared state: onPause and changeCamera release them through releaseCamera, and
 * onResume or changeCamera open them again for intCameraId.
 */
package com.garnedex.whatscap2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.garnedex.whatscap2.bean.BasicResponse;
import com.garnedex.whatscap2.bean.ExtraFeatureKeyBean;
import com.garnedex.whatscap2.bean.ExtraFeatureSelfieBean;
import com.garnedex.whatscap2.camera.CameraPreview;
import com.garnedex.whatscap2.util.ImageUtils;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.BasicCallBack;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CameraTakeActivity extends _AbstractMenuActivity {

  /**
   * Extras key under which the selfie feature bean arrives and is passed on to CreationActivity.
   */
  public static final String EXTRA_DATA_EXTRAFEATURE = "EXTRA_DATA_EXTRAFEATURE";
  private Camera mCamera;
  private CameraPreview mPreview;
  private View llBottomView, llTopView;
  private View llMain;
  LayoutInflater inflater;
  private int topViewHeight = 0;
  TextView txtTopic;
  TextView txtSubTopic;
  
  private int intCameraId = 0;
  /**
   * Field initializers run once, when the activity object is constructed, so these ids stay fixed
   * and changeCamera toggles only between them. Each holds 0 when cameras exist but none face that
   * way.
   */
  private final int intFrontCameraId = getFrontCameraId();
  private final int intBackCameraId = getBackCameraId();
  FrameLayout flpreview;
  ExtraFeatureSelfieBean featureBean;
  Uri flUri = null;

  public static final int MEDIA_TYPE_IMAGE = 1;
  public static final int MEDIA_TYPE_VIDEO = 2;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A gallery pick goes to CreationActivity just as a capture does. The picked URI goes in under
    // EXTRA_URI, then every incoming extra is copied on top, so an incoming extra with that key
    // would take its place; the feature bean is put last.
    if (requestCode == Consts.REQUESTCODE_PICKIMAGE && resultCode == RESULT_OK) {
      Uri selectedImage = data.getData();

      Intent act = new Intent(_self, CreationActivity.class);
      Bundle extras = new Bundle();
      extras.putString("EXTRA_URI", selectedImage.toString());
      if (getIntent().getExtras() != null) {
        Bundle oldExtras = getIntent().getExtras();
        extras.putAll(oldExtras);
      }
      if (featureBean != null) {
        extras.putSerializable(EXTRA_DATA_EXTRAFEATURE, featureBean);
      }
      if (!TextUtils.isEmpty(getIntent().getAction())) {
        act.setAction(getIntent().getAction());
        // the calling app's result (the captured image) comes from CreationActivity
        act.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
      }

      act.putExtras(extras);

      startActivity(act);

    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    inflater =
        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The bean is read only when extras exist and stays null otherwise; with a null bean the
    // default selfie title is used and no custom colours are applied.
    if (getIntent().getExtras() != null) {
      featureBean =
          getIntent().getExtras().get(EXTRA_DATA_EXTRAFEATURE) != null ? (ExtraFeatureSelfieBean) getIntent()
              .getExtras().get(EXTRA_DATA_EXTRAFEATURE) : null;
    }
    // Logs a Flurry event named after the feature and reports entry into it through
    // getExtraFeaturesEnterTaker. Both callbacks are empty, so the response and any failure are
    // ignored.
    if (featureBean != null) {
      Map<String, String> onSelfieCountDataParams = new HashMap<String, String>();
      onSelfieCountDataParams.put("Name", featureBean.name);
      FlurryAgent.logEvent("Selfie Extra Feature", onSelfieCountDataParams);
      ExtraFeatureKeyBean extraFeatureKeyBean = new ExtraFeatureKeyBean(featureBean.id);
      rat.getExtraFeaturesEnterTaker().getData(extraFeatureKeyBean, new BasicCallBack<BasicResponse>() {

        @Override
        public void recivedData(BasicResponse e) {
        }

        @Override
        public void onFail(Exception e) {
        }
      });
    }

    if (MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction())) {
    }

    // The layout, and with it flpreview, is built only on devices with a camera; otherwise an
    // error dialog is shown, and cancelling it closes the activity.
    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      buildLayout();
    } else {
      // no camera on this device
      showError("", "no camera", new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          finish();
        }
      });
    }
  }



  /**
   * Each byte is masked to 0..255, written as hex, left-padded to two digits and appended, then
   * the whole string is upper-cased. For example, bytes {10, -1} give "0a" + "ff", returned as
   * "0AFF".
   */
  private static String byte2hex(byte[] b) {
    String hs = "";
    String stmp = "";
    for (int n = 0; n < b.length; n++) {
      stmp = (java.lang.Integer.toHexString(b[n] & 0XFF));
      if (stmp.length() == 1) {
        hs = hs + "0" + stmp;
      } else {
        hs = hs + stmp;
      }
      if (n < b.length - 1) {
        hs = hs + "";
      }
    }
    return hs.toUpperCase();
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isHandle = true;
    switch (item.getItemId()) {
      // The action bar's up button finishes this activity; other items go to the base class.
      case android.R.id.home:
        finish();
        break;

      default:
        isHandle = super.onOptionsItemSelected(item);
    }
    return isHandle;
  }

  @Override
  protected void buildLayout() {
    setContentView(R.layout.activity_camera);
    if (actionBar != null) {

      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM
          | ActionBar.DISPLAY_HOME_AS_UP);

      View vwCustom = inflater.inflate(R.layout.actionbar_title_center, null);
      ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
      TextView txtCustomTitle = (TextView) vwCustom.findViewById(R.id.txtTitle);
      if (featureBean != null) {
        txtCustomTitle.setText(featureBean.name);
        try {
          // Masking with 0xFFFFFF drops the alpha byte and %06X pads to six digits, so 0xFF336699
          // becomes "#336699", which parses as an opaque colour. Parse failures are swallowed and
          // leave the layout's colour in place.
          String colorHex = String.format("#%06X", 0xFFFFFF & featureBean.barWDColor);
          
          int intColor = Color.parseColor(colorHex);
          txtCustomTitle.setTextColor(intColor);
        } catch (Exception e) {
        }
      } else {
        txtCustomTitle.setText(getResources().getString(R.string.selfie_title));
      }
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setCustomView(vwCustom, params);
      actionBar.show();
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setIcon(R.drawable.transparent_icon);
    }

    int scaled169Height = rat.getScreenWidth() * 9 / 16;
    // The back camera is preferred. Since getBackCameraId already returns 0 whenever any camera
    // exists, the front lookup and the final 0 are reached only when the device reports no
    // cameras.
    intCameraId = getBackCameraId();
    if(intCameraId == -1) {
      intCameraId = getFrontCameraId();
    }
    if(intCameraId == -1) {
      intCameraId = 0;
    }
    // getCameraInstance returns null when the open fails, and that null is passed into
    // CameraPreview as is.
    mCamera = getCameraInstance(intCameraId);

    mPreview = new CameraPreview(this, mCamera);
    txtTopic = (TextView) findViewById(R.id.txtTopic);
    txtSubTopic = (TextView) findViewById(R.id.txtSubTopic);
    llMain = findViewById(R.id.llMain);
    llBottomView = findViewById(R.id.llBottomView);
    llTopView = findViewById(R.id.llTopView);


    if (featureBean != null) {
      txtTopic.setText(featureBean.topic);
      txtSubTopic.setText(featureBean.subTopic);
        try {
          String colorHex = String.format("#%06X", 0xFFFFFF & featureBean.barBGColor);
          if(actionBar!=null){
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(colorHex)));
          }
        } catch (Exception e) {
        }
    }
        // set color        
        if (featureBean != null) {
          try {
            String colorHex = String.format("#%06X", 0xFFFFFF & featureBean.topicWDColor);
            
            int intColor = Color.parseColor(colorHex);
            txtTopic.setTextColor(intColor);
          } catch (Exception e) {
          }
          try {
            String colorHex = String.format("#%06X", 0xFFFFFF & featureBean.subtopicWDColor);
            
            int intColor = Color.parseColor(colorHex);
            txtSubTopic.setTextColor(intColor);
          } catch (Exception e) {
          }
          
          // The topic background colour goes on both the top and bottom bars, so everything around
          // the 16:9 band shares one colour.
          try {
            String colorHex = String.format("#%06X", 0xFFFFFF & featureBean.topicBGColor);
            
            llBottomView.setBackgroundColor(Color.parseColor(colorHex));
            llTopView.setBackgroundColor(Color.parseColor(colorHex));
          } catch (Exception e) {
          }
        }
        
     
    // Setting a click listener makes each bar clickable, so touches on the bars are consumed there
    // instead of reaching views beneath them.
    llBottomView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // nothing

      }
    });
    llTopView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // nothing
      }
    });

    flpreview = (FrameLayout) findViewById(R.id.camera_preview);

    // Frame height is known only after layout, so the bars are sized in a global layout listener
    // that runs once.
    flpreview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

      @Override
      public void onGlobalLayout() {
        int intHeight = flpreview.getHeight();
        int intWidth = rat.getScreenWidth();
        if(ResourceTaker.ISDEBUG)
        Log.d(getClass().getName(), "flpreview height: " + intHeight);

        // The frame height left over after the 16:9 height for the screen width is split evenly
        // between the bars. With width 1080 and frame height 1200, the band is 607, the rest 593
        // and each bar 296 high; the bottom bar starts at 607 + 296 = 903.
        int intScaleDown169Height = (int) (intWidth * 9d / 16d);
        int intRemainHeight = intHeight - intScaleDown169Height;
        int intHalfRemainHeight = intRemainHeight / 2;

        topViewHeight = intHalfRemainHeight;

        if(ResourceTaker.ISDEBUG)
        Log.d(getClass().getName(), "camera height: " + (intHeight - intRemainHeight) + "/ w: "
            + intWidth);
        FrameLayout.LayoutParams paras =
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, intHalfRemainHeight);
        paras.setMargins(0, intScaleDown169Height + intHalfRemainHeight, 0, 0);

        llBottomView.setLayoutParams(paras);

        FrameLayout.LayoutParams parastop =
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, intHalfRemainHeight);

        llTopView.setLayoutParams(parastop);

        // The listener removes itself after the first pass, using the older
        // removeGlobalOnLayoutListener name below Jelly Bean.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          flpreview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
          flpreview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      }
    });


    // releaseCamera later empties this frame with removeAllViews before any new preview is added
    // to it.
    flpreview.addView(mPreview);

    // Add a listener to the Capture button
    Button captureButton = (Button) findViewById(R.id.button_capture);
    // Capture goes through CameraPreview.takePictureCallBack, with mPicture receiving the picture
    // data that continues the flow to CreationActivity.
    captureButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // get an image from the camera

            mPreview.takePictureCallBack(null, null, mPicture);
          }
        }
        );

    Button pickButton = (Button) findViewById(R.id.button_pick);
    // The chosen image comes back through onActivityResult under REQUESTCODE_PICKIMAGE.
    pickButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FlurryAgent.logEvent("Action - Pick Image for Selfie");
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), Consts.REQUESTCODE_PICKIMAGE);
      }
    });

    Button changeButton = (Button) findViewById(R.id.button_changecamera);
    changeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        changeCamera();
      }
    });
  }
  private static Uri getOutputMediaFileUri(int type) {
    return Uri.fromFile(getOutputMediaFile(type));
  }

  /** Create a File for saving an image or video */
  private static File getOutputMediaFile(int type) {
    // Returns null when the gallery folder is unavailable or when type is neither MEDIA_TYPE_IMAGE
    // nor MEDIA_TYPE_VIDEO. Names end in a timestamp down to milliseconds, so two calls within one
    // millisecond produce the same name.
    File file = null;
    File mediaStorageDir = ImageUtils.getGalleryFolder();
    if (mediaStorageDir != null) {
      // Create a media file name
      String timeStamp = null;
      timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
      if (type == MEDIA_TYPE_IMAGE) {
        file = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
      } else if (type == MEDIA_TYPE_VIDEO) {
        file = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
      }
    }
    return file;
  }

  private PictureCallback mPicture = new PictureCallback() {

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {

      if(ResourceTaker.ISDEBUG)
      Log.d(getClass().getName(), "onPictureTaken");

      FlurryAgent.logEvent("Action - Take Photo");
      File pictureFile = getTempFile();
      if (pictureFile == null) {
        Log.d(getClass().getName(), "Error creating media file, check storage permissions");
        return;
      }

      try {
        // The rotation that makes the image upright combines the sensor's mounting angle with the
        // current display rotation in degrees.
        CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(intCameraId, info);
        int result = 0;

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
          case Surface.ROTATION_0:
            degrees = 0;
            break;
          case Surface.ROTATION_90:
            degrees = 90;
            break;
          case Surface.ROTATION_180:
            degrees = 180;
            break;
          case Surface.ROTATION_270:
            degrees = 270;
            break;
        }

        // Front camera: orientation 270 with the display at 0 degrees gives (270 + 0) % 360 = 270,
        // then (360 - 270) % 360 = 90. Back camera: orientation 90 at display 0 gives (90 - 0 +
        // 360) % 360 = 90.
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
          result = (info.orientation + degrees) % 360;
          result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
          result = (info.orientation - degrees + 360) % 360;
        }


        if(ResourceTaker.ISDEBUG)
        Log.d(getClass().getName(), "result rotote:" + result);

        Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
        Matrix matrix = new Matrix();
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
          // This matrix negates x, flipping the image horizontally; front images are flipped first
          // and then rotated by result.
          float[] mirrorY = {-1, 0, 0, 0, 1, 0, 0, 0, 1};
          Matrix matrixMirrorY = new Matrix();
          matrixMirrorY.setValues(mirrorY);

          matrix.postConcat(matrixMirrorY);
          matrix.postRotate(result);
        } else {

          matrix.postRotate(result);
        }
        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);

        // The full rotated image is written first. pictureFile is then replaced by a new
        // timestamped temp file that receives the cropped image, and only that second file's URI
        // is passed on.
        ImageUtils.saveBitmapToDesFile(image, pictureFile);

        int img_h = image.getHeight();
        int img_w = image.getWidth();
        if(ResourceTaker.ISDEBUG)
        Log.d(getClass().getName(), "orginal image height: " + img_h + "/w: " + img_w);
        // The crop keeps the full width and a centred 16:9 height: a 1080 x 1920 image gives
        // height 607 starting at (1920 - 607) / 2 = 656. If the image is wider than 16:9 the
        // offset is negative, createBitmap throws, and the empty catch ends the callback without
        // starting anything.
        int img_resized_h = (int) (img_w * 9d / 16d);
        pictureFile = getTempFile();
        image = Bitmap.createBitmap(image, 0, (img_h - img_resized_h) / 2, img_w, img_resized_h);
        if(ResourceTaker.ISDEBUG)
        Log.d(getClass().getName(), "image height: " + image.getHeight());
        ImageUtils.saveBitmapToDesFile(image, pictureFile);

        Uri uri = Uri.fromFile(pictureFile);

        // show next
        Intent act = new Intent(_self, CreationActivity.class);
        Bundle extras = new Bundle();
        extras.putString("EXTRA_URI", uri.toString());
        // Extras are assembled as in onActivityResult: the URI first, incoming extras copied over
        // it, then the feature bean.
        if (getIntent().getExtras() != null) {
          Bundle oldExtras = getIntent().getExtras();
          extras.putAll(oldExtras);
        }
        if (!TextUtils.isEmpty(getIntent().getAction())) {
          act.setAction(getIntent().getAction());
          act.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        }
        if (featureBean != null) {
          extras.putSerializable(EXTRA_DATA_EXTRAFEATURE, featureBean);
        }
        act.putExtras(extras);

        startActivity(act);
      } catch (Exception e) {
      }
    }
  };

  private File getTempFile() {
    // Builds a File named IMG_ plus a millisecond timestamp in the AQuery temp directory; nothing
    // is created on disk here.
    File tempFolder = AQUtility.getTempDir();
    File tempDesFile =
        new File(tempFolder, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date()) + ".jpg");
    return tempDesFile;
  }

  /** A safe way to get an instance of the Camera object. */
  public android.hardware.Camera getCameraInstance(int intCameraId) {
    Camera c = null;
    try {
      c = android.hardware.Camera.open(intCameraId); // attempt to get a Camera instance
    } catch (Exception e) {
      // Camera is not available (in use or does not exist)
    }
    return c; // returns null if camera is unavailable
  }

  // falls back to 0 when cameras exist but none faces back; -1 when there are none
  private int getBackCameraId(){
    int cameraInt = -1;
    
    int numberOfCameras =  Camera.getNumberOfCameras();
    CameraInfo cameraInfo = new CameraInfo();
    if (numberOfCameras > 0) {
        cameraInt = 0;
        // Cameras are scanned in index order, so the lowest-numbered back-facing camera wins.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
              cameraInt = i;
              break;
            }
        }
    }  
    
    return cameraInt;
  }
  
  // falls back to 0 when cameras exist but none faces front; -1 when there are none
private int getFrontCameraId(){
    int cameraInt = -1;
    
    int numberOfCameras =  Camera.getNumberOfCameras();
    CameraInfo cameraInfo = new CameraInfo();
    if (numberOfCameras > 0) {
      cameraInt = 0;
      for (int i = 0; i < numberOfCameras; i++) {
        Camera.getCameraInfo(i, cameraInfo);
          if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
              cameraInt = i;
              break;
          }
      }
        
    }  
    
    return cameraInt;
  }
  
  private void changeCamera() {
    // Switching needs at least two cameras. Because each id falls back to 0 when no camera faces
    // that way, a device whose cameras all face back toggles between 0 and 0 and reopens the same
    // camera.
    if(Camera.getNumberOfCameras() >= 2) {
      if(intBackCameraId > -1 && intFrontCameraId > -1) {
        releaseCamera();
        if(intCameraId == intBackCameraId) {
          intCameraId = intFrontCameraId;
        } else {
          intCameraId = intBackCameraId;
        }
        
        // releaseCamera leaves mCamera null, so this opens the newly chosen id and adds a fresh
        // CameraPreview to the now-empty frame.
        if(mCamera == null) {
          mCamera = android.hardware.Camera.open(intCameraId); // attempt to get a Camera instance
          mCamera.setPreviewCallback(null);
          mPreview = new CameraPreview(this, mCamera);
          flpreview.addView(mPreview);
        }
      }
    }
    
  }

  @Override
  protected void initData() {
  }

  @Override
  protected void checkCompleted() {
  }

  @Override
  public void onPause() {
    super.onPause();
    // The camera is released on every pause so other apps can open it; onResume reopens
    // intCameraId, keeping the last selection.
    releaseCamera();
  }

  @Override
  public void onResume() {
    super.onResume();
    try {
      // The feature check keeps the reopen off devices where buildLayout never ran and flpreview
      // is unset. When buildLayout's open succeeded, mCamera is non-null and this step is skipped;
      // exceptions are only logged.
      if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
        if (mCamera == null) {
          mCamera = android.hardware.Camera.open(intCameraId);
          mCamera.setPreviewCallback(null);
          mPreview = new CameraPreview(this, mCamera);
          flpreview.addView(mPreview);
        }
      }
    } catch (Exception paramException) {
      Log.d(getClass().getName(), "Error starting camera preview: " + paramException.getMessage());

    }
  }

  // ---------------------------------------------------------------------------
  /*
   * Release the camera for other applications
   */
  // ---------------------------------------------------------------------------
  private void releaseCamera() {
    // The preview is detached from its surface callback and sensor listener before the camera is
    // stopped and released. mCamera is then nulled so onResume and changeCamera know to reopen,
    // and the old preview views are removed so the next one is not stacked on top.
    if (mCamera != null) {
      mPreview.getHolder().removeCallback(mPreview);
      mPreview.unregisterSensorListener();
      mCamera.stopPreview();
      
      // nullify camera listeners
      mCamera.setPreviewCallback(null);
      
      mCamera.release(); // release the camera for other applications
      mCamera = null;
      
      // remove all previews from the frame layout
      flpreview.removeAllViews();
    }
  }


}
