package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import java.security.Principal;

/**
 * Represents an X509 Certificate distinguished name (DN/CN) by a name and a native handle.  Equality and
 * hash code are based on the handle.
 */
public class CitrixPrincipal implements Principal
{
    private String name;
    private String handle;
 
    
    /**
     * principal constructed internally only.
     */
    CitrixPrincipal(String name, String handle)
    {
        this.name = name;
        this.handle = handle;
        
        if (CCK.isDebugEnabled())
            Debug.logd("principal created with name=[%s] handle=[%s]", 
                (name == null) ? "None" : name,
                (handle == null) ? "None" : handle);
    }

    @Override
    public boolean equals(Object obj)
    {
        if ( obj == this )
            return true;
        if ( obj instanceof CitrixPrincipal )
        {
            CitrixPrincipal peerPrincipal = (CitrixPrincipal)obj;

            // Distinct principals are equal only when both handles are non-null and match. Names are
            // ignored, so the same name with different handles is unequal.
            if ( (handle != null) && (peerPrincipal.handle != null) )
                return handle.equals(peerPrincipal.handle);
        }
        return false;
    }

    @Override
    public String getName()
    {
        /* for generic java access */
        return name;
    }

    @Override
    public int hashCode()
    {
        // Derived from the handle alone, matching equals.
        return (handle == null) ? 0 : handle.hashCode();
    }

    /**
     * toString yields the native handle, while getName yields the display name; the two are not
     * interchangeable.
     */
    @Override
    public String toString()
    {
        /* name for SSL->SSL usage */
        return handle;
    }

}
