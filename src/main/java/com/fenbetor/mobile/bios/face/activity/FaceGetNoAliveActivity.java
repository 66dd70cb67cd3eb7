/*
 * Captures one camera frame of a face for the card number passed in the launching Intent and
 * uploads it as a JPEG to a face-save service. Preview frames are rotated upright into
 * mImageHolder and handed to ProcessorManager. Its post-execute callback calls faceget only while
 * capture is armed, no upload is in flight and fewer than 15 seconds have passed since start. The
 * first begin checks the card number with a remote call, and only a successful check arms capture.
 * The volatile flags isStart, isSaveing and mFirstHasDetectTime are shared between UI code, frame
 * callbacks and network callbacks, and results reach the caller through ResultManager and
 * resultIntent.
 */
package com.fenbetor.mobile.bios.face.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltarix.processor.ImageHolder;
import com.fenbetor.mobile.bios.R;
import com.fenbetor.mobile.bios.activity.CommonActivity;
import com.fenbetor.mobile.bios.common.Attribute;
import com.fenbetor.mobile.bios.face.processor.ProcessorManager;
import com.fenbetor.mobile.bios.face.processor.ResultManager;
import com.fenbetor.mobile.bios.sys.UserManager;
import com.fenbetor.mobile.bios.utils.CameraSetting;
import com.fenbetor.mobile.bios.utils.DrawFaceRectUtil;
import com.fenbetor.mobile.bios.utils.ImageHelper;
import com.fenbetor.mobile.bios.utils.LocationInfoManager;
import com.fenbetor.mobile.bios.utils.PlaySoundPool;
import com.fenbetor.mobile.bios.utils.SFHCameraCallback;
import com.fenbetor.mobile.bios.view.FaceMaskView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.brivilix.mobile.exception.ZBoxException;
import org.brivilix.mobile.net.IResponseListener;
import org.brivilix.mobile.net.RemoteService;
import org.brivilix.mobile.net.ResponseEntity;
import org.brivilix.mobile.util.ByteCodeUtil;

/**
 * Receives camera preview frames through onPreviewFrame; the activity itself is handed to
 * SFHCameraCallback in initLayout.
 */
