/*
 * Builds the device registration XML DOM from eight values set through the Lombok-generated
 * builder. Each value is written as a child element of a single DeviceRegistration root, in a
 * fixed order.
 */
package com.pelvaro.sdk.mamservices.implementation.services.device;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.Builder;

/**
 * The device registration document: {@code <DeviceRegistration>} with one element per field.
 */
@Builder
public class RegistrationInfoBuilder {

    private final String platform;
    private final String deviceName;
    private final String osVersion;
    private final int versionCode;
    private final String versionName;
    private final String hashedDeviceToken;
    private final int numberOfPushApps;
    private final int numberOfUsers;

    /**
     * Each call makes a fresh Document. An unset int gives "0" and an unset string gives an empty
     * element, so all eight elements are always present.
     */
    public Document toDocument() throws ParserConfigurationException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("DeviceRegistration");
        doc.appendChild(root);
        add(doc, root, "Platform", platform);
        add(doc, root, "DeviceName", deviceName);
        add(doc, root, "OsVersion", osVersion);
        add(doc, root, "VersionCode", String.valueOf(versionCode));
        add(doc, root, "VersionName", versionName);
        add(doc, root, "HashedDeviceToken", hashedDeviceToken);
        add(doc, root, "NumberOfPushApps", String.valueOf(numberOfPushApps));
        add(doc, root, "NumberOfUsers", String.valueOf(numberOfUsers));
        return doc;
    }

    /**
     * Text goes in through setTextContent, so characters such as < or & are escaped when the
     * document is serialized, not here.
     */
    private static void add(Document doc, Element root, String name, String value) {
        Element element = doc.createElement(name);
        element.setTextContent(value == null ? "" : value);
        root.appendChild(element);
    }
}
