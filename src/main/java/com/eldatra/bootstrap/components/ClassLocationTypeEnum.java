package com.eldatra.bootstrap.components;

/**
 * The kinds of jar a component's classes are found in.
 */
public enum ClassLocationTypeEnum
{
	suppliedjar,
	generatedjar,
	testgeneratedjar,
	weavedjar,
	aspectsjar;
}
