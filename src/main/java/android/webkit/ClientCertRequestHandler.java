package android.webkit;

/**
 * The handler a classic client-certificate callback answers (see WebViewClientClassicExt); it
 * answers the ClientCertRequest it was made for.
 */
public final class ClientCertRequestHandler {
    private final ClientCertRequest request;

    ClientCertRequestHandler(ClientCertRequest request) {
        this.request = request;
    }

    /**
     * Refuses the request: the page gets no client certificate.
     */
    public void cancel() {
        request.cancel();
    }
}
