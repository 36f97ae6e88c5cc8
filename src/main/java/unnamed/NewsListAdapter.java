/*
 * Binds news items to rows of the news_list_item layout. The adapter starts with no list and shows
 * nothing until setNewsItems is called. Rows are reused through convertView, which is why every
 * branch of getView sets the visibility of both images. With loadImages, each row that has images
 * looks up the medium thumbnail in the cache. On a miss it asks for the image and shows
 * TelveLiaController.thumbBitmap meanwhile, sizing the view to that default bitmap so every row
 * keeps the same height.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.telvelia.R;

/**
 * Rows of a news list: thumbnail, title and time. The adapter shows the list it is given (mostly
 * SiteData.newsItemList itself), so row positions are positions in that list. Thumbnails come
 * from the image cache; a missing one is requested and the default thumb shows until the
 * screen's "reciever.image" broadcast redraws the list. Without loadImages (saving mode) rows
 * have no thumbnail.
 */
public class NewsListAdapter extends ItemListAdapter<NewsItem> {

    /**
     * Fixed at construction; when false, every row hides both the thumbnail and the video icon.
     */
    boolean loadImages;

    public NewsListAdapter(Context context, boolean loadImages) {
        super(context, null);
        this.loadImages = loadImages;
    }

    public void setNewsItems(List<NewsItem> items) {
        setItems(items);
    }

    /**
     * Height of one row: the default thumb and its margins.
     */
    public int getItemHeight() {
        // Example: a 90-pixel default thumb with 8 pixels of top and bottom padding gives 90 + 2 *
        // 8 = 106 pixels.
        return TelveLiaController.thumbBitmap.getHeight()
                + 2 * context.getResources().getDimensionPixelSize(R.dimen.newslist_padding_topbottom);
    }

    public int getListHeight() {
        return getItemHeight();
    }

    public int getDefaultHeight() {
        return getItemHeight();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.news_list_item, parent, false);
        }
        NewsItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.newsTitle)).setText(item.getTitle());
        ((TextView) convertView.findViewById(R.id.newsTime)).setText(item.getDate());

        ImageView thumb = (ImageView) convertView.findViewById(R.id.newsPhoto);
        ImageView video = (ImageView) convertView.findViewById(R.id.newsVideo);
        if (!loadImages) {
            thumb.setVisibility(View.GONE);
            video.setVisibility(View.GONE);
            // Returns early, so no cache lookup or image request happens in saving mode.
            return convertView;
        }
        thumb.setVisibility(View.VISIBLE);
        thumb.getLayoutParams().width = TelveLiaController.thumbBitmap.getWidth();
        thumb.getLayoutParams().height = TelveLiaController.thumbBitmap.getHeight();
        // Same image as the details page's next-item preview
        Bitmap bitmap = null;
        // Items without images skip the cache entirely and show the default thumb.
        if (item.imageCount > 0) {
            String imagePath = ImageCache.getMediumImagePath(SiteData.getSiteName(item.siteId), item.newsId);
            // Every bind that misses the cache requests the image again until it is cached.
            bitmap = ImageCache.loadBitmap(imagePath, true);
            if (bitmap == null) ImageCache.requestImage(imagePath);
        }
        thumb.setImageBitmap(bitmap != null ? bitmap : TelveLiaController.thumbBitmap);
        video.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
