/*
 * Runs a face check for the card number passed in the launch intent. It first validates the card
 * number with a remote service and counts down. It then asks the user to perform a shuffled series
 * of liveness actions (head shake, mouth open/close, blink) and finally posts captured face photos
 * for a remote match. Camera frames arrive in onPreviewFrame, are rotated into mImageHolder and
 * handed to ProcessorManager, whose FaceAliveDetectProcessor runs liveness detection and drives
 * the attempt from its onPostExecute. The flags isStart, isMatching and isAlive and the step and
 * retry counters are shared by these callbacks and reset by startCheck and stop. Outcomes are
 * stored in the ResultManager singleton, and complete plus ExitTask copy them into the activity
 * result before finishing.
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
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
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

import com.weltarix.data.DataWrapper;
import com.weltarix.data.ImageStruct;
import com.weltarix.processor.ImageHolder;
import com.weltarix.processor.RecoAliveProcessor;
import com.fenbetor.mobile.bios.R;
import com.fenbetor.mobile.bios.activity.CommonActivity;
import com.fenbetor.mobile.bios.common.Attribute;
import com.fenbetor.mobile.bios.face.processor.ProcessorManager;
import com.fenbetor.mobile.bios.face.processor.ResultManager;
import com.fenbetor.mobile.bios.sys.User;
import com.fenbetor.mobile.bios.sys.UserManager;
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
import org.brivilix.mobile.util.ByteCodeUtil;

@SuppressLint("NewApi")
public class FaceCheckActivity extends CommonActivity implements Camera.PreviewCallback {

	/**
	 * Parsed once when the activity object is built and passed as both timeout arguments of each
	 * RemoteService created here; a non-numeric setting throws during construction.
	 */
	private int timeout_connection = Integer
			.parseInt(Attribute.CONNECTION_TIMEOUT);

	private Context ctx;
	private SFHCameraCallback mCameraControlCallback;
	private SurfaceView mCameraSurfaceView;
	private FrameLayout mCameraDrawFrameLayout;
	private SurfaceView mRectDisplaySurfaceView;
	private Paint mPaint_cross = new Paint();
	private Paint mPaint_text = new Paint();
	private Paint mPaint_checkRect = new Paint();

	private PathEffect effects_dash = new DashPathEffect(new float[] { 1, 2, 4,
			8 }, 1);
	private PathEffect effects_white = new DashPathEffect(new float[] { 1, 2, 4,
			8 }, 1);

	/**
	 * Holds the latest rotated NV21 frame and its size; detection, photo capture, the check rect
	 * and the match fallback all read from it.
	 */
	private ImageHolder mImageHolder;
	/**
	 * JPEG face crops taken by captureFace during the current attempt, oldest first; capped at
	 * FACE_PHOTO_COUNT and sent by match as one comma-joined Base64 list.
	 */
	private List<byte[]> hisImages = new ArrayList<byte[]>();

	private LinearLayout tipboxLayout;
	private LinearLayout resultLayout;
	private LinearLayout demoHeadLayout;
	private LinearLayout demoReadyLayout;
	private LinearLayout demoEyeLayout;
	private LinearLayout demoMouthLayout;

	private FaceMaskView mMaskView;
	private TextView text_score;

	private ImageView faceView;

	private ImageView mBackView;
	private ImageView mSwitchCameraImageView;

	private TextView text_ismatch;
	private TextView text_name;
	private TextView text_cardno;
	private TextView text_message;
	private TextView text_tip;

	private Button button_start;
	private Button button_complete;

	/**
	 * Card number from the launch intent's "cardno" extra; shown on screen, sent for validation
	 * and matching, and stored with the result.
	 */
	private String cardno;

	/**
	 * Start time of the current attempt in milliseconds, or -1 after stop; onPostExecute applies
	 * the FACE_MAX_DETECT_MS timeout only while it is positive.
	 */
	private long mFirstHasDetectTime = -1;

	private DrawFaceRectUtil mDrawRectUtil;
	private ProcessorManager.IProcessor mFaceAliveProcessor;
	/**
	 * Runs one FaceAliveDetectProcessor job at a time; its isWorking state makes onPreviewFrame
	 * drop frames while a job is running.
	 */
	private ProcessorManager mProcessorManager;
	private RecoAliveProcessor mFaceImageProcessor;

	private int screenWidth, screenHeight;
	private int padding_width;
	/**
	 * padding_width and padding_height come from fitScreenCommon: minus half the preview overflow
	 * with the front camera, 0 otherwise. They shift the drawn face rectangles and getMaskRect to
	 * match the cropped preview.
	 */
	private int padding_height;

	/**
	 * Attempts started since onStart; startCheck increments it, and begin and stop compare it with
	 * FACE_MAX_DETECT_TIMES.
	 */
	private int trytimes = 0;
	/**
	 * Match requests sent in the current attempt; match increments it and onPostExecute gives up
	 * once it exceeds FACE_MAX_REQUEST_TIMES.
	 */
	private int requesttimes = 0;
	/**
	 * UUID without dashes, created per attempt and sent with every match request of that attempt.
	 */
	private String batchid;

	private boolean isAliving = false;
	/**
	 * True while an attempt runs; the frame handler, the match callbacks and captureFace's saving
	 * step do nothing while it is false, so stop and finish clear it to drop late results.
	 */
	private boolean isStart = false;
	/**
	 * True while a match request is in flight; onPostExecute skips liveness and matching
	 * meanwhile, so requests never overlap.
	 */
	private boolean isMatching = false;
	/**
	 * Set once enough liveness steps pass; while it stays true, each processed frame with no
	 * request in flight calls match again.
	 */
	private boolean isAlive = false;
	/**
	 * Set after the card check succeeds, so later begin calls in the same activity go straight to
	 * the countdown.
	 */
	private boolean isValidatecardinfo = false;

	/**
	 * Action constant handed to aliveDetect for the current step; startAlive refreshes it from
	 * aliveTypes[aliveIndex].
	 */
	private int mAliveType = RecoAliveProcessor.ALIVE_TYPE_HEAD_SHAKING;
	/**
	 * Action codes 1, 2 or 3 from FACE_ALIVE_TYPES, shuffled by begin; its length is the number of
	 * steps one attempt may try.
	 */
	private int[] aliveTypes = null;
	/**
	 * Time limit per action code in milliseconds; 0 or a missing key means that step never times
	 * out.
	 */
	private Map<Integer, Long> aliveTimes = null;

	/**
	 * Latest face list from faceDetect or aliveDetect; both captureFace and the processor
	 * overwrite it.
	 */
	private List<DataWrapper.MFaceRect> detectRects = null;
	/**
	 * Position of the current step in aliveTypes; it advances both when a step passes and when a
	 * step times out.
	 */
	private int aliveIndex = 0;
	/**
	 * Steps passed in this attempt, compared with FACE_ALIVE_SUCCESS.
	 */
	private int aliveSuccess = 0;
	/**
	 * Length of aliveTypes, set in onStart; reaching it without enough passed steps fails
	 * liveness.
	 */
	private int maxAliveIndex = 0;
	/**
	 * Frames with no face since begin; it is not reset when a face reappears, so misses add up
	 * over the whole attempt.
	 */
	private int nofaceTimes = 0;

	/**
	 * When the current step began; compared with its aliveTimes limit to time the step out.
	 */
	private long aliveStartTime = 0;

	/**
	 * Initialised in onCreate; its latitude and longitude go into every match request.
	 */
	private LocationInfoManager locationInfo;

	/**
	 * Created with the activity on the main thread, so countDownStart runs there even when the
	 * card-check callback sends the message from another thread. CountDownTimer needs a Looper on
	 * the thread that creates it.
	 */
	private Handler countDownStartHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			countDownStart();
			return true;
		}
	});

	private Handler aliveHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return true;
		}
	});

	/**
	 * Sound pool whose ids are assigned in onCreate and played by number elsewhere.
	 */
	private PlaySoundPool player;

	/**
	 * Pairs FACE_ALIVE_TIMES with FACE_ALIVE_TYPES by position. With types "1,2,3" and times
	 * "5000,0" the map is {1=5000, 2=0}, and type 3 has no entry. Times beyond the types list are
	 * dropped, a blank time becomes 0, and a repeated type code keeps the later time. Entries are
	 * parsed untrimmed, so any entry that is not a plain integer throws NumberFormatException.
	 */
	private static Map<Integer, Long> loadAliveTimes() {
		long[] aliveTimes = null;
		int[] alives = FaceCheckActivity.loadAliveTypes();
		if (Attribute.FACE_ALIVE_TIMES != null
				&& !Attribute.FACE_ALIVE_TIMES.trim().equals("")) {
			String[] als = Attribute.FACE_ALIVE_TIMES.trim().split(",");
			aliveTimes = new long[als.length];
			for (int i = 0; i < als.length; i++) {
				if (als[i] == null || als[i].trim().equals("")) {
					als[i] = "0";
				}
				int al = Integer.parseInt(als[i]);
				aliveTimes[i] = al;
			}
		}

		Map<Integer, Long> ats = new HashMap<Integer, Long>();
		for (int i = 0; aliveTimes != null && i < aliveTimes.length; i++) {
			if (i >= 0 && i < alives.length) {
				int key = alives[i];
				long val = aliveTimes[i];
				ats.put(key, val);
			}
		}
		return ats;
	}

	/**
	 * Parses the comma list FACE_ALIVE_TYPES into action codes; a blank entry becomes 1, and an
	 * unset or blank setting gives {1, 2, 3}. As in loadAliveTimes, entries are not trimmed before
	 * parsing.
	 */
	private static int[] loadAliveTypes() {
		int[] alives = null;
		if (Attribute.FACE_ALIVE_TYPES != null
				&& !Attribute.FACE_ALIVE_TYPES.trim().equals("")) {
			String[] als = Attribute.FACE_ALIVE_TYPES.trim().split(",");
			alives = new int[als.length];
			for (int i = 0; i < als.length; i++) {
				if (als[i] == null || als[i].trim().equals("")) {
					als[i] = "1";
				}
				int al = Integer.parseInt(als[i]);
				alives[i] = al;
			}
		}
		if (alives == null) {
			alives = new int[] { 1, 2, 3 };
		}
		return alives;
	}

	/**
	 * Returns a random permutation by drawing each slot from the values still left in a
	 * LinkedList, so duplicates survive and the input array is unchanged. For {1, 2, 3},
	 * nextInt(3)=1 takes 2, nextInt(2)=1 takes 3 and nextInt(1)=0 takes 1, giving {2, 3, 1}.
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
	 * Maps the code at aliveIndex to a processor constant: 1 head shaking, 2 mouth open/close, 3
	 * eye blink, any other code head shaking. Throws ArrayIndexOutOfBoundsException once
	 * aliveIndex reaches the array length.
	 */
	private int getAliveType() {
		int d = aliveTypes[aliveIndex];
		int t = RecoAliveProcessor.ALIVE_TYPE_HEAD_SHAKING;
		if (d == 1) {
			t = RecoAliveProcessor.ALIVE_TYPE_HEAD_SHAKING;
		} else if (d == 2) {
			t = RecoAliveProcessor.ALIVE_TYPE_MOUTH_OPEN_CLOSE;
		} else if (d == 3) {
			t = RecoAliveProcessor.ALIVE_TYPE_EYE_BLINK;
		} else {
			t = RecoAliveProcessor.ALIVE_TYPE_HEAD_SHAKING;
		}
		return t;
	}

	/**
	 * The setup order matters. findViews must run before initLayout, which builds
	 * mCameraControlCallback before the fit methods call facingFront on it. initProcessor then
	 * creates mImageHolder and the recognizer used by frames and by stop. A "cardno" extra is
	 * required, since getExtras returns null for an intent without extras.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_facecheck);

		this.ctx = this;
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		this.screenWidth = metric.widthPixels;
		this.screenHeight = metric.heightPixels;

		// Sound ids used with play elsewhere: 0 countdown start, 101 to 103 the three liveness
		// prompts, 2 failure, 3 success, 11 matching.
		player = new PlaySoundPool(this);
		player.loadSfx(R.raw.ready, 0);
		player.loadSfx(R.raw.alive_head, 101);
		player.loadSfx(R.raw.alive_mouse, 102);
		player.loadSfx(R.raw.alive_eye, 103);

		player.loadSfx(R.raw.match_error, 2);
		player.loadSfx(R.raw.match_success, 3);
		player.loadSfx(R.raw.matching, 11);

		this.cardno = this.getIntent().getExtras().getString("cardno");

		locationInfo = new LocationInfoManager();
		locationInfo.initLocation(this.ctx);
		this.findViews();
		this.initLayout();
		this.initCamera();
		this.initProcessor();
		this.getMachineInfo();
	}

	/**
	 * Clears any previous result, reloads the liveness settings and resets trytimes on every
	 * start. It then begins an attempt at once when FACE_AUTOSTART is "true"; otherwise it only
	 * enables the buttons.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.clearResult();

		this.aliveTypes = FaceCheckActivity.loadAliveTypes();
		this.aliveTimes = FaceCheckActivity.loadAliveTimes();
		this.maxAliveIndex = aliveTypes.length;

		trytimes = 0;
		if (Attribute.FACE_AUTOSTART.equals("true")) {
			begin();
		} else {
			button_start.post(new Runnable() {
				@Override
				public void run() {
					button_start.setEnabled(true);
					button_complete.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Clears the stored message, then ends through stop(true), which calls complete and so
	 * finishes via ExitTask.
	 */
	@Override
	protected void onTitleLeftBtn1Click(View v) {
		ResultManager.getInstance().setMessage("");
		this.stop(true);
		super.onTitleLeftBtn1Click(v);
	}

	/**
	 * Stores the newly selected camera id with CameraSetting, as the switch icon does.
	 */
	@Override
	protected void onTitleRightBtn2Click(View v) {
		int cameraId = mCameraControlCallback.switchCamera();
		CameraSetting.setCameraId(getApplicationContext(), cameraId);
		super.onTitleRightBtn2Click(v);
	}

	/**
	 * Recomputes preview margins, tip box placement and mask padding for the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orient = screenOrient();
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
		faceView = (ImageView) findViewById(R.id.view_face);
		mCameraDrawFrameLayout = (FrameLayout) findViewById(R.id.frame_camera_draw);
		mCameraSurfaceView = (SurfaceView) findViewById(R.id.surfaceview_camera);
		mRectDisplaySurfaceView = (SurfaceView) findViewById(R.id.surfaceview_rect);
		button_start = (Button) findViewById(R.id.button_start);
		button_complete = (Button) findViewById(R.id.button_complete);
		text_tip = (TextView) findViewById(R.id.text_tip);
		text_message = (TextView) findViewById(R.id.text_message);
		mSwitchCameraImageView = (ImageView) findViewById(R.id.imageview_switch_camera);
		mBackView = (ImageView) findViewById(R.id.imageview_back);
		text_cardno = (TextView) findViewById(R.id.text_cardno);
		text_name = (TextView) findViewById(R.id.text_name);
		text_ismatch = (TextView) findViewById(R.id.text_ismatch);
		text_score = (TextView) findViewById(R.id.text_score);
	}

	/**
	 * Only on the first launch (flag FIRST_CHECK in the private "face.ini" preferences) it selects
	 * the front camera when more than one camera exists. The flag is then cleared, so later
	 * launches keep whatever id CameraSetting holds.
	 */
	private void initCamera() {
		SharedPreferences setting = this.getSharedPreferences("face.ini", Context.MODE_PRIVATE);
		boolean usefirst = setting.getBoolean("FIRST_CHECK", true);
		if (usefirst) {
			if (Camera.getNumberOfCameras() > 1) {
				CameraSetting.setCameraId(getApplicationContext(),
						Camera.CameraInfo.CAMERA_FACING_FRONT);
			}
			setting.edit().putBoolean("FIRST_CHECK", false).commit();
		}
	}

	private void initLayout() {

		text_cardno.setText(cardno);

		resultLayout.setVisibility(View.GONE);
		demoHeadLayout.setVisibility(View.GONE);
		demoEyeLayout.setVisibility(View.GONE);
		demoMouthLayout.setVisibility(View.GONE);

		demoReadyLayout.setVisibility(View.VISIBLE);

		if (Attribute.FACE_SHOWMASK != null
				&& Attribute.FACE_SHOWMASK.equals("false")) {
			mMaskView.setVisibility(View.GONE);
		} else {
			mMaskView.setVisibility(View.VISIBLE);
		}

		if (Attribute.FACE_SHOWMASK != null
				&& Attribute.FACE_SHOWMASK.equals("false")) {
			mMaskView.setVisibility(View.GONE);
		} else {
			mMaskView.setVisibility(View.VISIBLE);
		}

		if (Attribute.FACE_SHOWFACE != null
				&& Attribute.FACE_SHOWFACE.equals("true")) {
			faceView.setVisibility(View.VISIBLE);
		} else {
			faceView.setVisibility(View.GONE);
		}

		// FACE_MASK_SCREENALPHA is a fraction clamped to 0..1 and scaled to 0..255: 0.5 gives
		// round(127.5) = 128, and 1.7 gives 255.
		double mask_screenAlphaPer = Double
				.parseDouble(Attribute.FACE_MASK_SCREENALPHA);
		if (mask_screenAlphaPer > 1) {
			mask_screenAlphaPer = 1;
		}
		if (mask_screenAlphaPer < 0) {
			mask_screenAlphaPer = 0;
		}
		int mask_screenAlpha = (int) Math.round(255 * mask_screenAlphaPer);
		this.mMaskView.setScreenAlpha(mask_screenAlpha);

		int mask_width = Integer.parseInt(Attribute.FACE_MASK_WIDTH);
		this.mMaskView.setMaskWidth(mask_width);
		int mask_height = Integer.parseInt(Attribute.FACE_MASK_HEIGHT);
		this.mMaskView.setMaskHeight(mask_height);

		// CAMERA_ORENTATION accepts only 0 to 3; any other number, or a value that fails to parse,
		// leaves -1.
		int orentation = -1;
		try {
			orentation = Integer.parseInt(Attribute.CAMERA_ORENTATION);
			if (orentation != 0 && orentation != 1 && orentation != 2
					&& orentation != 3) {
				orentation = -1;
			}
		} catch (Exception e) {
		}
		// Must exist before the fit calls at the end of this method, which read facingFront from
		// it.
		mCameraControlCallback = new SFHCameraCallback(
				mCameraSurfaceView.getHolder(), this, this, orentation);
		// The rectangle surface sits above the camera surface with a transparent format, so only
		// the drawn rectangles cover the preview.
		mRectDisplaySurfaceView.setZOrderOnTop(true);
		mRectDisplaySurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);

		mBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FaceCheckActivity.this.stop(true);
			}
		});

		// switch camera
		mSwitchCameraImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int cameraId = mCameraControlCallback.switchCamera();
				CameraSetting.setCameraId(getApplicationContext(), cameraId);
			}
		});

		button_start.setOnClickListener(new View.OnClickListener() {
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

		int orient = screenOrient();
		fitScreen(orient);
		fitTipbox(orient);
		fitMask(orient);
	}

	/**
	 * An explicitly requested portrait or landscape orientation wins; otherwise the display size
	 * decides, and a square display counts as landscape.
	 */
	private int screenOrient() {
		int orient = getRequestedOrientation();
		if (orient != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				&& orient != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();
			if (screenWidth < screenHeight) {
				orient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				orient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}

		return orient;
	}

	/**
	 * Portrait pins the tip box to the parent's bottom at full width; landscape pins it to the
	 * left at full height.
	 */
	private void fitTipbox(int orient) {
		if (orient == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tipboxLayout
					.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			tipboxLayout.setLayoutParams(layoutParams);
		} else {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tipboxLayout
					.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			tipboxLayout.setLayoutParams(layoutParams);
		}

	}

	/**
	 * Mask padding in pixels: 150 at the bottom in portrait, 100 on the left and right in
	 * landscape.
	 */
	private void fitMask(int orient) {
		if (orient == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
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
		this.fitScreenCommon(orient);
	}

	/**
	 * Stretches the camera frame to the preview's aspect ratio along the short screen side and
	 * crops the overflow with negative margins. With a 640x480 preview (ora 0.75) on a 1080x1920
	 * portrait screen, width becomes 1920 * 0.75 = 1440, so pw = 360 and ph = 0. The front camera
	 * centres the crop with margins of -180 left and right and padding_width -180. The back camera
	 * keeps the top-left corner, with a right margin of -360 and zero padding.
	 */
	private void fitScreenCommon(int orient) {
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		this.screenWidth = metric.widthPixels;
		this.screenHeight = metric.heightPixels;

		float ora = (float) SFHCameraCallback.sPreviewHeight
				/ SFHCameraCallback.sPreviewWidth;

		float width = screenWidth;
		float height = screenHeight;
		if (screenWidth > screenHeight) {// landscape
			height = screenWidth * ora;
		} else {
			width = screenHeight * ora;
		}

		if (this.mCameraControlCallback.facingFront()) {
			int pw = Math.round(width - this.screenWidth);
			int ph = Math.round(height - this.screenHeight);

			this.padding_height = -ph / 2;
			this.padding_width = -pw / 2;

			// Margins are applied only when the parent supplies MarginLayoutParams; the paddings
			// are updated either way.
			if (mCameraDrawFrameLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mCameraDrawFrameLayout
						.getLayoutParams();
				p.setMargins(-pw / 2, -ph / 2, -pw / 2, -ph / 2);
				mCameraDrawFrameLayout.requestLayout();
			}
		} else {
			int pw = Math.round(width - this.screenWidth);
			int ph = Math.round(height - this.screenHeight);

			this.padding_height = 0;
			this.padding_width = 0;
			if (mCameraDrawFrameLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mCameraDrawFrameLayout
						.getLayoutParams();
				p.setMargins(0, 0, -pw, -ph);
				mCameraDrawFrameLayout.requestLayout();
			}
		}
	}

	/**
	 * Clears isStart before finishing, so callbacks that still arrive treat the attempt as over.
	 */
	@Override
	public void finish() {
		this.isStart = false;
		super.finish();
	}

	/**
	 * Returns a square a third of the short screen side wide, centred on screen and shifted by the
	 * preview paddings. On a 1080x1920 portrait screen with padding_width -180 the side is 360,
	 * left = 540 - 180 + 180 = 540 and right = 900.
	 */
	private Rect getMaskRect() {
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		this.screenWidth = metric.widthPixels;
		this.screenHeight = metric.heightPixels;

		int w = this.screenWidth;
		int h = this.screenHeight;

		int sizeCenter = 0;
		if (h > w) { // portrait
			sizeCenter = w / 3;
		} else {
			sizeCenter = h / 3;
		}
		Rect rectCenter = new Rect();
		rectCenter.left = (w / 2) - (sizeCenter / 2) - padding_width;
		rectCenter.top = (h / 2) - (sizeCenter / 2) - padding_height;
		rectCenter.right = (w / 2) + (sizeCenter / 2) - padding_width;
		rectCenter.bottom = (h / 2) + (sizeCenter / 2) - padding_height;

		return rectCenter;
	}

	/**
	 * Builds the detection area inside the current image from four inset settings given in image
	 * pixels; blank, unparseable or negative insets become 0. For a 480x640 image with left 20 and
	 * bottom 40, the rect is left 20, top 0, right 480, bottom 600. The result depends on
	 * mImageHolder's size, which onPreviewFrame sets for each frame after rotation.
	 */
	private Rect getCheckRect() {
		Rect checkRect = new Rect();
		int w = this.mImageHolder.getWidth();
		int h = this.mImageHolder.getHeight();

		String rect_left = Attribute.FACE_RECT_LEFT;
		String rect_top = Attribute.FACE_RECT_TOP;
		String rect_right = Attribute.FACE_RECT_RIGHT;
		String rect_bottom = Attribute.FACE_RECT_BOTTOM;

		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;

		if (rect_left != null && !rect_left.trim().equals("")) {
			try {
				left = Integer.parseInt(rect_left);
			} catch (Exception ex) {
			}
		} else {
			left = 0;
		}

		if (rect_top != null && !rect_top.trim().equals("")) {
			try {
				top = Integer.parseInt(rect_top);
			} catch (Exception ex) {
			}
		} else {
			top = 0;
		}

		if (rect_right != null && !rect_right.trim().equals("")) {
			try {
				right = Integer.parseInt(rect_right);
			} catch (Exception ex) {
			}
		} else {
			right = 0;
		}

		if (rect_bottom != null && !rect_bottom.trim().equals("")) {
			try {
				bottom = Integer.parseInt(rect_bottom);
			} catch (Exception ex) {
			}
		} else {
			bottom = 0;
		}

		if (top < 0) {
			top = 0;
		}
		if (left < 0) {
			left = 0;
		}
		if (right <= 0) {
			right = 0;
		}
		if (bottom <= 0) {
			bottom = 0;
		}

		checkRect.top = top;
		checkRect.left = left;

		checkRect.bottom = h - bottom;
		checkRect.right = w - right;

		return checkRect;
	}

	/**
	 * Plays the success sound only when the stored result has ismatch "true" and the failure sound
	 * otherwise; with no stored result nothing plays. The empty RESULT_OK intent set here is
	 * replaced by responseResult when ExitTask finishes about a second later.
	 */
	public void complete() {
		button_start.post(new Runnable() {
			@Override
			public void run() {
				button_start.setEnabled(false);
				button_complete.setEnabled(false);
			}
		});

		Map res = ResultManager.getInstance().getResult();
		if (res != null) {
			Object ismatch = res.get("ismatch");
			if (ismatch != null && ismatch.toString().equals("true")) {
				this.player.play(3, 0);
			} else if (ismatch != null && ismatch.toString().equals("false")) {
				this.player.play(2, 0);
			} else {
				this.player.play(2, 0);
			}
		}

		Intent intent = new Intent();
		this.setResult(RESULT_OK, intent);
		ExitTask exittask = new ExitTask();
		exittask.execute();
	}

	public void begin() {
		nofaceTimes = 0;

		// Each begin gets a new random order of actions; the length stays equal to the
		// maxAliveIndex set in onStart as long as the settings are unchanged.
		aliveTypes = randomArray(FaceCheckActivity.loadAliveTypes());

		int MAX_DETECT_TIMES = Integer
				.parseInt(Attribute.FACE_MAX_DETECT_TIMES);
		// startCheck increments trytimes after this check, so a limit of 3 lets three attempts
		// start.
		if (trytimes >= MAX_DETECT_TIMES) {
			this.showMessage("最多只能尝试" + MAX_DETECT_TIMES + "次", 2);
			this.setMessage("最多只能尝试" + MAX_DETECT_TIMES + "次", 2);
		} else {
			button_start.post(new Runnable() {
				@Override
				public void run() {
					button_start.setEnabled(false);
					button_complete.setEnabled(false);
				}
			});

			if (this.isValidatecardinfo) {
				// 身份信息已校验，直接开始倒计时
				this.countDownStart();
			} else {
				// 身份信息未校验，先发起校验
				StartCheckTask task = new StartCheckTask();
				// The card check is sent from StartCheckTask.onPostExecute; on success it sets
				// isValidatecardinfo and posts countDownStart through countDownStartHandler.
				task.execute();
			}
		}
	}

	/**
	 * Plays sound 0, then counts down FACE_COUNT_DOWN_TIMES milliseconds in one-second ticks
	 * before calling startCheck; a setting of 3000 gives a three-second wait. The shown seconds
	 * are the remaining milliseconds divided by 1000 with integer division. It must be called on a
	 * thread with a Looper.
	 */
	public void countDownStart() {
		this.player.play(0, 0);
		int times = Integer.parseInt(Attribute.FACE_COUNT_DOWN_TIMES);

		new CountDownTimer(times, 1000) {
			public void onTick(long millisUntilFinished) {
				showMessage(millisUntilFinished / 1000 + "秒后开始", 0);
			}

			public void onFinish() {
				FaceCheckActivity.this.startCheck();
			}
		}.start();
	}

	/**
	 * Starts the step at aliveIndex: records its start time, stops the previous sound, then plays
	 * and shows the prompt for its action and shows only the matching demo layout. Resetting the
	 * recognizer afterwards starts the new step from a clean state.
	 */
	private void startAlive() {
		aliveStartTime = System.currentTimeMillis();
		mAliveType = this.getAliveType();
		this.player.stop();
		if (mAliveType == RecoAliveProcessor.ALIVE_TYPE_HEAD_SHAKING) {
			this.player.play(101, 0);
			showMessage("请左右缓慢摇头45度", 0);

			demoHeadLayout.setVisibility(View.VISIBLE);
			demoEyeLayout.setVisibility(View.GONE);
			demoMouthLayout.setVisibility(View.GONE);
		} else if (mAliveType == RecoAliveProcessor.ALIVE_TYPE_MOUTH_OPEN_CLOSE) {
			this.player.play(102, 0);
			showMessage("请张合嘴巴", 0);

			demoHeadLayout.setVisibility(View.GONE);
			demoEyeLayout.setVisibility(View.GONE);
			demoMouthLayout.setVisibility(View.VISIBLE);
		} else if (mAliveType == RecoAliveProcessor.ALIVE_TYPE_EYE_BLINK) {
			this.player.play(103, 0);
			showMessage("请眨眼", 0);

			demoHeadLayout.setVisibility(View.GONE);
			demoEyeLayout.setVisibility(View.VISIBLE);
			demoMouthLayout.setVisibility(View.GONE);
		}

		try {
			// Saves a photo at the start of each step if a frontal face is centred, so hisImages
			// can hold faces from several steps; any exception here is ignored.
			captureFace();
		} catch (Exception ex) {
		}
		this.mFaceImageProcessor.reset();
	}

	/**
	 * Does nothing once the activity is finishing. Otherwise it resets all per-attempt state,
	 * starts the detection clock, makes a new batchid and counts the attempt before starting the
	 * first step. From here, each processed frame is evaluated by
	 * FaceAliveDetectProcessor.onPostExecute.
	 */
	public void startCheck() {
		if (!this.isFinishing()) {

			clearResult();
			hisImages.clear();

			button_start.post(new Runnable() {
				@Override
				public void run() {
					button_start.setEnabled(false);
					button_complete.setEnabled(false);
				}
			});

			isAlive = false;
			isMatching = false;
			mFirstHasDetectTime = System.currentTimeMillis();

			resultLayout.setVisibility(View.GONE);
			demoReadyLayout.setVisibility(View.GONE);

			batchid = UUID.randomUUID().toString().replaceAll("-", "");
			requesttimes = 0;
			aliveIndex = 0;
			aliveSuccess = 0;

			trytimes++;
			isAliving = true;
			isStart = true;

			startAlive();
		}
	}

	/**
	 * Ends the attempt and re-enables the buttons. With FACE_SUCCESSRETURN set to "true", it also
	 * calls complete after a match or once trytimes has reached FACE_MAX_DETECT_TIMES. With
	 * forcereturn, it calls complete, which finishes the activity. So stop(false) after a failure
	 * leaves the screen open for another try unless one of those conditions applies.
	 */
	public void stop(boolean forcereturn) {
		button_start.post(new Runnable() {
			@Override
			public void run() {
				button_start.setEnabled(true);
				button_complete.setEnabled(true);
			}
		});

		isAlive = false;
		isStart = false;
		isMatching = false;
		this.mFaceImageProcessor.reset();
		mFirstHasDetectTime = -1;

		// 自动返回封装结果
		if (Attribute.FACE_SUCCESSRETURN.equals("true")) {
			boolean match = false;
			Map result = ResultManager.getInstance().getResult();
			if (result != null) {
				Object ismatch = result.get("ismatch");
				if (ismatch != null && ismatch.toString().equals("true")) {
					match = true;
				}
			}
			// 认证通过
			if (match) {
				complete();
			} else {
				int MAX_DETECT_TIMES = Integer
						.parseInt(Attribute.FACE_MAX_DETECT_TIMES);
				if (trytimes >= MAX_DETECT_TIMES) {
					complete();
				}
			}
		}

		// 强制返回
		if (forcereturn) {
			complete();
		}
	}

	/**
	 * Colours the tip by type (0 info, 1 success, anything else error) and hides it when the text
	 * is null or empty. The work is posted to the view, so callers on any thread may use it.
	 */
	private void showTip(final String tip, final int type) {
		text_tip.post(new Runnable() {
			@Override
			public void run() {
				if (type == 0) {
					int infoColor = getResources().getColor(R.color.info);
					text_tip.setTextColor(infoColor);
				} else if (type == 1) {
					int successColor = getResources().getColor(R.color.success);
					text_tip.setTextColor(successColor);
				} else {
					int errorColor = getResources().getColor(R.color.error);
					text_tip.setTextColor(errorColor);
				}
				if (tip != null && !tip.equals("")) {
					text_tip.setText(tip);
					text_tip.setVisibility(View.VISIBLE);
				} else {
					text_tip.setText("");
					text_tip.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Stores the message and type that responseResult later returns to the caller; the screen is
	 * not touched.
	 */
	private void setMessage(String msg, int type) {
		ResultManager.getInstance().setMessage(msg);
		ResultManager.getInstance().setType(type);
	}

	/**
	 * Uses the same colour rules as showTip, but the message view is never hidden.
	 */
	private void showMessage(final String msg, final int type) {
		text_message.post(new Runnable() {
			@Override
			public void run() {
				if (type == 0) {
					int infoColor = getResources().getColor(R.color.info);
					text_message.setTextColor(infoColor);
				} else if (type == 1) {
					int successColor = getResources().getColor(R.color.success);
					text_message.setTextColor(successColor);
				} else {
					int errorColor = getResources().getColor(R.color.error);
					text_message.setTextColor(errorColor);
				}
				text_message.setText(msg);
			}
		});
	}

	/**
	 * Resets the shared result through the static ResultManager.clear, then blanks the result
	 * fields on screen while the card number stays shown.
	 */
	private void clearResult() {
		ResultManager.clear();

		text_cardno.post(new Runnable() {
			@SuppressLint("ResourceAsColor")
			@Override
			public void run() {
				text_cardno.setText(cardno);
				text_name.setText("");

				text_ismatch.setText("");
				text_score.setText("");
			}
		});
	}

	/**
	 * Saves the card number and result map for responseResult. It then shows the name, the score
	 * (default "0") and "匹配" or "不匹配", depending on whether ismatch reads "true".
	 */
	private void showResult(final Map result) {
		ResultManager.getInstance().setCardno(cardno);
		ResultManager.getInstance().setResult(result);

		text_cardno.post(new Runnable() {
			@SuppressLint("ResourceAsColor")
			@Override
			public void run() {
				boolean ismatch = false;
				if (result.get("ismatch") != null
						&& result.get("ismatch").toString().equals("true")) {
					ismatch = true;
				}

				Object score = "0";
				if (result.get("score") == null) {
					score = "0";
				} else {
					score = result.get("score");
				}

				String match = "不匹配";
				if (ismatch) {
					match = "匹配";
				}

				Object name = "";
				if (result.get("name") == null) {
					name = "";
				} else {
					name = result.get("name");
				}

				text_cardno.setText(cardno);
				text_name.setText(name.toString());

				text_ismatch.setText(match);
				text_score.setText(score.toString());

			}
		});

	}

	/**
	 * Builds the processing objects used for every frame. The image holder starts at the unrotated
	 * preview size, and onPreviewFrame resizes it each frame.
	 */
	private void initProcessor() {
		this.mProcessorManager = new ProcessorManager();
		mFaceAliveProcessor = new FaceAliveDetectProcessor();
		mImageHolder = new ImageHolder(null,
				SFHCameraCallback.sPreviewWidth,
				SFHCameraCallback.sPreviewHeight, 0);
		mDrawRectUtil = new DrawFaceRectUtil();
		mFaceImageProcessor = RecoAliveProcessor.getInstance();

		// A FACE_THRESHOLD that fails to parse falls back to 0.6.
		float face_threshold = 0.6F;
		try {
			face_threshold = Float.valueOf(Attribute.FACE_THRESHOLD);
		} catch (Exception ex) {
			face_threshold = 0.6F;
		}

		int face_minfacewidth = 0;
		try {
			face_minfacewidth = Integer.valueOf(Attribute.FACE_MINFACEWIDTH);
		} catch (Exception ex) {
			face_minfacewidth = 0;
		}

		int face_maxfacewidth = 0;
		try {
			face_maxfacewidth = Integer.valueOf(Attribute.FACE_MAXFACEWIDTH);
		} catch (Exception ex) {
			face_maxfacewidth = 0;
		}
		// A maximum face width that is 0 or unparseable becomes the holder's current width before
		// faceConfig receives the threshold, 30 and that width.
		if (face_maxfacewidth == 0) {
			face_maxfacewidth = mImageHolder.getWidth();
		}
		mFaceImageProcessor.faceConfig(face_threshold, 30, face_maxfacewidth);
	}

	/**
	 * Frames that arrive while the activity is finishing, or while a processing job is still
	 * running, are dropped, and a null face list is passed to the overlay. Other frames refit the
	 * layout, are rotated to display orientation and are queued for processing.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// check status
		if (noNeedToProcessImage()) {
			drawFaceRects(null, 0, 0);
		} else {
			int orient = this.screenOrient();
			this.fitScreen(orient);

			int rotateAngle = mCameraControlCallback.getImageRotation();
			byte[] rotateData = ImageHelper.rotateYUV420sp(data,
					SFHCameraCallback.sPreviewWidth,
					SFHCameraCallback.sPreviewHeight, rotateAngle);

			// A 90 or 270 degree rotation swaps the dimensions: a 640x480 frame rotated by 90 is
			// stored as 480x640.
			if (rotateAngle % 180 == 0) {
				mImageHolder.setSize(SFHCameraCallback.sPreviewWidth,
						SFHCameraCallback.sPreviewHeight);
			} else {
				mImageHolder.setSize(SFHCameraCallback.sPreviewHeight,
						SFHCameraCallback.sPreviewWidth);
			}

			mImageHolder.setImageData(rotateData);
			mProcessorManager.startProcessor(mFaceAliveProcessor);
		}
	}

	/**
	 * Scales JPEG quality by the ratio of FACE_PHOTO_SIZE to the raw NV21 byte count. A 640x480
	 * frame has 460800 bytes, so a size of 46080 gives per 0.1 and quality 10, while any size at
	 * or above the raw length keeps 100.
	 */
	private int getQuality(YuvImage image) {
		double maxPhotoSize = Double
				.parseDouble(Attribute.FACE_PHOTO_SIZE);
		double per = maxPhotoSize / image.getYuvData().length;
		int quality = 100;
		if (per < 1) {
			quality = (int) (100 * per);
		}
		return quality;
	}

	/**
	 * Runs plain face detection on the current holder image. During an attempt, it saves a JPEG
	 * crop of the centred face, but only when that face is frontal.
	 */
	private void captureFace() {
		this.detectRects = this.mFaceImageProcessor.faceDetect(mImageHolder);
		if (detectRects != null && detectRects.size() != 0) {
			List<DataWrapper.MFaceRect> centerRects = getCenterFaces(detectRects);
			if (centerRects != null && centerRects.size() != 0) {
				DataWrapper.MFaceRect maxRect = centerRects.get(0);
				if (isStart && maxRect.isFrontal) {
					int eyeLeft_x = maxRect.mEyeLeft_x;
					if (eyeLeft_x > 0) {
						Log.d("face eye", "eye:x" + eyeLeft_x);
					}

					YuvImage image = new YuvImage(mImageHolder.getImageData(),
							ImageFormat.NV21, mImageHolder.getWidth(),
							mImageHolder.getHeight(), null);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();

					if (maxRect != null) {
						// The crop adds 50 pixels on each side and is clamped to the image: a face
						// at left 10, top 100, right 210, bottom 300 in a 480x640 image becomes 0,
						// 50, 260, 350.
						int left = maxRect.mRect_left - 50;
						int top = maxRect.mRect_top - 50;
						int right = maxRect.mRect_right + 50;
						int bottom = maxRect.mRect_bottom + 50;

						if (left < 0) {
							left = 0;
						}
						if (top < 0) {
							top = 0;
						}
						if (right > mImageHolder.getWidth()) {
							right = mImageHolder.getWidth();
						}
						if (bottom > mImageHolder.getHeight()) {
							bottom = mImageHolder.getHeight();
						}

						image.compressToJpeg(new Rect(left, top, right, bottom),
								getQuality(image), bos);
					} else {
						image.compressToJpeg(new Rect(0, 0,
								mImageHolder.getWidth(),
								mImageHolder.getHeight()), getQuality(image),
								bos);
					}
					// Appends the newest crop. FACE_PHOTO_COUNT (1 when unset, invalid or not
					// positive) caps the list by dropping the oldest, so with 3 it keeps the last
					// three crops.
					hisImages.add(hisImages.size(), bos.toByteArray());
					int size = 1;
					try {
						size = Integer.parseInt(Attribute.FACE_PHOTO_COUNT);
						if (size <= 0) {
							size = 1;
						}
					} catch (Exception ex) {
						size = 1;
					}

					if (hisImages.size() > size) {
						hisImages.remove(0);
					}
				}
			}
		}
	}

	/**
	 * True while finishing or while ProcessorManager is still busy, so at most one frame is
	 * processed at a time.
	 */
	private boolean noNeedToProcessImage() {
		return this.isFinishing() || mProcessorManager.isWorking();
	}

	/**
	 * Returns an empty list for null or empty input, otherwise a list with one rect. In a 480x640
	 * frame the centre is (240, 320): a face centred at (250, 330) lies about 14.1 away and beats
	 * one centred at (100, 320), which is 140 away.
	 */
	private List<DataWrapper.MFaceRect> getCenterFaces(List<DataWrapper.MFaceRect> rects) {
		List<DataWrapper.MFaceRect> activeFaceRects = new ArrayList<DataWrapper.MFaceRect>();
		if (rects == null || rects.size() < 1) {
			return activeFaceRects;
		}

		DataWrapper.MFaceRect centerRect = null;
		int total_w = mImageHolder.getWidth();
		int total_h = mImageHolder.getHeight();
		int center_x = total_w / 2;
		int center_y = total_h / 2;
		double minlength = Double.MAX_VALUE;

		// At most one rect is returned: the one whose centre is nearest the frame's centre. Ties
		// keep the earlier rect.
		for (int i = 0; i < rects.size(); i++) {
			DataWrapper.MFaceRect rect = rects.get(i);
			int c_h = rect.mRect_top + (rect.mRect_bottom - rect.mRect_top) / 2;
			int c_w = rect.mRect_left + (rect.mRect_right - rect.mRect_left) / 2;
			int l = Math.abs(center_x - c_w);
			int t = Math.abs(center_y - c_h);
			double length = Math.sqrt((Math.pow(l, 2) + Math.pow(t, 2)));

			if (length < minlength) {
				minlength = length;
				centerRect = rect;
			}
		}

		activeFaceRects.add(centerRect);
		return activeFaceRects;
	}

	/**
	 * Sends the photos of this attempt for matching against the card number. The callbacks act
	 * only while isStart is still true, so results that arrive after stop are ignored. isMatching
	 * keeps onPostExecute from calling this again until a callback clears it.
	 */
	private void match() {
		try {
			requesttimes++;
			isMatching = true;
			this.showMessage("正在比对人脸,请稍后....", 0);

			final String cardno = text_cardno.getText().toString();
			List<String> imageList = new ArrayList<String>();

			// With no saved crops, the whole current frame is sent as one JPEG instead.
			if (hisImages.size() > 0) {
				for (byte[] bs : hisImages) {
					byte[] b64 = ByteCodeUtil.encodeToBase64(bs);
					String imagestr = new String(b64);

					imageList.add(imagestr);
				}
			} else {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				YuvImage image = new YuvImage(mImageHolder.getImageData(),
						ImageFormat.NV21, mImageHolder.getWidth(),
						mImageHolder.getHeight(), null);
				image.compressToJpeg(new Rect(0, 0, mImageHolder.getWidth(),
						mImageHolder.getHeight()), getQuality(image), bos);

				byte[] b64 = ByteCodeUtil.encodeToBase64(bos.toByteArray());
				String imagestr = new String(b64);

				imageList.add(imagestr);
			}

			String imageListStr = "";

			// Photos are joined with commas into the single "photo" parameter.
			for (int i = 0; i < imageList.size(); i++) {
				imageListStr += imageList.get(i);
				if (i < (imageList.size() - 1)) {
					imageListStr += ",";
				}
			}

			Map params = new HashMap();
			params.put("cardno", cardno);
			params.put("photo", imageListStr);
			params.put("batchid", batchid);
			params.put("accept", Attribute.FACE_ACCEPT);
			params.put("logphoto_dismatch", Attribute.FACE_LOGPHOTO_DISMATCH);
			params.put("logphoto_match", Attribute.FACE_LOGPHOTO_MATCH);

			double lat = locationInfo.getLatitude();
			double lon = locationInfo.getLongitude();
			params.put("lat", "" + lat);
			params.put("lon", "" + lon);

			String vcode = null;
			String loginname = null;
			// Login name and vcode are sent only when a user is logged in; otherwise both stay
			// null on the service.
			User user = UserManager.getInstance().getUser();
			if (user != null) {
				vcode = user.getVcode();
				loginname = user.getLoginname();

				params.put("loginname", loginname);
				params.put("vcode", vcode);
			}

			RemoteService service = new RemoteService(Attribute.BASE_URL,
					timeout_connection, timeout_connection);
			service.setLoginname(loginname);
			service.setVcode(vcode);
			service.sendParameterInThread(
					Attribute.SERVICE_FACE_MATCH_CARDNO_FACE, params,
					new IResponseListener() {
						@Override
						public void success(ResponseEntity res) {
							FaceCheckActivity.this.player.stop();
							
							try {
								Thread.sleep(1500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							if (FaceCheckActivity.this.isStart) {
								if (res == null) {
									String msg = "网络连接错误";
									setMessage(msg, 2);
									showMessage(msg, 2);
									stop(true);
									isMatching = false;
								} else {
									Map result = new HashMap();
									String type = "error";
									try {
										// The numeric result code is stored as a string in every
										// branch, including error replies.
										int r = res.getResult();
										result.put("result", r + "");
										type = res.getType();
										if (type.equals("error")) {
											setMessage(res.getMessage(), 2);
											showMessage(res.getMessage(), 2);
											isMatching = false;
											showResult(result);
											stop(true);
										} else {
											// Only the first data map is used; its entries, such
											// as score, ismatch and name, are merged into result.
											Map m = (Map) res.getDatas().get(0);
											result.putAll(m);

											Object score = "0";
											if (result.get("score") == null) {
												score = "0";
											} else {
												score = result.get("score");
											}

											float sc = Float.valueOf(score
													.toString());
											Object ismatch = "false";
											if (result.get("ismatch") == null) {
												ismatch = "false";
											} else {
												ismatch = result.get("ismatch");
											}

											// A FACE_ACCEPT other than "0" replaces the server's
											// ismatch with a score check: with 0.7, a score of
											// 0.75 gives "true" and 0.65 gives "false". When unset
											// or "0", the server's value is kept, defaulting to
											// "false".
											if (Attribute.FACE_ACCEPT != null
													&& !Attribute.FACE_ACCEPT
															.equals("0")) {
												float acc = Float
														.valueOf(Attribute.FACE_ACCEPT);
												if (acc <= sc) {
													ismatch = "true";
													result.put("ismatch",
															"true");
												} else {
													ismatch = "false";
													result.put("ismatch",
															"false");
												}
											}

											int type1 = 0;
											String msg = "";
											if (ismatch.toString().equals(
													"true")) {
												type1 = 1;
												msg = "认证通过";
												showMessage(msg, type1);
												setMessage(msg, type1);
												showResult(result);
												// A pass stops with stop(false), so the screen
												// closes on its own only when FACE_SUCCESSRETURN is
												// "true".
												stop(false);
											} else {
												// A failed match does not stop the attempt.
												// isMatching is cleared in finally and isAlive stays
												// true, so the next processed frame sends another
												// request with the same batchid until requesttimes
												// exceeds FACE_MAX_REQUEST_TIMES.
												type1 = 2;
												msg = "认证不通过";
												showMessage(msg, type1);
												setMessage(msg, type1);
												showResult(result);
											}
										}
									} finally {
										isMatching = false;
									}
								}
							}
						}

						@Override
						public void fault(ZBoxException e) {
							// A network fault ends the check and returns to the caller, but only
							// while the attempt is still running.
							if (FaceCheckActivity.this.isStart) {
								String msg = "网络连接失败";
								showMessage(msg, 2);
								setMessage(msg, 2);
								stop(true);
								isMatching = false;
							}
						}
					});

		} catch (Throwable e) {
			// Any failure while building or sending the request ends the check through stop(true).
			showMessage("服务器连接错误", 2);
			setMessage("服务器连接错误", 2);
			stop(true);
			isMatching = false;
		}
	}

	/**
	 * A null result (no face or a detection error) turns the face icon and mask corners red, shows
	 * the heart and the alignment tip; any face turns them green and hides the tip.
	 */
	private void drawFaceRectsReady(Object result) {
		if (result == null) {
			faceView.setImageResource(R.drawable.face_red);
			mMaskView.setCornerColor(Color.RED);
			mMaskView.setShowHeart(true);

			showTip("请将人脸对准识别区，正视摄像头", 2);
		} else {
			faceView.setImageResource(R.drawable.face_green);
			mMaskView.setCornerColor(Color.GREEN);
			mMaskView.setShowHeart(false);
			showTip("", 2);
		}
		mMaskView.postInvalidate();
	}

	/**
	 * Draws only when the overlay surface is valid and a canvas can be locked. Mirroring follows
	 * the front camera and orientation follows the camera callback, while the paddings keep the
	 * rects aligned with the cropped preview.
	 */
	private void drawFaceRects(List<ImageStruct.ImageResult.FaceRect> rectList, int cameraWidth,
			int cameraHeight) {
		SurfaceHolder surfaceHolder = mRectDisplaySurfaceView.getHolder();
		if (surfaceHolder.getSurface().isValid()) {
			mDrawRectUtil.setUpPaintColor(Color.BLUE);
			mDrawRectUtil.setIsReverse(mCameraControlCallback.facingFront());
			mDrawRectUtil.setOrientation(mCameraControlCallback.mOrientation);
			Canvas canvas = surfaceHolder.lockCanvas();
			if (canvas != null) {
				mDrawRectUtil.drawFaces(canvas, rectList, cameraWidth,
						cameraHeight, padding_width, padding_height);
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	/**
	 * Builds the bundle returned to the caller. When a result exists it holds ismatch as "true" or
	 * "false", score (default "0") and name (default ""); type and, when set, message are always
	 * added. All values are strings.
	 */
	private void responseResult() {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		Map result = ResultManager.getInstance().getResult();

		if (result != null) {
			Object ismatch = "false";
			if (result.get("ismatch") == null) {
				ismatch = "false";
			} else {
				ismatch = result.get("ismatch");
			}

			if (ismatch != null && ismatch.toString().equals("true")) {
				ismatch = "true";
			} else {
				ismatch = "false";
			}

			b.putString("ismatch", ismatch.toString());
			Log.d("return to myfaceCaller", "ismatch=" + ismatch.toString());

			Object score = "0";
			if (result.get("score") == null) {
				score = "0";
			} else {
				score = result.get("score");
			}
			b.putString("score", score.toString());
			Log.d("return to myfaceCaller", "score=" + score.toString());

			Object name = "";
			if (result.get("name") == null) {
				name = "";
			} else {
				name = result.get("name");
			}
			b.putString("name",
					(name == null) ? "" : (name.toString() == null) ? "" : name
							.toString());
		}

		int type = ResultManager.getInstance().getType();
		b.putString("type", type + "");

		String msg = ResultManager.getInstance().getMessage();
		if (msg != null) {
			b.putString("message", msg);
		}

		intent.putExtras(b);
		this.setResult(RESULT_OK, intent);
	}

	public void getMachineInfo() {

		TelephonyManager telephony = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephony.getDeviceId(); // 取出IMEI
		String imsi = telephony.getSubscriberId(); // 取出IMSI
		String model = android.os.Build.MODEL; // 手机型号
		String brand = android.os.Build.BRAND; // 手机品牌
		String number = telephony.getLine1Number(); // 手机号码
		Log.i("text", "手机IMEI号：" + imei + "手机IESI号：" + imsi + "手机型号：" + model
				+ "手机品牌：" + brand + "手机号码" + number);

	}

	/**
	 * Unit of work handed to ProcessorManager for each frame: onProcess runs detection for the
	 * current action inside the check rect, and onPostExecute applies that result to the running
	 * attempt.
	 */
	private final class FaceAliveDetectProcessor implements
			ProcessorManager.IProcessor {
		@Override
		public Object onProcess() {
			List list = null;
			try {
				Rect checkRect = getCheckRect();
				detectRects = mFaceImageProcessor.aliveDetect(
						mImageHolder,
						mAliveType,
						checkRect,
						System.currentTimeMillis());
				list = getCenterFaces(detectRects);
				// An empty result and an exception are both reported as null, so onPostExecute
				// treats them as no face.
				if (list.size() == 0) {
					list = null;
				}
			} catch (Exception e) {
				Log.e("com.fenbetor.mobile.face.activity.FaceCheckActivity",
						String.valueOf(e.getMessage()));
				list = null;
			}
			return list;
		}

		/**
		 * Updates the overlay on every processed frame. The rest runs only during an attempt and
		 * checks, in order: the count of faceless frames, the overall timeout, the request limit,
		 * then liveness progress and matching.
		 */
		@SuppressWarnings("rawtypes")
		@Override
		public void onPostExecute(Object result) {

			drawFaceRectsReady(result);

			drawFaceRects((List) result, mImageHolder.getWidth(),
					mImageHolder.getHeight());

			if (isStart) {
				if (result == null) {
					if (isStart) {
						nofaceTimes = nofaceTimes + 1;
					}

					// A FACE_MAX_MIS_TIMES of 0 or less disables this check; with 10, the attempt
					// fails on the eleventh faceless frame, with ismatch "false" and score "0".
					if (Integer.parseInt(Attribute.FACE_MAX_MIS_TIMES) > 0
							&& nofaceTimes > Integer
									.parseInt(Attribute.FACE_MAX_MIS_TIMES)) {
						Map r = ResultManager.getInstance().getResult();
						if (r == null) {
							r = new HashMap();
						}
						r.put("ismatch", "false");
						r.put("score", "0");
						showResult(r);
						setMessage("验证失败", 2);
						showMessage("验证失败", 2);
						stop(false);
					}
				} else if (!FaceCheckActivity.this.isFinishing()) {
					boolean isTimeOut = false;
					// The whole attempt, measured from startCheck, may take FACE_MAX_DETECT_MS
					// milliseconds, or 30000 when unset or blank.
					long MAX_DETECT_MS = Long
							.parseLong((Attribute.FACE_MAX_DETECT_MS != null && !Attribute.FACE_MAX_DETECT_MS
									.trim().equals("")) ? Attribute.FACE_MAX_DETECT_MS
									: "30000");

					if (mFirstHasDetectTime > 0
							&& (System.currentTimeMillis() - mFirstHasDetectTime) > MAX_DETECT_MS) {
						isTimeOut = true;
					}

					if (isTimeOut) {
						Map r = ResultManager.getInstance().getResult();
						if (r == null) {
							r = new HashMap();
						}
						r.put("ismatch", "false");
						r.put("score", "0");
						showResult(r);
						setMessage("验证超时", 2);
						showMessage("验证超时", 2);
						stop(false);
					} else if (isStart && !isMatching) {
						// With a limit of 3, match can run with requesttimes 0 to 3, so at most
						// four requests are sent before this fails.
						if (requesttimes > Integer
								.parseInt(Attribute.FACE_MAX_REQUEST_TIMES)) {
							setMessage("验证失败", 2);
							showMessage("验证失败", 2);
							stop(false);
						} else {
							// FACE_ALIVE_SUCCESS of 0 or less requires every step. With three
							// steps and a value of 2, two passed steps set isAlive; if a step
							// times out, the other two must both pass, or aliveIndex reaches 3
							// first and liveness fails.
							int maxAliveSuccess = Integer
									.parseInt(Attribute.FACE_ALIVE_SUCCESS);
							if (maxAliveSuccess <= 0) {
								maxAliveSuccess = maxAliveIndex;
							}
							if (mFaceImageProcessor.isAlive()) {

								// Saves a photo of the face that just passed before the counters
								// move on.
								captureFace();

								aliveSuccess++;
								aliveIndex++;

								if (aliveSuccess >= maxAliveSuccess) {
									isAlive = true;
								} else {
									if (aliveIndex >= maxAliveIndex) {
										setMessage("活体验证失败", 2);
										showMessage("活体验证失败", 2);
										stop(false);
										return;
									} else {
										startAlive();
									}
								}
							} else if (aliveTimes != null
									&& aliveTimes.size() > 0) {
								// Step timeout: applies only when the current action code has a
								// positive limit and more than that many milliseconds have passed
								// since startAlive. The step is then skipped without counting as a
								// pass.
								Long timeLimit = aliveTimes
										.get(aliveTypes[aliveIndex]);
								if (timeLimit != null
										&& timeLimit > 0
										&& System.currentTimeMillis()
												- aliveStartTime > timeLimit) {
									aliveIndex++;
									if (aliveIndex >= maxAliveIndex) {
										setMessage("活体验证失败", 2);
										showMessage("活体验证失败", 2);
										stop(false);
										return;
									} else {
										startAlive();
									}

								}
							}

							// Once liveness has passed, the screen switches to the result layout
							// and a match is requested; the matching sound plays only before the
							// first request.
							if (isAlive) {
								isAliving = false;

								showMessage("活体验证成功,人脸匹配中，请稍后...", 0);

								if (requesttimes == 0) {
									player.play(11, 0);
								}

								resultLayout.setVisibility(View.VISIBLE);
								demoReadyLayout.setVisibility(View.GONE);
								demoHeadLayout.setVisibility(View.GONE);
								demoEyeLayout.setVisibility(View.GONE);
								demoMouthLayout.setVisibility(View.GONE);

								match();
							}
						}
					}
				}
			}
		}

	}

	/**
	 * doInBackground does no work; the card check itself is sent from onPostExecute through
	 * sendParameterInThread.
	 */
	private class StartCheckTask extends AsyncTask<Object, Object, Boolean> {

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
						button_start.setEnabled(false);
						button_complete.setEnabled(false);
					}
				});

				showMessage("正在校验身份信息...", 0);

				Map params = new HashMap();
				params.put("cardno", FaceCheckActivity.this.cardno);

				RemoteService r = new RemoteService(Attribute.BASE_URL,
						timeout_connection, timeout_connection);
				r.sendParameterInThread(
						Attribute.SERVICE_FACE_VALIDATECARDINFO, params,
						new IResponseListener() {
							@Override
							public void success(ResponseEntity res) {
								// A server type of "error" or an empty data list ends the check
								// through stop(true), returning that message to the caller.
								// Otherwise the countdown is posted through countDownStartHandler
								// rather than called directly.
								String type = res.getType();
								if (type.equals("error")) {
									showMessage(res.getMessage(), 2);
									setMessage(res.getMessage(), 2);
									stop(true);
								} else {
									if (res.getDatas() == null
											|| res.getDatas().size() == 0) {
										showMessage("人脸识别系统不存在该身份信息", 2);
										setMessage("人脸识别系统不存在该身份信息", 2);
										stop(true);
									} else {
										isValidatecardinfo = true;
										FaceCheckActivity.this.countDownStartHandler
												.sendEmptyMessage(0);
									}
								}
							}

							@Override
							public void fault(ZBoxException e) {
								// On a network fault the buttons are re-enabled and the check ends
								// through stop(true).
								button_start.post(new Runnable() {
									@Override
									public void run() {
										button_start.setEnabled(true);
										button_complete.setEnabled(true);
									}
								});
								setMessage("网络连接失败", 2);
								showMessage("网络连接失败", 2);
								stop(true);
							}
						});
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Sleeps about one second in the background, so the result sound plays for that long. It then
	 * stops the sound, writes the result bundle and finishes.
	 */
	private class ExitTask extends AsyncTask<Object, Object, Boolean> {
		@Override
		protected Boolean doInBackground(Object... arg0) {
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			FaceCheckActivity.this.player.stop();
			responseResult();
			FaceCheckActivity.this.finish();
		}
	}
}
