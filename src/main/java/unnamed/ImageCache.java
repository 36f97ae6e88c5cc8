/*
 * Keeps downloaded image bytes in an in-memory table keyed by image id, with a parallel status
 * table and a loading list that a background thread drains. requestImage queues an id; the loader
 * thread calls checkLoadingList each cycle, which sends a single-image or a batched request over
 * one shared SocketBean. Responses come back through feedImages, which stores bytes, sets statuses
 * and queues ids for saveCachedImageQueue to write to file storage. Bitmaps are decoded on demand
 * from the cached bytes, and out-of-memory errors are answered by dropping large images or the
 * whole cache. init must run first because it creates the tables.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

public class ImageCache {
	private static final String logTag = ImageCache.class.getSimpleName();
	
	/**
	 * Set by checkLoadingList to the id being loaded alone, or to thumbFileSuffix when a batch is
	 * sent; feedImages compares it with thumbFileSuffix to mark a batch as loaded.
	 */
	public static String currentImage;
	/**
	 * Built in init as "_" + size + ".jpg"; thumbFileSuffix also serves as the marker id for a
	 * batched request.
	 */
	public static String thumbFileSuffix;
	public static String mediumFileSuffix;
	
	/**
	 * Holds encoded bytes, not decoded bitmaps, so every bitmap getter decodes again.
	 */
	private static Hashtable<String, byte[]> imageBytes;
	// Image status: 11 = loading, 12 = loaded, 13 = error
	private static Hashtable<String, Integer> imageStatus;
	/**
	 * Ids in request order; checkLoadingList drops an id once its status becomes 12 or 13.
	 */
	private static Vector<String> loadingList;
	/**
	 * Shared static reference that every load and cache method reassigns; it holds whichever bytes
	 * were read last.
	 */
	private static byte[] decodeBuffer;
	/**
	 * Ids whose bytes were fed into memory only and still wait to be written to file storage, one
	 * per loader cycle.
	 */
	private static LinkedList<String> saveQueue;
	
	/**
	 * One connection reused for all image requests; every cleanup method closes it and nulls it so
	 * the next loadImage opens a new one.
	 */
	private static SocketBean socketThread;
	private static Thread loaderThread;
	private static boolean running;
	
	/**
	 * Counts decode out-of-memory errors since the last removeAllImages; above 3 the whole cache
	 * is dropped instead of only large images.
	 */
	private static int decodeFailCount = 0;
	private static int maxCacheCount = 250;
	/**
	 * Toggled by pauseLoading and resumeLoading; checkLoadingList returns early while it is false.
	 */
	private static boolean loadingEnabled = true;
	
	// Prepare working images loader thread
	public static void init() {
		// The tables are recreated on every call, so calling init again discards all cached bytes
		// and statuses.
		imageBytes = new Hashtable<String, byte[]>(); 
		imageStatus = new Hashtable<String, Integer>(); 
		loadingList = new Vector<String>();
		thumbFileSuffix = new StringBuffer("_").append(TelveLiaController.thumbImageSize).append(".jpg").toString();
		mediumFileSuffix = new StringBuffer("_").append(TelveLiaController.mediumImageSize).append(".jpg").toString();
		saveQueue = new LinkedList<String>();
		
		// Keeps a second init from starting another loader thread while the first one still runs.
		if (!running || loaderThread == null) {
			running = true;
			loaderThread = new Thread(new Runnable() {
				public void run() {
					// Each cycle handles the loading list only when the controller allows it, then
					// saves at most one queued image; exceptions are logged so the loop survives,
					// and a cycle sleeps about 200 ms when loading, 100 ms otherwise.
					while (running) {
						try {
							if (TelveLiaController.canLoadImages()) {
								ImageCache.checkLoadingList();
								AppHelper.sleepQuietly(100);
							}
							ImageCache.saveCachedImageQueue();
							
						} catch (Exception e) {
							TelveLiaLog.errorWithStack(ImageCache.class.getSimpleName(), "Error check loading image", e);
						}
						AppHelper.sleepQuietly(100);
					}
				}
			});
			loaderThread.start();
		}
	}

	public static void stop() {
		// Clearing the flag ends the loop after its current cycle; dropping the thread reference
		// does not interrupt it.
		running = false;
		if (loaderThread != null) {
			loaderThread = null;
		}
		removeAllImages(true);
	}

	public static void clearLoadingList(boolean fullClean) {
		try {
			if (fullClean && socketThread != null) {
				socketThread.closeSocket();
				socketThread = null;
			}
			
			// Dropping the statuses of queued ids lets requestImage queue them again later.
			for (String imageId : loadingList) {
				imageStatus.remove(imageId);
			}
			loadingList.clear();
			
		} catch (Exception e) {
			TelveLiaLog.errorWithStack(logTag, "Error clear image loading list..", e);
		}
	}
	
	// Remove all large images from memory
	public static void removeLargeImages() {
		try {
			String imageId;
			if (socketThread != null) {
				socketThread.closeSocket();
				socketThread = null;
			}
			
			for (Enumeration<String> keys = imageBytes.keys(); keys.hasMoreElements();) {
				imageId = keys.nextElement();
				if (!isAssetImage(imageId) && !isSmallImage(imageId)) {
					imageBytes.remove(imageId);
					loadingList.removeElement(imageId);
					if (imageStatus.containsKey(imageId)) 
						imageStatus.remove(imageId);
					TelveLiaLog.info(logTag, "Remove image: " + imageId);
				}
			}
			AppHelper.runGc(true);
			TelveLiaLog.warn("Remove all large (no thumb) images done.");
			
		} catch (Exception e) {
			TelveLiaLog.error(logTag, "Remove all cached images error");
		}
	}
	
	// Remove all cached images from memory
	public static void removeAllImages(boolean cleanImageStatus) {
		try {
			decodeFailCount = 0;
			if (socketThread != null) {
				socketThread.closeSocket();
				socketThread = null;
			}
			loadingList.removeAllElements();
			if (cleanImageStatus)
				imageStatus.clear();
			imageBytes.clear();
			
			AppHelper.runGc(true);
			TelveLiaLog.info(logTag, "Remove all cached images done.");

		} catch (Exception e) {
			TelveLiaLog.errorWithStack(logTag, "Remove all cached images error!", e);
			AppHelper.runGc(true);
		}
	}
	
	/**
	 * Request an image. A new image is added to the loading list.
	 * 
	 * @return image status
	 */
	public static int requestImage(String imageId) {
		// A new id is stored as 1 but reported as 11, so callers see "loading" at once; a known id
		// returns its stored value, which may be that 1.
		int status;
		if (imageId == null) {
			status = 13;
		} else {
			Integer imageStatusInt = imageStatus.get(imageId);
			if (imageStatusInt == null) {
				imageStatus.put(imageId, 1);
				loadingList.addElement(imageId);
				status = 11;
			} else {
				TelveLiaLog.debug(logTag, new StringBuffer("Not request image: ").
						append(imageId).append(" status = ").append(imageStatusInt).toString());
				
				status = imageStatusInt.intValue();
			}
		}
		return status;
	}
	
	/**
	 * Get image bitmap from memory (cached).
	 * 
	 * @param imageId
	 * @return Bitmap, or null if the image is not cached
	 */
	public static Bitmap getCachedBitmap(String imageId) {
		Bitmap image;
		// The bytes are decoded on every call; an out-of-memory error here clears the whole cache
		// including statuses.
		if (imageId != null && imageBytes.containsKey(imageId)) {
			try {
				decodeBuffer = imageBytes.get(imageId);
				image = BitmapFactory.decodeByteArray(decodeBuffer, 0, decodeBuffer.length);
				
			} catch (OutOfMemoryError oom) {
				TelveLiaLog.error(logTag, "Out of memory when decode image!");
				removeAllImages(true);
				AppHelper.runGc(true);
				image = null;
			}
		} else {
			image = null;
		}
		return image;
	}

	/**
	 * Load image from memory cache, or from the image file storage if not cached.
	 * 
	 * @param imageId
	 * @param readStorage read the image file storage when the image is not cached
	 * @return Bitmap
	 */
	public static Bitmap loadBitmap(String imageId, boolean readStorage) {
		Bitmap image;
		if (imageId == null) {
			image = null;
			
		} else { 
			// A storage hit is put into the cache with status 12, so the loader thread never
			// requests that id from the server.
			if (imageBytes.containsKey(imageId)) {
				// First check from Java Cache
				decodeBuffer = imageBytes.get(imageId);
			} else {
				if (!readStorage)
					return null;
				
				// Find image bytes from the image file storage
				decodeBuffer = ImageCache.readImageFile(imageId);
				if (decodeBuffer == null) {
					return null;
				} else {
					imageBytes.put(imageId, decodeBuffer);
					imageStatus.put(imageId, 12);
				}
			}
			
			try {
				if (decodeBuffer == null) {
					image = null;
					
				} else {
					image = BitmapFactory.decodeByteArray(decodeBuffer, 0, decodeBuffer.length);
				}
				
			} catch (OutOfMemoryError oom) {
				TelveLiaLog.error(logTag, "Out of memory when decode image");
				image = null;
				// First to third failures call removeLargeImages; the fourth calls
				// removeAllImages(false), which also resets this counter to 0.
				decodeFailCount++;
				if (decodeFailCount > 3)
					removeAllImages(false);
				else
					removeLargeImages();
			}
		}
		return image;
	}
	
	/**
	 * Get images from local storage only (cache, sdcard or internal)
	 * 
	 * @param imageId
	 * @param readStorage read local storage when the image is not cached
	 * @return Bitmap
	 */
	public static Bitmap loadLocalBitmap(String imageId, boolean readStorage) {
		// Same flow as loadBitmap, but storage means DataService keyed by the part after the last
		// '/', which is where feedImages saves asset images.
		Bitmap image;
		if (imageId == null) {
			image = null;
			
		} else { 
			if (imageBytes.containsKey(imageId)) {
				// First check from Java Cache
				decodeBuffer = imageBytes.get(imageId);
				
			} else {
				if (!readStorage)
					return null;
				
				// Get image from sdcard / internal memory
				decodeBuffer = DataService.readData(imageId.substring(imageId.lastIndexOf('/') + 1));
				if (decodeBuffer == null) {
					return null;
				} else {
					imageBytes.put(imageId, decodeBuffer);
					imageStatus.put(imageId, 12);
				}
			}
			
			try {
				if (decodeBuffer == null) {
					image = null;
					
				} else {
					image = BitmapFactory.decodeByteArray(decodeBuffer, 0, decodeBuffer.length);
				}
				
			} catch (OutOfMemoryError oom) {
				TelveLiaLog.error(logTag, "Out of memory when decode image");
				image = null;
				decodeFailCount++;
				if (decodeFailCount > 3)
					removeAllImages(false);
				else
					removeLargeImages();
			}
		}
		return image;
	}
	
	/**
	 * Get image bytes if are not existed in cached before.
	 * 
	 * @param imageId
	 * @return boolean isExisted
	 */
	public static boolean cacheImage(String imageId, boolean fromLocalStorage) {
		// Returns true when the id already has a status or bytes, even a status of 1 or 11 with no
		// bytes yet, or when the read succeeds; false only when nothing was known and the read
		// returned null.
		boolean existed = true;
		if (imageId != null) {
			if (!imageStatus.containsKey(imageId) && !imageBytes.containsKey(imageId)) {
				if (fromLocalStorage)
					decodeBuffer = DataService.readData(imageId.substring(imageId.lastIndexOf('/') + 1));
				else
					decodeBuffer = readImageFile(imageId);
				
				if (decodeBuffer != null) {
					imageBytes.put(imageId, decodeBuffer);
					imageStatus.put(imageId, 12);
				} else
					existed = false;
			}
		}
		return existed;
	}

	public static void pauseLoading() {
		loadingEnabled = false;
	}

	public static void resumeLoading() {
		loadingEnabled = true;
	}

	// Read list of current requested image urls from the loading list and issue a request command to server if not requested before 
	public static boolean checkLoadingList() {
		try {
			if (!loadingEnabled) {
				return false;
			}
			if (socketThread != null && socketThread.getStatus() == 1) {
				return false;
			}
			Vector<String> multipleLoadingImages = null;
			if (loadingList.size() > 0) {
				multipleLoadingImages = new Vector<String>(); 
			}
			
			String imageId;
			Integer imageStatusInt;
			boolean exitWhenFoundThumb = false;
			int i = 0;
			// After a removal i is decremented so the following i++ lands on the element that
			// shifted into the removed slot.
			while (i < loadingList.size()) {
				imageId = loadingList.elementAt(i);
				imageStatusInt = imageStatus.get(imageId);
				
				// Once an entry equal to thumbFileSuffix is met, later status-1 entries are no
				// longer collected for a batch.
				if (!exitWhenFoundThumb && thumbFileSuffix.equals(imageId))
					exitWhenFoundThumb = true;
				
				if (imageStatusInt.intValue() == 13) {
					TelveLiaLog.debug(logTag, new StringBuffer("Remove error image from loading list: ").
							append(imageId).append(" because of IMAGE_ERROR").toString());
					
					loadingList.removeElementAt(i--);
				} else if (imageStatusInt.intValue() == 12) {
					loadingList.removeElementAt(i--);
				} else if (imageStatusInt.intValue() == 11) {
					// image is loading
				} else {
					// not load thumb image if full image exists (move to a cached list array)
					if (!exitWhenFoundThumb && (isAssetImage(imageId) || isSmallImage(imageId)) && multipleLoadingImages.size() < 22) {
						multipleLoadingImages.addElement(imageId);
					}
				}
				i++;
			}
			
			if (loadingList.size() > 0) {
				// A batch is sent only for two or more ids, and their statuses are left for
				// feedImages to set; otherwise the first list entry is sent alone and marked 11 so
				// later cycles skip it.
				if (multipleLoadingImages != null && multipleLoadingImages.size() > 1) {
					currentImage = thumbFileSuffix;
					loadImages(multipleLoadingImages);
				} else {
					currentImage = loadingList.firstElement();
					if (imageStatus.get(currentImage).intValue() != 13) {
						loadImage(currentImage);
						// Set status to image is loading ..
						imageStatus.remove(currentImage);
						imageStatus.put(currentImage, 11);
					}
				}
			} else if (socketThread != null) {
				socketThread.closeSocket();
				socketThread = null;
			}
		} catch (Exception e) {
			TelveLiaLog.errorWithStack(logTag, new StringBuffer("Error loading image: ").append(e.getMessage()).toString(), e);
		}

		return true;
	}
	
	/**
	 * Parses a batched response: byte 1 is the image count, then one 8-byte header per image from
	 * offset 2 holding a 4-byte big-endian start offset, a 1-byte name length and a 3-byte
	 * big-endian content size; the name bytes sit at start and the content right after. Example
	 * header 00 00 00 1A, 05, 00 01 00 gives a 5-byte name at 26 and 256 content bytes at 31.
	 */
	public static int feedImages(byte[] inputBytes, boolean isInternalStorage) {
		int size = 0;
		int start = 0;
		int nameLength = 0;
		String imageRefId = null;
		byte[] imageData = null;
		try {
			int imageNum = inputBytes[1];
			for (int j = 0; j < imageNum; j++) {
	  			// start offset of the image name and content
	  			start = ( ( inputBytes[j*8+2] & 0xFF ) << 24) + // + (0-3)
	  				( ( inputBytes[j*8+2+1] & 0xFF ) << 16) + 
	  				( ( inputBytes[j*8+2+2] & 0xFF ) << 8) + 
	  				( ( inputBytes[j*8+2+3] & 0xFF ) << 0)   ;
	  			
	  			// process image name
	  			nameLength = inputBytes[j*8+2+4];
	  			byte[] nameArray = new byte[nameLength];
	  			System.arraycopy(inputBytes, start, nameArray, 0, nameLength);
	  			imageRefId = new String(nameArray, "UTF-8");

	  			// process image file content
		  		size = ( ( inputBytes[j*8+2+5] & 0xFF ) << 16) +
			  		( ( inputBytes[j*8+2+6] & 0xFF ) << 8) + 
					( ( inputBytes[j*8+2+7] & 0xFF ) << 0)  ;
				
				// A size of 0 or 1 marks the image as failed with status 13.
				if (size > 1) {
			  		imageData = new byte[size];
			  		System.arraycopy(inputBytes, start + nameLength, imageData, 0, size);
			  		
					// In internal mode the bytes stay in memory and, unless asset images, go to
					// saveQueue for a later write; otherwise they are written to file storage at
					// once.
					if (isInternalStorage)
						cacheImageBytes(imageRefId, imageData);
					else
			  			// Save image content to file system
			  			saveImageFile(imageRefId, imageData);
	
					imageStatus.put(imageRefId, 12);
				} else {
					imageStatus.put(imageRefId, 13);
				}
		  		
		  		// Asset images are also stored through DataService under their bare file name,
		  		// which loadLocalBitmap reads back.
		  		if (isAssetImage(imageRefId)) {
		  			if (size > 1)
		  				DataService.saveData(imageRefId.substring(imageRefId.lastIndexOf('/') + 1), imageData);
		  		} else {
					if (isInternalStorage)
						saveQueue.add(imageRefId);
		  		}
			}
			
			// Only the id of the last image in the batch is passed on.
			if (isInternalStorage)
				TelveLiaController.onImagesLoaded(imageRefId);
			
			// Marks the batch marker itself as loaded when the request being answered was a batch.
			if (thumbFileSuffix.equals(currentImage)) {
				imageStatus.put(currentImage, 12);
			}
		} catch (OutOfMemoryError oom) {
			TelveLiaLog.error(logTag, "Out of memory when feed multiple image.");
		} catch (Exception e) {
			TelveLiaLog.errorWithStack(logTag, "Error feed multiple image", e);
		}
		
		// For the last image parsed this is the end offset of its content, e.g. 26 + 5 + 256 =
		// 287; after an error it reflects the values reached so far.
		return size + (nameLength + start);
	}

	// Save the item at the head of the queue to storage
	public static void saveCachedImageQueue() {
		try {
			if (saveQueue != null && !saveQueue.isEmpty()) {
				String imageId = saveQueue.poll();
				byte[] content = imageBytes.get(imageId);
				if (content != null)
					saveImageFile(imageId, content);
			}
		} catch (Exception e) {
			TelveLiaLog.errorWithStack("saveCachedImageQueue", "Error save cached image", e);
			saveQueue.clear();
		}
	}
	
	public static void cacheImageBytes(String imageId, byte[] imageContent) {
		imageBytes.put(imageId, imageContent);
	}

	/**
	 * The stored name is the id between the last '/' and the last '.', e.g.
	 * "/NEWS/abc/123_1_240.jpg" becomes "123_1_240"; readImageFile derives the same name, so the
	 * two round-trip.
	 */
	public static void saveImageFile(String imageId, byte[] imageContent) {
		if (TelveLiaController.usingInternalCache)
			FileStorage.saveInternal(TelveLiaController.appContext, "telvelia/images", 
				imageId.substring(imageId.lastIndexOf('/') + 1, imageId.lastIndexOf('.')), imageContent);
		else
			FileStorage.saveToSDCard("/Android/data/com.example.newsreader/images", 
					imageId.substring(imageId.lastIndexOf('/') + 1, imageId.lastIndexOf('.')), imageContent);
	}
	
	public static byte[] readImageFile(String imageId) {
		if (TelveLiaController.usingInternalCache)
			return FileStorage.readInternal(TelveLiaController.appContext, "telvelia/images", 
				imageId.substring(imageId.lastIndexOf('/') + 1, imageId.lastIndexOf('.')));
		else
			return FileStorage.readFromSDCard("/Android/data/com.example.newsreader/images", 
					imageId.substring(imageId.lastIndexOf('/') + 1, imageId.lastIndexOf('.')));
	}
	
	// Read the size number written before ".jpg" / ".png" at the end of the image id
	private static int getImageSize(String imageId) {
		// Digits are read backwards from before the 4-character extension, 48 being the character
		// '0': "..._240.jpg" gives 0 + 4*10 + 2*100 = 240, while "..._88.jpg" stops at the '_' and
		// gives 88.
		int id, length = imageId.length();
		id = imageId.charAt(length - 5) - 48;
		id += (imageId.charAt(length - 6) - 48) * 10;
		if (imageId.charAt(length - 7) != '_')
			id += (imageId.charAt(length - 7) - 48) * 100;
		return id;
	}
	
	public static boolean isSmallImage(String imageRefId) {
		int imageSize = getImageSize(imageRefId);
		return (imageSize == TelveLiaController.thumbImageSize || imageSize == TelveLiaController.mediumImageSize || 
				(imageSize == TelveLiaController.largeImageSize && TelveLiaController.useLargeImages()));
	}
	
	public static boolean isAssetImage(String imageRefId) {
		// Decided by the second character only, e.g. 'L' for "/LOGOS/..." and 'I' for "/ICO/...",
		// while "/NEWS/..." ids have 'N'.
		char c = imageRefId.charAt(1);
		return (c == 'L' || c == 'I' || c == 'A');
	}

	public static String getLogoPath(String siteId) {
		return new StringBuffer("/LOGOS/").append(siteId.replace('\u0110', 'D')).
			append('_').append(TelveLiaController.logoSize).append("_T.png").toString();
	}

	public static String getIconPath(String siteId) {
		return new StringBuffer("/ICO/").append(siteId.replace('\u0110', 'D')).append(".png").toString();
	}

	public static String getMediumImagePath(String siteId, int articleId) {
		return new StringBuffer("/NEWS/").append(siteId).append("/").append(articleId).
			append("_1_").append(TelveLiaController.mediumImageSize).append(".jpg").toString(); 
	}

	public static String getLargeImagePath(String siteId, int articleId) {
		return new StringBuffer("/NEWS/").append(siteId).append("/").append(articleId).
			append("_1_").append(TelveLiaController.largeImageSize).append(".jpg").toString(); 
	}

	public static String getThumbImagePath(String siteId, int articleId, int imageNumber) {
		return new StringBuffer("/NEWS/").append(siteId).append("/").append(articleId).
			append('_').append(imageNumber).append('_').append(TelveLiaController.thumbImageSize).append(".jpg").toString(); 
	}

	public static String getImagePath(String siteId, int articleId, int imageNumber) {
		// Lite mode uses 240, or 176 when the default size is already 240; full mode always uses
		// the default size.
		int size = 240;
		String imageRef;
		if (TelveLiaController.isLiteMode()) {
			if (TelveLiaController.defaultImageSize == 240) {
				size = 176;
			}
			imageRef = new StringBuffer("/NEWS/").append(siteId).append("/").append(articleId).append('_').
				append(imageNumber).append('_').append(size).append(".jpg").toString();
			
		} else {
			imageRef = new StringBuffer("/NEWS/").append(siteId).append("/").append(articleId).append('_').
				append(imageNumber).append('_').append(TelveLiaController.defaultImageSize).append(".jpg").toString();
		}
		return imageRef;
	}

	public static String getHalfScreenImagePath(String siteId, int articleId, int imageNumber) {
		// Half the screen width is rounded up to 176, 240, 360 or 460: width 480 gives 240, width
		// 600 gives 360; half-widths up to 128 use 128 and those above 460 fall back to 176.
		int size = TelveLiaController.screenWidth / 2;
		if (size > 128) {
			if (size <= 176) {
				size = 176;
				
			} else if (size <= 240) {
				size = 240;
			} else if (size <= 360) {
				size = 360;
			} else if (size <= 460) {
				size = 460;
			} else {
				size = 176;
			}
		} else
			size = 128;
		
		return new StringBuffer("/NEWS/").append(siteId).append("/").append(articleId).
			append('_').append(imageNumber).append('_').append(size).append(".jpg").toString(); 
	}

	public static String getFullImagePath(String siteId, int articleId, int imageSize) {
		// A size wider than the screen is snapped up by screen width, e.g. screen 340 and size 480
		// give "_1_360.jpg"; screens of 460 or more and sizes that fit use the unsized "_1.jpg"
		// id.
		if (imageSize > TelveLiaController.screenWidth) {
			if (TelveLiaController.screenWidth < 320)
				imageSize = 320;
			else if (TelveLiaController.screenWidth < 360)
				imageSize = 360;
			else if (TelveLiaController.screenWidth < 460)
				imageSize = 460;
			else
				return new StringBuffer("/NEWS/").append(siteId).append("/").append(articleId).append("_1.jpg").toString();
			return new StringBuffer("/NEWS/").append(siteId).append("/").append(articleId).append("_1_").append(imageSize).append(".jpg").toString();
		} else {
			return new StringBuffer("/NEWS/").append(siteId).append("/").append(articleId).append("_1.jpg").toString();
		}
	}

	/**
	 * Screen 300 and size 400 give 320; a size that fits is converted from dp to px on screens
	 * denser than the default and capped at the screen width.
	 */
	public static int scaleImageSize(int defaultSize) {
		if (defaultSize > TelveLiaController.screenWidth) {
			if (TelveLiaController.screenWidth < 320)
				defaultSize = 320;
			else if (TelveLiaController.screenWidth < 360)
				defaultSize = 360;
			else if (TelveLiaController.screenWidth < 460)
				defaultSize = 460;
			else
				return defaultSize;
		} else if (TelveLiaController.screenDensity > DisplayMetrics.DENSITY_DEFAULT) {
			defaultSize = AppHelper.dpToPx(defaultSize);
			if (defaultSize > TelveLiaController.screenWidth)
				defaultSize = TelveLiaController.screenWidth;
		}
		return defaultSize;
	}
	
	// Load current image to buffer
	private static void loadImage(String imageRefId) {
		TelveLiaLog.debug(logTag, "Start load image. ImageRefId = ".concat(imageRefId));
		
		if (socketThread == null) {
			TelveLiaLog.debug(logTag, "Init image socket connection...");

			socketThread = new SocketBean(TelveLiaController.thirdServerHost, TelveLiaController.thirdServerPort, TelveLiaController.serverTimeout, buildImageRequest(imageRefId));
			socketThread.start();
		} else {
			TelveLiaLog.info(logTag, "Reuse image socket connection...");
			socketThread.setRequest(buildImageRequest(imageRefId));
		}
	}
	
	// Load multiple images 
	public static void loadImages(Vector<String> requestImages) {
		TelveLiaLog.debug(logTag, "Start load multiple image..");
		if (socketThread == null) {
			TelveLiaLog.debug(logTag, "Init image socket connection to load multiple image...");
			socketThread = new SocketBean(TelveLiaController.thirdServerHost, TelveLiaController.thirdServerPort, TelveLiaController.serverTimeout, buildImagesRequest(requestImages));
			socketThread.start();
		} else {
			TelveLiaLog.info(logTag, "Reuse image socket connection to load multiple image...");
			socketThread.setRequest( buildImagesRequest(requestImages));
		}		
	}
	
	public static byte[] buildImageRequest(String imageRefId) {
		StringBuffer imageName = new StringBuffer(imageRefId);
		// Ids without a .jpg or .png extension get "_" + default size + ".jpg" appended.
		if (imageRefId.indexOf(".jpg") == -1 && imageRefId.indexOf(".png") == -1)
			imageName.append("_").append(TelveLiaController.defaultImageSize).append(".jpg");
		
		StringBuffer bw = new StringBuffer("");
		bw.append("<img src=\"android\" dest=\"vnt\">");
		bw.append(XmlUtils.toXmlElement("ch", TelveLiaController.channel));
		bw.append(XmlUtils.toXmlElement("id", ServerSession.userId));
		bw.append(XmlUtils.toXmlElement("c", ServerSession.msisdn));
		bw.append(XmlUtils.toXmlElement("il", imageName.toString()));
		bw.append("</img>");
		
		Log.d("DCM", bw.toString());
		
		return toUtf8Bytes(bw);
	}

	public static byte[] buildImagesRequest(Vector<String> requestImages) {
		StringBuffer bw = new StringBuffer("");
		bw.append("<imgs src=\"android\" dest=\"vnt\">");
		bw.append(XmlUtils.toXmlElement("ch", TelveLiaController.channel));
		bw.append(XmlUtils.toXmlElement("id", ServerSession.userId));
		bw.append(XmlUtils.toXmlElement("c", ServerSession.msisdn));
		for (int i = 0; i < requestImages.size(); i++)
			bw.append(XmlUtils.toXmlElement("il", requestImages.elementAt(i)));
		bw.append("</imgs>");
		
		return toUtf8Bytes(bw);
	}

	/**
	 * Falls back to the platform default charset if UTF-8 is reported unsupported.
	 */
	private static byte[] toUtf8Bytes(StringBuffer bw) {
		byte[] rs;
		try {
			rs = bw.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			rs = bw.toString().getBytes();
		}
		return rs;
	}
	
	public static String getImageUrl(String imageId) {
		// s is just past the last '/', e the first '_' after it. Ids with no '/' or under 6
		// characters before that '_' are appended as is; otherwise "/NEWS/abc/12345678_1_240.jpg"
		// is placed under the NEWS base as 12/34/56/12345678_1_240.jpg, taking two digit pairs
		// from the six characters before the '_'.
		int s = imageId.lastIndexOf('/') + 1;
		int e = imageId.indexOf('_', s);
		
		if (s <= 0 || e < s + 6)
			return new StringBuffer("http://images.newsapp.example/newsapp/images/NEWS").
				append('/').append(imageId).toString();
		else
			return new StringBuffer("http://images.newsapp.example/newsapp/images/NEWS").
				append('/').append(imageId.substring(s, e - 6)).
				append('/').append(imageId.substring(e - 6, e - 4)).
				append('/').append(imageId.substring(e - 4, e - 2)).
				append('/').append(imageId.substring(s)).toString();
	}
	
}
