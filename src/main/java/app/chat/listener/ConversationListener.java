package app.chat.listener;

import app.state.Category;

/** Told when the visitor taps a category row of the help screens. */
public interface ConversationListener {
    /**
     * Gets the tapped row's category, not its position in the list.
     */
    void onCategoryClick(Category category);
}
