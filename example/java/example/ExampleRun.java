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

import java.io.File;
import java.io.FileOutputStream;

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
        long settled = System.currentTimeMillis() + 5_000;
        while (server.requests.stream().noneMatch(r -> r.endsWith("/logout")) && System.currentTimeMillis() < settled) {
            Thread.sleep(50);
        }
        System.out.println("[run] server saw: " + server.requests);

        View screen = host.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File picture = new File("target/example-screen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[run] screen saved to " + picture.getPath());
        server.stop();
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ExampleRun.class);
        result.getFailures().forEach(f -> System.out.println("[run] failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
