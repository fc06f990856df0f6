/*
 * Turns an accounts XML stream into an AccountsDoc by walking three levels. Each account element
 * becomes an Account, each of its details elements an AccountDetails, and each service element
 * under a details element a ServiceInfo that wraps a DiscoveryDoc.StoreInfo. The property elements
 * under a details or service element become that element's metadata, and children does every child
 * lookup. Any failure throws, so a caller gets the whole document or nothing.
 */
package com.pelvaro.sdk.mamservices.implementation.services.account;

import com.pelvaro.sdk.mamservices.api.AccountsDoc;
import com.pelvaro.sdk.mamservices.api.DiscoveryDoc;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.implementation.services.XmlDocumentLoader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the accounts document: {@code <accounts>} of {@code <account id name description
 * published contentHash>}, each with {@code <details updaterType>} holding the account's
 * {@code <property name value/>}s and its {@code <service type srid name discoveryUrl>}s (each with
 * its own properties).
 */
public class AccountsDocParser {

    public static AccountsDoc parse(InputStream stream) {
        Element root = XmlDocumentLoader.load(stream).getDocument().getDocumentElement();
        AccountsDoc doc = new AccountsDoc();
        List<AccountsDoc.Account> accounts = new ArrayList<>();
        // Only direct children are visited, so an account element nested deeper than right under
        // the root is skipped; a missing attribute reads as the empty string.
        for (Element account : children(root, "account")) {
            List<AccountsDoc.AccountDetails> details = new ArrayList<>();
            for (Element detail : children(account, "details")) {
                List<AccountsDoc.ServiceInfo> services = new ArrayList<>();
                for (Element service : children(detail, "service")) {
                    try {
                        DiscoveryDoc.StoreInfo record = new DiscoveryDoc.StoreInfo(service.getAttribute("srid"),
                                service.getAttribute("name"), service.getAttribute("discoveryUrl"), new ArrayList<>(), new ArrayList<>());
                        // The type attribute must match a ServiceType constant exactly, case
                        // included; any other value, or none, makes valueOf throw
                        // IllegalArgumentException, which is not caught here.
                        services.add(new AccountsDoc.ServiceInfo(AccountsDoc.ServiceInfo.ServiceType.valueOf(service.getAttribute("type")),
                                record, metadata(service)));
                    } catch (MalformedURLException e) {
                        // A MalformedURLException raised while building a service's records aborts
                        // the whole parse with the malformed-URL status, and its cause is not
                        // kept.
                        throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusMalformedUrlException);
                    }
                }
                details.add(new AccountsDoc.AccountDetails(detail.getAttribute("updaterType"), services, metadata(detail)));
            }
            // published is true only for "true" in any letter case; "yes", "1" or a missing
            // attribute all give false.
            accounts.add(new AccountsDoc.Account(account.getAttribute("id"), account.getAttribute("name"),
                    account.getAttribute("description"), Boolean.parseBoolean(account.getAttribute("published")),
                    account.getAttribute("contentHash"), details));
        }
        doc.setAccounts(accounts);
        return doc;
    }

    private static AccountsDoc.ServiceMetadata metadata(Element parent) {
        List<AccountsDoc.AccountRecordProperty> properties = new ArrayList<>();
        for (Element property : children(parent, "property")) {
            properties.add(new AccountsDoc.AccountRecordProperty(property.getAttribute("name"), property.getAttribute("value")));
        }
        // Only properties are read; the string list and the trust settings always start empty.
        return new AccountsDoc.ServiceMetadata(new ArrayList<String>(), new ArrayList<AccountsDoc.TrustSetting>(), properties);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Names are compared using getNodeName, the full name as written, so a prefixed
            // element such as x:property does not match.
            if (node instanceof Element && name.equals(node.getNodeName())) {
                list.add((Element) node);
            }
        }
        return list;
    }
}
