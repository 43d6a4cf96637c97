/*
 * Binds a list of Article objects to RecyclerView cards for a blog list. onCreateViewHolder
 * inflates the card layout, and ViewHolder looks up its child views once. onBindViewHolder then
 * fills the title, date field and category as rendered HTML, loads the cover image through
 * Picasso, and installs a click handler that opens BlogViewActivity for that article. The adapter
 * reads the list it was given in place, so changes to that list appear only after the RecyclerView
 * is notified.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterBlog extends RecyclerView.Adapter<AdapterBlog.ViewHolder> {

    /**
     * Kept by reference from the constructor, not copied; its size is the item count.
     */
    private ArrayList<Article> mDataset;
    private LayoutInflater mInflater;
    private AdapterBlog.ItemClickListener mClickListener;

    public AdapterBlog(Context context, ArrayList<Article> dataset) {
        this.mInflater = LayoutInflater.from(context);
        this.mDataset = dataset;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = mInflater.inflate(R.layout.activity_blog_list, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {

        String itemTitle = mDataset.get(i).getTitle();
        String itemData = mDataset.get(i).getData();
        String itemCategory = mDataset.get(i).getCategory();

        String itemImage = mDataset.get(i).getImage();

        viewHolder.txtTitle.setText(Html.fromHtml(itemTitle));
        // The image URL is site_url + "/GetImage/" + image + "-w=400-h=250-q=90/" + id + ".jpg",
        // so image "x" and id 7 give .../GetImage/x-w=400-h=250-q=90/7.jpg. fit().centerCrop()
        // scales the image to the ImageView, and the placeholder shows until it loads.
        Picasso.with(mInflater.getContext()).load(mInflater.getContext().getResources().getString(R.string.site_url) + "/GetImage/" + itemImage + "-w=400-h=250-q=90/" + mDataset.get(i).getId() + ".jpg").fit().centerCrop().placeholder(R.drawable.ic_placeholder).into(viewHolder.imgArticle);
        viewHolder.txtData.setText(Html.fromHtml(itemData));
        viewHolder.txtCategory.setText(Html.fromHtml(itemCategory));

        // A new listener replaces the old one each time a recycled card is rebound, and it
        // captures the position i this card was bound with.
        viewHolder.cardArticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), BlogViewActivity.class);
                // The article id is passed under the extra key "id".
                intent.putExtra("id", mDataset.get(i).getId());
                v.getContext().startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Looks up the card's child views once, so binding does not search the view hierarchy again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtTitle;
        TextView txtData;
        TextView txtCategory;
        ImageView imgArticle;
        CardView cardArticle;

        ViewHolder(View itemView) {
            super(itemView);

            txtTitle = itemView.findViewById(R.id.textBlogTitle);
            txtData = itemView.findViewById(R.id.textBlogData);
            txtCategory = itemView.findViewById(R.id.textBlogCategory);
            imgArticle = itemView.findViewById(R.id.imageBlogImage);

            cardArticle = itemView.findViewById(R.id.cardArticle);

        }

        @Override
        public void onClick(View v) {
            if (mClickListener != null) mClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    void setClickListener(AdapterBlog.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
