/*
 * Checks the blog screens against the API server started by Hosted. It covers the article list
 * opened from the drawer, its cap at thirty items, the tap that opens an article, and the article
 * screen with its share intent.
 */
package it.zenlano.materameteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

public class BlogTest extends Hosted {

    @Test
    public void articleListShowsAtMostThirtyAndOpensTheTappedOne() throws Exception {
        BlogActivity blog = openFromDrawer(R.id.nav_news);
        RecyclerView list = blog.findViewById(R.id.listBlog);
        // The server's list holds three articles, which is below the cap.
        assertEquals(3, list.getAdapter().getItemCount());
        // Position 1 is the second card, and its tap must carry the id "11".
        View card = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Allerta gialla per piogge sul Metapontino", text(card, R.id.textBlogTitle));
        assertEquals("14/12/2026", text(card, R.id.textBlogData));
        assertEquals("Allerte", text(card, R.id.textBlogCategory));

        card.findViewById(R.id.cardArticle).performClick();
        // getNextStartedActivity also removes the intent, so each started intent can be checked
        // only once.
        Intent article = shadowOf(blog).getNextStartedActivity();
        assertEquals(BlogViewActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("11", article.getStringExtra("id"));

        ArrayList<HashMap<String, String>> many = new ArrayList<>();
        for (int i = 0; i < 35; i++) {
            HashMap<String, String> item = new HashMap<>();
            item.put("id", String.valueOf(i));
            item.put("title", "Articolo " + i);
            item.put("image", "placeholder");
            item.put("category", "Clima");
            item.put("data", "01/12/2026");
            many.add(item);
        }
        // Feeds 35 maps straight into the activity's callback without any request; only the first
        // 30 may reach the adapter.
        blog.onCompleted(many, "");
        assertEquals(30, ((RecyclerView) blog.findViewById(R.id.listBlog)).getAdapter().getItemCount());
    }

    @Test
    public void articleShowsItsTextUnderItsCategoryAndShares() throws Exception {
        BlogViewActivity article = launch(new Intent(RuntimeEnvironment.getApplication(), BlogViewActivity.class).putExtra("id", "12"));
        View screen = article.getWindow().getDecorView();
        // The screen title is the article's category.
        assertEquals("Previsioni", article.getTitle().toString());
        assertEquals("Neve in arrivo sulla Murgia?", text(screen, R.id.articleTitle));
        assertEquals("16/12/2026", text(screen, R.id.articleData));
        assertEquals("Redazione", text(screen, R.id.articleUser));
        assertTrue(text(screen, R.id.articleText).startsWith("Una discesa di aria fredda"));
        // The loading overlay is gone once settle has let the request finish.
        assertEquals(View.GONE, article.findViewById(R.id.progressBarHolder).getVisibility());

        article.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(article).getNextStartedActivity();
        // The share intent travels wrapped in a chooser, as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is the title, then " | ", then the article's URL. The URL's last segment is the
        // title in lower case, with spaces turned into hyphens and the question mark dropped:
        // "Neve in arrivo sulla Murgia?" becomes "neve-in-arrivo-sulla-murgia".
        assertEquals("Neve in arrivo sulla Murgia? | https://www.blog-host.example/blog/view/12/neve-in-arrivo-sulla-murgia",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
