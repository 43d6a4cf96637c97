/*
 * Binds each Previsioni5D entry to a row with the date, day and night texts, maximum and minimum
 * temperatures, rain amount with probability, wind direction with gusts, and two icons. Numeric
 * parts arrive as strings and are joined with their units here. Rain probabilities above 50 are
 * coloured blue. Every field, including the rain colour, is set on each bind, so recycled rows
 * show nothing from an earlier day. Item clicks reach the listener given to setClickListener.
 */
package it.zenlano.materameteo;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterMainPrevisioni5D extends RecyclerView.Adapter<AdapterMainPrevisioni5D.ViewHolder> {

    private ArrayList<Previsioni5D> mDataset;
    private LayoutInflater mInflater;
    private AdapterMainPrevisioni5D.ItemClickListener mClickListener;

    public AdapterMainPrevisioni5D(Context context, ArrayList<Previsioni5D> dataset) {
        this.mInflater = LayoutInflater.from(context);
        this.mDataset = dataset;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = mInflater.inflate(R.layout.activity_main_list5d, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {

        String itemDate = mDataset.get(i).getDate();
        String itemTextDay = mDataset.get(i).getTextDay();
        String itemTextNight = mDataset.get(i).getTextNight();
        // A maximum of "24" and a minimum of "15" show as "24°" and "15°".
        String itemTempMax = mDataset.get(i).getTempMax() + "°";
        String itemTempMin = mDataset.get(i).getTempMin() + "°";
        // Rain reads amount, then probability: "3" and "60" give "3mm (60%)".
        String itemRainDay = mDataset.get(i).getRainDay() + "mm (" + mDataset.get(i).getRainProbDay() + "%)";
        String itemRainNight = mDataset.get(i).getRainNight() + "mm (" + mDataset.get(i).getRainProbNight() + "%)";
        // Wind reads direction, then gusts: "NE" and "40" give "NE 40km/h".
        String itemWindDay = mDataset.get(i).getWindDirDay() + " " + mDataset.get(i).getWindGustsDay() + "km/h";
        String itemWindNight = mDataset.get(i).getWindDirNight() + " " + mDataset.get(i).getWindGustsNight() + "km/h";

        // Only the date is parsed as HTML; the other texts are set as plain strings.
        viewHolder.txtDate.setText(Html.fromHtml(itemDate));
        viewHolder.txtTextDay.setText(itemTextDay);
        viewHolder.txtTextNight.setText(itemTextNight);
        viewHolder.txtRainDay.setText(itemRainDay);
        viewHolder.txtRainNight.setText(itemRainNight);
        viewHolder.txtWindDay.setText(itemWindDay);
        viewHolder.txtWindNight.setText(itemWindNight);
        viewHolder.txtTempMax.setText(itemTempMax);
        viewHolder.txtTempMin.setText(itemTempMin);

        // Highlight rain with a high probability. A reused row gets back the default colour,
        // which the wind text keeps.
        if (Integer.parseInt(mDataset.get(i).getRainProbDay()) > 50)
            viewHolder.txtRainDay.setTextColor(Color.rgb(0, 107, 204));
        else
            viewHolder.txtRainDay.setTextColor(viewHolder.txtWindDay.getTextColors());
        // Night follows the same rule. getRainProbNight must be an integer string, and exactly 50
        // stays uncoloured while 51 turns blue.
        if (Integer.parseInt(mDataset.get(i).getRainProbNight()) > 50)
            viewHolder.txtRainNight.setTextColor(Color.rgb(0, 107, 204));
        else
            viewHolder.txtRainNight.setTextColor(viewHolder.txtWindNight.getTextColors());

        // Each icon name becomes a drawable name with "-" replaced by "_" and an "ic_" prefix. An
        // unknown name yields id 0.
        int id = mInflater.getContext().getResources().getIdentifier("ic_" + mDataset.get(i).getIconDay().replace("-", "_"), "drawable", mInflater.getContext().getPackageName());
        viewHolder.imgIconDay.setImageResource(id);

        // id is reused for the night icon once the day icon has been set.
        id = mInflater.getContext().getResources().getIdentifier("ic_" + mDataset.get(i).getIconNight().replace("-", "_"), "drawable", mInflater.getContext().getPackageName());
        viewHolder.imgIconNight.setImageResource(id);

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtDate;
        TextView txtTextDay;
        TextView txtTextNight;
        TextView txtTempMax;
        TextView txtTempMin;
        TextView txtRainDay;
        TextView txtRainNight;
        TextView txtWindDay;
        TextView txtWindNight;
        ImageView imgIconDay;
        ImageView imgIconNight;

        ViewHolder(View itemView) {
            super(itemView);

            txtDate = itemView.findViewById(R.id.textList5DDate);
            txtTextDay = itemView.findViewById(R.id.textList5DTextDay);
            txtTextNight = itemView.findViewById(R.id.textList5DTextNight);
            txtTempMax = itemView.findViewById(R.id.textList5DTempMax);
            txtTempMin = itemView.findViewById(R.id.textList5DTempMin);
            txtRainDay = itemView.findViewById(R.id.textList5DRainDay);
            txtRainNight = itemView.findViewById(R.id.textList5DRainNight);
            txtWindDay = itemView.findViewById(R.id.textList5DWindDay);
            txtWindNight = itemView.findViewById(R.id.textList5DWindNight);
            imgIconDay = itemView.findViewById(R.id.imageList5DDayIcon);
            imgIconNight = itemView.findViewById(R.id.imageList5DNightIcon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position may be NO_POSITION (-1) if the data changed and layout has not run yet.
            if (mClickListener != null) mClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    /**
     * Passing null stops click forwarding, since onClick checks for it.
     */
    void setClickListener(AdapterMainPrevisioni5D.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
