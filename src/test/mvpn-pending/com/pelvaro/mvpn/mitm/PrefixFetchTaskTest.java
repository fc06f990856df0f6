package com.pelvaro.mvpn.mitm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.concurrent.CancellationException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefixFetchTaskTest {

    /** The SecureBrowse configuration text, served on loopback. */
    private final MockWebServer config = new MockWebServer();

    @After
    public void stop() throws Exception {
        ConnectionParams.clearInstance();
        config.shutdown();
    }

    @Test
    public void prefixComesFromTheSbLineFetchedWithTheSessionCookie() throws Exception {
        config.enqueue(new MockResponse().setBody("VER:2\r\nSB:sbx\r\n"));
        config.enqueue(new MockResponse().setResponseCode(404));
        config.start(InetAddress.getByName("127.0.0.1"), 0);
        ConnectionParams.install("sid", "127.0.0.1", config.getPort(), "http", "NSC_AAAC=s1", "user");
        String url = config.url("/cfg/sb").toString();

        assertTrue(new PrefixFetchTask("user", url, RuntimeEnvironment.getApplication()).call());
        assertEquals("/sbx/", PrefixFetchTask.getPathPrefix());
        assertEquals("NSC_AAAC=s1", config.takeRequest().getHeader("cookie"));

        // a failed fetch is the caller's to handle; the prefix stays
        assertThrows(CancellationException.class,
                () -> new PrefixFetchTask("user", url, RuntimeEnvironment.getApplication()).call());
        assertEquals("/sbx/", PrefixFetchTask.getPathPrefix());
    }
}
