/*
 * Reads and writes a component's development info XML inside a workspace and derives version
 * strings for a next release or a new branch. getInfoXmlFile resolves the file through the
 * workspace, and the parse and serialize helpers both go through it, so they act on the same file.
 */
package com.eldatra.developmentenvironment.util;

import com.eldatra.bootstrap.components.VersionedComponent;
import com.eldatra.bootstrap.components.Workspace;

import java.io.File;

import org.w3c.dom.Document;

public class Utils {

  private Utils() {

  }

  public static File getInfoXmlFile(String componentName, String workspaceHome) {
    File infoXmlFile = null;
    Workspace workspace = Workspace.getWorkspace(workspaceHome);
    VersionedComponent versionedComponent = workspace.getOnlySingleExistingVersionedComponent(componentName);
    // A null result from the workspace lookup makes this method return null.
    if (versionedComponent != null)
      infoXmlFile = versionedComponent.getDevelopmentInfoXmlFile();
    return infoXmlFile;
  }


  public static Document getInfoXmlFileAsXmlDoc(String componentName, String workspaceHome) {
    Document xmlDoc = null;
    File infoXmlFile = getInfoXmlFile(componentName, workspaceHome);
    // Null is returned without parsing when no info file was resolved.
    if (infoXmlFile != null) {
      xmlDoc = com.eldatra.bootstrap.components.Utils.parseXmlFile(infoXmlFile, true);
    }
    return xmlDoc;
  }


  public static void serializeInfoXmlDocToFile(Document xmlDoc, String componentName, String workspaceHome) {
    File infoXmlFile = getInfoXmlFile(componentName, workspaceHome);
    com.eldatra.bootstrap.components.Utils.serializeXmlToFile(xmlDoc, "UTF-8", true, infoXmlFile);
  }


  /**
   * Increments the number after the last dot: 1.2.9 becomes 1.2.10 and a dotless 7 becomes 8.
   * Leading zeros are dropped, so 1.09 becomes 1.10, and a non-numeric last segment throws
   * NumberFormatException.
   */
  public static String getIncrementedVersionString(String versionString) {
    int lastDot = versionString.lastIndexOf(".");
    if (lastDot != -1) {
      String basePart = versionString.substring(0, lastDot + 1);
      String lastPart = versionString.substring(lastDot + 1);
      int versionNumber = Integer.parseInt(lastPart);
      versionNumber++;
      versionString = basePart + String.valueOf(versionNumber);
    } else {
      int versionNumber = Integer.parseInt(versionString);
      versionNumber++;
      versionString = String.valueOf(versionNumber);
    }
    return versionString;
  }


  public static String getBranchedVersionString(String versionString) {
    // Adds a new .1 level, so 1.2 branches as 1.2.1, which getIncrementedVersionString then
    // advances to 1.2.2.
    return versionString + "." + "1";
  }


}
