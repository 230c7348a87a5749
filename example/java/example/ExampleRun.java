package example;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.chat3.ChatSession;
import app.livechat.IdRes;
import app.livechat.R;
import app.livechat.SalesIQ;
import stub.MessageEndpoints;
import stub.StubServer;

/**
 * Runs the example host app inside Robolectric (the Android host here) against the stand-in server: starts the
 * server with a few departments and articles, starts HostActivity, prints what the host sees, and saves a picture
 * of its screen to target/example-screen.png. Then it taps the launcher that the SDK put on the host's screen and goes
 * through the help screens as a visitor: the categories, one category's articles, an article that it likes; it prints
 * what each screen shows and saves a picture of each (target/example-help.png, -category.png, -article.png).
 * Last it opens the chat screen as the SDK started it: the question starts the chat, the stand-in operator joins and
 * answers, and the visitor replies through the screen's input and send button (target/example-chat.png); then it
 * logs out.
 * Started by main (see README); its name keeps it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The server's address is read back from baseUrl() and passed to the host, so no address
        // is fixed in this file.
        StubServer server = StubServer.start(0);
        // These keys must match the ones HostActivity passes to SalesIQ.init.
        server.app.addApp("appkey1", "accesskey1", "demo-portal");
        // There are two departments, so the chat screen asks the visitor to pick one (see chat()).
        server.departments.add("sales", "Sales", true);
        server.departments.add("billing", "Billing", false);
        server.articles.add("a1", "c1", "Orders", "Track an order", "Open Orders, then pick the order.");
        server.articles.add("a2", "c1", "Orders", "Cancel an order", "Orders can be cancelled before they ship.");
        server.articles.add("a3", "c2", "Payments", "Pay by card", "Cards are taken at checkout.");
        System.out.println("[run] stand-in server at " + server.baseUrl());

        // HostActivity reads the "server" extra and hands it to ApiConfig.setBaseUrl before init.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class).putExtra("server", server.baseUrl());
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, intent).setup();
        HostActivity host = controller.get();
        // The host's calls chain through listeners, so the main looper is idled until it sets
        // done. After 30 s the run goes on with whatever the host reached; it does not fail here.
        long end = System.currentTimeMillis() + 30_000;
        while (!host.done && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Robolectric records the intent instead of starting the activity. This is null when
        // nothing was started, and the chat part at the end is then skipped.
        Intent chat = Shadows.shadowOf(host).getNextStartedActivity();
        System.out.println("[run] the SDK opened: " + (chat == null ? "nothing"
                : chat.getComponent().getShortClassName() + " chid=" + chat.getStringExtra("chid") + " question=" + chat.getStringExtra("question")));
        save(host, "target/example-screen.png");

        // The launcher that the SDK put on the host's screen opens the help screens.
        await(() -> launcher(host) != null);
        System.out.println("[run] launcher shown on the host's screen");
        // The click only records an intent, so the help screen is built from that intent by hand.
        launcher(host).performClick();
        Activity help = Robolectric.buildActivity(SalesIQActivity.class, Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
        // The rows appear only once the categories have come back from the server.
        await(() -> !texts(help, IdRes.conversation_item_title).isEmpty());
        System.out.println("[run] help screen rows: " + texts(help, IdRes.conversation_item_title) + " " + texts(help, IdRes.conversation_item_count));
        save(help, "target/example-help.png");

        // Tapping the first category replaces the help screen's list with that category's
        // articles, in the same activity.
        tapRow(help, IdRes.conversation_item_title, texts(help, IdRes.conversation_item_title).get(0));
        await(() -> !texts(help, IdRes.article_item_title).isEmpty());
        System.out.println("[run] category screen rows: " + texts(help, IdRes.article_item_title) + " " + texts(help, IdRes.article_item_count));
        save(help, "target/example-category.png");

        tapRow(help, IdRes.article_item_title, texts(help, IdRes.article_item_title).get(0));
        // The article tap starts another activity by intent, which again has to be built by hand.
        Activity article = Robolectric.buildActivity(ArticlesActivity.class, Shadows.shadowOf(help).getNextStartedActivity()).setup().get();
        WebView content = article.findViewById(IdRes.article_content);
        // The fresh copy of the article brings its content.
        await(() -> Shadows.shadowOf(content).getLastLoadDataWithBaseURL() != null
                && !Shadows.shadowOf(content).getLastLoadDataWithBaseURL().data.contains("<body></body>"));
        Button like = article.findViewById(IdRes.article_like);
        // The label is kept so the wait ends when it changes, whatever it reads after the like.
        String before = like.getText().toString();
        printArticle(article, content);
        like.performClick();
        await(() -> !like.getText().toString().equals(before));
        System.out.println("[run] liked: " + before + " -> " + like.getText());
        save(article, "target/example-article.png");

        // The chat screen is shown only if the SDK asked for one.
        if (chat != null) save(chat(server, chat), "target/example-chat.png");
        SalesIQ.logout(host.getApplication());
        System.out.println("[run] logout: asked");
        // Logout is sent from a background thread. This waits up to 5 s for the server to record a
        // request ending in "/logout", and goes on without failing if it never does.
        long settled = System.currentTimeMillis() + 5_000;
        while (server.requests.stream().noneMatch(r -> r.endsWith("/logout")) && System.currentTimeMillis() < settled) {
            Thread.sleep(50);
        }
        System.out.println("[run] server saw: " + server.requests);
        server.stop();
    }

    /**
     * The chat screen as the SDK opened it: its question starts the chat, the stand-in operator joins and answers,
     * and the visitor types a reply into the screen's box and taps send. Prints the rows shown; returns the screen.
     */
    private static Activity chat(StubServer server, Intent intent) throws Exception {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        String question = intent.getStringExtra("question");
        // With several departments the screen asks which one: the visitor picks the first.
        ListView departments = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
        // The department list's items are ChatAgent objects (see DepartmentAdapter).
        System.out.println("[run] the screen asks for a department; the visitor picks "
                + ((app.state.ChatAgent) departments.getItemAtPosition(0)).getName());
        departments.performItemClick(null, 0, 0);
        // The server learns of the chat only after the department is picked, and the question is
        // what ties its conversation to this screen.
        await(() -> server.messages.conversations().stream().anyMatch(c -> question.equals(c.question)));
        // The last match in the server's list is taken, in case the same question started more
        // than one conversation.
        MessageEndpoints.Conversation conversation = server.messages.conversations().stream()
                .filter(c -> question.equals(c.question)).reduce((a, b) -> b).get();
        System.out.println("[run] chat started on the server: " + conversation.id + " in department " + conversation.departmentId);
        // The status check below calls getStatus on this chat, so the chat must exist locally
        // first.
        await(() -> ChatSession.getChat(conversation.chatId) != null);
        server.operator.accept(conversation.id, "Ann");
        await(() -> ChatSession.getChat(conversation.chatId).getStatus() == 2);
        server.operator.sendText(conversation.id, "Ann", "Hi! Your order ships today.");
        await(() -> rows(activity).stream().anyMatch(r -> r.contains("ships today")));
        ((EditText) activity.findViewById(R.id.chat_message_input)).setText("Great, thank you!");
        // This lets the screen react to the typed text before send is tapped.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.chat_send).performClick();
        // The reply is checked first on the server, then as a row on the screen.
        await(() -> conversation.messages.stream().anyMatch(m -> "Great, thank you!".equals(m.text)));
        await(() -> rows(activity).stream().anyMatch(r -> r.contains("Great, thank you!")));
        sendPicture(activity, conversation);
        // The bot asks for a rating in a widget; the visitor taps the fourth star.
        server.operator.sendWidget(conversation.id, "Bot", "star-rating", "How did we do?", java.util.Collections.emptyMap());
        await(() -> rows(activity).stream().anyMatch(r -> r.contains("How did we do?")));
        // Only a visible view with this id counts, so an off-screen or hidden copy is not tapped.
        View rating = find(activity.findViewById(R.id.chat_messages), v -> v.getId() == IdRes.starRow4 && v.isShown());
        rating.performClick();
        // The row answers 100 ms after the tap.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        await(() -> conversation.messages.stream().anyMatch(m -> "visitor".equals(m.senderType) && "4".equals(m.text)));
        System.out.println("[run] the visitor answered the star rating with 4 stars");
        System.out.println("[run] chat screen \"" + activity.getSupportActionBar().getTitle() + "\" shows: " + rows(activity));
        StringBuilder received = new StringBuilder();
        // A message with fileData is an attachment: its name and size are printed instead of its
        // text.
        for (MessageEndpoints.Message m : conversation.messages) {
            received.append(m.senderType).append(": ").append(m.fileData != null ? m.attachment.get("name").getAsString() + " (" + m.fileData.length + " bytes)" : m.text).append("; ");
        }
        System.out.println("[run] server holds: " + received);
        return activity;
    }

    /**
     * The visitor sends a picture: the attach button, "File", the storage permission, the chooser's pick, and send on
     * the preview that shows it over the screen.
     */
    private static void sendPicture(ChatActivity activity, MessageEndpoints.Conversation conversation) throws Exception {
        // The file has to exist before the picker's result points at it.
        File picture = new File(activity.getExternalCacheDir(), "parcel.png");
        // Any valid PNG will do; the size and colour only make it recognisable.
        Bitmap parcel = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        parcel.eraseColor(Color.rgb(0xC6, 0x8E, 0x4A));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            parcel.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The permission is granted beforehand, so that step goes on without asking.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.chat_attach).performClick();
        RecyclerView options = (RecyclerView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof RecyclerView);
        // The dialog's list has no row views until it is laid out, so the "File" row can only be
        // found after this.
        layOut(options);
        find(options, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(activity.getString(R.string.attachment_file))).performClick();
        ShadowActivity screen = Shadows.shadowOf(activity);
        // The screen starts two activities for result in turn. The first is answered OK with no
        // data; the second, the picker, is answered with the picture's URI.
        await(() -> screen.peekNextStartedActivityForResult() != null);
        Thread.sleep(500); // the screen starts the picker from a background thread: let it finish
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        await(() -> screen.peekNextStartedActivityForResult() != null);
        // The authority must match the SDK's declared provider. getUriForFile throws
        // IllegalArgumentException for a file outside its roots.
        Uri uri = FileProvider.getUriForFile(activity, "app.livechat.siqfileprovider", picture);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The preview is added as its own window, so it is searched for among the window manager's
        // views, not in the activity.
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) Shadows.shadowOf((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE));
        await(() -> windows.getViews().stream().anyMatch(v -> v.findViewById(IdRes.share_preview_send) != null));
        windows.getViews().stream().filter(v -> v.findViewById(IdRes.share_preview_send) != null).findFirst().get()
                .findViewById(IdRes.share_preview_send).performClick();
        // A message carrying fileData marks the upload's arrival.
        await(() -> conversation.messages.stream().anyMatch(m -> m.fileData != null));
        System.out.println("[run] the visitor sent a picture from the chat screen: parcel.png");
    }

    /**
     * Searches depth first and includes the root. Returns the first match in that order, or null.
     */
    private static View find(View view, java.util.function.Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the message list's rows, from the top of the screen down. */
    private static List<String> rows(ChatActivity activity) {
        // Only rows that are currently laid out are children, not everything the adapter holds.
        RecyclerView list = activity.findViewById(R.id.chat_messages);
        // The whole screen is laid out so that newly added messages become children of the list.
        layOut(activity.getWindow().getDecorView());
        List<String> rows = new ArrayList<>();
        for (int i = list.getChildCount() - 1; i >= 0; i--) rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    /**
     * Hidden and gone views give "". A TextView's own text ends the search in that branch.
     * Non-empty texts are joined with " | ", for example "Bot | How did we do?".
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) text.append(text.length() > 0 ? " | " : "").append(child);
            }
        }
        return text.toString();
    }

    /** Lays the screen out afresh at its size (Robolectric draws no frames by itself, so changes wait for this). */
    private static void layOut(View screen) {
        // Falls back to 1080x1920 while the view has no size yet.
        int width = screen.getWidth() > 0 ? screen.getWidth() : 1080, height = screen.getHeight() > 0 ? screen.getHeight() : 1920;
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
    }


    /**
     * Fails after 30 s. The looper is idled once more after success, so work posted by the same
     * change has run before the caller goes on.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher on the host's screen (a button that says "Chat"), or null. */
    private static View launcher(Activity host) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains "Chat", ignoring case, and the
        // first one found is taken.
        host.getWindow().getDecorView().findViewsWithText(found, "Chat", View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The texts of the shown text views with this id on the screen, e.g. one of each row of a list. */
    private static List<String> texts(Activity screen, int id) {
        List<String> texts = new ArrayList<>();
        for (TextView view : shown(screen.getWindow().getDecorView(), id, new ArrayList<>())) texts.add(view.getText().toString());
        return texts;
    }

    private static List<TextView> shown(View view, int id, List<TextView> found) {
        // isShown also requires every ancestor to be visible. The cast assumes that the views with
        // this id are TextViews.
        if (view.getId() == id && view.isShown()) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), id, found);
        }
        return found;
    }

    /** Taps the list row that shows the text, as a visitor would. */
    private static void tapRow(Activity screen, int id, String text) {
        for (TextView view : shown(screen.getWindow().getDecorView(), id, new ArrayList<>())) {
            if (view.getText().toString().equals(text)) {
                View row = view;
                while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
                row.performClick();
                return;
            }
        }
    }

    private static void printArticle(Activity article, WebView content) {
        System.out.println("[run] article screen: " + texts(article, IdRes.articleTitle) + " " + texts(article, IdRes.article_views)
                + " " + texts(article, IdRes.article_like) + " " + texts(article, IdRes.article_dislike));
        System.out.println("[run] article content: " + Shadows.shadowOf(content).getLastLoadDataWithBaseURL().data);
    }

    /** Saves a picture of the screen. */
    private static void save(Activity activity, String path) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, which an unlaid-out screen would
        // have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[run] screen saved to " + path);
    }

    /**
     * Exits with 0 only if every test passed, otherwise 1.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(ExampleRun.class);
        result.getFailures().forEach(f -> System.out.println("[run] failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
