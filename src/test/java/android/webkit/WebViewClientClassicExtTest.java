/*
 * Checks that WebViewClientClassicExt turns a platform client-certificate request into a call to
 * its ctx_onReceivedClientCertRequest hook, with host and port joined as the third argument. It
 * also checks that cancel on the handler it passes reaches the original request. Request is a
 * minimal ClientCertRequest with a fixed host and port that records cancel.
 */
package android.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewClientClassicExtTest {
    /**
     * Key types and principals are null, and proceed and ignore do nothing; only cancel leaves a
     * trace, in the cancelled flag.
     */
    static class Request extends ClientCertRequest {
        boolean cancelled;

        @Override
        public String[] getKeyTypes() {
            return null;
        }

        @Override
        public Principal[] getPrincipals() {
            return null;
        }

        @Override
        public String getHost() {
            return "login.example";
        }

        @Override
        public int getPort() {
            return 8443;
        }

        @Override
        public void proceed(PrivateKey privateKey, X509Certificate[] chain) {
        }

        @Override
        public void ignore() {
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    @Test
    public void clientCertRequestReachesTheClassicHookWithHostAndPort() {
        // A one-element array lets the anonymous subclass store the host string it receives.
        String[] host = new String[1];
        WebViewClient client = new WebViewClientClassicExt() {
            @Override
            public void ctx_onReceivedClientCertRequest(WebView view, ClientCertRequestHandler handler, String h) {
                host[0] = h;
                handler.cancel();
            }
        };
        Request request = new Request();

        // The WebView is null, and the hook below never touches it.
        client.onReceivedClientCertRequest(null, request);

        // The expected value is built as "login.example" + ":" + 8443.
        assertEquals("login.example:8443", host[0]);
        assertTrue(request.cancelled);
    }
}
