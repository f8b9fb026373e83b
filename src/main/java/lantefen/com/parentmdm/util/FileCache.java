/*
 * Maps URLs to files in the app's internal files directory, naming each file by the md5 of its
 * URL. It can decode a mapped file as a bitmap, total the sizes of the files directly in that
 * directory, or delete them.
 */
package lantefen.com.parentmdm.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class FileCache {
	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = context.getFilesDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		else {
			CommonUtils.LogD("API",
					"Cache File directory: " + cacheDir.getAbsolutePath());
		}
	}

	public File getFile(String url) {
		// A null URL hashes as the empty string, so every null lookup shares one file.
		String filename = CommonUtils.md5(url == null ? "" : url);
		File f = new File(cacheDir, filename);
		return f;

	}

	public Bitmap getImageBitmap(String url) {
		Bitmap bitmap = null;
		try {
			// decodeFile returns null for a missing or undecodable file, so callers get null in
			// those cases as well as on an exception.
			bitmap = BitmapFactory.decodeFile(getFile(url).getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public File getCacheDir() {
		return cacheDir;
	}

	public long getCacheSize() {

		long s = 0;
		File[] files = cacheDir.listFiles();
		if (files == null)
			return 0;
		for (File f : files) {
			s += f.length();
		}
		return s;
	}

	public void clear() {

		File[] files = cacheDir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			f.delete();
		}
	}
}
