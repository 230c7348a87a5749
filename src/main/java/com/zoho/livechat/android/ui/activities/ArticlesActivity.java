package com.zoho.livechat.android.ui.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The SDK's article screen, opened with the extra "article_id". The article's view joins the build with the help
 * screens.
 */
public class ArticlesActivity extends AppCompatActivity {
}
