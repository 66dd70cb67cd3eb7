/*
 * Ties an android.hardware.Camera to a SurfaceHolder's lifecycle: surfaceCreated opens a camera,
 * surfaceChanged configures it and starts the preview, and surfaceDestroyed releases it. The open
 * camera and its ID live in mOpenCamera and mOpenCameraId, and closeCamera resets both.
 * startPreview does nothing until a camera is open, so openCamera must run first. startPreview
 * writes the fixed preview size into the shared static fields and stores the display rotation in
 * mOrientation. adjustSize later reads these to resize a view.
 */
package com.fenbetor.mobile.bios.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

/**
 * 摄像头管理类
 */
@SuppressLint("NewApi")
public class SFHCameraCallback implements SurfaceHolder.Callback {
    public static final String TAG = "SFHCAMERACALLBACK";
    /**
     * -1 means no camera is open; closeCamera sets it back to -1.
     */
    public int mOpenCameraId = -1;

    //公有静态变量
    public static int sPreviewWidth = 320;
    /**
     * These are static, so all instances share them. startPreview overwrites both with 640x480,
     * and adjustSize reads them.
     */
    public static int sPreviewHeight = 240;

    /**
     * adjustSize compares mAdjustType with these values. ADJUST_VIEW_FULLSCREEN matches none of
     * its branches, so the view's layout params are set to its current width and height.
     */
    public static final int ADJUST_VIEW_BY_RATIO = 0;
    public static final int ADJUST_VIEW_WIDTH = 1;
    public static final int ADJUST_VIEW_HEIGHT = 2;
    public static final int ADJUST_VIEW_FULLSCREEN = 3;

    private Activity mActivity;
    private SurfaceHolder mSurfaceHolder;
    private Camera.PreviewCallback mPreviewCallback;
    private Camera mOpenCamera;

    //摄像头角度
    public int mOrientation = 270;
    //摄像头方向
    public int orentation = -1;

    //调整
    private int mAdjustType = ADJUST_VIEW_BY_RATIO;
    private View mAdjustView;

    public SFHCameraCallback(SurfaceHolder surfaceHolder, Camera.PreviewCallback previewCallback, Activity activity,int orentation) {
        mSurfaceHolder = surfaceHolder;
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mPreviewCallback = previewCallback;
        mActivity = activity;
        this.orentation = orentation;
    }

    public void setAdjustType(int adjustType){
        mAdjustType  = adjustType;
    }

