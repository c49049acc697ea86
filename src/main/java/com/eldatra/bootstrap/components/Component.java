package com.eldatra.bootstrap.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A component of the workspace, with every version of it that an info.xml holds or a dependency names.
 */
public class Component
{
	private String m_name;
	private Map<String, VersionedComponent> m_versionedComponents = new TreeMap<String, VersionedComponent>();

	Component(String name)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	/** @return the type of the existing versions, or null when no version exists */
	public ComponentTypeEnum getComponentType()
	{
		List<VersionedComponent> existing = getVersionedComponentsExistingOnly();
		return existing.isEmpty() ? null : existing.get(0).getType();
	}

	public Collection<VersionedComponent> getVersionedComponents()
	{
		return m_versionedComponents.values();
	}

	public List<VersionedComponent> getVersionedComponentsExistingOnly()
	{
		List<VersionedComponent> existing = new ArrayList<VersionedComponent>();
		for (VersionedComponent versionedComponent : m_versionedComponents.values())
		{
			if (versionedComponent.getDevelopmentInfoXmlFile() != null)
			{
				existing.add(versionedComponent);
			}
		}
		return existing;
	}

	/**
	 * @return the one existing version, or null when none exists
	 * @throws RuntimeException when several versions exist
	 */
	public VersionedComponent getOnlySingleExistingVersionedComponent()
	{
		List<VersionedComponent> existing = getVersionedComponentsExistingOnly();
		if (existing.size() > 1)
		{
			List<String> versionStrings = new ArrayList<String>();
			for (VersionedComponent versionedComponent : existing)
			{
				versionStrings.add(versionedComponent.getVersion().getVersionString());
			}
			throw new RuntimeException("Component '" + m_name + "' exists in more than one version in the workspace: " + versionStrings + ".");
		}
		return existing.isEmpty() ? null : existing.get(0);
	}

	VersionedComponent getOrAddVersionedComponent(String versionString)
	{
		VersionedComponent versionedComponent = m_versionedComponents.get(versionString);
		if (versionedComponent == null)
		{
			versionedComponent = new VersionedComponent(this, Version.getVersion(versionString));
			m_versionedComponents.put(versionString, versionedComponent);
		}
		return versionedComponent;
	}
}
