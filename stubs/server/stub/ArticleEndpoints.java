package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stub.StubServer.Response;

/** Help articles and their categories: list (search, category, limit), one article, votes, the article style sheet. */
public final class ArticleEndpoints {

    /** An article as the server keeps it, with its counts. */
    public static final class Article {
        public final String id;
        public final String categoryId;
        public final String categoryName;
        public final String title;
        public final String content;
        public final long createdTime = System.currentTimeMillis();
        public volatile int viewed;
        public volatile int liked;
        public volatile int disliked;

        Article(String id, String categoryId, String categoryName, String title, String content) {
            this.id = id;
            this.categoryId = categoryId;
            this.categoryName = categoryName;
            this.title = title;
            this.content = content;
        }

        JsonObject toJson(boolean withContent) {
            JsonObject category = new JsonObject();
            category.addProperty("id", categoryId);
            category.addProperty("name", categoryName);
            JsonObject stats = new JsonObject();
            stats.addProperty("viewed", viewed);
            stats.addProperty("liked", liked);
            stats.addProperty("disliked", disliked);
            JsonObject creator = new JsonObject();
            creator.addProperty("display_name", "Support team");
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("title", title);
            if (withContent) json.addProperty("content", content);
            json.add("category", category);
            json.add("stats", stats);
            json.addProperty("created_time", createdTime);
            json.addProperty("modified_time", createdTime);
            json.add("creator", creator);
            return json;
        }
    }

    /** The style sheet the article screen applies to article content. */
    public volatile String css = "body { font-family: sans-serif; color: #202124; }";

    private final Map<String, Article> articles = new LinkedHashMap<>();
    /** Who voted on what: "visitor/article" keys, so that each visitor's like or dislike counts once. */
    private final Set<String> votes = ConcurrentHashMap.newKeySet();

    ArticleEndpoints(StubServer server) {
        server.route("GET", "/visitor/v2/([^/]+)/articles", this::list);
        server.route("GET", "/visitor/v2/([^/]+)/articles/categories", this::categories);
        server.route("GET", "/visitor/v2/([^/]+)/articles/style\\.css",
                r -> new Response(200, css.getBytes(StandardCharsets.UTF_8), "text/css"));
        server.route("GET", "/visitor/v2/([^/]+)/articles/([^/]+)", this::one);
        server.route("POST", "/visitor/v2/([^/]+)/articles/([^/]+)/vote", this::vote);
    }

    /** Adds an article that the list, search and category endpoints will serve. */
    public synchronized Article add(String id, String categoryId, String categoryName, String title, String content) {
        Article article = new Article(id, categoryId, categoryName, title, content);
        articles.put(id, article);
        return article;
    }

    /** Removes every article (and so every category). */
    public synchronized void clear() {
        articles.clear();
    }

    public synchronized Article article(String id) {
        return articles.get(id);
    }

    private synchronized Response list(StubServer.Request request) {
        String category = request.query.get("category_id");
        String search = request.query.getOrDefault("search_query", "").toLowerCase(Locale.ROOT);
        int limit = request.query.containsKey("limit") ? Integer.parseInt(request.query.get("limit")) : Integer.MAX_VALUE;
        if (category != null && articles.values().stream().noneMatch(a -> a.categoryId.equals(category))) {
            return Response.error(400, 17001, "Invalid Category Id");
        }
        JsonArray data = new JsonArray();
        articles.values().stream()
                .filter(a -> category == null || a.categoryId.equals(category))
                .filter(a -> search.isEmpty() || a.title.toLowerCase(Locale.ROOT).contains(search)
                        || a.content.toLowerCase(Locale.ROOT).contains(search))
                .limit(limit)
                .forEach(a -> data.add(a.toJson(false)));
        JsonObject body = new JsonObject();
        body.addProperty("object", "list");
        body.add("data", data);
        return Response.ok(body);
    }

    private synchronized Response categories(StubServer.Request request) {
        String ids = request.query.get("ids");
        List<String> wanted = ids == null || ids.isEmpty() ? null : Arrays.asList(ids.split(","));
        Map<String, JsonObject> byId = new LinkedHashMap<>();
        for (Article a : articles.values()) {
            if (wanted != null && !wanted.contains(a.categoryId)) continue;
            JsonObject category = byId.computeIfAbsent(a.categoryId, id -> {
                JsonObject c = new JsonObject();
                c.addProperty("categoryid", id);
                c.addProperty("categoryname", a.categoryName);
                c.addProperty("count", 0);
                return c;
            });
            category.addProperty("count", category.get("count").getAsInt() + 1);
        }
        JsonArray data = new JsonArray();
        byId.values().forEach(data::add);
        JsonObject body = new JsonObject();
        body.add("data", data);
        return Response.ok(body);
    }

    private synchronized Response one(StubServer.Request request) {
        Article article = articles.get(request.param(1));
        if (article == null) return Response.error(404, 17002, "Invalid Article Id");
        JsonObject body = new JsonObject();
        body.add("data", article.toJson(true));
        return Response.ok(body);
    }

    /** A like (type 3) or dislike (type 4) counts once per visitor; a repeated one answers type 2; "viewed" is type 1. */
    private synchronized Response vote(StubServer.Request request) {
        Article article = articles.get(request.param(1));
        if (article == null) return Response.error(404, 17002, "Invalid Article Id");
        String action = request.json().get("action").getAsString();
        int type;
        if ("viewed".equals(action)) {
            article.viewed++;
            type = 1;
        } else if (!votes.add(request.header("x-visitor-id") + "/" + article.id)) {
            type = 2;
        } else if ("like".equals(action)) {
            article.liked++;
            type = 3;
        } else {
            article.disliked++;
            type = 4;
        }
        JsonArray types = new JsonArray();
        types.add(type);
        JsonObject body = new JsonObject();
        body.add("type", types);
        body.addProperty("id", "[\"" + article.id + "\"]");
        return Response.ok(body);
    }
}
