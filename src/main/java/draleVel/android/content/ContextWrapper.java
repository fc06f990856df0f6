/*
 * Wraps an Android Context so that four kinds of calls pass through interception hooks before
 * reaching the wrapped base context. getApplicationContext returns a shared cached proxy when one
 * is set. Both openOrCreateDatabase overloads ask a plugin handler, found through the method's
 * CtxPluginAnnotation, whether to run, rerun with new arguments or skip, with an optional AFTER
 * phase. startActivity and startActivities with a Bundle go through a hook dispatcher that can
 * suppress or substitute intents and track the launched intent, guarded by a reentrancy counter.
 * The handler and obj fields are per-instance state that PluginAspect reads and writes through the
 * accessor methods.
 */
package draleVel.android.content;

import android.content.Intent;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import citrix.CtxPluginAnnotation;
import citrix.InterceptMethod;

import com.pelvaro.APIContainment.aspects.ApplicationAspect;
import com.pelvaro.APIContainment.aspects.IntentAspect;
import com.pelvaro.APIContainment.aspects.MdxLog;
import com.pelvaro.APIContainment.aspects.PluginAspect;
import com.pelvaro.mdx.hooks.HookDispatcher;
import com.pelvaro.mdx.hooks.HookFlags;
import com.pelvaro.mdx.hooks.ObjectContext;
import com.pelvaro.mdx.hooks.PluginHandler;
import com.pelvaro.mdx.hooks.PluginInvocationHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

@CtxPluginAnnotation(plugin = "com.pelvaro.MAM.Android.ManagedApp.CtxContext")
public class ContextWrapper extends android.content.ContextWrapper implements ObjectContext {
    /**
     * Static join point descriptors, one per intercepted method, filled once by initJoinPoints and
     * passed to Factory.makeJP on every intercepted call to build that call's join point.
     */
    private static JoinPoint.StaticPart openDatabaseJp;
    private static JoinPoint.StaticPart openDatabaseWithHandlerJp;
    private static JoinPoint.StaticPart startActivityJp;
    private static JoinPoint.StaticPart startActivitiesJp;
    /**
     * Plugin handler slot for this wrapper, read and written by PluginAspect through the
     * interFieldGet and interFieldSet accessors below.
     */
    public PluginHandler handler;
    /**
     * Object context slot for this wrapper, kept by PluginAspect through the obj accessors below.
     */
    public Object obj;

    static {
        // Runs when the class loads, so the descriptors exist before any intercepted method builds
        // a join point from them.
        initJoinPoints();
    }

    /**
     * super(context) runs first, so the base context is already set when PluginAspect binds this
     * wrapper's context and hooks.
     */
    public ContextWrapper(android.content.Context context) {
        super(context);
        PluginAspect.bindContext(this);
        PluginAspect.bindHooks(this);
    }

    /**
     * Each descriptor records the kind "method-execution", the modifier string "1" (the value of
     * Modifier.PUBLIC), the method name, the declaring class, colon-separated parameter types and
     * names, and the return type. The array parameter of startActivities is written in JVM
     * descriptor form, "[Landroid.content.Intent;".
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("<Unknown>", ContextWrapper.class);
        openDatabaseJp = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "openOrCreateDatabase", "draleVel.android.content.ContextWrapper",
                "java.lang.String:int:android.database.sqlite.SQLiteDatabase$CursorFactory", "arg0:arg1:arg2", "",
                "android.database.sqlite.SQLiteDatabase"), 0);
        openDatabaseWithHandlerJp = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "openOrCreateDatabase", "draleVel.android.content.ContextWrapper",
                "java.lang.String:int:android.database.sqlite.SQLiteDatabase$CursorFactory:android.database.DatabaseErrorHandler",
                "arg0:arg1:arg2:arg3", "", "android.database.sqlite.SQLiteDatabase"), 0);
        startActivityJp = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "startActivity", "draleVel.android.content.ContextWrapper",
                "android.content.Intent:android.os.Bundle", "arg0:arg1", "", "void"), 0);
        startActivitiesJp = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "startActivities", "draleVel.android.content.ContextWrapper",
                "[Landroid.content.Intent;:android.os.Bundle", "arg0:arg1", "", "void"), 0);
    }

    /**
     * Turns a failure from a reflective retry into an unchecked exception to throw. An
     * InvocationTargetException is unwrapped to its cause when it has one, and Errors are thrown
     * from here directly. For example, a RuntimeException thrown inside the invoked method comes
     * back unwrapped, while an IllegalAccessException, which has no cause, comes back wrapped in a
     * new RuntimeException. The result is returned rather than thrown, so callers write throw
     * replacementFailure(e).
     */
    private static RuntimeException replacementFailure(Exception e) {
        Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
    }

