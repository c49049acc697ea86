/*
 * Values of a LaunchFile's launchType attribute, parsed with valueOf.
 */
package com.eldatra.bootstrap.components;

public enum LaunchTypeEnum
{
	application,
	webserver,
	edit,
	browserurl,
	anttask,
	batfile,
	other;
}
