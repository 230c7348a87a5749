package app.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.chat.view.OptionViewHolder;
import app.listeners.OptionListener;
import app.livechat.LayoutRes;
import app.state.Article;

/** The recent articles on the help screens' root (CategoryFragment), under one header; a tap goes to the listener. */
public class ArticlesAdapter extends RecyclerView.Adapter<OptionViewHolder> {

    private ArrayList<Article> items;
    private final OptionListener listener;

    public ArticlesAdapter(ArrayList<Article> items, OptionListener listener) {
        // Null becomes an empty list, so the counts never see null. The given list is kept, not
        // copied.
        this.items = items != null ? items : new ArrayList<>();
        this.listener = listener;
    }

    /** Shows these articles instead; null shows none. */
    public void updateItems(ArrayList<Article> items) {
        // The old list is dropped and every row is rebound, so the header moves to the new first
        // row.
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_recent_article, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        // Only the first row carries the header.
        holder.bind(items.get(position), position == 0, false);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
