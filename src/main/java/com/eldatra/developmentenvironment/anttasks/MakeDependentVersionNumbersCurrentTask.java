package com.eldatra.developmentenvironment.anttasks;

import com.eldatra.bootstrap.components.Component;
import com.eldatra.bootstrap.components.ComponentTypeEnum;
import com.eldatra.bootstrap.components.VersionedComponent;
import com.eldatra.bootstrap.components.Workspace;
import com.eldatra.developmentenvironment.util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Modifies info.xml dependency version numbers to match the current versions of dependent components.
 * 
 */
public class MakeDependentVersionNumbersCurrentTask extends Task
{

	/**
	 * Ant fills these fields from the workspaceHome, components and recursive attributes.
	 */
	private String m_workspaceHome;
	private List<String> m_componentNames;
	/**
	 * Defaults to false, so without the attribute only the named components' info.xml files are
	 * changed.
	 */
	private boolean m_recursive;


	/**
	 * Sets the list of component names.
	 * 
	 * @param names  the list of components separated by a semicolon
	 * 
	 */
	public void setComponents(String names)
	{
		String[] componentNameArray = names.split(";");
		if (componentNameArray.length < 1)
			throw new RuntimeException("Components argument must contain at least one component: '" + names + "'.");
		m_componentNames = Arrays.asList(componentNameArray);
		return;
	}


	/**
	 * Sets the workspace home.
	 * 
	 * @param workspaceHome  the workspace home directory
	 * 
	 */
	public void setWorkspaceHome(String workspaceHome)
	{
		m_workspaceHome = workspaceHome;
		return;
	}


	/**
	 * Sets the recursion flag.
	 * 
	 * @param recursive  true if we should recursively fix the dependent Fetch components as well, or false if we should only fix/update components specified in the "components" property
	 * 
	 */
	public void setRecursive(boolean recursive)
	{
		m_recursive = recursive;
		return;
	}


	/**
	 * Executes the task.
	 * 
	 * @throws BuildException  if an error occurs
	 * 
	 */
	@Override
	public void execute()
		throws BuildException
	{

		// Names processed at any level go in here, so each component is handled once even if
		// dependencies form a cycle.
		Set<String> alreadyProcessed = new HashSet<String>();

		// put the top level parent components into the initial work set
		Set<String> componentNames = new HashSet<String>();
		// Copying into a HashSet drops duplicate names. Throws NullPointerException if the
		// components attribute was never set.
		componentNames.addAll(m_componentNames);

		// create a map of updated info.xml docs indexed by component name
		Map<String, Document> componentNameToModifiedXmlMap = new HashMap<String, Document>();

		// while there are more new/modified child components to process ...
		while (!componentNames.isEmpty())
		{

			// create new work set for next level of components
			Set<String> newDependentComponents = new HashSet<String>();

			// process each component
			for (String componentName : componentNames)
			{
				// A component is marked before it is processed, so the removeAll below also drops
				// a component that lists itself as a dependency.
				alreadyProcessed.add(componentName);
				makeDependentVersionNumbersCurrent(componentName, componentNameToModifiedXmlMap, newDependentComponents);
			}

			// Non-recursive runs discard the discovered dependents, so the loop ends after the
			// first level. Recursive runs keep only names not yet processed, which guarantees the
			// work set eventually empties.
			if (!m_recursive)
				newDependentComponents.clear();
			else
				// only process new components once
				newDependentComponents.removeAll(alreadyProcessed);

			// update next iteration list of components to process
			componentNames = newDependentComponents;

		}

		// update modified files
		for (Map.Entry<String, Document> entry : componentNameToModifiedXmlMap.entrySet())
		{
			String componentName = entry.getKey();
			Document xmlDoc = entry.getValue();
			// Files are written only after every level is done, so an exception while reading or
			// resolving any component leaves all info.xml files unwritten.
			com.eldatra.developmentenvironment.util.Utils.serializeInfoXmlDocToFile(xmlDoc, componentName, m_workspaceHome);
		}

		return;

	}


	/**
	 * Examines info.xml dependency versions for the specified component, possibly modifying them to match the version numbers of the current versions of the dependent components.
	 * 
	 * @param componentName               a component name
	 * @param componentNameToModifiedXmlMap  map into which this method places updated info.xml file contents for the specified component
	 * @param newDependentComponents  set of new dependent components for further processing, which this method adds to
	 * 
	 */
	private void makeDependentVersionNumbersCurrent(String componentName, Map<String, Document> componentNameToModifiedXmlMap, Set<String> newDependentComponents)
	{

		// The workspace is looked up again on every call.
		Workspace workspace = Workspace.getWorkspace(m_workspaceHome);

		// set modified flag to false
		boolean infoXmlModified = false;

		// read the component's info.xml
		Document xmlDoc = com.eldatra.developmentenvironment.util.Utils.getInfoXmlFileAsXmlDoc(componentName, m_workspaceHome);

		// if there is an info.xml file ...
		if (xmlDoc != null)
		{

			// select all dependency elements in the info.xml
			String xpath = "/Component/Dependencies/Dependency";
			// With no info.xml, xmlDoc is null, so nothing is modified and no dependents are
			// queued. A dependency is queued for the next level only if it is non-third-party and
			// has a single existing versioned component, whether or not its version changed. A
			// missing version attribute reads as an empty string, so it counts as different and is
			// overwritten.
			NodeList nodeList = com.eldatra.bootstrap.components.Utils.selectNodeList(xmlDoc, xpath);

			// for each dependency ...
			for (int i = 0; i < nodeList.getLength(); i++)
			{

				// get the dependent element
				Element dependencyElement = (Element) nodeList.item(i);

				// get the dependent component's name
				String dependentComponentName = dependencyElement.getAttribute("name");

				// get the version number of the dependent component recorded in this component's info.xml
				String oldDependentVersionString = dependencyElement.getAttribute("version");

				// get the dependent component
				Component component = workspace.getComponent(dependentComponentName);

				// get the dependent component's type
				ComponentTypeEnum componentType = component.getComponentType();

				// if there is a dependency to a fetch component ...
				if (componentType != null && componentType.isNotThirdParty())
				{

					// get the single existing versioned component
					VersionedComponent versionedComponent = component.getOnlySingleExistingVersionedComponent();

					// if there is a versioned component ...
					if (versionedComponent != null)
					{

						// add the dependent component to the work list
						newDependentComponents.add(dependentComponentName);

						// get dependent component's version string
						String currentDependentVersionString = versionedComponent.getVersion().getVersionString();

						// if the dependent version in the parent info.xml isn't the same as the current dependent version ...
						if (!oldDependentVersionString.equals(currentDependentVersionString))
						{

							// set the modified flag
							infoXmlModified = true;

							// update the dependent version in the info.xml document in memory
							dependencyElement.setAttribute("version", currentDependentVersionString);

							// log a message describing the change
							String msg = "Component '" + componentName + "': Incrementing dependent version of '" + dependentComponentName + "' from '" + oldDependentVersionString + "' to '" + currentDependentVersionString + "'.";
							// Logged at info level, once per changed dependency.
							log(msg, Project.MSG_INFO);

						}

					}

				}

			}

			// if info.xml document was modified ...
			if (infoXmlModified)
			{
				// add document to modified map
				componentNameToModifiedXmlMap.put(componentName, xmlDoc);
			}

		}

		return;

	}


}
