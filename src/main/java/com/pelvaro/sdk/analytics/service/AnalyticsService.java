/*
 * Queues analytics hits as Bundles and sends them, from one background worker thread, as GA4
 * Measurement Protocol JSON posted over HTTP. enqueueHit adds to a shared pending list under the
 * lock and starts the worker if none is running. The worker initializes the locale and persistent
 * client id once, then loops while DeviceInfo.isEnabled(): it swaps out the pending list and hands
 * it to sendBatches. sendBatches builds a payload with default user properties, vets each hit
 * through checkEntry and populateEntry, and accumulates events with addToBatch, which flushes
 * through postBatch when a size or count limit is reached. The static userProperties map is
 * rebuilt on each sendBatches call and read by checkEntry and sendFullBatch.
 */
package com.pelvaro.sdk.analytics.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import citrix.java.net.URL;

import com.pelvaro.ctxandroidsdk.CtxObfuscationHelper;
import com.pelvaro.sdk.analytics.payload.AnalyticsConstants;
import com.pelvaro.sdk.analytics.payload.DeviceInfo;
import com.pelvaro.sdk.analytics.payload.UploadPayload;
import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsCustomDimension;
import com.pelvaro.sdk.googleanalytics.exception.GoogleAnalyticsException;
import com.pelvaro.sdk.logging.api.Logger;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Queues analytics hits and sends them to Google Analytics from a single
 * background thread
 */
class AnalyticsService {

  private static Logger log = Logger.getLogger("AnalyticsSvc");
  private static String locale;
  private static final Object lock = new Object();
  /**
   * Hits waiting to be sent, guarded by lock. takePendingHits replaces the list instead of
   * clearing it, so the worker owns the list it receives.
   */
  private static ArrayList<CachedHit> pendingHits = new ArrayList<>();
  private static boolean initialized = false;
  /**
   * Worker thread, or null when none is running. runWorker sets it back to null as it exits, so
   * the next enqueueHit starts a fresh worker.
   */
  private static Thread thread = null;
  private static Gson gson = new Gson();
  /**
   * 72 hours is 259,200,000 ms. Hits older than this at send time are dropped by checkEntry with
   * code -2.
   */
  private static final long maxHitAgeMillis = TimeUnit.HOURS.toMillis(72);
  /**
   * Stays null until initialize loads or creates it, or setClientId sets it. It is persisted under
   * "ClientID" so it survives restarts.
   */
  private static String clientId = null;
  /**
   * System property key whose value, if set, replaces the default endpoint base in postBatch.
   */
  static final String ENDPOINT_SETTING = "pelvaro.analytics.endpoint";

  /**
   * Default user properties for the current send. sendBatches rebuilds it at the start of each
   * call, and checkEntry and sendFullBatch read it afterwards.
   */
  private static Map<String, Map<String, String>> userProperties = null;
  /**
   * Populate the given event with data from the given hit
   */
  private static boolean populateEntry(UploadPayload.Event event, CachedHit hit, Map<String, Map<String, String>> customCustomParam) {
    // Returns false for a hit with no bundle, or when the bundle yields no event name (unknown "t"
    // or empty category/name). As side effects, custom dimensions fill customCustomParam and event
    // fields fill event. The elapsed time here only drives warnings.
    Bundle extras = hit.bundle;
    if (extras == null) {
      return false;
    }
    long elapsedTime = System.currentTimeMillis() - hit.timestamp;
    if (elapsedTime < 0) {
      // make sure it's never negative due to clock change
      log.warning("HitTime is in the future (clock change?)... setting to 1 from " + elapsedTime);
      elapsedTime = 1;
    }
    if (elapsedTime > maxHitAgeMillis) {
      log.warning("HitTime may be too old for GoogleAnalyticsV4 to accept it = " + elapsedTime);
    }

    addCustomDimensions(extras, customCustomParam);
    addEventFields(extras, event);

    if (TextUtils.isEmpty(event.getName())) {
      log.warning("Event name is empty, drop it");
      return false;
    }

    return true;
  }
  /**
   * Returns the codes sendBatches switches on: -2 expired, 0 unusable, -3 over the limits, 1
   * accepted. Expiry is tested before population, so expired hits are never parsed.
   */
  private static int checkEntry(UploadPayload.Event event, CachedHit hit, long now, Map<String, Map<String, String>> customCustomParam) {
    if (now - hit.timestamp > maxHitAgeMillis) {
      return -2;
    }

    if (!populateEntry(event, hit, customCustomParam)) {
      return 0;
    }

    // Allows at most 25 event params, and custom params plus default user properties also at most
    // 25. With all 18 defaults present, up to 7 custom dimensions pass and an 8th gives -3.
    return event.getParams().size() <= 25 && customCustomParam.size() <= 25 - userProperties.size() ?
      1 : -3;
  }

