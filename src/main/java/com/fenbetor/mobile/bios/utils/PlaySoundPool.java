/*
 * Plays short sounds keyed by ids that each screen picks, through one SoundPool of up to four
 * streams on the music stream.
 */
package com.fenbetor.mobile.bios.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

/**
 * 提示音：按界面给的编号载入和播放
 */
public class PlaySoundPool {
	private final Context context;
	private final SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	private final Map<Integer, Integer> sounds = new HashMap<Integer, Integer>();
	private int streamId = 0;

	public PlaySoundPool(Context context) {
		this.context = context;
	}

	public void loadSfx(int resId, int id) {
		sounds.put(id, soundPool.load(context, resId, 1));
	}

	public void play(int id, int loop) {
		Integer soundId = sounds.get(id);
		if (soundId != null) {
			// Only the latest stream id is kept, so stop() ends the last sound started; an id that
			// was never loaded plays nothing.
			streamId = soundPool.play(soundId, 1, 1, 1, loop, 1f);
		}
	}

	public void stop() {
		if (streamId != 0) {
			soundPool.stop(streamId);
		}
	}
}
