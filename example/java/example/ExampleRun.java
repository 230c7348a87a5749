package example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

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
import org.robolectric.shadows.ShadowDialog;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ui.activities.ChatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.chat3.ChatSession;
import app.livechat.R;
import app.livechat.SalesIQ;
import stub.MessageEndpoints;

import stub.StubServer;

/**
 * Runs the example host app inside Robolectric (the Android host here) against the stand-in server: starts the
 * server with a few departments and articles, starts HostActivity, prints what the host sees, and saves a picture
 * of its screen to target/example-screen.png. Started by main (see README); its name keeps it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(0);
        server.app.addApp("appkey1", "accesskey1", "demo-portal");
        server.departments.add("sales", "Sales", true);
        server.departments.add("billing", "Billing", false);
        server.articles.add("a1", "c1", "Orders", "Track an order", "Open Orders, then pick the order.");
        server.articles.add("a2", "c1", "Orders", "Cancel an order", "Orders can be cancelled before they ship.");
        server.articles.add("a3", "c2", "Payments", "Pay by card", "Cards are taken at checkout.");
        System.out.println("[run] stand-in server at " + server.baseUrl());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class).putExtra("server", server.baseUrl());
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, intent).setup();
        HostActivity host = controller.get();
        long end = System.currentTimeMillis() + 30_000;
        while (!host.done && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Intent chat = Shadows.shadowOf(host).getNextStartedActivity();
        System.out.println("[run] the SDK opened: " + (chat == null ? "nothing"
                : chat.getComponent().getShortClassName() + " chid=" + chat.getStringExtra("chid") + " question=" + chat.getStringExtra("question")));
        View screen = host.getWindow().getDecorView();
        if (chat != null) screen = chat(server, chat);
        // The picture is taken before logging out, which clears the chats.
        save(screen);
        SalesIQ.logout(host.getApplication());
        System.out.println("[run] logout: asked");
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
    private static View chat(StubServer server, Intent intent) {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        String question = intent.getStringExtra("question");
        // With several departments the screen asks which one: the visitor picks the first.
        ListView departments = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        System.out.println("[run] the screen asks for a department; the visitor picks "
                + ((app.state.ChatAgent) departments.getItemAtPosition(0)).getName());
        departments.performItemClick(null, 0, 0);
        await(() -> server.messages.conversations().stream().anyMatch(c -> question.equals(c.question)));
        MessageEndpoints.Conversation conversation = server.messages.conversations().stream()
                .filter(c -> question.equals(c.question)).reduce((a, b) -> b).get();
        System.out.println("[run] chat started on the server: " + conversation.id + " in department " + conversation.departmentId);
        await(() -> ChatSession.getChat(conversation.chatId) != null);
        server.operator.accept(conversation.id, "Ann");
        await(() -> ChatSession.getChat(conversation.chatId).getStatus() == 2);
        server.operator.sendText(conversation.id, "Ann", "Hi! Your order ships today.");
        await(() -> rows(activity).stream().anyMatch(r -> r.contains("ships today")));
        ((EditText) activity.findViewById(R.id.chat_message_input)).setText("Great, thank you!");
        idle();
        activity.findViewById(R.id.chat_send).performClick();
        await(() -> conversation.messages.stream().anyMatch(m -> "Great, thank you!".equals(m.text)));
        await(() -> rows(activity).stream().anyMatch(r -> r.contains("Great, thank you!")));
        System.out.println("[run] chat screen \"" + activity.getSupportActionBar().getTitle() + "\" shows: " + rows(activity));
        StringBuilder received = new StringBuilder();
        for (MessageEndpoints.Message m : conversation.messages) received.append(m.senderType).append(": ").append(m.text).append("; ");
        System.out.println("[run] server holds: " + received);
        return activity.getWindow().getDecorView();
    }

    /** The texts of the message list's rows, from the top of the screen down. */
    private static List<String> rows(ChatActivity activity) {
        RecyclerView list = activity.findViewById(R.id.chat_messages);
        layOut(activity.getWindow().getDecorView());
        List<String> rows = new ArrayList<>();
        for (int i = list.getChildCount() - 1; i >= 0; i--) rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    private static String texts(View view) {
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

    /** Saves a picture of the screen to target/example-screen.png. */
    private static void save(View screen) throws Exception {
        layOut(screen);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File picture = new File("target/example-screen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[run] screen saved to " + picture.getPath());
    }

    /** Lays the screen out afresh at its size (Robolectric draws no frames by itself, so changes wait for this). */
    private static void layOut(View screen) {
        int width = screen.getWidth() > 0 ? screen.getWidth() : 1080, height = screen.getHeight() > 0 ? screen.getHeight() : 1920;
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = listIn(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("timed out");
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ExampleRun.class);
        result.getFailures().forEach(f -> System.out.println("[run] failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