  /**
   * Returns the first size characters. A null string, or one no longer than size, comes back
   * unchanged; for example truncate("abcdef", 4) gives "abcd".
   */
  public static String truncate(String str, Integer size) {
    if (str != null && str.length() > size) {
      return str.substring(0, size);
    }
    return str;
  }

  /**
   * Records the default locale string. It reuses a ClientID stored in the private
   * "ctxmdx_analytics" preferences, or stores a new random UUID. The lookup is skipped when
   * clientId is already set, for example by setClientId.
   */
  private static void initialize(Context context) {
    locale = Locale.getDefault().toString();
    if (clientId == null) {
      SharedPreferences prefs = citrix.android.content.Context.getSharedPreferences(context, "ctxmdx_analytics", Context.MODE_PRIVATE);
      String id = prefs.getString("ClientID", null);
      if (TextUtils.isEmpty(id)) {
        id = UUID.randomUUID().toString();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ClientID", id);
        editor.apply();
      }
      clientId = id;
    }
    log.info("GoogleAnalytics initialized for " + DeviceInfo.getAppName(context) + ":\n" +
      "                                                                                            version = " + DeviceInfo.getAppVersion(context) + ",\n" +
      "                                                                                            pkgname = " + DeviceInfo.getPackageName(context) + ",\n" +
      "                                                                                            ga4ClientId = " + clientId);
  }

