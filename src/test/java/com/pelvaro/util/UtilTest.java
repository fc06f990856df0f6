/*
 * Checks the static helpers that turn typed text into an address or a search, rewrite the app's
 * own URL schemes, and derive origins, titles and mail domains, all without a server.
 */
package com.pelvaro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The address-bar rules the browser loads or searches by. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void ctxSchemesAreRewrittenToHttpAndHttps() {
        // ctxmobilebrowser becomes http and ctxmobilebrowsers becomes https, matched
        // case-insensitively; other schemes such as ftp pass through unchanged.
        assertEquals("http://intranet.example/a?b=1",
                Util.rewriteCtxmobilebrowserUrl("ctxmobilebrowser://intranet.example/a?b=1", RuntimeEnvironment.getApplication()));
        assertEquals("https://intranet.example/",
                Util.rewriteCtxmobilebrowserUrl("CTXMOBILEBROWSERS://intranet.example/", RuntimeEnvironment.getApplication()));
        assertEquals("ftp://host/", Util.rewriteCtxmobilebrowserUrl("ftp://host/", RuntimeEnvironment.getApplication()));
        assertTrue(Util.isCtxScheme("ctxmobilebrowsers://x"));
        assertFalse(Util.isCtxScheme("https://x"));
    }

    @Test
    public void typedTextBecomesAnAddressOrASearch() {
        assertEquals("http://example.org", Util.getWebStoreAddress(" example.org "));
        assertEquals("https://example.org/a", Util.getWebStoreAddress("https://example.org/a"));
        assertEquals("", Util.getWebStoreAddress("cats and dogs"));
        assertEquals("", Util.getWebStoreAddress("  "));
        assertTrue(Util.isValidUrl("http://example.org"));
        assertFalse(Util.isValidUrl("http://intranet"));
        assertFalse(Util.isValidUrl("cats and dogs"));
        assertTrue(UrlValidationTask.shouldSearch("cats and dogs"));
        // A bare scheme with no host is searched for.
        assertTrue(UrlValidationTask.shouldSearch("http://"));
        assertFalse(UrlValidationTask.shouldSearch("http://localhost"));
    }

    @Test
    public void originsAndTitlesComeFromHostAndPort() {
        // Port -1 is dropped from the origin, while a real port such as 8080 is kept.
        assertEquals("https://example.org", Util.getSchemeHostPort("example.org:-1", "https"));
        assertEquals("http://example.org:8080", Util.getSchemeHostPort("example.org:8080", "http"));
        assertEquals("example.org", Util.getTitleFromUrl("https://www.example.org/path"));
        assertNull(Util.getTitleFromUrl("about:blank"));
        // The domain is lower-cased; an address without @ gives null.
        assertEquals("example.org", Util.getDomainFromEmail("user@Example.org"));
        assertNull(Util.getDomainFromEmail("user"));
    }
}
