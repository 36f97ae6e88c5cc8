/*
 * Binds SearchItem rows into recycled search_list_item views. getView fills the name and domain,
 * hiding the domain line when it is null. An icon not yet in the image cache leaves the slot blank
 * and queues a download, so the row fills in on a later redraw.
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
 * Rows of the search guide: the sites, categories and saved queries SearchSuggestions.selectNews
 * picks. A row shows the item's icon (a search icon for saved queries), name and domain, and
 * carries the item as its tag. Missing icons are requested; the screen redraws the list on
 * "reciever.image".
 */
public class SearchAdapter extends ItemListAdapter<SearchItem> {

    public SearchAdapter(Context context, List<SearchItem> items) {
        super(context, items);
    }

    /**
     * Height of one row: the 32dp icon and its 8dp padding.
     */
    public int getListHeight() {
        return AppHelper.dpToPx(48);
    }

    public int getItemHeight() {
        return getListHeight();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.search_list_item, parent, false);
        }
        SearchItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.searchItemName)).setText(item.getName());
        TextView domain = (TextView) convertView.findViewById(R.id.searchItemDomain);
        domain.setText(item.getDomain());
        // GONE rather than INVISIBLE, so a row without a domain collapses to the name alone.
        domain.setVisibility(item.getDomain() == null ? View.GONE : View.VISIBLE);

        ImageView icon = (ImageView) convertView.findViewById(R.id.searchItemIcon);
        if (item.getIcon() == null) {
            icon.setImageResource(R.drawable.ic_search);
        } else {
            Bitmap bitmap = ImageCache.loadBitmap(item.getIcon(), true);
            if (bitmap != null) {
                icon.setImageBitmap(bitmap);
            } else {
                // Clears the bitmap a recycled view may still hold, so another item's icon is not
                // shown while this one loads.
                icon.setImageResource(0);
                ImageCache.requestImage(item.getIcon());
            }
        }
        // The tag lets code holding only the row view get back to its SearchItem.
        convertView.setTag(item);
        return convertView;
    }
}