  /**
   * Ignores empty ids and the current id. Otherwise it writes to the same preferences key that
   * initialize reads, so the id persists; apply() writes asynchronously.
   */
  public static void setClientId(Context context, String id) {
    if ((!TextUtils.isEmpty(id)) && (!id.equals(clientId))) {
      SharedPreferences.Editor editor = citrix.android.content.Context.getSharedPreferences(context, "ctxmdx_analytics", Context.MODE_PRIVATE).edit();
      editor.putString("ClientID", id);
      editor.apply();
      clientId = id;
      log.info("GoogleAnalyticsV4 ClientID set to " + clientId);
    }
  }
  /**
   * All events in one call share the same client id, user id ("u-" + client id) and default
   * properties. Hits are taken from the pending list before this runs, so they are not put back
   * whatever happens here.
   */
  private static void sendBatches(Context context, List<CachedHit> entries) {
    long now = System.currentTimeMillis();

    UploadPayload gaReportParam = new UploadPayload();
    gaReportParam.setClientId(getClientId());
    gaReportParam.setUserId("u-" + getClientId());
    //add default user properties
    userProperties = new HashMap<>();
    // Each property is wrapped as {"value": ...}. If a DeviceInfo call throws, the properties
    // added before it are kept and sending continues with that shorter set.
    try {
      userProperties.put("ClientID", Collections.singletonMap("value", getClientId()));
      userProperties.put("DataSource", Collections.singletonMap("value", "AnalyticsSvc"));
      userProperties.put("AppName", Collections.singletonMap("value",
        truncate(DeviceInfo.getAppName(context), AnalyticsConstants.SIZE_LARGE)));
      userProperties.put("AppID", Collections.singletonMap("value",
        truncate(DeviceInfo.getPackageName(context), AnalyticsConstants.SIZE_LARGE)));
      userProperties.put("AppVersion", Collections.singletonMap("value", DeviceInfo.getAppVersion(context)));
      userProperties.put("SDKVersion", Collections.singletonMap("value", DeviceInfo.getSdkVersion()));
      userProperties.put("Device", Collections.singletonMap("value", DeviceInfo.getDeviceName(context)));
      userProperties.put("DeviceCategory", Collections.singletonMap("value", DeviceInfo.getConnectionType()));
      userProperties.put("DeviceBrand", Collections.singletonMap("value", DeviceInfo.getBrand()));
      userProperties.put("DeviceModel", Collections.singletonMap("value", DeviceInfo.getModel()));
      userProperties.put("OperatingSystem", Collections.singletonMap("value", DeviceInfo.getOsName()));
      userProperties.put("OSVersion", Collections.singletonMap("value", DeviceInfo.getOsVersion()));
      userProperties.put("OSWithVersion", Collections.singletonMap("value", DeviceInfo.getOsDescription()));
      userProperties.put("Language", Collections.singletonMap("value", DeviceInfo.getLanguage()));
      userProperties.put("LanguageCode", Collections.singletonMap("value", DeviceInfo.getLocale()));
      userProperties.put("Country", Collections.singletonMap("value", DeviceInfo.getCountry(context)));
      userProperties.put("Platform", Collections.singletonMap("value", "Android"));
      userProperties.put("ThirdPartyFramework", Collections.singletonMap("value", DeviceInfo.getInstanceName()));
    } catch (Exception exp) {
      log.error("Fail to init default user properties: " + exp.getMessage());
    }
    gaReportParam.setUserProperties(userProperties);
    gaReportParam.setEvents(new ArrayList());

    // batchSize counts events in the current unsent payload. Only its final value decides whether
    // a last post happens.
    int expired = 0;
    int batchSize = 0;
    for (CachedHit entry : entries) {
      UploadPayload.Event event = gaReportParam.new Event();
      Map<String, Map<String, String>> customCustomParam = new HashMap<>();
      int result = checkEntry(event, entry, now, customCustomParam);
      if (result == 1) {
        // addToBatch returns false when a flush it triggered failed. batchSize then becomes 0;
        // otherwise it follows the number of events now in the payload.
        if (!addToBatch(event, gaReportParam, batchSize, customCustomParam)) {
          batchSize = 0;//reset batch size because sending the full batch failed
        } else {
          batchSize = gaReportParam.getEvents().size();
        }
      } else if (result == 0) {
        log.error("Entry fail to write: " + entry);
      } else if (result == -3) {
        log.warning("Entry too large: " + gson.toJson(event));
      } else if (result == -2) {
        log.warning("Entry expired: " + entry);
        expired++;
      }
    }

    if (expired > 0) {
      log.info("Found " + expired + " expired analytic entries that were dropped");
    }


    // The last partial batch is posted only when batchSize is positive, and the postBatch result
    // is not checked.
    if (batchSize > 0) {
      log.debug1("GAv4 final GoogleAnalytics4ReportParam: " + gson.toJson(gaReportParam));
      log.info("Batch size: " + batchSize + " ,byte size: " + gson.toJson(gaReportParam).getBytes().length);
      //send batch
      postBatch(gaReportParam);
    }

  }

  /**
   * The hit is timestamped here, at enqueue time. The thread check sits inside the lock so
   * concurrent callers start only one worker.
   */
  static void enqueueHit(Bundle extras) {
    synchronized (lock) {
      pendingHits.add(new CachedHit(extras));
      if (thread == null) {
        startThread();
      }
    }
  }

