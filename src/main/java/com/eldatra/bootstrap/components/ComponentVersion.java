/*
 * Pairs a component name with a Version and converts to and from the "name-version" text form.
 */
package com.eldatra.bootstrap.components;

/**
 * A component name with a version, written "name-version".
 */
public class ComponentVersion
{
	private String m_componentName;
	private Version m_version;

	private ComponentVersion(String componentName, Version version)
	{
		m_componentName = componentName;
		m_version = version;
	}

	/** Parses "name-version" at the last '-'. */
	public static ComponentVersion getComponentVersion(String componentVersionString)
	{
		// Splitting at the last dash lets names contain dashes. Example: "my-lib-1.2" has its last
		// dash at index 6, giving name "my-lib" and version "1.2".
		int lastDash = componentVersionString.lastIndexOf('-');
		if (lastDash == -1)
		{
			throw new RuntimeException("Component version must be written as 'name-version': '" + componentVersionString + "'.");
		}
		// A trailing dash gives an empty version string, and a leading dash gives an empty name.
		return new ComponentVersion(componentVersionString.substring(0, lastDash), Version.getVersion(componentVersionString.substring(lastDash + 1)));
	}

	public static ComponentVersion getComponentVersion(String componentName, Version version)
	{
		return new ComponentVersion(componentName, version);
	}

	public String getComponentName()
	{
		return m_componentName;
	}

	public Version getVersion()
	{
		return m_version;
	}

	public String getComponentVersionString()
	{
		return m_componentName + "-" + m_version.getVersionString();
	}
}
