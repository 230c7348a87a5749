/*
 * Builds a scrolling text log, points the SDK at the address from the "server" extra, and
 * initialises it. Only init's success starts a fixed chain of SDK calls in next(), where each
 * asynchronous step calls next() again from its listener. The step counter is the state shared
 * across these callbacks, and the public done flag marks the end: it is set when init fails or
 * once the last step has asked for a chat. ExampleRun polls done while idling the main looper.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zoho.livechat.android.listeners.DepartmentListener;
import com.zoho.livechat.android.listeners.FAQCategoryListener;
import com.zoho.livechat.android.listeners.FAQListener;
import com.zoho.livechat.android.listeners.RegisterListener;

import java.util.ArrayList;

import api.ApiConfig;
import app.livechat.Department;
import app.livechat.SalesIQ;
import app.state.Article;
import app.state.Category;
import callbacks.InitCallback;

/**
 * A host app's screen: it starts the SDK with the server address it was given (extra "server") and then uses the
 * SDK's API as an app would, one call after another, showing each result on screen.
 */
public class HostActivity extends Activity {
    /**
     * The on-screen record that every show() call appends one line to.
     */
    private TextView log;
    /**
     * Index of the next case in next(). It is post-incremented, so each case runs once and any
     * call after case 5 falls to default and does nothing.
     */
    private int step;
    /**
     * Set on init failure or right after startChat is asked, never on any other path.
     */
    public boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log = new TextView(this);
        log.setTextSize(12);
        log.setPadding(24, 24, 24, 24);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(log);
        setContentView(scroll);

        ApiConfig.setBaseUrl(getIntent().getStringExtra("server"));
        // The runnable only logs "init complete". It is the InitCallback's onSuccess that starts
        // the chain.
        SalesIQ.init(getApplication(), "appkey1", "accesskey1", this, () -> show("init complete"), new InitCallback() {
            @Override
            public void onSuccess() {
                show("init: success");
                next();
            }

            @Override
            public void onFailure(int code, String message) {
                show("init: failure " + code + " " + message);
                // The chain never starts on this path, so done has to be set here or the waiting
                // loop would run until its timeout.
                done = true;
            }
        }, null);
    }

    /** Some of the SDK's listeners are told on a background thread: the screen is updated on the main one. */
    private void show(String line) {
        System.out.println("[host] " + line);
        // log may only be touched on the main thread. runOnUiThread runs the append at once when
        // already there and otherwise posts it.
        runOnUiThread(() -> log.append(line + "\n"));
    }

    private String failed(int code, String message) {
        return "failure " + code + " " + message;
    }

    /** The host's calls, in order; each asynchronous one moves on when its listener is told. */
    private void next() {
        // step++ yields the old value, so the first call runs case 0 and leaves step at 1.
        switch (step++) {
            case 0:
                SalesIQ.registerUser("user-42", new RegisterListener() {
                    public void onSuccess() {
                        show("registerUser: success");
                        next();
                    }

                    public void onFailure(int code, String message) {
                        show("registerUser: " + failed(code, message));
                        // Failure also moves on, so one failed call does not stop the calls after
                        // it.
                        next();
                    }
                });
                break;
            case 1:
                // This case makes no asynchronous call and needs no listener, so it calls next()
                // directly at its end.
                SalesIQ.VisitorInfo.setEmail("ann@example.org");
                SalesIQ.VisitorInfo.setPhone("+1 555 0100");
                SalesIQ.VisitorInfo.addCustomData("plan", "gold");
                show("visitor: email " + SalesIQ.VisitorInfo.getEmail() + ", phone " + SalesIQ.VisitorInfo.getPhone()
                        + ", custom data " + SalesIQ.VisitorInfo.getCustomData());
                SalesIQ.PushSettings.registerPush("demo-push-token", true);
                show("registerPush: token demo-push-token stored");
                next();
                break;
            case 2:
                SalesIQ.ChatApi.fetchDepartments(new DepartmentListener() {
                    public void onSuccess(ArrayList<Department> departments) {
                        StringBuilder text = new StringBuilder();
                        // Each name gets " (online) " or " (offline) " from isAvailable(). The
                        // trailing space is trimmed when shown.
                        for (Department d : departments) text.append(d.getName()).append(d.isAvailable() ? " (online) " : " (offline) ");
                        show("departments: " + text.toString().trim());
                        next();
                    }

                    public void onFailure(int code, String message) {
                        show("departments: " + failed(code, message));
                        next();
                    }
                });
                break;
            case 3:
                SalesIQ.FaqApi.fetchFaqs(new FAQListener() {
                    public void onSuccess(ArrayList<Article> articles) {
                        StringBuilder text = new StringBuilder();
                        for (Article a : articles) text.append("\"").append(a.getTitle()).append("\" ");
                        show("articles: " + text.toString().trim());
                        next();
                    }

                    public void onFailure(int code, String message) {
                        show("articles: " + failed(code, message));
                        next();
                    }
                });
                break;
            case 4:
                SalesIQ.FaqApi.fetchCategories(new FAQCategoryListener() {
                    public void onSuccess(ArrayList<Category> categories) {
                        StringBuilder text = new StringBuilder();
                        // Each category shows as its name followed by its article count in
                        // brackets, e.g. "Orders (2)".
                        for (Category c : categories) text.append(c.getCategoryName()).append(" (").append(c.getCount()).append(") ");
                        show("categories: " + text.toString().trim());
                        next();
                    }

                    public void onFailure(int code, String message) {
                        show("categories: " + failed(code, message));
                        next();
                    }
                });
                break;
            case 5:
                SalesIQ.VisitorInfo.startChat("Hello, where is my order?");
                show("startChat: asked");
                // done is set as soon as the chat is asked for, without waiting on any result. The
                // chat screen the SDK starts is then read by whoever polls done.
                done = true;
                break;
            default:
                break;
        }
    }
}
