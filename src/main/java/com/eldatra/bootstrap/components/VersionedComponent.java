package com.eldatra.bootstrap.components;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One version of a component: read from the info.xml in its development folder, or only named by a
 * dependency. A workspace holds one instance for each name and version.
 */
public class VersionedComponent implements Comparable<VersionedComponent>
{
	private Component m_component;
	private Version m_version;
	private File m_developmentFolder;
	private File m_developmentInfoXmlFile;
	private ComponentTypeEnum m_type;
	private ProductCode m_productCode;
	private List<Dependency> m_dependencies;
	private List<File> m_suppliedJarLocations = new ArrayList<File>();
	private List<Output> m_outputs = new ArrayList<Output>();
	private List<LaunchFile> m_launchFiles = new ArrayList<LaunchFile>();

	VersionedComponent(Component component, Version version)
	{
		m_component = component;
		m_version = version;
	}

	/** Reads the rest of the component element of the info.xml in the development folder. */
	void read(Workspace workspace, File developmentFolder, Element componentElement)
	{
		m_developmentFolder = developmentFolder;
		m_developmentInfoXmlFile = new File(developmentFolder, Workspace.INFO_XML_FILE_NAME);
		m_type = ComponentTypeEnum.valueOf(componentElement.getAttribute("type"));
		if (componentElement.hasAttribute("productCode"))
		{
			m_productCode = new ProductCode(componentElement.getAttribute("productCode"));
		}
		m_dependencies = new ArrayList<Dependency>();
		for (Element element : getElements(componentElement, "Dependencies", "Dependency"))
		{
			String requiredFor = element.getAttribute("requiredFor");
			EnumSet<ProcessRequiredForEnum> processes = requiredFor.isEmpty() ? ProcessRequiredForEnum.ALL : EnumSet.of(ProcessRequiredForEnum.valueOf(requiredFor));
			VersionedComponent dependentOn = workspace.getOrAddVersionedComponent(element.getAttribute("name"), element.getAttribute("version"));
			m_dependencies.add(new Dependency(dependentOn, processes));
		}
		for (Element element : getElements(componentElement, "SuppliedJars", "SuppliedJar"))
		{
			m_suppliedJarLocations.add(new File(developmentFolder, element.getAttribute("file")));
		}
		for (Element element : getElements(componentElement, "Outputs", "Output"))
		{
			m_outputs.add(new Output(element));
		}
		for (Element element : getElements(componentElement, "LaunchFiles", "LaunchFile"))
		{
			m_launchFiles.add(new LaunchFile(element));
		}
	}

	public Component getComponent()
	{
		return m_component;
	}

	public String getComponentName()
	{
		return m_component.getName();
	}

	public Version getVersion()
	{
		return m_version;
	}

	public ComponentVersion getComponentVersion()
	{
		return ComponentVersion.getComponentVersion(getComponentName(), m_version);
	}

	/** @return the type from info.xml, or null for a version only named by a dependency */
	public ComponentTypeEnum getType()
	{
		return m_type;
	}

	public File getDevelopmentFolder()
	{
		return m_developmentFolder;
	}

	/** @return the info.xml, or null when it doesn't exist */
	public File getDevelopmentInfoXmlFile()
	{
		return m_developmentInfoXmlFile;
	}

	/** @return the dependencies in info.xml, or null when it doesn't exist */
	public List<Dependency> getDependencies()
	{
		return m_dependencies;
	}

