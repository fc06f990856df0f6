package com.pelvaro.sdk.mamservices.implementation.services.device;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.AppInfo;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.implementation.services.NetworkService;
import com.pelvaro.sdk.mamservices.model.NetworkServicesClient;
import com.pelvaro.sdk.mamservices.model.NetworkServicesRequest;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.NonNull;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;

/**
 * This class is responsible for registering this device with Citrix Services.
 * It exposes APIs for creating the registrationXML file. It also exposes APIs
 * for performing registration.
 */
public class DeviceRegistrationService extends NetworkService {

    /**
     * Static and separate from the instance logger that NetworkService names after the service ID.
     */
    private static Logger registrationLogger = Logger.getLogger("DeviceRegistration");
    private Context context;
    private String serverFQDN;

    public DeviceRegistrationService(@NonNull Context context, @NonNull String serviceId) {
        super(serviceId);
        this.context = context;
        // Must run before buildRegistrationInfo, which reads the version code and name from
        // AppInfo.
        AppInfo.initialize(context);
    }

    /**
     * Builds the object for registration info. The object has the following properties<br>
     * <ul>
     * <li/>platform - Android
     * <li/>deviceName - name of this android device
     * <li/>osVersion - android version
     * <li/>versionCode - app version code
     * <li/>versionName - app version name
     * <li/>hashedDeviceToken - the hashed device token
     * <li/>numberOfPushApps
     * <li/>numberOfUsers
     * </ul>
     *
     * @return various registration properties
     */
    private static RegistrationInfoBuilder buildRegistrationInfo(@NonNull String hashedDeviceToken) {

        // The push app and user counts are always sent as 1 and 0.
        return RegistrationInfoBuilder.builder()
                .platform("Android")
                .deviceName(Build.MODEL)
                .osVersion(Build.VERSION.RELEASE)
                .versionCode(AppInfo.getVersionCode())
                .versionName(AppInfo.getVersionName())
                .hashedDeviceToken(validateHashedToken(hashedDeviceToken))
                .numberOfPushApps(1)
                .numberOfUsers(0).build();
    }

    /**
     * An ANDROID_ID equal to this value is handled like a missing one.
     */
    private static final String NEXUS_6P_ANDROID_ID = "9774d56d682e549c";
    private String getDeviceId(final Context context) {
        final ContentResolver cr = citrix.android.content.Context.getContentResolver(context);
        String androidId = null;
        try {
        	// Any RuntimeException from the lookup leaves androidId null, which leads to the
        	// generated GUID fallback.
        	androidId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        } catch (RuntimeException e) { // catch runtime exception and move ahead
        }
        final boolean nexus6P = ((androidId == null) || NEXUS_6P_ANDROID_ID.equals(androidId));

        if (nexus6P) {
        	// fall back to a generated device guid when the android id is missing or unreliable
        	androidId = AppUtils.getOrCreateDeviceGuid(context);
        }

        return androidId;
    }

    private static String documentToString(@NonNull Document doc) throws TransformerException {

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Keeps the XML declaration and writes no indentation.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        DOMSource source = new DOMSource(doc);
        transformer.transform(source, result);
        return writer.toString();
    }

    private static String hashToken(@NonNull String token) throws NoSuchAlgorithmException {
        // Throws a plain RuntimeException, which the catch clauses in execute do not convert.
        // computeDeviceTokenHash always passes a non-empty string, so it never reaches this.
        if (TextUtils.isEmpty(token)) {
            registrationLogger.critical("SHA256: Token is empty. This should never happen");
            throw new RuntimeException("Unable to generate Sha256 hash of null or empty token");
        }
        return sha256(token);
    }

    static String sha256(@NonNull String toHash) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(toHash.getBytes(), 0, toHash.length());
        // Signum 1 treats the digest as positive, so the hex string never has a minus sign.
        return new BigInteger(1, md.digest()).toString(16);
    }

    public String computeDeviceTokenHash(@NonNull Context context, @NonNull String address) throws NoSuchAlgorithmException {
        // Example: "1:<deviceId>:CitrixReceiver:<address>". If setServerFQDN was never called,
        // concatenation puts "null" in place of the address.
        String token = "1:" + getDeviceId(context) + ":CitrixReceiver:" + address;
        return hashToken(token);
    }

    private static String validateHashedToken(@NonNull String hashedDeviceToken) {
        return hashedDeviceToken;
    }

    @NonNull
    @Override
    public Response execute(@NonNull MAMServices mamServices, @NonNull NetworkServicesClient client, @NonNull NetworkServicesRequest request) {
        // -set deviceToken header
        // -set xmlBody
        // -call super.execute()
        try {
            String hashedDeviceToken = request.getDeviceToken();
            // A token already on the request is used as given and not re-hashed. A computed one is
            // stored back so later uses of the request carry it.
            if (hashedDeviceToken == null) {
                hashedDeviceToken = computeDeviceTokenHash(context, serverFQDN);
                request.setDeviceToken(hashedDeviceToken);
            }
            String xmlBody = documentToString(buildRegistrationInfo(hashedDeviceToken).toDocument());
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/xml"), xmlBody);
            request.setContentType("UTF-8");
            request.setRequestBody(requestBody);
        } catch (NoSuchAlgorithmException e) {
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusErrorDeviceRegistrationTokenHashingFailed);
        } catch (ParserConfigurationException e) {
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusParserConfigurationException);
        } catch (TransformerException e) {
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusTransformerException);
        }
        // Runs with the registration body and device token already set, so the base execute keeps
        // that body rather than calling createRequestBody.
        return super.execute(mamServices, client, request);
    }

    /**
     * This execute method differs from the execute method above. This executeWithoutRegistration
     * will NOT build the registration request. Instead, it will just call the execute()
     * of NetworkService.
     * <p>
     * In other words, this method does NOT register this device. It assumes that that is already
     * done.
     *
     * @param mamServices The implementation of the public interface of the MAMSDK exposed by the
     *                    delivery services.
     * @param client      The class whose instance will carry out all communications with the remote
     *                    server.
     * @param request     The class whose instance will represent the final values for the request
     *                    which will make calls via the 'client' object.
     * @return response
     */
    @NonNull
    public Response executeWithoutRegistration(@NonNull MAMServices mamServices, @NonNull NetworkServicesClient client, @NonNull NetworkServicesRequest request) {

        // Leaves the request body and device token exactly as the caller set them.
        return super.execute(mamServices, client, request);
    }

    public void setServerFQDN(@NonNull String serverFQDN) {
        this.serverFQDN = serverFQDN;
    }
}
