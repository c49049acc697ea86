package com.eldatra.bootstrap.components;

import java.util.EnumSet;

/**
 * The processes a dependency is required for (the requiredFor attribute of a Dependency).
 */
public enum ProcessRequiredForEnum
{
	COMPILE,
	RUNTIME;

	public static final EnumSet<ProcessRequiredForEnum> ALL = EnumSet.allOf(ProcessRequiredForEnum.class);
}
