/*
 * Shows a list of news items as ViewPager pages, one zoomable image per page with a "position of
 * count" caption. instantiateItem inflates each page and loads its bitmap through ImageCache. If
 * the bitmap is there, fitBitmapToScreen scales it to the screen; if not, the page shows a loading
 * view and the image is requested. destroyItem removes the page again. The page count is fixed
 * when the adapter is built, and the item list is the caller's own list, so the URL rewrite for
 * the first item is seen there and through getImageUrl.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import mobi.telvelia.R;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageSlideAdapter extends PagerAdapter{

	private final Context context;
	List<NewsItem> items;
	private static final String TAG = ImageSlideAdapter.class.getName();
	int count;
	int maxImageSize;

	public ImageSlideAdapter(Context context, List<NewsItem> slideShowItems) {
		this.context = context;
		this.items = slideShowItems;
		this.count = slideShowItems.size();
		// Above density 160 the list item width is converted from dp to pixels, otherwise it is
		// used as is; either way it is capped at the screen width.
		if(TelveLiaController.screenDensity > 160) maxImageSize = AppHelper.dpToPx(TelveLiaController.listItemWidth);
		else maxImageSize = TelveLiaController.listItemWidth;
		if(maxImageSize > TelveLiaController.screenWidth) maxImageSize = TelveLiaController.screenWidth;
		TelveLiaLog.debug(getClass().getSimpleName(), "Create image slide adapter done");
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
	
	@Override
	public void startUpdate(View container) {
		
	}
	
	@Override
	public void finishUpdate(View container) {
		
	}
	
	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}
	
	@Override
	public int getCount() {
		// Fixed at construction from the list size, so items added to or removed from the list
		// later do not change the page count.
		return count;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		NewsItem item = items.get(position);		
		// Only the first page does this. When ImageCache.cacheImage returns false for its URL, the
		// URL is replaced by the path built from site name, news id and image number, and the item
		// is stored back into the list.
		if(position == 0){
			if(!ImageCache.cacheImage(item.imageUrl, false)){
				String screenImageUrl = ImageCache.getImagePath(SiteData.getSiteName(item.siteId), item.newsId, item.imageNumber);
				item.imageUrl = screenImageUrl;
				items.set(position, item);
			}
		}
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewLayout = inflater.inflate(R.layout.image_slide_item, null);
		// Tagging the page with its URL lets findViewWithTag on the pager return this page for
		// that URL.
		viewLayout.setTag(item.imageUrl);
		TextView txtComment = (TextView)viewLayout.findViewById(R.id.imageSlideComment);
		String paging = context.getString(R.string.image_paging, String.valueOf(position+1), String.valueOf(getCount()));
		txtComment.setText(paging);
		TelveLiaLog.debug(TAG,  new StringBuffer("Get image for slide: ").append(position).append(" for image ").append(item.imageUrl));
		Bitmap bitmap = ImageCache.loadBitmap(item.imageUrl, true);
		if(bitmap != null){
				
			ImageViewTouch imageView = (ImageViewTouch) viewLayout.findViewById(R.id.imageSlidePhoto);
			fitBitmapToScreen(imageView, bitmap);
			// Captions of one character or less are skipped, so the plain "n of count" text stays.
			if(item.getCaption() != null && item.getCaption().length() > 1) txtComment.setText(new StringBuffer().append(paging).append(": ").append(item.getCaption()).toString());
			(viewLayout.findViewById(R.id.imageSlideLoading)).setVisibility(View.GONE);
			(viewLayout.findViewById(R.id.imageSlideScroll)).setVisibility(View.VISIBLE);
		} else {
			TelveLiaLog.debug(TAG, "set loading");
			(viewLayout.findViewById(R.id.imageSlideLoading)).setVisibility(View.VISIBLE);
			(viewLayout.findViewById(R.id.imageSlideScroll)).setVisibility(View.GONE);
			// The visibility of the loading and scroll views is set only here, when the page is
			// created.
			ImageCache.requestImage(item.imageUrl);
			TelveLiaLog.warn(getClass().getSimpleName(), "Still not found image: " + item.imageUrl);
		}
		 
		((ViewPager) container).addView(viewLayout);

		return viewLayout;
	}
	
	private void fitBitmapToScreen(ImageViewTouch imageView, Bitmap bitmap){
		if(TelveLiaController.screenDensity > 160){
			float scale;
			// Example: screen 480x800 and bitmap 600x400. The ratio 0.67 is not above 1.67, so
			// scale = 480/600 = 0.8. A taller bitmap would be fitted by height instead. The scale
			// is then capped at density/160, e.g. 1.5 at density 240.
			if((float)bitmap.getHeight()/(float)bitmap.getWidth() > (float)TelveLiaController.screenHeight/(float)TelveLiaController.screenWidth)
				scale = (float)TelveLiaController.screenHeight/(float)bitmap.getHeight(); 
			else scale = (float)TelveLiaController.screenWidth/(float)bitmap.getWidth();
			if(scale > (float)TelveLiaController.screenDensity/(float)160) scale = (float)TelveLiaController.screenDensity/(float)160;
			imageView.setImageBitmap(bitmap);
			imageView.zoomTo(scale, 25);
			TelveLiaLog.debug(new StringBuffer("Set image bitmap and zoom to: ").append(scale));
		} else {
			imageView.setImageBitmap(bitmap);
		}
		
	}
	
	public String getImageUrl(int pos){
		NewsItem item = items.get(pos);
		return item.imageUrl;
	}

	@Override
	public boolean isViewFromObject(View container, Object object) {
		// instantiateItem returns the page view itself, so an identity test matches it.
		return container == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
	}

	@Override
	public Parcelable saveState() {
		// No state is saved, and restoreState ignores what it is given.
		return null;
	}
	
}
