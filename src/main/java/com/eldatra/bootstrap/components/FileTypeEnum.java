/*
 * File kinds of an Output; properties and xml can be merged.
 */
package com.eldatra.bootstrap.components;

public enum FileTypeEnum
{
	properties,
	xml,
	other;

	public boolean isProperties()
	{
		return this == properties;
	}

	public boolean isXml()
	{
		return this == xml;
	}
}