    /**
     * This runs on every surface format or size change, and each time it reapplies the parameters,
     * the callback and the orientation before starting the preview.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        startPreview();
        Log.e(TAG, "surfaceChanged");
    }

    /*
     * 当surface创建的时候打开摄像头
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
        Log.e(TAG, "surfaceCreated");
    }

    /*
     * 当surface销毁的时候关闭摄像头
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
        Log.e(TAG, "surfaceDestroyed");
    }


    /*
     * 切换摄像头,返回切换后的cameraId
     */
    public int switchCamera() {
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            if (i != mOpenCameraId) {
                stopPreview();
                closeCamera();
                openCamera(i);
                startPreview();
                return i;
            }
        }
        return 0;
    }

    public Camera getOpenCamera() {
        return mOpenCamera;
    }
    /*
     * 开启摄像头并将摄像头朝向设为未来的摄像头朝向
     */
    public void openCamera() {
        int cameraId = CameraHelper.getFutureCameraId(mActivity);
        openCamera(cameraId);
    }

    /*
     * 开启指定cameraId的摄像头
     */
    public void openCamera(int cameraId) {
        // Reopening the same ID while a camera is open does nothing; a different ID releases the
        // current camera first.
        if (mOpenCamera == null || mOpenCameraId != cameraId) {
            if (mOpenCamera != null) {
                closeCamera();
            }
            openRealCamera(cameraId);
        }
    }

    private void openRealCamera(int cameraId) {
        // The ID is stored before Camera.open. If open throws, the exception propagates with
        // mOpenCameraId already set and mOpenCamera null.
        mOpenCameraId = cameraId;
        mOpenCamera = Camera.open(mOpenCameraId);
    }

    //获取最大分辨率
    private Camera.Size getBestSupportedSize(List<Camera.Size> sizes) {
        Camera.Size bestSize = sizes.get(0);
        int largestArea = sizes.get(0).height * sizes.get(0).width;
        for (Camera.Size s : sizes) {
            int area = s.width * s.height;
            if (area > largestArea) {
                bestSize = s;
                largestArea = area;
            }
        }
        return bestSize;
    }

    /*
     * 设置预览参数（640x480）并开始预览
     */
    public void startPreview() {
        if (mOpenCamera != null) {
            try {
                mOpenCamera.setPreviewDisplay(mSurfaceHolder);
            } catch (IOException e) {
                // The camera is released here, so later startPreview calls do nothing until
                // openCamera runs again.
                closeCamera();
                return;
            }

            Camera.Parameters parameters = mOpenCamera.getParameters();
            // 设置预览格式（也就是每一帧的视频格式）YUV420下的NV21
            List<Integer> formatsList = parameters.getSupportedPreviewFormats();


            // NV21 is set only when the device lists it; otherwise the camera's default preview
            // format stays.
            if (formatsList.contains(ImageFormat.NV21)) {
                parameters.setPreviewFormat(ImageFormat.NV21);
            }

            List<Integer> pformatsList = parameters.getSupportedPictureFormats();

            if(pformatsList.contains(ImageFormat.JPEG)){
                parameters.setPictureFormat(ImageFormat.JPEG);
            }

            List<Camera.Size> list = parameters.getSupportedPreviewSizes();
            for (Camera.Size s : list){
                Log.d("camera size","width:"+s.width+" height:"+s.height+" ps:"+(float)s.height/s.width);
            }

            // The preview and picture sizes are both fixed at 640x480; the supported-size list
            // above is only logged.
            sPreviewWidth = 640;
            sPreviewHeight = 480;

            parameters.setPreviewSize(sPreviewWidth, sPreviewHeight);
            parameters.setPictureSize(sPreviewWidth, sPreviewHeight);

            mOpenCamera.setParameters(parameters);

            // 默认情况下摄像头是横向的

            mOpenCamera.setPreviewCallback(mPreviewCallback);
            // The rotation comes from CameraHelper using the camera ID and the orientation given
            // to the constructor. It is kept in mOrientation for adjustSize.
            mOrientation = CameraHelper.getDisplayRotation(mActivity, mOpenCameraId,orentation);
            mOpenCamera.setDisplayOrientation(mOrientation);
            mOpenCamera.startPreview();

            Log.d("camera size_____1", "w:"+parameters.getPreviewSize().width+" h:"+parameters.getPreviewSize().height);
            Log.d("camera size_____2", "w:"+parameters.getPictureSize().width+" h:"+parameters.getPictureSize().height);

        }
    }

    /*
     * 停止摄像头采集
     */
    public void stopPreview() {
        if (mOpenCamera != null) {
            mOpenCamera.stopPreview();
        }
    }

    /*
     * 关闭摄像头
     */
    public void closeCamera() {
        if (mOpenCamera != null) {
            // The callback is cleared before stop and release, so no frame reaches it after the
            // camera is freed.
            mOpenCamera.setPreviewCallback(null);
            mOpenCamera.stopPreview();
            mOpenCamera.release();
            mOpenCameraId = -1;
            mOpenCamera = null;
            Log.i("SFHCamera", "the camera is close");
        }
    }

    /*
     * 判断当前camera是否为前置摄像头
     */
    public boolean facingFront() {
        // Returns false when no camera is open; otherwise it reads the facing of the open camera's
        // ID.
        if (mOpenCamera != null) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(mOpenCameraId, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /*
     * 返回采集到的图像需要旋转的角度
     */
    public int getImageRotation() {
        // When no camera is open, mOpenCameraId is -1 and that value is passed on as is.
        return CameraHelper.getImageRotation(mActivity, mOpenCameraId);
    }

    public void setAdjustView(View view){
        mAdjustView = view;
    }

    /**
     * Fits mAdjustView to the preview aspect ratio. It needs a laid-out view, because getWidth and
     * getHeight are 0 before layout. Example: at 90 degrees with 640x480, the ratio is 0.75. A
     * 1080x1920 view under ADJUST_VIEW_BY_RATIO gets view_h = 1080 / 0.75 = 1440. The layout
     * params are set to the computed values.
     */
    public void adjustSize(){
        if(mAdjustView != null) {
            ViewGroup.LayoutParams vgParams = mAdjustView.getLayoutParams();

            float view_w = mAdjustView.getWidth();
            float view_h = mAdjustView.getHeight();

            float scale_view = view_w/view_h;
            float scale_preview = 1f;

            // At 0 or 180 degrees the ratio is width over height (640/480 ≈ 1.33); at other angles
            // the sides swap (0.75).
            if(mOrientation==0||mOrientation==180){
                scale_preview = (float)sPreviewWidth/sPreviewHeight;
            }else{
                scale_preview = (float)sPreviewHeight/sPreviewWidth;
            }

            if(mAdjustType == ADJUST_VIEW_BY_RATIO) {
                // A view wider than the preview gets a narrower width, and a taller one gets a
                // shorter height. Example at 0 degrees: a 1920x1080 view has ratio 1.78 > 1.33, so
                // view_w = 1080 × 1.33 = 1440.
                if (scale_view > scale_preview) {
                    view_w = view_h * scale_preview;
                } else {
                    view_h = view_w / scale_preview;
                }
            }

            // WIDTH keeps the height and derives the width; HEIGHT keeps the width and derives the
            // height, whatever the current ratio.
            if(mAdjustType == ADJUST_VIEW_WIDTH){
                view_w = view_h * scale_preview;
            }
            if(mAdjustType == ADJUST_VIEW_HEIGHT){
                view_h = view_w / scale_preview;
            }

            vgParams.width = (int)view_w;
            vgParams.height = (int)view_h;
            mAdjustView.setLayoutParams(vgParams);
        }
    }

}
