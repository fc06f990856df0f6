/*
 * Turns a resources XML stream into a ResourcesDoc whose resource list has one Resource per
 * resource element. The static parse loads and normalizes the DOM, stores it on a fresh parser
 * instance, and then calls loadResources, which hands each resource element to parseResource.
 * parseResource dispatches on each child's name to helpers that read text, URLs, image attributes
 * or property maps into the Resource. The parser instance holds both the document and the result,
 * so each parse call uses a new instance.
 */
package com.pelvaro.sdk.mamservices.implementation.services.resources;

import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.ResourcesDoc;
import com.pelvaro.sdk.mamservices.implementation.services.XmlDocumentLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourcesDocParser {
	private Document document;
	
	private ResourcesDoc resourcesDoc = new ResourcesDoc();
	
	private Logger log = Logger.getLogger("ResourceDocParser");
	
	/**
	 * Gives 0 when the attribute is absent and -1 when it is present but not an integer, so
	 * size="abc" yields -1 while a missing size yields 0.
	 */
	private int getIntAttribute(NamedNodeMap attributes, String key) {
       Node node = attributes.getNamedItem(key);
       if (node != null) {
    	   String value = node.getNodeValue();
    	   if (value != null) {
    		   try {
    			   return Integer.parseInt(value);
    		   } catch (Exception ex) {
    			   return -1;
    		   }
    	   }
       }
       
       return 0;
	}
	
	public static ResourcesDoc parse(InputStream inputStream) throws IOException, XPathExpressionException {
		if (inputStream == null)
			throw new NullPointerException("inputStream is marked non-null but is null");
		
		ResourcesDocParser parser = new ResourcesDocParser();
		
		// Stop here with IOException if loading produced no document, before any DOM access.
		Document doc = XmlDocumentLoader.load(inputStream, true).getDocument();
		
		parser.document = doc;
		
		if (doc == null)
			throw new IOException("Failed to parse input stream into ServerInfoDoc");
		
		// Normalizing merges adjacent text nodes, so getNodeText's read of the first child gets
		// the whole text rather than a fragment.
		doc.getDocumentElement().normalize();
		
		parser.loadResources();
				
		// The stream is closed only after loading succeeds; exceptions thrown earlier leave it
		// open for the caller.
		inputStream.close();
		  
		return parser.resourcesDoc;

	}

  /**
   * Follows first children down while they are elements and returns the value of the first
   * non-element child, so <title><b>Hi</b></title> gives "Hi". An empty element gives null.
   */
  private String getNodeText(Node resourceNode)
  {
	  Node childNode = resourceNode.getFirstChild();
	  if (childNode != null) {
		  if (childNode.getNodeType() == Node.ELEMENT_NODE)
			  return getNodeText(childNode);
		  return childNode.getNodeValue();
	  }
	  return null;
  }
	
	private void loadResources() throws MalformedURLException {
		// Prefixed elements are looked up first; unprefixed "resource" elements are used only when
		// no "ns1:resource" exists, so a mixed document keeps just the prefixed ones.
		NodeList nodeList = this.document.getElementsByTagName("ns1:resource");
		
		if (nodeList == null || nodeList.getLength() == 0)
		  nodeList = this.document.getElementsByTagName("resource");
		
		if (nodeList != null) {
			for(int i=0; i < nodeList.getLength(); i++) {
				Node n = nodeList.item(i);
				resourcesDoc.resources.add(parseResource(n));
			}
		}
	}
	
	private void parseImage(Resource resource, Node node) {
		NodeList list = node.getChildNodes();
		
		// Each "ns1:image" child overwrites the size and depth, so the last one wins. Unprefixed
		// image children are not matched.
		for(int index=0; index < list.getLength(); index++) {
			Node propertyNode = list.item(index);
			if ("ns1:image".equals(propertyNode.getNodeName())) {
				NamedNodeMap attributes = propertyNode.getAttributes();
				resource.imageSize = getIntAttribute(attributes,"size");
                resource.imageDepth = getIntAttribute(attributes,"depth");
			}
		}
	}
	
	private URL parseUrl(Node node) throws MalformedURLException {
		NodeList list = node.getChildNodes();
		// Only the first "url" child is used; the loop breaks even when its text is empty, in
		// which case null is returned.
		for(int index = 0; index < list.getLength(); ++index) {
			Node propertyNode = list.item(index);
			if ("url".equals(propertyNode.getNodeName())) {
				String value = getNodeText(propertyNode);
				if (value != null && value.length() > 0) {
					return citrix.java.net.URL.createObject(value);
				}
				break;
			}
		}
		return null;
	}
	
	private void parseProperties(Resource resource, Node node) {
		NodeList list = node.getChildNodes();
		for(int index=0; index < list.getLength(); index++) {
			Node propertyNode = list.item(index);
			
			String propertyKey = getPropertyId(propertyNode);
			// Children without a propertyId attribute or without child nodes are skipped; a kept
			// entry may still get a null value when no value child exists.
			if (propertyKey == null || !propertyNode.hasChildNodes())
				continue;
			
			String propertyValue = getPropertyValue(propertyNode);
			resource.properties.put(propertyKey, propertyValue);
		}
	}
	
	private String getPropertyId(Node node) {
		NamedNodeMap map = node.getAttributes();
		if(map != null) {
			Node propertyId = map.getNamedItem("propertyId");
			if (propertyId != null) {
				return propertyId.getNodeValue();
			}
		}
		return null;
	}
	
	private String getPropertyValue(Node node) {
		NodeList list = node.getChildNodes();
		for(int index=0; index < list.getLength(); index++) {
			Node propertyNode = list.item(index);
			if ("value".equals(propertyNode.getNodeName()) ||
				"ns1:value".equals(propertyNode.getNodeName())) {
			  return getNodeText(propertyNode);
			}
		}
		return null;
	}
	
	private Resource parseResource(Node node) throws MalformedURLException {
		Resource resource = new Resource();
		  NodeList list = node.getChildNodes();
		
		  for(int index=0; index < list.getLength(); index++)
		  {
			Node propertyNode = list.item(index);

			// Strip a namespace prefix from the element name
			String propertyName = propertyNode.getNodeName();
			// Both prefixes are four characters long, so "ns2:title" becomes "title"; any other
			// prefix reaches the default branch unchanged.
			if (propertyName.startsWith("ns1:") || propertyName.startsWith("ns2:"))
			  propertyName = propertyName.substring(4);
 
			switch(propertyName)
			{
				case "id":
					resource.id = getNodeText(propertyNode);
					break;
				case "title":
					resource.title = getNodeText(propertyNode);
					break;
				case "summary":
					resource.summary = getNodeText(propertyNode);
					break;
				case "subscriptionactions":
					// parseUrl can return null, so this list may contain null entries.
					resource.subscriptionActions.add(parseUrl(propertyNode));
					break;
				case "path":
					resource.path = getNodeText(propertyNode);
					break;
				case "resourcetype":
					resource.resourceType = getNodeText(propertyNode);
					break;
				case "contentlocation":
					resource.contentLocation = getNodeText(propertyNode);
					break;
				case "icon":
					resource.icon = parseUrl(propertyNode);
					break;
				case "enabled":
					// Boolean.parseBoolean treats null and anything other than a case-insensitive
					// "true" as false.
					resource.enabled = Boolean.parseBoolean(getNodeText(propertyNode));
					break;
				case "image":
					resource.image = parseUrl(propertyNode);
					break;
				case "images":
					parseImage(resource, propertyNode);
					break;
				case "imagehash":
					resource.imageHash = getNodeText(propertyNode);				
					break;
				case "link":
					resource.link = parseUrl(propertyNode);
					break;
				case "properties":
					parseProperties(resource, propertyNode);
					break;
				case "clienttypes":
					break; // ignored
				case "keywords":
					break; // ignored
				case "accessonetimeticket":
					resource.accessOneTimeTicket = parseUrl(propertyNode);
					break;
				case "subscriptionstatus":
					resource.subStatus = getNodeText(propertyNode);
					break;
				case "workflowenabled":
					resource.workflowEnabled = Boolean.parseBoolean(getNodeText(propertyNode));
					break;
				case "workflowwithoutclientinteraction":
					resource.workflowWithoutClientInteraction = Boolean.parseBoolean(getNodeText(propertyNode));
					break;
				// Whitespace text nodes between elements have the name "#text", so they also end
				// up here and are logged.
				default:
				  log.warning("Unhandled resource item = " + propertyName);
				break;
			}
		  }
		
		return resource;		
	}

}
