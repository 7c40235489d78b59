/*
 * Forwards text shared into the app to MainActivity as EXTRA_TEXT, sending an empty string when
 * none is given, then finishes so this activity does not remain open.
 */
package com.video.downloader.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class ShareLandingActivity : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val url = this.getIntent().getExtras()?.getString(Intent.EXTRA_TEXT) ?: ""

        val homeIntent = Intent(this, MainActivity::class.java)
        homeIntent.putExtra(Intent.EXTRA_TEXT, url)
        this.startActivity(homeIntent)

        this.finish()
    }
}
