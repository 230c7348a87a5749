/*
 * Shows a list of Article items as rows inflated from item_article. Each row is bound by an
 * ActionItemHolder that also receives the listener. updateItems swaps the whole list and refreshes
 * every row. The list passed in is kept itself rather than copied.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.chat.listener.ActionItemListener;
import app.chat.view.ActionItemHolder;
import app.livechat.LayoutRes;
import app.state.Article;

/** The article rows of an article list (ArticleListFragment, search results); a tap on a row goes to the listener. */
public class ArticleListAdapter extends RecyclerView.Adapter<ActionItemHolder> {

    /**
     * Not final because updateItems replaces it. It is never null.
     */
    private ArrayList<Article> items;
    private final ActionItemListener listener;

    public ArticleListAdapter(ArrayList<Article> items, ActionItemListener listener) {
        // A null list becomes an empty one, so the counts are 0 instead of throwing.
        this.items = items != null ? items : new ArrayList<>();
        this.listener = listener;
    }

    /** Shows these articles instead; null shows none. */
    public void updateItems(ArrayList<Article> items) {
        this.items = items != null ? items : new ArrayList<>();
        // A full refresh, since the new list may differ in any row.
        notifyDataSetChanged();
    }

    /**
     * Same value as getItemCount, for callers that do not go through RecyclerView.
     */
    public int getCount() {
        return items.size();
    }

    @Override
    public ActionItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ActionItemHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_article, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(ActionItemHolder holder, int position) {
        holder.bindActionItem(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
