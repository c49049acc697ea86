/*
 * Ant task that loads the workspace at workspaceHome, builds a ComponentGraph rooted at the named
 * component and logs its text form; showNeighbors is passed to toString to choose the rendering.
 */
package com.eldatra.developmentenvironment.anttasks;

import com.eldatra.bootstrap.components.Component;
import com.eldatra.bootstrap.components.Workspace;
import com.eldatra.developmentenvironment.util.ComponentGraph;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class ListDependenciesTask extends Task
{
	private String	m_workspaceHome;
	private String	m_componentName;
	private boolean m_showNeighbors;
	public void setComponent(String componentName)
	{
		m_componentName = componentName;
	}
	public void setWorkspaceHome(String workspaceHome)
	{
		m_workspaceHome = workspaceHome;
	}
	public void setShowNeighbors(boolean showNeighbors)
	{
	    m_showNeighbors = showNeighbors;
	}
	@Override
	public void execute() throws BuildException
	{
	    Workspace workspace = Workspace.getWorkspace(m_workspaceHome);
	    Component component = workspace.getComponent(m_componentName);
	    ComponentGraph componentGraph = new ComponentGraph(workspace, component);
	    
	    // Task.log without a level logs at info level.
	    log(componentGraph.toString(m_showNeighbors));
	}
}
