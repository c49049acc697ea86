package com.eldatra.bootstrap.components;

/**
 * Groups of component types: "fetch" components are those that are not third party.
 */
public enum ComponentTypeGroupEnum
{
	fetchonly,
	thirdpartyonly,
	fetchandthirdparty;
}
