package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import java.net.SocketImpl;
import java.net.SocketImplFactory;

/**
 * <code>CitrixSSLSocketImplFactory</code> is a SocketImplFactory used to create custom SocketImpl objects.
 *
 */
public class CitrixSSLSocketImplFactory implements SocketImplFactory {

    /**
     * Every SocketImpl created by this factory shares this one CitrixSSLSocketFactory.
     */
    private CitrixSSLSocketFactory factory;
    
    /**
     * Creates a SocketImplFactory (embedding the given CitrixSSLSocketFactory) to be injected into Socket.setSocketImplFactory().
     * @param factory the CitrixSSLSocketFactory to use as base data
     */
    public CitrixSSLSocketImplFactory(CitrixSSLSocketFactory factory) {
        if (CCK.isDebugEnabled()) {
            Debug.logd("CitrixSSLSocketImplFactory(factory: CitrixSSLSocketFactory%s) called",
            		System.identityHashCode(factory));
            // With debug enabled, building this factory also turns on CCK traces.
            CCK.enableTraces(true);
        }
        this.factory = factory;
    }
    
    /**
     * Creates a SocketImplFactory (using the default CitrixSSLSocketFactory) to be injected into Socket.setSocketImplFactory().
     */
    public CitrixSSLSocketImplFactory() {
        if (CCK.isDebugEnabled()) {
            Debug.logd("CitrixSSLSocketImplFactory() called");
            CCK.enableTraces(true);
        }
        // Throws RuntimeException if the CCK has not been initialized, because getSocketFactory
        // requires an init status of 0.
        this.factory = CitrixSSLSocketFactory.getSocketFactory();
    }
    
    /**
     * Creates a CitrixSSLSocketImpl with internal references to the lower SSL context.
     */
    @Override
    public SocketImpl createSocketImpl() {
        CitrixSSLSocketImpl impl = new CitrixSSLSocketImpl();
        // The factory is set before the impl is returned, because the impl's create() reads it.
        impl.factory = factory;
        return impl;
    }

    /**
     * @return a CitrixSSLSocketFactory that embeds all of the initialization data to create CitrixSSLSocketImpl objects.
     */
    public CitrixSSLSocketFactory getFactory() {
        return factory;
    }
}
