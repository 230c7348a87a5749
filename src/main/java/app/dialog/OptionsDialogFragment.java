/*
 * Shows an options dialog whose layout carries its own toolbar, which is installed as the host
 * activity's support action bar so the toolbar menu and home button work through the standard
 * fragment menu callbacks. onCreate reads message metadata from a JSON "data" argument.
 * onCreateView binds the views, sets the app typeface on each text view and calls
 * setHasOptionsMenu. That call leads the framework to call onCreateOptionsMenu, which retitles the
 * first menu item, and to route taps to onOptionsItemSelected.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.callback.ClickCallback;
import app.chat.Message;
import app.chat3.ColorUtils;
import app.chat3.CustomTypefaceSpan;
import app.context.AppContextProvider;
import app.json.JsonParser;
import app.livechat.DrawableRes;
import app.livechat.IdRes;
import app.livechat.LayoutIds;
import app.livechat.LayoutRes;
import app.livechat.StringIds;
import app.prefs.AppPreferences;

import java.util.Hashtable;

public class OptionsDialogFragment extends DialogFragment {

    private Toolbar toolbar;
    private LinearLayout firstRow;
    private LinearLayout secondRow;
    private LinearLayout thirdRow;
    private LinearLayout fourthRow;
    private LinearLayout fifthRow;


    TextView titleView;
    TextView subtitleView;
    TextView valueView;
    TextView summaryView;
    TextView labelView;
    TextView hintView;
    TextView detailView;
    TextView captionView;
    TextView footerView;
    TextView badgeView;

    private ClickCallback callback;


    private String searchText = null;


    /**
     * The title bar is removed while the dialog is being created, before the fragment sets the
     * dialog's content view, because Android accepts window feature requests only before content
     * is added.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * The callback lives only in this field and is not stored in the arguments, so it has to be
     * set again whenever the fragment is recreated.
     */
    public void setCallback(ClickCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Parses the message metadata passed as JSON in the arguments
        Bundle bundle = getArguments();
        // Both the arguments and the parsed metadata are null-checked, so a fragment created
        // without arguments skips parsing.
        if (bundle != null) {
            String meta = bundle.getString("data");
            Message.Meta metaObj = JsonParser.fromJson(AppContextProvider.getContext(), meta, Message.Meta.class);
            if (metaObj != null) {
                metaObj.getHandOffConfiguration();
            }
        }

    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first makes this dialog's menu replace any items already present instead of
        // being appended to them.
        menu.clear();

        getActivity().getMenuInflater().inflate(LayoutIds.optionsMenu, menu);

        Typeface face = AppPreferences.getTypeface();
        CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(face);
        if (getContext() != null) {
            // An empty or unset searchText falls back to the string resource; for example null or
            // "" shows that resource, while "abc" shows "abc".
            String title = (searchText != null && searchText.length() > 0) ? searchText : getContext().getString(StringIds.strNBeta);
            SpannableString s = new SpannableString(title);
            // The span runs from 0 to the string's length, so the app typeface covers every
            // character of the title.
            s.setSpan(typefaceSpan, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // This relies on the inflated options menu having at least one item.
            MenuItem searchItem = menu.getItem(0);
            searchItem.setTitle(s);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.optionsDialog, container, false);

        toolbar = v.findViewById(IdRes.toolbar);
        // The dialog's toolbar replaces the activity's action bar, so the menu and home callbacks
        // below go through it.
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }

        ActionBar ab = (((AppCompatActivity) getActivity()).getSupportActionBar());
        if (ab != null) {

            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            String theme = ColorUtils.getTheme(toolbar.getContext());
            // The comparison ignores case, so "light" or "Light" selects the light icon; any other
            // value, including null, selects the dark one.
            int homeIcon = "LIGHT".equalsIgnoreCase(theme) ? DrawableRes.homeIconLight : DrawableRes.homeIconDark;
            ab.setHomeAsUpIndicator(homeIcon);
        }

        firstRow = v.findViewById(IdRes.firstRow);
        secondRow = v.findViewById(IdRes.secondRow);
        thirdRow = v.findViewById(IdRes.thirdRow);
        fourthRow = v.findViewById(IdRes.fourthRow);
        fifthRow = v.findViewById(IdRes.fifthRow);

        // Every text view gets the same typeface from the preferences so the dialog's text matches
        // the menu title.
        titleView = v.findViewById(IdRes.titleText);
        titleView.setTypeface(AppPreferences.getTypeface());

        subtitleView = v.findViewById(IdRes.subtitleText);
        subtitleView.setTypeface(AppPreferences.getTypeface());

        labelView = v.findViewById(IdRes.labelText);
        labelView.setTypeface(AppPreferences.getTypeface());

        hintView = v.findViewById(IdRes.hintText);
        hintView.setTypeface(AppPreferences.getTypeface());

        valueView = v.findViewById(IdRes.valueText);
        valueView.setTypeface(AppPreferences.getTypeface());

        summaryView = v.findViewById(IdRes.summaryText);
        summaryView.setTypeface(AppPreferences.getTypeface());

        detailView = v.findViewById(IdRes.detailText);
        detailView.setTypeface(AppPreferences.getTypeface());

        captionView = v.findViewById(IdRes.captionText);
        captionView.setTypeface(AppPreferences.getTypeface());

        footerView = v.findViewById(IdRes.footerText);
        footerView.setTypeface(AppPreferences.getTypeface());

        badgeView = v.findViewById(IdRes.badgeText);
        badgeView.setTypeface(AppPreferences.getTypeface());



        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        // Returning true marks the tap as handled so it is not passed on.
        if (id == IdRes.menuAction) {

            new Hashtable<>();
            return true;
        } else if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }

        // Other ids go to the default handling so the activity or other fragments can handle them.
        return super.onOptionsItemSelected(item);
    }


}
