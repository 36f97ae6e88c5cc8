/*
 * Base for the app's BaseAdapter subclasses. It stores a context and a list, which subclasses read
 * directly when building rows in their own getView.
 */
package unnamed;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * The list part the app's row adapters share: the context rows are inflated with and the list
 * of items, one row per item, a row's id being its position. No list (yet) counts as empty, and
 * a position outside the list has no item.
 */
public abstract class ItemListAdapter<T> extends BaseAdapter {

    Context context;
    List<T> items;

    public ItemListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(List<T> items) {
        // The list is kept by reference, not copied, so later changes the caller makes to it show
        // in the adapter.
        this.items = items;
    }

    public void removeItem(int position) {
        // Also changes the caller's list. Nothing here calls notifyDataSetChanged, so the view
        // updates only when the caller notifies it.
        items.remove(position);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return position > -1 && position < getCount() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