    /**
     * Reaches the superclass getApplicationContext through a private bridge, because a static
     * method cannot use super.
     */
    private static final android.content.Context getApplicationContext_aroundBody0(ContextWrapper wrapper) {
        return wrapper.super$getApplicationContext();
    }

    /**
     * Returns the cached proxy context when one exists, else the real application context.
     */
    private static final Object getApplicationContext_aroundBody1$advice(ContextWrapper wrapper,
            ApplicationAspect aspect, AroundClosure closure) {
        // HookFlags.cachedProxy is shared static state. When it is non-null, every wrapper returns
        // that same object and the base context is never asked.
        Object cachedProxy = HookFlags.cachedProxy;
        if (cachedProxy != null) {
            return cachedProxy;
        }
        // This path is reached only when no proxy is cached.
        android.content.Context applicationContext = getApplicationContext_aroundBody0(wrapper);
        MdxLog.debug("MDX-ApplicationAspect",
                "getApplicationContext returning proxy object = "
                + applicationContext.getClass().getCanonicalName());
        return applicationContext;
    }

    /**
     * The real body of the openDatabase
     */
    private static final SQLiteDatabase openDatabaseBody(ContextWrapper bean, String name, int mode,
            SQLiteDatabase.CursorFactory factory, JoinPoint jp) {
        // ctx_openOrCreateDatabase calls the superclass directly, so the intercepting override is
        // not entered again. The call declares no checked exceptions, so the catch only ever sees
        // unchecked ones. That lets throw e rethrow them unchanged, after logging, without a
        // throws clause.
        try {
            return bean.ctx_openOrCreateDatabase(name, mode, factory);
        } catch (Exception e) {
            PluginAspect.aspect().logError(e);
            throw e;
        }
    }

