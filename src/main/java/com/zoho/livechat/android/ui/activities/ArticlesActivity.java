package com.zoho.livechat.android.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.chat3.ArticleFetcher;
import app.chat3.ArticleVoteTask;
import app.chat3.ChatSession;
import app.livechat.IdRes;
import app.livechat.LayoutRes;
import app.livechat.R;
import app.prefs.AppPreferences;
import app.state.Article;

/**
 * The SDK's article screen, opened with the extra "article_id": the stored article (its title, views and votes, and
 * its content styled by the article style sheet of the app's settings), shown again when a fresh copy or a vote's
 * answer arrives. Opening it marks the article read and reports the view; the buttons like or dislike it.
 */
public class ArticlesActivity extends AppCompatActivity {

    private String articleId;
    private Article article;
    private TextView titleText, viewsText;
    private WebView contentView;
    private Button likeButton, dislikeButton;

    private final BroadcastReceiver articlesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if ("articles".equals(message) && articleId.equals(intent.getStringExtra("article_id"))
                    || "articles_vote".equals(message) && articleId.equals(intent.getStringExtra("articleId"))) {
                showArticle();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_article);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        articleId = getIntent().getStringExtra("article_id");
        titleText = findViewById(IdRes.articleTitle);
        viewsText = findViewById(IdRes.article_views);
        contentView = findViewById(IdRes.article_content);
        likeButton = findViewById(IdRes.article_like);
        dislikeButton = findViewById(IdRes.article_dislike);
        likeButton.setOnClickListener(v -> vote("like", article.getLikes()));
        dislikeButton.setOnClickListener(v -> vote("dislike", article.getDislikes()));
        LocalBroadcastManager.getInstance(this).registerReceiver(articlesReceiver, new IntentFilter("receivearticles"));
        showArticle();
        ChatSession.markArticleRead(articleId);
        // The view is reported before the article is fetched again, so that the fresh copy counts it.
        new Thread(() -> {
            new ArticleVoteTask(articleId, "viewed", 0).run();
            new ArticleFetcher(articleId).run();
        }).start();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(articlesReceiver);
        super.onDestroy();
    }

    private void vote(String action, int currentCount) {
        new ArticleVoteTask(articleId, action, currentCount).start();
    }

    private void showArticle() {
        article = ChatSession.getArticle(articleId);
        boolean stored = article != null;
        likeButton.setEnabled(stored);
        dislikeButton.setEnabled(stored);
        if (!stored) {
            return;
        }
        setTitle(article.getCategoryName());
        titleText.setText(ChatSession.formatText(article.getTitle()));
        int views = article.getVisitorsViewed();
        viewsText.setText(getString(views > 1 ? R.string.article_views_plural : R.string.article_views_single, views));
        likeButton.setText(getString(R.string.article_like, article.getLikes()));
        dislikeButton.setText(getString(R.string.article_dislike, article.getDislikes()));
        String css = AppPreferences.getPreferences().getString("article_css", "");
        String content = article.getContent() != null ? article.getContent() : "";
        contentView.loadDataWithBaseURL(null, "<html><head><style>" + css + "</style></head><body>" + content + "</body></html>",
                "text/html", "UTF-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
