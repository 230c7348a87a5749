package app.chat3;

/**
 * Fetches all the help articles in the background for the help screens, which show the stored categories and
 * refresh on the "receivearticles" broadcast that the fetch sends.
 */
public class ArticlesPrefetchThread extends Thread {

    @Override
    public void run() {
        // A null category fetches every article rather than one category.
        new ArticleListFetcher(null, 99, "").run();
    }
}
