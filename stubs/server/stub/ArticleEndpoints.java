package stub;

/** Help articles and their categories: list (search, category, limit), one article, votes, the article style sheet. */
public final class ArticleEndpoints {
    private final StubServer server;

    ArticleEndpoints(StubServer server) {
        this.server = server;
    }
}
