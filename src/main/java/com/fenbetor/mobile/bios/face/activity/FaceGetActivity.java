/*
 * Runs a face-capture screen that checks a card number with a remote service, then makes the user
 * perform a random sequence of liveness actions in front of the camera, and hands the captured
 * face JPEGs to FaceGetCommitActivity. Control flows from onStart through begin, a background card
 * check and a countdown into startCheck and startAlive. From there each preview frame is rotated
 * into mImageHolder and handed to FaceAliveDetectProcessor, whose onPostExecute advances, restarts
 * or fails the action sequence. The flags isStart, isGeting and isAlive, together with aliveIndex
 * and aliveSuccess, are the state shared between these callbacks, and stop or showFaceget ends the
 * screen.
 */
package com.fenbetor.mobile.bios.face.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltarix.data.DataWrapper.MFaceRect;
import com.weltarix.data.ImageStruct.ImageResult.FaceRect;
import com.weltarix.processor.ImageHolder;
import com.weltarix.processor.RecoAliveProcessor;
import com.fenbetor.mobile.bios.R;
import com.fenbetor.mobile.bios.activity.CommonActivity;
import com.fenbetor.mobile.bios.common.Attribute;
import com.fenbetor.mobile.bios.face.processor.ProcessorManager;
import com.fenbetor.mobile.bios.face.processor.ProcessorManager.IProcessor;
import com.fenbetor.mobile.bios.face.processor.ResultManager;
import com.fenbetor.mobile.bios.utils.CameraSetting;
import com.fenbetor.mobile.bios.utils.DrawFaceRectUtil;
import com.fenbetor.mobile.bios.utils.ImageHelper;
import com.fenbetor.mobile.bios.utils.LocationInfoManager;
import com.fenbetor.mobile.bios.utils.PlaySoundPool;
import com.fenbetor.mobile.bios.utils.SFHCameraCallback;
import com.fenbetor.mobile.bios.view.FaceMaskView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.brivilix.mobile.exception.ZBoxException;
import org.brivilix.mobile.net.IResponseListener;
import org.brivilix.mobile.net.RemoteService;
import org.brivilix.mobile.net.ResponseEntity;

@SuppressLint("NewApi")
public class FaceGetActivity extends CommonActivity implements Camera.PreviewCallback
{
    /**
     * Message type codes choose the text color in showTip and showMessage and are stored as the
     * result type in ResultManager; any value other than 0 or 1 is shown in the error color.
     */
    private static final int MESSAGE_TYPE_INFO = 0;
    private static final int MESSAGE_TYPE_SUCCESS = 1;
    private static final int MESSAGE_TYPE_ERROR = 2;

    private Context ctx;
    private int screenWidth;
    private int screenHeight;
    
    /**
     * Used as both the connection and the read timeout of the card-check request; a non-numeric
     * config value makes construction throw.
     */
    private int timeout_connection = Integer.parseInt(Attribute.CONNECTION_TIMEOUT);
    
  //-------layout-------   
    private LinearLayout resultLayout;
    private LinearLayout demoHeadLayout;
    private LinearLayout demoEyeLayout;
    private LinearLayout demoMouthLayout;
    private LinearLayout demoReadyLayout;
    private LinearLayout tipboxLayout;
    private FaceMaskView mMaskView;
    private ImageView faceView;
    
    private TextView text_tip;
    private TextView text_message;
    private TextView text_cardno;
    private TextView text_name;
    private Paint  mPaint_cross = new Paint();
    private Paint mPaint_text = new Paint(); 
    private Paint mPaint_checkRect = new Paint(); 
    private PathEffect effects_dash = new DashPathEffect(new float[] { 1, 2, 4, 8 }, 1);
    private PathEffect effects_white = new DashPathEffect(new float[] { 1, 2, 4, 8 }, 1);
    /**
     * Offsets applied when drawing face rectangles so they line up with the camera frame shifted
     * by negative margins in fitScreenCommon; both are 0 for a back camera.
     */
    private int padding_height; 
   	private int padding_width;
    
    private String cardno;
    private String batchid;
  //-------layout-------   
   
    private LocationInfoManager locationInfo;
    
	//-------common------- 
    private ImageView mBackView;
    private SurfaceView mCameraSurfaceView;
    private SurfaceView mRectDisplaySurfaceView;
    private ImageView mSwitchCameraImageView;
    private ProcessorManager mProcessorManager;
    private RecoAliveProcessor mFaceImageProcessor;
    private IProcessor mFaceAliveProcessor;
    private SFHCameraCallback mCameraControlCallback;
    private DrawFaceRectUtil mDrawRectUtil;
    private ImageHolder mImageHolder;
    
	private PlaySoundPool player;
	  
	/**
	 * isStart is true between startCheck and stop and gates capture and action checks; isGeting is
	 * true once the photos are being handed off, after which frames are ignored;
	 * isValidatecardinfo lets begin skip the remote card check on later attempts.
	 */
	private boolean isStart = false;
	private boolean isGeting=false;
	private boolean isAlive = false;
	private boolean isValidatecardinfo = false;
	    
    private List<byte[]> imageList;
    /**
     * Rolling list of cropped face JPEGs from the current attempt, trimmed to FACE_PHOTO_GET_COUNT
     * entries in captureFace and cleared in startCheck.
     */
    private List<byte[]> hisImages = new ArrayList<byte[]>();
    
    /**
     * Start time of the current attempt; -1 disables the timeout check in onPostExecute.
     */
    private long mFirstHasDetectTime = -1;          
    
    private int mAliveType = RecoAliveProcessor.ALIVE_TYPE_HEAD_SHAKING;
     
    /**
     * aliveTypes holds the shuffled action codes for this attempt, and aliveIndex points at the
     * current one; aliveSuccess counts passed actions, maxAliveIndex is the number of actions,
     * nofaceTimes counts faceless frames since begin, and aliveStartTime is when the current
     * action began.
     */
    private int[] aliveTypes = null;
    private Map<Integer,Long> aliveTimes = null;
    private List<MFaceRect> detectRects = null;
    private int aliveSuccess = 0;
    private int aliveIndex = 0;
    private int maxAliveIndex = 0;
    private int nofaceTimes = 0;
    private long aliveStartTime = 0;
    
