package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the category order screen: the category titles, in an order moveItem changes. The
 * adapter works on its own copy; getItems hands the new order back.
 */
public class CategoryConfigAdapter extends BaseAdapter {

    Context context;
    ArrayList<CategoryEncoder> items;

    public CategoryConfigAdapter(Context context, ArrayList<CategoryEncoder> items) {
        this.context = context;
        this.items = new ArrayList<CategoryEncoder>(items);
    }

    /**
     * Takes the item out at from and puts it in at to; the ones between shift by one.
     */
    public void moveItem(int from, int to) {
        CategoryEncoder item = items.remove(from);
        items.add(to, item);
    }

    public ArrayList<CategoryEncoder> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(items.get(position).getTitle());
        return convertView;
    }
}
