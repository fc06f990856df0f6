package com.pelvaro.sdk.analytics.service;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.analytics.payload.DeviceInfo;
import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsAPI;
import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsCustomDimension;
import com.pelvaro.sdk.googleanalytics.exception.GoogleAnalyticsException;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Google Analytics API implementation that builds hits and queues them to the analytics service.
 */
public class GoogleAnalyticsImpl extends GoogleAnalyticsAPI
{

  private static Logger logger = Logger.getLogger("AnalyticsSDK");
  /**
   * Shared by initialize and requireInstance; both are synchronized on the class.
   */
  private static GoogleAnalyticsImpl instance = null;
  private Context appContext;

  // timestamp of the last time the client id was attached to a hit as custom dimension 10
  private long lastClientIdSentTime = 0;

  private GoogleAnalyticsImpl(Context context, String clientId) throws GoogleAnalyticsException
  {
    // This check runs before any static state is touched, so a failed construction leaves
    // DeviceInfo and the stored client id unchanged.
    if (context == null)
    {
      String err = "Application context is null, cannot initialize Google Analytics API";
      logger.error(err);
      throw new GoogleAnalyticsException("Failed to initialize analytics module.");
    }
    DeviceInfo.setEnabled(true);
    AnalyticsService.setClientId(context, clientId);
    this.appContext = context;
  }

  /**
   * Returns an existing (or creates new) GA API instance.
   * A new instance is created if none exists yet or the existing one was shut down.
   *
   * @param context Application context.
   * @param clientId GA4 client id.
   * @return An instance of this class, or null if an error occurred.
   */
  public synchronized static GoogleAnalyticsImpl initialize(Context context, String clientId)
  {
    // A shut-down instance is replaced with a new one, so calling initialize after shutdown
    // restarts the API.
    if (instance == null || instance.isShutdown)
    {
      logger.enter("initialize", clientId);
      try
      {
        // If construction fails, instance keeps its previous value. The result is null on first
        // use, or the old shut-down instance when reinitialising.
        instance = new GoogleAnalyticsImpl(context, clientId);
      }
      catch (GoogleAnalyticsException e)
      {
        logger.error("Failed to get instance: " + e.getLocalizedMessage());
      }
      logger.exit("initialize", instance);
    }
    return instance;
  }

  /**
   * Queues a hit for the analytics service.
   * @param eventHit hit bundle to send to the analytics service
   */
  private void sendBundle(Bundle eventHit)
  {
    AnalyticsService.enqueueHit(eventHit);
  }

  /**
   * Adds a custom dimension value to a hit under the key "cd" + index.
   */
  private void putCustomDimension(Bundle eventHit, String index, String value)
  {
    // For example, index "4" gives key "cd4". A null value is stored as the text "null" rather
    // than being omitted.
    eventHit.putString("cd" + index, String.valueOf(value));
  }

  /**
   * Convenience method to add one custom dimension to a hit.
   * The client id is attached as custom dimension 10 when requested or when it was not attached for a week.
   *
   * @param customDimension custom dimension, not null
   * @param value CD value
   * @param reportUserIdentity true if user identity should be reported
   * @param eventHit event bundle, not null
   */
  private void addCustomDimension(GoogleAnalyticsCustomDimension customDimension, String value,
    boolean reportUserIdentity, Bundle eventHit)
  {
    boolean sendClientId = reportUserIdentity;
    if (!sendClientId)
    {
      // One week is 604,800,000 ms. Because lastClientIdSentTime starts at 0, the first dimension
      // added after construction always carries the client id.
      final long ONE_WEEK = TimeUnit.DAYS.toMillis(7);
      long currentTime = System.currentTimeMillis();
      long clientIdNotSentSinceMills = currentTime - lastClientIdSentTime;
      if (clientIdNotSentSinceMills > ONE_WEEK)
      {
        sendClientId = true;
      }
    }
    if (sendClientId)
    {
      // The timestamp is refreshed whether the client id was requested or forced by the weekly
      // rule. In a loop over several dimensions with reportUserIdentity false, only the first can
      // trigger the weekly send.
      lastClientIdSentTime = System.currentTimeMillis();
      // Custom dimension 10 is written before the caller's dimension. If the caller's index is
      // also "10", its value overwrites the client id under the same key.
      putCustomDimension(eventHit, "10", AnalyticsService.getClientId());
    }
    putCustomDimension(eventHit, customDimension.getIndex(), value);
  }

  /**
   * Sends a screenview hit to analytics service.
   * @param screenDescription screen description
   */
  private void sendScreenView(String screenDescription)
  {
    Bundle bundle = new Bundle();

    bundle.putString("t", "screenview");
    bundle.putString("cd", screenDescription);

    sendBundle(bundle);
  }