    /**
     * Around advice for openDatabase: dispatches to the plugin handler before and, if asked, after the call.
     */
    private static final Object openDatabaseAdvice(ContextWrapper bean, String name, int mode,
            SQLiteDatabase.CursorFactory factory, JoinPoint thisJp, PluginAspect aspect, AroundClosure closure,
            JoinPoint joinPoint) {
        // The reflective Method is handed to the handler in both phases and is the target of the
        // retry with replacement arguments.
        Signature sig = joinPoint.getSignature();
        Method method = aspect.resolveMethod(sig);
        // Both the this and target of the join point were set to the wrapper in
        // openOrCreateDatabase, so bean1 is the same object as bean.
        Object bean1 = joinPoint.getThis();
        PluginHandler ph;
        try {
            // Look to see if there is plugin attached
            CtxPluginAnnotation ann = aspect.findAnnotation(sig);
            // With no annotation there is no plugin to consult, so the real call runs with no
            // BEFORE or AFTER phase.
            if (ann == null) {
                return openDatabaseBody(bean, name, mode, factory, thisJp);
            }
            String plugin = ann.plugin();
            aspect.checkPlugin(plugin, bean1, ann);
            // The cast requires a PluginInvocationHandler; a handler of another PluginHandler type
            // fails here with ClassCastException.
            ph = (PluginInvocationHandler) PluginAspect.findHandler((ObjectContext) bean1, plugin);
            if (ph == null) {
                MdxLog.error("MDX-JavaHooks", "Missing handler for " + bean1.getClass().getCanonicalName());
                return openDatabaseBody(bean, name, mode, factory, thisJp);
            }
        } catch (IncompatibleClassChangeError e) {
            MdxLog.error("MDX-JavaHooks",
                    "Samsung 5.X bug?  IncompatibleClassChangeError thrown trying to access CtxPluginAnnotation : "
                    + sig);
            throw new IncompatibleClassChangeError("IncompatibleClassChangeError on CtxPluginAnnotation.plugin().  Samsung bug?");
        }
        // Tracks whether the AFTER phase runs. It stays false when BEFORE returns null.
        boolean other = false;
        // BEFORE receives the original arguments and no prior result. Its InvocationResult decides
        // the rest: proceed, replacement args, and callAfter.
        PluginHandler.InvocationResult result = (PluginHandler.InvocationResult) ph.invoke(
                PluginInvocationHandler.Phase.BEFORE, bean1, method, joinPoint.getArgs(), null);
        // A null answer means the handler has no opinion: the real method runs and the AFTER phase
        // is skipped.
        if (result == null) {
            result = new PluginHandler.InvocationResult();
            result.result = openDatabaseBody(bean, name, mode, factory, thisJp);
        } else {
            other = result.callAfter;
            // When proceed is false, the real method is not called, and whatever the handler left
            // in result.result, possibly null, becomes the return value.
            if (result.proceed) {
                Object[] args = result.args;
                if (args != null) {
                    // Call again with the arguments the plugin replaced
                    try {
                        // A failure here is stored in result.error for the AFTER phase to act on;
                        // with no AFTER phase it is thrown to the caller.
                        result.result = method.invoke(bean1, args);
                    } catch (Exception e) {
                        Log.e("MDX-JavaHooks", "Exception thrown with replacement args", e);
                        // The error is kept on the result so that a handler that asked for the
                        // AFTER phase can see it and decide the outcome. Without an AFTER phase it
                        // is thrown.
                        result.error = e;
                        if (!other) {
                            throw replacementFailure(e);
                        }
                    }
                } else {
                    result.result = openDatabaseBody(bean, name, mode, factory, thisJp);
                }
            }
        }
        // The AFTER phase gets the original join point arguments, not any replacement ones, plus
        // the result so far. Its returned result field is read directly, so it must not return
        // null.
        return (other ? (PluginHandler.InvocationResult) ph.invoke(PluginInvocationHandler.Phase.AFTER, bean1,
                method, joinPoint.getArgs(), result) : result).result;
    }

    /**
     * The real body of the openDatabase
     */
    private static final SQLiteDatabase openDatabaseWithHandlerBody(ContextWrapper bean, String name, int mode,
            SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler, JoinPoint jp) {
        // Same as openDatabaseBody, but it forwards the DatabaseErrorHandler to the four-argument
        // superclass overload.
        try {
            return bean.ctx_openOrCreateDatabase(name, mode, factory, errorHandler);
        } catch (Exception e) {
            PluginAspect.aspect().logError(e);
            throw e;
        }
    }