    private FrameLayout mCameraDrawFrameLayout;
    
    /**
     * Maps each action code to its time limit in milliseconds by position: the i-th entry of
     * FACE_ALIVE_TIMES belongs to the i-th entry of FACE_ALIVE_TYPES. For types "1,2,3" and times
     * "5000,0,8000" the map is {1=5000, 2=0, 3=8000}; extra times are skipped, types with no time
     * get no entry, and a repeated type keeps the last time.
     */
    private static Map<Integer,Long> loadAliveTimes(){
    	int[] alives=loadAliveTypes();
		long[] aliveTimes=null;
		if(Attribute.FACE_ALIVE_TIMES!=null&&!Attribute.FACE_ALIVE_TIMES.trim().equals("")){
			String[] als=Attribute.FACE_ALIVE_TIMES.trim().split(",");
			aliveTimes=new long[als.length];
			for(int i=0;i<als.length;i++){
				// A blank time becomes 0, which onPostExecute treats as no limit; a non-numeric
				// entry throws.
				if(als[i]==null||als[i].trim().equals(""))als[i]="0";
				int al=Integer.parseInt(als[i]);
				aliveTimes[i]=al;
			}		
		}
		
		Map<Integer,Long> ats=new HashMap<Integer,Long>();
		if(aliveTimes!=null){
			for(int i=0;i<aliveTimes.length;i++){
				// Only the upper bound can fail here; it drops times that have no matching type.
				if(i<0||i>=alives.length)continue;
				int key = alives[i];
				long val = aliveTimes[i];
				ats.put(key, val);
			}
		}
		
		return ats;
	}
    
    /**
     * Parses FACE_ALIVE_TYPES into action codes, turning blank entries into 1, so "2,,3" gives [2,
     * 1, 3]; a missing or blank setting gives the default {1, 2, 3}, and a non-numeric entry
     * throws.
     */
    private static int[] loadAliveTypes(){
		int[] alives=null;
		if(Attribute.FACE_ALIVE_TYPES!=null&&!Attribute.FACE_ALIVE_TYPES.trim().equals("")){
			String[] als=Attribute.FACE_ALIVE_TYPES.trim().split(",");
			alives=new int[als.length];
			for(int i=0;i<als.length;i++){
				if(als[i]==null||als[i].trim().equals(""))als[i]="1";
				int al=Integer.parseInt(als[i]);
				alives[i]=al;
			}
		
		}
		if(alives==null){
			alives=new int[3];
			alives[0]=1;
			alives[1]=2;
			alives[2]=3;
		}
		return alives;
	}
    
	/**
	 * Returns a random permutation of the input by repeatedly taking a random element from the
	 * shrinking pool, so every ordering is equally likely and duplicate codes are kept.
	 */
	private static int[] randomArray(int[] list) {
		int count = list.length;
		int[] resultList = new int[count];
		LinkedList<Integer> temp = new LinkedList<Integer>();
		for (int i = 0; i < count; i++) {
			temp.add(list[i]);
		}
		Random rand = new Random();
		for (int i = 0; i < count; i++) {
			int num = rand.nextInt(count - i);
			resultList[i] = temp.get(num);
			temp.remove(num);
		}
		return resultList;
	}
    
