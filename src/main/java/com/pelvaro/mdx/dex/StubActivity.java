package com.pelvaro.mdx.dex;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stands for an activity of the app while the MDX class loader maps the app's components: it
 * does nothing and ends.
 */
public class StubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
