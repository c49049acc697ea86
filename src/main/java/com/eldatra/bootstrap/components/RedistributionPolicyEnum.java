/*
 * Values of an Output's redistributionPolicy attribute; absent means allowed.
 */
package com.eldatra.bootstrap.components;

public enum RedistributionPolicyEnum
{
	allowed,
	notallowed;
}
