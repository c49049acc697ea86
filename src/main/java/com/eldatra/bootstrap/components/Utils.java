/*
 * Static helpers around the JAXP DOM: parsing, XPath selection, serializing, building elements
 * along a path, plus file copying with token replacement. By default, parsing drops
 * whitespace-only text so that serializeXmlFile can indent the output without blank lines piling
 * up. The node lists from selectNodeList and getLeafElements are backed by plain lists, so callers
 * may remove or move nodes while going through them. Checked exceptions are wrapped in
 * RuntimeException.
 */
package com.eldatra.bootstrap.components;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML and file helpers.
 */
public class Utils
{
	private Utils()
	{
	}

	public static Document newXmlDocument()
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Parses an XML file, dropping whitespace-only text so that it can be written back indented. */
	public static Document parseXmlFile(File file)
	{
		return parseXmlFile(file, true);
	}

	public static Document parseXmlFile(File file, boolean dropWhitespaceText)
	{
		// Parsing from the file's URI sets the system id, which the error message reports and
		// relative references resolve against.
		return parseXmlFile(new InputSource(file.toURI().toString()), dropWhitespaceText);
	}

	public static Document parseXmlFile(InputSource inputSource, boolean dropWhitespaceText)
	{
		try
		{
			Document xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSource);
			if (dropWhitespaceText)
			{
				dropWhitespaceText(xmlDoc);
			}
			return xmlDoc;
		}
		catch (Exception e)
		{
			throw new RuntimeException("Can not parse XML '" + inputSource.getSystemId() + "'.", e);
		}
	}

	/** @return the nodes the xpath selects, in a list that stays put while nodes are removed */
	public static NodeList selectNodeList(Document xmlDoc, String xpath)
	{
		try
		{
			NodeList selected = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, xmlDoc, XPathConstants.NODESET);
			// Nodes are copied out one by one so the returned list no longer depends on the XPath
			// result object.
			List<Node> nodes = new ArrayList<Node>();
			for (int i = 0; i < selected.getLength(); i++)
			{
				nodes.add(selected.item(i));
			}
			return asNodeList(nodes);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Can not select '" + xpath + "'.", e);
		}
	}

	public static String serializeXml(Document xmlDoc, String encoding, boolean indent)
	{
		StringWriter writer = new StringWriter();
		try
		{
			xmlDoc.setXmlStandalone(true);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			transformer.setOutputProperty("http://www.oracle.com/xml/is-standalone", "yes");
			transformer.transform(new DOMSource(xmlDoc), new StreamResult(writer));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return writer.toString();
	}

	public static void serializeXmlToFile(Document xmlDoc, String encoding, boolean indent, File file)
	{
		try
		{
			// getAbsoluteFile comes first because a bare relative name has no parent, and
			// getParentFile would then return null.
			file.getAbsoluteFile().getParentFile().mkdirs();
			// The bytes use the same encoding the XML declaration names, so the file matches what
			// it says about itself.
			Files.write(file.toPath(), serializeXml(xmlDoc, encoding, indent).getBytes(encoding));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static void serializeXmlFile(Document xmlDoc, File file)
	{
		serializeXmlToFile(xmlDoc, "UTF-8", true, file);
	}

	public static void copyFile(File source, File destination, boolean overwriteEvenIfOlder)
	{
		copyFile(source, destination, overwriteEvenIfOlder, null);
	}

	/**
	 * Copies a file, making the destination's folders; unless overwriteEvenIfOlder, a destination newer than
	 * the source is kept. Each token of the map is replaced in the copied text.
	 */
	public static void copyFile(File source, File destination, boolean overwriteEvenIfOlder, Map<String, String> tokens)
	{
		// Example: a destination modified at 200 with a source at 100 is left as is, while equal
		// times still copy. A missing destination has lastModified 0, so it is copied.
		if (!overwriteEvenIfOlder && destination.lastModified() > source.lastModified())
		{
			return;
		}
		try
		{
			destination.getAbsoluteFile().getParentFile().mkdirs();
			if (tokens == null)
			{
				Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return;
			}
			// Token replacement reads and writes UTF-8 whatever the file's own encoding. Tokens
			// are replaced in map iteration order, so a later token can match inside an earlier
			// token's value.
			String text = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
			for (Map.Entry<String, String> token : tokens.entrySet())
			{
				text = text.replace(token.getKey(), token.getValue());
			}
			Files.write(destination.toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** @return the elements that have no child elements, in document order */
	public static NodeList getLeafElements(Document xmlDoc)
	{
		List<Node> leafElements = new ArrayList<Node>();
		NodeList elements = xmlDoc.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++)
		{
			Element element = (Element) elements.item(i);
			// getElementsByTagName("*") searches all descendants, so a count of zero means no
			// child elements at all, though text may remain.
			if (element.getElementsByTagName("*").getLength() == 0)
			{
				leafElements.add(element);
			}
		}
		return asNodeList(leafElements);
	}

	/** @return the path of element names from the root, such as /a/b/c */
	public static String getXpath(Element element)
	{
		String xpath = "";
		// The loop stops at the Document node, which isn't an Element. Example: c in
		// <a><b><c/></b></a> gives /a/b/c; no positions are kept, so same-named siblings share one
		// path.
		for (Node node = element; node instanceof Element; node = node.getParentNode())
		{
			xpath = "/" + node.getNodeName() + xpath;
		}
		return xpath;
	}

	/** Appends the element under the parent path of the xpath in its owner document, making missing elements. */
	public static void insertElementAtXpath(Element element, String xpath)
	{
		Document xmlDoc = element.getOwnerDocument();
		// substring(1) drops the leading "/", so "/a/b/c" gives [a, b, c]; the last name belongs
		// to the element itself and isn't walked.
		String[] names = xpath.substring(1).split("/");
		Node parent = xmlDoc;
		for (int i = 0; i < names.length - 1; i++)
		{
			Node child = null;
			// Only the first child element with a matching name is taken.
			for (Node node = parent.getFirstChild(); node != null && child == null; node = node.getNextSibling())
			{
				if (node instanceof Element && node.getNodeName().equals(names[i]))
				{
					child = node;
				}
			}
			// Under the document node a new element becomes a root, and the DOM refuses a second
			// root, so the first name should match the existing root element.
			parent = child != null ? child : parent.appendChild(xmlDoc.createElement(names[i]));
		}
		parent.appendChild(element);
	}

	private static void dropWhitespaceText(Node node)
	{
		Node child = node.getFirstChild();
		while (child != null)
		{
			// next is read before any removal, because a removed node no longer links to its
			// sibling.
			Node next = child.getNextSibling();
			// Only text nodes made purely of whitespace go; every other node is kept and its
			// children are searched in turn.
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty())
			{
				node.removeChild(child);
			}
			else
			{
				dropWhitespaceText(child);
			}
			child = next;
		}
	}

	private static NodeList asNodeList(final List<Node> nodes)
	{
		return new NodeList()
		{
			public Node item(int index)
			{
				// An index past the end returns null, as NodeList specifies, instead of throwing.
				return index < nodes.size() ? nodes.get(index) : null;
			}

			public int getLength()
			{
				return nodes.size();
			}
		};
	}
}
