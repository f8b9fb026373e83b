/*
 * Stores files in a folder on external storage when it is mounted, or in the app cache directory
 * otherwise, naming each file by the md5 of a caller's key. getFile, deleteFileByName and
 * readObject all apply the same hash, so a key written through getFile is found again by the other
 * two. readObject restores one serialized object and accepts only a narrow set of class names.
 */
package lantefen.com.parentmdm.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class FileStorage {

	private File fileDir;
	private Context context;

	public FileStorage(Context context) {

		this.context = context;
		// checking whether the SdCard is Mounted or not
		boolean sdAvailable = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdAvailable) {
			fileDir = new File(Environment.getExternalStorageDirectory(),
					Constants.FILE_DIR);

		} else {
			fileDir = context.getCacheDir();
		}
		if (!fileDir.exists())
			fileDir.mkdirs();
		else {
			CommonUtils.LogD("API",
					"MD File directory: " + fileDir.getAbsolutePath());
		}
	}

	public FileStorage(Context context, String folderName) {

		this.context = context;
		// checking whether the SdCard is Mounted or not
		boolean sdAvailable = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdAvailable) {
			fileDir = new File(Environment.getExternalStorageDirectory(),
					Constants.FILE_DIR + "/" + folderName);

		} else {
			// Without external storage, the named subfolder goes inside the cache directory,
			// mirroring the FILE_DIR/folderName layout.
			fileDir = new File(context.getCacheDir(), folderName);
		}
		if (!fileDir.exists())
			fileDir.mkdirs();
		else {
			CommonUtils.LogD("API",
					"MD File directory: " + fileDir.getAbsolutePath());
		}
	}

	public File getFile(String url) {
		// Unlike FileCache.getFile, this passes a null url to md5 unchanged.
		String filename = CommonUtils.md5(url);
		File f = new File(fileDir, filename);
		return f;

	}

	public Bitmap getImageBitmap(String url) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(getFile(url).getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public File getDir() {
		return fileDir;
	}

	public long getCacheSize() {

		long s = 0;
		File[] files = fileDir.listFiles();
		if (files == null)
			return 0;
		for (File f : files) {
			s += f.length();
		}
		return s;
	}

	public Object readObject(String fName) {
		Object cachedObject = null;

		File feedFile = getFile(fName);
		// A missing file returns null, the same value returned when reading fails, so callers
		// cannot tell the two cases apart.
		if (!feedFile.exists())
			return null;

		FileInputStream fileIn = null;
		ObjectInputStream objectIn = null;

		try {
			fileIn = new FileInputStream(feedFile);
			// The folder can be written by other apps, so only the app's own classes and the
			// java.lang and java.util types they hold are read back.
			objectIn = new ObjectInputStream(fileIn) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!desc.getName().matches("(\\[+L)?((java\\.lang|java\\.util)\\.[^.;]+|lantefen\\.com\\.parentmdm\\.[^;]+);?|\\[+[ZBCSIJFD]"))
						throw new InvalidClassException(desc.getName(), "not a cached type");
					return super.resolveClass(desc);
				}
			};
			cachedObject = objectIn.readObject();

		} catch (Exception e) {
			CommonUtils.LogI("Calendar Manager",
					"file exception: " + e.getMessage());
			CommonUtils.LogI("Calendar Manager", "file exception: " + objectIn);

			e.printStackTrace();
		} finally {
			// Closing the object stream also closes the file stream beneath it, so the second
			// close has no further effect.
			try {
				if (objectIn != null)
					objectIn.close();
				if (fileIn != null)
					fileIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return cachedObject;
	}

	public void clear() {

		File[] files = fileDir.listFiles();
		if (files == null)
			return;
		// Only entries directly in fileDir are deleted, and File.delete fails on a non-empty
		// subfolder, such as one made by the folderName constructor.
		for (File f : files) {
			f.delete();
		}
	}

	public void deleteFileByName(String name) {

		String filename = CommonUtils.md5(name);
		File f = new File(fileDir, filename);
		CommonUtils.LogI("Delete Cal", "f.exists(): " + f.exists());
		if (f.exists()) {
			f.delete();
		}
	}
}
