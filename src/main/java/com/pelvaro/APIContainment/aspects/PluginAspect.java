package com.pelvaro.APIContainment.aspects;

import citrix.CtxPluginAnnotation;

import com.pelvaro.Log;
import com.pelvaro.mdx.hooks.ObjectContext;
import com.pelvaro.mdx.hooks.PluginHandler;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.Signature;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * Binds the wrappers to the plugin handlers: a handler is registered under a plugin name, and a
 * wrapper whose class names that plugin in its CtxPluginAnnotation hands its intercepted calls to it.
 */
public final class PluginAspect {
    private static final String TAG = "MDX-JavaHooks";
    private static final PluginAspect INSTANCE = new PluginAspect();
    private static final Map<String, PluginHandler> HANDLERS = new ConcurrentHashMap<>();

    private PluginAspect() {
    }

    public static PluginAspect aspect() {
        return INSTANCE;
    }

    /**
     * Registers the handler for a plugin name; null removes it. Wrappers made from now on are bound
     * to it, and those made before take it up at their next intercepted call.
     */
    public static void registerHandler(String plugin, PluginHandler handler) {
        if (handler == null) {
            HANDLERS.remove(plugin);
        } else {
            HANDLERS.put(plugin, handler);
        }
    }

    /**
     * Gives a new wrapper its object context: the context it wraps, when it wraps one.
     */
    public static void bindContext(ObjectContext ctx) {
        if (ctx instanceof android.content.ContextWrapper) {
            ctx.setObjectContext(((android.content.ContextWrapper) ctx).getBaseContext());
        }
    }

    /**
     * Binds a new wrapper to the handler registered for its class's plugin, if any.
     */
    public static void bindHooks(ObjectContext ctx) {
        CtxPluginAnnotation ann = findClassAnnotation(ctx.getClass());
        if (ann != null) {
            PluginHandler handler = HANDLERS.get(ann.plugin());
            if (handler != null) {
                ctx.setHandler(ann.plugin(), handler);
            }
        }
    }

    /**
     * The handler the wrapper is bound to, or null.
     */
    public static PluginHandler findHandler(ObjectContext ctx, String plugin) {
        return ctx.getHandler(plugin);
    }

    public static PluginHandler getHandler(ObjectContext ctx, String name) {
        return ctx.ajc$interFieldGet$com_pelvaro_APIContainment_aspects_PluginAspect$com_pelvaro_mdx_hooks_ObjectContext$handler();
    }

    public static void setHandler(ObjectContext ctx, String name, PluginHandler ph) {
        ctx.ajc$interFieldSet$com_pelvaro_APIContainment_aspects_PluginAspect$com_pelvaro_mdx_hooks_ObjectContext$handler(ph);
    }

    public static Object getObjectContext(ObjectContext ctx) {
        return ctx.ajc$interFieldGet$com_pelvaro_APIContainment_aspects_PluginAspect$com_pelvaro_mdx_hooks_ObjectContext$obj();
    }

    public static void setObjectContext(ObjectContext ctx, Object context) {
        ctx.ajc$interFieldSet$com_pelvaro_APIContainment_aspects_PluginAspect$com_pelvaro_mdx_hooks_ObjectContext$obj(context);
    }

    /**
     * The method a join point's signature names.
     */
    public Method resolveMethod(Signature sig) {
        return ((MethodSignature) sig).getMethod();
    }

    /**
     * The plugin annotation of the intercepted method, else of its class (or a superclass).
     */
    public CtxPluginAnnotation findAnnotation(Signature sig) {
        Method method = resolveMethod(sig);
        if (method != null) {
            CtxPluginAnnotation ann = method.getAnnotation(CtxPluginAnnotation.class);
            if (ann != null) {
                return ann;
            }
        }
        return findClassAnnotation(sig.getDeclaringType());
    }

    /**
     * Binds the target to the plugin's handler when it has none yet and one was registered since
     * it was made.
     */
    public void checkPlugin(String plugin, Object target, CtxPluginAnnotation ann) {
        if (target instanceof ObjectContext) {
            ObjectContext ctx = (ObjectContext) target;
            if (ctx.ajc$interFieldGet$com_pelvaro_APIContainment_aspects_PluginAspect$com_pelvaro_mdx_hooks_ObjectContext$handler() == null) {
                PluginHandler handler = HANDLERS.get(plugin);
                if (handler != null) {
                    ctx.setHandler(plugin, handler);
                }
            }
        }
    }

    public void logError(Exception e) {
        MdxLog.error(TAG, "Intercepted call failed: " + Log.getStackTraceString(e));
    }

    private static CtxPluginAnnotation findClassAnnotation(Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            CtxPluginAnnotation ann = c.getAnnotation(CtxPluginAnnotation.class);
            if (ann != null) {
                return ann;
            }
        }
        return null;
    }
}
