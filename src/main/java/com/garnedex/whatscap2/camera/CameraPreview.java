/*
 * Shows a live camera preview in a SurfaceView for a Camera handed in by the caller, and handles
 * tap-to-focus and focused capture. The constructor fixes the display rotation and focus mode.
 * When the surface is created, preview and picture sizes near 16:9 are chosen and cached, the
 * preview starts, and an autofocus runs shortly after. Each surface change resizes this view to
 * the preview's aspect ratio and centres it vertically. Taps become camera focus areas;
 * bnTriedAutoFocus, set by every autofocus callback, decides whether takePictureCallBack shoots at
 * once or focuses first.
 */
package com.garnedex.whatscap2.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.garnedex.whatscap2.ResourceTaker;
import com.evnevo.AndroidApp.BasicCallBack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class CameraPreview extends SurfaceView implements 
SurfaceHolder.Callback,SensorEventListener{
	
	private static final String TAG="CameraPreview";
	
	private SurfaceHolder mHolder;
	private Camera mCamera;
	/**
	 * Created with the no-argument constructor, so delayed tasks run on the Looper of the thread
	 * that built this view.
	 */
	private Handler _Handler=new Handler();
	
	/**
	 * Inclusive upper width limits passed to determineBestSize for picture and preview sizes
	 * respectively.
	 */
	private int PICTURE_SIZE_MAX_WIDTH = 2048;
    private int PREVIEW_SIZE_MAX_WIDTH = 1280;
    
    /**
     * Target aspect ratio, about 1.778; determineBestSize accepts sizes whose width/height lies
     * strictly within 0.2 of it.
     */
    private static final float ASPECT_RATIO = 16f/9f;
    
    /**
     * True only while the most recent autofocus result was a success; takePictureCallBack skips
     * refocusing when it is set.
     */
    private boolean bnTriedAutoFocus=false;
    private boolean meteringAreaSupported=false;
    
    /**
     * Side length in view pixels of the square tap area built by calculateTapArea.
     */
    private int focusAreaSize=70;
    
    private int w,h;
    
    /**
     * Caches filled on first use, so later surfaceCreated calls reuse the same sizes instead of
     * recomputing them.
     */
    protected Size mPreviewSize;
	protected Size mPictureSize;
	
	/**
	 * Picks the most capable continuous focus mode for the running API level, with plain auto mode
	 * below Gingerbread; it is applied only when the camera lists it as supported.
	 */
	private String FOCUS_MODE=Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH
			  ?Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
			  :Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD
			   ?Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
			   :Camera.Parameters.FOCUS_MODE_AUTO;
	
	/**
	 * Holds the first height passed to surfaceChanged, so the vertical centring margin is always
	 * measured against that first height.
	 */
	private int oldHeight=-1;
	
	/**
	 * Camera rotation computed in configueCameraParameters; the tap-to-focus mapping reuses it
	 * together with mirrorFocus.
	 */
	private int displayOrientation=0;
	private boolean mirrorFocus=false;

	/**
	 * Registers for surface callbacks before anything else, since the preview can only start once
	 * surfaceCreated fires. Configuration is skipped when camera is null, but every later callback
	 * uses mCamera without a null check.
	 */
	public CameraPreview(Activity ac, Camera camera) {		
		super(ac);
		mCamera=camera;
		mHolder=getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		if(ResourceTaker.ISDEBUG)Log.d(getClass().getName(),"FOCUS_MODE: "+FOCUS_MODE);
		if (mCamera != null) {
            configueCameraParameters(ac, mCamera.getParameters(), true);
        }
	}
	
	/**
	 * Returns the cached preview size if one exists, otherwise picks one from the camera's
	 * supported list and caches it.
	 */
	private Size determineBestPreviewSize(Parameters cameraParams){
		Size result=null;
		if(mPreviewSize!=null){
			result=mPreviewSize;
		}
		else{
			List<Size> previewSizes =cameraParams.getSupportedPreviewSizes();
			result=determineBestSize(previewSizes, PREVIEW_SIZE_MAX_WIDTH);
			mPreviewSize=result;
		}
		
        return result;
	}
	
	private Size determineBestPictureSize(Parameters cameraParams){
        Size result=null;
        if(mPictureSize!=null){
			result=mPictureSize;
		}
		else{
			List<Size> pictureSizes =cameraParams.getSupportedPictureSizes();
            result=determineBestSize(pictureSizes, PICTURE_SIZE_MAX_WIDTH);
            mPictureSize=result;
		}
        return result;
	}
	
	/**
	 * Keeps the widest size whose width is above 352, at most widthThreshold, and whose aspect
	 * lies strictly between about 1.578 and 1.978. For example, 1920x1080 is too wide for the
	 * preview limit of 1280 but passes the picture limit of 2048, while 640x480 (1.333) fails the
	 * aspect test. When nothing qualifies, the first listed size is returned whatever its shape.
	 */
	protected Size determineBestSize(List<Size> sizes, int widthThreshold){
		Size bestSize = null;		
        for (Size currentSize : sizes) {
            float uS=(ASPECT_RATIO+0.2f);
            float lS=(ASPECT_RATIO-0.2f);
            
            float scale=(float)currentSize.width / (float)currentSize.height;
            boolean isBestSize=currentSize.width <= widthThreshold
            		&& currentSize.width>352
            		&& lS<scale
            		&& scale<uS
            					&& 
            		(bestSize == null||  currentSize.width>bestSize.width);
            if(ResourceTaker.ISDEBUG)Log.d(getClass().getName(),
            		"ASPECT_RATIO: "+ASPECT_RATIO
            		+"/ scale: "+scale
            		+"/ uS: "+(ASPECT_RATIO+0.02f)
            		+"/ lS: "+(ASPECT_RATIO-0.02f)
            		+"/ is larger size: "+(bestSize==null? true:currentSize.width > bestSize.width)
            		+"/ "+currentSize.width+"x"+currentSize.height
            		+"/ isBestSize: "+isBestSize
            		);
            if (isBestSize) {
                bestSize = currentSize;
            }

        }

        if (bestSize == null) {
            bestSize = sizes.get(0);

        }
        if(ResourceTaker.ISDEBUG)Log.d(getClass().getName(), "bestSize: "+bestSize.width+":"+bestSize.height);

        return bestSize;
	}
	
	@SuppressLint("NewApi")
	private void configueCameraParameters(Activity activity,Camera.Parameters cameraParams,boolean portrait){
        CameraInfo info = new CameraInfo();
        // Reads the orientation and facing of camera id 0, whichever camera this view was given.
        Camera.getCameraInfo(0, info);
        
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        
        switch (rotation) {
        case Surface.ROTATION_0: 
        	degrees = 0; 
        	break;
        case Surface.ROTATION_90: degrees = 90; break;
        case Surface.ROTATION_180: degrees = 180; break;
        case Surface.ROTATION_270: degrees = 270; break;
        }
        
        if(ResourceTaker.ISDEBUG)Log.d(TAG, "CameraParameters: degrees: "+degrees);
        
        int rotation2;
        // Front cameras add the display rotation, then negate the result to undo mirroring. For
        // example, sensor 270 with display 90 gives (270+90)%360=0, then (360-0)%360=0. For back
        // cameras with sensor 90, display 0 gives 90 and display 270 gives (90-270+360)%360=180.
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            rotation2 = (info.orientation + degrees) % 360;
            rotation2 = (360 - rotation2) % 360;  // compensate the mirror
        }
        else {  // back-facing
        	rotation2 = (info.orientation - degrees + 360) % 360;
        }
        if(ResourceTaker.ISDEBUG)Log.d(TAG, "CameraParameters: rotation: "+rotation2);
        displayOrientation=rotation2;
        mirrorFocus=info.facing == CameraInfo.CAMERA_FACING_FRONT;
		
        List<String> lstFocusModes=cameraParams.getSupportedFocusModes();
        // Falls back to the first mode the camera reports when the preferred mode is unsupported;
        // the same choice is repeated in surfaceCreated and submitFocusAreaRect.
        if (lstFocusModes.contains(FOCUS_MODE)) {
        	cameraParams.setFocusMode(FOCUS_MODE);
        } 
        else {
        	cameraParams.setFocusMode(lstFocusModes.get(0));
        }
        
        mCamera.setDisplayOrientation(rotation2);
        
		mCamera.setParameters(cameraParams);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			Parameters cameraParams = mCamera.getParameters();
			cameraParams.getSupportedPreviewSizes();
			cameraParams.getSupportedPictureSizes();
			
			// Each call fetches a fresh Parameters object for the size lookup, but the chosen
			// sizes are written into cameraParams, which is what gets applied.
			Size optSize = this.determineBestPreviewSize(mCamera.getParameters());	
			if(ResourceTaker.ISDEBUG)Log.d(TAG, "set previewSize: "+optSize.width+":"+optSize.height);
			cameraParams.setPreviewSize(optSize.width, optSize.height);
			
			Size picOptSize = this.determineBestPictureSize(mCamera.getParameters());
			if(ResourceTaker.ISDEBUG)Log.d(TAG, "set pictureSize: "+picOptSize.width+":"+ picOptSize.height);
			cameraParams.setPictureSize(picOptSize.width, picOptSize.height);
			
        	List<String> lstFocusModes=cameraParams.getSupportedFocusModes();
        	if (lstFocusModes.contains(FOCUS_MODE)) {
        		cameraParams.setFocusMode(FOCUS_MODE);
        	} 
        	else {
        		cameraParams.setFocusMode(lstFocusModes.get(0));
        	}
        	mCamera.setParameters(cameraParams);
			
			// The preview must be attached to the holder before startPreview.
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			
			// The first autofocus is delayed 200 ms after the preview starts; any exception it
			// throws is ignored so that startup continues.
			_Handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try{mCamera.autoFocus(autofocuscb);}
					catch(Exception e){}
				}
			}, 200);
	        
	    } catch (IOException e) {
	        Log.d(TAG,"Error setting camera preview: " + e.getMessage());
	    }
	    catch(Exception e){
	    	Log.d(TAG,"Error setting camera preview: " + e.getMessage());
	    }
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
		// Metering support is recorded but never cleared back to false.
		if(oldHeight==-1)oldHeight=height;
		
		Parameters cameraParameters = mCamera.getParameters();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && cameraParameters.getMaxNumMeteringAreas() > 0){ // check that metering areas are supported
		    meteringAreaSupported=true;
		}
		
		Size s = cameraParameters.getPreviewSize();		
		double w = s.width;
		double h = s.height;
		
		if(ResourceTaker.ISDEBUG)Log.d(getClass().getName(), 
				"surfaceChanged size: "+width+"x"+height+"//preview size: "+w+"x"+h);
		
		int intLayoutW;
		int intLayoutH;
		// Scales the side that is not fixed by the preview's width/height ratio. For example, a
		// 1080x1920 surface with a 1280x720 preview gives 1080 x (int)(1080*1.778)=1920.
		if (width > height) {
			intLayoutW = (int)(height * (w/h));
			intLayoutH = height;
		} else {
			intLayoutW = width;
			intLayoutH = (int)(width * (w/h));
		}
		if(ResourceTaker.ISDEBUG)Log.d(getClass().getName(), 
				"cameraPreview size: "+intLayoutW+"x"+intLayoutH);
		
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(intLayoutW, intLayoutH);
		// Centres the resized view vertically within the first recorded height, for example
		// (2000-1920)/2 = 40 px of top margin.
		int padding_top = (int)((oldHeight-intLayoutH)/2);
		flp.setMargins(0, padding_top, 0, 0);
		if(ResourceTaker.ISDEBUG)Log.d(getClass().getName(), 
				 "camera padding top: "+padding_top);
		
		this.setLayoutParams(flp);
		
		mCamera.startPreview();
	}
	
	/**
	 * Cancels any focus already running before starting a new one, then records the outcome and
	 * passes it to bc when bc is non-null; bc.onFail is never called here.
	 */
	public void autoFocus(final BasicCallBack<Boolean> bc){
		mCamera.cancelAutoFocus();
		mCamera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				if(ResourceTaker.ISDEBUG)Log.d(getClass().getName(),
						"onAutoFocus success: "+success);
				
				bnTriedAutoFocus=success;
				if(bc!=null)bc.recivedData(success);
			}
		});
	}
	
	public void takePictureCallBack(final Camera.ShutterCallback shutter, 
			final Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg){
		
		// If the last focus succeeded, shoots immediately; otherwise it focuses first and shoots
		// whatever the focus result, so a failed focus leaves the flag false and the next capture
		// refocuses again.
		if(bnTriedAutoFocus){
			mCamera.takePicture(shutter, raw, jpeg);
		}
		else{
			autoFocus(new BasicCallBack<Boolean>() {
				@Override
				public void onFail(Exception fail) {}
				@Override
				public void recivedData(Boolean data) {
					mCamera.cancelAutoFocus();
					mCamera.takePicture(shutter, raw, jpeg);
				}
			});			
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if(ResourceTaker.ISDEBUG){
			String action=null;
			String maskAction=null;
			int actionId=event.getAction();
			switch(actionId){
			case MotionEvent.ACTION_DOWN:
				action="down";
				break;
			case MotionEvent.ACTION_UP:
				action="up";
				break;
			}
			int maskActionId=event.getActionMasked();
			switch(maskActionId){
			case MotionEvent.ACTION_DOWN:
				maskAction="down";
				break;
			case MotionEvent.ACTION_UP:
				maskAction="up";
				break;
			}
			Log.d(getClass().getName(), "onTouch: "+action+" / "+maskAction);
		}
	    // Returning true for every event, including ACTION_DOWN, is what keeps the matching
	    // ACTION_UP arriving here; focus is requested only on release.
	    if(event.getAction() == MotionEvent.ACTION_UP) {
	    	
	    	float x = event.getX();
	    	float y = event.getY();
	    	float touchMajor = event.getTouchMajor();
	    	float touchMinor = event.getTouchMinor();

	    	Rect touchRect = new Rect(
	    			(int)(x - touchMajor/2), 
	    			(int)(y - touchMinor/2), 
	    			(int)(x + touchMajor/2), 
	    			(int)(y + touchMinor/2));
	    	
	    	// Builds a square of focusAreaSize pixels around the touch point, kept inside the
	    	// view.
	    	Rect touchRect2 = calculateTapArea(event.getX(), event.getY(), 1f);
	    	
	    	this.submitFocusAreaRect(touchRect2);
	    }
	    return true;
	}
	
	private void submitFocusAreaRect(Rect touchRect) {
	   // Focus areas exist only from API 14 on; older versions do nothing here.
	   int i = Build.VERSION.SDK_INT;

		try{ 
	        if(i >= 14 ){
	        	Camera.Parameters cameraParameters = mCamera.getParameters();
	        	List<Camera.Area> lstFocusAreas=cameraParameters.getFocusAreas();
	        	int intMaxNumFocusAreas=cameraParameters.getMaxNumFocusAreas();
	        	
	        	if(ResourceTaker.ISDEBUG){
	        		Log.d(getClass().getName(), "lstFocusAreas: "+(lstFocusAreas!=null?lstFocusAreas.size():"null")
	        				+"/ intMaxNumFocusAreas: "+intMaxNumFocusAreas);
	        	}
	        	// Skips the tap when the camera reports an empty focus-area list or allows no
	        	// focus areas.
	        	if(lstFocusAreas!=null&&lstFocusAreas.size()==0 || intMaxNumFocusAreas==0){
	        		return;
	        	}
	        	
	            mCamera.cancelAutoFocus();
	            Rect focusArea=new Rect();
	            
	            // map view coordinates to the camera's -1000..1000 area space
	            Matrix toView = new Matrix();
	            // The forward matrix runs from camera areas to view pixels: it mirrors for a front
	            // camera, rotates by the display orientation, scales 2000 units to the view size,
	            // and moves the origin to the view centre. Its inverse then carries the tap
	            // rectangle the other way.
	            toView.setScale(mirrorFocus ? -1 : 1, 1);
	            toView.postRotate(displayOrientation);
	            toView.postScale(getWidth() / 2000f, getHeight() / 2000f);
	            toView.postTranslate(getWidth() / 2f, getHeight() / 2f);
	            Matrix toCameraArea = new Matrix();
	            toView.invert(toCameraArea);
	            RectF areaRect = new RectF(touchRect);
	            toCameraArea.mapRect(areaRect);
	            int intFocusAreaLeft=Math.round(areaRect.left);
	            int intFocusAreaTop=Math.round(areaRect.top);
	            int intFocusAreaRight=Math.round(areaRect.right);
	            int intFocusAreaBottom=Math.round(areaRect.bottom);
	            
	            if(ResourceTaker.ISDEBUG)Log.d(getClass().getName(), "focusArea : "+
	            		intFocusAreaLeft+", "+
	            		intFocusAreaTop+", "+
	            		intFocusAreaRight+", "+
	            		intFocusAreaBottom);
	            
	            // For example, on a view 1080 wide with display orientation 0, left 505 gives
	            // 505*2000/1080-1000, about -65. Other orientations rotate the area to match.
	            focusArea.set(intFocusAreaLeft, intFocusAreaTop, intFocusAreaRight, intFocusAreaBottom);

	            if(ResourceTaker.ISDEBUG)Log.d(getClass().getName(), "focusArea : "+
	            		focusArea.toString());
	            
	            List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
	            // A single area with weight 1000, the highest weight Camera.Area allows.
	            focusAreas.add(new Camera.Area(focusArea, 1000));
	            
	            
	        	List<String> lstFocusModes=cameraParameters.getSupportedFocusModes();
	        	if (lstFocusModes.contains(FOCUS_MODE)) {
	        		cameraParameters.setFocusMode(FOCUS_MODE);
	        	} 
	        	else {
	        		cameraParameters.setFocusMode(lstFocusModes.get(0));
	        	}
	            cameraParameters.setFocusAreas(focusAreas);
	            
	            if(ResourceTaker.ISDEBUG)Log.d(TAG,
	            		String.format("Auto Focus mode: '%s'. Focused on: %s", 
	            				cameraParameters.getFocusMode(),
	            				cameraParameters.getFocusAreas().get(0).rect.toString()));
	            
	            // Parameters must be applied before autoFocus so the new area is used; the result
	            // only updates bnTriedAutoFocus.
	            mCamera.setParameters(cameraParameters);
	            mCamera.autoFocus(autofocuscb);
	        }
		}
		catch(Exception e){
			// If any step fails, for example setParameters rejecting the area, it falls back to a
			// plain autofocus with the current settings.
			mCamera.cancelAutoFocus();
			mCamera.autoFocus(autofocuscb);
		}

	}

	
	private Rect calculateTapArea(float x, float y, float coefficient) {
	    // With coefficient 1 the side is 70 px. Tapping at x=10 gives 10-35=-25, clamped to 0;
	    // tapping at x=1070 in a 1080-wide view gives 1035, clamped to 1080-70=1010.
	    int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();

	    int left = clamp((int) x - areaSize / 2, 0, getWidth() - areaSize);
	    int top = clamp((int) y - areaSize / 2, 0, getHeight() - areaSize);

	    RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
	    Matrix matrix = new Matrix();
	    matrix.mapRect(rectF);

	    return new Rect(
	    		Math.round(rectF.left), 
	    		Math.round(rectF.top), 
	    		Math.round(rectF.right), 
	    		Math.round(rectF.bottom));
	}

	/**
	 * max is tested first, so when max is below min, for example a view narrower than the area,
	 * the result is max.
	 */
	private int clamp(int x, int min, int max) {
	    if (x > max) {
	        return max;
	    }
	    if (x < min) {
	        return min;
	    }
	    return x;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	/**
	 * Shared by the startup focus and tap focus; it only records success in bnTriedAutoFocus for
	 * takePictureCallBack.
	 */
	private AutoFocusCallback autofocuscb = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if(ResourceTaker.ISDEBUG)Log.d(getClass().getName(), "CameraPreview: onAutoFocus: "+success);
			bnTriedAutoFocus=success;
		}
	};
	
	public void unregisterSensorListener() {
	}
}
