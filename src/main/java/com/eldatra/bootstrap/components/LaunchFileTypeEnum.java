package com.eldatra.bootstrap.components;

/**
 * The launch files (.bat files) a LaunchFile can be deployed as.
 */
public enum LaunchFileTypeEnum
{
	applicationlaunch,
	applicationserviceinstall,
	applicationserviceuninstall,
	applicationservicestart,
	applicationservicestop,
	webserverstart,
	webserverstop,
	webserverserviceinstall,
	webserverserviceuninstall,
	webserverservicestart,
	webserverservicestop,
	edit,
	browserurl,
	anttask,
	batfile,
	other;
}