    /**
     * Around advice for openDatabase: dispatches to the plugin handler before and, if asked, after the call.
     */
    private static final Object openDatabaseWithHandlerAdvice(ContextWrapper bean, String name, int mode,
            SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler, JoinPoint thisJp,
            PluginAspect aspect, AroundClosure closure, JoinPoint joinPoint) {
        // Follows openDatabaseAdvice step for step. The only difference is that every real call
        // carries the extra DatabaseErrorHandler.
        Signature sig = joinPoint.getSignature();
        Method method = aspect.resolveMethod(sig);
        Object bean1 = joinPoint.getThis();
        PluginHandler ph;
        try {
            // Look to see if there is plugin attached
            CtxPluginAnnotation ann = aspect.findAnnotation(sig);
            if (ann == null) {
                return openDatabaseWithHandlerBody(bean, name, mode, factory, errorHandler, thisJp);
            }
            String plugin = ann.plugin();
            aspect.checkPlugin(plugin, bean1, ann);
            ph = (PluginInvocationHandler) PluginAspect.findHandler((ObjectContext) bean1, plugin);
            if (ph == null) {
                MdxLog.error("MDX-JavaHooks", "Missing handler for " + bean1.getClass().getCanonicalName());
                return openDatabaseWithHandlerBody(bean, name, mode, factory, errorHandler, thisJp);
            }
        } catch (IncompatibleClassChangeError e) {
            MdxLog.error("MDX-JavaHooks",
                    "Samsung 5.X bug?  IncompatibleClassChangeError thrown trying to access CtxPluginAnnotation : "
                    + sig);
            throw new IncompatibleClassChangeError("IncompatibleClassChangeError on CtxPluginAnnotation.plugin().  Samsung bug?");
        }
        boolean other = false;
        PluginHandler.InvocationResult result = (PluginHandler.InvocationResult) ph.invoke(
                PluginInvocationHandler.Phase.BEFORE, bean1, method, joinPoint.getArgs(), null);
        if (result == null) {
            result = new PluginHandler.InvocationResult();
            result.result = openDatabaseWithHandlerBody(bean, name, mode, factory, errorHandler, thisJp);
        } else {
            other = result.callAfter;
            if (result.proceed) {
                Object[] args = result.args;
                if (args != null) {
                    // Call again with the arguments the plugin replaced
                    try {
                        // A failure here follows the same rule as in openDatabaseAdvice: it is
                        // kept in result.error and thrown only when no AFTER phase was requested.
                        result.result = method.invoke(bean1, args);
                    } catch (Exception e) {
                        Log.e("MDX-JavaHooks", "Exception thrown with replacement args", e);
                        result.error = e;
                        if (!other) {
                            throw replacementFailure(e);
                        }
                    }
                } else {
                    result.result = openDatabaseWithHandlerBody(bean, name, mode, factory, errorHandler, thisJp);
                }
            }
        }
        return (other ? (PluginHandler.InvocationResult) ph.invoke(PluginInvocationHandler.Phase.AFTER, bean1,
                method, joinPoint.getArgs(), result) : result).result;
    }

    /**
     * Launches through the superclass directly, skipping the overriding startActivities, so no
     * further dispatch or tracking happens.
     */
    private static final void startActivitiesBody(ContextWrapper bean, Intent[] intents, Bundle bundle,
            JoinPoint jp) {
        bean.super$startActivities(intents, bundle);
    }

