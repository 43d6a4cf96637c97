/*
 * Binds each Previsioni12H entry to a row that shows the time, the text, the temperature on the
 * entry's own background colour, the precipitation probability and a weather icon found by name.
 * Holders here are not recycled, so the per-row styling never has to be reset. Row taps go through
 * ItemClickListener when mClickListener is set.
 */
package it.zenlano.materameteo;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterMainPrevisioni12H extends RecyclerView.Adapter<AdapterMainPrevisioni12H.ViewHolder> {

    private ArrayList<Previsioni12H> mDataset;
    private LayoutInflater mInflater;
    private AdapterMainPrevisioni12H.ItemClickListener mClickListener;

    public AdapterMainPrevisioni12H(Context context, ArrayList<Previsioni12H> dataset) {
        this.mInflater = LayoutInflater.from(context);
        this.mDataset = dataset;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = mInflater.inflate(R.layout.activity_main_list12h, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {

        // Keeping holders out of reuse means the transparent badge set below for a low probability
        // never shows on another entry's row.
        viewHolder.setIsRecyclable(false);

        String itemTime = mDataset.get(i).getTime();
        String itemText = mDataset.get(i).getText();
        String itemIcon = mDataset.get(i).getIcon();
        int itemColor = mDataset.get(i).getColor();
        String itemTemp = mDataset.get(i).getTemp();
        String itemPrec = mDataset.get(i).getPrec();

        viewHolder.txtTime.setText(itemTime);
        viewHolder.txtText.setText(itemText);
        viewHolder.txtTemp.setText(itemTemp);
        viewHolder.txtTemp.setBackgroundColor(itemColor);
        // getPrec must hold an integer string such as "30", shown as "30%". A non-numeric value
        // makes parseInt below throw.
        viewHolder.txtPrec.setText(itemPrec + "%");

        // Hide the precipitation badge when the probability is low
        if (Integer.parseInt(itemPrec) < 50) viewHolder.txtPrec.getBackground().setAlpha(0);
        // The cut-off is strict: "49" hides both the background and the text, while "50" keeps
        // them.
        if (Integer.parseInt(itemPrec) < 50) viewHolder.txtPrec.setTextColor(Color.argb(0, 0, 0, 0));

        // The icon name maps to a drawable name, so "a-b" becomes ic_a_b. getIdentifier returns 0
        // when no such drawable exists.
        int id = mInflater.getContext().getResources().getIdentifier("ic_" + itemIcon.replace("-", "_"), "drawable", mInflater.getContext().getPackageName());
        viewHolder.imgIcon.setImageResource(id);

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtTime;
        TextView txtTemp;
        TextView txtText;
        ImageView imgIcon;
        TextView txtPrec;

        ViewHolder(View itemView) {
            super(itemView);

            txtTime = itemView.findViewById(R.id.textList12HTime);
            txtTemp = itemView.findViewById(R.id.textList12HTemp);
            txtText = itemView.findViewById(R.id.textList12HPrev);
            imgIcon = itemView.findViewById(R.id.imageList12HIcon);
            txtPrec = itemView.findViewById(R.id.textList12HProbPrec);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is pending.
            if (mClickListener != null) mClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
