/*
 * Supplies spinner rows that pair a drawable resource with a label, taken from parallel arrays.
 * getItem returns the matching entry of id.
 */
package it.zenlano.materameteo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AdapterSpinnerCities extends BaseAdapter {

    Context context;
    int[] icons;
    String[] iconNames;
    String[] id;
    LayoutInflater inflater;

    public AdapterSpinnerCities(Context applicationContext, int[] icons, String[] iconNames, String[] id) {
        context = applicationContext;
        this.icons = icons;
        this.id = id;
        this.iconNames = iconNames;
        inflater = LayoutInflater.from(applicationContext);
    }

    @Override
    public int getCount() {
        // The count follows icons, so iconNames and id must be at least as long for getView and
        // getItem to stay in bounds.
        return icons.length;
    }

    @Override
    public String getItem(int i) {
        return id[i];
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so only getItem tells entries apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call without a parent; the recycled view is not reused.
        view = inflater.inflate(R.layout.spinner_cities, null);
        ImageView icon = view.findViewById(R.id.imageView);
        TextView names = view.findViewById(R.id.textView);
        icon.setImageResource(icons[i]);
        names.setText(iconNames[i]);
        return view;
    }
}
