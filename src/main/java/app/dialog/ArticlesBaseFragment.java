package app.dialog;

import androidx.fragment.app.Fragment;

/**
 * Base of the article screens. Every subclass shown returns false from isOverlayEnabled().
 */
public abstract class ArticlesBaseFragment extends Fragment {
	public abstract boolean isOverlayEnabled();

	/** Told when the visitor leaves the screen with back; true when the screen handled it and stays. */
	public boolean onBackPressed() {
		return false;
	}
}