  /**
   * Maps hit keys by type "t". For timing, utc is the name and utv/utl/utt become
   * action/label/value. For event, ec is the name with hyphens turned to underscores ("app-start"
   * becomes "app_start") and ea/el/ev follow. Every screenview is named "screen_view_mamsdk" with
   * cd as screen_name. Params carry engagement_time_msec "100". For timing and event, params are
   * set only when a name is set. A null "t" makes the switch throw NullPointerException.
   */
  private static void addEventFields(Bundle extras, UploadPayload.Event event) {
    Map<String, String> eventParams = new HashMap<>();
    eventParams.put("engagement_time_msec", "100");
    switch (extras.getString("t")) {
      case "timing":
        final String name = extras.getString("utc");
        final String utv = extras.getString("utv");
        final String utl = extras.getString("utl");
        final String utt = extras.getString("utt");
        Optional.ofNullable(name).filter(em -> !em.isEmpty()).ifPresent(category -> {
          event.setName(category);
          Optional.ofNullable(utv).filter(em -> !em.isEmpty()).ifPresent(i_action -> eventParams.put("event_action", i_action));
          Optional.ofNullable(utl).filter(em -> !em.isEmpty()).ifPresent(i_label -> eventParams.put("event_label", i_label));
          Optional.ofNullable(utt).filter(em -> !em.isEmpty()).ifPresent(i_value -> eventParams.put("event_value", i_value));
          event.setParams(eventParams);
        });
        break;
      case "event":
        final String category = extras.getString("ec");
        final String action = extras.getString("ea");
        final String label = extras.getString("el");
        final String value = extras.getString("ev");
        Optional.ofNullable(category).filter(em -> !em.isEmpty()).ifPresent(
          cat -> {
            event.setName(cat.replaceAll("-", "_"));
            Optional.ofNullable(action).filter(em -> !em.isEmpty()).ifPresent(i_action -> eventParams.put("event_action", i_action));
            Optional.ofNullable(label).filter(em -> !em.isEmpty()).ifPresent(i_label -> eventParams.put("event_label", i_label));
            Optional.ofNullable(value).filter(em -> !em.isEmpty()).ifPresent(i_value -> eventParams.put("event_value", i_value));
            event.setParams(eventParams);
          }
        );
        break;
      case "screenview":
        final String screenName = extras.getString("cd");
        event.setName("screen_view_mamsdk");
        Optional.ofNullable(screenName).filter(em -> !em.isEmpty()).ifPresent(name_ -> eventParams.put("screen_name", name_));
        event.setParams(eventParams);
        break;
      default:
        log.warning("Unknown event type: " + extras.getString("t"));
        break;
    }
  }

  /**
   * Takes keys such as "cd3" and looks for the GoogleAnalyticsCustomDimension whose getIndex()
   * equals "3". The bare "cd" key is the screen name and is skipped, as are unmatched indices. The
   * dimension name loses whitespace and is cut to SIZE_SMALL, and the value is cut to SIZE_LARGE.
   * Two keys mapping to the same name overwrite each other.
   */
  private static void addCustomDimensions(Bundle extras, Map<String, Map<String, String>> customParam) {
    // Custom dimension keys (cdN) are mapped to their named parameters
    for (String key : extras.keySet()) {
      if (key.startsWith("cd") && !key.equals("cd") && extras.get(key) != null) {
        Optional<GoogleAnalyticsCustomDimension> gaCustomDimension = Arrays.stream(GoogleAnalyticsCustomDimension.values())
          .filter(cd -> cd.getIndex().equals(key.substring("cd".length())))
          .findFirst();
        if (gaCustomDimension.isPresent()) {
          customParam.put(truncate(gaCustomDimension.get().getName().replaceAll("\\s", ""), AnalyticsConstants.SIZE_SMALL),
            Collections.singletonMap("value", truncate(extras.getString(key), AnalyticsConstants.SIZE_LARGE)));
        }
      }
    }
  }

  /**
   * Posts the current payload, then empties its events and resets its user properties to the
   * defaults, dropping custom params from the flushed events. The reset happens even when the post
   * fails, so the failed events are not resent; the return value reports that failure.
   */
  private static boolean sendFullBatch(int batchSize, UploadPayload gaReportParam) {
    boolean success = true;
    log.info("Full batch: Batch size: " + batchSize + " ,byte size: " + gson.toJson(gaReportParam).getBytes().length);
    if (!postBatch(gaReportParam)) {
      log.warning("Abort sending remaining entries");
      success = false;
    }
    gaReportParam.setEvents(new ArrayList());
    gaReportParam.setUserProperties(new HashMap<>());
    gaReportParam.getUserProperties().putAll(userProperties);
    return success;
  }

