package com.zoho.livechat.android

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.zoho.livechat.android.ui.customviews.ZoomableImageView

/** A bot card's image, full screen: its address is the extra "IMAGEDNAME". */
class ViewBotCardImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val image = ZoomableImageView(this)
        setContentView(image)
        // Without the extra the screen stays empty; Glide ties the load to this activity's
        // lifecycle.
        intent.getStringExtra("IMAGEDNAME")?.let { Glide.with(this).load(it).into(image) }
    }
}
