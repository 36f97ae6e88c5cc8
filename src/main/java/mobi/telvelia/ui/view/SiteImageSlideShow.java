/*
 * Shows the image URLs of the selected news item in a pager, starting at SiteData.imagePosition.
 * The page listener keeps that shared index equal to the shown page, so the favorite button saves
 * the image on screen. Saving asks Picasso for the bitmap through a Target that writes a JPEG,
 * marks the button, shows a toast and asks the media scanner to index the file. A swipe on the
 * last page loads an interstitial, and one is shown 150 ms after setup. An image-ready broadcast
 * rebuilds the pages when a page is still waiting on that image.
 */
package mobi.telvelia.ui.view;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import mobi.telvelia.R;
import mobi.telvelia.ui.android.TelveLiaViewPager;

import unnamed.AdManager;
import unnamed.TelveLiaController;
import unnamed.FileStorage;
import unnamed.TelveLiaLog;
import unnamed.ImageCache;
import unnamed.ImageSlideAdapter;
import unnamed.NewsItem;
import unnamed.SiteData;
import unnamed.SiteInfo;
import unnamed.SwipeGestureDetector;
import unnamed.SwipeGestureListener;

/**
 * Shows the image URLs of the news item at SiteData.itemPosition one page at a time, and can
 * save the shown image as a JPEG under /Pictures/telvelia on external storage.
 */
public class SiteImageSlideShow extends TelveLiaActivity {

	ImageSlideAdapter pagerAdapter;
	/**
	 * The touch handler acts on a detected swipe only while this listener reports itself enabled.
	 */
	SwipeGestureListener pageTurnGate;
	SwipeGestureDetector gestureDetector;
	
	TelveLiaViewPager viewPager;
	int slideIndex = 0;
	// Picasso keeps its targets weakly, so the save target is held here until it is called
	Target imageTarget;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		try {
			TelveLiaLog.debug(tag, "Initilize image slide layout...");
			// Fullscreen is used only on the small screen class, and FORCE_NOT_FULLSCREEN is
			// cleared so it does not override the fullscreen flag.
			if (TelveLiaController.screenSizeClass == TelveLiaController.screenSizeSmall) {
		        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);  
			}

			// On a layout failure the screen finishes and returns at once, so no code below looks
			// up views that are not there.
			try {
				setContentView(R.layout.image_slide_layout);
			} catch (Exception ex) {
				TelveLiaLog.errorWithStack(tag, "Error set image slide layout.", ex);
				finish();
				return;
			}
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if(toolbar != null) {
				setSupportActionBar(toolbar);

				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}

			pageTurnGate = new SwipeGestureListener();
			gestureDetector = new SwipeGestureDetector(this, pageTurnGate);
			// Throws if itemPosition is outside the list; the outer catch then logs the error and
			// finishes the screen.
			NewsItem newsItem = SiteData.newsItemList.get(SiteData.itemPosition);
			
			viewPager = (TelveLiaViewPager)findViewById(R.id.imageSlidePager);
			viewPager.setGestureDetector(gestureDetector, false);
		
