package ci.mobile;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders on external storage: SDCARD_DIR/CI-Mobile with its audio and picture folders.
 */
public class SDCardMgr {

	public static String SDCARD_DIR = Environment.getExternalStorageDirectory().getPath();

	/**
	 * Creates the app folders when external storage is mounted; returns whether it is.
	 */
	public static boolean getSDCardStatusAndCreate() {
		// Re-read on each call, so the folders follow the current storage path, not the one seen
		// at class load.
		SDCARD_DIR = Environment.getExternalStorageDirectory().getPath();
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return false;
		}
		// mkdirs also makes CI-Mobile, and it only returns false when the folder already exists.
		new File(getDataDir_Audios()).mkdirs();
		new File(getDataDir_Pictures()).mkdirs();
		return true;
	}

	public static String getDataDir_Audios() {
		return SDCARD_DIR + "/CI-Mobile/Audios";
	}

	public static String getDataDir_Pictures() {
		return SDCARD_DIR + "/CI-Mobile/Pictures";
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
