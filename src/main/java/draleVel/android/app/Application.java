package draleVel.android.app;

/**
 * An Application whose onCreate runs through the ctx_onCreate hook; the hook's own body is the
 * framework's onCreate, so a subclass calls super.ctx_onCreate() where it would call super.onCreate().
 */
public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        ctx_onCreate();
    }

    public void ctx_onCreate() {
        super.onCreate();
    }
}
