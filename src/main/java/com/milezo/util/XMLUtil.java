/*
 * Static XML helpers built on two shared JAXP factories. They parse strings into DOM trees,
 * serialise nodes with optional output properties and apply stylesheets given as text. They also
 * find direct child elements by tag or local name, and convert JAXB objects to and from XML, or
 * JSON through the EclipseLink media-type property. The static block configures both factories
 * once, before any method can use them, and each call then creates its own DocumentBuilder or
 * Transformer from them. Most methods wrap checked exceptions in RuntimeException, some declare
 * them, and the three-argument unmarshal logs them and returns null.
 */
package com.milezo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.persistence.jaxb.JAXBContextFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtil {
	private static final Logger log = LogManager.getLogger(XMLUtil.class);
    /**
     * Created once and shared; each transform asks it for a new Transformer.
     */
    private static final TransformerFactory tfactory = SAXTransformerFactory.newInstance();
    private static final DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();

    static {
        // Keep external entities out of parsed documents.
        try {
            // If the parser does not support a feature, the failure is only logged and parsing
            // goes on with that feature at its default.
            dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            log.warn(e.getMessage(), e);
        }
        try {
            // An empty list of allowed protocols lets transforms fetch no external DTD; if the
            // implementation rejects the attribute, the failure is logged and the default stays.
            tfactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        } catch (IllegalArgumentException e) {
            log.warn(e.getMessage(), e);
        }
    }

	public static Document newDocument() {
		try {
			return dbfactory.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	/**
	 * The stylesheet is compiled from the given text on every call; the bytes use whatever
	 * encoding its output settings select.
	 */
	public static byte[] transformToBytes(String xslt, Document document) {
		try {
	        Source xsltSource = new StreamSource(new StringReader(xslt));
	        Source in = new DOMSource(document);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        Result out = new StreamResult(baos);
	        transform(xsltSource, in, out);
	        return baos.toByteArray();
		} catch (TransformerException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static String transformToString(String xslt, String xml) throws TransformerException {
        Source xsltSource = new StreamSource(new StringReader(xslt));
        Source in = new StreamSource(new StringReader(xml));
        StringWriter w = new StringWriter();
        Result out = new StreamResult(w);
        transform(xsltSource, in, out);
        return w.toString();
	}
	
	/**
	 * Transform an input source by applying xslt file.
	 */
	public static void transform(Source xslt, Source in, Result out) throws TransformerException {
		transform(xslt, in, out, null);
	}

	public static void transform(Source xslt, Source in, Result out, Properties outputProperties) throws TransformerException {
        Transformer transformer = tfactory.newTransformer(xslt);
        // Given properties replace the stylesheet's own output settings; null keeps them.
        if (outputProperties != null)
        	transformer.setOutputProperties(outputProperties);
        transformer.transform(in, out);
	}

	public static void transform(Source in, Result out) throws TransformerException {
		transform(in, out, null);
	}

	public static void transform(Source in, Result out, Properties outputProperties) throws TransformerException {
        // A transformer without a stylesheet copies the source to the result unchanged, so this
        // path both serialises DOM to streams and parses streams into DOM.
        Transformer transformer = tfactory.newTransformer();
        if (outputProperties != null)
        	transformer.setOutputProperties(outputProperties);
        transformer.transform(in, out);
	}

	public static Document toDocument(String source) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilder builder = dbfactory.newDocumentBuilder();
		// With a null handler the parser falls back to its own default reporting; malformed input
		// still ends in a SAXException.
		builder.setErrorHandler(null);
    	return builder.parse(new InputSource(new StringReader(source)));
    }

	public static String toString(Node node) throws TransformerException, IOException {
		return toString(node, null);
	}

	public static String toString(Node node, Properties outputProperties) throws TransformerException, IOException {
        StringWriter sw = new StringWriter();
        transform(new DOMSource(node), new StreamResult(sw), outputProperties);
        return sw.toString();
	}

	public static String toString(Node node, boolean indent, boolean includeDeclaration) throws TransformerException, IOException {

		Properties outputProperties = new Properties();
	    // Output goes to a StringWriter, so the encoding only sets the name written in the
	    // declaration, e.g. encoding="utf-16" when includeDeclaration is true.
	    outputProperties.setProperty("encoding", "utf-16");
	    outputProperties.setProperty("omit-xml-declaration", includeDeclaration ? "no" : "yes");
	    outputProperties.setProperty("indent", indent ? "yes" : "no");
		return toString(node, outputProperties);
	}

	public static String toPlainString(Node node) throws TransformerException, IOException {
		return toString(node, false, false);
	}
	
	public static Node readToDOM(byte[] in) throws TransformerException {
		return readToDOM(new ByteArrayInputStream(in));
	}

	public static Node readToDOM(InputStream is) throws TransformerException {
        // An empty DOMResult makes the identity transform create a fresh Document, which is
        // returned as the Node.
        DOMResult result = new DOMResult();
        transform(new StreamSource(is), result);
		return result.getNode();
	}

	public static byte[] toBinary(Document document) {
		try {
	        DOMSource source = new DOMSource(document);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        StreamResult result = new StreamResult(baos);
	        transform(source, result);
	        return baos.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static Element getFirstElementByTagName(Element e, String tagName) {
		NodeList nl = e.getChildNodes();
		// Only direct children are searched, unlike DOM's getElementsByTagName. The match is on
		// the full tag name including any prefix, so a child ns:item does not match item.
		for (int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n instanceof Element) {
				Element c = (Element) n;
				if (c.getTagName().equals(tagName)) {
					return c;
				}
			}
		}
		return null;
	}

	public static String getFirstElementTextByTagName(Element e, String tagName) {
		Element fe = getFirstElementByTagName(e, tagName);
		return fe != null ? fe.getTextContent() : null;
	}

	public static List<Element> getElementsByTagName(Element e, String tagName) {
		List<Element> list = new LinkedList<Element>();
		NodeList nl = e.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n instanceof Element) {
				Element c = (Element) n;
				if (c.getTagName().equals(tagName)) {
					list.add(c);
				}
			}
		}
		return list;
	}

	public static Element getFirstElementByLocalName(Element e, String localName) {
		NodeList nl = e.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n instanceof Element) {
				Element c = (Element) n;
				String s = c.getLocalName();
				// Elements created without namespace support have no local name, so their full
				// node name, prefix included, is compared instead.
				if (s == null) s = c.getNodeName();
				if (s.equals(localName)) {
					return c;
				}
			}
		}
		return null;
	}

	public static List<Element> getElementsByLocalName(Element e, String localName) {
		List<Element> list = new LinkedList<Element>();
		NodeList nl = e.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n instanceof Element) {
				Element c = (Element) n;
				String s = c.getLocalName();
				if (s == null) s = c.getNodeName();
				if (s.equals(localName)) {
					list.add(c);
				}
			}
		}
		return list;
	}

	public static void removeElementsByTagName(Element e, String tagName) {
		// Matches are collected before any removal, so removing does not disturb the scan; only
		// direct children are removed.
		for (Element re : getElementsByTagName(e, tagName)) {
			e.removeChild(re);
		}
	}

	public static Element marshal(Object jaxbObject) {
		if (jaxbObject == null) return null;
		
	    DOMResult result = new DOMResult();
	    // Uses JAXB's default context for the object's class; the element returned is the root of
	    // the new Document that holds the output.
	    JAXB.marshal(jaxbObject, result);
	    
	    return ((Document)result.getNode()).getDocumentElement();
	}

	/**
	 * outputType must not be null. "json" switches EclipseLink to JSON output; any other value
	 * gives XML. A new context is built per call. A JAXBException surfaces as a RuntimeException.
	 */
	public static Element marshal(Object jaxbObject, String outputType) {
		if (jaxbObject == null) return null;
		
	    DOMResult result = new DOMResult();
	    
	    try {
	    		JAXBContext ctx = JAXBContextFactory.createContext(new Class[] {jaxbObject.getClass()}, null);
				Marshaller marsh = ctx.createMarshaller();
				marsh.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
				if (outputType.equals("json")) {
					marsh.setProperty("eclipselink.media-type", "application/json");
				}
				marsh.marshal(jaxbObject, result);
	    }
		catch (JAXBException e) {
			log.debug(e.getStackTrace());
			throw new RuntimeException(e.getMessage(), e);
		}
	    return ( (Document)result.getNode() ).getDocumentElement();
		}
		
	public static String marshalToString(Object jaxbObject, String outputType) {
		if (jaxbObject == null) return null;
	
		StringWriter result = new StringWriter();
	    try {
	    		// Same steps as marshal with an output type, but written as text; a null
	    		// outputType throws NullPointerException.
	    		JAXBContext ctx = JAXBContextFactory.createContext(new Class[] {jaxbObject.getClass()}, null);
				Marshaller marsh = ctx.createMarshaller();
				marsh.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
				if (outputType.equals("json")) {
					marsh.setProperty("eclipselink.media-type", "application/json");
				}
				marsh.marshal(jaxbObject, result);
	    }
		catch (JAXBException e) {
			log.debug(e.getStackTrace());
			throw new RuntimeException(e.getMessage(), e);
		}
	    return result.toString();
	}

	public static String marshalToString(Object jaxbObject) {
		if (jaxbObject == null) return null;
		
		StringWriter writer = new StringWriter();
	    // No media type is set here, so the output is XML.
	    JAXB.marshal(jaxbObject, writer);
		return writer.toString();
	}
	
	public static <T> T unmarshal(String s, Class<T> type, String outputType) {
		// Null or empty input gives null, and so does any JAXBException, which is only logged at
		// debug level; a null result may therefore also mean a failed parse.
		if (s == null || s.length() == 0) return null;
		T t = null;
		try {
			JAXBContext ctx = JAXBContextFactory.createContext(new Class[] {type}, null);
			Unmarshaller unmarsh = ctx.createUnmarshaller();
			if (outputType.equals("json")) {
				unmarsh.setProperty("eclipselink.media-type", "application/json");
			}
			t = (T)unmarsh.unmarshal(new StreamSource(new StringReader(s)));
		} catch(JAXBException e) {
			log.debug(e.getStackTrace());
		}
	    return t;
	}
	
	public static <T> T unmarshal(String s, Class<T> type) {
		if (s == null || s.length() == 0) return null;
		// Unlike the three-argument form, failures here are not caught and reach the caller as
		// unchecked exceptions.
		return JAXB.unmarshal(new StringReader(s), type);
	}
}
