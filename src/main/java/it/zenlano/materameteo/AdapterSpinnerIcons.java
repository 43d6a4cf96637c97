/*
 * Supplies spinner rows that show a drawable, looked up by icon name, beside a label taken from
 * parallel arrays. getItem returns the matching entry of ids.
 */
package it.zenlano.materameteo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AdapterSpinnerIcons extends BaseAdapter {

    Context context;
    String[] icons;
    String[] texts;
    String[] ids;
    LayoutInflater inflater;

    /**
     * The argument order is names, icons, ids, and the names become the row labels.
     */
    public AdapterSpinnerIcons(Context applicationContext, String[] names, String[] icons, String[] ids) {
        context = applicationContext;
        this.icons = icons;
        this.ids = ids;
        this.texts = names;
        inflater = LayoutInflater.from(applicationContext);
    }

    @Override
    public int getCount() {
        // The count follows icons, so texts and ids must be at least as long.
        return icons.length;
    }

    @Override
    public String getItem(int i) {
        return ids[i];
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so getItem is what identifies an entry.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on each call without a parent; the recycled view is not reused.
        view = inflater.inflate(R.layout.spinner_icons, null);
        ImageView icon = view.findViewById(R.id.imageView);
        TextView names = view.findViewById(R.id.textView);

        // Resolve the drawable from the icon name, e.g. "partly-cloudy" -> ic_partly_cloudy
        int id = view.getContext().getResources().getIdentifier("ic_" + icons[i].replace("-", "_"), "drawable", view.getContext().getPackageName());
        // An unknown icon name gives id 0 from getIdentifier.
        icon.setImageResource(id);
        names.setText(texts[i]);
        return view;
    }
}
