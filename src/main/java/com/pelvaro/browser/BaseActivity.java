package com.pelvaro.browser;

/**
 * The base of the browser's screens: an AppCompat activity with the wrapper's hooks (ctx_onCreate,
 * ctx_onResume, ... each doing the framework's work when called through super).
 */
public abstract class BaseActivity extends draleVel.androidx.appcompat.app.AppCompatActivity {
}
