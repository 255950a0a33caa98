/*
 * Feeds a spinner the given strings behind a leading "Select" entry, drawing that entry in the
 * hint color and the rest in body text color, in both the closed view and the drop-down. The list
 * is copied once in the constructor and not changed afterwards.
 */
package unnamed;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendeza.lite.R;

import java.util.ArrayList;
import java.util.List;

public class StringSpinnerAdapter extends BaseAdapter {

    private List<String> options = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;

    /**
     * Position 0 is always the "Select" prompt, so the caller's option i sits at position i + 1; a
     * list of 3 gives a count of 4.
     */
    public StringSpinnerAdapter(final Context context, final List<String> options) {
        this.options.add("Select");
        this.options.addAll(options);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {

    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(final int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // The prompt entry is always present, so the adapter never reports itself empty, even for
        // an empty options list.
        return false;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A recycled convertView is reused; the color is set in both branches because a recycled
        // view may have shown the prompt before.
        View view = convertView;
        if (convertView == null) {
            view = inflater.inflate(R.layout.simple_spinner_item, parent, false);
        }

        TextView label = (TextView) view;
        label.setText(options.get(position));
        if (position == 0) {
            label.setTextColor(context.getResources().getColor(R.color.body_text_hint));
        } else {
            label.setTextColor(context.getResources().getColor(R.color.body_text_1));
        }
        return view;
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            // The drop-down uses the platform layout, unlike the app layout in getView; both are
            // cast to TextView, so each layout's root must be a TextView.
            view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent,
                    false);
        }

        TextView label = (TextView) view;
        label.setText(options.get(position));
        if (position == 0) {
            label.setTextColor(context.getResources().getColor(R.color.body_text_hint));
        } else {
            label.setTextColor(context.getResources().getColor(R.color.body_text_1));
        }
        return view;
    }
}
