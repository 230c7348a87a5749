/*
 * Shows the cached articles of one category and keeps that list current while the fragment is in
 * the foreground. onCreateView binds and styles the views. onActivityCreated then reads the
 * category id and title from the arguments, may start a fetch, attaches the adapter and renders
 * once, so it relies on the view fields already being set. updateArticles picks one of three
 * states from the session cache: the list, an empty view with an optional chat prompt, or a
 * spinner. A local broadcast receiver, registered on resume and removed on pause, renders again
 * when an articles message arrives.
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ArticleListAdapter;
import app.chat3.ArticleListFetcher;
import app.chat3.ChatPrefs;
import app.chat3.ChatQueueHelper;
import app.chat3.ChatSession;
import app.chat3.ColorUtils;
import app.chat.listener.ActionItemListener;
import app.livechat.AttrIds;
import app.livechat.IdRes;
import app.livechat.LayoutRes;
import app.livechat.StringIds;
import app.prefs.AppPreferences;
import app.state.Article;
import app.state.Chat;

import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;

import java.util.ArrayList;

public class ArticleListFragment extends ArticlesBaseFragment {
	
	/**
	 * Read from the "category_id" argument. It stays null when no arguments were set, and that
	 * null is passed on to the cache and fetch calls.
	 */
	private String categoryId;
	
	private RecyclerView articlesRecycler;
	private LinearLayout emptyView;
	private TextView messageText;
	private RelativeLayout chatPrompt;
	
	private ImageView iconView;
	private ProgressBar progressBar;
	
	private ArticleListAdapter articlesAdapter;
	/**
	 * Null unless a "title" argument is given; onResume treats null as a request for the default
	 * title.
	 */
	private String title = null;
	
	/**
	 * Returns early until onActivityCreated has built the adapter, so a broadcast or resume before
	 * then changes nothing. A non-empty cache shows the list. An empty or null cache shows the
	 * empty view if the category was already fetched, or the spinner while it is still loading.
	 */
	private void updateArticles() {
		
		if (articlesAdapter == null) {
			return;
		} else {
			ArrayList<Article> updatedItems = ChatSession.getArticles(categoryId);
			
			if (updatedItems != null && updatedItems.size() > 0) {
				articlesRecycler.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				articlesAdapter.updateItems(updatedItems);
			} else if (ChatPrefs.isCategoryFetched(categoryId)) {
				articlesRecycler.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				
				// The chat prompt shows only when all four session and network checks pass. Its
				// text asks to resume when a current chat exists, and to start one otherwise.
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
			} else {
				articlesRecycler.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}
			
			articlesAdapter.updateItems(updatedItems);
		}
	}
	
	/**
	 * False before the adapter exists, as well as when it holds no items.
	 */
	public boolean hasArticles() {
		return articlesAdapter != null && articlesAdapter.getCount()>0;
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * Reacts only to intents whose "message" extra equals "articles", ignoring case. The extra
	 * must be present, since equalsIgnoreCase is called on it directly.
	 */
	private BroadcastReceiver articlesReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String message = intent.getStringExtra("message");
			
			if (message.equalsIgnoreCase("articles")) {
				updateArticles();
				
				// getActivity() returns null once the fragment is detached; the exception that
				// follows is logged so the receiver does not crash.
				try {
					getActivity().invalidateOptionsMenu();
				} catch (Exception e) {
					Log.e("Mobilisten", e.getMessage(), e);
				}
			}
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			categoryId = bundle.getString("category_id");
			title = bundle.getString("title");
		}
		
		// A fetch starts only for a category not yet fetched, and only when the session asks for
		// preloading. Its result arrives later through the receiver.
		if (!ChatPrefs.isCategoryFetched(categoryId) && ChatSession.shouldPreloadArticles()) {
			new ArticleListFetcher(categoryId, 99, "").start();
		}
		
		// The adapter starts empty and updateArticles fills it. Tapping an article opens the
		// article screen with that article's id.
		articlesAdapter = new ArticleListAdapter(null, new ActionItemListener() {
			@Override
			public void onArticleClick(Article article) {
				Intent i = new Intent(getActivity(), ArticlesActivity.class);
				i.putExtra("article_id", article.getArticleId());
				
				startActivity(i);
			}
		});
		
		articlesRecycler.setAdapter(articlesAdapter);
		articlesRecycler.setHasFixedSize(true);
		articlesRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
		
		updateArticles();
		
		chatPrompt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Chat currentChat = ChatSession.getCurrentChat();
				
				// The chat screen opens when the current chat is active or a session is live. The
				// id extra is "temp_chid" when there is no current chat or it has no id; otherwise
				// a short toast says chat is unavailable.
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
		
		View rootView = inflater.inflate(LayoutRes.fragment_article_list, container, false);
		
		// Mirror the layout for right-to-left locales
		rootView.setRotationY(ChatQueueHelper.isRtl() ? 180 : 0);
		
		articlesRecycler = rootView.findViewById(IdRes.items_list);
		emptyView = rootView.findViewById(IdRes.empty_view);
		
		chatPrompt = rootView.findViewById(IdRes.chat_prompt);
		chatPrompt.setBackground(ColorUtils.createRoundedBackground(Color.TRANSPARENT, ColorUtils.getThemeColor(chatPrompt.getContext(), AttrIds.chat_prompt_background_color), AppPreferences.dpToPx(4F), 0, 0));
		iconView = rootView.findViewById(IdRes.chat_prompt_icon);
		iconView.setColorFilter(ColorUtils.getThemeColor(iconView.getContext(), AttrIds.chat_prompt_icon_color));
		messageText = rootView.findViewById(IdRes.chat_prompt_text);
		messageText.setTypeface(AppPreferences.getRegularTypeface());
		
		progressBar = rootView.findViewById(IdRes.progress_bar);
		// SRC_ATOP keeps the spinner drawable's shape and alpha while replacing its colour with
		// the progress colour.
		progressBar.getIndeterminateDrawable().setColorFilter(ColorUtils.getProgressColor(getContext()), PorterDuff.Mode.SRC_ATOP);
		
		return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Paired with the registration in onResume, so no article broadcasts reach the fragment
		// while it is paused.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(articlesReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// showDefaultTitle() is called only when isShowingCategory() is false and there is no title. Otherwise the action bar
		// shows title, which may be null.
		if (!((SalesIQActivity) getActivity()).isShowingCategory() && title == null) {
			((SalesIQActivity) getActivity()).showDefaultTitle();
		} else {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
		}
		
		getActivity().invalidateOptionsMenu();
		// Listens only for the "receivearticles" action on the app-local broadcast bus.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(articlesReceiver, new IntentFilter("receivearticles"));
		// Reloads the cached list on every resume, so a fetch that finished while paused, or
		// before the receiver was registered, still shows.
		updateArticles();
	}
	
	@Override
	public boolean isOverlayEnabled() {
		return false;
	}
}
