package com.eldatra.bootstrap.components;

/**
 * The type of a component, from the type attribute of its info.xml.
 */
public enum ComponentTypeEnum
{
	product,
	internal,
	thirdparty;

	public boolean isNotThirdParty()
	{
		return this != thirdparty;
	}
}
