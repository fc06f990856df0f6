/*
 * Checks that Log writes to a file under the app's files directory only from initialize onward. A
 * line logged before initialize is absent. Later debug and error lines appear with their level
 * letter and tag, and the error line is followed by the exception's class and message.
 */
package com.pelvaro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void afterInitializeLinesAndStackTracesGoToTheLogFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The path is built from Log's own directory and file constants.
        File file = new File(new File(app.getFilesDir(), Log.LOG_DIR), Log.LOG_FILE);

        Log.d("Tunnel", "before");
        Log.initialize(app);
        Log.d("Tunnel", "started");
        Log.e("Tunnel", "failed", new IllegalStateException("no gateway"));

        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The leading space and the trailing newline fix the format: some prefix, then " D/Tunnel:
        // started" ending its own line.
        assertTrue(text.contains(" D/Tunnel: started\n"));
        // The stack trace starts on the line right after the message, beginning with the
        // exception's toString.
        assertTrue(text.contains(" E/Tunnel: failed\njava.lang.IllegalStateException: no gateway"));
        assertFalse(text.contains("before"));  // logcat only until initialize
    }
}