    /**
     * Around advice for startActivities: lets the dispatcher replace the intents, then tracks the last one.
     */
    private static final Object startActivitiesAdvice(ContextWrapper bean, Intent[] intents, Bundle bundle,
            JoinPoint thisJp, IntentAspect aspect, Intent[] intents2, Bundle bundle2, AroundClosure closure,
            JoinPoint jp) {
        // Each Reentrancy.inc is paired with a dec in a finally block, so the counter returns to
        // its entry value even if a step throws. This outer pair spans the whole advice, including
        // the real launch.
        IntentAspect.Reentrancy.inc();
        try {
            IntentAspect.Reentrancy.inc();
            HookDispatcher dispatcher;
            try {
                // If there is no dispatcher, or HookFlags.disabled is set, result stays null and
                // the original intents are launched unchanged.
                dispatcher = IntentAspect.dispatcher();
            } finally {
                IntentAspect.Reentrancy.dec();
            }
            PluginHandler.InvocationResult result;
            if (dispatcher != null) {
                IntentAspect.Reentrancy.inc();
                boolean disabled;
                try {
                    disabled = HookFlags.disabled;
                } finally {
                    IntentAspect.Reentrancy.dec();
                }
                if (!disabled) {
                    IntentAspect.Reentrancy.inc();
                    HookDispatcher dispatcher2;
                    try {
                        // The dispatcher is read a second time here instead of reusing the earlier
                        // read.
                        dispatcher2 = IntentAspect.dispatcher();
                    } finally {
                        IntentAspect.Reentrancy.dec();
                    }
                    IntentAspect.Reentrancy.inc();
                    Object target;
                    try {
                        // The join point's this is the wrapper itself.
                        target = jp.getThis();
                    } finally {
                        IntentAspect.Reentrancy.dec();
                    }
                    IntentAspect.Reentrancy.inc();
                    Object dispatched;
                    try {
                        // The whole intent array goes to the dispatcher. Its answer is cast to
                        // InvocationResult, so any other non-null type throws ClassCastException.
                        dispatched = dispatcher2.dispatch(intents2, target);
                    } finally {
                        IntentAspect.Reentrancy.dec();
                    }
                    result = (PluginHandler.InvocationResult) dispatched;
                } else {
                    result = null;
                }
            } else {
                result = null;
            }
            if (result != null) {
                IntentAspect.Reentrancy.inc();
                boolean proceed;
                try {
                    proceed = result.proceed;
                } finally {
                    IntentAspect.Reentrancy.dec();
                }
                // When proceed is false, the original intents are dropped. If result.result is
                // null, nothing is launched at all. Otherwise it must hold an Intent[], which is
                // launched in their place.
                if (!proceed) {
                    // Dispatcher indicated not to call the underlying method, but may have provided replacement intents
                    IntentAspect.Reentrancy.inc();
                    Object replaced;
                    try {
                        replaced = result.result;
                    } finally {
                        IntentAspect.Reentrancy.dec();
                    }
                    if (replaced != null) {
                        IntentAspect.Reentrancy.inc();
                        Object replacedAgain;
                        try {
                            replacedAgain = result.result;
                        } finally {
                            IntentAspect.Reentrancy.dec();
                        }
                        Intent[] replacedIntents = (Intent[]) replacedAgain;
                        if (replacedIntents.length > 0) {
                            // Only the last intent is tracked. For an array of three intents,
                            // index 2 is passed to track. An empty replacement array tracks
                            // nothing but is still handed to startActivitiesBody.
                            Intent intent = replacedIntents[replacedIntents.length - 1];
                            IntentAspect.Reentrancy.inc();
                            try {
                                IntentAspect.track(intent);
                            } finally {
                                IntentAspect.Reentrancy.dec();
                            }
                        }
                        startActivitiesBody(bean, replacedIntents, bundle2, thisJp);
                    }
                    return null;
                }
            }
            // Reached with no dispatcher, with hooks disabled, or with proceed true. In each case
            // the original intents are used and any result.result is ignored. A null intents array
            // would throw here on length.
            if (intents2.length > 0) {
                Intent intent = intents2[intents2.length - 1];
                IntentAspect.Reentrancy.inc();
                try {
                    IntentAspect.track(intent);
                } finally {
                    IntentAspect.Reentrancy.dec();
                }
            }
            startActivitiesBody(bean, intents2, bundle2, thisJp);
        } finally {
            IntentAspect.Reentrancy.dec();
        }
        // The intercepted method is void, so the advice always returns null.
        return null;
    }

    private static final void startActivityBody(ContextWrapper bean, Intent intent, Bundle bundle, JoinPoint jp) {
        bean.super$startActivity(intent, bundle);
    }

