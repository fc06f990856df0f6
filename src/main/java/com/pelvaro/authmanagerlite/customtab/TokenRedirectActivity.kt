package com.pelvaro.authmanagerlite.customtab

import android.content.Intent
import android.os.Bundle

import draleVel.androidx.appcompat.app.AppCompatActivity

import citrix.android.app.Activity

/**
 * Captures the callback from the browser and forwards it to the custom tab launcher
 */
class TokenRedirectActivity : AppCompatActivity() {
    override fun ctx_onCreate(savedInstanceState: Bundle?) {
        super.ctx_onCreate(savedInstanceState)
        // Same forwarding as the OIDC redirect. A null Uri makes the launcher report a user
        // cancellation.
        val intent: Intent =  CustomChromeTabLauncherActivity.createIntent(this, citrix.android.content.Intent.getData(this.intent))
        Activity.startActivity(this, intent)
        finish()
    }
}
