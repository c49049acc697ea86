package com.eldatra.bootstrap.components;

/**
 * A product component's code, from the productCode attribute of its info.xml.
 */
public class ProductCode
{
	private String m_productCodeString;

	ProductCode(String productCodeString)
	{
		m_productCodeString = productCodeString;
	}

	public String getProductCodeString()
	{
		return m_productCodeString;
	}

	@Override
	public String toString()
	{
		return m_productCodeString;
	}
}
