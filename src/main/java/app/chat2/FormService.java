package app.chat2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

import app.chat.Message;
import app.chat.Message.MessageType;
import app.chat.view.ActionMessageViewHolder;
import app.chat.view.ActionTextHolder;
import app.chat.view.ArticleLinkViewHolder;
import app.chat.view.AttachmentViewHolder;
import app.chat.view.CardListViewHolder;
import app.chat.view.CarouselHolder;
import app.chat.view.CarouselViewHolder;
import app.chat.view.EmbeddedFormViewHolder;
import app.chat.view.FileMessageViewHolder;
import app.chat.view.FileMessageViewHolder2;
import app.chat.view.FormViewHolder;
import app.chat.view.ImageBannerHolder;
import app.chat.view.ImageItemHolder;
import app.chat.view.InfoBannerViewHolder;
import app.chat.view.ListCardViewHolder;
import app.chat.view.MultiSelectViewHolder;
import app.chat.view.NameFieldViewHolder;
import app.chat.view.OptionsMessageViewHolder;
import app.chat.view.PhoneFieldViewHolder;
import app.chat.view.StarRatingViewHolder;
import app.chat.view.TextFieldViewHolder;
import app.chat.view.TextIconInputHolder;
import app.chat.view.TextInputHolder;
import app.chat.view.TitleActionViewHolder;
import app.chat.view.TypingIndicatorViewHolder;
import app.chat.view.VisitorMessageViewHolder;
import app.chat.view.WidgetSliderViewHolder;
import app.chat3.ChatSession;
import app.livechat.IdRes;
import app.livechat.LayoutRes;
import app.prefs.AppPreferences;
import app.state.Chat;
import formatting.TextFormatter;
import listeners.ItemClickHandler;
import json.JsonUtils;
import listeners.ItemListener;

/**
 * The rows of a chat's messages (app.chat.view) for a RecyclerView, also known to the chat screen as ChatAdapter. The
 * list holds the chat's messages in the order given, newest first when the layout is reversed (the newest then
 * shows at the bottom); null entries at its ends are empty rows. Each message gets the holder of its type (rowOf)
 * on the operator's side or the visitor's; the typing item gets the typing dots. The adapter marks the newest
 * message as the last one (suggestions, confirm and widgets show there) and the oldest as the first, and gives each
 * the time of the one before it (date labels). It is also the form store of the field rows and draws the text of
 * every row: links in it open through ChatSession.openUrl.
 */
