package com.eldatra.bootstrap.components;

import org.w3c.dom.Element;

/**
 * A LaunchFile element of an info.xml: a .bat file deployed into a runtime bin folder. Each getter reads
 * the attribute of the same name; an absent text attribute reads as "".
 */
public class LaunchFile
{
	private Element m_element;

	LaunchFile(Element element)
	{
		m_element = element;
	}

	/** @return the launch file's name, or null when the default name is used */
	public String getName()
	{
		return m_element.hasAttribute("name") ? m_element.getAttribute("name") : null;
	}

	public LaunchTypeEnum getLaunchType()
	{
		return LaunchTypeEnum.valueOf(m_element.getAttribute("launchType"));
	}

	public RuntimeLocationTypeEnum getRuntimeLocationType()
	{
		String runtimeLocationType = m_element.getAttribute("runtimeLocationType");
		return runtimeLocationType.isEmpty() ? RuntimeLocationTypeEnum.shared : RuntimeLocationTypeEnum.valueOf(runtimeLocationType);
	}

	public boolean isNtService()
	{
		return Boolean.parseBoolean(m_element.getAttribute("ntService"));
	}

	public String getJavaStartClass()
	{
		return m_element.getAttribute("javaStartClass");
	}

	public String getJavaStartClassArgs()
	{
		return m_element.getAttribute("javaStartClassArgs");
	}

	public String getNtServiceConfigFile()
	{
		return m_element.getAttribute("ntServiceConfigFile");
	}

	public String getTomcatServerXmlFile()
	{
		return m_element.getAttribute("tomcatServerXmlFile");
	}

	public String getEditType()
	{
		return m_element.getAttribute("editType");
	}

	public String getEditFileName()
	{
		return m_element.getAttribute("editFileName");
	}

	public String getUrlString()
	{
		return m_element.getAttribute("urlString");
	}

	public String getAntXmlFileName()
	{
		return m_element.getAttribute("antXmlFileName");
	}

	public String getAntTask()
	{
		return m_element.getAttribute("antTask");
	}

	public String getBatFileName()
	{
		return m_element.getAttribute("batFileName");
	}

	public String getBatFileArgs()
	{
		return m_element.getAttribute("batFileArgs");
	}
}
