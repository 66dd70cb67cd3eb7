/*
 * Shows the first captured photo for a card number and, on commit, uploads every captured photo
 * with the device location and the current user's credentials to the face save service. The photos
 * come from the ResultManager singleton and the outcome goes back into it; on success the screen
 * also returns RESULT_OK with FaceGetNoAliveActivity.resultIntent() and closes. Both reply
 * callbacks move their work onto the UI thread before touching views, sounds or the button.
 */
package com.fenbetor.mobile.bios.face.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbetor.mobile.bios.R;
import com.fenbetor.mobile.bios.activity.CommonActivity;
import com.fenbetor.mobile.bios.common.Attribute;
import com.fenbetor.mobile.bios.face.processor.ResultManager;
import com.fenbetor.mobile.bios.sys.User;
import com.fenbetor.mobile.bios.sys.UserManager;
import com.fenbetor.mobile.bios.utils.LocationInfoManager;
import com.fenbetor.mobile.bios.utils.PlaySoundPool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brivilix.mobile.exception.ZBoxException;
import org.brivilix.mobile.net.IResponseListener;
import org.brivilix.mobile.net.RemoteService;
import org.brivilix.mobile.net.ResponseEntity;
import org.brivilix.mobile.util.ByteCodeUtil;

/**
 * 人脸采集提交：显示采集到的照片，提交后把结果返回给调用方。
 */
public class FaceGetCommitActivity extends CommonActivity {

	/**
	 * Parsed when the activity object is built, so Attribute.CONNECTION_TIMEOUT must be set before
	 * launch; the value serves as both timeouts given to RemoteService.
	 */
	private int timeout = Integer.parseInt(Attribute.CONNECTION_TIMEOUT);
	private PlaySoundPool player;
	private TextView text_message;
	private Button button_commit;
	private String cardno;
	private List<byte[]> photos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faceget_commit);

		player = new PlaySoundPool(this);
		// Ids 2 and 3 are the keys that failed() and the success path pass to player.play.
		player.loadSfx(R.raw.get_error, 2);
		player.loadSfx(R.raw.get_success, 3);

		// Requires a "cardno" extra; with no extras at all, getExtras() returns null and this line
		// throws.
		cardno = getIntent().getExtras().getString("cardno");
		photos = ResultManager.getInstance().getGetphotos();

		text_message = (TextView) findViewById(R.id.text_message);
		button_commit = (Button) findViewById(R.id.button_commit);
		((TextView) findViewById(R.id.text_cardno)).setText(cardno);
		// Only the first photo is shown, and the list must be non-empty or get(0) throws.
		byte[] photo = photos.get(0);
		((ImageView) findViewById(R.id.view_photo)).setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));

		findViewById(R.id.imageview_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		button_commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
			}
		});
	}

	private void commit() {
		// Stays disabled until failed() re-enables it, so repeated taps can't send a second
		// request while one is pending.
		button_commit.setEnabled(false);
		showMessage("正在提交人脸信息", 0);

		// Joins the Base64 text of each photo with commas and no trailing comma, e.g. two photos
		// give "b64(first),b64(second)".
		String imagestr = "";
		for (int i = 0; i < photos.size(); i++) {
			imagestr += new String(ByteCodeUtil.encodeToBase64(photos.get(i)));
			if (i < photos.size() - 1) {
				imagestr += ",";
			}
		}

		Map params = new HashMap();
		params.put("cardno", cardno);
		params.put("photo", imagestr);

		// Without a cached fix or location permission, both coordinates are sent as "0.0".
		LocationInfoManager locationInfo = new LocationInfoManager();
		locationInfo.initLocation(this);
		params.put("lat", locationInfo.getLatitude() + "");
		params.put("lon", locationInfo.getLongitude() + "");

		// Stay null when no user is logged in, so a null loginname and vcode go both into params
		// and into RemoteService.
		String loginname = null;
		String vcode = null;
		User user = UserManager.getInstance().getUser();
		if (user != null) {
			vcode = user.getVcode();
			loginname = user.getLoginname();
		}
		params.put("loginname", loginname);
		params.put("vcode", vcode);

		RemoteService r = new RemoteService(Attribute.GET_URL, timeout, timeout, loginname, vcode);
		r.sendParameterInThread(Attribute.SERVICE_FACE_SAVE, params, new IResponseListener() {
			@Override
			public void fault(ZBoxException e) {
				failed("人脸服务器连接失败");
			}

			@Override
			public void success(final ResponseEntity r) {
				// A reply without records counts as a failure and shows whatever message the
				// service sent.
				if (r.getDatas() == null || r.getDatas().size() == 0) {
					failed(r.getMessage());
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						player.play(3, 0);
						showMessage(r.getMessage(), 1);
						ResultManager.getInstance().setMessage(r.getMessage());
						ResultManager.getInstance().setType(1);
						ResultManager.getInstance().setCardno(cardno);
						// Only the first record is kept as the result.
						ResultManager.getInstance().setResult((Map) r.getDatas().get(0));
						setResult(RESULT_OK, FaceGetNoAliveActivity.resultIntent());
						finish();
					}
				});
			}
		});
	}

	/**
	 * Records type 2 with the message and re-enables the button so the user can retry.
	 */
	private void failed(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				player.play(2, 0);
				showMessage(msg, 2);
				ResultManager.getInstance().setMessage(msg);
				ResultManager.getInstance().setType(2);
				button_commit.setEnabled(true);
			}
		});
	}

	private void showMessage(String msg, int type) {
		int color = R.color.error;
		// Type 0 is info, 1 is success, and any other value gets the error color.
		if (type == 0) {
			color = R.color.info;
		} else if (type == 1) {
			color = R.color.success;
		}
		text_message.setTextColor(getResources().getColor(color));
		text_message.setText(msg);
	}
}