  /**
   * Builds an event hit with an optional custom dimension and queues it.
   *
   * @param messageName event category
   * @param eventName 'action' name for the event.
   * @param messageValue a single numeric value
   * @param messageLabel any string, optional
   * @param eventHit event hit bundle
   * @param cd4 custom dimension to attach, may be null
   * @param value4 value of the custom dimension
   * @param reportUccIdentity true if user identity should be attached to the custom dimensions
   */
  private void buildEventHit(String messageName,
    String eventName,
    int messageValue,
    String messageLabel,
    Bundle eventHit,
    GoogleAnalyticsCustomDimension cd4,
    String value4,
    boolean reportUccIdentity)
  {
    eventHit.putString("t", "event");
    eventHit.putString("ec", messageName);
    eventHit.putString("ea", eventName);
    eventHit.putString("ev", String.valueOf(messageValue));

    // With no dimension, no client id is attached, even when the weekly interval has passed.
    if (cd4 != null)
    {
      addCustomDimension(cd4, value4, reportUccIdentity, eventHit);
    }

    if (messageLabel != null)
    {
      eventHit.putString("el", messageLabel);
    }
    // Event hits are always queued, regardless of reportUccIdentity; timing hits are not.
    sendBundle(eventHit);
  }

  /**
   * Builds an event hit with a set of custom dimensions and queues it.
   *
   * @param messageName event category
   * @param eventName 'action' name for the event.
   * @param messageValue a single numeric value
   * @param messageLabel any string, optional. Should be null if not provided.
   * @param eventHit event hit bundle
   * @param dimensions map of the dimensions to attach to this event, may be empty
   * @param reportUccIdentity true if user identity should be attached to the custom dimensions
   */
  private void buildEventHitWithDimensions(String messageName,
    String eventName,
    int messageValue,
    String messageLabel,
    Bundle eventHit,
    Map<GoogleAnalyticsCustomDimension, String> dimensions,
    boolean reportUccIdentity)
  {
    eventHit.putString("t", "event");
    eventHit.putString("ec", messageName);
    eventHit.putString("ea", eventName);
    eventHit.putString("ev", String.valueOf(messageValue));

    // Throws NullPointerException if dimensions is null. An empty map yields an event hit with no
    // custom dimensions. Entries with a null key are skipped.
    for (Map.Entry<GoogleAnalyticsCustomDimension, String> entry : dimensions.entrySet())
    {
      GoogleAnalyticsCustomDimension cd = entry.getKey();
      String cdValue = entry.getValue();
      if (cd != null)
      {
        // With reportUccIdentity true, every entry rewrites cd10 with the same client id. The key
        // ends up present once.
        addCustomDimension(cd, cdValue, reportUccIdentity, eventHit);
      }
    }

    if (messageLabel != null)
    {
      eventHit.putString("el", messageLabel);
    }
    sendBundle(eventHit);
  }

  /**
   * Builds a timing hit and queues it.
   * @param timingCategory timing category.
   * @param name timing variable name.
   * @param value time in millis.
   * @param sampleLabel optional label.
   * @param cdKey custom dimension to apply to this timing hit, null to skip.
   * @param cdValue value of the dimension.
   * @param reportUserIdentity true if user identity should be attached to the custom dimensions
   */
  private void buildTimingHit(String timingCategory,
    String name,
    long value,
    String sampleLabel,
    GoogleAnalyticsCustomDimension cdKey,
    String cdValue,
    boolean reportUserIdentity)
  {
    Bundle bundle = new Bundle();
    bundle.putString("t", "timing");
    bundle.putString("utc", timingCategory);
    bundle.putString("utv", name);
    bundle.putString("utt", String.valueOf(value));
    if (cdKey != null)
    {
      addCustomDimension(cdKey, cdValue, reportUserIdentity, bundle);
    }
    if (sampleLabel != null)
    {
      bundle.putString("utl", sampleLabel);
    }
    sendBundle(bundle);
  }

  public synchronized static GoogleAnalyticsImpl requireInstance() throws GoogleAnalyticsException
  {
    // Unlike initialize, a shut-down instance is still returned here. Only a never-created
    // instance throws.
    if (instance == null)
    {
      String err = "Instance was never initialized, use initialize(Context context) " +
        "or getInstance(Context context) methods instead.";
      logger.error(err);
      throw new GoogleAnalyticsException("Cannot obtain Analytics was never initialized");
    }
    return instance;
  }

  Context getContext()
  {
    return this.appContext;
  }

  /**
   * Returns the current GA4 ClientId used to send hits to Google Analytics.
   * @return the current GA4 ClientId
   */
  @Override
  public String getGA4ClientId()
  {
    return AnalyticsService.getClientId();
  }

