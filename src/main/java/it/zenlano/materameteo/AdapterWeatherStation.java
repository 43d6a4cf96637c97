/*
 * Binds WeatherStation entries to cards that show the name, status text, last update and
 * temperature. Tapping a card opens StazioniViewActivity with the station id. The status label's
 * background switches between online and offline colours by status code, and the temperature text
 * takes its colour from the entry. Both colours are set on every bind, so recycled cards do not
 * keep a previous station's look.
 */
package it.zenlano.materameteo;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterWeatherStation extends RecyclerView.Adapter<AdapterWeatherStation.ViewHolder> {

    private ArrayList<WeatherStation> mDataset;
    private LayoutInflater mInflater;
    private AdapterWeatherStation.ItemClickListener mClickListener;

    public AdapterWeatherStation(Context context, ArrayList<WeatherStation> dataset) {
        this.mInflater = LayoutInflater.from(context);
        this.mDataset = dataset;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = mInflater.inflate(R.layout.activity_stazioni_list, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {

        String itemTitle = mDataset.get(i).getTitle();
        String itemStato = mDataset.get(i).getStato_text();
        // The update line is built as "il <date> alle <time>" from the entry's two fields before
        // HTML rendering.
        String itemUpdate = "il " + mDataset.get(i).getDate() + " alle " + mDataset.get(i).getTime();
        // The temperature gets a degree sign, so "18" becomes "18°".
        String itemTemp = mDataset.get(i).getTemp() + "°";

        viewHolder.txtTitle.setText(Html.fromHtml(itemTitle));
        viewHolder.txtStato.setText(Html.fromHtml(itemStato));
        viewHolder.txtUpdate.setText(Html.fromHtml(itemUpdate));
        viewHolder.txtTemp.setText(Html.fromHtml(itemTemp));
        // getTemp_color is used as a packed colour int, not as a resource id.
        viewHolder.txtTemp.setTextColor(mDataset.get(i).getTemp_color());

        // Status "2" means the station is online
        if (mDataset.get(i).getStato().equalsIgnoreCase("2"))
            viewHolder.txtStato.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.colorOnline));
        else
            viewHolder.txtStato.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.colorOffline));

        // The listener is replaced on each bind and captures the position i, passing that entry's
        // id as the extra "id".
        viewHolder.cardStazioni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), StazioniViewActivity.class);
                intent.putExtra("id", mDataset.get(i).getId());
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtTitle;
        TextView txtTemp;
        TextView txtUpdate;
        TextView txtStato;
        CardView cardStazioni;

        ViewHolder(View itemView) {
            super(itemView);

            txtTitle = itemView.findViewById(R.id.textStazioniTitle);
            txtTemp = itemView.findViewById(R.id.textStazioniTemp);
            txtUpdate = itemView.findViewById(R.id.textStazioniUpdate);
            txtStato = itemView.findViewById(R.id.textStazioniStato);
            cardStazioni = itemView.findViewById(R.id.cardStazioni);

        }

        @Override
        public void onClick(View v) {
            // Forwards the adapter position, which is NO_POSITION (-1) while an update is pending,
            // to the listener set through setClickListener.
            if (mClickListener != null) mClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    void setClickListener(AdapterWeatherStation.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
