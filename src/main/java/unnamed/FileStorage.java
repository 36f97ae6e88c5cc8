package unnamed;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to save, load, delete file and get cached size, etc...
 * 
 */
public class FileStorage {
	private static File filesDir;
	
	/**
	 * Save data into internal memory.
	 */
	public static void saveToFile(Context context, String name, byte[] data) {
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(data);
			TelveLiaLog.debug("saveToFile", "Saved data to file: " + name);
		} catch (Exception e) {
			TelveLiaLog.errorWithStack("saveToFile",
					"Error save data to file: " + name, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					TelveLiaLog.errorWithStack("saveToFile",
							"Error close file connection: " + name, e);
				}
			}
		}
	}
	
	/**
	 * Delete file from internal memory.
	 */
	public static void deleteFile(Context context, String name) {
		try{
			// Context.deleteFile only reaches files directly in the app files directory. Its
			// boolean result is not checked, so the success message is logged even when nothing
			// was removed.
			context.deleteFile(name);
			TelveLiaLog.debug("deleteFile", "Deleted file: " + name);
		} catch (Exception e) {
			TelveLiaLog.errorWithStack("deleteFile",
					"Error delete file: " + name, e);
		}
	}

	/**
	 * Read data from file in internal memory.
	 */
	public static byte[] readFromFile(Context context, String name) {
		byte[] data = null;
		FileInputStream in = null;
		try {
			in = context.openFileInput(name);
			data = new byte[in.available()];
			in.read(data);
		} catch (Exception e) {
			TelveLiaLog.error("readFromFile", "Error load data from file: " + name
					+ ". Error = " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		// null means the file was missing or could not be read.
		return data;
	}

	public static void saveIntArray(Context context, String fileName,
			int[] arr) {
		try {
			// A null array writes nothing, so any earlier file under this name is kept and
			// loadIntArray still returns the old contents; an empty array is saved as count 0.
			if (arr != null) {
				ByteArrayOutputStream byteoutputStream = new ByteArrayOutputStream();
				DataOutputStream outputStream = new DataOutputStream(
						byteoutputStream);
				// The layout is a 4-byte big-endian count followed by each value as 4 bytes. For
				// example, {7, 9} becomes 12 bytes: count 2, then 7, then 9.
				outputStream.writeInt(arr.length);
				for (int i : arr) {
					outputStream.writeInt(i);
				}
				saveToFile(context, fileName, byteoutputStream.toByteArray());
				outputStream.close();
				byteoutputStream.close();
			}
		} catch (Exception e) {
			TelveLiaLog.errorWithStack("saveIntArray", "Save int array error", e);
		}
	}

	public static int[] loadIntArray(Context context, String fileName) {
		int[] result = null;
		try {
			byte[] data = readFromFile(context, fileName);
			if (data != null) {
				ByteArrayInputStream byteInputStream = new ByteArrayInputStream(
						data);
				DataInputStream inputStream = new DataInputStream(
						byteInputStream);
				int count = inputStream.readInt();
				// The array is assigned before the loop, so data that ends early returns an array
				// whose missing tail stays 0. A negative count throws, is caught, and gives null.
				result = new int[count];
				for (int i = 0; i < count; i++) {
					result[i] = inputStream.readInt();
				}
				inputStream.close();
				byteInputStream.close();
			}
		} catch (Exception e) {
			TelveLiaLog.errorWithStack("loadIntArray", "Load int array error", e);
		}
		return result;
	}

	public static void saveIntList(Context context, String fileName,
			List<Integer> list) {
		try {
			if (list != null && list.size() != 0) {
				ByteArrayOutputStream byteoutputStream = new ByteArrayOutputStream();
				DataOutputStream outputStream = new DataOutputStream(
						byteoutputStream);
				outputStream.writeInt(list.size());
				for (Integer i : list) {
					outputStream.writeInt(i.intValue());
				}
				saveToFile(context, fileName, byteoutputStream.toByteArray());

				outputStream.close();
				byteoutputStream.close();
			} else {
				// Passing null still opens the file in MODE_PRIVATE, which truncates it, and the
				// write of null then fails and is logged inside saveToFile, so the file is left
				// empty. loadIntList turns that into an empty list after logging the end-of-stream
				// error.
				saveToFile(context, fileName, null);
			}
		} catch (Exception e) {
			TelveLiaLog.errorWithStack("saveIntList", "Save int list error", e);
		}
	}

	public static List<Integer> loadIntList(Context context, String fileName) {
		List<Integer> result = new ArrayList<Integer>();
		try {
			byte[] data = readFromFile(context, fileName);
			if (data != null) {
				ByteArrayInputStream byteInputStream = new ByteArrayInputStream(
						data);
				DataInputStream inputStream = new DataInputStream(
						byteInputStream);
				int count = inputStream.readInt();
				for (int i = 0; i < count; i++) {
					// If the data ends early, the values read so far stay in the returned list.
					result.add(inputStream.readInt());
				}
				inputStream.close();
				byteInputStream.close();
			}
		} catch (Exception e) {
			TelveLiaLog.errorWithStack("loadIntList", "Load int list error", e);
		}
		return result;
	}

	/**
	 * Internal memory is a private file storage system for app. File in this
	 * memory will not available for other app or manage application, so we can
	 * use our own folder structure!
	 * 
	 * @param context
	 *            Current application context
	 * @param dir
	 *            Path to the file need to be saved.
	 * @param name
	 *            file name
	 * @param data
	 *            the binary data need to be saved
	 * @return true if save success, otherwise return false
	 */
	public static final boolean saveInternal(Context context, String dir,
			String name, byte[] data) {
		boolean result = false;
		// Null or empty data is never written, and false is returned.
		if (context != null && data != null && data.length >= 1) {
			FileOutputStream out = null;
			try {
				File imgFile = getInternalFile(context, dir, name);
				// FileOutputStream does not create parent folders, so dir must already exist, for
				// example through createFilePath. Otherwise this throws FileNotFoundException and
				// the method returns false.
				out = new FileOutputStream(imgFile);
				out.write(data);
				result = true;
				TelveLiaLog.debug("saveInternal",
						"Write data success to file: " + imgFile.getAbsolutePath());
			} catch (FileNotFoundException fe) {
				TelveLiaLog.errorWithStack("saveInternal",
						"Save internal error", fe);
			} catch (IOException ie) {
				TelveLiaLog.errorWithStack("saveInternal",
						"Save internal error", ie);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						TelveLiaLog.errorWithStack("saveInternal",
								"Error close file output stream: " + name, e);
					}
				}
			}
		}
		return result;
	}

	public static final byte[] readInternal(Context context, String dir,
			String name) {
		byte[] data = null;
		if (context != null) {
			FileInputStream in = null;
			try {
				File file = getInternalFile(context, dir, name);
				if (file.exists()) {
					in = new FileInputStream(file);
					data = new byte[in.available()];
					in.read(data);
					in.close();
					in = null;
				}
			} catch (IOException e) {
				TelveLiaLog.errorWithStack("readInternal", "Error read internal file: "+dir + name, e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						TelveLiaLog.errorWithStack("readInternal", "Error read internal file: "+name, e);
					}
				}
			}
		}
		return data;
	}

	/**
	 * Create a new directory for data saving situation.
	 */
	public static final void createFilePath(Context context, String path) {
		try {
			// The path is relative to the app files directory. mkdirs also creates any missing
			// intermediate folders.
			File filePath = new File(context.getFilesDir(), path);
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
		} catch (Exception e) {
			TelveLiaLog.errorWithStack("createFilePath",
					"Error create internal file path for: ".concat(path), e);
		}
	}

	/**
	 * Get a file in internal memory.
	 * 
	 * @param dir
	 *            directory of the file
	 * @param name
	 *            name of the file
	 * @return a File object pointing to dir/name in the app files directory.
	 */
	public static File getInternalFile(Context context, String dir, String name) {
		// The first Context given fixes filesDir for the whole process. getInternalCacheSize
		// shares this cache.
		if (filesDir == null) {
			filesDir = context.getFilesDir();
		}
		// The path is dir + '/' + name, relative to filesDir. For example, dir "telvelia/images"
		// with name "a.jpg" gives filesDir/telvelia/images/a.jpg. An empty name leaves a trailing
		// slash, which deleteInternalDir uses to point at the directory itself.
		return new File(filesDir, new StringBuffer(dir).append('/').append(name).toString());
	}

	/**
	 * Delete a directory in internal memory.
	 */
	public static final boolean deleteInternalDir(Context context, String dir) {
		boolean result = true;
		String[] cmd = {"rm", "-r", getInternalFile(context, dir, "").toString()};
		Runtime run = Runtime.getRuntime();
		try {
			// exec only starts the process and does not wait for it. true means the command was
			// launched, not that the directory is gone.
			run.exec(cmd);
			TelveLiaLog.info("TelveLia", "Delete telvelia cached directory in internal memory successfully.");
		} catch (IOException e) {
			TelveLiaLog.errorWithStack("TelveLia","Error delete TelveLia cached folder in internal memory!",e);
			result = false;
		}
		return result;
	}
	
	public static final boolean deleteInternalFile(Context context, String dir, String fileName) {
		boolean result = true;
		File file = getInternalFile(context,dir, fileName);
		if (file.exists()) {
			// "rm -r" lets this remove a directory as well as a file. A path that does not exist
			// skips the command and still returns true.
			String[] cmd = {"rm", "-r", file.toString()};
			Runtime run = Runtime.getRuntime();
			try {
				run.exec(cmd);
				TelveLiaLog.info("TelveLia", "Delete telvelia cached directory in internal memory successfully.");
			} catch (IOException e) {
				TelveLiaLog.errorWithStack("TelveLia","Error delete TelveLia cached folder in internal memory!",e);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Calculate the total size in bytes of all files under a directory.
	 */
	private static long directorySize(File path) {
		long size = 0;
		// listFiles gives null for a missing path or a plain file, so those count as 0 bytes.
		File[] fileList = path.listFiles();
		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					size = size + directorySize(fileList[i]);
				} else {
					size = size + fileList[i].length();
				}
				// The pause runs at entries 0, 100, 200 and so on, separately in every directory
				// level. For example, 250 entries in one folder give three 15 ms sleeps.
				if(i%100 == 0) {
					//Sleep each 100 file scanned.
					AppHelper.sleepQuietly(15);
				}
			}
		}
		return size;
	}

	/**
	 * Save data to SDCard
	 */
	public static final boolean saveToSDCard(String dir, String name, byte[] data) {
		boolean result = false;
		// if " mounted" the SD Card can be read and write, if "mounted_ro" SD
		// Card can be only read.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(getSDCardPath(dir,name));
				out.write(data);
				// The stream is cleared after a normal close so the finally block does not close
				// it again.
				out.flush();
				out.close();
				out = null;
				result = true;
				TelveLiaLog.debug("saveToSDCard", "Write data success to SD Card for: "+name);
			} catch (Exception e) {
				TelveLiaLog.errorWithStack("saveToSDCard",
						"Error save data to SD Card: " + name, e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
			}
		} else {
			TelveLiaLog.error("saveToSDCard",
					"SD card not ready, error write file " + name);
		}
		return result;
	}

	/**
	 * Read data from SDCard.
	 */
	public static final byte[] readFromSDCard(String dir, String name) {
		byte[] data = null;

		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;

		// Reading accepts a read-only mount, while saving and deleting require MEDIA_MOUNTED.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Can read and write the media
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// Can only read the media
			mExternalStorageAvailable = true;
		} else {
			mExternalStorageAvailable = false;
		}

		if (mExternalStorageAvailable) {

			File file = new File(getSDCardPath(dir,name));
			if (file.exists()) {
				FileInputStream in = null;
				try {
					in = new FileInputStream(file);
					data = new byte[in.available()];
					in.read(data);
					in.close();
					in = null;
				} catch (IOException e) {
					TelveLiaLog.errorWithStack("readFromSDCard",
							"Error reading file: " + file.getAbsolutePath(), e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception ignore) {
						}
					}
				}
			}else{
				TelveLiaLog.warn("readFromSDCard","File not exits: "+file.getAbsolutePath());
			}
		} else {
			TelveLiaLog.error("readFromSDCard",
					"readFromSDCard: SDCard not ready for read.");
		}
		return data;
	}
	
	public static final byte[] readFromSDCardPath(String path) {
		byte[] data = null;

		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Can read and write the media
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// Can only read the media
			mExternalStorageAvailable = true;
		} else {
			mExternalStorageAvailable = false;
		}

		if (mExternalStorageAvailable) {

			File file = new File(path);
			if (file.exists()) {
				FileInputStream in = null;
				try {
					in = new FileInputStream(file);
					data = new byte[in.available()];
					in.read(data);
					in.close();
					in = null;
				} catch (IOException e) {
					TelveLiaLog.errorWithStack("readFromSDCard",
							"Error reading file: " + file.getAbsolutePath(), e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception ignore) {
						}
					}
				}
			}else{
				TelveLiaLog.warn("readFromSDCard","File not exits: "+file.getAbsolutePath());
			}
		} else {
			TelveLiaLog.error("readFromSDCard",
					"readFromSDCard: SDCard not ready for read.");
		}
		return data;
	}

	/**
	 * Create cached directory in SDCard
	 */
	public static boolean createSDCardDirs(String dir) {
		boolean result = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			try {
				File file = new File(getSDCardPath(dir,""));
				if (!file.exists()) {
					file.mkdirs();
				}
				// This is true whenever the card is mounted and no exception occurs, whether or
				// not mkdirs created anything.
				result = true;

				TelveLiaLog.debug("createSDCardDirs", "Create dirs success for: " + dir);
			} catch (Exception e) {
				TelveLiaLog.errorWithStack("createSDCardDirs",
						"Error create dirs: " + dir, e);
			}
		} else {
			TelveLiaLog.error("createSDCardDirs",
					"SD card not ready, error create dirs " + dir);
		}
		return result;
	}

	/**
	 * Delete a directory in SD card
	 * 
	 * @param dir
	 *            Directory need to be deleted.
	 * @return Return true if the delete command was run.
	 */
	public static boolean deleteSDCardDir(String dir) {
		boolean result = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			String[] cmd = {"rm", "-r",
					getSDCardPath(dir,"")};
			Runtime run = Runtime.getRuntime();
			try {
				run.exec(cmd);
				result = true;
				TelveLiaLog.info("deleteSDCardFile",
						"Delete telvelia cached directory from SDCard successfully.");
			} catch (IOException e) {
				TelveLiaLog.errorWithStack("deleteSDCardFile",
						"Error delete TelveLia cached folder from SD card!", e);
			}
		} else {
			TelveLiaLog.error("deleteSDCardFile",
					"SD card not ready, error create dirs " + dir);
		}
		return result;
	}

	/**
	 * Delete a file in SD card.
	 * 
	 * @param dir
	 *            Directory of the file.
	 * @param fileName
	 *            Name of the file.
	 * @return Return true if delete success or the file does not exist
	 */
	public static boolean deleteSDCardFile(String dir, String fileName) {
		boolean result = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			String path = getSDCardPath(dir,fileName);
			File file = new File(path);
			if (file.exists()) {
				String[] cmd = {"rm", "-r", path};
				Runtime run = Runtime.getRuntime();
				try {
					run.exec(cmd);
					result = true;
					TelveLiaLog
							.info("deleteSDCardFile",
									"Delete telvelia cached directory from SDCard successfully.");
				} catch (IOException e) {
					TelveLiaLog.errorWithStack("deleteSDCardFile",
							"Error delete TelveLia cached folder from SD card!", e);
				}
			} else {
				// A file that is already absent counts as deleted.
				result = true;
			}
		} else {
			TelveLiaLog.error("deleteSDCardFile",
					"SD card not ready, error create dirs " + dir);
		}
		return result;
	}

	private static String sdCardRoot;

	public static String getSDCardPath(String dir, String name) {
		if (sdCardRoot == null) {
			StringBuffer sb = new StringBuffer("");
			sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
			//Make sure the SDCard root path ends with / character.
			if (sb.charAt(sb.length()-1) != '/') {
				sb.append('/');
			}
			sdCardRoot = sb.toString();
		}
		return new StringBuffer(sdCardRoot).append(dir).append('/').append(name).toString();
	}

	/**
	 * Get memory free space
	 */
	public static final long getRootFreeSpace() {
		File path = Environment.getRootDirectory();
		StatFs stat = new StatFs(path.getAbsolutePath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Free space in MB
		return ((availableBlocks * blockSize) / (1024 * 1024));
	}

	/**
	 * Get the size of the Telvelia cache folders in internal memory.
	 * 
	 * @return cache size in MB
	 */
	public static long getInternalCacheSize(Context context) {
		long size = 0;
		try {
			if (filesDir == null) {
				filesDir = context.getFilesDir();
			}
			// Only these three subfolders are counted. A missing one is logged and adds nothing.
			File filePath = new File(filesDir, "telvelia/news");
			size = 0;
			if (filePath.exists()) {
				size = size + directorySize(filePath);
			} else {
				TelveLiaLog.warn(new StringBuffer("File path not exist: ").append(filePath.getAbsolutePath()));
			}

			filePath = new File(filesDir, "telvelia/categories");
			if (filePath.exists()) {
				size = size + directorySize(filePath);
			} else {
				TelveLiaLog.warn(new StringBuffer("Categories path not exist: ").append(filePath.getAbsolutePath()));
			}

			filePath = new File(filesDir, "telvelia/images");
			if (filePath.exists()) {
				size = size + directorySize(filePath);
			} else {
				TelveLiaLog.warn(new StringBuffer("Image path not exist: ").append(filePath.getAbsolutePath()));
			}
		} catch (Exception e) {
			TelveLiaLog.errorWithStack(FileStorage.class.getName(),
					"Error get internal memory in used.", e);
		}
		// Bytes are truncated to whole MB, so under 1 MB reports 0. After an exception, the sum
		// gathered so far is still returned.
		return size / (1024 * 1024);
	}

	/**
	 * Get size of free space in SDCard.
	 * 
	 * @return Return free space in SD card in MegaBytes.
	 */
	public static final int getSDCardFreeSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		long availableBlocks = stat.getAvailableBlocks();
		// getBlockSize is widened to long by the multiplication. Only the MB result is cast to
		// int.
		return (int) ((stat.getBlockSize() * availableBlocks) / (1024 * 1024));
	}

	/**
	 * Calculator the size of telvelia folder in SDCard.
	 * 
	 * @return Telvelia cache size in MB
	 */
	public static long getTelveliaCacheSize() {
		long size = 0;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			StringBuffer sb = new StringBuffer("");
			sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
			sb.append("/Android/data/com.example.newsreader/");
			File filePath = new File(sb.toString());
			// A missing folder gives 0 here, because directorySize treats a null listing as empty.
			size = directorySize(filePath);
		}
		return size / (1024 * 1024);
	}
	
}
