package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.callback.ClickCallback;
import app.chat.Message;
import app.json.JsonParser;
import app.livechat.IdRes;
import app.livechat.LayoutRes;

/**
 * The details of a bot's picker message (its meta as JSON under "data"): its title and description, shown over the
 * chat until the visitor goes back.
 */
public class InfoFragment extends Fragment {
    private ClickCallback listener;

    public void setListener(ClickCallback listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View view = inflater.inflate(LayoutRes.siq_info_fragment, container, false);
        Message.Meta meta = JsonParser.fromJson(getContext(), getArguments() != null ? getArguments().getString("data") : null, Message.Meta.class);
        // Missing arguments or unreadable JSON give a null meta. The layout then shows with its
        // texts as inflated.
        if (meta != null) {
            ((TextView) view.findViewById(IdRes.titleText)).setText(meta.getResourceTitle());
            ((TextView) view.findViewById(IdRes.subtitleText)).setText(meta.getDescription());
        }
        return view;
    }
}
