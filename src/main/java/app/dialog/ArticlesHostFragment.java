/*
 * Picks the first articles screen and places it in the activity's fragment container. In category
 * mode that is the category list; otherwise it is a single article list. Both get the session's
 * default title as their "title" argument. Only the category screen is marked as the parent
 * category, which lets it show recent articles.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.chat3.ChatSession;
import app.livechat.IdRes;
import app.livechat.LayoutRes;

public class ArticlesHostFragment extends ArticlesBaseFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(LayoutRes.fragment_articles_host, container, false);
		
		FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
		
		Fragment fragment = null;
		Bundle bundle = new Bundle();
		
		if (ChatSession.isCategoryMode()) {
			fragment = new CategoryFragment();
			
			bundle.putString("title", ChatSession.getDefaultTitle());
			bundle.putBoolean("parent_category", true);
			fragment.setArguments(bundle);
			fragmentTransaction.replace(IdRes.fragment_container, fragment, CategoryFragment.class.getName());
		} else {
			fragment = new ArticleListFragment();
			bundle.putString("title", ChatSession.getDefaultTitle());
			fragment.setArguments(bundle);
			fragmentTransaction.replace(IdRes.fragment_container, fragment, ArticleListFragment.class.getName());
		}
		
		// Not added to the back stack, so pressing back does not undo this replacement.
		fragmentTransaction.commit();
		
		return rootView;
	}
	
	@Override
	public boolean isOverlayEnabled() {
		return false;
	}
}
