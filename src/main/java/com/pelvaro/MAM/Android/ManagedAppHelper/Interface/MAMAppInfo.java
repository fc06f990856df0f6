package com.pelvaro.MAM.Android.ManagedAppHelper.Interface;

/**
 * The app's state at the enrolment agent, as the agent's app info carries it.
 */
public class MAMAppInfo {

    public enum AppState { Enable, Disabled, ServicesDisabled, NotFound }

    public enum SubscriptionState { AVAILABLE, SUBSCRIBED, DENIED }
}