  /**
   * @return third party framework name
   */
  @Override
  public String logThirdPartyFramework()
  {
    return DeviceInfo.getInstanceName();
  }

  /**
   * Queues an event hit without custom dimensions.
   *
   * @param eventCategory event category.
   * @param eventFullName 'action' name for the event.
   * @param eventDuration a single numeric value.
   * @param productCode event label, optional.
   */
  @Override
  public void saveEventHit(String eventCategory,
    String eventFullName,
    int eventDuration,
    String productCode)
  {
    logger.enter("saveEventHit", eventCategory, eventFullName, eventDuration, productCode);
    buildEventHit(eventCategory, eventFullName, eventDuration, productCode,
                  new Bundle(), null, null, false);
    logger.exit("saveEventHit");
  }

  @Override
  public void saveEventHitWithCustomDimension(String eventCategory,
    String eventFullName,
    int eventDuration,
    String productCode,
    GoogleAnalyticsCustomDimension cd4,
    String value4,
    boolean reportUccIdentity)
  {
    logger.enter("saveEventHitWithCustomDimension", eventCategory, eventFullName, eventDuration, productCode);
    buildEventHit(eventCategory, eventFullName, eventDuration, productCode,
                  new Bundle(), cd4, value4, reportUccIdentity);
    logger.exit("saveEventHitWithCustomDimension");
  }

  /**
   * Queues an event hit with a set of custom dimensions.
   * @param messageName event category.
   * @param eventName 'action' name for the event.
   * @param messageValue a single numeric value
   * @param messageLabel any string, optional. Should be null if not provided.
   * @param dimensions map of the dimensions to attach to this event, may be empty
   * @param reportUccIdentity true if user identity should be attached to the custom dimensions
   */
  @Override
  public void saveEventHitWithCustomDimension(String messageName,
    String eventName,
    int messageValue,
    String messageLabel,
    Map<GoogleAnalyticsCustomDimension, String> dimensions,
    boolean reportUccIdentity)
  {
    buildEventHitWithDimensions(messageName, eventName, messageValue, messageLabel,
                                new Bundle(), dimensions, reportUccIdentity);
  }

  /**
   * Queues a screenview hit.
   * @param appImplementationName name of the view implementation (usually, simple class name).
   */
  @Override
  public void saveScreenViewHit(String appImplementationName)
  {
    logger.enter("saveScreenViewHit", appImplementationName);
    sendScreenView(appImplementationName);
    logger.exit("saveScreenViewHit");
  }

  @Override
  public void saveTimingHit(String timingCategory,
    String name,
    long value,
    String sampleLabel)
  {
    logger.enter("saveTimingHit", timingCategory, name, value, sampleLabel, "...");
    buildTimingHit(timingCategory, name, value, sampleLabel, null, null, false);
    logger.exit("saveTimingHit");
  }

  @Override
  public void saveTimingHit(String timingCategory,
    String name,
    long value,
    String sampleLabel,
    boolean reportUccIdentity)
  {
    buildTimingHit(timingCategory, name, value, sampleLabel, null, null, reportUccIdentity);
  }

  @Override
  public void saveTimingHitWithCustomDimension(String timingCategory,
    String name,
    long value,
    String sampleLabel,
    GoogleAnalyticsCustomDimension cd4,
    String value4,
    boolean reportUccIdentity)
  {
    logger.enter("saveTimingHitWithCustomDimension", timingCategory, name, value, sampleLabel);
    buildTimingHit(timingCategory, name, value, sampleLabel, cd4, value4, reportUccIdentity);
    logger.exit("saveTimingHitWithCustomDimension");
  }

  @Override
  public void setGA4ClientId(String clientId)
  {
    // Null is ignored, and an unchanged id skips the call to setClientId.
    if((clientId != null)&&(!clientId.equals(AnalyticsService.getClientId())))
    {
      AnalyticsService.setClientId(appContext, clientId);
    }
  }

  /**
   * Shuts down the API: disables device info, stops the analytics service thread and marks this instance as shut down.
   */
  @Override
  public void shutdown()
  {
    // Disables device info before stopping the service thread. isShutdown makes the next
    // initialize call build a fresh instance.
    DeviceInfo.setEnabled(false);
    AnalyticsService.stopThread();
    this.isShutdown = true;
  }

  /**
   * Tags clickstream with the third party framework name
   *
   * @param framework third party framework (currently only Cordova or Xamarin supported)
   */
  @Override
  public void tagThirdPartyFramework(String framework)
  {
    // The comparison is case-sensitive. A null or differently cased name is stored as "Unsupported
    // Framework".
    if("Cordova".equals(framework) || "Xamarin".equals(framework))
    {
      DeviceInfo.setInstanceName(framework);
    }
    else
    {
      DeviceInfo.setInstanceName("Unsupported Framework");
    }
  }
}
