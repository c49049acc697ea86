/*
 * Wraps a version string; equality and hash use the exact text, so "1.2" and "1.2.0" are different
 * versions.
 */
package com.eldatra.bootstrap.components;

/**
 * A component version such as "1.2.1".
 */
public class Version
{
	private String m_versionString;

	private Version(String versionString)
	{
		m_versionString = versionString;
	}

	/**
	 * Each call makes a new instance, so compare with equals, not ==.
	 */
	public static Version getVersion(String versionString)
	{
		return new Version(versionString);
	}

	public String getVersionString()
	{
		return m_versionString;
	}

	@Override
	public boolean equals(Object object)
	{
		return object instanceof Version && m_versionString.equals(((Version) object).m_versionString);
	}

	@Override
	public int hashCode()
	{
		return m_versionString.hashCode();
	}

	@Override
	public String toString()
	{
		return m_versionString;
	}
}