  /**
   * Flushes before adding when the event's JSON plus the payload's JSON would exceed 133,120 bytes
   * (130 KiB), or when 25 events are already batched. Each call serializes the whole payload to
   * measure it. The event and its custom params then go into the current or freshly reset payload.
   */
  private static boolean addToBatch(UploadPayload.Event event, UploadPayload gaReportParam, int batchSize, Map<String, Map<String, String>> customCustomParam) {
    boolean success = true;
    if (gson.toJson(event).getBytes().length + gson.toJson(gaReportParam).getBytes().length > 133120 || batchSize == 25) {
      success = sendFullBatch(batchSize, gaReportParam);
    }

    gaReportParam.getEvents().add(event);
    gaReportParam.getUserProperties().putAll(customCustomParam);
    return success;
  }

  /**
   * Posts the batch to GA4; returns true on a 2xx response.
   */
  private static boolean postBatch(UploadPayload gaReportParam) {
    boolean success = false; //assume failure
    log.enter("sendBatchCallToGA4");
    HttpURLConnection urlConn = null;
    String queryURL = null;
    // URL without the api secret, used for logging
    String loggedURL = null;
    try {
      // The endpoint's scheme and host are a setting (system property), e.g. a loopback stand-in.
      Uri.Builder uriBuilder = Uri.parse(System.getProperty(ENDPOINT_SETTING, "https://www.google-analytics.com")).buildUpon();
      // Setting the path replaces any path given in the endpoint setting, so the request always
      // goes to <base>/mp/collect.
      uriBuilder.path("mp/collect");
      String api_secret = CtxObfuscationHelper.unobfuscate("VAlj:%U#CR4^;ltq_qqD<3");

      String query = "?measurement_id=G-XXXXXXXXXX&api_secret=";
      // queryURL holds the real secret and is used only to open the connection. loggedURL masks
      // the secret with "***" and is the only URL logged in the catch blocks.
      queryURL = uriBuilder + query + api_secret;
      loggedURL = uriBuilder + query + "***";
      urlConn = (HttpURLConnection) URL.openConnection(URL.createObject(queryURL));
      citrix.java.net.HttpURLConnection.setRequestMethod(urlConn, "POST");// type of the HTTP request
      citrix.java.net.HttpURLConnection.setRequestProperty(urlConn, "Content-Type", "application/json");
      urlConn.setDoOutput(true);// the JSON body is written to the output stream
      citrix.java.net.HttpURLConnection.connect(urlConn);// open the connection
      BufferedOutputStream out = new BufferedOutputStream(citrix.java.net.HttpURLConnection.getOutputStream(urlConn));//get the output stream to write the batch to
      // Write the batch as JSON to the output stream
      out.write(("" + gson.toJson(gaReportParam)).getBytes());
      out.close();
      //get the response code from the server
      int responseCode = citrix.java.net.HttpURLConnection.getResponseCode(urlConn);
      //check to see if the call was successful

      switch (responseCode) {
        // Each 2xx code from 200 to 206 counts as success; any other code, or an exception below,
        // leaves success false.
        case HttpURLConnection.HTTP_ACCEPTED:
        case HttpURLConnection.HTTP_CREATED:
        case HttpURLConnection.HTTP_NO_CONTENT:
        case HttpURLConnection.HTTP_OK:
        case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
        case HttpURLConnection.HTTP_RESET:
        case HttpURLConnection.HTTP_PARTIAL:
          log.info("GAv4 response = " + responseCode);
          success = true;
          break;
        default:
          log.warning("GAv4 response = " + responseCode);
          //The server response is an error
          break;
      }


    } catch (MalformedURLException e) {
      log.error("Malformed URL for GAv4 = " + loggedURL);
    } catch (IOException e) {
      log.warning("IOException sending to GAv4 = " + loggedURL);
    } finally {
      if (urlConn != null) {
        citrix.java.net.HttpURLConnection.disconnect(urlConn);
      }
    }

    log.exit("sendBatchCallToGA4", success);
    return success;
  }

