package com.zoho.livechat.android.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.adapter.ArticleListAdapter;
import app.chat3.ArticleListFetcher;
import app.chat3.ChatSession;
import app.dialog.ArticleListFragment;
import app.dialog.ArticlesHostFragment;
import app.dialog.CategoryFragment;
import app.livechat.IdRes;
import app.livechat.LayoutRes;
import app.livechat.StringIds;
import app.state.Article;

/**
 * The SDK's help screen, opened by the launcher: ArticlesHostFragment puts the categories or the article list into
 * fragment_container, and a category's articles go on the back stack. Where the screen shows rows, the action bar
 * offers a search over all articles, whose results replace the screen until the search is closed.
 */
public class SalesIQActivity extends AppCompatActivity {

    private View fragmentContainer;
    private RecyclerView searchResults;
    private ArticleListAdapter searchAdapter;

    private final BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            if ("search_articles".equals(intent.getStringExtra("message"))) {
                searchAdapter.updateItems((ArrayList<Article>) intent.getSerializableExtra("searchList"));
                showSearchResults(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_salesiq);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fragmentContainer = findViewById(IdRes.fragment_container);
        searchResults = findViewById(IdRes.search_results);
        searchAdapter = new ArticleListAdapter(null, article -> startActivity(new Intent(this, ArticlesActivity.class)
                .putExtra("article_id", article.getArticleId())));
        searchResults.setLayoutManager(new LinearLayoutManager(this));
        searchResults.setAdapter(searchAdapter);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(IdRes.fragment_container, new ArticlesHostFragment()).commit();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(searchReceiver, new IntentFilter("receivearticles"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(searchReceiver);
        super.onDestroy();
    }

    /** Whether the screen in front was opened from a category (it is on the back stack): it shows its own title. */
    public boolean isShowingCategory() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    /** Gives the action bar the help screens' own title. */
    public void showDefaultTitle() {
        getSupportActionBar().setTitle(ChatSession.getDefaultTitle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Fragment shown = getSupportFragmentManager().findFragmentById(IdRes.fragment_container);
        boolean hasRows = shown instanceof CategoryFragment ? ((CategoryFragment) shown).hasCategories()
                : shown instanceof ArticleListFragment && ((ArticleListFragment) shown).hasArticles();
        if (hasRows) {
            SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    new ArticleListFetcher(null, 99, query).start();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
            MenuItem search = menu.add(StringIds.strNBeta).setActionView(searchView)
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    showSearchResults(false);
                    return true;
                }
            });
        }
        return true;
    }

    private void showSearchResults(boolean show) {
        searchResults.setVisibility(show ? View.VISIBLE : View.GONE);
        fragmentContainer.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
