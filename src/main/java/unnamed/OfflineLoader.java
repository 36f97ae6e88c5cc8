/*
 * A SocketBean thread that downloads content for offline reading. run builds one task per
 * download-box site, weighted by its position, then loadSite fetches that site's item pages, saves
 * them through DataService and requests images not yet in file storage over the same connection.
 * Requests go through the inherited request field and are read back from response after each
 * sendRequest. progressDone and progressTotal drive getProgress, and cancelLoading sets finished
 * so run stops before the next site.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class OfflineLoader extends SocketBean {
	private String title;
	private int progressTotal;
	private int progressDone;
	
	private Vector<String> thumbUrls;
	private Vector<String> imageUrls;
	
	public OfflineLoader(String server, int port, int timeout) {
		super(server, port, timeout, null);
		
		setName("OfflineLoadingThread");
		title = "Download Box";
		progressDone = 0;
		// Starting at 1 keeps getProgress from dividing by zero even when no site is configured.
		progressTotal = 1;

		thumbUrls = new Vector<String>();
		imageUrls = new Vector<String>();

		TelveLiaLog.info(getName(), "Initialize offline loading done.");
	}
	
	@Override
	public void run() {
		running = true;
		finished = false;
		SiteInfo site;
		LoadTask task;
		List<LoadTask> downloadList = new ArrayList<LoadTask>();
		// Non-positive or unknown site ids are skipped; the first downloadBoxCount slots get
		// weight 99, the next as many 66, the rest 33, each adding its page count to
		// progressTotal.
		for (int i = 0; i < SiteData.downloadBoxSites.length; i++) {
			if (SiteData.downloadBoxSites[i] <= 0) {
				continue;
			}
			
			site = SiteData.findSiteById(SiteData.downloadBoxSites[i]);
			if (site == null) {
				continue;
			}
			if (i < SiteData.downloadBoxCount) {
				task = new LoadTask(site, 0, 99);
				downloadList.add(task);
				
				// Load 9 pages
				progressTotal += 9;
				
			} else if (i < SiteData.downloadBoxCount * 2){
				task = new LoadTask(site, 0, 66);
				downloadList.add(task);
				progressTotal += 6;
				
			} else {
				task = new LoadTask(site, 0, 33);
				downloadList.add(task);
				progressTotal += 3;
			}
		}
		
		TelveLiaLog.info(getName(), "OfflineLoading thread starting.. total request = " + progressTotal);
		
		for (int i = 0; i < downloadList.size(); i++) {
			// Cancellation is checked only between sites, so the current site always finishes
			// first.
			if (isFinished()) {
				break;
			}
			
			task = downloadList.get(i);
			title = task.getSite().getTitle();
			loadSite(task.getSite(), task.getOffset(), task.getWeight());
			
			AppHelper.sleepQuietly(15);
		}
		downloadList.clear();
		
		// After the last site the connection streams are closed and the inherited state reset, so
		// the thread ends idle.
		closeStreams();
		
		response = null;
		status = 0;
		progress = 0;
		TelveLiaLog.info(getName(), "Socket is out of loop!");
		running = false;
		finished = true;
	}
	
	private void loadSite(SiteInfo site, int offset, int weight) {
		try {
			int endList = 0;
			TelveLiaLog.info(getName(), new StringBuffer("Start load offline site: ").
				append(site.getTextId()).append(" total progress = ").append(getProgress()).toString());
			
			// endList steps by 11 from 0 while below the weight: 99 gives 9 pages, 66 gives 6, 33
			// gives 3, matching run's progress totals; each page adds 10+20+10+20+40 = 100 to
			// progressDone.
			while (endList < weight) {
				progressDone += 10;
				thumbUrls.clear();
				imageUrls.clear();
				request = DataService.buildContentRequest(13, site.id, 0, offset, "0", endList, "");
				sendRequest();

				progressDone += 20;
				// A missing page ends this site's loop without touching later pages.
				if (response == null) {
					TelveLiaLog.error(getName(), "Response null data.");
					break;
				} else {
					TelveLiaLog.debug(getName(), new StringBuffer("Get data response. Size = ").append(response.length).toString());
					DataService.saveCategoryItem(site.id, offset, endList, response);

					progressDone += 10;
					parseImages(site.id, site.getTextId(), XmlUtils.decodeXml(response), thumbUrls, imageUrls);
					
					TelveLiaLog.debug(getName(), 
						new StringBuffer("Number of image thumb: ").append(thumbUrls.size()).append(", imageList: ").append(imageUrls.size()).toString());
					
					// Lite mode skips the medium-size batch; full mode requests it in one batch,
					// then each full image separately.
					if (!TelveLiaController.isLiteMode()) {
						// Load thumbs first
						request = ImageCache.buildImagesRequest(thumbUrls);
						sendRequest();
					}
					
					progressDone += 20;
					for (Iterator<String> imagesIterator = imageUrls.iterator(); imagesIterator.hasNext();) {
						request = ImageCache.buildImageRequest(imagesIterator.next());
						sendRequest();
					}
					progressDone += 40;
					response = null;
				}
				endList += 11;
			}
			TelveLiaLog.info(getName(), new StringBuffer("Load offline done for site: ").append(site.getName()));
			AppHelper.runGc(true);

		} catch (Exception e) {
			TelveLiaLog.error(getName(), new StringBuffer("Load offline error for site: ").append(site.getName()).toString());
		}
	}

	/**
	 * Integer division gives roughly a percentage: one 9-page site fully loaded is 900 / 10 = 90.
	 */
	public int getProgress() {
		return progressDone / progressTotal;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void cancelLoading() {
		running = false;
		finished = true;
	}
	
	public boolean isLoading() {
		return running;
	}
	
	// Send request
	private void sendRequest() {
		try {
			try {
				lastConnectTime = System.currentTimeMillis();
				if (!isConnected()) {
					reconnect();
				}
				
				sendPacket(request);
				
			} catch (IOException ioe) {	
				TelveLiaLog.info(getName(), "Error write requestXML. Reconnect and retry..");
				reconnect();
				sendPacket(request);
			}

			readResponse(false);

		} catch(Exception e) {
			TelveLiaLog.errorWithStack(getName(), "Error write-read data", e);
		}
	}
	
	// Parse image ids from item list data 
	private void parseImages(int categoryId, String siteTextId, String result, Vector<String> thumbList, Vector<String> imageList) {
		List<String> nodes = XmlParser.findAllElements(result, "n");

		int articleId;
		String imageRef;
		int imageCount;
		String currentSite = siteTextId;
		for (Iterator<String> iter = nodes.iterator(); iter.hasNext();) {
			String node = iter.next();
			
			articleId = XmlParser.findIntTagValue(node, "ni");
			imageCount = XmlParser.findIntTagValue(node, "img");
			if (articleId <= 0 || imageCount <= 0) {
				continue;
			}
			
			// for categories outside 11..89 the site of each item is read from its parent id
			if (categoryId < 11 || categoryId > 89)
				currentSite = SiteData.getSiteName(XmlParser.findIntTagValue(node, "pi"));
			imageRef = ImageCache.getImagePath(currentSite, articleId, 1);
			if (ImageCache.cacheImage(imageRef, false)) {
				continue;
			}
			if (TelveLiaController.isLiteMode()) {
				imageList.add(imageRef);
				continue;
			}
			
			thumbList.add(ImageCache.getMediumImagePath(currentSite, articleId));
			for (int i = 1; i <= imageCount && i <= 3; i++) {
				if (i == 1)
					imageList.add(imageRef);
				else
					imageList.add(ImageCache.getImagePath(currentSite, articleId, i));
			}
		}
		nodes.clear();
	}
	
	class LoadTask {
		SiteInfo site;
		int offset;
		int weight;
		
		public LoadTask(SiteInfo site, int offset, int weight) {
			this.site = site;
			this.offset = offset;
			this.weight = weight;
		}
		
		public SiteInfo getSite() {
			return site;
		}
		public int getOffset() {
			return offset;
		}
		public int getWeight() {
			return weight;
		}
	}
}