	/**
	 * @param recursive  whether to follow the dependencies of what is depended on as well
	 * @param processes  only dependencies required for one of these processes are followed
	 * @param group      only components of a type in this group are returned; null for all
	 * @return what this component depends on, in the order found
	 */
	public LinkedHashSet<VersionedComponent> getDependentVersionedComponents(boolean recursive, EnumSet<ProcessRequiredForEnum> processes, ComponentTypeGroupEnum group)
	{
		LinkedHashSet<VersionedComponent> found = new LinkedHashSet<VersionedComponent>();
		addDependentVersionedComponents(recursive, processes, found, new HashSet<VersionedComponent>());
		LinkedHashSet<VersionedComponent> result = new LinkedHashSet<VersionedComponent>();
		for (VersionedComponent versionedComponent : found)
		{
			ComponentTypeEnum type = versionedComponent.getType();
			if (group == null || (type != null && (group == ComponentTypeGroupEnum.fetchandthirdparty || (group == ComponentTypeGroupEnum.fetchonly) == type.isNotThirdParty())))
			{
				result.add(versionedComponent);
			}
		}
		return result;
	}

	public List<File> getSuppliedJarLocations()
	{
		return m_suppliedJarLocations;
	}

	/** @return the product code, or null when info.xml has none */
	public ProductCode getProductCode()
	{
		return m_productCode;
	}

	public List<Output> getOutputs()
	{
		return m_outputs;
	}

	public List<LaunchFile> getLaunchFiles()
	{
		return m_launchFiles;
	}

	/** @return the name of this component's info.xml in runtime/shared/info */
	public String getRuntimeInfoXmlName()
	{
		return getComponentVersion().getComponentVersionString() + ".xml";
	}

	/**
	 * @return the versioned components, each after those of them it depends on, ties in name order
	 */
	public static List<VersionedComponent> sortByDependency(Collection<VersionedComponent> versionedComponents)
	{
		TreeSet<VersionedComponent> remaining = new TreeSet<VersionedComponent>(versionedComponents);
		Map<VersionedComponent, Set<VersionedComponent>> dependents = new HashMap<VersionedComponent, Set<VersionedComponent>>();
		for (VersionedComponent versionedComponent : remaining)
		{
			Set<VersionedComponent> dependsOn = versionedComponent.getDependentVersionedComponents(true, ProcessRequiredForEnum.ALL, null);
			dependsOn.remove(versionedComponent);
			dependents.put(versionedComponent, dependsOn);
		}
		List<VersionedComponent> sorted = new ArrayList<VersionedComponent>();
		while (!remaining.isEmpty())
		{
			VersionedComponent next = remaining.first();
			for (VersionedComponent versionedComponent : remaining)
			{
				if (Collections.disjoint(dependents.get(versionedComponent), remaining))
				{
					next = versionedComponent;
					break;
				}
			}
			remaining.remove(next);
			sorted.add(next);
		}
		return sorted;
	}

	@Override
	public int compareTo(VersionedComponent other)
	{
		int compare = getComponentName().compareTo(other.getComponentName());
		return compare != 0 ? compare : m_version.getVersionString().compareTo(other.m_version.getVersionString());
	}

	@Override
	public String toString()
	{
		return getComponentName() + " " + m_version.getVersionString();
	}

	private void addDependentVersionedComponents(boolean recursive, EnumSet<ProcessRequiredForEnum> processes, Set<VersionedComponent> found, Set<VersionedComponent> visited)
	{
		if (m_dependencies == null || !visited.add(this))
		{
			return;
		}
		for (Dependency dependency : m_dependencies)
		{
			if (dependency.isRequiredForAnyOf(processes))
			{
				found.add(dependency.getDependentOn());
				if (recursive)
				{
					dependency.getDependentOn().addDependentVersionedComponents(recursive, processes, found, visited);
				}
			}
		}
	}

	private static List<Element> getElements(Element componentElement, String listName, String elementName)
	{
		List<Element> elements = new ArrayList<Element>();
		NodeList lists = componentElement.getElementsByTagName(listName);
		for (int i = 0; i < lists.getLength(); i++)
		{
			NodeList children = ((Element) lists.item(i)).getElementsByTagName(elementName);
			for (int j = 0; j < children.getLength(); j++)
			{
				elements.add((Element) children.item(j));
			}
		}
		return elements;
	}
}
