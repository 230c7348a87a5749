package com.zoho.livechat.android.ui.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The SDK's chat screen, opened with the extras "chid" (the chat, or "temp_chid" for a new one), "question" and
 * "mode". It hosts the chat fragment, which joins the build with the chat screen.
 */
public class ChatActivity extends AppCompatActivity {
}