  /**
   * Swaps the list under the lock, so enqueueHit can keep adding while the worker sends outside
   * the lock.
   */
  private static ArrayList<CachedHit> takePendingHits() {
    synchronized (lock) {
      ArrayList<CachedHit> result = pendingHits;
      pendingHits = new ArrayList<CachedHit>();
      return result;
    }
  }

  /**
   * Without network, the hits stay in the pending list and are retried on the next pass.
   */
  private static void sendCache(Context context) {
    log.enter("sendCacheImpl");
    if (!DeviceInfo.isNetworkAvailable(context)) {
      // Only attempt to send if we have some access to the Internet
      log.warning("Do not have Internet permissions to send to GoogleAnalytics");
    } else {
      ArrayList<CachedHit> entries = takePendingHits();
      if (!entries.isEmpty()) {
        sendBatches(context, entries);
      } else {
        log.info("No analytics data to send");
      }
    }
    log.exit("sendCacheImpl");
  }

  public static String getClientId() {
    return clientId;
  }

  /**
   * Thread worker to send cached data to GA every min
   */
  private static void runWorker() {
    try {
      // initialized is static, so initialization runs once per process even if the worker thread
      // is restarted.
      if (!initialized) {
        initialize(GoogleAnalyticsImpl.requireInstance().getContext());
        initialized = true;
      }
      // Each pass sends first and then sleeps 60 seconds, so the first send is immediate. The loop
      // ends once DeviceInfo.isEnabled() turns false.
      while (DeviceInfo.isEnabled()) {
        sendCache(GoogleAnalyticsImpl.requireInstance().getContext());
        Thread.sleep(TimeUnit.SECONDS.toMillis(60));
      }
      log.info("Analytics thread ending");
    } catch (GoogleAnalyticsException e1) {
      log.error("Failed to get app context " + e1.getLocalizedMessage());
    } catch (InterruptedException e1) {
      // Usually reached when stopThread interrupts the sleep. One final sendCache runs, then the
      // interrupt flag is restored.
      log.warning("Wait interrupted: " + e1.getLocalizedMessage());
      try {
        // Always try to send once last time before exiting
        sendCache(GoogleAnalyticsImpl.requireInstance().getContext());
      } catch (GoogleAnalyticsException e2) {
        log.error("Failed to get app context " + e2.getLocalizedMessage());
      }
      // Restore interrupt
      Thread.currentThread().interrupt();
    } catch (Exception e1) {
      log.warning("Analytics thread caught exception", e1);
    }
    log.info("Analytics thread end");
    // Clearing this lets the next enqueueHit start a new worker.
    thread = null;
  }


  /**
   * Called from enqueueHit while it holds lock, which keeps the null check and assignment from
   * racing other enqueuers.
   */
  private static void startThread() {
    if (thread == null) {
      log.warning("Starting new Analytics thread");
      // Create a new thread
      thread = new Thread() {
        @Override
        public void run() {
          runWorker();
        }
      };
      thread.setName("AnalyticsSvc");
      thread.start();
    }
  }

  /**
   * Copies thread to a local because runWorker may set the field to null concurrently. It only
   * interrupts; the worker clears the field itself.
   */
  static void stopThread() {
    Thread current = thread;
    if (current != null) {
      current.interrupt();
    }
  }

  /**
   * Holds the hit Bundle by reference and the enqueue time used for the expiry and age warnings.
   */
  public static class CachedHit {
    long timestamp;
    Bundle bundle;

    CachedHit(Bundle extras) {
      timestamp =  System.currentTimeMillis();
      bundle = extras;
    }
  }
}
