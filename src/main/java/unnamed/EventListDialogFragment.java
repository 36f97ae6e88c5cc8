/*
 * Shows a dialog that lists news items. Tapping an item asks TelveLiaController to load that
 * item's details and closes the dialog. The list is kept in the arguments and read back into
 * events when the dialog is built, so onCreateDialog must run before the adapter or click listener
 * touches events. Each row shows a title, a subtitle and the source site's icon, taken from
 * ImageCache or requested from it when not yet cached. The last row's separator is hidden.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.telvelia.R;

/**
 * The list arrives through the constructor, which keeps it in the arguments so that a fragment
 * the system re-creates has it too; the lint check on that constructor is suppressed.
 */
@SuppressLint("ValidFragment")
public class EventListDialogFragment extends BaseDialogFragment{
    /**
     * Null until onCreateDialog fills it; the adapter and item listener both index into it.
     */
    ArrayList<NewsItem> events;

    public EventListDialogFragment() {
    }

    public EventListDialogFragment(ArrayList<NewsItem> events) {
        Bundle args = new Bundle();
        args.putSerializable("events", events);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Filled before the adapter, listener and title below, which all read events.
        events = (ArrayList<NewsItem>) getArguments().getSerializable("events");
        DialogCompat.DialogBuilder builder = new DialogCompat.DialogBuilder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.news_details_event_list_dialog, null);
        ListView eventList = (ListView)view.findViewById(R.id.eventList);
        eventList.setAdapter(new EventListAdapter());
        eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // List positions map straight to indexes in events, the same indexes getItem and
                // getItemId use.
                NewsItem ni = events.get(i);
                TelveLiaController.loadNewsDetails(ni.siteId, ni.newsId);
                getDialog().dismiss();
            }
        });
        // The title is formatted with the item count; with 3 events, 3 is filled into the
        // news_source_listall text.
        builder.setTitle(getActivity().getResources().getString(R.string.news_source_listall,events.size()));
        builder.setView(view);
        return builder.create();
    }

    class EventListAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Object getItem(int i) {
            return events.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is just the position.
            return i;
        }

        @Override
        public View getView(int i, View row, ViewGroup parent) {
            NewsItem ni = events.get(i);
            // The site must be known to SiteData, because its info is used without a check a few
            // lines below.
            SiteInfo siteInfo = SiteData.findSiteById(ni.siteId);
            // Rows are recycled, so every view below is set on each call to clear state left by an
            // earlier item.
            if (row == null)
                row = getActivity().getLayoutInflater().inflate(R.layout.news_details_event_list_item, null);
            ((TextView)row.findViewById(R.id.eventTitle)).setText(ni.getTitle());
            ((TextView)row.findViewById(R.id.eventSubTitle)).setText(ni.getSubtitle());
            ImageView siteIcon = (ImageView)row.findViewById(R.id.siteLogo);
            String iconPath = ImageCache.getIconPath(siteInfo.getIconUrl());
            Bitmap icon = ImageCache.loadBitmap(iconPath, true);
            if (icon != null)
                siteIcon.setImageBitmap(icon);
            else{
                // On a cache miss the icon is cleared so a reused row does not keep the previous
                // site's logo, and the image is then requested.
                siteIcon.setImageResource(0);
                ImageCache.requestImage(iconPath);
            }
            // Only the last row hides its separator. Other rows set it back to VISIBLE because a
            // recycled row may still have it GONE.
            if (i == events.size()-1)
                row.findViewById(R.id.bottomSeperator).setVisibility(View.GONE);
            else
                row.findViewById(R.id.bottomSeperator).setVisibility(View.VISIBLE);
            // The row's tag holds its NewsItem.
            row.setTag(ni);
            return row;
        }
    }
}