    /**
     * Around advice for startActivity: lets the dispatcher replace the intent, then tracks it.
     */
    private static final Object startActivityAdvice(ContextWrapper bean, Intent intent, Bundle bundle,
            JoinPoint thisJp, IntentAspect aspect, Intent intent2, AroundClosure closure, JoinPoint jp) {
        // Mirrors startActivitiesAdvice for a single intent, with the same paired counter steps
        // around every read and call.
        IntentAspect.Reentrancy.inc();
        try {
            IntentAspect.Reentrancy.inc();
            HookDispatcher dispatcher;
            try {
                dispatcher = IntentAspect.dispatcher();
            } finally {
                IntentAspect.Reentrancy.dec();
            }
            PluginHandler.InvocationResult result;
            if (dispatcher != null) {
                IntentAspect.Reentrancy.inc();
                boolean disabled;
                try {
                    disabled = HookFlags.disabled;
                } finally {
                    IntentAspect.Reentrancy.dec();
                }
                if (!disabled) {
                    IntentAspect.Reentrancy.inc();
                    HookDispatcher dispatcher2;
                    try {
                        dispatcher2 = IntentAspect.dispatcher();
                    } finally {
                        IntentAspect.Reentrancy.dec();
                    }
                    IntentAspect.Reentrancy.inc();
                    Object target;
                    try {
                        target = jp.getThis();
                    } finally {
                        IntentAspect.Reentrancy.dec();
                    }
                    IntentAspect.Reentrancy.inc();
                    Object dispatched;
                    try {
                        dispatched = dispatcher2.dispatch(intent2, target);
                    } finally {
                        IntentAspect.Reentrancy.dec();
                    }
                    result = (PluginHandler.InvocationResult) dispatched;
                } else {
                    result = null;
                }
            } else {
                result = null;
            }
            if (result != null) {
                IntentAspect.Reentrancy.inc();
                boolean proceed;
                try {
                    proceed = result.proceed;
                } finally {
                    IntentAspect.Reentrancy.dec();
                }
                if (!proceed) {
                    // Dispatcher indicated not to call the underlying method, but may have provided a replacement intent
                    IntentAspect.Reentrancy.inc();
                    Object replaced;
                    try {
                        replaced = result.result;
                    } finally {
                        IntentAspect.Reentrancy.dec();
                    }
                    if (replaced != null) {
                        IntentAspect.Reentrancy.inc();
                        Object replacedAgain;
                        try {
                            replacedAgain = result.result;
                        } finally {
                            IntentAspect.Reentrancy.dec();
                        }
                        // A substitute from the dispatcher must be an Intent. It is tracked and
                        // then launched with the original bundle.
                        Intent replacedIntent = (Intent) replacedAgain;
                        IntentAspect.Reentrancy.inc();
                        try {
                            IntentAspect.track(replacedIntent);
                        } finally {
                            IntentAspect.Reentrancy.dec();
                        }
                        IntentAspect.Reentrancy.inc();
                        Object toStart;
                        try {
                            // result.result is read a third time for the launch. It is the same
                            // object that was tracked unless it changed between the two reads.
                            toStart = result.result;
                        } finally {
                            IntentAspect.Reentrancy.dec();
                        }
                        startActivityBody(bean, (Intent) toStart, bundle, thisJp);
                    }
                    return null;
                }
            }
            IntentAspect.Reentrancy.inc();
            try {
                // On the normal path the original intent is tracked before launch, even if the
                // dispatcher returned a result with proceed true.
                IntentAspect.track(intent2);
            } finally {
                IntentAspect.Reentrancy.dec();
            }
            startActivityBody(bean, intent2, bundle, thisJp);
        } finally {
            IntentAspect.Reentrancy.dec();
        }
        return null;
    }

    /**
     * These four accessors implement ObjectContext, so PluginAspect reads and writes the handler
     * and obj fields of this instance.
     */
    @Override
    public PluginHandler ajc$interFieldGet$com_pelvaro_APIContainment_aspects_PluginAspect$com_pelvaro_mdx_hooks_ObjectContext$handler() {
        return handler;
    }

    @Override
    public Object ajc$interFieldGet$com_pelvaro_APIContainment_aspects_PluginAspect$com_pelvaro_mdx_hooks_ObjectContext$obj() {
        return obj;
    }

    @Override
    public void ajc$interFieldSet$com_pelvaro_APIContainment_aspects_PluginAspect$com_pelvaro_mdx_hooks_ObjectContext$handler(PluginHandler handler) {
        this.handler = handler;
    }

    @Override
    public void ajc$interFieldSet$com_pelvaro_APIContainment_aspects_PluginAspect$com_pelvaro_mdx_hooks_ObjectContext$obj(Object obj) {
        this.obj = obj;
    }

    @Override
    public android.content.Context getApplicationContext() {
        // No closure is passed. The advice calls the superclass path itself whenever no cached
        // proxy is set.
        return (android.content.Context) getApplicationContext_aroundBody1$advice(this, ApplicationAspect.aspect(), null);
    }

    /**
     * The handler and object context accessors are synchronized on the wrapper, so they run one at
     * a time per instance; the storage itself lives in PluginAspect.
     */
    @Override
    public synchronized PluginHandler getHandler(String name) {
        return PluginAspect.getHandler(this, name);
    }