public class FormService extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** What a partial update (notifyItemChanged) carries: the payload list (Progress, message id, percent). */
    public enum PayloadType { Progress }

    /**
     * Row kinds, each an index into LAYOUTS. A view type is row * 2 plus 1 on the operator's side,
     * so the order here must match LAYOUTS.
     */
    private static final int EDGE = 0, TYPING = 1, TEXT = 2, INFO_BANNER = 3, ARTICLE = 4, FILE = 5, MEDIA = 6,
            AUDIO = 7, STAR_RATING = 8, SLIDER = 9, RANGE_SLIDER = 10, MULTI_SELECT = 11, IMAGE_ITEM = 12, NAME_FIELD = 13,
            PHONE_FIELD = 14, TEXT_FIELD = 15, TEXT_INPUT = 16, TEXT_ICON_INPUT = 17, FORM = 18, EMBEDDED_FORM = 19,
            ACTION_MESSAGE = 20, OPTIONS_MESSAGE = 21, CAROUSEL = 22, CAROUSEL_LIST = 23, CARD_LIST = 24, LIST_CARD = 25,
            IMAGE_BANNER = 26, TITLE_ACTION = 27, ACTION_TEXT = 28;

    /**
     * Indexed by the row constants. SLIDER and RANGE_SLIDER share one layout, and a new row needs
     * its layout at the same index.
     */
    private static final int[] LAYOUTS = {LayoutRes.siq_row_edge, LayoutRes.siq_row_typing, LayoutRes.siq_row_text,
            LayoutRes.siq_row_info_banner, LayoutRes.siq_row_article, LayoutRes.siq_row_file, LayoutRes.siq_row_media,
            LayoutRes.siq_row_audio, LayoutRes.siq_row_star_rating, LayoutRes.siq_row_slider, LayoutRes.siq_row_slider,
            LayoutRes.siq_row_multi_select, LayoutRes.siq_row_image_item, LayoutRes.siq_row_name_field,
            LayoutRes.siq_row_phone_field, LayoutRes.siq_row_text_field, LayoutRes.siq_row_text_input,
            LayoutRes.siq_row_text_icon_input, LayoutRes.siq_row_form, LayoutRes.siq_row_embedded_form,
            LayoutRes.siq_row_action_message, LayoutRes.siq_row_options_message, LayoutRes.siq_row_carousel,
            LayoutRes.siq_row_carousel_list, LayoutRes.siq_row_card_list, LayoutRes.siq_row_list_card,
            LayoutRes.siq_row_image_banner, LayoutRes.siq_row_title_action, LayoutRes.siq_row_action_text};

    /**
     * Always a marked copy, never the caller's list. Null entries are the empty end rows.
     */
    private List<Message> messages = new ArrayList<>();
    private Chat chat;
    private final boolean reverseLayout;
    private final ItemClickHandler clickHandler;
    private ItemListener messageListener;
    /**
     * Null until a field row stores what was typed, and set back to null once answerOnSend has
     * sent it.
     */
    private Hashtable<String, String> formData;

    /** The rows of the messages of the chat; reverseLayout as the list's layout manager has it. */
    public FormService(List<Message> messages, Chat chat, boolean reverseLayout, ItemClickHandler clickHandler) {
        this.chat = chat;
        this.reverseLayout = reverseLayout;
        this.clickHandler = clickHandler;
        // Marked before the first bind so the first, last and previous time values hold from the
        // start.
        this.messages = marked(messages);
    }

    /** Told of the visitor's answers given on the rows (suggestions, options, widgets, forms). */
    public void setMessageListener(ItemListener messageListener) {
        this.messageListener = messageListener;
    }

    public Chat getChat() {
        return chat;
    }

    public void setChat(Chat chat) {
        this.chat = chat;
    }

    /** Shows these messages, redrawing only the rows that changed. */
    public void submitMessages(List<Message> list) {
        // The old list is kept for the diff. messages already holds the new list when the callback
        // reads it.
        List<Message> old = messages;
        messages = marked(list);
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            public int getOldListSize() {
                return old.size();
            }

            public int getNewListSize() {
                return messages.size();
            }

            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                Message oldMessage = old.get(oldPosition), newMessage = messages.get(newPosition);
                // Null ends match only other nulls; messages match by id, so an updated copy of a
                // message keeps its row.
                return oldMessage == null || newMessage == null ? oldMessage == newMessage : oldMessage.getMessageId().equals(newMessage.getMessageId());
            }

            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                // Compares the marked copies, so a message whose first, last or previous time
                // changed is rebound too.
                return Objects.equals(old.get(oldPosition), messages.get(newPosition));
            }
        }).dispatchUpdatesTo(this);
    }

    /** Takes these messages as they are; the caller redraws the list (notifyDataSetChanged). */
    public void addMessages(List<Message> list) {
        // No notification is sent here; until the caller sends one, the list and the RecyclerView
        // disagree.
        messages = marked(list);
    }

    /** The position of the message with this id; -1 when it is not in the list. */
    public int positionOf(String messageId) {
        for (int i = 0; i < messages.size(); i++) {
            // Null end rows are skipped.
            if (messages.get(i) != null && messages.get(i).getMessageId().equals(messageId)) return i;
        }
        return -1;
    }

    /** The message at the adapter position; null for an end of the list. */
    public Message getMessage(int position) {
        // Out-of-range positions give null, the same as an end row.
        return position >= 0 && position < messages.size() ? messages.get(position) : null;
    }

    /** The messages with the newest marked last, the oldest first, and each with the time of the one before it. */
    private List<Message> marked(List<Message> list) {
        // The entries are replaced in this copy only; the caller's list is left as it is.
        List<Message> result = new ArrayList<>(list);
        int newest = -1, oldest = -1;
        for (int i = 0; i < result.size(); i++) {
            if (result.get(i) == null) continue;
            // Without reverseLayout the newest is the last non-null entry; with it, the first. For
            // [null, A, B, C, null] that gives newest 3 and oldest 1, or newest 1 and oldest 3
            // when reversed.
            if (newest == -1 || !reverseLayout) newest = i;
            if (oldest == -1 || reverseLayout) oldest = i;
        }
        Message previous = null;
        for (int step = 0; step < result.size(); step++) {
            // Walks from oldest to newest so previous is always the earlier message. The oldest
            // gets -2L in place of a previous time.
            int i = reverseLayout ? result.size() - 1 - step : step;
            Message message = result.get(i);
            if (message == null) continue;
            result.set(i, message.withPosition(i == oldest, i == newest, previous == null ? -2L : previous.getClientTime()));
            previous = message;
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        Message message = messages.get(position);
        if (message == null) return EDGE;
        // For example, a visitor's text is 2 * 2 + 0 = 4 and an operator's text is 5. End rows are
        // always 0.
        return rowOf(message) * 2 + (isSelf(message) ? 1 : 0);
    }

    /** Messages of the operator or a bot are drawn on the operator's side (the holders' self), the visitor's on the other. */
    private static boolean isSelf(Message message) {
        // Anyone but the visitor (operator or bot) counts as self.
        return !ChatSession.isVisitor(message.getSender());
    }

    /** The row a message gets, by its type (and, for text, whether it links an article). */
    static int rowOf(Message message) {
        // Typing comes before every other check, so a typing message of any type shows the dots.
        if (message.getBotTyping() || Boolean.TRUE.equals(message.isTyping())) return TYPING;
        // A form question that hides the message box and offers no suggestions takes its answer in its field's row.
        Message.Meta meta = message.getMeta();
        if (meta != null && Boolean.TRUE.equals(meta.getHideInput()) && meta.getFieldName() != null && meta.getSuggestions() == null) {
            // Any field name other than phone or email gets the name row.
            return "visitor_phone".equalsIgnoreCase(meta.getFieldName()) ? PHONE_FIELD
                    : "visitor_email".equalsIgnoreCase(meta.getFieldName()) ? TEXT_FIELD : NAME_FIELD;
        }
        switch (message.getMessageType()) {
            case Feedback: return INFO_BANNER;
            case Article: return ARTICLE;
            case File: return FILE;
            case Image:
            case Video: return MEDIA;
            case Audio: return AUDIO;
            case WidgetStarRating: return STAR_RATING;
            case WidgetSlider: return SLIDER;
            case WidgetRangeSlider: return RANGE_SLIDER;
            case WidgetMultiSelect: return MULTI_SELECT;
            case WidgetImage: return IMAGE_ITEM;
            case WidgetInputName: return NAME_FIELD;
            case WidgetInputTelephone: return PHONE_FIELD;
            case WidgetInputEmail: return TEXT_FIELD;
            case WidgetInputUrl: return TEXT_INPUT;
            case WidgetInputPassword: return TEXT_ICON_INPUT;
            case InlineForm: return FORM;
            case WidgetCalendar:
            case WidgetRangeCalendar:
            case WidgetTimeslots:
            case WidgetDateTimeslots: return EMBEDDED_FORM;
            case WidgetInputDropdown: return ACTION_MESSAGE;
            case WidgetSingleSelection: return OPTIONS_MESSAGE;
            case WidgetMultipleProduct: return CAROUSEL;
            case WidgetHappinessRating:
            case WidgetLikeRating: return CAROUSEL_LIST;
            case WidgetLinks: return CARD_LIST;
            case WidgetArticles: return LIST_CARD;
            case WidgetSingleProduct: return IMAGE_BANNER;
            // A chat event with its text (an operator joined, the chat ended) reads as text; one without is the title row.
            case InfoMessage: return message.getMessage() == null || message.getMessage().isEmpty() ? TITLE_ACTION : TEXT;
            case RequestLog: return ACTION_TEXT;
            default:
                // Text with meta type "article" gets the article row; everything else falls back
                // to text.
                return message.getMeta() != null && "article".equalsIgnoreCase(message.getMeta().getType()) ? ARTICLE : TEXT;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Undoes getItemViewType: 5 gives row 2 (TEXT) with self true.
        int row = viewType / 2;
        boolean self = viewType % 2 == 1;
        View view = LayoutInflater.from(parent.getContext()).inflate(LAYOUTS[row], parent, false);
        // Captured when the holder is created. Holders made before setMessageListener keep null
        // here, though onBindViewHolder sets the listener again on each bind.
        ItemListener listener = messageListener;
        switch (row) {
            // End rows bind nothing; onBindViewHolder returns early for them.
            case EDGE: return new RecyclerView.ViewHolder(view) {
            };
            case TYPING: return new TypingIndicatorViewHolder(view, self);
            case INFO_BANNER: return new InfoBannerViewHolder(view, self);
            case ARTICLE: return new ArticleLinkViewHolder(view, self, listener, clickHandler);
            case FILE: return new FileMessageViewHolder(view, self, clickHandler);
            case MEDIA: return new FileMessageViewHolder2(view, self, clickHandler);
            case AUDIO: return new AttachmentViewHolder(view, self, clickHandler);
            case STAR_RATING: return new StarRatingViewHolder(view, self, listener, clickHandler);
            case SLIDER: return new WidgetSliderViewHolder(view, self, listener, MessageType.WidgetSlider, clickHandler);
            case RANGE_SLIDER: return new WidgetSliderViewHolder(view, self, listener, MessageType.WidgetRangeSlider, clickHandler);
            case MULTI_SELECT: return new MultiSelectViewHolder(view, self, listener, MessageType.WidgetMultiSelect, clickHandler);
            case IMAGE_ITEM: return new ImageItemHolder(view, self, clickHandler);
            case NAME_FIELD: return new NameFieldViewHolder(view, self, listener, this, clickHandler);
            case PHONE_FIELD: return new PhoneFieldViewHolder(view, self, listener, this, clickHandler);
            case TEXT_FIELD: return new TextFieldViewHolder(view, self, listener, this, clickHandler);
            case TEXT_INPUT: return new TextInputHolder(view, self, listener, this, clickHandler);
            case TEXT_ICON_INPUT: return new TextIconInputHolder(view, self, listener, this, clickHandler);
            case FORM: return new FormViewHolder(view, self, listener, clickHandler);
            // This holder is passed the whole view type, not the row.
            case EMBEDDED_FORM: return new EmbeddedFormViewHolder(view, self, listener, viewType, clickHandler);
            case ACTION_MESSAGE: return new ActionMessageViewHolder(view, self, listener, 0, clickHandler);
            case OPTIONS_MESSAGE: return new OptionsMessageViewHolder(view, self, listener, clickHandler);
            case CAROUSEL: return new CarouselHolder(view, self, clickHandler);
            case CAROUSEL_LIST: return new CarouselViewHolder(view, self, clickHandler);
            case CARD_LIST: return new CardListViewHolder(view, self, clickHandler);
            case LIST_CARD: return new ListCardViewHolder(view, self, clickHandler);
            case IMAGE_BANNER: return new ImageBannerHolder(view, self);
            case TITLE_ACTION: return new TitleActionViewHolder(view, self, clickHandler);
            case ACTION_TEXT: return new ActionTextHolder(view, self, clickHandler);
            // TEXT has no case of its own, so text rows, and any row without a case, get this
            // holder.
            default: return new VisitorMessageViewHolder(view, self);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Message message = messages.get(position);
        // Only VisitorMessageViewHolder rows are bound here, and never an end row.
        if (!(holder instanceof VisitorMessageViewHolder) || message == null) return;
        VisitorMessageViewHolder row = (VisitorMessageViewHolder) holder;
        // Watchers are off while bind sets the row's views and back on afterwards, so the bind's
        // own changes don't reach them.
        unwatch(row);
        Message older = olderThan(position);
        // Set on every bind, so rows created before setMessageListener still get the listener.
        row.setActionListener(messageListener);
        row.setAvatarVisibility(row.isSelf() && ChatSession.isOperatorImageShown() ? View.VISIBLE : View.GONE);
        // 12 dp under the newest message, 4 dp under the others.
        row.setBottomMarginPx(AppPreferences.dpToPx(message.isLastMessage() ? 12 : 4));
        // The sender label is hidden when the message before it comes from the same sender, unless
        // this is the first message.
        row.setTextVisibility(older != null && Objects.equals(older.getSender(), message.getSender()) && !message.isFirstMessage()
                ? View.GONE : View.VISIBLE);
        row.bind(chat, message);
        // Only text rows get their text and time drawn here.
        if (getItemViewType(position) / 2 == TEXT) {
            setMessageText(row.itemView.findViewById(IdRes.messageText), message.getMessage(), row.isSelf());
            ((TextView) row.itemView.findViewById(IdRes.message_time)).setText(message.getTimeLabel());
        }
        watch(row);
    }

    /** A Progress payload goes to the file row of its message; any other change redraws the row. */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Only the first payload is read, and it must be a list of [Progress, message id,
        // percent]. Anything else redraws the whole row.
        if (payloads.isEmpty() || !(payloads.get(0) instanceof List) || ((List<?>) payloads.get(0)).get(0) != PayloadType.Progress) {
            onBindViewHolder(holder, position);
            return;
        }
        List<?> payload = (List<?>) payloads.get(0);
        String id = (String) payload.get(1);
        int progress = (Integer) payload.get(2);
        // Holders other than these three file rows ignore progress.
        if (holder instanceof AttachmentViewHolder) ((AttachmentViewHolder) holder).updateUploadProgress(id, progress);
        else if (holder instanceof FileMessageViewHolder) ((FileMessageViewHolder) holder).updateProgress(id, progress);
        else if (holder instanceof FileMessageViewHolder2) ((FileMessageViewHolder2) holder).updateUploadProgress(id, progress);
    }

    /** The message before the one at this position in time, or null. */
    private Message olderThan(int position) {
        // In a reversed layout the older message sits one position further on. For example, at
        // position 3 the older message is at 4 when reversed and at 2 otherwise.
        int i = position + (reverseLayout ? 1 : -1);
        return i >= 0 && i < messages.size() ? messages.get(i) : null;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Recycled rows stop watching their fields, stop the typing animation and drop the image,
        // so a reused view carries none of them.
        unwatch(holder);
        if (holder instanceof TypingIndicatorViewHolder) ((TypingIndicatorViewHolder) holder).stopAnimation();
        if (holder instanceof ImageItemHolder) ((ImageItemHolder) holder).clearImage();
    }

    private static void watch(RecyclerView.ViewHolder holder) {
        if (holder instanceof NameFieldViewHolder) ((NameFieldViewHolder) holder).bindWatcher();
        if (holder instanceof PhoneFieldViewHolder) ((PhoneFieldViewHolder) holder).bindWatcher();
        if (holder instanceof TextFieldViewHolder) ((TextFieldViewHolder) holder).bindWatcher();
        if (holder instanceof TextInputHolder) ((TextInputHolder) holder).registerWatcher();
        if (holder instanceof TextIconInputHolder) ((TextIconInputHolder) holder).registerWatcher();
    }

    private static void unwatch(RecyclerView.ViewHolder holder) {
        if (holder instanceof NameFieldViewHolder) ((NameFieldViewHolder) holder).unbindWatcher();
        if (holder instanceof PhoneFieldViewHolder) ((PhoneFieldViewHolder) holder).unbindWatcher();
        if (holder instanceof TextFieldViewHolder) ((TextFieldViewHolder) holder).unbindWatcher();
        if (holder instanceof TextInputHolder) ((TextInputHolder) holder).unregisterWatcher();
        if (holder instanceof TextIconInputHolder) ((TextIconInputHolder) holder).unregisterWatcher();
    }

    // The form store of the field rows

    /** What the visitor typed in the last field row: its "value" (and a phone's "ccode"). */
    public Hashtable<String, String> getFormData() {
        // Null until a field row calls setFormData or submit; the two do the same thing.
        return formData;
    }

    public void setFormData(Hashtable<String, String> formData) {
        this.formData = formData;
    }

    public void submit(Hashtable<String, String> formData) {
        setFormData(formData);
    }

    /**
     * The keyboard's send on the field row of the last message answers it with what the form store holds: the typed
     * value (a phone's after its country code) as the text, and the stored data as the answer's value.
     */
    public void answerOnSend(EditText field, Message message) {
        // Replaces any editor action listener the field had before.
        field.setImeOptions(EditorInfo.IME_ACTION_SEND);
        field.setOnEditorActionListener((view, action, event) -> {
            // The form store is read when send is pressed, not when the row was bound.
            Hashtable<String, String> data = formData;
            String value = data == null ? null : data.get("value");
            // Returning false leaves the keyboard's default handling in place. This happens for
            // other actions, for a message that is no longer the last, for a blank value, or when
            // no listener is set.
            if (action != EditorInfo.IME_ACTION_SEND || !message.isLastMessage() || value == null || value.trim().isEmpty()
                    || messageListener == null) return false;
            String code = data.get("ccode");
            // For example, ccode "+1" and value " 555 " give "+1 555".
            String text = code == null || code.isEmpty() ? value.trim() : code + " " + value.trim();
            messageListener.onSendMessage(text, message.getMessageType(), JsonUtils.toJson(data), null);
            // Cleared so that sending again needs a new value.
            formData = null;
            return true;
        });
    }

    // The text of the rows

    /** Shows the message's text in the view, its links opening through ChatSession.openUrl; either side alike. */
    public static void setMessageText(TextView view, String text, boolean self) {
        // self is not used: both sides render alike. The four methods below only call this one.
        view.setText(TextFormatter.getInstance().format(text));
    }

    public static void render(TextView view, String text, boolean self) {
        setMessageText(view, text, self);
    }

    public static void renderText(TextView view, String text, boolean self) {
        setMessageText(view, text, self);
    }

    public static void setLinkifiedText(TextView view, String text, boolean self) {
        setMessageText(view, text, self);
    }

    public static void applyMessageText(TextView view, String text, boolean self) {
        setMessageText(view, text, self);
    }
}
