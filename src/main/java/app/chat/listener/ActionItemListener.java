package app.chat.listener;

import app.state.Article;

/** Told when the visitor taps an article row of an article list. */
public interface ActionItemListener {
    /**
     * Gets the tapped row's article, not its position in the list.
     */
    void onArticleClick(Article article);
}
