/*
 * Shows each SearchItem's name in the platform's one-line text row, reusing the passed view when
 * there is one.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of a drop-down pick list (categories, provinces, search suggestions): the item's name,
 * with the item as the row's tag.
 */
public class SuggestionAdapter extends ItemListAdapter<SearchItem> {

    public SuggestionAdapter(Context context, List<SearchItem> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        SearchItem item = items.get(position);
        ((TextView) convertView).setText(item.getName());
        convertView.setTag(item);
        return convertView;
    }
}
