package com.eldatra.bootstrap.components;

import java.util.EnumSet;

/**
 * A Dependency element of an info.xml: the versioned component depended on, and the processes it is required for.
 */
public class Dependency
{
	private VersionedComponent m_dependentOn;
	private EnumSet<ProcessRequiredForEnum> m_requiredFor;

	Dependency(VersionedComponent dependentOn, EnumSet<ProcessRequiredForEnum> requiredFor)
	{
		m_dependentOn = dependentOn;
		m_requiredFor = requiredFor;
	}

	public VersionedComponent getDependentOn()
	{
		return m_dependentOn;
	}

	boolean isRequiredForAnyOf(EnumSet<ProcessRequiredForEnum> processes)
	{
		for (ProcessRequiredForEnum process : processes)
		{
			if (m_requiredFor.contains(process))
			{
				return true;
			}
		}
		return false;
	}
}
