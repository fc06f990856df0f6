package com.pelvaro.authmanagerlite;

import com.pelvaro.stubs.store.StoreServer;
import com.pelvaro.stubs.store.TokenService;

/**
 * The store (with its token service) and the host the auth manager's tests sign in with: one of each for the
 * process, as the auth manager's Koin lives as long as the process and keeps the first host it is given.
 */
public final class ProcessStore {
    private static StoreServer store;
    private static TokenService tokenService;
    private static AmlTestHost host;

    private ProcessStore() {}

    private static synchronized void start() throws Exception {
        if (store == null) {
            com.pelvaro.stubs.keystore.AndroidKeyStoreStandIn.install();
            StoreServer.trustOnThisMachine();
            StoreServer server = new StoreServer();
            tokenService = new TokenService(server);
            server.start();
            host = new AmlTestHost(tokenService.discoveryUrl());
            store = server;
        }
    }

    public static StoreServer store() throws Exception {
        start();
        return store;
    }

    public static TokenService tokenService() throws Exception {
        start();
        return tokenService;
    }

    public static AmlTestHost host() throws Exception {
        start();
        return host;
    }
}
