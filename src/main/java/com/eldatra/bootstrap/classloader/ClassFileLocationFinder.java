/*
 * Turns component names into the jar files that hold their classes, and into a ";"-joined class
 * path. getClassFileLocations looks up each name's single existing version in the Workspace. It
 * gathers that version, if asked, along with its dependencies into one ordered set, so each
 * versioned component appears once. It then maps each component to its supplied jars and to jar
 * paths under its development folder, chosen by the requested location types.
 * getComponentPathAsFileList splits a ";"-joined name list, asks for supplied and generated jars,
 * and convertFileListToClassPath joins such a list back into one string.
 */
package com.eldatra.bootstrap.classloader;

import com.eldatra.bootstrap.components.ClassLocationTypeEnum;
import com.eldatra.bootstrap.components.ComponentTypeGroupEnum;
import com.eldatra.bootstrap.components.ProcessRequiredForEnum;
import com.eldatra.bootstrap.components.VersionedComponent;
import com.eldatra.bootstrap.components.Workspace;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the jars that hold the classes of components and of what they depend on. Files are listed whether
 * they exist yet or not.
 */
public class ClassFileLocationFinder
{
	/**
	 * The same separator splits component paths and joins class path entries, so both text forms
	 * use ";".
	 */
	private static final String PATH_SEPARATOR = ";";

	private ClassFileLocationFinder()
	{
	}

	public static List<File> getClassFileLocations(List<String> componentNames, Workspace workspace, EnumSet<ClassLocationTypeEnum> classLocationTypes, ComponentTypeGroupEnum componentTypeGroup, boolean includeSpecifiedComponentInList, EnumSet<ProcessRequiredForEnum> processesRequiredFor)
	{
		// A LinkedHashSet drops a component reached from two names, or named and also depended on,
		// while keeping first-found order so the class path order is stable.
		Set<VersionedComponent> versionedComponents = new LinkedHashSet<VersionedComponent>();
		for (String componentName : componentNames)
		{
			// A name with several existing versions throws from here; null means no info.xml under
			// development/ holds that name.
			VersionedComponent versionedComponent = workspace.getOnlySingleExistingVersionedComponent(componentName);
			if (versionedComponent == null)
			{
				throw new RuntimeException("Component not found in workspace: '" + componentName + "'.");
			}
			if (includeSpecifiedComponentInList)
			{
				versionedComponents.add(versionedComponent);
			}
			// Dependencies are followed recursively and are added even when the named component
			// itself is left out, filtered by process and type group.
			versionedComponents.addAll(versionedComponent.getDependentVersionedComponents(true, processesRequiredFor, componentTypeGroup));
		}

		List<File> files = new ArrayList<File>();
		for (VersionedComponent versionedComponent : versionedComponents)
		{
			String name = versionedComponent.getComponentName();
			File folder = versionedComponent.getDevelopmentFolder();
			// Third-party components contribute only supplied jars; the built jar paths below are
			// only for product and internal components.
			boolean isNotThirdParty = versionedComponent.getType().isNotThirdParty();
			if (classLocationTypes.contains(ClassLocationTypeEnum.suppliedjar))
			{
				// These paths were resolved against the development folder when the info.xml was
				// read.
				files.addAll(versionedComponent.getSuppliedJarLocations());
			}
			if (isNotThirdParty && classLocationTypes.contains(ClassLocationTypeEnum.generatedjar))
			{
				// Example: component "core" in folder dev/core gives dev/core/target/core.jar,
				// whether or not it has been built.
				files.add(new File(folder, "target/" + name + ".jar"));
			}
			if (isNotThirdParty && classLocationTypes.contains(ClassLocationTypeEnum.testgeneratedjar))
			{
				// Test jars sit one level deeper, under test/target, with a "-test" suffix.
				files.add(new File(folder, "test/target/" + name + "-test.jar"));
			}
			if (isNotThirdParty && classLocationTypes.contains(ClassLocationTypeEnum.weavedjar))
			{
				files.add(new File(folder, "target/" + name + "-weaved.jar"));
			}
			if (isNotThirdParty && classLocationTypes.contains(ClassLocationTypeEnum.aspectsjar))
			{
				files.add(new File(folder, "target/" + name + "-aspects.jar"));
			}
		}
		return files;
	}

	/** @return the files' absolute paths joined with ";" */
	public static String convertFileListToClassPath(List<File> files)
	{
		StringBuilder classPath = new StringBuilder();
		for (File file : files)
		{
			// The separator goes only between entries, so an empty list gives "" and a single file
			// gives just its path.
			if (classPath.length() > 0)
			{
				classPath.append(PATH_SEPARATOR);
			}
			classPath.append(file.getAbsolutePath());
		}
		return classPath.toString();
	}

	/**
	 * @param componentPath  component names joined with ";"
	 * @return the supplied and generated jars of those components and of their dependencies
	 */
	public static List<File> getComponentPathAsFileList(String componentPath, Workspace workspace, boolean includeSpecifiedComponentInList, EnumSet<ProcessRequiredForEnum> processesRequiredFor)
	{
		// Example: "a;b" becomes the names [a, b]; third-party dependencies are kept by the type
		// group but add only their supplied jars.
		return getClassFileLocations(Arrays.asList(componentPath.split(PATH_SEPARATOR)), workspace, EnumSet.of(ClassLocationTypeEnum.suppliedjar, ClassLocationTypeEnum.generatedjar), ComponentTypeGroupEnum.fetchandthirdparty, includeSpecifiedComponentInList, processesRequiredFor);
	}
}
