package dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.chat.Message;
import app.chat3.ChatPrefs;
import app.conversations.ConversationsUtil;
import app.json.JsonParser;
import app.livechat.IdRes;
import app.livechat.LayoutRes;
import app.state.Chat;
import app.state.VisitorForm;

/**
 * The form of a bot's form message (its meta as JSON under "data"), shown over the chat: its title (or the app's
 * visitor form's title and first field's label) and a field for the visitor's answer. Submit hands the answer (its
 * text) to the submit listener with the conversation on screen and the form's id, and closes the form.
 */
public class FormDialogFragment extends DialogFragment {

    /** Told of a submitted form: the conversation, the message type, the answer (JSON) and the form's id. */
    public interface OnSubmitListener {
        void onSubmit(String conversationId, Message.MessageType type, String data, String attachmentId);
    }

    private OnSubmitListener listener;

    public void setOnSubmitListener(OnSubmitListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.siq_form_dialog, container, false);
        Message.Meta meta = JsonParser.fromJson(getContext(), getArguments() != null ? getArguments().getString("data") : null, Message.Meta.class);
        ((TextView) view.findViewById(IdRes.titleText)).setText(meta != null ? meta.getResourceTitle() : null);
        EditText input = view.findViewById(IdRes.textInput);
        // The app's visitor form is used only when the message names no resource title.
        VisitorForm form = ChatPrefs.getVisitorForm();
        // A form message that names no resource asks the app's visitor form: its title, and its first field's label.
        if ((meta == null || meta.getResourceTitle() == null) && form != null) {
            ((TextView) view.findViewById(IdRes.titleText)).setText(form.getTitle());
            // A form without fields leaves the input with no hint.
            input.setHint(form.getFields().isEmpty() ? null : form.getFields().get(0).getText());
        }
        view.findViewById(IdRes.confirm_button).setOnClickListener(v -> {
            // Read at submit time, so it is the conversation on screen then; null if there is
            // none.
            Chat chat = ConversationsUtil.INSTANCE.getActiveChat();
            if (listener != null) {
                // The type is always InlineForm, and the answer is the text as typed, possibly
                // empty.
                listener.onSubmit(chat != null ? chat.getConversationId() : null, Message.MessageType.InlineForm,
                        input.getText().toString(), meta != null ? meta.getResourceId() : null);
            }
            // Closes the form even when no listener is set.
            getParentFragmentManager().popBackStack();
        });
        return view;
    }
}
