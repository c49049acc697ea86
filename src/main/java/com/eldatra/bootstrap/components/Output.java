package com.eldatra.bootstrap.components;

import org.w3c.dom.Element;

/**
 * An Output element of an info.xml: files of the component that are deployed into the runtime folder.
 */
public class Output
{
	private Element m_element;

	Output(Element element)
	{
		m_element = element;
	}

	public String getFileSpec()
	{
		return m_element.getAttribute("fileSpec");
	}

	public RuntimeLocationTypeEnum getLocationType()
	{
		return RuntimeLocationTypeEnum.valueOf(getAttribute("locationType", RuntimeLocationTypeEnum.shared.name()));
	}

	public RedistributionPolicyEnum getRedistributionPolicy()
	{
		return RedistributionPolicyEnum.valueOf(getAttribute("redistributionPolicy", RedistributionPolicyEnum.allowed.name()));
	}

	public DuplicateFileStrategyEnum getDuplicateFileStrategy()
	{
		return DuplicateFileStrategyEnum.valueOf(getAttribute("duplicateFileStrategy", DuplicateFileStrategyEnum.overwrite.name()));
	}

	public FileTypeEnum getFileType()
	{
		return FileTypeEnum.valueOf(getAttribute("fileType", FileTypeEnum.other.name()));
	}

	/** @return the glob the deployed path is mapped from, or null when the output's path is kept */
	public String getFileSubstPattern()
	{
		return getAttribute("fileSubstPattern", null);
	}

	public String getFileSubstWith()
	{
		return m_element.getAttribute("fileSubstWith");
	}

	@Override
	public String toString()
	{
		return getFileSpec();
	}

	private String getAttribute(String name, String defaultValue)
	{
		return m_element.hasAttribute(name) ? m_element.getAttribute(name) : defaultValue;
	}
}
