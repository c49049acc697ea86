/*
 * Resolves a component's local development folder, and reads a component's version from the
 * info.xml file at the root of its svn URL. getSvnComponentInfoXmlVersion chains the URL builder,
 * the svn fetch and the XML parse. IO and decoding failures surface as RuntimeException.
 */
package com.eldatra.developmentenvironment.util;

import com.eldatra.bootstrap.components.Version;
import com.eldatra.bootstrap.components.VersionedComponent;

import java.io.IOException;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
   Fetch-specific svn utilities
 */
public class FetchSvnUtils {

	/**
	 * Holds only static helpers, so no instances are made.
	 */
	private FetchSvnUtils() { }

	public static String getHomeFolder(VersionedComponent versionedComponent) {
		try {
			return(versionedComponent.getDevelopmentFolder().getCanonicalPath());
		} catch(IOException e) {
			throw(new RuntimeException(e));
		}
	}

	/**
	 * Returns null when the fetched text is null or when the Component element has no version
	 * attribute.
	 */
	public static Version getSvnComponentInfoXmlVersion(String svnComponentUrl) {
		final String svnComponentInfoXmlUrl = getSvnComponentInfoXmlUrl(svnComponentUrl);
		final String infoXmlString = getFileContentsFromSvnRepository(svnComponentInfoXmlUrl);
		Version infoXmlVersion = null;

		if(infoXmlString != null) {
			infoXmlVersion = getVersionFromInfoXml(infoXmlString);
		}
		return(infoXmlVersion);
	}

	public static Version getVersionFromInfoXml(String infoXmlString) {
		final String xpath = "/Component";
		final NodeList nodeList = selectNodeListFromXmlString(infoXmlString, xpath);
		// Expects the document to have a Component root element.
		final Element componentElement = (Element)nodeList.item(0);
		// DOM getAttribute returns an empty string for a missing attribute, so the check below
		// tests for empty rather than null.
		final String versionString = componentElement.getAttribute("version");
		Version version = null;

		if(!versionString.equals("")) {
			version = Version.getVersion(versionString);
		}
		return(version);
	}

	public static String getSvnComponentInfoXmlUrl(String svnComponentUrl) {
		String infoXmlUrl = svnComponentUrl;
		// Adding the slash only when it is absent gives "repo/comp" and "repo/comp/" the same
		// result, "repo/comp/info.xml".
		if(!infoXmlUrl.endsWith("/")) {
			infoXmlUrl += "/";
		}
		infoXmlUrl += "info.xml";
		return(infoXmlUrl);
	}

	public static NodeList selectNodeListFromXmlString(String xmlString, String xpath) {
		final Document xmlDoc = com.eldatra.bootstrap.components.Utils.parseXmlFile(new InputSource(new StringReader(xmlString)), true);
		return(com.eldatra.bootstrap.components.Utils.selectNodeList(xmlDoc, xpath));
	}

	public static boolean doesSvnUrlExist(String svnComponentUrl) {
		return(SvnUtils.doesUrlExist(svnComponentUrl,""));
	}

	public static String getFileContentsFromSvnRepository(String svnComponentUrl) {
		final byte[] fileContents = SvnUtils.getFileContents(svnComponentUrl, "");
		try {
			// Decodes the bytes as UTF-8; any failure, including a null byte array, is rethrown as
			// an unchecked exception.
			return(new String(fileContents, "UTF-8"));
		} catch(Exception e) {
			throw(new RuntimeException(e));
		}
	}

}
