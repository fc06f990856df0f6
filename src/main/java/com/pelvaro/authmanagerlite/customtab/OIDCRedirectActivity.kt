package com.pelvaro.authmanagerlite.customtab

import android.content.Intent
import android.os.Bundle

import draleVel.androidx.appcompat.app.AppCompatActivity

import citrix.android.app.Activity

/**
 * Captures the callback from the browser and forwards it to the custom tab launcher
 */
internal class OIDCRedirectActivity : AppCompatActivity() {
    override fun ctx_onCreate(savedInstanceState: Bundle?) {
        super.ctx_onCreate(savedInstanceState)
        // Forwards the callback Uri, which may be null, to the waiting launcher instance.
        // Finishing keeps this activity off the back stack.
        val intent: Intent = CustomChromeTabLauncherActivity.createIntent(this, citrix.android.content.Intent.getData(this.intent))
        Activity.startActivity(this, intent)
        finish()
    }
}