    /**
     * Maps the code at aliveIndex to a processor action type: 1 means head shaking, 2 means mouth
     * open and close, 3 means eye blink, and any other code falls back to head shaking.
     */
    private int getAliveType(){
		 int t=RecoAliveProcessor.ALIVE_TYPE_HEAD_SHAKING;
		 int d = aliveTypes[aliveIndex];
		 if(d==1)t=RecoAliveProcessor.ALIVE_TYPE_HEAD_SHAKING;
		 else if(d==2)t=RecoAliveProcessor.ALIVE_TYPE_MOUTH_OPEN_CLOSE;
		 else if(d==3)t=RecoAliveProcessor.ALIVE_TYPE_EYE_BLINK;
		 return t;
	 }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faceget_alive);
		setTitle("人脸采集");
		
		this.ctx = this;
		
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels;
		screenHeight = metric.heightPixels;

		// The second argument of each loadSfx is the key later passed to player.play: 0 for the
		// countdown, 101 to 103 for the action prompts, and 11 on liveness success.
		player = new PlaySoundPool(FaceGetActivity.this);
	    player.loadSfx(R.raw.ready,0);
	    player.loadSfx(R.raw.alive_head,101);
	    player.loadSfx(R.raw.alive_mouse,102);
	    player.loadSfx(R.raw.alive_eye,103);
	    player.loadSfx(R.raw.get_error,2);
	    player.loadSfx(R.raw.get_success,3);
	    player.loadSfx(R.raw.getting,11);
				
		// getExtras returns null when the intent carries no extras, so the launching intent must
		// supply a bundle with "cardno".
		this.cardno = this.getIntent().getExtras().getString("cardno");
		locationInfo = new LocationInfoManager();
		locationInfo.initLocation(ctx);
		
		// Views must be found before initLayout uses them, and initLayout creates
		// mCameraControlCallback, which fitScreenCommon needs.
		findViews();
		initLayout();
		
		initCamera();
		initProcessor();
		
		this.getMachineInfo();
				
	}
	
	@Override
  	protected void onStart()
  	{
  		super.onStart();
  			
  		// Each start clears the shared result, loads the action list and its time limits, and
  		// starts a new attempt; maxAliveIndex caps how far aliveIndex may advance.
  		ResultManager.clear();
  		
  		aliveTypes=loadAliveTypes();
    	aliveTimes=loadAliveTimes();
    	
    	maxAliveIndex=aliveTypes.length;
  				
  		this.begin();
  	}
		
	@Override
	protected void onTitleLeftBtn1Click(View v) {
		// Clears the shared message so the caller does not see one from an earlier attempt after
		// the user backs out.
		ResultManager.getInstance().setMessage("");
		this.stop(true); 
		finish();
		super.onTitleLeftBtn1Click(v);
	}
	
	@Override
	protected void onTitleRightBtn2Click(View v) {
		// Switches the live camera and saves the new id so later sessions open the same camera.
		int cameraId=mCameraControlCallback.switchCamera();
		CameraSetting.setCameraId( getApplicationContext(), cameraId);
		super.onTitleRightBtn2Click(v);
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Recomputes the preview crop, tip box placement and mask padding for the new orientation.
    	int orient=this.screenOrient();
    	fitScreen(orient);
		fitTipbox(orient);
		fitMask(orient);
    }
	
	private void findViews() {
		resultLayout = (LinearLayout) findViewById(R.id.layout_result);
		demoHeadLayout = (LinearLayout) findViewById(R.id.layout_demo_head);
		demoReadyLayout = (LinearLayout) findViewById(R.id.layout_demo_ready);
		demoEyeLayout = (LinearLayout) findViewById(R.id.layout_demo_eye);
		demoMouthLayout = (LinearLayout) findViewById(R.id.layout_demo_mouth);
		tipboxLayout = (LinearLayout) findViewById(R.id.layout_tipbox);
		mMaskView = (FaceMaskView) findViewById(R.id.view_mask);
		faceView = (ImageView)findViewById(R.id.view_face);
		mCameraDrawFrameLayout = (FrameLayout) findViewById(R.id.frame_camera_draw);
		mCameraSurfaceView = (SurfaceView) findViewById(R.id.surfaceview_camera);
		mRectDisplaySurfaceView = (SurfaceView) findViewById(R.id.surfaceview_rect);
		text_tip = (TextView) findViewById(R.id.text_tip);
		text_message = (TextView) findViewById(R.id.text_message);
		mSwitchCameraImageView = (ImageView) super.findViewById(R.id.imageview_switch_camera);
		mBackView = (ImageView) super.findViewById(R.id.imageview_back);
		text_cardno = (TextView) findViewById(R.id.text_cardno);
		text_name = (TextView) findViewById(R.id.text_name);
	}

	private void initCamera(){
		// On the first run only, choose camera id 1 when the device has more than one camera; the
		// flag is cleared even on single-camera devices, so the check never runs again.
		SharedPreferences setting=this.getSharedPreferences("face.ini", Context.MODE_PRIVATE);
		boolean usefirst=setting.getBoolean("FIRST_CHECK", true);
		if(usefirst){
			if(Camera.getNumberOfCameras()>1)
    			CameraSetting.setCameraId(getApplicationContext(),1);
	        	setting.edit().putBoolean("FIRST_CHECK", false).commit();
		}
	}
	
	private void initLayout(){
		text_cardno.setText(cardno);
		resultLayout.setVisibility(View.GONE);
		demoHeadLayout.setVisibility(View.GONE);
		demoEyeLayout.setVisibility(View.GONE);
		demoMouthLayout.setVisibility(View.GONE);
		demoReadyLayout.setVisibility(View.VISIBLE);
		
		if(Attribute.FACE_SHOWMASK!=null&&Attribute.FACE_SHOWMASK.equals("false"))mMaskView.setVisibility(View.GONE);
		else   mMaskView.setVisibility(View.VISIBLE);
		
		if(Attribute.FACE_SHOWMASK!=null&&Attribute.FACE_SHOWMASK.equals("false"))mMaskView.setVisibility(View.GONE);
		else   mMaskView.setVisibility(View.VISIBLE);
		if(Attribute.FACE_SHOWFACE!=null&&Attribute.FACE_SHOWFACE.equals("true"))faceView.setVisibility(View.VISIBLE);
		else faceView.setVisibility(View.GONE);
		
		// Screen alpha is configured as a fraction, clamped to [0, 1] and scaled to 0..255, so 0.5
		// gives Math.round(127.5) = 128.
		double mask_screenAlphaPer=Double.parseDouble(Attribute.FACE_MASK_SCREENALPHA);
		if(mask_screenAlphaPer>1)mask_screenAlphaPer=1; if(mask_screenAlphaPer<0)mask_screenAlphaPer=0;
		int mask_screenAlpha=(int)Math.round(255*mask_screenAlphaPer);
		mMaskView.setScreenAlpha(mask_screenAlpha);
		
		int mask_width=Integer.parseInt(Attribute.FACE_MASK_WIDTH);
		mMaskView.setMaskWidth(mask_width);
		
		int mask_height=Integer.parseInt(Attribute.FACE_MASK_HEIGHT);
		mMaskView.setMaskHeight(mask_height);
		// Accepts only the four Surface.ROTATION_* constants; any other number or a parse failure
		// leaves -1 for the camera callback.
		int orentation=-1;
		try{
			orentation=Integer.parseInt(Attribute.CAMERA_ORENTATION);
			if(orentation!=Surface.ROTATION_0&&
					orentation!=Surface.ROTATION_90&&
					orentation!=Surface.ROTATION_180&&
					orentation!=Surface.ROTATION_270
					)orentation=-1;
		}catch(Exception e){}
		
		mCameraControlCallback = new SFHCameraCallback( mCameraSurfaceView.getHolder(), FaceGetActivity.this, this ,orentation);
		// Puts the rectangle surface above the camera preview with a transparent format so that
		// only the drawn face boxes cover the video.
		mRectDisplaySurfaceView.setZOrderOnTop(true);
		mRectDisplaySurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);//设置为透明
		
		mBackView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				stop(true);				
			}
			
		});
		
		
		mSwitchCameraImageView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				int cameraId=mCameraControlCallback.switchCamera();
				CameraSetting.setCameraId( getApplicationContext(), cameraId);
				
				
			}
			
		});
		
		int orient=this.screenOrient();
    	fitScreen(orient);
		fitTipbox(orient);
		fitMask(orient);
	}
	
	/**
	 * Uses the requested orientation when it is fixed to portrait or landscape; otherwise it
	 * compares the display size, and a square display counts as landscape.
	 */
	private int screenOrient(){
		int orient=this.getRequestedOrientation();
    	if(orient!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE&&orient!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
    		WindowManager windowManager = this.getWindowManager();
        	Display display = windowManager.getDefaultDisplay();
        	int screenWidth = display.getWidth();
        	int screenHeight = display.getHeight();
        	if(screenWidth<screenHeight){
        		orient=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        	}else{
        		orient= ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        	}
        }
		return orient;
	}
	
	private void fitTipbox(int orient){
		// Portrait puts the tip box across the bottom at full width; landscape pins it to the left
		// edge at full height.
		if(orient==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
    		RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)tipboxLayout.getLayoutParams();
    	    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
    	    layoutParams.width=ViewGroup.LayoutParams.MATCH_PARENT;
    	    layoutParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
    	    tipboxLayout.setLayoutParams(layoutParams);
    	}else{
    		RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)tipboxLayout.getLayoutParams();
    	    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
    	    layoutParams.width=ViewGroup.LayoutParams.WRAP_CONTENT;
    	    layoutParams.height=ViewGroup.LayoutParams.MATCH_PARENT;
    	    tipboxLayout.setLayoutParams(layoutParams);
    	}
	}	
	
	private void fitMask(int orient){
		
		// Portrait keeps 150 px below the mask, and landscape keeps 100 px at each side instead.
		if(orient==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			mMaskView.setMaskPaddingBottom(150);
			mMaskView.setMaskPaddingLeft(0);
			mMaskView.setMaskPaddingRight(0);
    	}else{
    		mMaskView.setMaskPaddingBottom(0);
			mMaskView.setMaskPaddingLeft(100);
			mMaskView.setMaskPaddingRight(100);
    	}
		
	}
	private void fitScreen(int orient){
        fitScreenCommon(orient);
	}
	
	/**
	 * Scales the camera frame so the preview keeps its aspect ratio and covers the screen. With a
	 * 640x480 preview (ora 0.75) on a 1080x1920 portrait screen, width becomes 1440 and pw = 360,
	 * ph = 0. A front camera is centered with margins of -180 at both sides, while a back camera
	 * overflows only to the right and bottom.
	 */
	private void fitScreenCommon(int orient){
		
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels;
		screenHeight = metric.heightPixels;
        
		
        // Ratio of the short to the long preview side; it assumes sPreviewHeight is the shorter
        // side.
        float ora=(float)SFHCameraCallback.sPreviewHeight/SFHCameraCallback.sPreviewWidth;
		
		float height  =screenHeight;
		float width=screenWidth;
		
		if(screenWidth>screenHeight){
			height=screenWidth*ora;
		}else{
			width=screenHeight*ora;
		}
		
		
		if(this.mCameraControlCallback.facingFront()){
			int pw=Math.round(width-screenWidth);
    		int ph=Math.round(height-screenHeight);
    		
    		// The drawing offsets follow the centered crop so face boxes shift by the same amount
    		// as the preview.
    		padding_height=-ph/2;
    		padding_width=-pw/2;
    		if(mCameraDrawFrameLayout.getLayoutParams() instanceof  ViewGroup.MarginLayoutParams){
	    		ViewGroup.MarginLayoutParams p = ( ViewGroup.MarginLayoutParams)mCameraDrawFrameLayout.getLayoutParams();
	    		p.setMargins(-pw/2, -ph/2, -pw/2, -ph/2);
	    		mCameraDrawFrameLayout.requestLayout();
    		}
			
		}else{
			int pw=Math.round(width-screenWidth);
    		int ph=Math.round(height-screenHeight);
    		padding_height=0;
    		padding_width=0;
    		if(mCameraDrawFrameLayout.getLayoutParams() instanceof  ViewGroup.MarginLayoutParams){
	    		ViewGroup.MarginLayoutParams p = ( ViewGroup.MarginLayoutParams)mCameraDrawFrameLayout.getLayoutParams();
	    		p.setMargins(0, 0, -pw, -ph);
	    		mCameraDrawFrameLayout.requestLayout();
    		}
		}

	}
	
	/**
	 * Builds the region, in rotated image pixels, that aliveDetect must find the face in; missing
	 * or unparsable insets count as 0.
	 */
	private Rect getCheckRect(){
		Rect checkRect = new Rect();
		
		int w=mImageHolder.getWidth();
		int h=mImageHolder.getHeight();
		
		String rect_left = Attribute.FACE_RECT_LEFT;
		String rect_top = Attribute.FACE_RECT_TOP;
		String rect_right = Attribute.FACE_RECT_RIGHT;
		String rect_bottom = Attribute.FACE_RECT_BOTTOM;
		
		int left=0,top=0,right=0,bottom=0;
		
		if(rect_left==null||rect_left.trim().equals(""))left=0;
		else 
		{
			try{
				left = Integer.parseInt(rect_left);
			}catch(Exception e){}
		}
		if(rect_top==null||rect_top.trim().equals(""))top=0;
		else 
		{
			try{
				top = Integer.parseInt(rect_top);
			}catch(Exception e){}
		}
		if(rect_right==null||rect_right.trim().equals(""))right=0;
		else 
		{
			try{
				right = Integer.parseInt(rect_right);
			}catch(Exception e){}
		}
		if(rect_bottom==null||rect_bottom.trim().equals(""))bottom=0;
		else 
		{
			try{
				bottom = Integer.parseInt(rect_bottom);
			}catch(Exception e){}
		}
		
		// Negative insets are clamped to 0 so the rectangle never extends past the image.
		if(top<0)top=0;
		if(left<0)left=0;
		if(right<=0)right=0;
		if(bottom<=0)bottom=0;		
		
		checkRect.top=top;
		checkRect.left=left;
		// FACE_RECT_* values are insets from each edge, not coordinates. For example, in a 640x480
		// image with right=40 and bottom=30, the rectangle is (left, top, 600, 450). An unparsable
		// value keeps its default of 0.
		checkRect.bottom=h-bottom;
		checkRect.right=w-right;
		
		return checkRect;
	}
		
	/**
	 * Resets the counters and reshuffles the actions for a new attempt; once the card number has
	 * been validated, later attempts go straight to the countdown.
	 */
	public void begin(){
		
		nofaceTimes=0;
		aliveIndex=0;
		aliveSuccess=0;
		aliveTypes=randomArray(loadAliveTypes());
		int ma=Integer.parseInt(Attribute.FACE_MAX_DETECT_TIMES);
		if(isValidatecardinfo)
			countDownStart();
		else{
			StartCheckTask task=new StartCheckTask();
			task.execute();
		}
	}
	
	 /**
	  * The background step does no work and always yields true; the real card check runs in
	  * RemoteService's own thread from onPostExecute.
	  */
	 private class StartCheckTask  extends AsyncTask<Object, Object, Boolean>{
		
		@Override 
		public void onPreExecute() { 
		} 
		
		@Override 
		protected Boolean doInBackground(Object... arg0) { 
			return true; 
		} 

		@Override 
		protected void onPostExecute(Boolean initOk) {
			if(initOk){
				//先校验身份
				showMessage("正在校验身份信息...",MESSAGE_TYPE_INFO); 
				
				Map params = new HashMap();
				params.put("cardno",cardno);
				
				RemoteService r=new RemoteService(Attribute.BASE_URL,timeout_connection,timeout_connection);
				r.sendParameterInThread(Attribute.SERVICE_FACE_VALIDATECARDINFO, params, new IResponseListener(){
		
					@Override
					public void success(ResponseEntity res)
					{
						// A response of type "error" or one with no data ends the screen with the
						// message stored for the caller; otherwise the card counts as validated.
						if(res.getType().equals("error")){
							showMessage(res.getMessage(),MESSAGE_TYPE_ERROR); 
							setMessage(res.getMessage(),MESSAGE_TYPE_ERROR);
							stop(true);	
						}else{
							if(res.getDatas()==null||res.getDatas().size()==0){
								showMessage("人脸识别系统不存在该身份信息",MESSAGE_TYPE_ERROR); 
								setMessage("人脸识别系统不存在该身份信息",MESSAGE_TYPE_ERROR);
								stop(true);	
							}else{
								isValidatecardinfo=true;
								// The listener runs on the request thread, so the countdown is
								// posted through a handler bound to the thread that built the
								// activity, where CountDownTimer can run.
								countDownStartHandler.sendEmptyMessage(0);
							}
						}
						
					}
		
					@Override
					public void fault(ZBoxException e)
					{
						showMessage("网络连接失败",MESSAGE_TYPE_ERROR); 
						setMessage("网络连接失败",MESSAGE_TYPE_ERROR);
						stop(true);
					}
		
				});
			
			}
		} 
		
		@Override
		protected void onCancelled(){ 
		} 
		

 }
	
	private Handler countDownStartHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg)
		{
			countDownStart();
			return true;
		}});
	
	private Handler aliveHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg)
		{
			return true;
		}});
	 
	 /**
	  * FACE_COUNT_DOWN_TIMES is the countdown length in milliseconds with a tick each second, so
	  * 3000 shows roughly 3, 2 and 1 seconds before startCheck runs.
	  */
	 public void countDownStart(){
		 player.play(0,0);
		 int times=Integer.parseInt(Attribute.FACE_COUNT_DOWN_TIMES);
		 CountDownTimer time=new CountDownTimer(times, 1000){

				@Override
				public void onFinish() {
					startCheck();
				}

				@Override
				public void onTick(long millisUntilFinished) {
					showMessage((millisUntilFinished/1000)+"秒后开始",MESSAGE_TYPE_INFO);
				}
			 
		 };
		 time.start();
	 }
	
	/**
	 * Starts the action at aliveIndex: it records its start time for the per-action limit, plays
	 * its prompt and shows its demo. It then tries to capture a face from the current frame and
	 * resets the processor so detection state from the previous action does not count.
	 */
	private void startAlive(){
		aliveStartTime=System.currentTimeMillis();
		mAliveType=getAliveType();
		player.stop();
		if(mAliveType==RecoAliveProcessor.ALIVE_TYPE_HEAD_SHAKING){
			player.play(101,0);
			showMessage("请左右缓慢摇头45度",MESSAGE_TYPE_INFO);
			demoHeadLayout.setVisibility(View.VISIBLE);
			demoEyeLayout.setVisibility(View.GONE);
			demoMouthLayout.setVisibility(View.GONE);
		}else if(mAliveType==RecoAliveProcessor.ALIVE_TYPE_MOUTH_OPEN_CLOSE){
			player.play(102,0);
			showMessage("请张合嘴巴",MESSAGE_TYPE_INFO);
			demoHeadLayout.setVisibility(View.GONE);
			demoEyeLayout.setVisibility(View.GONE);
			demoMouthLayout.setVisibility(View.VISIBLE);
		}else if(mAliveType==RecoAliveProcessor.ALIVE_TYPE_EYE_BLINK){
			player.play(103,0);
			showMessage("请眨眼",MESSAGE_TYPE_INFO);
			demoHeadLayout.setVisibility(View.GONE);
			demoEyeLayout.setVisibility(View.VISIBLE);
			demoMouthLayout.setVisibility(View.GONE);
		}
		
		// A failed capture is ignored so the action can still begin.
		try{
			captureFace();
		}catch(Exception e){}
		
		mFaceImageProcessor.reset();
	}
	
	public void startCheck()
	{

		// Skipped once finishing, because a countdown can still fire after the activity has been
		// closed.
		if(!isFinishing()){
			
			ResultManager.clear();
			hisImages.clear();
			isAlive = false;
			isGeting=false;
			mFirstHasDetectTime = System.currentTimeMillis();
			
			resultLayout.setVisibility(View.GONE);
			demoReadyLayout.setVisibility(View.GONE);
			
			// A fresh 32-character id per attempt, made from a UUID with its dashes removed.
			batchid=UUID.randomUUID().toString().replaceAll("-", "");
			isStart = true;
			startAlive();
		}
	}
	
	/**
	 * Clears every attempt flag and the processor state before finishing, so frames still being
	 * processed see nothing to act on.
	 */
	public void stop(boolean forcereturn)
	{
		isAlive= false;
		isStart = false;
		isGeting=false;
		mFaceImageProcessor.reset();
		mFirstHasDetectTime = -1;
		finish();
	}

	private void showTip(final String tip,final int type){
		text_tip.post(new Runnable() {
			@Override
			public void run() {
				if(type==MESSAGE_TYPE_INFO){
					int infoColor = getResources().getColor(R.color.info);
			        text_tip.setTextColor(infoColor);
				}else if(type==MESSAGE_TYPE_SUCCESS){
					int successColor = getResources().getColor(R.color.success);
			        text_tip.setTextColor(successColor);
				}else{
					int errorColor = getResources().getColor(R.color.error);
			        text_tip.setTextColor(errorColor);
				}
				// An empty or null tip hides the tip view instead of showing a blank line.
				if(tip!=null&&!tip.equals("")){
					text_tip.setText(tip);
					text_tip.setVisibility(View.VISIBLE);
				}else{
					text_tip.setText("");
					text_tip.setVisibility(View.GONE);
				}
			}
		});
	}
	
	private void setMessage(String msg,int type){
		ResultManager.getInstance().setMessage(msg);
		ResultManager.getInstance().setType(type);
	}
	
	private void showMessage(final String msg,final int type){
		text_message.post(new Runnable() {
			@Override
			public void run() {
				if(type==MESSAGE_TYPE_INFO){
					int infoColor = getResources().getColor(R.color.info);
			        text_message.setTextColor(infoColor);
				}else if(type==MESSAGE_TYPE_SUCCESS){
					int successColor = getResources().getColor(R.color.success);
			        text_message.setTextColor(successColor);
				}else{
					int errorColor = getResources().getColor(R.color.error);
			        text_message.setTextColor(errorColor);
				}
				text_message.setText(msg);
			}
		});
	}
	
	private void initProcessor()
	{
		mProcessorManager = new ProcessorManager();
		mFaceAliveProcessor = new FaceAliveDetectProcessor();
		mImageHolder = new ImageHolder(null, SFHCameraCallback.sPreviewWidth, SFHCameraCallback.sPreviewHeight, 0);
		mDrawRectUtil = new DrawFaceRectUtil();
		mFaceImageProcessor = RecoAliveProcessor.getInstance();
		float face_threshold=0.60f;
		try{
			face_threshold=Float.valueOf(Attribute.FACE_THRESHOLD);
		}catch(Exception e){}
		
		int face_minfacewidth=0;
		try{
			face_minfacewidth=Integer.valueOf(Attribute.FACE_MINFACEWIDTH);
		}catch(Exception e){}
		if(face_minfacewidth==0)face_minfacewidth=50;
		
		int face_maxfacewidth=0;
		try{
			face_maxfacewidth=Integer.valueOf(Attribute.FACE_MAXFACEWIDTH);
		}catch(Exception e){}
		if(face_maxfacewidth==0)face_maxfacewidth=mImageHolder.getWidth();
		
		
		mFaceImageProcessor.faceConfig(face_threshold,face_minfacewidth,face_maxfacewidth);
	}
	
	/**
	 * Camera callback for each preview frame. A frame is dropped when the processor is still busy,
	 * so at most one frame is analyzed at a time. Otherwise it is rotated to screen orientation
	 * into mImageHolder and handed to FaceAliveDetectProcessor.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		
		if(this.noNeedToProcessImage()){
			// With no frame being analyzed, the overlay is redrawn with no rectangles.
			drawFaceRects(null,0,0);
		}else{
			
			int orient=this.screenOrient();
	    	fitScreen(orient);
				
			int rotateAngle = mCameraControlCallback.getImageRotation();
			byte[] rotateData = ImageHelper.rotateYUV420sp(data, SFHCameraCallback.sPreviewWidth,SFHCameraCallback.sPreviewHeight, rotateAngle);
			
			// A 90 or 270 degree rotation swaps width and height, so a 640x480 frame becomes
			// 480x640.
			if(rotateAngle%180 == 0)
				mImageHolder.setSize(SFHCameraCallback.sPreviewWidth, SFHCameraCallback.sPreviewHeight);
			else
				mImageHolder.setSize(SFHCameraCallback.sPreviewHeight, SFHCameraCallback.sPreviewWidth);
			mImageHolder.setImageData(rotateData);
	
			mProcessorManager.startProcessor(mFaceAliveProcessor);
		}	
		
	}
	/**
	 * Picks the JPEG quality as the ratio of FACE_PHOTO_GET_SIZE to the raw NV21 size. A 640x480
	 * frame has 460800 bytes, so a setting of 46080 gives quality 10; a ratio of 1 or more keeps
	 * 100.
	 */
	private int getQuality(YuvImage image){
		double maxPhotoSize=Double.parseDouble(Attribute.FACE_PHOTO_GET_SIZE);
		double per=maxPhotoSize/image.getYuvData().length;
		int quality=100;
		if(per<1){
			quality=(int)(100*per);
		}
		return quality;
	}
	
	/**
	 * Detects faces in the current frame, keeps the one nearest the center, and while an attempt
	 * runs and that face is frontal, crops it with a 50 px margin into a JPEG appended to
	 * hisImages.
	 */
	private void captureFace(){
		
		detectRects = mFaceImageProcessor.faceDetect(this.mImageHolder);
		if(detectRects==null||detectRects.size()==0)return ;
		
		List<MFaceRect> centerRects=getCenterFaces(detectRects);
		if(centerRects==null||centerRects.size()==0)return ;
		MFaceRect maxRect = centerRects.get(0);
        		
		if (isStart&&maxRect.isFrontal)
		{												
        	int eyeLeft_x=maxRect.mEyeLeft_x;
		
			if(eyeLeft_x>0)Log.d("face eye", "eye:x"+eyeLeft_x);
			YuvImage image=new YuvImage(this.mImageHolder.getImageData(), ImageFormat.NV21, this.mImageHolder.getWidth(), this.mImageHolder.getHeight(), null);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			if(maxRect!=null){
				// The margin is clamped to the image: a face at (100,80)-(300,320) in 640x480
				// crops to (50,30)-(350,370), and a left edge of 30 gives 0.
				int left=maxRect.mRect_left-50;
				int top=maxRect.mRect_top-50;
				int right=maxRect.mRect_right+50;
				int bottom=maxRect.mRect_bottom+50;
				if(left<0)left=0;
				if(top<0)top=0;
				if(right>this.mImageHolder.getWidth())right=this.mImageHolder.getWidth();
				if(bottom>this.mImageHolder.getHeight())bottom=this.mImageHolder.getHeight();
				image.compressToJpeg(new Rect(left,top , right, bottom), this.getQuality(image), bos);
			}else{
				image.compressToJpeg(new Rect(0, 0, this.mImageHolder.getWidth(), this.mImageHolder.getHeight()), this.getQuality(image), bos);
			}
			
			// Only one image is added per call, so removing the oldest keeps at most
			// FACE_PHOTO_GET_COUNT images; a count of 3 drops the first capture when the fourth
			// arrives.
			hisImages.add(hisImages.size(),bos.toByteArray());
			int size=1;
			try{
			size=Integer.parseInt(Attribute.FACE_PHOTO_GET_COUNT);	
			if(size<=0)size=1;
			}catch(Exception e){}
			if(hisImages.size()>size)
				hisImages.remove(0);
		}
	}
	
	/**
	 * True while finishing or while the previous frame is still being processed.
	 */
	private boolean noNeedToProcessImage()
	{
		return this.isFinishing() || mProcessorManager.isWorking();
	}
	
	//选取最靠近画面中心的人脸
	private List<MFaceRect> getCenterFaces(List<MFaceRect> rects){
		// Returns a list holding only the face whose center is nearest the image center, or an
		// empty list for no input. In 640x480 the center is (320,240), and a face centered at
		// (300,250) lies sqrt(400+100) ≈ 22.4 px away; on ties the earlier face wins because the
		// comparison is strict.
		List<MFaceRect> activeFaceRects = new ArrayList<MFaceRect>();

		if (rects == null ||rects.size()<1) return activeFaceRects;
		MFaceRect centerRect = null;
		int total_w = mImageHolder.getWidth();
		int total_h = mImageHolder.getHeight();
		int center_x = total_w / 2;
		int center_y = total_h / 2;
		double minlength = Double.MAX_VALUE;
		
		for (int i=0;i<rects.size();i++) {
			MFaceRect rect = rects.get(i);
			int c_h = rect.mRect_top + (rect.mRect_bottom - rect.mRect_top) / 2;
			int c_w = rect.mRect_left + (rect.mRect_right - rect.mRect_left) / 2;
			int l = Math.abs(center_x - c_w);
			int t=Math.abs(center_y - c_h);
			//以焦点为中心的区域为可用的正常检测， 排除背景等脸部误识
			double length = Math.sqrt(Math.pow(l, 2) + Math.pow(t, 2));
			if (length < minlength) {
				minlength = length;
				centerRect = rect;
			}
		}
		activeFaceRects.add(centerRect);
		return activeFaceRects;
	}
	
	/**
	 * Rejects a JPEG outside the byte bounds GET_PHOTO_SIZE_MIN and GET_PHOTO_SIZE_MAX; a null or
	 * non-positive bound is not checked. With a minimum of 10000, an 8000-byte image fails.
	 */
	private boolean validPhoto(byte[] b){
		if(Attribute.GET_PHOTO_SIZE_MIN!=null){
			long min=Long.parseLong(Attribute.GET_PHOTO_SIZE_MIN);
			if(min>0){
				if(b.length<min)return false;
			}
		}
		if(Attribute.GET_PHOTO_SIZE_MAX!=null){
			long max=Long.parseLong(Attribute.GET_PHOTO_SIZE_MAX);
			if(max>0){
				if(b.length>max)return false;
			}
		}
		return true;
	}
	
	/**
	 * Collects the photos to submit. It uses the captured crops, or a full-frame JPEG if none were
	 * captured, and filters them by size.
	 */
	private void showFaceget(){
		isGeting=true;
		List<byte[]> imageList=new ArrayList<byte[]>();
		boolean hasInvalid=false;
		if(hisImages.size()>0){
			for(byte[] image:hisImages){
				if(validPhoto(image))
					imageList.add(image);
				else
					hasInvalid=true;
			}
		}else{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			YuvImage image=new YuvImage(this.mImageHolder.getImageData(), ImageFormat.NV21, this.mImageHolder.getWidth(), this.mImageHolder.getHeight(), null);
			image.compressToJpeg(new Rect(0, 0, this.mImageHolder.getWidth(), this.mImageHolder.getHeight()), this.getQuality(image), bos );
			byte[] imagebyte=bos.toByteArray();
			if(validPhoto(imagebyte))
				imageList.add(imagebyte);
			else
				hasInvalid=true;
		}
		
		// Every candidate failed the size check, so the attempt ends with a camera-resolution
		// error stored for the caller.
		if(imageList.size()==0&&hasInvalid){
			String tips="摄像头辨率太低，建议使用500万像素以上摄像头";
			showMessage(tips,MESSAGE_TYPE_ERROR);
			setMessage(tips,MESSAGE_TYPE_ERROR);
			this.stop(true);
		}else if(imageList.size()==0){
			isGeting=false;
			begin();
		}else{
			// Photos go through ResultManager rather than the intent; FLAG_ACTIVITY_FORWARD_RESULT
			// passes this activity's result request on to the commit screen, so the original
			// caller receives its result.
			ResultManager.getInstance().setGetphotos(imageList);
			Intent intent=new Intent(this ,FaceGetCommitActivity.class);
			intent.putExtra("cardno", cardno);
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			this.startActivity(intent);
			this.finish();
		}
		
	}
	
	/**
	 * A null result turns the face icon and mask corners red and shows the alignment tip; any face
	 * turns them green and clears the tip. postInvalidate lets the mask be redrawn from any
	 * thread.
	 */
	private void drawFaceRectsReady(Object result){
		if (result==null)
		{			
			faceView.setImageResource(R.drawable.face_red);
			mMaskView.setCornerColor(Color.RED);
			mMaskView.setShowHeart(true);
	        showTip("请将人脸对准识别区，正视摄像头",MESSAGE_TYPE_ERROR);
		}else{
			faceView.setImageResource(R.drawable.face_green);
			mMaskView.setCornerColor(Color.GREEN);
			mMaskView.setShowHeart(false);
	        showTip("",MESSAGE_TYPE_ERROR);
		}
		mMaskView.postInvalidate();
			
	}
	
	/**
	 * Draws the face boxes on the overlay surface, mirrored for a front camera and shifted by the
	 * crop padding. The canvas is locked only when the surface is valid and posted only when
	 * locking succeeded.
	 */
	private void drawFaceRects(List<FaceRect> rectList, int cameraWidth, int cameraHeight)
	{	
		SurfaceHolder surfaceHolder = mRectDisplaySurfaceView.getHolder();
		if (surfaceHolder.getSurface().isValid())
		{
			mDrawRectUtil.setUpPaintColor(Color.BLUE);
			mDrawRectUtil.setIsReverse(mCameraControlCallback.facingFront());
			mDrawRectUtil.setOrientation(mCameraControlCallback.mOrientation);
			Canvas canvas = surfaceHolder.lockCanvas();
			if(canvas != null)
			{
				mDrawRectUtil.drawFaces(canvas, rectList, cameraWidth, cameraHeight, padding_width, padding_height);
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
		
	}
	
	/**
	 * Logs the device model and brand for diagnosis.
	 */
	public void getMachineInfo() {

		   String model = android.os.Build.MODEL; // 手机型号

		   String brand = android.os.Build.BRAND;//手机品牌

		   Log.i("text", "手机型号：" + model + "手机品牌：" + brand);

		

		}

	/**
	 * Per-frame analysis. onProcess runs the liveness detector for the current action inside the
	 * check rectangle and returns the centered face, or null when none is found or detection
	 * throws. onPostExecute turns that into miss counting, timeouts and action progress.
	 */
	private final class FaceAliveDetectProcessor implements IProcessor
	{

		@Override
		public  Object onProcess()
		{
			List<MFaceRect> activeFaceRects;
			try
			{
				Rect checkRect=getCheckRect();
				detectRects = mFaceImageProcessor.aliveDetect(mImageHolder, mAliveType, checkRect,System.currentTimeMillis());
				activeFaceRects = getCenterFaces(detectRects);
				// An empty list becomes null so that onPostExecute treats "no face" and "detection
				// failed" alike.
				if(activeFaceRects.size()==0)activeFaceRects=null;
			}
			catch (Exception e)
			{
				Log.e("com.fenbetor.mobile.face.activity.FaceCheckActivity", String.valueOf(e.getMessage()));
				activeFaceRects = null;
			}
			return activeFaceRects;
		}
		

		@Override
		public  void onPostExecute(Object result) 
		{
			
			drawFaceRectsReady(result);
			
			if(result==null){
				
				// Faceless frames count only while an attempt runs, and the count is cumulative
				// since begin, not consecutive: with FACE_MAX_MIS_TIMES 30, the 31st faceless
				// frame fails the attempt.
				if(isStart){
					nofaceTimes++;
				}
				
				int maxmis=Integer.parseInt(Attribute.FACE_MAX_MIS_TIMES);
				if(nofaceTimes>maxmis){
					setMessage("验证失败",MESSAGE_TYPE_ERROR);
					showMessage("验证失败",MESSAGE_TYPE_ERROR); 
					stop(false);	
				}
				return;
			}
			if(isFinishing())
				return;
			
			// The whole attempt must finish within FACE_MAX_DETECT_MS, 30000 ms when blank,
			// measured from startCheck; no timeout applies once photos are being handed off.
			boolean isTimeOut=false;
			long MAX_DETECT_MS= 30000;
			String MAX_DETECT_MS_STR=Attribute.FACE_MAX_DETECT_MS;
			if(MAX_DETECT_MS_STR==null||MAX_DETECT_MS_STR.trim().equals(""))MAX_DETECT_MS_STR="30000";
			MAX_DETECT_MS=Long.parseLong(MAX_DETECT_MS_STR);
			if(mFirstHasDetectTime>0 && System.currentTimeMillis()-mFirstHasDetectTime>MAX_DETECT_MS)
				isTimeOut = true;
			if(isTimeOut&&!isGeting){
				setMessage("验证超时",MESSAGE_TYPE_ERROR);
				showMessage("验证超时",MESSAGE_TYPE_ERROR); 
				stop(false);
				return;
			}
			
			if (result!=null&&isStart)
            {	
				if(isGeting)
					return;
				
				if(!isGeting)
				drawFaceRects((List<FaceRect>)result, mImageHolder.getWidth(), mImageHolder.getHeight());
									
				// FACE_ALIVE_SUCCESS sets how many actions must pass, and 0 or less requires all
				// of them. With three actions and a value of 2, two passes finish the check; if a
				// timed-out action leaves fewer than two actions untried, the attempt fails.
				int maxAliveSuccess=Integer.parseInt(Attribute.FACE_ALIVE_SUCCESS);
				if(maxAliveSuccess<=0)
					maxAliveSuccess=maxAliveIndex;
							
				boolean isActionSuccess = mFaceImageProcessor.isAlive();	 
				if(isActionSuccess)
				 {
					 // The frame in which the action passed is captured before the counters move
					 // on, so hisImages holds a face from each passed action.
					 captureFace();
					 aliveSuccess++;
					 aliveIndex++;
					 if(aliveSuccess >= maxAliveSuccess)
					 {
					 	isAlive = true;
					 }else{
					 	if(aliveIndex>=maxAliveIndex){
							setMessage("活体验证失败",MESSAGE_TYPE_ERROR);
							showMessage("活体验证失败",MESSAGE_TYPE_ERROR); 
							stop(false);
							return;
					 	}else
					 		startAlive();
					 }
				}else if(aliveTimes!=null&&aliveTimes.size()>0){
					// Limits are looked up by action code, not position, so the shuffle in begin
					// keeps each action's own limit; a missing or zero limit means the action
					// never times out.
					Long timeLimit=aliveTimes.get(aliveTypes[aliveIndex]);
					if(timeLimit!=null&&timeLimit>0&&System.currentTimeMillis()-aliveStartTime>timeLimit){
						aliveIndex++;
						if(aliveIndex>=maxAliveIndex){
							setMessage("活体验证失败",MESSAGE_TYPE_ERROR);
							showMessage("活体验证失败",MESSAGE_TYPE_ERROR); 
							stop(false);
							return;
					 	}else
					 		startAlive();
					}
				}
				 
				if (isAlive)
                {
					
					showMessage("活体验证成功",MESSAGE_TYPE_INFO);
					player.play(11,0);
					resultLayout.setVisibility(View.VISIBLE);
					demoReadyLayout.setVisibility(View.GONE);
					demoHeadLayout.setVisibility(View.GONE);
					demoEyeLayout.setVisibility(View.GONE);
					demoMouthLayout.setVisibility(View.GONE);
					
					// Setting isGeting first makes later frames return early, so showFaceget runs
					// only once per attempt.
					isGeting = true;
					showFaceget();
				}		
            }
		}

	}

}
