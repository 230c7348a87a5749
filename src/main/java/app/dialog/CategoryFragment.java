/*
 * Shows the help categories from the session cache, plus a list of recent articles when this is
 * the parent screen, or an empty view with a chat prompt when there are no categories.
 * onCreateView binds the views before onActivityCreated reads the arguments, builds the categories
 * adapter, renders once and starts any needed fetches. Tapping a category pushes an article list
 * for it onto the back stack in the same container. updateContent chooses between content, spinner
 * and empty view. A local broadcast receiver, registered in onResume and removed in onPause, calls
 * updateContent again when an articles message arrives.
 */
package app.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ArticlesAdapter;
import app.adapter.CategoriesAdapter;
import app.chat3.ChatPrefs;
import app.chat3.ChatQueueHelper;
import app.chat3.ChatSession;
import app.chat3.ColorUtils;
import app.chat3.ArticleListFetcher;
import app.chat3.ArticlesPrefetchThread;
import app.chat.listener.ConversationListener;
import app.listeners.OptionListener;
import app.livechat.AttrIds;
import app.livechat.IdRes;
import app.livechat.LayoutRes;
import app.livechat.StringIds;
import app.prefs.AppPreferences;
import app.state.Article;
import app.state.Category;
import app.state.Chat;

import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class CategoryFragment extends ArticlesBaseFragment {
	
	private String categoryId = null;
	/**
	 * Set from the "parent_category" argument; recent articles are shown only when it is true.
	 */
	private boolean parentCategory = false;
	
	private NestedScrollView scrollView;
	private RecyclerView categoriesRecycler, articlesRecycler;
	private LinearLayout emptyView;
	private TextView headerText, messageText;
	private RelativeLayout chatPrompt;
	private ImageView iconView;
	private ProgressBar progressBar;
	
	private CategoriesAdapter categoriesAdapter;
	private ArticlesAdapter articlesAdapter;
	
	private String categoryTitle;
	
	/**
	 * Unlike the article list, the empty state here depends on ChatPrefs.isReady(). Before that,
	 * an empty cache shows the spinner; after it, the empty view. getCategories() must not return
	 * null, because its size is read directly. Returns early until onActivityCreated has built the
	 * adapter.
	 */
	private void updateContent(String oldCatId){
		if (categoriesAdapter == null) {
			return;
		} else {
			ArrayList<Category> updatedItems = ChatSession.getCategories();
			
			if (updatedItems.size() > 0) {
				scrollView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			} else if (!ChatPrefs.isReady()) {
				scrollView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				scrollView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				
				// The same four checks as in the article list decide whether the chat prompt
				// shows, and whether a current chat exists decides between the resume and start
				// text.
				if (ChatSession.canStartChat() && AppPreferences.isNetworkAvailable() && ChatSession.isVisitorAllowed() && ChatSession.isChatAllowed()) {
					chatPrompt.setVisibility(View.VISIBLE);
					
					if (ChatSession.getCurrentChat()!=null) {
						messageText.setText(StringIds.chat_prompt_resume);
					} else {
						messageText.setText(StringIds.chat_prompt_start);
					}
				} else {
					chatPrompt.setVisibility(View.GONE);
				}
			}
			// The adapter is refreshed in every branch, including with an empty list.
			categoriesAdapter.updateItems(updatedItems);
		}
	}
	
	public boolean hasCategories() {
		return categoriesAdapter != null && categoriesAdapter.getCount()>0;
	}
	
	public String getCategoryTitle() {
		return categoryTitle;
	}
	
	/**
	 * The header takes its natural height only when three things hold: the empty view is showing,
	 * the header is enabled, and the visitor is either not waiting for an agent or already has
	 * one. Otherwise its height is 0, so it takes no space. It must run after updateContent,
	 * because it reads the empty view's visibility.
	 */
	public void updateHeaderHeight() {
		ViewGroup.LayoutParams p = headerText.getLayoutParams();
		if (emptyView.getVisibility() == View.VISIBLE && (!ChatSession.isWaitingForAgent() || ChatSession.isAgentAssigned()) && ChatPrefs.isHeaderVisible()) {
			p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			// The subtitle text is set only while an activity is attached; the height change
			// applies either way.
			if (getActivity() != null && getActivity().getApplicationContext() != null) {
				headerText.setText(ChatSession.getSessionSubtitle(getActivity().getApplicationContext()));
			}
		} else {
			p.height = 0;
		}
		
		headerText.setLayoutParams(p);
	}
	
	/**
	 * Refreshes only the categories. The recent-articles list and the header height are not
	 * recomputed here.
	 */
	private BroadcastReceiver articlesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String message = intent.getStringExtra("message");
			
			if (message.equalsIgnoreCase("articles")) {
				updateContent(categoryId);
				
				try {
					if (getActivity() != null) {
						getActivity().invalidateOptionsMenu();
					}
				} catch (Exception e) {
					Log.e("Mobilisten", e.getMessage(), e);
				}
			}
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// Prefetch starts only when the cache is not ready and the session asks for preloading.
		if (!ChatPrefs.isReady() && ChatSession.shouldPreloadArticles()) {
			new ArticlesPrefetchThread().start();
		}
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			categoryTitle = bundle.getString("title");
			parentCategory = bundle.getBoolean("parent_category");
			categoryId = bundle.getString("category_id");
		}
		
		// Each category tap builds an ArticleListFragment with that category's name and id and
		// replaces this screen. The replacement is added to the back stack, so back returns here.
		categoriesAdapter = new CategoriesAdapter(null, new ConversationListener() {
			@Override
			public void onCategoryClick(Category category) {
				Bundle bundle = new Bundle();
				bundle.putString("title", category.getCategoryName());
				bundle.putString("category_id", category.getCategoryId());
				
				ArticleListFragment listFragment = new ArticleListFragment();
				listFragment.setArguments(bundle);
				
				getActivity().getSupportFragmentManager().beginTransaction()
						.replace(IdRes.fragment_container, listFragment, ArticleListFragment.class.getName())
						.addToBackStack(ArticleListFragment.class.getName())
						.commit();
			}
		});
		
		categoriesRecycler.setAdapter(categoriesAdapter);
		categoriesRecycler.setHasFixedSize(true);
		// Nested scrolling is off for both lists, so the enclosing NestedScrollView does all the
		// scrolling.
		categoriesRecycler.setNestedScrollingEnabled(false);
		categoriesRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
		updateContent(categoryId);
		updateHeaderHeight();
		
		// Collects the distinct category ids of the recent articles. For example, three recent
		// articles in categories A, A and B give the set {A, B}, so at most two fetches start.
		ArrayList<Article> articles = ChatSession.getRecentArticles();
		Set<String> categoryIDs = new HashSet<>();
		
		for (Article article : articles) {
			categoryIDs.add(article.getCategoryId());
		}
		
		// Fetch each category of the recent articles once
		for (String id : categoryIDs) {
			if (!ChatPrefs.isCategoryFetched(id)) {
				new ArticleListFetcher(id, 99, (String) null).start();
				
				// Marked fetched right after the fetch starts, not when it completes, so later
				// passes skip the category even while its fetch is still running.
				ChatPrefs.markCategoryFetched(id);
			}
		}
		
		// Recent articles show only on the parent screen and only when at least one exists. The
		// list is filled once here, and the receiver does not refresh it.
		if (articles.size() > 0 && parentCategory) {
			articlesRecycler.setVisibility(View.VISIBLE);
			
			articlesAdapter = new ArticlesAdapter(null, new OptionListener() {
				@Override
				public void onArticleClick(Article article) {
					// The article is marked read before the article screen opens.
					ChatSession.markArticleRead(article.getArticleId());
					
					Intent i = new Intent(getActivity(), ArticlesActivity.class);
					i.putExtra("article_id", article.getArticleId());
					
					startActivity(i);
				}
			});
			
			articlesRecycler.setAdapter(articlesAdapter);
			articlesRecycler.setHasFixedSize(true);
			articlesRecycler.setNestedScrollingEnabled(false);
			articlesRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
			articlesAdapter.updateItems(articles);
		} else {
			articlesRecycler.setVisibility(View.GONE);
		}
		
		chatPrompt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Chat currentChat = ChatSession.getCurrentChat();
				
				// Same rule as the article list: open the chat screen when a chat or session is
				// active, passing "temp_chid" when no chat id exists; otherwise show the
				// unavailable toast.
				if (ChatSession.isChatActive(currentChat) || ChatSession.isSessionActive()) {
					Intent i = new Intent(getActivity(), ChatActivity.class);
					
					i.putExtra("chid", currentChat != null && currentChat.getChatId() != null ? currentChat.getChatId() : "temp_chid");
					
					startActivity(i);
				} else {
					Toast.makeText(getContext(), StringIds.chat_unavailable, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(LayoutRes.fragment_categories, container, false);
		
		// Mirror the layout for right-to-left locales
		rootView.setRotationY(ChatQueueHelper.isRtl() ? 180 : 0);
		
		scrollView = rootView.findViewById(IdRes.scroll_view);
		categoriesRecycler = rootView.findViewById(IdRes.items_list);
		articlesRecycler = rootView.findViewById(IdRes.recent_articles_list);
		
		emptyView = rootView.findViewById(IdRes.empty_view);
		headerText = rootView.findViewById(IdRes.header_text);
		headerText.setTypeface(AppPreferences.getMediumTypeface());
		
		chatPrompt = rootView.findViewById(IdRes.chat_prompt);
		chatPrompt.setBackground(ColorUtils.createRoundedBackground(Color.TRANSPARENT, ColorUtils.getThemeColor(chatPrompt.getContext(), AttrIds.chat_prompt_background_color), AppPreferences.dpToPx(4F), 0, 0));
		iconView = rootView.findViewById(IdRes.chat_prompt_icon);
		iconView.setColorFilter(ColorUtils.getThemeColor(iconView.getContext(), AttrIds.chat_prompt_icon_color));
		messageText = rootView.findViewById(IdRes.chat_prompt_text);
		messageText.setTypeface(AppPreferences.getRegularTypeface());
		
		progressBar = rootView.findViewById(IdRes.progress_bar);
		progressBar.getIndeterminateDrawable().setColorFilter(ColorUtils.getProgressColor(getContext()), PorterDuff.Mode.SRC_ATOP);
		
		return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The receiver is removed only while an activity is attached, matching the guarded
		// registration in onResume.
		if (getActivity() != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(articlesReceiver);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The host must be a SalesIQActivity. When isShowingCategory() is true the action bar shows
		// categoryTitle; otherwise showDefaultTitle() is called.
		if (getActivity() != null && ((SalesIQActivity) getActivity()).isShowingCategory()) {
			if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
				((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(categoryTitle);
			}
		} else if (getActivity() != null) {
			((SalesIQActivity) getActivity()).showDefaultTitle();
		}
		
		// When detached, all activity work is skipped, including the menu refresh, the
		// registration and the content refresh.
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(articlesReceiver, new IntentFilter("receivearticles"));
			// A fetch that ended before the receiver was registered still shows.
			updateContent(categoryId);
		}
	}
	
	@Override
	public boolean isOverlayEnabled() {
		return false;
	}
}
