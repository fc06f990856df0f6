package com.pelvaro.sdk.mamservices.implementation.services.discovery;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.DiscoveryDoc;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.implementation.services.XmlDocumentLoader;

import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses XML discovery data from an input stream, and gives a {@link com.pelvaro.sdk.mamservices.api.DiscoveryDoc} that represents it.
 */
public class DiscoveryDocParser implements Serializable {
    private static Logger log = Logger.getLogger("DiscoveryDocParser");

	/** Parsed discovery doc containing the current progress of the parser. This is built up bit by bit */
    private DiscoveryDoc doc = new DiscoveryDoc();

	/**
	 * Parse discovery data.
	 * 
	 * @param stream XML discovery data.
	 * @return A new discovery doc parsed from the input stream.
	 * @throws com.pelvaro.sdk.mamservices.exception.MAMServicesException If the document is not a valid discovery document.
	 * @throws java.net.MalformedURLException If a URL in the document is not well formed.
	 * @throws java.net.URISyntaxException
	 * @throws javax.xml.xpath.XPathExpressionException If XPath evaluation failed.
	 */
	public static DiscoveryDoc parse(InputStream stream) throws MAMServicesException, MalformedURLException,
            URISyntaxException, XPathExpressionException {
		Document doc = XmlDocumentLoader.load(stream).getDocument();
        return parseDocument(doc);
	}

    /**
     * Each call uses a fresh parser, so the returned doc holds only this document's stores.
     */
    public static DiscoveryDoc parseDocument(Document doc) throws XPathExpressionException, MalformedURLException, URISyntaxException, MAMServicesException {
        DiscoveryDocParser parser = new DiscoveryDocParser();
            parser.fillFromDocument(doc);
            return parser.doc;
    }


    /*
    * Parse a single Service node into a discovery doc
    * @param node node of xml to parse into a discovery doc - it must be a Service node
    * @return discovery doc
    * @throws javax.xml.xpath.XPathExpressionException
    * */
    public static DiscoveryDoc parseNode (Node node) throws XPathExpressionException, MalformedURLException, URISyntaxException, MAMServicesException {
        // The result holds at most one store, and a non-store service adds none. End-points,
        // server ID and capabilities are not read here.
        DiscoveryDocParser parser = new DiscoveryDocParser();
        XPath xPath = XPathFactory.newInstance().newXPath();
        parser.parseService(xPath, node);
        return parser.doc;
    }

    /**
     * Only services whose type attribute equals "store" in any letter case are added; other
     * services are skipped silently. A store missing SRID, Name or Address aborts the parse with
     * an invalid-document error.
     */
    private void parseService(XPath xPath, Node service) throws XPathExpressionException, MalformedURLException, URISyntaxException, MAMServicesException {
        // Make sure that this is a type 'store' service record.
        if (service.getAttributes().getNamedItem("type").getNodeValue()
                .equalsIgnoreCase("store")) {

            // Get store SRID, name and description (address).
            String srid = (String) xPath.evaluate("SRID", service,
                    XPathConstants.STRING);
            String name = (String) xPath.evaluate("Name", service,
                    XPathConstants.STRING);
            String address = (String) xPath.evaluate("Address", service,
                    XPathConstants.STRING);

            if (!isValidStore(srid, name, address)) {
                throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusErrorInvalidDiscoveryDocument);
            }

            // === Get gateway info ===
            ArrayList<DiscoveryDoc.GatewayInfo> gateways = new ArrayList<DiscoveryDoc.GatewayInfo>();

            NodeList gatewayNodes = (NodeList) xPath.evaluate(
                    "Gateways/Gateway", service, XPathConstants.NODESET);
            // A NODESET evaluation with no matches gives an empty list, so a service with no
            // gateways is accepted and gets an empty gateway list.
            if (gatewayNodes == null) {
                throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusErrorInvalidDiscoveryDocument);
            }

