/*
 * Reads a workspace tree into memory, maps component names to their versions, and builds paths
 * into its runtime folder. Construction walks development/ recursively; a folder holding an
 * info.xml is a component folder, and its component element is read into the VersionedComponent
 * for its name and version. Dependencies create placeholder versions through
 * getOrAddVersionedComponent. Runtime paths are only computed, never created, under runtime/shared
 * and runtime/products/<product>.
 */
package com.eldatra.bootstrap.components;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * The workspace on disk: the components under development/, each folder holding an info.xml, and the
 * runtime folders under runtime/ that files are deployed to.
 */
public class Workspace
{
	static final String INFO_XML_FILE_NAME = "info.xml";
	private static final String DEVELOPMENT_ENVIRONMENT_COMPONENT_NAME = "developmentenvironment";

	private File m_runtimeFolder;
	/**
	 * Holds components read from info.xml files as well as those only named by dependencies, keyed
	 * and sorted by name.
	 */
	private Map<String, Component> m_components = new TreeMap<String, Component>();

	private Workspace(File workspaceHome)
	{
		m_runtimeFolder = new File(workspaceHome, "runtime");
		// Reading happens in the constructor, so a Workspace is a snapshot of the disk at the
		// moment it is built.
		readDevelopmentFolder(new File(workspaceHome, "development"));
	}

	/** Reads the workspace afresh: tasks in one build rewrite info.xml files between calls. */
	public static Workspace getWorkspace(String workspaceHome)
	{
		return new Workspace(new File(workspaceHome));
	}

	/** @return the sorted names of the components that have an info.xml under development/ */
	public List<String> getDevelopmentExistingVersionedComponentNames()
	{
		List<String> names = new ArrayList<String>();
		for (Component component : m_components.values())
		{
			// Components known only through a dependency have no existing version and are left
			// out.
			if (!component.getVersionedComponentsExistingOnly().isEmpty())
			{
				names.add(component.getName());
			}
		}
		return names;
	}

	/** @return the component of a name that an info.xml or a dependency holds, or null */
	public Component getComponent(String name)
	{
		return m_components.get(name);
	}

	/** @return the one existing version of the component, or null when none exists */
	public VersionedComponent getOnlySingleExistingVersionedComponent(String name)
	{
		Component component = m_components.get(name);
		// Throws when the component exists in more than one version.
		return component == null ? null : component.getOnlySingleExistingVersionedComponent();
	}

	/** @return that version, existing or only named by a dependency, or null if unknown */
	public VersionedComponent getVersionedComponent(String name, String versionString)
	{
		Component component = m_components.get(name);
		if (component != null)
		{
			for (VersionedComponent versionedComponent : component.getVersionedComponents())
			{
				// Versions are matched by exact string, the same key Component stores them under.
				if (versionedComponent.getVersion().getVersionString().equals(versionString))
				{
					return versionedComponent;
				}
			}
		}
		return null;
	}

	public String getDevelopmentEnvironmentComponentName()
	{
		return DEVELOPMENT_ENVIRONMENT_COMPONENT_NAME;
	}

	public File getRuntimeSharedFile(String relativePath)
	{
		return new File(getRuntimeSharedFolder(), relativePath);
	}

	public File getRuntimeSharedBinFile(String name)
	{
		return new File(getRuntimeSharedFolder(), "bin/" + name);
	}

	public File getRuntimeSharedConfigFolder()
	{
		return new File(getRuntimeSharedFolder(), "config");
	}

	public File getRuntimeSharedLibuserFolder()
	{
		return new File(getRuntimeSharedFolder(), "libuser");
	}

	public boolean fileIsInRuntimeSharedLibuserFolder(File file)
	{
		return isInFolder(file, getRuntimeSharedLibuserFolder());
	}

	public File getRuntimeSharedInfoXmlFile(ComponentTypeEnum type, String runtimeInfoXmlName)
	{
		// Example: type internal and name "core-1.0.xml" give
		// runtime/shared/info/internal/core-1.0.xml.
		return new File(getRuntimeSharedFolder(), "info/" + type + "/" + runtimeInfoXmlName);
	}

	public File getRuntimeProductsFile(String product, String relativePath)
	{
		return new File(getRuntimeProductFolder(product), relativePath);
	}

	public File getRuntimeProductsBinFile(String product, String name)
	{
		return new File(getRuntimeProductFolder(product), "bin/" + name);
	}

	public File getRuntimeProductsConfigFolder(String product)
	{
		return new File(getRuntimeProductFolder(product), "config");
	}

	public File getRuntimeProductsLibuserFolder(String product)
	{
		return new File(getRuntimeProductFolder(product), "libuser");
	}

	public boolean fileIsInRuntimeProductLibuserFolder(File file, String product)
	{
		return isInFolder(file, getRuntimeProductsLibuserFolder(product));
	}

	VersionedComponent getOrAddVersionedComponent(String name, String versionString)
	{
		Component component = m_components.get(name);
		// Creating entries on first sight lets a dependency name a component before its info.xml
		// is read, or when it has none.
		if (component == null)
		{
			component = new Component(name);
			m_components.put(name, component);
		}
		return component.getOrAddVersionedComponent(versionString);
	}

	private void readDevelopmentFolder(File folder)
	{
		File infoXmlFile = new File(folder, INFO_XML_FILE_NAME);
		// Subfolders of a component folder are not searched.
		if (infoXmlFile.isFile())
		{
			Element componentElement = Utils.parseXmlFile(infoXmlFile).getDocumentElement();
			// If a dependency already named this name and version, the same instance is filled in,
			// so earlier dependency links point at it.
			getOrAddVersionedComponent(componentElement.getAttribute("name"), componentElement.getAttribute("version")).read(this, folder, componentElement);
			return;
		}
		// listFiles returns null for a missing or unreadable folder, so a workspace without
		// development/ reads as empty.
		File[] children = folder.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (child.isDirectory())
				{
					readDevelopmentFolder(child);
				}
			}
		}
	}

	private File getRuntimeSharedFolder()
	{
		return new File(m_runtimeFolder, "shared");
	}

	private File getRuntimeProductFolder(String product)
	{
		return new File(m_runtimeFolder, "products/" + product);
	}

	private static boolean isInFolder(File file, File folder)
	{
		try
		{
			// Canonical paths resolve ".." and links before comparing. The trailing separator
			// keeps "libuser2" from counting as inside "libuser", and the folder does not count as
			// inside itself.
			return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
}
