/*
 * Copies an asset folder tree into the app's files folder, recursing until AssetManager.list
 * returns no entries, and tests whether a path is a regular file.
 */
package com.weltarix.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileTool {
	private static final String TAG = "FileTool";

	/**
	 * Copies the assets folder assetsDir, with its subfolders, to files/assets/assetsDir, where
	 * MMInit looks for the models.
	 */
	public static void copyAssetFiles(Context context, String assetsDir) {
		File target = new File(context.getFilesDir(), "assets/" + assetsDir);
		try {
			copy(context.getAssets(), assetsDir, target);
		} catch (IOException e) {
			// Any IOException ends the whole copy; files written before it stay, and the failure
			// is only logged.
			LogManager.e(TAG, "copyAssetFiles " + assetsDir + ": " + e.getMessage());
		}
	}

	private static void copy(AssetManager assets, String path, File target) throws IOException {
		String[] names = assets.list(path);
		// An empty listing marks a file, or else an empty or missing folder that open then
		// rejects.
		if (names == null || names.length == 0) {
			InputStream in;
			try {
				in = assets.open(path);
			} catch (IOException e) {
				return; // an empty or missing folder
			}
			target.getParentFile().mkdirs();
			// FileOutputStream truncates an existing copy, so each run rewrites every file.
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			return;
		}
		for (String name : names) {
			copy(assets, path + "/" + name, new File(target, name));
		}
	}

	/**
	 * The path when that file exists, else "".
	 */
	public static String TestFileExist(String path) {
		return new File(path).isFile() ? path : "";
	}
}
