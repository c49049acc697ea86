package com.eldatra.bootstrap.components;

/**
 * Where files are deployed in the runtime folder: runtime/shared, runtime/products/&lt;product&gt; or both.
 */
public enum RuntimeLocationTypeEnum
{
	shared,
	product,
	sharedandproduct;

	public boolean includesShared()
	{
		return this == shared || this == sharedandproduct;
	}

	public boolean includesProduct()
	{
		return this == product || this == sharedandproduct;
	}
}
