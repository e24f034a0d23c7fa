/*
 * Checks XMLUtil's DOM and JAXB helpers against one small JNLP-like document and one small bean.
 * It covers parsing, serializing and transforming that document, finding and removing child
 * elements, and round trips of the bean as XML and as JSON. The expected counts in these tests
 * show that lookups stay on direct children and that prefixed names are matched by their whole
 * tag. The last test captures standard output to check that marshalling with an output type prints
 * nothing.
 */
package com.milezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLUtilTest {
    /**
     * The first resources element holds a.jar, the prefixed b.jar and c.jar, while the second is
     * empty; title is a sibling, so no jar is a direct child of the root.
     */
    private static final String XML = "<jnlp><resources><jar href='a.jar'/><x:jar xmlns:x='urn:x' href='b.jar'/>"
            + "<jar href='c.jar'/></resources><resources/><title>T</title></jnlp>";
    /**
     * Emits the href of each selected jar element, each followed by a semicolon, as plain text
     * with no markup.
     */
    private static final String XSLT = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:output method='text'/><xsl:template match='/'><xsl:for-each select='//jar'>"
            + "<xsl:value-of select='@href'/>;</xsl:for-each></xsl:template></xsl:stylesheet>";

    /**
     * The root annotation lets JAXB marshal the bean on its own, and its default element name,
     * item, shows up below as the tag name and the JSON key.
     */
    @XmlRootElement
    public static class Item {
        public String name;
        public int count;
    }

    @Test
    public void parsesSerializesAndTransforms() throws Exception {
        Document doc = XMLUtil.toDocument(XML);
        // Attributes come back in double quotes and no XML declaration is written, so the quote
        // style is the only difference from the input.
        assertEquals(XML.replace('\'', '"'), XMLUtil.toPlainString(doc));
        // toBinary, unlike toPlainString, prepends a UTF-8 declaration with standalone="no" and no
        // line break after it.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><title>T</title>",
                new String(XMLUtil.toBinary(XMLUtil.toDocument("<title>T</title>")), StandardCharsets.UTF_8));
        // Transforming the string input selects only the two unprefixed jar elements.
        assertEquals("a.jar;c.jar;", XMLUtil.transformToString(XSLT, XML));
        // the DOM of a parser without namespace awareness has no namespaces, so x:jar matches too
        assertEquals("a.jar;b.jar;c.jar;", new String(XMLUtil.transformToBytes(XSLT, doc), StandardCharsets.UTF_8));
        Document read = (Document) XMLUtil.readToDOM(XML.getBytes(StandardCharsets.UTF_8));
        // Gives the text content of the first matching child, here T.
        assertEquals("T", XMLUtil.getFirstElementTextByTagName(read.getDocumentElement(), "title"));
    }

    @Test
    public void findsAndRemovesDirectChildrenOnly() throws Exception {
        Element jnlp = XMLUtil.toDocument(XML).getDocumentElement();
        Element resources = XMLUtil.getFirstElementByTagName(jnlp, "resources");
        // The jar elements sit one level deeper, under resources, so a lookup from the root
        // returns null rather than searching descendants.
        assertNull(XMLUtil.getFirstElementByTagName(jnlp, "jar"));
        // A missing element gives null text, not an empty string.
        assertNull(XMLUtil.getFirstElementTextByTagName(jnlp, "missing"));
        // The empty resources element counts as well.
        assertEquals(2, XMLUtil.getElementsByTagName(jnlp, "resources").size());
        // Only a.jar and c.jar match by tag name; x:jar does not.
        assertEquals(2, XMLUtil.getElementsByTagName(resources, "jar").size());
        // without namespace awareness the local name is the whole tag name
        List<Element> byLocal = XMLUtil.getElementsByLocalName(resources, "x:jar");
        assertEquals("b.jar", byLocal.get(0).getAttribute("href"));
        // The first-match lookup returns the same node that the list holds first.
        assertEquals(byLocal.get(0), XMLUtil.getFirstElementByLocalName(resources, "x:jar"));
        // Every direct jar child is removed, while the prefixed element stays, as the serialized
        // remainder shows.
        XMLUtil.removeElementsByTagName(resources, "jar");
        assertEquals("<resources><x:jar xmlns:x=\"urn:x\" href=\"b.jar\"/></resources>", XMLUtil.toPlainString(resources));
    }

    @Test
    public void marshalsWithJaxbAsXmlAndJson() throws Exception {
        Item item = new Item();
        item.name = "n";
        item.count = 3;
        // Without a format argument, marshalToString and unmarshal round-trip with each other.
        String xml = XMLUtil.marshalToString(item);
        assertEquals("n", XMLUtil.unmarshal(xml, Item.class).name);
        // marshal returns an Element whose tag is the class's default root name.
        assertEquals("item", XMLUtil.marshal(item).getTagName());
        // With the explicit xml format the int field also survives the round trip.
        assertEquals(3, XMLUtil.unmarshal(XMLUtil.marshalToString(item, "xml"), Item.class, "xml").count);

        String json = XMLUtil.marshalToString(item, "json");
        // Whitespace is stripped before comparing, so only the structure is fixed: the root name
        // wraps the fields, and count stays a number.
        assertEquals("{\"item\":{\"name\":\"n\",\"count\":3}}", json.replaceAll("\\s", ""));
        Item back = XMLUtil.unmarshal(json, Item.class, "json");
        assertEquals("n", back.name);
        assertEquals(3, back.count);
        // Input that cannot be parsed yields null instead of an exception.
        assertNull(XMLUtil.unmarshal("not json", Item.class, "json"));
        // An empty string yields null with the default format as well.
        assertNull(XMLUtil.unmarshal("", Item.class));
    }

    @Test
    public void marshalsWithAnOutputTypeQuietlyAndReportsFailures() throws Exception {
        Item item = new Item();
        item.name = "n";
        // System.out is swapped for a buffer and restored in the finally block, so a failing call
        // cannot leave later tests writing into it.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            XMLUtil.marshalToString(item, "xml");
            XMLUtil.marshal(item, "xml");
        } finally {
            System.setOut(stdout);
        }
        // Both calls with an output type must print nothing at all.
        assertEquals("", printed.toString());

        // a class that is not a root element cannot be marshalled on its own
        for (ThrowingRunnable call : new ThrowingRunnable[] { () -> XMLUtil.marshal(new Object(), "xml"),
                () -> XMLUtil.marshalToString(new Object(), "xml") })
            assertTrue(assertThrows(RuntimeException.class, call).getCause() instanceof JAXBException);
    }
}