			// Init adapter with the item's image list
			pagerAdapter = new ImageSlideAdapter(this, NewsItem.getImageUrls(newsItem));
			viewPager.setAdapter(pagerAdapter);
			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int pageIndex) {
					// saveCurrentImage reads imagePosition to pick the URL, so this must follow
					// the shown page. The favorite mark is cleared because the new image has not
					// been saved yet.
					SiteData.imagePosition = pageIndex;
					viewPager.setCurrentItem(pageIndex);
	    			findViewById(R.id.doFavorite).setSelected(false);
				}
	        });
			
			// Touch listener for swipe gesture support			
			viewPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					boolean result = false;
					// A swipe is consumed only on the last page: with 5 images, a swipe on index 4
					// loads an interstitial and returns true. On other pages false is returned, so
					// the pager scrolls as usual.
					if(gestureDetector.onTouchEvent(event) && pageTurnGate.isEnabled()) {
						if(viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
							SiteInfo topNewsSite = SiteData.findSiteById(SiteData.topNewsIndex);
							AdManager.getInstance(SiteImageSlideShow.this).loadInterstitial(topNewsSite);
							result = true;
						}
					}
					return result;
				}
			});

			// Jump to selected item
			viewPager.setCurrentItem(SiteData.imagePosition);
			
			// Back to news details
			findViewById(R.id.backToNewsDetails).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TelveLiaLog.info(tag, "Back to news details");
		            onBackPressed();
				}
			});
			
			// Save the current image
			findViewById(R.id.doFavorite).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					saveCurrentImage();
				}
			});
			
			// Show interstitial ad shortly after layout
			Handler handler = new Handler();
			// Showing the interstitial is put off by 150 ms instead of running inside onCreate.
			handler.postDelayed(new Runnable() {
				public void run() {
					SiteInfo currentSite = SiteData.findSiteById(SiteData.topNewsIndex);
					AdManager.getInstance(SiteImageSlideShow.this).showInterstitial(currentSite);
				}
			}, 150);
	    	
	    	SiteInfo currentSite = SiteData.findSiteById(newsItem.siteId);
            trackScreen(currentSite);
            
            IntentFilter filter = new IntentFilter();
            filter.addAction("reciever.image");
            // Only the image-ready action is registered here, and handleBroadcast handles only
            // that action.
            listenForBroadcasts(filter);
            TelveLiaLog.debug(tag, "Initilize image slide done.");
		} catch (Exception ex) {
			TelveLiaLog.errorWithStack(tag, "Init image slide layout error", ex);
			finish();
			return;
		}
    }
    
	@Override
	protected void handleBroadcast(Intent intent) {
    	if (intent.getAction().equals("reciever.image")) {
	        String imageRefId = intent.getStringExtra("imageRefId");
	        // A page still loading this image is built again, now with the image and its caption.
	        if (viewPager.findViewWithTag(imageRefId) != null) {
	        	int page = viewPager.getCurrentItem();
	        	viewPager.setAdapter(pagerAdapter);
	        	viewPager.setCurrentItem(page);
	        }
    	}
	}

	private void saveCurrentImage() {
		// The directory is created before anything is loaded; if that fails, the not-mounted toast
		// is shown and no download starts.
		if (!FileStorage.createSDCardDirs("/Pictures/telvelia")) {
			TelveLiaController.showToast(SiteImageSlideShow.this.getString(R.string.image_save_sdcard_notmounted), 3600);
			return;
		}
		// The adapter gives the stored reference for the shown page, and ImageCache turns it into
		// the URL that Picasso loads.
		String imageRef = pagerAdapter.getImageUrl(SiteData.imagePosition);
		String imageUrl = ImageCache.getImageUrl(imageRef);
		// Get the filename
		final String fileName = imageRef.substring(imageRef.lastIndexOf('/') + 1);
		
		// A new target replaces the field on each save, so only the latest request is held.
		imageTarget = new Target() {
			@Override
	        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
	        	try {
		        	String state = Environment.getExternalStorageState();
		        	// Storage is checked again because it can be unmounted before the bitmap
		        	// arrives; otherwise the exception leads to the shared failure toast.
		        	if (Environment.MEDIA_MOUNTED.equals(state)) {
			        	File file = new File(FileStorage.getSDCardPath("/Pictures/telvelia", fileName));
			        	// An existing file with the same name is opened again and truncated, so a
			        	// later save of that image replaces it.
			        	file.createNewFile();
						FileOutputStream ostream = new FileOutputStream(file);
			        	try {
			        		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, ostream);
			        	} finally {
			        		// The stream is closed even when compress throws.
			        		ostream.close();
			        	}
			        	// The button is marked only after the file has been written.
			        	findViewById(R.id.doFavorite).setSelected(true);
		        		TelveLiaController.showToast(SiteImageSlideShow.this.getString(R.string.image_save_success, "/Pictures/telvelia"), 3600);
		        		// A scan failure is only logged, since the file is saved and success has
		        		// already been shown.
		        		try {
		        			MediaScannerConnection.scanFile(SiteImageSlideShow.this, new String[] {file.getPath()}, new String[] {"image/jpeg"}, null);
		        		} catch (Exception ex) {
		        			ex.printStackTrace();
		        		}
		        	} else {
		        		throw new Exception();
		        	}
	        	} catch (Exception ex) {
		        	ex.printStackTrace();
	        		TelveLiaController.showToast(SiteImageSlideShow.this.getString(R.string.image_save_fail), 3600);
	        	}
	        }

	        @Override
	        public void onBitmapFailed(Drawable errorDrawable) {
	        	TelveLiaController.showToast(SiteImageSlideShow.this.getString(R.string.image_save_fail), 3600);
	        }

	        @Override
	        public void onPrepareLoad(Drawable placeHolderDrawable) {
	        }
		};
		Picasso.with(this).load(imageUrl).into(imageTarget);
	}

    @Override
    public void onBackPressed() {
		// Loads that are still pending are cleared before the screen closes; the custom transition
		// is set after super so it applies to this exit.
		ImageCache.clearLoadingList(true);
    	super.onBackPressed();
		overridePendingTransition(R.anim.scale_big, R.anim.slide_out);
    }

}
