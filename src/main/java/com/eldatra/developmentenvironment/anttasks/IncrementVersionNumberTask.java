/*
 * Ant task that rewrites the version attribute of a component's info.xml in a workspace. It loads
 * the file and requires exactly one version attribute on the root Component element. It replaces
 * that attribute with a branched or an incremented version string, logs the change and writes the
 * document back to the same file. When no document is returned for the component, nothing is
 * changed or logged.
 */
package com.eldatra.developmentenvironment.anttasks;

import com.eldatra.developmentenvironment.util.Utils;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class IncrementVersionNumberTask extends Task
{
	private String	m_workspaceHome;
	private String	m_componentName;
	/**
	 * Chooses Utils.getBranchedVersionString over Utils.getIncrementedVersionString; the default
	 * is to increment.
	 */
	private boolean m_createBranch = false;
	public void setComponent(String componentName)
	{
		m_componentName = componentName;
	}
	public void setWorkspaceHome(String workspaceHome)
	{
		m_workspaceHome = workspaceHome;
	}
	public void setCreateBranch(boolean createBranch)
	{
	    m_createBranch = createBranch;
	}
	@Override
	public void execute() throws BuildException
	{
		Document xmlDoc = Utils.getInfoXmlFileAsXmlDoc(m_componentName, m_workspaceHome);
		if (xmlDoc != null)
		{
			String xpath = "/Component/@version";
			NodeList nodeList = com.eldatra.bootstrap.components.Utils.selectNodeList(xmlDoc, xpath);
			// Both zero matches and more than one match fail, so a file lacking a root version
			// attribute is never skipped silently.
			if (nodeList.getLength() != 1)
			{
				File infoXmlFile = Utils.getInfoXmlFile(m_componentName, m_workspaceHome);
				throw new RuntimeException("Can not increment version number because a single version attribute was not found in info.xml: \'" +
								infoXmlFile.getAbsolutePath() + "\'.");
			}
			Attr versionAttribute = (Attr)nodeList.item(0);
			String oldVersionString = versionAttribute.getNodeValue();
			String newVersionString;
			if (m_createBranch)
			{
			    newVersionString = Utils.getBranchedVersionString(oldVersionString);
			}
			else
			{
			    newVersionString = Utils.getIncrementedVersionString(oldVersionString);
			}
			versionAttribute.setNodeValue(newVersionString);
	        String msg = "Component \'" + m_componentName + "\': Incrementing version from \'" + oldVersionString + "\' to \'" + newVersionString + "\'.";
			log(msg, Project.MSG_INFO);
			Utils.serializeInfoXmlDocToFile(xmlDoc, m_componentName, m_workspaceHome);
		}
	}
}
