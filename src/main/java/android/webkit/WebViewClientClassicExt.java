package android.webkit;

/**
 * A wrapper WebViewClient that hands a client-certificate request to the classic hook, with a
 * ClientCertRequestHandler and the host as "host" or "host:port".
 */
public class WebViewClientClassicExt extends draleVel.android.webkit.WebViewClient {
    @Override
    public void ctx_onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        String host = request.getPort() == -1 ? request.getHost() : request.getHost() + ":" + request.getPort();
        ctx_onReceivedClientCertRequest(view, new ClientCertRequestHandler(request), host);
    }

    /**
     * The classic hook; its own body refuses the request, as the framework's callback does.
     */
    public void ctx_onReceivedClientCertRequest(WebView view, ClientCertRequestHandler handler, String host) {
        handler.cancel();
    }
}