    @Override
    public synchronized Object getObjectContext() {
        return PluginAspect.getObjectContext(this);
    }

    @Override
    @InterceptMethod(wrap = true)
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // The mode is boxed through Conversions.intObject, so handlers see an Integer argument.
        // The wrapper is both the this and the target of the join point.
        JoinPoint jp = Factory.makeJP(openDatabaseJp, this, this, new Object[]{name, Conversions.intObject(mode), factory});
        // The cast accepts whatever the handler left in result. If proceed was false and no result
        // was set, null is returned to the caller.
        return (SQLiteDatabase) openDatabaseAdvice(this, name, mode, factory, jp, PluginAspect.aspect(), null, jp);
    }

    @Override
    public synchronized void setHandler(String name, PluginHandler ph) {
        PluginAspect.setHandler(this, name, ph);
    }

    @Override
    public synchronized void setObjectContext(Object context) {
        PluginAspect.setObjectContext(this, context);
    }

    @Override
    public void startActivities(Intent[] intents, Bundle bundle) {
        // The join point is built even when the direct path below is taken.
        JoinPoint jp = Factory.makeJP(startActivitiesJp, this, this, intents, bundle);
        // Run the advice only when not already inside it
        if (!IntentAspect.Reentrancy.isValid()) {
            startActivitiesAdvice(this, intents, bundle, jp, IntentAspect.aspect(), intents, bundle, null, jp);
            return;
        }
        // The direct path launches through the superclass with no dispatch and no tracking.
        startActivitiesBody(this, intents, bundle, jp);
    }

    @Override
    public void startActivity(Intent intent, Bundle bundle) {
        JoinPoint jp = Factory.makeJP(startActivityJp, this, this, intent, bundle);
        // Run the advice only when not already inside it
        if (!IntentAspect.Reentrancy.isValid()) {
            startActivityAdvice(this, intent, bundle, jp, IntentAspect.aspect(), intent, null, jp);
            return;
        }
        startActivityBody(this, intent, bundle, jp);
    }

    @Override
    @InterceptMethod(wrap = true)
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
            DatabaseErrorHandler errorHandler) {
        JoinPoint jp = Factory.makeJP(openDatabaseWithHandlerJp, this, this,
                new Object[]{name, Conversions.intObject(mode), factory, errorHandler});
        return (SQLiteDatabase) openDatabaseWithHandlerAdvice(this, name, mode, factory, errorHandler, jp,
                PluginAspect.aspect(), null, jp);
    }

    /**
     * Calls the superclass implementation, bypassing the intercepting override; openDatabaseBody
     * uses it for the real call.
     */
    public SQLiteDatabase ctx_openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return super.openOrCreateDatabase(name, mode, factory);
    }

    /**
     * Four-argument counterpart, used by openDatabaseWithHandlerBody.
     */
    public SQLiteDatabase ctx_openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
            DatabaseErrorHandler errorHandler) {
        return super.openOrCreateDatabase(name, mode, factory, errorHandler);
    }

    /**
     * The one-argument launch forms go straight to the superclass and are not routed through the
     * dispatcher here.
     */
    @Override
    public void startActivities(Intent[] intents) {
        super.startActivities(intents);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    /**
     * Also calls the superclass directly, bypassing the override, like ctx_openOrCreateDatabase.
     */
    public SQLiteDatabase super_ctx_openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return super.openOrCreateDatabase(name, mode, factory);
    }

    public SQLiteDatabase super_ctx_openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
            DatabaseErrorHandler errorHandler) {
        return super.openOrCreateDatabase(name, mode, factory, errorHandler);
    }

    /**
     * These private bridges let the static advice and body methods reach superclass
     * implementations, which static code cannot do with super.
     */
    private android.content.Context super$getApplicationContext() {
        return super.getApplicationContext();
    }

    private void super$startActivities(Intent[] intents, Bundle bundle) {
        super.startActivities(intents, bundle);
    }

    private void super$startActivity(Intent intent, Bundle bundle) {
        super.startActivity(intent, bundle);
    }
}
