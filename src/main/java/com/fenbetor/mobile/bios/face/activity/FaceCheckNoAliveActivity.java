/*
 * Runs a camera screen that checks a card number with a server once, then sends rotated preview
 * frames as JPEG photos to a face-match service until a match, a timeout or a request limit ends
 * the attempt. begin() runs the card check in StartCheckTask, whose success calls start() to set
 * isStart; onPreviewFrame fills mImageHolder and starts FaceAliveDetectProcessor, whose
 * onPostExecute checks the limits and calls match(). Server replies flow through showMessage,
 * setMessage and showResult into the shared ResultManager, then into stop(), which may call
 * complete() to play a sound and finish through ExitTask. The flags isStart and isMatching and the
 * counters trytimes and requesttimes coordinate these callbacks.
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
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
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
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.brivilix.mobile.exception.ZBoxException;
import org.brivilix.mobile.net.IResponseListener;
import org.brivilix.mobile.net.RemoteService;
import org.brivilix.mobile.net.ResponseEntity;
import org.brivilix.mobile.util.ByteCodeUtil;

public class FaceCheckNoAliveActivity extends CommonActivity implements
		Camera.PreviewCallback {

	/**
	 * Holds the latest rotated preview frame with its width and height; onPreviewFrame writes it
	 * and match() reads it to build the JPEG.
	 */
	private ImageHolder mImageHolder;
	private ProcessorManager mProcessorManager;
	/**
	 * The single processor instance handed to mProcessorManager for every frame.
	 */
	private ProcessorManager.IProcessor mFaceAliveProcessor;

	private SFHCameraCallback mCameraControlCallback;
	private DrawFaceRectUtil mDrawRectUtil;

	private ImageView mSwitchCameraImageView;
	private ImageView mBackView;

	private SurfaceView mCameraSurfaceView;
	private SurfaceView mRectDisplaySurfaceView;
	private FrameLayout mCameraDrawFrameLayout;

	/**
	 * Random id made fresh in start() and sent with every match request of that attempt, so all
	 * requests of one attempt share it.
	 */
	private String logid;

	/**
	 * Time in ms at which start() began the attempt; INIT_DETECT_TIME (-1) means no attempt is
	 * running, and the timeout check in onPostExecute applies only while this is above zero.
	 */
	private long mFirstHasDetectTime = -1;
	private final long INIT_DETECT_TIME = -1;

	private Button button_start;
	private Button button_complete;
	private FaceMaskView mMaskView;
	private ImageView faceView;
	private LinearLayout resultLayout;
	private LinearLayout tipboxLayout;
	private LinearLayout demoLayout;
	private LinearLayout demoReadyLayout;

	private TextView text_message;
	private TextView text_cardno;
	private TextView text_name;
	private TextView text_ismatch;
	private TextView text_score;
	/**
	 * Passed as both timeout arguments of every RemoteService built here.
	 */
	private int timeout = Integer.parseInt(Attribute.CONNECTION_TIMEOUT);
	private PlaySoundPool player;

	/**
	 * Offsets set by fitScreenCommon: half the negative overflow for the front camera, zero for
	 * the back camera.
	 */
	private int padding_width;
	private int padding_height;

	private int screenWidth;
	private int screenHeight;

	/**
	 * trytimes counts attempts started since onStart and is capped by FACE_MAX_DETECT_TIMES in
	 * begin(); requesttimes counts match requests within the current attempt.
	 */
	private int trytimes = 0;
	private int requesttimes = 0;

	/**
	 * isStart is true between start() and stop(); isMatching is true while a match request awaits
	 * its reply, so onPostExecute sends no second one; isValidatecardinfo turns true after the
	 * card check succeeds and stays true for this activity.
	 */
	private boolean isStart = false;
	private boolean isMatching = false;
	private boolean isValidatecardinfo = false;
	private String cardno;

	private LocationInfoManager locationInfo;


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facecheck);

		// Sound ids 1, 2 and 3 are the ones start() and complete() pass to play().
		player = new PlaySoundPool(this);
		// 载入声音
		player.loadSfx(R.raw.matching, 1);
		player.loadSfx(R.raw.match_error, 2);
		player.loadSfx(R.raw.match_success, 3);

		Intent it = getIntent();
		Bundle bd = it.getExtras();
		// The card number is read from the launching intent's extras under "cardno"; it is shown
		// on screen and sent with every request.
		this.cardno = bd.getString("cardno");
		locationInfo = new LocationInfoManager();
		locationInfo.initLocation(this);
		// findViews must run first because initLayout and the later methods dereference the view
		// fields it fills.
		findViews();
		initLayout();
		initProcessor();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each time the screen becomes visible the previous result is wiped and the try count
		// reset, so the FACE_MAX_DETECT_TIMES limit counts from here.
		clearResult();
		trytimes = 0;

		// With autostart, the buttons are disabled and begin() runs when the countdown ends;
		// FACE_COUNT_DOWN_TIMES is the total in ms, ticked once a second.
		if (Attribute.FACE_AUTOSTART.equals("true")) {
			button_start.post(new Runnable() {
				public void run() {
					button_start.setEnabled(false);
					button_complete.setEnabled(false);

				}
			});
			int times = Integer.parseInt(Attribute.FACE_COUNT_DOWN_TIMES);
			new CountDownTimer(times, 1000) {
				public void onTick(long millisUntilFinished) {
					// Integer division of the remaining ms, so 4999 ms left shows 4 seconds.
					showMessage("倒计时开始："
							+ millisUntilFinished / 1000 + "秒后开始", 0);
				}

				public void onFinish() {
					begin();
				}
			}.start();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reruns the same fitting as initLayout so the preview, tip box and mask follow the new
		// orientation.
		int orient = screenOrient();
		fitScreen(orient);
		fitTipbox(orient);
		fitMask(orient);
	}

	private void findViews() {
		resultLayout = (LinearLayout) findViewById(R.id.layout_result);
		demoLayout = (LinearLayout) findViewById(R.id.layout_demo_head);
		demoReadyLayout = (LinearLayout) findViewById(R.id.layout_demo_ready);
		tipboxLayout = (LinearLayout) findViewById(R.id.layout_tipbox);

		mMaskView = (FaceMaskView) findViewById(R.id.view_mask);
		faceView = (ImageView) findViewById(R.id.view_face);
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
		text_ismatch = (TextView) findViewById(R.id.text_ismatch);
		text_score = (TextView) findViewById(R.id.text_score);
	}

	private void initLayout() {

		resultLayout.setVisibility(LinearLayout.VISIBLE);
		demoLayout.setVisibility(LinearLayout.GONE);
		demoReadyLayout.setVisibility(LinearLayout.GONE);
		// The mask is hidden only when FACE_SHOWMASK is exactly "false"; null or any other value
		// shows it.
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
		// The face view is shown only when FACE_SHOWFACE is exactly "true".
		if (Attribute.FACE_SHOWFACE != null
				&& Attribute.FACE_SHOWFACE.equals("true")) {
			faceView.setVisibility(View.VISIBLE);
		} else {
			faceView.setVisibility(View.GONE);
		}

		text_cardno.setText(this.cardno);

		// Only 0 to 3 from CAMERA_ORENTATION are kept; any other number, or text that does not
		// parse, leaves -1 for SFHCameraCallback.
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

		// The overlay surface gets a transparent format so the camera preview beneath it stays
		// visible.
		mRectDisplaySurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		mBackView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back ends the attempt and, through forcereturn, always finishes the screen via
				// complete().
				stop(true);

			}
		});

		mSwitchCameraImageView
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The newly chosen camera id is stored with CameraSetting.
						int cameraId = mCameraControlCallback.switchCamera();
						CameraSetting.setCameraId(getApplicationContext(),
								cameraId);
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
			public void onClick(View v) {
				complete();
			}
		});
		int orient = screenOrient();
		fitScreen(orient);
		fitTipbox(orient);
		fitMask(orient);
	}

	/**
	 * 返回屏幕方向 0 横屏 1竖屏
	 */
	private int screenOrient() {
		// A fixed requested orientation decides directly; otherwise the current display size
		// decides, and a square display counts as landscape (0).
		int orient = getRequestedOrientation();
		if (orient == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			orient = 0;
		} else if (orient == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			orient = 1;
		} else {
			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();
			if (screenWidth < screenHeight) {
				orient = 1;
			} else {
				orient = 0;
			}
		}
		return orient;
	}

	/**
	 * 调整提示框位置
	 */
	private void fitTipbox(int orient) {
		// Portrait puts the tip box along the bottom at full width; landscape puts it along the
		// left edge at full height.
		if (orient == 1) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipboxLayout
					.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			tipboxLayout.setLayoutParams(params);
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipboxLayout
					.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			tipboxLayout.setLayoutParams(params);
		}
	}

	/**
	 * 调整mask位置
	 */
	private void fitMask(int orient) {
		// Portrait reserves 150 below the mask, landscape 100 on each side; the numbers go to
		// FaceMaskView as they are.
		if (orient == 1) {
			mMaskView.setMaskPaddingBottom(150);
			mMaskView.setMaskPaddingLeft(0);
			mMaskView.setMaskPaddingRight(0);
		} else {
			mMaskView.setMaskPaddingBottom(0);
			mMaskView.setMaskPaddingLeft(100);
			mMaskView.setMaskPaddingRight(100);
		}
	}

	/**
	 * 调整照相机位置
	 * 
	 * @param orient
	 */
	private void fitScreen(int orient) {
		fitScreenCommon(orient);
	}

	/**
	 * Stretches the preview along the screen's long side using the preview's height-to-width
	 * ratio, then pushes the overflow out through negative margins. Example: a 640x480 preview
	 * gives ora 0.75; on a 1080x1920 portrait screen width becomes 1920 * 0.75 = 1440, so pw is
	 * 360 and ph is 0.
	 */
	private void fitScreenCommon(int orient) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		float ora = (float) SFHCameraCallback.sPreviewHeight
				/ SFHCameraCallback.sPreviewWidth;
		float width = screenWidth;
		float height = screenHeight;
		if (screenWidth > screenHeight) {
			height = screenWidth * ora;
		} else {
			width = screenHeight * ora;
		}

		// Front camera: the overflow is split evenly, -180 on left and right in the example, so
		// the preview stays centred.
		if (mCameraControlCallback.facingFront()) {
			int pw = Math.round(width - screenWidth);
			int ph = Math.round(height - screenHeight);
			padding_height = -ph / 2;
			padding_width = -pw / 2;

			// Margins are applied only when the frame's layout params support them.
			if (mCameraDrawFrameLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {

				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mCameraDrawFrameLayout
						.getLayoutParams();
				p.setMargins(-pw / 2, -ph / 2, -pw / 2, -ph / 2);
				mCameraDrawFrameLayout.requestLayout();
			}

		} else {
			// Back camera: all overflow goes to the right and bottom, -360 on the right in the
			// example, keeping the top-left corner fixed.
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

	public void complete() {
		button_start.post(new Runnable() {
			public void run() {
				button_start.setEnabled(false);
				button_complete.setEnabled(false);

			}
		});
		// Plays sound 3 when the stored result has ismatch "true", sound 2 when it has "false",
		// and nothing when there is no result or no ismatch.
		Map r = ResultManager.getInstance().getResult();
		if (r != null) {
			Object ismatch = r.get("ismatch");
			if (ismatch != null && ismatch.toString().equals("true")) {
				player.play(3, 0);
			} else if (ismatch != null && ismatch.toString().equals("false")) {

				player.play(2, 0);
			}

		}
		// The intent carries no data, so the outcome is kept only in ResultManager; RESULT_OK is
		// set whatever the outcome.
		Intent intent = new Intent();

		this.setResult(RESULT_OK, intent);
		ExitTask task = new ExitTask();
		task.execute();

	}

	/**
	 * Card info is validated on the server only once. After it succeeds, later attempts go
	 * straight to start(). Tries are refused once trytimes reaches the configured maximum.
	 */
	public void begin() {

		// Example: with FACE_MAX_DETECT_TIMES "3", begin refuses once start() has run three times
		// since onStart.
		int MAX_DETECT_TIMES = Integer.parseInt(Attribute.FACE_MAX_DETECT_TIMES);
		if (trytimes >= MAX_DETECT_TIMES) {
			showMessage("最多只能尝试" + MAX_DETECT_TIMES + "次", 2);
			return;
		}
		if (isValidatecardinfo) {
			start();
		} else {
			// The card check runs only until it first succeeds.
			StartCheckTask task = new StartCheckTask();
			task.execute();
		}
	}

	/**
	 * Begins an attempt: starts the timeout clock, wipes old results, makes a fresh logid and
	 * resets requesttimes; setting isStart last is what lets onPostExecute begin matching frames.
	 */
	public void start() {
		player.play(1, 0);
		showMessage("正在验证,请将人脸正方向对准摄像头，调整到人脸全部可见位置", 0);
		button_start.post(new Runnable() {
			@Override
			public void run() {
				button_start.setEnabled(false);
				button_complete.setEnabled(false);

			}
		});
		mFirstHasDetectTime = System.currentTimeMillis();
		clearResult();
		this.logid = UUID.randomUUID().toString().replaceAll("-", "");
		requesttimes = 0;
		// Counted here rather than in begin(), so a failed card check uses up no try.
		trytimes++;
		this.isStart = true;
	}

	/**
	 * Ends the attempt and re-enables the buttons. With FACE_SUCCESSRETURN "true" the screen
	 * closes on a match or once tries run out; forcereturn closes it in any case, which the back
	 * button and every error path use.
	 */
	public void stop(boolean forcereturn) {
		button_start.post(new Runnable() {
			@Override
			public void run() {
				button_start.setEnabled(true);
				button_complete.setEnabled(true);

			}
		});
		// Resetting to -1 turns off the timeout check until the next start().
		mFirstHasDetectTime = INIT_DETECT_TIME;
		this.isStart = false;

		if (Attribute.FACE_SUCCESSRETURN.equals("true")) {
			boolean match = false;
			Map r = ResultManager.getInstance().getResult();
			if (r != null) {
				Object ismatch = r.get("ismatch");
				if (ismatch != null && ismatch.toString().equals("true")) {
					match = true;
				}
			}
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

		if (forcereturn) {
			complete();
		}
	}

	/**
	 * 记录结果消息
	 * 
	 * @param msg
	 */
	private void setMessage(String msg, int type) {
		// Records the message and type in the shared ResultManager, alongside the on-screen text
		// that showMessage sets.
		ResultManager.getInstance().setMessage(msg);
		ResultManager.getInstance().setType(type);
	}

	/**
	 * 按钮上方提示消息
	 * 
	 * @param msg
	 */
	private void showMessage(String msg, int type) {
		// Posted to the view so it can be called from any thread; type 0 uses the info color, 1
		// success, and any other value error.
		text_message.post(new Runnable() {
			@Override
			public void run() {
				if (type == 0) {
					int color = getResources().getColor(R.color.info);
					text_message.setTextColor(color);
				} else if (type == 1) {
					int color = getResources().getColor(R.color.success);
					text_message.setTextColor(color);
				} else {
					int color = getResources().getColor(R.color.error);
					text_message.setTextColor(color);
				}
				text_message.setText(msg);
			}
		});
	}

	/**
	 * 清空结果信息
	 */
	private void clearResult() {
		// Clears the shared result first, then resets the labels on the UI thread while keeping
		// the card number shown.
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

	private void showResult(final Map result) {
		// The result is stored at once, while the labels update later on the UI thread; a missing
		// score shows "0", a missing name shows empty, and only the text "true" counts as a match.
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

				Object score;
				if (result.get("score") == null) {
					score = "0";
				} else {
					score = result.get("score");
				}

				String match;
				if (ismatch) {
					match = "匹配";
				} else {
					match = "不匹配";
				}
				Object name;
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

	private void initProcessor() {
		mProcessorManager = new ProcessorManager();
		mFaceAliveProcessor = new FaceAliveDetectProcessor();
		// The holder starts with no data at preview size; onPreviewFrame sets the data and size of
		// each frame, swapping sizes for rotated frames.
		mImageHolder = new ImageHolder(null, SFHCameraCallback.sPreviewWidth,
				SFHCameraCallback.sPreviewHeight, 0);
		mDrawRectUtil = new DrawFaceRectUtil();

	}
	
	/**
	 * Sleeps 800 ms off the UI thread, then onPostExecute calls finish() on the UI thread, so the
	 * screen stays a moment after complete() starts its sound.
	 */
	private class ExitTask extends AsyncTask<Object, Object, Boolean> {
        
        @Override
		protected Boolean doInBackground(Object... arg0) {
			try {
				Thread.sleep(800);
			} catch (Exception e) {

			}
			return true;
		}

        @Override
		protected void onPostExecute(Boolean initOk) {
			super.onPostExecute(initOk);
			finish();	
		}
    }

	/**
	 * Per-frame work passed to mProcessorManager: onProcess returns null, and onPostExecute gates
	 * and starts the server match.
	 */
	@SuppressLint("NewApi")
	final private class FaceAliveDetectProcessor implements
			ProcessorManager.IProcessor {

		@Override
		public Object onProcess() {

			return null;
		}

		/**
		 * Encodes the current frame as a base64 JPEG and posts it with the card number, logid,
		 * thresholds, location and user credentials; the listener below handles the reply.
		 */
		private void match() {
			try {
				requesttimes++;
				isMatching = true;
				showMessage("正在比对人脸,请稍后....", 0);
				clearResult();
				// Read from the label, which clearResult and showResult set to cardno.
				String cardno = text_cardno.getText().toString();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				YuvImage img = new YuvImage(mImageHolder.getImageData(),
						ImageFormat.NV21, mImageHolder.getWidth(),
						mImageHolder.getHeight(), null);
				Rect rect = new Rect(0, 0, mImageHolder.getWidth(),
						mImageHolder.getHeight());
				int quality = getQuality(img);
				img.compressToJpeg(rect, quality, bos);
				byte[] b64 = ByteCodeUtil.encodeToBase64(bos.toByteArray());
				String imagestr = new String(b64);

				Map params = new HashMap();
				params.put("cardno", cardno);
				params.put("photo", imagestr);
				params.put("logid", logid);
				params.put("accept", Attribute.FACE_ACCEPT);
				params.put("logphoto_dismatch",
						Attribute.FACE_LOGPHOTO_DISMATCH);
				params.put("logphoto_match", Attribute.FACE_LOGPHOTO_MATCH);
				double lat=locationInfo.getLatitude();
				double lon=locationInfo.getLongitude();
				params.put("lat", ""+lat);
				params.put("lon", ""+lon);
				String loginname = null;
				String vcode = null;
				User user = UserManager.getInstance().getUser();
				// Credentials are added only when UserManager holds a user; otherwise both stay
				// null for RemoteService.
				if (user != null) {
					vcode = user.getVcode();
					loginname = user.getLoginname();
					params.put("loginname", loginname);
					params.put("vcode", vcode);
				}
				RemoteService r = new RemoteService(Attribute.BASE_URL,
						timeout, timeout);
				r.setLoginname(loginname);
				r.setVcode(vcode);
				r.sendParameterInThread(
						Attribute.SERVICE_FACE_MATCH_CARDNO_FACE, params,
						new IResponseListener() {

							@Override
							public void success(ResponseEntity res) {
								// A reply that arrives after stop() is ignored apart from clearing
								// isMatching.
								if (!isStart) {
									isMatching = false;
									return;
								}

								if (res == null) {
									String msg = "网络连接错误";
									showMessage(msg, 2);
									setMessage(msg, 2);
									stop(true);
									isMatching = false;
									return;
								}

								try {
									Map result = new HashMap();
									if (res.getType().equals("error")) {
										showMessage(res.getMessage(), 2);
										setMessage(res.getMessage(), 2);
										stop(true);
									} else {

										// Only the first data entry is used; a missing score
										// counts as "0" and a missing ismatch as "false".
										Map m = (Map) res.getDatas().get(0);
										result.putAll(m);

										Object score;
										if (result.get("score") == null) {
											score = "0";
										} else {
											score = result.get("score");
										}
										String ismatch;
										if (result.get("ismatch") == null) {
											ismatch = "false";
										} else {
											ismatch = result.get("ismatch")
													.toString();
										}

										// A score that is not a number throws here and ends in the
										// catch below, which shows an error but leaves the attempt
										// running.
										float sc = Float.valueOf(score
												.toString());

										// 设置了阈值时按分数重新判定是否匹配
										if (Attribute.FACE_ACCEPT != null
												&& !Attribute.FACE_ACCEPT
														.equals("0")) {
											// Example: FACE_ACCEPT "80" with score 85.5 gives a
											// match and score 79 gives none, whatever the server
											// said; null or "0" keeps the server's verdict.
											float acc = Float
													.valueOf(Attribute.FACE_ACCEPT);
											if (acc <= sc) {
												ismatch = "true";
												result.put("ismatch", "true");
											} else {
												ismatch = "false";
												result.put("ismatch", "false");
											}
										}
										// A match ends the attempt with stop(false); a mismatch
										// leaves isStart set, so the next processed frame sends
										// another request.
										if (ismatch.equals("true")) {
											int type = 1;
											String message = "认证通过";
											showMessage(message,
													type);
											setMessage(message, type);
											showResult(result);
											stop(false);
										} else {
											int type = 2;
											String message = "认证失败";
											showMessage(message,
													type);
											setMessage(message, type);
											showResult(result);
										}

									}
								} catch (Exception e) {
									showMessage("系统返回值错误", 2);
									setMessage("系统返回值错误", 2);
								} finally {
									// Cleared on every path so onPostExecute can send the next
									// request.
									isMatching = false;
								}

							}

							@Override
							public void fault(ZBoxException e) {
								isMatching = false;
								showMessage("人脸服务器连接失败", 2);
								setMessage("人脸服务器连接失败", 2);
								stop(true);

							}

						});

			} catch (Throwable e) {
				// Anything thrown while building or sending the request ends the attempt and
				// closes the screen.
				showMessage("人脸服务器连接失败", 2);
				setMessage("人脸服务器连接失败", 2);
				stop(true);
			}

		}

		/**
		 * Scales JPEG quality by the ratio of FACE_PHOTO_SIZE to the raw frame size. Example: a
		 * 640x480 NV21 frame has 460800 bytes; with FACE_PHOTO_SIZE 100000 the ratio is about
		 * 0.217, giving quality 21; a ratio of 1 or more keeps 100.
		 */
		private int getQuality(YuvImage img) {
			double MAX_PHOTO_SIZE = Double
					.parseDouble(Attribute.FACE_PHOTO_SIZE);
			double per = MAX_PHOTO_SIZE / img.getYuvData().length;
			int quality = 100;
			if (per < 1) {
				quality = (int) (100 * per);
			}
			return quality;
		}

		@Override
		public void onPostExecute(Object result) {
			// Nothing happens unless an attempt is running.
			if (isFinishing()||!isStart) {
				return;
			}
			boolean isTimeOut = false;
			int MAX_DETECT_MS=Integer.parseInt(Attribute.FACE_MAX_DETECT_MS);
			// Example: with FACE_MAX_DETECT_MS 10000, the attempt ends at the first frame more
			// than 10 s after start().
			if (mFirstHasDetectTime > 0 && (System.currentTimeMillis() - mFirstHasDetectTime) > MAX_DETECT_MS) {
				isTimeOut = true;
				
			}
			if (isTimeOut) {
				showMessage("验证超时", 2);
				setMessage("验证超时", 2);
				stop(false);
				return;
			}

			// requesttimes is checked before match() raises it: with a limit of 3, requests go out
			// at counts 0 to 3, so four are sent before this fails the attempt.
			if (requesttimes > Integer.parseInt(Attribute.FACE_MAX_REQUEST_TIMES)) {
				showMessage("验证失败", 2);
				setMessage("验证失败", 2);
				stop(false);
				return;
			}
			// A frame that arrives while a request is pending is dropped.
			if (isMatching) {
				return;
			}
			match();
		}
	}

	/**
	 * Its background step only returns true; the card check request is sent from onPostExecute on
	 * the UI thread.
	 */
	private class StartCheckTask extends AsyncTask<Object, Object, Boolean> {

		public StartCheckTask() {
		}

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
					public void run() {
						button_start.setEnabled(false);
						button_complete.setEnabled(false);

					}
				});
				showMessage("正在校验身份信息...", 0);
				// Only the card number is sent, without user credentials.
				Map<String, String> params = new HashMap<String, String>();
				params.put("cardno", cardno);
				RemoteService r = new RemoteService(Attribute.BASE_URL, timeout,
						timeout);

				r.sendParameterInThread(Attribute.SERVICE_FACE_VALIDATECARDINFO,
						params, new IResponseListener() {

							public void success(ResponseEntity res) {
								// Buttons are re-enabled before the reply is judged; start()
								// disables them again on success.
								button_start.post(new Runnable() {
									public void run() {
										button_start.setEnabled(true);
										button_complete.setEnabled(true);

									}
								});
								if (res.getType().equals("error")) {
									showMessage(res.getMessage(), 2);
									setMessage(res.getMessage(), 2);
									clearResult();
									stop(true);
								} else {
									// An empty data list means the server knows no record for this
									// card, which closes the screen.
									if (res.getDatas() == null
											|| res.getDatas().size() == 0) {
										showMessage(
												"人脸识别系统不存在该身份信息",
												2);
										setMessage("人脸识别系统不存在该身份信息", 2);
										clearResult();
										stop(true);
									} else {
										// Set before start() so later begin() calls skip this
										// check.
										isValidatecardinfo = true;
										start();
									}

								}
							}

							public void fault(ZBoxException e) {
								button_start.post(new Runnable() {
									public void run() {
										button_start.setEnabled(true);
										button_complete.setEnabled(true);

									}
								});
								showMessage("人脸服务器连接失败", 2);
								setMessage("人脸服务器连接失败", 2);
								stop(true);
							}
						});

			}
		}

		protected void onCancelled() {

		}

	}


	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames are dropped while finishing, before initProcessor, or while the previous frame is
		// still being processed.
		if (noNeedToProcessImage()) {
			return;
		}
		// The NV21 frame is rotated by the camera's image rotation; for any angle that is not a
		// multiple of 180 width and height swap, so 640x480 becomes 480x640.
		int rotateAngle = mCameraControlCallback.getImageRotation();
		byte[] rotateData = ImageHelper.rotateYUV420sp(data,
				SFHCameraCallback.sPreviewWidth,
				SFHCameraCallback.sPreviewHeight, rotateAngle);
		if (rotateAngle % 180 == 0) {
			mImageHolder.setSize(SFHCameraCallback.sPreviewWidth,
					SFHCameraCallback.sPreviewHeight);
		} else {
			mImageHolder.setSize(SFHCameraCallback.sPreviewHeight,
					SFHCameraCallback.sPreviewWidth);
		}

		mImageHolder.setImageData(rotateData);
		// Frames are fed even before start(); onPostExecute returns at once while isStart is
		// false.
		mProcessorManager.startProcessor(mFaceAliveProcessor);
	}

	private boolean noNeedToProcessImage() {
		return isFinishing() || mProcessorManager == null
				|| mProcessorManager.isWorking();
	}
}
