/*
 * Holds the settings the face screens read, all as public static strings, so each reader parses
 * the type it needs and a malformed value fails only at that parse. A change takes effect only for
 * code that reads the value afterwards; FaceGetCommitActivity, for one, parses CONNECTION_TIMEOUT
 * when the activity object is built, so the value must be set before that screen starts.
 */
package com.fenbetor.mobile.bios.common;

/**
 * 系统参数。都是字符串，各界面在用到时解析；调用方可在启动界面前改写。
 */
public class Attribute {

	/** 人脸服务地址（身份校验、人脸比对） */
	public static String BASE_URL = "http://localhost:8080/face/service";
	/** 人脸采集服务地址 */
	public static String GET_URL = "http://localhost:8080/face/service";

	/**
	 * Service ids passed to RemoteService; FaceGetCommitActivity sends SERVICE_FACE_SAVE to
	 * GET_URL, not to BASE_URL.
	 */
	public static String SERVICE_FACE_VALIDATECARDINFO = "face.validatecardinfo";
	public static String SERVICE_FACE_MATCH_CARDNO_FACE = "face.match.cardno.face";
	public static String SERVICE_FACE_SAVE = "face.save";

	/** 连接超时（毫秒） */
	public static String CONNECTION_TIMEOUT = "30000";
	/** 摄像头方向 Surface.ROTATION_0..3，其它值按屏幕方向 */
	public static String CAMERA_ORENTATION = "-1";

	/** 进入界面后自动开始 */
	public static String FACE_AUTOSTART = "false";
	/** 认证通过（或次数用完）后自动返回调用方 */
	public static String FACE_SUCCESSRETURN = "true";
	/** 开始前倒计时（毫秒） */
	public static String FACE_COUNT_DOWN_TIMES = "3000";
	/** 最多尝试次数 */
	public static String FACE_MAX_DETECT_TIMES = "3";
	/** 一次验证的时限（毫秒） */
	public static String FACE_MAX_DETECT_MS = "30000";
	/** 一次验证中未检测到人脸的最多帧数（活体认证界面中 0 为不限） */
	public static String FACE_MAX_MIS_TIMES = "30";
	/** 一次验证中最多比对请求次数 */
	public static String FACE_MAX_REQUEST_TIMES = "3";

	/** 活体动作：1 摇头，2 张嘴，3 眨眼 */
	public static String FACE_ALIVE_TYPES = "1,2,3";
	/** 各活体动作的时限（毫秒），与动作按位置对应，0 为不限 */
	public static String FACE_ALIVE_TIMES = "10000,10000,10000";
	/** 通过几个动作即为活体，0 为全部 */
	public static String FACE_ALIVE_SUCCESS = "1";

	/** 比对通过的分数，0 为以服务端结果为准 */
	public static String FACE_ACCEPT = "0";
	public static String FACE_LOGPHOTO_MATCH = "false";
	public static String FACE_LOGPHOTO_DISMATCH = "true";

	/**
	 * Plain decimal strings; FACE_THRESHOLD holds a fraction, so it needs a float parse rather
	 * than Integer.parseInt.
	 */
	public static String FACE_THRESHOLD = "0.6";
	public static String FACE_MINFACEWIDTH = "0";
	public static String FACE_MAXFACEWIDTH = "0";

	/** 检测区域距图像各边的距离 */
	public static String FACE_RECT_LEFT = "0";
	public static String FACE_RECT_TOP = "0";
	public static String FACE_RECT_RIGHT = "0";
	public static String FACE_RECT_BOTTOM = "0";

	/** 比对照片张数与大小（字节） */
	public static String FACE_PHOTO_COUNT = "1";
	public static String FACE_PHOTO_SIZE = "100000";
	/** 采集照片张数与大小（字节） */
	public static String FACE_PHOTO_GET_COUNT = "1";
	public static String FACE_PHOTO_GET_SIZE = "100000";
	/** 采集照片的大小范围（字节），0 为不限 */
	public static String GET_PHOTO_SIZE_MIN = "0";
	public static String GET_PHOTO_SIZE_MAX = "0";

	/**
	 * Boolean flags written as "true" or "false".
	 */
	public static String FACE_SHOWMASK = "true";
	public static String FACE_SHOWFACE = "true";
	/** 遮罩暗度 0..1 */
	public static String FACE_MASK_SCREENALPHA = "0.5";
	/**
	 * FaceMaskView uses its mask width and height as canvas pixels and has the same 300 by 400 as
	 * its own defaults.
	 */
	public static String FACE_MASK_WIDTH = "300";
	public static String FACE_MASK_HEIGHT = "400";
}
