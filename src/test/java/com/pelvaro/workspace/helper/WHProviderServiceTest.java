/*
 * Starts a loopback store server and initialises the workspace helper with a client dependency
 * that lends nothing, then calls WHProviderService's store auth-type and discovery APIs. The async
 * forms deliver a Result to a callback on the main looper, so the tests idle that looper until the
 * callback has fired. The sync form is run off the main thread, and its failures are unwrapped to
 * the ApiException error code. Each test gets a fresh server, which tearDown stops.
 */
package com.pelvaro.workspace.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvaro.stubs.store.StoreServer;
import com.pelvaro.workspace.helper.common.ApiException;
import com.pelvaro.workspace.helper.common.DiscoveryErrorCode;
import com.pelvaro.workspace.helper.model.CtxStoreAuthType;
import com.pelvaro.workspace.helper.model.CtxStoreDiscoveryDocument;
import com.pelvaro.workspace.helper.model.IWHClientDependency;
import com.pelvaro.workspace.helper.model.Result;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WHProviderServiceTest {

    private final StoreServer store = new StoreServer();

    /** What a client app lends the helper: nothing, so the helper's own defaults are used. */
    private static final class NoClientDependency implements IWHClientDependency {
        /**
         * Returning null for the builder, cookie jar and user agent leaves the helper to use its
         * own.
         */
        @Override public OkHttpClient.Builder getOkHttpClientBuilder() { return null; }
        @Override public CookieJar getCookieJar() { return null; }
        @Override public String getUserAgent() { return null; }
    }

    @Before
    public void setUp() throws Exception {
        StoreServer.trustOnThisMachine();
        store.start();
        WHModule.init(RuntimeEnvironment.getApplication(), false, NoClientDependency::new);
    }

    @After
    public void tearDown() {
        store.stop();
    }

    /** Runs a blocking call off the main thread, as the sync API demands. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        // get() blocks the test thread until the call finishes on a new single-thread executor; an
        // exception from the call comes back wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    /** Idles the main looper (where results are delivered) until the callback has fired. */
    private static <T> T awaitOnMain(AtomicReference<T> box) throws InterruptedException {
        // Polls for up to 10 seconds, idling the main looper every 10 ms; if the callback never
        // fires, null is returned and the caller's assertion or cast fails.
        long end = System.currentTimeMillis() + 10_000;
        while (box.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return box.get();
    }

    private static Result<?> authTypeAsync(String url) throws InterruptedException {
        AtomicReference<Result<?>> box = new AtomicReference<>();
        // box::set is the callback; it runs on the main looper, hence awaitOnMain.
        WHProviderService.authenticationTypeForStoreAsync(url, box::set);
        return awaitOnMain(box);
    }

    private static Result<?> discovery(String url) throws InterruptedException {
        AtomicReference<Result<?>> box = new AtomicReference<>();
        WHProviderService.doStoreDiscoveryForStoreURL(url, box::set);
        return awaitOnMain(box);
    }

    private static DiscoveryErrorCode syncErrorCode(String url) throws Exception {
        try {
            offMain(() -> WHProviderService.authenticationTypeForStoreSync(url));
        } catch (ExecutionException e) {
            // Walks the cause chain from the ExecutionException down to the first ApiException,
            // whatever wraps it in between.
            Throwable cause = e;
            while (cause != null && !(cause instanceof ApiException)) {
                cause = cause.getCause();
            }
            return ((ApiException) cause).getErrorCode();
        }
        // Reached only when the sync call returned without throwing; the return after fail() is
        // there only to satisfy the compiler.
        fail("no error for " + url);
        return null;
    }

    @Test
    public void storeAuthType_isCipdsAuthForTheStoreAndUndefinedElsewhere() throws Exception {
        // The store's URL yields CIPDSAUTH, while any other path yields a successful UNDEFINED
        // rather than a failure; the sync call agrees for the store.
        assertEquals(new Result.Success<>(CtxStoreAuthType.CIPDSAUTH), authTypeAsync(store.storeUrl()));
        assertEquals(new Result.Success<>(CtxStoreAuthType.UNDEFINED), authTypeAsync(store.url("/elsewhere")));
        assertEquals(CtxStoreAuthType.CIPDSAUTH,
                offMain(() -> WHProviderService.authenticationTypeForStoreSync(store.storeUrl())).getData());
    }

    @Test
    public void storeAuthTypeSync_failsWithTheErrorCodeOfTheBadAnswer() throws Exception {
        // Unlike the async call's UNDEFINED, the sync call fails with HEADER_NOT_FOUND on a
        // non-store path.
        assertEquals(DiscoveryErrorCode.HEADER_NOT_FOUND, syncErrorCode(store.url("/elsewhere")));
        // The URL is taken before stop, because a stopped server no longer answers; that
        // connection failure is expected to give HEADER_RESPONSE_ERROR.
        String storeUrl = store.storeUrl();
        store.stop();
        assertEquals(DiscoveryErrorCode.HEADER_RESPONSE_ERROR, syncErrorCode(storeUrl));
    }

    @Test
    public void storeDiscovery_readsAccountRecordsThenTheDiscoveryDocument() throws Exception {
        // Discovery starts at the accounts URL; the document it returns must carry the store's
        // endpoints and auth endpoint and exactly one service, the "Store" at the store's address.
        CtxStoreDiscoveryDocument doc = (CtxStoreDiscoveryDocument) ((Result.Success<?>) discovery(store.accountsUrl())).getData();
        assertEquals(store.endpointsUrl(), doc.getEndPoint());
        assertEquals(store.authEndpointUrl(), doc.getAuthEndpoint());
        assertEquals(1, doc.getListOfServices().size());
        assertEquals(store.storeUrl(), doc.getListOfServices().get(0).getAddress());
        assertEquals("Store", doc.getListOfServices().get(0).getStoreType());
    }

    @Test
    public void storeDiscovery_callsBackWithTheErrorCodeOnFailure() throws Exception {
        // A store path with no account record ends in a Failure whose ApiException carries
        // ACCOUNT_RECORD_NOT_FOUND.
        Throwable error = ((Result.Failure<?>) discovery(store.url("/store/none"))).getThrowable();
        assertTrue(error instanceof ApiException);
        assertEquals(DiscoveryErrorCode.ACCOUNT_RECORD_NOT_FOUND, ((ApiException) error).getErrorCode());
    }
}