            // Parse gateways
            // (fills in a DiscoveryDoc.GatewayInfo object)
            if (!parseGateways(xPath, gatewayNodes, gateways) && gatewayNodes.getLength() > 0) {

                // There was no default gateway specified! If there's at least
                // one gateway, set the first gateway to the default:
                log
                        .warning("Did not find a default gateway in the service record - setting gateway index 0 to default");
                // parseGateways either adds one gateway per node or throws, so when getLength() >
                // 0 the list is non-empty and index 0 exists. If several gateways say
                // Default="true", all of them stay default.
                gateways.get(0).bDefault = true;
            }

            // === Get beacon info ===
            ArrayList<DiscoveryDoc.Beacon> beacons = new ArrayList<DiscoveryDoc.Beacon>();
            NodeList beaconNodes = (NodeList) xPath.evaluate(
                    "Beacons/Internal/Beacon", service, XPathConstants.NODESET);
            // Internal beacons go into the list before external ones; each beacon carries its
            // type, which is what tells them apart.
            parseBeacons(beaconNodes, beacons, DiscoveryDoc.Beacon.BeaconType.INTERNAL);

            beaconNodes = (NodeList) xPath.evaluate(
                    "Beacons/External/Beacon", service, XPathConstants.NODESET);

            parseBeacons(beaconNodes, beacons, DiscoveryDoc.Beacon.BeaconType.EXTERNAL);

            // We got everything we need to create the store info now!
            DiscoveryDoc.StoreInfo storeInfo = new DiscoveryDoc.StoreInfo(srid, name,
                    address, gateways, beacons);

