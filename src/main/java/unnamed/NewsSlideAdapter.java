/*
 * Feeds a ViewPager with news pages built from a list of NewsItem objects, showing one item per
 * page or, on larger screens, two paired items. buildPageSlots turns the item list into the slides
 * table of page-to-item indices and preloads each item's images as it goes; getCount and
 * instantiateItem then read that table. For a single item, createItemView compares the image size
 * with the screen and picks a full, overlap, top, four-image or small layout, while bindTwinNews
 * fills each half of a paired page and the small layout. Each builder takes images from ImageCache
 * or requests them, and stamps its view with the newsId as id and a layout code as tag so
 * updateImageLayout can later find it and set the downloaded bitmap. Click listeners pass the
 * chosen item index to other screens through SiteData.itemPosition.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.telvelia.R;
import mobi.telvelia.ui.view.TelveLiaActivity;
import mobi.telvelia.ui.view.SiteImageSlideShow;
import mobi.telvelia.ui.view.SiteNewsDetails;
import mobi.telvelia.youtube.YoutubePlayerActivity;

public class NewsSlideAdapter extends PagerAdapter {
	private LayoutInflater inflater;
	/**
	 * Starts as the number of items; after buildPageSlots it holds the number of pages, which is
	 * at most the item count, and getCount returns it.
	 */
	private int slidesCount;
	/**
	 * One row per page: index 0 is the left or only item's index in items, and index 1 is the
	 * right item's index or 0 for a single-item page. A partner index is always greater than the
	 * left index, so it is never 0, and 0 can mark no partner. The array is sized by the item
	 * count, so rows past slidesCount stay zero and are never read by getCount-driven pages.
	 */
	private int[][] slides;
	/**
	 * Pixel sizes read once in the constructor; topbarHeight is subtracted twice in the layouts to
	 * get the height between the top and bottom bars.
	 */
	private int screenWidth, screenHeight, topbarHeight, titleTopPadding, titlePadding;
	/**
	 * The adapter's own list; the indices stored in slides point into it.
	 */
	private ArrayList<NewsItem> items;
	private Context context;
	
	private static final String TAG = NewsSlideAdapter.class.getSimpleName();
	
	public NewsSlideAdapter(Context context, ArrayList<NewsItem> items) {
		this.context = context;
		this.slidesCount = items.size();
		// Copies the entries so later changes to the caller's list do not shift the indices stored
		// in slides.
		this.items = new ArrayList<NewsItem>(this.slidesCount);
		for (NewsItem item : items) {
			this.items.add(item);
		}
		
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		screenWidth = TelveLiaController.screenWidth;
		// The offset is added to the controller's height, and every layout height below is based
		// on this sum.
		screenHeight = TelveLiaController.screenHeight + TelveLiaController.screenHeightOffset;
		this.topbarHeight = context.getResources().getDimensionPixelSize(R.dimen.topbar_min_height);
		this.titleTopPadding = context.getResources().getDimensionPixelSize(R.dimen.title_padding_top);
		this.titlePadding = context.getResources().getDimensionPixelSize(R.dimen.title_padding);
		// Must run after items and the pixel sizes are set, because pairing compares image widths
		// with screenWidth and preloading reads every item.
		this.buildPageSlots();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so identity comparison
		// is enough.
		return view == object;
	}

	/**
	 * The key object is the page view added in instantiateItem, so it is removed from the pager
	 * directly.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
	
	@Override
	public int getCount() {
		// Counts pages, not items: after pairing this can be smaller than the list size.
		return slidesCount;
	}

	/**
	 * Builds the page for one row of slides, adds it to the pager and returns it as its key. A
	 * nonzero right index selects the twin layout; otherwise the single item goes through
	 * createItemView.
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		View view = null;
		// With no items there are no rows, so nothing is built and null is returned without adding
		// a view.
		if (slides.length < 1) {
			view = null;
		}
		else if (slides[position][1] > 0) {
			NewsItem leftItem = items.get(slides[position][0]);
			NewsItem rightItem = items.get(slides[position][1]);
			
			view = inflater.inflate(R.layout.news_slide_item_news_twin, null);
			// Each half gets half the screen minus a bar and the title paddings; for example
			// 1920/2 - 112 - 24 - 16 = 808 px.
			int slotHeight = screenHeight/2 - topbarHeight - titleTopPadding - titlePadding;
			
			View leftView = view.findViewById(R.id.firstNews); 
			// The listener carries the item index, which becomes SiteData.itemPosition when the
			// half is tapped.
			leftView.setOnClickListener(new NewsClickListener(slides[position][0]));
			bindTwinNews(leftView, screenWidth, slotHeight, leftItem);
			bindVideoButton(slides[position][0], leftItem, leftView);
			
			View rightView = view.findViewById(R.id.secondNews);
			rightView.setOnClickListener(new NewsClickListener(slides[position][1]));
			bindTwinNews(rightView, screenWidth, slotHeight, rightItem);
			bindVideoButton(slides[position][1], rightItem, rightView);
			
			// The twin page has one favorite button; it is bound to the right item's index and
			// shown as selected from the right item's favorite state.
			ImageView favIcon = (ImageView) view.findViewById(R.id.fb_button);
			favIcon.setImageResource(R.drawable.sl_star_dark);
			favIcon.setOnClickListener(new TelveLiaActivity.FavoriteClickListener(slides[position][1]));
				
			if (SiteData.isFavorite(rightItem.siteId, rightItem.newsId)) {
				favIcon.setSelected(true);
			}
			
			// isTwin is true, so bindSiteInfo fills only the site icon and domain; titles and
			// dates of both halves were set by bindTwinNews, and the page-level date shows the
			// left item's date.
			bindSiteInfo(view, leftItem, true);
			TextView dateTextView = (TextView) view.findViewById(R.id.swipeNewsDateContainer).findViewById(R.id.newsSwipeDate);
			dateTextView.setText(leftItem.date);
			((ViewPager) container).addView(view);
		}
		else {
			NewsItem item = items.get(slides[position][0]);
			view = createItemView(item);
			
			//if item has more than 3 images
			if (item.imageCount > 3 && view.findViewById(R.id.swipeNewsImageSlideShow) != null) {
				View slideShow = view.findViewById(R.id.swipeNewsImageSlideShow);
				slideShow.setVisibility(View.VISIBLE);
				slideShow.setOnClickListener(new ImageClickListener(slides[position][0]));
			}
			// The whole page opens the details screen; the slideshow and video views get their own
			// listeners, so taps on them are handled there instead.
			view.setOnClickListener(new NewsClickListener(slides[position][0]));
			bindVideoButton(slides[position][0], item, view);
			// Single pages use this class's FavoriteClickListener, bound to the item index.
			view.findViewById(R.id.fb_button).setOnClickListener(new FavoriteClickListener(slides[position][0]));
			((ViewPager) container).addView(view);
		}
		return view;
	}
	
	/**
	 * Replaces the items and rebuilds the page table; a null or empty list is ignored and the
	 * current pages stay. The entries are copied, as in the constructor.
	 */
	public void setItems(ArrayList<NewsItem> items){
		if (items != null && items.size() != 0) {
			if (this.items == null) {
				this.items = new ArrayList<NewsItem>(items.size());
			}
			else {
				this.items.clear();
			}
			this.slidesCount = items.size();
			for (NewsItem item: items) {
				this.items.add(item);
			}
			this.buildPageSlots();
		}
	}
	
	/**
	 * Sets a downloaded bitmap into the page that shows it. The newsId is parsed from the text
	 * between the last '/' and the first '_' of the path (a path ending in "/4711_a.jpg" gives
	 * 4711) and must match the id set by a layout builder; a non-numeric part throws
	 * NumberFormatException. If no view with that id is in the pager, it logs and returns.
	 */
	public void updateImageLayout(ViewPager pager, String imagePath) {
		TelveLiaLog.info(this.getClass().getSimpleName(), "Start update image layout for: " + imagePath);
		View view = pager.findViewById(Integer.parseInt(imagePath.substring(imagePath.lastIndexOf('/') + 1, imagePath.indexOf('_'))));
		
		if (view == null) {
			TelveLiaLog.error(getClass().getSimpleName(), "Not found slide view for update image.");
			return;
		}
		
		// The tag is the layout code set by the builder: 1 full, 2 overlap, 3 top, 4 a news half
		// from bindTwinNews, 7 four images.
		Integer imageLayout = (Integer) view.getTag();
		switch (imageLayout) {
			case 1:	//full image
				ImageView fullImageView = (ImageView) view.findViewById(R.id.swipeNewsFullScreenImage);
				fullImageView.setImageBitmap(ImageCache.getCachedBitmap(imagePath));
				TelveLiaLog.debug(getClass().getSimpleName(), "Update image for full image layout: " + imagePath);
				break;
			case 2:	//overlap image
				ImageView overlapImageView = (ImageView) view.findViewById(R.id.swipeNewsOverlapScreenImage);
				overlapImageView.setImageBitmap(ImageCache.getCachedBitmap(imagePath));
				TelveLiaLog.debug(getClass().getSimpleName(), "Update image for overlap image layout: " + imagePath);
				break;
			case 3: //top image
				ImageView topImageView = (ImageView) view.findViewById(R.id.swipeNewsTopScreenImage);
				topImageView.setImageBitmap(ImageCache.getCachedBitmap(imagePath));
				TelveLiaLog.debug(getClass().getSimpleName(), "Update image for top image layout: " + imagePath);
				break;
			case 4:	//small image
				// Code 4 is set by bindTwinNews on each news half of twin and small pages, so the
				// lookup lands on the half whose id matches and fills its small image.
				ImageView smallImageView = (ImageView) view.findViewById(R.id.swipeNewsSmallScreenImage);
				smallImageView.setImageBitmap(ImageCache.getCachedBitmap(imagePath));
				TelveLiaLog.debug(getClass().getSimpleName(), "Update small for full image layout: " + imagePath);
				break;
			case 5:	//two images
				// Multi-image codes reload every cell from the path stored in that cell's own tag,
				// not from imagePath, because one page holds several images and any of them may
				// have arrived.
				ImageView twoTopImageView = (ImageView) view.findViewById(R.id.swipeNewsImageTop);
				twoTopImageView.setImageBitmap(ImageCache.getCachedBitmap((String) twoTopImageView.getTag()));
				ImageView twoBottomView = (ImageView) view.findViewById(R.id.swipeNewsImageBottom);
				twoBottomView.setImageBitmap(ImageCache.getCachedBitmap((String) twoBottomView.getTag()));
				break;
			case 6:	//three images
				ImageView threeTopImageView = (ImageView) view.findViewById(R.id.swipeNewsImageTop);
				threeTopImageView.setImageBitmap(ImageCache.getCachedBitmap((String) threeTopImageView.getTag()));
				
				ImageView threeBottomLeftImageView = (ImageView) view.findViewById(R.id.swipeNewsImageBottomLeft);
				threeBottomLeftImageView.setImageBitmap(ImageCache.getCachedBitmap((String) threeBottomLeftImageView.getTag()));
				
				ImageView threeBottomRightImageView = (ImageView) view.findViewById(R.id.swipeNewsImageBottomRight);
				threeBottomRightImageView.setImageBitmap(ImageCache.getCachedBitmap((String) threeBottomRightImageView.getTag()));
				TelveLiaLog.debug(getClass().getSimpleName(), "Update three for large image layout: " + imagePath);
				break;
			case 7:	//four images
				ImageView fourTopLeftImageView = (ImageView) view.findViewById(R.id.swipeNewsImageTopLeft);
				fourTopLeftImageView.setImageBitmap(ImageCache.getCachedBitmap((String) fourTopLeftImageView.getTag()));
				
				ImageView fourTopRightImageView = (ImageView) view.findViewById(R.id.swipeNewsImageTopRight);
				fourTopRightImageView.setImageBitmap(ImageCache.getCachedBitmap((String) fourTopRightImageView.getTag()));
				
				ImageView fourBottomLeftImageView = (ImageView) view.findViewById(R.id.swipeNewsImageBottomLeft);
				fourBottomLeftImageView.setImageBitmap(ImageCache.getCachedBitmap((String) fourBottomLeftImageView.getTag()));

				ImageView fourBottomRightImageView = (ImageView) view.findViewById(R.id.swipeNewsImageBottomRight);
				fourBottomRightImageView.setImageBitmap(ImageCache.getCachedBitmap((String) fourBottomRightImageView.getTag()));
				TelveLiaLog.debug(getClass().getSimpleName(), "Update fourth for small image layout: " + imagePath);
				break;
			// Code 8 is accepted and leaves the page unchanged.
			case 8:
				break;
			default:
				TelveLiaLog.error(getClass().getSimpleName(), new StringBuffer("Not found LAYOUT of slide view for update image, layout type = ")
						.append(imageLayout).toString());
			
		}
	}
	
	/**
	 * Starts fetching images by the same scaled-width test createItemView uses: the full-size
	 * image when the scaled width reaches 70% of the screen, the four half-screen images when
	 * there are at least four, otherwise the first image. cacheImage(url, false) is tried first,
	 * and requestImage runs only when it returns false. Items with no images fetch nothing.
	 */
	private void preloadImages(NewsItem item) {
		//pre-fetch news images
		if (item.imageCount >= 1) {
			int width = item.imageWidth();
			// On a 1080 px screen the threshold is 1080*70/100 = 756 px; multiplying before
			// dividing keeps integer precision.
			if (ImageCache.scaleImageSize(width) >= screenWidth * 70/100) {
				String url = ImageCache.getFullImagePath(SiteData.getSiteName(item.siteId), item.newsId, width);
				if (!ImageCache.cacheImage(url, false)) {
					ImageCache.requestImage(url);
				}
			}
			else if (item.imageCount>= 4) {
				for (int i = 1; i <= 4; i++) {
					String url = ImageCache.getHalfScreenImagePath(SiteData.getSiteName(item.siteId), item.newsId, i);
					if (!ImageCache.cacheImage(url, false)) {
						ImageCache.requestImage(url);
					}
				}
			}
			else {
				String url = ImageCache.getImagePath(SiteData.getSiteName(item.siteId), item.newsId, 1);
				if (!ImageCache.cacheImage(url, false)) {
					ImageCache.requestImage(url);
				}
			}
		}
	}
	
	/**
	 * Picks the single-item layout by image size. A zero source width throws ArithmeticException
	 * in the divisions below.
	 */
	private View createItemView(NewsItem item) {
		View view = null;
		if (item.imageCount < 1) {
			view = createSmallImageLayout(item, 0, 0);
		} 
		else {
			//count of item images
			int count = item.imageCount;
			
			//Width and Height of MAX image
			int sourceImageWidth = item.imageWidth();
			int sourceImageHeight = item.imageHeight();
	
			// Height of the image when stretched to the screen width; a 1000x500 source on a 1080
			// px screen gives 1080*500/1000 = 540.
			int imageResH = (screenWidth * sourceImageHeight)/sourceImageWidth;
			
			int zoomImageWidth = ImageCache.scaleImageSize(sourceImageWidth);
			// Scaled height keeping the aspect ratio; a 1000x500 source scaled to width 900 gives
			// 500*900/1000 = 450.
			int zoomImageHeight = sourceImageHeight * zoomImageWidth / sourceImageWidth;
			
			TelveLiaLog.debug(getClass().getSimpleName(), new StringBuffer("Max imageW = ").append(sourceImageWidth)
					.append(", zoomImageWidth = ").append(zoomImageWidth)
					.append(", zoomImageHeight = ").append(zoomImageHeight).toString());
			
				// The full layout is used unless the scaled height is under 80% of the screen and
				// either the stretched height fits between the bars or the scaled width is under
				// 70% of the screen. On 1080x1920 with 112 px bars, 450 < 1536 and 540 < 1696, so
				// the 900x450 example is not full.
				if (zoomImageHeight < screenHeight * 80 / 100
						&& (imageResH < (screenHeight - topbarHeight * 2) || zoomImageWidth < (screenWidth * 70 / 100))) {
	
					// Continuing the example, 900 >= 756 and 540 < 1187 (70% of 1696), so the top
					// layout is chosen; a 1000x1200 source scaled to 900x1080 has a stretched
					// height of 1296 >= 1187 and gets the overlap layout.
					if (zoomImageWidth >= (screenWidth * 70 / 100)) {
						//top image
						if (imageResH >= ((screenHeight - topbarHeight * 2) * 70 / 100)) {
							view = createOverlapImageLayout(item, zoomImageWidth, zoomImageHeight, sourceImageWidth);
						}
						else {
							view = createTopImageLayout(item, zoomImageWidth, zoomImageHeight, sourceImageWidth);
						}
					}
					else if (count >= 4) {
						//four image
						view = createFourImagesLayout(item, zoomImageWidth, zoomImageHeight, sourceImageWidth);
					}
					else {
						//small image
						view = createSmallImageLayout(item, zoomImageWidth, zoomImageHeight);
					}
				}
				else {
					//full image
					view = createFullImageLayout(item, zoomImageWidth, zoomImageHeight, sourceImageWidth);
				}
			}
		return view;
	}
	
	/**
	 * Tag 1 and the newsId id let updateImageLayout find this page and its
	 * swipeNewsFullScreenImage. The image view is forced to the whole screen size, and the title
	 * padding adds titlePadding at the bottom.
	 */
	private View createFullImageLayout(NewsItem item, int zoomW, int zoomH, int sourceIW) {
		TelveLiaLog.debug(getClass().getSimpleName(), new StringBuffer("Get full image screen layout for: ").append(item.title).toString());
		View view = inflater.inflate(R.layout.news_slide_item_image_full, null);
		view.setId(item.newsId);
		view.setTag(Integer.valueOf(1));
		bindSiteInfo(view, item, false);
		view.findViewById(R.id.newsSwipeTitle).setPadding(titleTopPadding, titleTopPadding, titleTopPadding, titleTopPadding + titlePadding);
								
		String url = ImageCache.getFullImagePath(SiteData.getSiteName(item.siteId), item.newsId, sourceIW);
		ImageView fullImage = (ImageView) view.findViewById(R.id.swipeNewsFullScreenImage);
		fullImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight));
		
		// A cached bitmap is shown at once; otherwise the download is requested and the view stays
		// empty until updateImageLayout sets it.
		Bitmap bitmap = ImageCache.loadBitmap(url, true);
		if (bitmap != null) {
			fullImage.setImageBitmap(bitmap);
		}
		else {
			ImageCache.requestImage(url);
		}
		return view;
	}
	
	/**
	 * Tag 2 layout: the image at screen width with the brief fitted into the height left under it,
	 * or, when no brief text fits, the image alone filling the height between the bars.
	 */
	private View createOverlapImageLayout(NewsItem item, int zoomW, int zoomH, int sourceIW) {
		TelveLiaLog.debug(getClass().getSimpleName(), new StringBuffer("Get top image screen layout for: ").append(item.title).toString());
		View view = inflater.inflate(R.layout.news_slide_item_image_overlap, null);
		view.setId(item.newsId);
		view.setTag(Integer.valueOf(2));
		bindSiteInfo(view, item, false);
		
		view.findViewById(R.id.newsSwipeTitle).setPadding(
				titleTopPadding, titleTopPadding, 
				titleTopPadding, titleTopPadding);
		
		
		ImageView overlapImageView = (ImageView) view.findViewById(R.id.swipeNewsOverlapScreenImage);
		
		// The brief area is what remains after both bars, the image drawn at screen width and the
		// paddings; for a 900x1080 zoom on 1080x1920 that is 1920 - 224 - 1296 - 48 - 32 = 320 px.
		int briefAreaWidth = screenWidth - titleTopPadding - titlePadding;
		int briefAreaHeight = screenHeight - topbarHeight * 2 - screenWidth * zoomH / zoomW
				- titleTopPadding * 2 - titlePadding * 2;
		
		String briefText = trimBrief(item.brief, 500); 
		TextView briefTextView = (TextView) view.findViewById(R.id.newsSwipeBrief);
		briefTextView.setPadding(titleTopPadding, titleTopPadding, titlePadding, titleTopPadding + titlePadding);
		int[] briefData = TextMeasure.measureLines(briefTextView.getPaint(), briefTextView.getLineHeight(), briefText, briefAreaWidth, briefAreaHeight);
									//[0] - lengths; [1] - numbers of lines
		int textLength = briefData[0];
		if (textLength > 0) {
			// Drops the last fitted character and appends "..", so 120 fitting characters show as
			// the first 119 plus ".."; the dots are added even when the whole brief fits.
			String resultBriefString = briefText.substring(0, textLength - 1).concat("..");
			briefTextView.setText(resultBriefString);
			briefTextView.setMaxLines(briefData[1]);
			TelveLiaLog.debug(getClass().getSimpleName(), new StringBuffer("getOverlapImageScreenLayout: Measured brief: ").append(resultBriefString));
			// The height follows the aspect ratio at full width, matching the image height
			// subtracted in briefAreaHeight.
			overlapImageView.getLayoutParams().width = screenWidth;
			overlapImageView.getLayoutParams().height = screenWidth * zoomH / zoomW;
		}
		else {
			briefTextView.setVisibility(View.GONE);
			// With no brief, the image fills the height between the bars, and its width follows
			// the aspect ratio. For example, a 600x800 zoom at 1696 height between the bars gives
			// 1272, which can exceed the screen width.
			overlapImageView.getLayoutParams().height = screenHeight - topbarHeight * 2;
			overlapImageView.getLayoutParams().width = (screenHeight - topbarHeight * 2) * zoomW / zoomH;
		}
		if (item.hasVideo()) {
			int btSize = context.getResources().getDimensionPixelSize(R.dimen.action_icon_size);
			RelativeLayout.LayoutParams videoButtonParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.video_button).getLayoutParams();
			// Centers the button on the image: a 1080x1296 image and a 96 px button give margins
			// of 492 and 600.
			videoButtonParams.setMargins(overlapImageView.getLayoutParams().width/2 - btSize/2, overlapImageView.getLayoutParams().height/2 - btSize/2, 0, 0);
		}	
		
		String url = ImageCache.getFullImagePath(SiteData.getSiteName(item.siteId), item.newsId, sourceIW);
		Bitmap bitmap = ImageCache.loadBitmap(url, true);
		if (bitmap != null) {
			overlapImageView.setImageBitmap(bitmap);
		}
		else {
			ImageCache.requestImage(url);
		}
		return view;
	}
	
	/**
	 * Tag 3 layout: the image at screen width on top, then the title, then as much brief as fits.
	 * bindSiteInfo has already set the title and date text, so this method only pads, measures and
	 * limits them.
	 */
	private View createTopImageLayout(NewsItem item, int zoomW, int zoomH, int sourceIW) {
		TelveLiaLog.debug(getClass().getSimpleName(),
				new StringBuffer("Get top image screen layout for: ").append(item.title).toString());
		View view = inflater.inflate(R.layout.news_slide_item_image_top, null);
		view.setId(item.newsId);
		view.setTag(Integer.valueOf(3));
		bindSiteInfo(view, item, false);

		// for image with width >= 0.7 X width of screen
		String url = ImageCache.getFullImagePath(SiteData.getSiteName(item.siteId), item.newsId, sourceIW);
		ImageView topImage = (ImageView) view.findViewById(R.id.swipeNewsTopScreenImage);
		topImage.getLayoutParams().width = screenWidth;
		topImage.getLayoutParams().height = screenWidth * zoomH / zoomW;
		
		if (item.hasVideo()) {
			int btSize = context.getResources().getDimensionPixelSize(R.dimen.action_icon_size);
			RelativeLayout.LayoutParams videoButtonParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.video_button).getLayoutParams();
			videoButtonParams.setMargins(topImage.getLayoutParams().width/2 - btSize/2, topImage.getLayoutParams().height/2 - btSize/2, 0, 0);
		}

		Bitmap bitmap = ImageCache.loadBitmap(url, true);
		if (bitmap != null) {
			topImage.setImageBitmap(bitmap);
		}
		else {
			ImageCache.requestImage(url);
		}

		TextView titleTextView = (TextView) view.findViewById(R.id.newsSwipeTitle);
		// The title is measured at full width minus side paddings and at most four lines tall;
		// startY is the height the title block then takes.
		int[] titleData = TextMeasure.measureLines(titleTextView.getPaint(), titleTextView.getLineHeight(), item.title,
				screenWidth - titleTopPadding*2, titleTextView.getLineHeight()*4);
		int startY = titleData[1] * titleTextView.getLineHeight()
				+ titleTopPadding * 2 + titlePadding;
		titleTextView.setPadding(
				titleTopPadding, titleTopPadding + titlePadding,
				titleTopPadding, titlePadding);

		// If the title block does not fit in the space under the image, its lines are capped to
		// what fits and no brief text is set. Example: a 540 px image leaves 1920 - 540 - 224 =
		// 1156 px, so a two-line title at 60 px (startY 120 + 48 + 16 = 184) fits, and the brief
		// gets 1156 - 184 - 24 - 32 = 916 px.
		if (startY > screenHeight - (screenWidth * zoomH / zoomW)
				- topbarHeight * 2) {
			int maxLines = (screenHeight - topbarHeight * 2 - (screenWidth
					* zoomH / zoomW) - titleTopPadding*2)
					/ titleTextView.getLineHeight();
			if (maxLines <  titleData[1]) {
				titleTextView.setMaxLines(maxLines);
			}
		} else {
			int briefAreaWidth = screenWidth - titleTopPadding - titlePadding;
			int briefAreaHeight = screenHeight - topbarHeight * 2
					- screenWidth * zoomH / zoomW - startY
					- titleTopPadding - titlePadding * 2;

			// This layout allows up to 1200 characters of brief, against 500 in the other layouts.
			String briefText = trimBrief(item.brief, 1200);
			TextView briefTextView = (TextView) view.findViewById(R.id.newsSwipeBrief);
			briefTextView.setPadding(titleTopPadding, 0, titlePadding, titleTopPadding + titlePadding);
			int[] briefData = TextMeasure.measureLines(
					briefTextView.getPaint(), briefTextView.getLineHeight(),
					briefText, briefAreaWidth, briefAreaHeight);
			int textLength = briefData[0];

			if (textLength > 0) {
				String resultBriefString = briefText.substring(0,
						textLength - 1).concat("..");
				briefTextView.setText(resultBriefString);
				briefTextView.setMaxLines(briefData[1]);
				TelveLiaLog.debug(getClass().getSimpleName(),
						new StringBuffer("getOverlapImageScreenLayout: Measured brief: ")
								.append(resultBriefString));
			} else {
				briefTextView.setVisibility(View.GONE);
			}
		}
		return view;
	}
		
	/**
	 * Used for items without images and for narrow ones. bindTwinNews fills the first news half
	 * with the full height between the bars, for example 1920 - 224 - (24 + 16) * 2 = 1616 px, so
	 * the id and tag 4 are set on that half, not on the returned root view.
	 */
	private View createSmallImageLayout(NewsItem item, int zoomW, int zoomH) {
		TelveLiaLog.debug(getClass().getSimpleName(),	new StringBuffer("Get small image screen layout for: ").append(item.title).toString());
		View view = inflater.inflate(R.layout.news_slide_item_image_small, null);
		
		int slotHeight = screenHeight - topbarHeight*2 - (titleTopPadding + titlePadding) * 2;
		View leftView = view.findViewById(R.id.firstNews);
		bindTwinNews(leftView, screenWidth, slotHeight, item);
		bindSiteInfo(view, item, false);
		return view;
	}
	
	/**
	 * Tag 7 layout: four cells in a 2x2 grid between the bars. Each ImageView's tag stores its
	 * half-screen path, so updateImageLayout can reload all four cells.
	 */
	private View createFourImagesLayout(NewsItem item, int zoomW, int zoomH, int sourceIW) {
		TelveLiaLog.debug(getClass().getSimpleName(),	new StringBuffer("Get four small images screen layout for: ").append(item.title).toString());
		View view = inflater.inflate(R.layout.news_slide_item_four_images, null);
		view.setId(item.newsId);
		view.setTag(Integer.valueOf(7));
		bindSiteInfo(view, item, false);
		
		view.findViewById(R.id.newsSwipeTitle).setPadding(titleTopPadding, titleTopPadding, titleTopPadding, titleTopPadding + titlePadding);
		view.findViewById(R.id.swipeNewsImageContainer).getLayoutParams().height = screenHeight - topbarHeight*2;
		
		// Each cell gets half the width and half the height between the bars after small gaps are
		// subtracted; with dpToPx(6) at 18 px on a 1080 px screen, a cell is (1080 - 18)/2 = 531
		// px wide.
		int width = (screenWidth - AppHelper.dpToPx(6)) / 2;
		int height = (screenHeight - topbarHeight * 2 - AppHelper.dpToPx(2)) / 2;
		
		//image one
		String imagePath = ImageCache.getHalfScreenImagePath(SiteData.getSiteName(item.siteId), item.newsId, 1);
		ImageView imageView = (ImageView) view.findViewById(R.id.swipeNewsImageTopLeft);
		imageView.setTag(imagePath);
		imageView.getLayoutParams().width = width;
		imageView.getLayoutParams().height = height;
		Bitmap bitmap = ImageCache.loadBitmap(imagePath, true);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		else {
			ImageCache.requestImage(imagePath);
		}
	
		//image two
		imagePath = ImageCache.getHalfScreenImagePath(SiteData.getSiteName(item.siteId), item.newsId, 2);
		imageView = (ImageView) view.findViewById(R.id.swipeNewsImageTopRight);
		imageView.setTag(imagePath);
		imageView.getLayoutParams().width = width;
		imageView.getLayoutParams().height = height;
		bitmap = ImageCache.loadBitmap(imagePath, true);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		else {
			ImageCache.requestImage(imagePath);
		}
		
		//image three 
		imagePath = ImageCache.getHalfScreenImagePath(SiteData.getSiteName(item.siteId), item.newsId, 3);
		imageView = (ImageView) view.findViewById(R.id.swipeNewsImageBottomLeft);
		imageView.setTag(imagePath);
		imageView.getLayoutParams().width = width;
		imageView.getLayoutParams().height = height;
		bitmap = ImageCache.loadBitmap(imagePath, true);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		else {
			ImageCache.requestImage(imagePath);
		}
		
		//image four
		imagePath = ImageCache.getHalfScreenImagePath(SiteData.getSiteName(item.siteId), item.newsId, 4);
		imageView = (ImageView) view.findViewById(R.id.swipeNewsImageBottomRight);
		imageView.setTag(imagePath);
		imageView.getLayoutParams().width = width;
		imageView.getLayoutParams().height = height;
		bitmap = ImageCache.loadBitmap(imagePath, true);	
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		else {
			ImageCache.requestImage(imagePath);
		}
		return view;
	}
	
	/**
	 * Fills one news half of a twin or small-image page: title, date, and a brief split between a
	 * left column beside a small image and a full-width bottom part. The newsId id and tag 4 set
	 * here let updateImageLayout find the small image.
	 */
	private void bindTwinNews(View container, int slotWidth, int slotHeight, NewsItem item) {
		TelveLiaLog.debug(getClass().getSimpleName(), new StringBuffer("Get news twin screen layout for: ").append(item.title).toString());
		container.setId(item.newsId);
		container.setTag(Integer.valueOf(4));

		TextView titleTextView = (TextView) container.findViewById(R.id.newsSwipeTitle);
		titleTextView.setText(item.title);
		titleTextView.setPadding(titleTopPadding, titleTopPadding + titlePadding / 2, titleTopPadding, titlePadding/2);
		
		TextView dateTextView = (TextView) container.findViewById(R.id.newsSwipeDate);
		dateTextView.setText(item.date);
		dateTextView.setPadding(0, 0, titlePadding, 0);
		
		int[] titleData = TextMeasure.measureLines(titleTextView.getPaint(),
				titleTextView.getLineHeight(), item.title, slotWidth - titleTopPadding*2, titleTextView.getLineHeight()*4);
		
		// startY is the height taken by the title lines, the date line and the paddings above the
		// body.
		int startY = titleTextView.getLineHeight() * titleData[1] + titleTopPadding + dateTextView.getLineHeight() +  titlePadding * 2;
		
		if (item.imageCount > 0) {
			//if has image
			int imageWidth = item.imageSize.length() < 4 ? 1 : Integer.parseInt(item.imageSize
					.substring(0, item.imageSize.indexOf('x')));
			int imageHeight = item.imageSize.length() < 4 ? 1 : Integer.parseInt(item.imageSize
					.substring(item.imageSize.indexOf('x') + 1));
			int smallImageWidth = slotWidth/2 - titleTopPadding;
			// The image takes the left half minus padding at the source aspect ratio, capped by
			// the space under the title; a 1080 px slot with 24 px padding gives 516 px width and
			// 516*480/640 = 387 px height.
			int smallImageHeight = (imageHeight * smallImageWidth) / imageWidth;
			if (smallImageHeight > slotHeight - startY - titlePadding)
				smallImageHeight = slotHeight - startY - titlePadding;

			String briefText = trimBrief(item.brief, 500); 
			
			TextView leftBrief = (TextView)container.findViewById(R.id.newsSwipeBriefLeft);
			leftBrief.getLayoutParams().width = slotWidth/2;
			leftBrief.setPadding(titleTopPadding, 0, titlePadding, 0);
			// The left column is measured against the image height plus padding, so the brief
			// beside the image is about as tall as the image.
			int[] briefData = TextMeasure.measureLines(leftBrief.getPaint(), leftBrief.getLineHeight(), briefText, slotWidth/2 - titleTopPadding - titlePadding, titlePadding + smallImageHeight);
			int fittedLength = briefData[0];
			int lineCount = briefData[1];
			int measuredBrief = leftBrief.getLineHeight() * lineCount;
			// One line less than the left brief's measured height; this, not smallImageHeight, is
			// the height given to the image and its container below.
			int extraHeight = measuredBrief - leftBrief.getLineHeight(); 
			
			
			// If more than one line of space remains under the left column, the rest of the brief
			// continues full width in the bottom view and the left part keeps its fitted text
			// without dots. Otherwise the bottom view is hidden and the left part ends in "..".
			int viewHeight = slotHeight - startY - measuredBrief; 
			TextView bottomBrief = (TextView)container.findViewById(R.id.newsSwipeBriefBottom);
			if (viewHeight > leftBrief.getLineHeight()) {
				String briefRestText = briefText.substring(fittedLength);
				int[] restData = TextMeasure.measureLines(bottomBrief.getPaint(), 
						bottomBrief.getLineHeight(), 
						briefRestText, 
						slotWidth - titleTopPadding*2, 
						slotHeight - startY - measuredBrief - titlePadding);
				if (restData[0] > 0) {
					String briefString = briefRestText.substring(0,
							restData[0] - 1).concat("..");
					TelveLiaLog.debug("NewsSlideAdapter", "Measured brief: " + briefString);
					bottomBrief.setText(briefString);
					bottomBrief.setMaxLines(restData[1]);
					bottomBrief.setPadding(
							titleTopPadding, 0, titleTopPadding, 0);
				}
				else {
					bottomBrief.setVisibility(View.GONE);
				}
				leftBrief.setText(briefText.substring(0, fittedLength));
			}
			else {
				bottomBrief.setVisibility(View.GONE);
				leftBrief.setText(briefText.substring(0, fittedLength - 1).concat(".."));
			}
			leftBrief.setMaxLines(briefData[1]);
			
			View smImageContainer = container.findViewById(R.id.swipeNewsSmallImageContainer);
			smImageContainer.getLayoutParams().width = smallImageWidth;
			// The container is half a padding taller than the image because its top padding takes
			// that half padding.
			smImageContainer.getLayoutParams().height = titlePadding/2 + extraHeight;
			smImageContainer.setPadding(0, titlePadding/2, 0, 0);
			
			// The same first-image path that preloadImages fetches for items below the width
			// threshold.
			String imagePath = ImageCache.getImagePath(SiteData.getSiteName(item.siteId), item.newsId, 1);
			ImageView smallImage = (ImageView) container.findViewById(R.id.swipeNewsSmallScreenImage);
			smallImage.getLayoutParams().width = smallImageWidth;
			smallImage.getLayoutParams().height = extraHeight;
			// CENTER_CROP fills the computed box and crops the image instead of distorting it.
			smallImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			Bitmap bitmap = ImageCache.loadBitmap(imagePath, true);
			if (bitmap != null) {
				smallImage.setImageBitmap(bitmap);
			}
			else {
				ImageCache.requestImage(imagePath);
			}
		}
		else {
			// Without an image, the brief takes the whole width and the remaining height less
			// three paddings, and the image box and bottom brief are hidden.
			String briefText = trimBrief(item.brief, 500); 
			int briefAreaWidth = slotWidth - titleTopPadding - titlePadding;
			int briefAreaHeight = slotHeight - startY - titlePadding*3;

			
			TextView leftBrief = (TextView) container.findViewById(R.id.newsSwipeBriefLeft);
			leftBrief.getLayoutParams().width = briefAreaWidth;
			leftBrief.setPadding(
					titleTopPadding, titlePadding, 
					titlePadding, titlePadding);

			int[] briefData = TextMeasure.measureLines(leftBrief.getPaint(), 
					leftBrief.getLineHeight(),
					briefText, 
					briefAreaWidth, 
					briefAreaHeight);
			
			int textLength = briefData[0];
			
			if (textLength < 1) {
				leftBrief.setVisibility(View.GONE);
			}
			else {
				int measuredBrief = briefData[1] * leftBrief.getLineHeight();
				leftBrief.setMaxLines(briefData[1]);
				String briefString = briefText.substring(0, textLength - 1).concat("..");
				leftBrief.setText(briefString);
			}
			container.findViewById(R.id.swipeNewsSmallImageContainer).setVisibility(View.GONE);
			container.findViewById(R.id.newsSwipeBriefBottom).setVisibility(View.GONE);
		}
	}
	
	/**
	 * position is the item index handed to the player screen; layouts without a video_button are
	 * left as they are.
	 */
	private void bindVideoButton(int position, NewsItem item, View view) {
		View video = view.findViewById(R.id.video_button);
		if (video != null) {
			if (item.hasVideo()) {
				video.setOnClickListener(new VideoClickListener(position));
				video.setVisibility(View.VISIBLE);
			}
			else {
				video.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Pairs each pairable item with the nearest later pairable item and gives every other item its
	 * own page, keeping the list order of left items. Each earlier pair took the nearest pairable
	 * item after its own left index, so the partner found for an unplaced item is never already
	 * placed. Example: with items 0, 2 and 3 pairable out of 5, the rows are [0,2], [1,0], [3,0],
	 * [4,0], giving 4 pages. preloadImages runs for every item on each rebuild.
	 */
	private void buildPageSlots() {
		slides = new int[slidesCount][2];

		int slotNumber = 0;
		boolean[] placed = new boolean[slidesCount];
		for (int i = 0; i < slidesCount; i++) {
			NewsItem item = items.get(i);
			preloadImages(item);
			if (!placed[i]) {
				placed[i] = true;
				boolean paired = false;
				if (canPairNews(item)) {
					for (int j = i+1; j < slidesCount; j++) {
						if (canPairNews(items.get(j))) {
							placed[j] = true;
							slides[slotNumber][0] = i;
							slides[slotNumber][1] = j;
							slotNumber++;
							paired = true;
							break;
						}
					}
				}
				// item without a partner gets its own slide
				if (!paired) {
					slides[slotNumber][0] = i;
					slides[slotNumber][1] = 0;
					slotNumber++;
				}
			}
		}
		// From here on getCount reports pages, not items.
		slidesCount = slotNumber;
	}
	
	/**
	 * Pairing happens only on screens above the small class, for items with no image, or with
	 * fewer than four images whose width after dpToPx is under 70% of the screen width (756 px on
	 * a 1080 px screen).
	 */
	private boolean canPairNews(NewsItem item) {
		if(TelveLiaController.screenSizeClass > TelveLiaController.screenSizeSmall) {
			if (item.imageCount < 1) {
				return true;
			}
			else if (AppHelper.dpToPx(item.imageWidth()) < screenWidth * 70/100 && item.imageCount < 4) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Maps a page and side (0 left, 1 right) to an item index. On a single-item page, side 1 falls
	 * back to the left item, so a row {5,0} answers 5 for both sides; a pair's right index is
	 * never 0, so the fallback cannot hide a real partner.
	 */
	public int getSlotIndex(int slotNumber, int newsNumber) {
		return (newsNumber == 1 && slides[slotNumber][newsNumber] == 0 ) ? slides[slotNumber][0] : slides[slotNumber][newsNumber];
	}
	
	/**
	 * Attached to the favorite button of single-item pages with that item's index.
	 */
	class FavoriteClickListener implements View.OnClickListener {
		int pos;

		public FavoriteClickListener(int position) {
			this.pos = position;
		}

		@Override
		public void onClick(View v) {
			NewsItem item = SiteData.newsItemList.get(pos);
		}
	}

	class ImageClickListener implements View.OnClickListener {
		int position;
		
		public ImageClickListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			TelveLiaLog.info(getClass().getSimpleName(), 
					new StringBuffer("User click to show image in slide for: ").append(position).toString());
			// The target screen gets the item through the shared SiteData.itemPosition, with
			// imagePosition reset to the first image, instead of through intent extras; both are
			// set before startActivity.
			SiteData.itemPosition = position;
			SiteData.imagePosition = 0;
			Intent intent = new Intent(context, SiteImageSlideShow.class);
			// With FLAG_ACTIVITY_CLEAR_TOP, if the target activity is already in the task, the
			// activities above it are finished instead of stacking another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	}
	
	class VideoClickListener implements View.OnClickListener {
		int position;
		
		public VideoClickListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			TelveLiaLog.info(getClass().getSimpleName(), 
					new StringBuffer("User click to show video in slide for: ").append(position).toString());
			// Only itemPosition is set here; imagePosition keeps whatever value it last had.
			SiteData.itemPosition = position;
			Intent intent = new Intent(context, YoutubePlayerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	}
	
	class NewsClickListener implements View.OnClickListener {
		int position;
		
		public NewsClickListener(int position){
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			// The transition call after startActivity casts context to Activity, so the adapter
			// must be built with an Activity context, or a tap throws ClassCastException.
			SiteData.itemPosition = position; 
			TelveLiaLog.debug(TAG, "User select item: " + SiteData.itemPosition);
			Intent intent = new Intent(context, SiteNewsDetails.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.slide_up_in, R.anim.scale_small);
		}
	}
	
	/**
	 * Shows the site icon and domain line and, for non-twin pages, the title and date. An item
	 * whose siteId SiteData does not find gets a SiteInfo built from SiteData.siteTitle and
	 * topNewsIndex.
	 */
	private void bindSiteInfo(View container, NewsItem item, boolean isTwin) {
		SiteInfo siteInfo = SiteData.findSiteById(item.siteId);
		if (siteInfo == null) {
			siteInfo = new SiteInfo();
			siteInfo.xml = SiteData.siteTitle;
			siteInfo.id = SiteData.topNewsIndex;
			siteInfo.name = SiteData.getSiteName(siteInfo.id);
			siteInfo.folder = SiteData.siteTitle;
		}
		if (container.findViewById(R.id.siteIcon) != null) {
			// Only a locally cached icon is shown; otherwise the icon is requested and the icon
			// view stays as inflated.
			if (siteInfo.iconPath() != null) {
				Bitmap bitmap = ImageCache.loadLocalBitmap(siteInfo.iconPath(), true);
				if (bitmap == null) {
					ImageCache.requestImage(siteInfo.iconPath());
				}
				else {
					((ImageView) container.findViewById(R.id.siteIcon)).setImageBitmap(bitmap);
				}
			}
		}
		if (container.findViewById(R.id.siteDomain) != null) {
			// Shows the domain alone when no site is selected or nothing is cached.
			// Larger-than-normal screens show "domain - categoryTitle", and smaller ones show only
			// categoryTitle.
			if (SiteData.selectedCategoryId == 0 || SiteData.categoryTitle == null) { 
				((TextView) container.findViewById(R.id.siteDomain)).setText(siteInfo.folder);
			}
			else {
				// The combined text is used only on screens above the normal size class.
				if (TelveLiaController.screenSizeClass > TelveLiaController.screenSizeNormal) {
					((TextView) container.findViewById(R.id.siteDomain)).setText(
							new StringBuffer(siteInfo.folder).append(" - ").append(SiteData.categoryTitle).toString());
				}
				else {
					((TextView) container.findViewById(R.id.siteDomain)).setText(SiteData.categoryTitle);
				}
			}
		}
		// Twin pages get their titles and dates per half in bindTwinNews instead.
		if (!isTwin) {
			((TextView) container.findViewById(R.id.newsSwipeTitle)).setText(item.title);
			((TextView) container.findViewById(R.id.newsSwipeDate)).setText(item.date);
		}
	}
	
	/**
	 * Cuts to at most length characters before cleaning, so the result can be shorter. It removes
	 * one- or two-digit numbers in braces, turns "}}" and then any remaining "}" into line breaks,
	 * replaces each pair of spaces with one and trims; "A{12} b}}c" becomes "A b\nc". A null brief
	 * throws NullPointerException.
	 */
	private String trimBrief(String brief, int length) {
		String temp = null;
		if (brief.length() > length) {
			temp = brief.substring(0, length);
		}
		else {
			temp = brief;
		}
		return temp.replaceAll("\\{\\d\\d?\\}", "")
			.replace("}}", "\n")
			.replace("}", "\n").replace("  ", " ").trim();
	}
}
