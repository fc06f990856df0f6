package com.pelvaro.mvpn.proxy2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a message body to a stream and logs how much went where.
 */
public final class BodyWriter {

    private static final String TAG = "MITMv2-BodyWriter";

    private BodyWriter() {
    }

    /**
     * Writes the whole body and flushes; a null body writes nothing.
     *
     * @param label where the body comes from, for the log
     */
    public static void write(OutputStream out, byte[] body, String label) throws IOException {
        if (body == null) {
            return;
        }
        out.write(body);
        out.flush();
        MitmLogger.getInstance().debugMasked(TAG, "Body written (" + label + "), bytes: " + body.length, null);
    }
}
