/*
 * List adapter for reordering categories. The constructor copies the given list, so moves never
 * touch the caller's list. moveItem reorders that copy, and getView shows each category's title in
 * a stock single-text row. The caller reads the final order back with getItems once the moves are
 * done.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the category order screen: the category titles, in an order moveItem changes. The
 * adapter works on its own copy; getItems hands the new order back.
 */
public class CategoryConfigAdapter extends ItemListAdapter<CategoryEncoder> {

    public CategoryConfigAdapter(Context context, ArrayList<CategoryEncoder> items) {
        super(context, new ArrayList<CategoryEncoder>(items));
    }

    /**
     * Takes the item out at from and puts it in at to; the ones between shift by one.
     */
    public void moveItem(int from, int to) {
        // The item is removed before it is inserted, so to is an index into the shortened list:
        // from=1, to=3 on [A,B,C,D] gives [A,C,D] after the removal and [A,C,D,B] after the
        // insertion.
        CategoryEncoder item = items.remove(from);
        items.add(to, item);
    }

    public ArrayList<CategoryEncoder> getItems() {
        // Always the ArrayList copy the constructor made
        return (ArrayList<CategoryEncoder>) items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The stock row layout is a bare TextView, which is what makes the cast below work.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(items.get(position).getTitle());
        return convertView;
    }
}
