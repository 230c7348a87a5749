package app.listeners;

import app.state.Article;

/** Told when the visitor taps a recent article row. */
public interface OptionListener {
    /**
     * Receives the article shown in the tapped row.
     */
    void onArticleClick(Article article);
}