            // This now becomes a member of the StoreInfo list.
            this.doc.stores.add(storeInfo);

        }
    }

    private void parseBeacons(NodeList nodeInstance, List<DiscoveryDoc.Beacon> out, DiscoveryDoc.Beacon.BeaconType beaconType)
            throws MAMServicesException, MalformedURLException {
        if (nodeInstance == null) {
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusErrorInvalidDiscoveryDocument);
        }

        for (int i = 0; i < nodeInstance.getLength(); i++) {
            // The beacon address is the value of the element's first child, so the address text
            // must be that first child.
            String addr = nodeInstance.item(i).getFirstChild().getNodeValue();

            out.add(new DiscoveryDoc.Beacon(addr, beaconType));

        }
    }

	/**
	 * Checks whether the given values describe a full store.
	 * 
	 * @param srid Store ID
	 * @param name Store short name
	 * @param address Store address
	 * @return True if SRID, Name, and Address are all non-empty
	 */
	private static boolean isValidStore(String srid, String name,
			String address) {
		// The XPath string lookups give "" for a missing child element, so the length checks are
		// what reject an absent SRID, Name or Address.
		return srid != null && srid.length() != 0 && name != null
				&& name.length() != 0 && address != null
				&& address.length() != 0;
	}

	/**
	 * Checks whether the given values describe a full gateway.
	 * 
	 * @param name Gateway name
	 * @param auth Gateway Auth attribute
	 * @param edition Gateway Edition attribute
	 * @param rewriteMode Gateway RewriteMode attribute
	 * @return True if all parameters are non-empty.
	 */
	private static boolean isValidGateway(String name, String auth,
			String edition, String rewriteMode) {
		// getStringAttribute returns "" for an absent attribute, so a missing attribute and an
		// empty one are rejected alike.
		return name != null && name.length() != 0 && auth != null
				&& auth.length() != 0 && edition != null
				&& edition.length() != 0 && rewriteMode != null
				&& rewriteMode.length() != 0;
	}

	/**
	 * Parse the <Gateway> elements of a service record. Add every Gateway to the given list.
	 * 
	 * @param xPath XPath object to use for finding/evaluating.
	 * @param nodeInstance Gateway nodes from the DOM.
	 * @param out Gateway objects to push info into
	 * @return True if gateways specified a default.
	 * @throws MAMServicesException If a gateway is missing a required attribute.
	 */
	private boolean parseGateways(XPath xPath, NodeList nodeInstance,
			List<DiscoveryDoc.GatewayInfo> out) throws MAMServicesException, URISyntaxException, XPathExpressionException {
		boolean defaultFound = false;

		for (int i = 0; i < nodeInstance.getLength(); i++) {
			// Within each gateway sub-element, there was a list of properties:
			String name = getStringAttribute(nodeInstance, i, "Name");
			String auth = getStringAttribute(nodeInstance, i, "Auth");
			String edition = getStringAttribute(nodeInstance, i, "Edition");
			String rewriteMode = getStringAttribute(nodeInstance, i,
					"RewriteMode");
			boolean bDefault = getBooleanAttribute(nodeInstance, i, "Default");

			if (bDefault)
				defaultFound = true;

			// Check the gateway for errors, such as missing attributes, and
			// throw if any:
			if (!isValidGateway(name, auth, edition, rewriteMode)) {
				throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusErrorInvalidDiscoveryDocument);
			}

			
			
			String urlstring = (String) xPath.evaluate("Location", nodeInstance.item(i),
					XPathConstants.STRING);
			
			// Add our new gateway object to the list.
			out.add(new DiscoveryDoc.GatewayInfo(name, bDefault,
					urlstring, -2));
		}

		return defaultFound;
	}

	private boolean getBooleanAttribute(NodeList nodeInstance, int index,
			String name) {
		Node value = nodeInstance.item(index).getAttributes()
				.getNamedItem(name);

		// This is an exact, case-sensitive match: only "true" sets the flag, while "True", "1" or
		// an absent attribute give false.
		return (value != null) ? value.getNodeValue().equals("true") : false;
	}

	private String getStringAttribute(NodeList nodeInstance, int index,
			String name) {
		Node value = nodeInstance.item(index).getAttributes()
				.getNamedItem(name);

		return (value != null) ? value.getNodeValue() : "";
	}

	/**
	 * Loads Document data into memory.
	 * 
	 * @param doc Document (XML) to add data for
	 * @throws XPathExpressionException
	 * @throws MalformedURLException
	 * @throws URISyntaxException
	 * @throws MAMServicesException
	 */
	private void fillFromDocument(Document doc) throws XPathExpressionException,
        MalformedURLException, URISyntaxException, MAMServicesException {
		XPath xPath = XPathFactory.newInstance().newXPath();

		// === Extract Store Service Records ===
		NodeList nodes;

		nodes = (NodeList) xPath.evaluate(
				"//Services/Service", doc,
				XPathConstants.NODESET);

		// Check each <Service> block. Many of them could be StoreInfos we care about.
		for (int i = 0; i < nodes.getLength(); i++) {
            // An invalid store throws out of this loop, so the end-point, server ID and capability
            // fields below are never read for that document.
            parseService(xPath, nodes.item(i));
		}

		try {
			// Get authentication end point
			this.doc.authEndPointServiceUrl = (String) xPath.evaluate(
					"//AuthEnd-point", doc, XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			// Ignore; the field stays unset
		}

		try {
			// Get End-point
			this.doc.endPointServiceUrl = (String) xPath.evaluate(
					"//End-point", doc, XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			// Ignore; the field stays unset
		}

		try {
			// Get ServerID
			this.doc.serverId = (String) xPath.evaluate("//ServerID", doc,
					XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			// Ignore; the field stays unset
		}

		try {
			// When the element is absent this returns null and the next line throws; the catch
			// below then leaves serviceProperties as it was. Only element child nodes are taken.
			Node serverCaps = (Node) xPath.evaluate(
					"//ServerCapabilities", doc, XPathConstants.NODE);
			NodeList serviceProps = serverCaps.getChildNodes();

			int nodesLength = serviceProps.getLength();

			ArrayList<DiscoveryDoc.ServiceProperty> serviceProperties = new ArrayList<DiscoveryDoc.ServiceProperty>();

			for (int i = 0; i < nodesLength; i++) {
				Node n = serviceProps.item(i);
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				DiscoveryDoc.ServiceProperty s = this.doc.new ServiceProperty(n.getNodeName(),
						n.getTextContent());

				serviceProperties.add(s);
			}

			this.doc.serviceProperties = serviceProperties;
		} catch (Exception e1) {
			// Do nothing, the document does not contain ServerCapabilities
		}
	}
}