public class FaceGetNoAliveActivity extends CommonActivity implements
		Camera.PreviewCallback {

	
	private LinearLayout layout_tipbox;
	private FaceMaskView mMaskView;
	private SurfaceView mCameraSurfaceView;
	private SurfaceView mRectDisplaySurfaceView;
	private FrameLayout mCameraDrawFrameLayout;
	private Button button_start;
	private Button button_complete;
	private ImageView mSwitchCameraImageView;
	private ImageView mBackView;
	private TextView text_message;
	private TextView text_cardno;
	private TextView text_name;
	private LocationInfoManager locationInfo;
	/**
	 * Read from the launching Intent's "cardno" extra, shown on screen, sent with both remote
	 * requests and stored in ResultManager on a successful save.
	 */
	private String cardno;

	private int screenWidth;
	private int screenHeight;
	// 相机控制
	private SFHCameraCallback mCameraControlCallback;
	// 做人脸框显示处理
	private DrawFaceRectUtil mDrawRectUtil;
	/**
	 * Set by fitScreenCommon to minus half the preview overflow for the front camera, and to zero
	 * for the back camera.
	 */
	private int padding_width;
	private int padding_height;
	
	/**
	 * Parsed once when the activity is created and used as both timeouts of every RemoteService
	 * built here; a non-numeric setting throws NumberFormatException at that point.
	 */
	private int timeout = Integer.parseInt(Attribute.CONNECTION_TIMEOUT);
	// 声音
	private PlaySoundPool player;

	// 图像处理器管理
	private ProcessorManager mProcessorManager;
	private ProcessorManager.IProcessor mFaceAliveProcessor;
	private ImageHolder mImageHolder;
	/**
	 * Marks "no capture running"; the timeout check in onPostExecute only applies while the start
	 * time is above zero.
	 */
	private final long INIT_DETECT_TIME = -1;
	/**
	 * Once this many milliseconds pass after start, onPostExecute stops calling faceget even
	 * though isStart is still true.
	 */
	private final long MAX_DETECT_MS = 15000;
	/**
	 * Volatile because start and stop write it from UI or network callbacks while the processor
	 * callback reads it.
	 */
	private volatile long mFirstHasDetectTime = INIT_DETECT_TIME;
	
	/**
	 * isStart arms capture; isSaveing blocks a second upload while one is compressing or in
	 * flight, and every exit path of faceget clears it.
	 */
	private volatile boolean isStart = false;
	private volatile boolean isSaveing = false;
	/**
	 * Becomes true once the card check succeeds, after which begin skips the remote check and arms
	 * capture directly.
	 */
	private boolean isValidatecardinfo = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faceget);
		
		player = new PlaySoundPool(this);
		// Sound ids used by play: 1 when capture starts, 2 on any error, 3 on a successful save.
		player.loadSfx(R.raw.getting, 1); // 录入时
		player.loadSfx(R.raw.get_error, 2); // 录入错误
		player.loadSfx(R.raw.get_success, 3); // 录入成功
		
		// getExtras must be non-null, so launching without extras throws here.
		cardno = getIntent().getExtras().getString("cardno");
		
		locationInfo=new LocationInfoManager();
		locationInfo.initLocation(this);

		// Order matters: views must exist before initLayout, and initLayout creates
		// mCameraControlCallback, which fitScreenCommon reads.
		findViews();
		initLayout();
		initProcessor();
	}

	private void findViews() {

		layout_tipbox = (LinearLayout) findViewById(R.id.layout_tipbox);
		mMaskView = (FaceMaskView) findViewById(R.id.view_mask);
		mCameraDrawFrameLayout = (FrameLayout) findViewById(R.id.frame_camera_draw);
		mCameraSurfaceView = (SurfaceView) findViewById(R.id.surfaceview_camera);
		mRectDisplaySurfaceView = (SurfaceView) findViewById(R.id.surfaceview_rect);
		button_start = (Button) findViewById(R.id.button_start);
		button_complete = (Button) findViewById(R.id.button_complete);
		text_message = (TextView) findViewById(R.id.text_message);
		mSwitchCameraImageView = (ImageView) findViewById(R.id.imageview_switch_camera);
		mBackView = (ImageView) findViewById(R.id.imageview_back);
		text_cardno = (TextView) findViewById(R.id.text_cardno);
		text_name = (TextView) findViewById(R.id.text_name);
	}

	private void initLayout() {

		text_cardno.setText(cardno);
		
		// Stays -1 when the setting is missing, non-numeric or outside 0 to 3; parseInt on null
		// throws and the empty catch keeps -1.
		int orentation = -1;
		try {
			orentation = Integer.parseInt(Attribute.CAMERA_ORENTATION);
			if (orentation != 0 && orentation != 1 && orentation != 2
					&& orentation != 3) {
				orentation = -1;
			}
		} catch (Exception e) {
		}

		mCameraControlCallback = new SFHCameraCallback(
				mCameraSurfaceView.getHolder(), this, this, orentation);

		mCameraControlCallback.setAdjustType(SFHCameraCallback.ADJUST_VIEW_HEIGHT);

		// A transparent surface lets the camera surface beneath the rectangle overlay show
		// through.
		mRectDisplaySurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);

		mBackView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// stop clears isStart before finishing, so a frame still being processed does not
				// start an upload.
				stop();
				finish();
			}
		});

		mSwitchCameraImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The new camera id is saved through CameraSetting.
				int cameraId = mCameraControlCallback.switchCamera();
				CameraSetting.setCameraId(getApplicationContext(), cameraId);
			}

		});

		button_start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				begin();
			}
		});

		button_complete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				complete();
			}
		});

		// Layout is fitted here once and again on every configuration change.
		int orient = screenOrient();
		fitScreen(orient);
		fitTipbox(orient);
		fitMask(orient);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		int orient = screenOrient();
		fitScreen(orient);
		fitTipbox(orient);
		fitMask(orient);
	}

	private int screenOrient() {

		// A fixed portrait or landscape request is used as is; otherwise the display decides, e.g.
		// 1080x1920 gives portrait because width < height.
		int orient = getRequestedOrientation();
		if (orient != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				&& orient != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();
			orient = screenWidth < screenHeight ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		return orient;
	}

	private void fitTipbox(int orient) {

		if (orient == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout_tipbox
					.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			layout_tipbox.setLayoutParams(layoutParams);
			
		} else {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout_tipbox
					.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			layout_tipbox.setLayoutParams(layoutParams);
		}
	}

	private void fitMask(int orient) {

		if (orient == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			// Portrait keeps 150 clear at the bottom of the mask; landscape keeps 100 clear on the
			// left and right instead.
			mMaskView.setMaskPaddingBottom(150);
			mMaskView.setMaskPaddingLeft(0);
			mMaskView.setMaskPaddingRight(0);
		} else {
			mMaskView.setMaskPaddingBottom(0);
			mMaskView.setMaskPaddingLeft(100);
			mMaskView.setMaskPaddingRight(100);
		}
	}

	private void fitScreen(int orient) {

		fitScreenCommon(orient);
	}

	private void fitScreenCommon(int orient) {

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels;
		screenHeight = metric.heightPixels;

		// The camera frame is stretched to match the preview aspect. If the preview is 640x480,
		// ora is 0.75, so a 1080x1920 portrait screen gets width 1920*0.75 = 1440 and height 1920,
		// giving pw 360 and ph 0.
		float ora = (float) SFHCameraCallback.sPreviewHeight / SFHCameraCallback.sPreviewWidth;
		float width = screenWidth;
		float height = screenHeight;
		if (screenWidth > screenHeight) {
			height = screenWidth * ora;
		} else {
			width = screenHeight * ora;
		}

		// With the example above, the front camera gets margins of -180 left and right, so the
		// oversized frame stays centred. The back camera gets margins 0,0,-360,0, so the overflow
		// spills off the right edge.
		if (mCameraControlCallback.facingFront()) {
			int pw = Math.round(width - screenWidth);
			int ph = Math.round(height - screenHeight);
			padding_height = -ph / 2;
			padding_width = -pw / 2;
			if (mCameraDrawFrameLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mCameraDrawFrameLayout
						.getLayoutParams();
				p.setMargins(-pw / 2, -ph / 2, -pw / 2, -ph / 2);
				mCameraDrawFrameLayout.requestLayout();
			}
		} else {
			int pw = Math.round(width - screenWidth);
			int ph = Math.round(height - screenHeight);
			padding_height = 0;
			padding_width = 0;
			if (mCameraDrawFrameLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mCameraDrawFrameLayout
						.getLayoutParams();
				p.setMargins(0, 0, -pw, -ph);
				mCameraDrawFrameLayout.requestLayout();
			}
		}
	}

	/**
	 * Always stops capture, but only returns a result and closes when FACE_SUCCESSRETURN is
	 * "true"; otherwise the screen stays open for another try.
	 */
	public void complete() {
		
		stop();
		
		if(Attribute.FACE_SUCCESSRETURN.equals("true")){
			responseResult();
			finish();
		}
	}

	private void responseResult() {
		setResult(RESULT_OK, resultIntent());
	}

	/**
	 * The result Intent for the caller, built from ResultManager; the commit screen returns it too.
	 */
	static Intent resultIntent() {

		Intent intent = new Intent();
		Bundle b = new Bundle();

		Map result = ResultManager.getInstance().getResult();
		if (result != null) {
			String ismatch = result.get("ismatch") != null
					&& result.get("ismatch").toString().equals("true") ? "true"
					: "false";
			b.putString("ismatch", ismatch);
			Log.d("return to myfaceCaller", "ismatch=" + ismatch);
			String score = "0";
			if (result.get("score") != null)
				score = result.get("score").toString();
			b.putString("score", score);
			Log.d("return to myfaceCaller", "score=" + score);

			String name = "";
			if (result.get("name") != null)
				name = result.get("name").toString();
			b.putString("name", name);
		}


		b.putString("cardno", ResultManager.getInstance().getCardno());

		int type = ResultManager.getInstance().getType();

		b.putString("type", type + "");

		String msg = ResultManager.getInstance().getMessage();

		if (msg != null) {
			b.putString("message", msg);
		}

		intent.putExtras(b);
		return intent;

	}

	/**
	 * The first press runs the remote card check through StartGetTask; after a successful check,
	 * presses arm capture directly.
	 */
	public void begin() {

		if(isValidatecardinfo){
			start();
		}else{
			StartGetTask task=new StartGetTask();
			task.execute();
		}
		
	}
	
	public void start() {
		
		// Button changes are posted so they run on the UI thread, whichever thread calls start.
		player.play(1, 0);
		
		button_start.post(new Runnable() {
			@Override
			public void run() {
				button_start.setEnabled(false);
				button_complete.setEnabled(false);
			}
		});
		
		// Starts the 15-second window measured in onPostExecute.
		mFirstHasDetectTime = System.currentTimeMillis();
		showMessage("开始验证,请将人脸正方向对准摄像头，调整到人脸全部可见位置",0);
		clearResult();
		// isStart is set last, so frame callbacks cannot upload before the timer and the previous
		// result are reset.
		isStart = true;
		
	}

	public void stop() {

		button_start.post(new Runnable() {
			@Override
			public void run() {
				button_start.setEnabled(true);
				button_complete.setEnabled(true);
			}
		});
		
		// -1 switches off the timeout check in onPostExecute; isSaveing is left for the callers to
		// clear.
		mFirstHasDetectTime = INIT_DETECT_TIME;
		isStart = false;

	}

	/**
	 * Stored so resultIntent can return the last message. Type 0 is info, 1 success and 2 error,
	 * the same codes showMessage colours by.
	 */
	private void setMessage(String msg, int type) {
		ResultManager.getInstance().setMessage(msg);
		ResultManager.getInstance().setType(type);
	}

	private void showMessage(final String msg, final int type) {

		text_message.post(new Runnable() {
			@Override
			public void run() {
				// 0 gives the info colour and 1 the success colour; any other value gives the
				// error colour.
				if(type == 0){
					int infocolor=getResources().getColor(R.color.info);
					text_message.setTextColor(infocolor);
				}else if(type == 1){
					int successcolor=getResources().getColor(R.color.success);
					text_message.setTextColor(successcolor);
				}else{
					int errorcolor=getResources().getColor(R.color.error);
					text_message.setTextColor(errorcolor);
				}
				text_message.setText(msg);
			}
		});
	}

	private void clearResult() {
		
		// Clears the shared result before a new capture, so resultIntent cannot return an earlier
		// match.
		ResultManager.clear();
		
		text_cardno.post(new Runnable() {
			@SuppressLint("ResourceAsColor")
			@Override
			public void run() {
				
				text_cardno.setText(cardno);
				text_name.setText("");
				
			}
		});
	}

	private void showResult(final Map result) {
		
		// Stored before posting, so resultIntent already sees the result when complete runs on the
		// UI thread below.
		ResultManager.getInstance().setCardno(cardno);
		ResultManager.getInstance().setResult(result);

		text_cardno.post(new Runnable() {
			@SuppressLint("ResourceAsColor")
			@Override
			public void run() {
				
				Object name=result.get("name")==null?"":result.get("name");

				text_cardno.setText(cardno);
				text_name.setText(name.toString());
				
				if(Attribute.FACE_SUCCESSRETURN.equals("true")){
					complete();
				}
			}
		});
	}

	private void initProcessor() {

		mProcessorManager = new ProcessorManager();
		mFaceAliveProcessor = new FaceAliveDetectProcessor();
		// The holder starts with no image data at preview size; onPreviewFrame fills it and
		// resizes it for each frame.
		mImageHolder = new ImageHolder(null, SFHCameraCallback.sPreviewWidth,
				SFHCameraCallback.sPreviewHeight, 0);
		mDrawRectUtil = new DrawFaceRectUtil();
	}

	/**
	 * onProcess does no work; each processed frame only triggers onPostExecute.
	 */
	private final class FaceAliveDetectProcessor implements ProcessorManager.IProcessor {

		@Override
		public Object onProcess() {

			return null;
		}

		@SuppressLint("NewApi")
		@Override
		public void onPostExecute(Object result) {

			// Skips all work once the activity is closing.
			if (isFinishing()) {
				return;
			}
			
			boolean isTimeOut=false;
			
			//超时未响应停止更新
			if(mFirstHasDetectTime > 0 
					&& System.currentTimeMillis() - mFirstHasDetectTime > MAX_DETECT_MS){
				isTimeOut = true;
			}
			
			if(isStart && !isSaveing && !isTimeOut){
				//采集并提交人脸
				faceget();
			}  

		}
		
		/**
		 * Bounds are byte counts of the JPEG read from Attribute, and a null or non-positive bound
		 * is ignored. E.g. with a minimum of 20000, a 15000-byte JPEG fails.
		 */
		private boolean validPhoto(byte[] b){
			if(Attribute.GET_PHOTO_SIZE_MIN!=null){
				long min=Long.parseLong(Attribute.GET_PHOTO_SIZE_MIN);
				if(min>0){
					if(b.length<min){
						return false;
					}
				}
			}
			if(Attribute.GET_PHOTO_SIZE_MAX!=null){
				long max=Long.parseLong(Attribute.GET_PHOTO_SIZE_MAX);
				if(max>0){
					if(b.length>max){
						return false;
					}
				}
			}
			return true;
		}

		private void faceget() {

			try {
				// Set first, so frames arriving during compression or upload do not start a second
				// faceget.
				isSaveing=true;
				showMessage("正在采集人脸信息",0);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				YuvImage image = new YuvImage(mImageHolder.getImageData(),
						ImageFormat.NV21, mImageHolder.getWidth(),
						mImageHolder.getHeight(), null);
				// The whole rotated NV21 frame is encoded at quality 100.
				image.compressToJpeg(new Rect(0, 0, mImageHolder.getWidth(),
						mImageHolder.getHeight()), 100, bos);
				byte[] imagebyte=bos.toByteArray();
				
				if(!validPhoto(imagebyte)){
					showMessage("摄像头分辨率太低，建议使用500万像素以上摄像头",2);
					stop();
					isSaveing=false;
					
				}else{
					byte[] b64=ByteCodeUtil.encodeToBase64(imagebyte);
					String imagestr= new String(b64);
					 
					Map params = new HashMap();
					params.put("cardno", cardno);
					params.put("photo", imagestr);
					 
					// Coordinates are sent as decimal strings built by concatenation.
					double lat=locationInfo.getLatitude();
					double lon=locationInfo.getLongitude();
					
					params.put("lat", lat+"");
					params.put("lon", lon+"");
					
					String loginname = null;
					String vcode = null;
					// With no logged-in user, loginname and vcode go into the request as null.
					if(UserManager.getInstance().getUser() != null){
						vcode = UserManager.getInstance().getUser().getVcode();
						loginname = UserManager.getInstance().getUser().getLoginname();
					}
					params.put("loginname",loginname);
					params.put("vcode",vcode);
					
					// Saves go to GET_URL with the user's credentials, while the card check uses
					// BASE_URL without them.
					RemoteService r = new RemoteService(Attribute.GET_URL,timeout, timeout, loginname, vcode);
					r.sendParameterInThread(Attribute.SERVICE_FACE_SAVE,params,new IResponseListener() {
						@Override
						public void fault(ZBoxException e) {
							player.play(2, 0);
							String msg="人脸服务器连接失败";
							showMessage(msg,2);
							setMessage(msg,2);
							stop();
							isSaveing=false;
						}
						@Override
						public void success(ResponseEntity r) {
							
							if(r==null){
								player.play(2, 0);
								String msg="网络连接错误";
								showMessage(msg,2);
								setMessage(msg,2);
								stop();
								isSaveing=false;
							}else{
								try{
									// Only a response with at least one data row counts as
									// success; its first row becomes the shown and stored result.
									if(r.getDatas()!=null && r.getDatas().size()>0){
										
										showMessage(r.getMessage(),1);
										player.play(3, 0);
										setMessage(r.getMessage(),1);
										showResult((Map)r.getDatas().get(0));
										
									}else{
										setMessage(r.getMessage(),2);
										showMessage(r.getMessage(),2);
										player.play(2, 0);
									}
								}finally{
									stop();
									isSaveing=false;
								}
							}
								
						}
					});
					
				}
				
				
				
			} catch (Throwable e) {
				player.play(2, 0);
				String msg = "人脸服务器连接失败";
				showMessage(msg,2);
				setMessage(msg,2);
				stop();
				isSaveing=false;
			}

		}

	}
	

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		
		// A frame is dropped while the activity is finishing or the processor is still busy with
		// an earlier frame.
		if (!noNeedToProcessImage()) {
			int rotateAngle = mCameraControlCallback.getImageRotation();
			// 需要对图像进行一次旋转，旋转到正的位置
			byte[] rotateData = ImageHelper.rotateYUV420sp(data,
					SFHCameraCallback.sPreviewWidth,
					SFHCameraCallback.sPreviewHeight, rotateAngle);
			// For 90 or 270 degrees the dimensions swap, e.g. a 640x480 preview rotated by 90 is
			// stored as 480x640.
			if (rotateAngle % 180 == 0) {
				mImageHolder.setSize(SFHCameraCallback.sPreviewWidth,
						SFHCameraCallback.sPreviewHeight);
			} else {
				mImageHolder.setSize(SFHCameraCallback.sPreviewHeight,
						SFHCameraCallback.sPreviewWidth);
			}
			mImageHolder.setImageData(rotateData);
			// Processing this frame leads to FaceAliveDetectProcessor.onPostExecute, which decides
			// whether to upload.
			mProcessorManager.startProcessor(mFaceAliveProcessor);
		}
	}
	
	
	private boolean noNeedToProcessImage() {
		
		return isFinishing() || mProcessorManager == null
				|| mProcessorManager.isWorking();
	}
	
	/**
	 * Background work only returns true; the real work happens in onPostExecute on the UI thread,
	 * which sends the card check.
	 */
	private class StartGetTask extends
	AsyncTask<Object, Object, Boolean> {

	@Override
	public void onPreExecute() {
		
		
	}

	@Override
	protected Boolean doInBackground(Object... arg0) {
		return true;
	}

	@Override
	protected void onPostExecute(Boolean initOk) {
		
		if (initOk) {
			
			button_start.post(new Runnable() {
				@Override
				public void run() {
					button_start.setEnabled(true);
					button_complete.setEnabled(true);
				}
			});
			
			Map params = new HashMap();
			params.put("cardno", cardno);
			// The card check carries only the card number, with no login name or code.
			RemoteService r = new RemoteService(Attribute.BASE_URL,timeout, timeout);
			r.sendParameterInThread(Attribute.SERVICE_FACE_VALIDATECARDINFO,params,new IResponseListener() {
				@Override
				public void fault(ZBoxException e) {
					
					// A failed connection only re-enables the buttons and shows no message.
					button_start.post(new Runnable() {
						@Override
						public void run() {
							button_start.setEnabled(true);
							button_complete.setEnabled(true);
						}
					});
					
				}
				@Override
				public void success(ResponseEntity r) {
					
					
					
					// A response of type "error" shows the server's own message and clears any
					// earlier result.
					if(r.getType().equals("error")){
						showMessage(r.getMessage(),2);
						setMessage(r.getMessage(),2);
						clearResult();
					}else{
						// At least one data row means the card is known: it is marked as checked
						// and capture is armed at once.
						if(r.getDatas()!= null && r.getDatas().size() != 0){
							isValidatecardinfo = true;
							
							start();
							
						}else{
							showMessage("人脸识别系统不存在该身份信息",2);
							setMessage("人脸识别系统不存在该身份信息",2);
							clearResult();
						}
					}
				}
			});
			
		}

	}

	@Override
	protected void onCancelled() {
	}
	}

}
