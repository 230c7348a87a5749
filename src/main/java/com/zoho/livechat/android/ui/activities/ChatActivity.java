package com.zoho.livechat.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.dialog.ArticlesBaseFragment;
import app.livechat.IdRes;
import app.livechat.R;

/**
 * The SDK's chat screen, opened with the extras "chid" (the chat, or "temp_chid" for a new one), "question" and
 * "mode", and those that SalesIQ.ChatApi's openChat and openChatWithDefaults add. It hosts the chat fragment
 * (app.chat2.ChatFragment) with these extras as its arguments, under the support action bar; back, and home in the
 * action bar (the screen's own toolbar), leave through the fragment's onBackPressed.
 */
public class ChatActivity extends AppCompatActivity {
    /** The chat fragment, made by the fragment manager's factory (as Android makes it again after a restart). */
    static final String CHAT_FRAGMENT = "app.chat2.ChatFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_main_module);
        setSupportActionBar(findViewById(R.id.chat_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), CHAT_FRAGMENT);
            fragment.setArguments(getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle());
            getSupportFragmentManager().beginTransaction().replace(IdRes.fragment_container, fragment, CHAT_FRAGMENT).commitNow();
        }
    }

    /** The chat fragment starts the camera (request 1) on this activity (the file chooser, request 0, on itself): their results go to it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(IdRes.fragment_container);
        if ((requestCode == 0 || requestCode == 1) && fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(IdRes.fragment_container);
        if (fragment instanceof ArticlesBaseFragment && ((ArticlesBaseFragment) fragment).onBackPressed()) return;
        super.onBackPressed();
    }
}
