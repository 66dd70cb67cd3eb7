/*
 * startProcessor never checks working itself, so a caller that drops frames while busy must test
 * isWorking() first; a call made while busy waits behind the current job on the single thread.
 */
package com.fenbetor.mobile.bios.face.processor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图像处理器管理：onProcess 在后台线程执行，onPostExecute 在主线程执行，一次只处理一帧。
 */
public class ProcessorManager {

	public interface IProcessor {
		Object onProcess();

		void onPostExecute(Object result);
	}

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because it is set on the caller's thread, cleared on the main thread and read from
	 * either.
	 */
	private volatile boolean working = false;

	public void startProcessor(final IProcessor processor) {
		working = true;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Object result = processor.onProcess();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The finally clears the flag even if onPostExecute throws, so later
						// frames are not blocked.
						try {
							processor.onPostExecute(result);
						} finally {
							working = false;
						}
					}
				});
			}
		});
	}

	public boolean isWorking() {
		return working;
	}
}
