package app.livechat;

/** Layout resource IDs. */
public final class LayoutRes {
    public static final int activity_article = R.layout.activity_article;
    public static final int activity_salesiq = R.layout.activity_salesiq;
    public static final int fragment_article_list = R.layout.fragment_article_list;
    public static final int fragment_articles_host = R.layout.fragment_articles_host;
    public static final int fragment_categories = R.layout.fragment_categories;
    public static final int item_article = R.layout.item_article;
    public static final int item_category = R.layout.item_category;
    public static final int item_recent_article = R.layout.item_recent_article;
}
