/*
 * Shows a list of Category items as rows inflated from item_category. Each row is bound by a
 * ConversationItemHolder that also holds the listener. updateItems replaces the held list and
 * redraws every row. The caller's list is kept as it is, so the caller's later changes show after
 * a notify.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.chat.listener.ConversationListener;
import app.chat.view.ConversationItemHolder;
import app.livechat.LayoutRes;
import app.state.Category;

/** The category rows of the help screens (CategoryFragment); a tap on a row goes to the listener. */
public class CategoriesAdapter extends RecyclerView.Adapter<ConversationItemHolder> {

    /**
     * Replaced by updateItems and never null.
     */
    private ArrayList<Category> items;
    private final ConversationListener listener;

    public CategoriesAdapter(ArrayList<Category> items, ConversationListener listener) {
        // A null list becomes an empty one, so getCount and getItemCount return 0.
        this.items = items != null ? items : new ArrayList<>();
        this.listener = listener;
    }

    /** Shows these categories instead; null shows none. */
    public void updateItems(ArrayList<Category> items) {
        this.items = items != null ? items : new ArrayList<>();
        // Every row may change with the new list, so all rows are rebound.
        notifyDataSetChanged();
    }

    public int getCount() {
        return items.size();
    }

    @Override
    public ConversationItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        return new ConversationItemHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_category, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(ConversationItemHolder holder, int position) {
        holder.bindConversation(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
