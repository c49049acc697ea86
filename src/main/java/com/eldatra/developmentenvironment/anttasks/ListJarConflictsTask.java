package com.eldatra.developmentenvironment.anttasks;

import com.eldatra.bootstrap.classloader.ClassFileLocationFinder;
import com.eldatra.bootstrap.components.ClassLocationTypeEnum;
import com.eldatra.bootstrap.components.ComponentTypeGroupEnum;
import com.eldatra.bootstrap.components.ProcessRequiredForEnum;
import com.eldatra.bootstrap.components.Workspace;
import com.eldatra.developmentenvironment.util.JarConflicts;

import java.io.File;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Displays jar classfile conflicts for components and their dependencies.
 * 
 */
public class ListJarConflictsTask extends Task
{

	/**
	 * Ant fills these fields from the task's workspaceHome, components and useChecksum attributes
	 * through the matching setters.
	 */
	private String m_workspaceHome;
	private List<String> m_componentNames;
	/**
	 * Defaults to false when the attribute is not given, so jars are compared by filename only.
	 */
	private boolean m_useChecksum;


	/**
	 * Constructor.
	 * 
	 */
	public ListJarConflictsTask()
	{
		super();
		return;
	}


	/**
	 * Sets the current workspace home directory.
	 * 
	 * @param workspaceHome  the home directory of a workspace
	 * 
	 */
	public void setWorkspaceHome(String workspaceHome)
	{
		m_workspaceHome = workspaceHome;
		return;
	}


	/**
	 * Sets the list of component names.
	 * 
	 * @param componentNames  the list of components for jar file conflicts analysis separated by a ";"
	 * 
	 */
	public void setComponents(String componentNames)
	{
		// A null argument throws NullPointerException. Trailing empty parts are dropped, so only a
		// value made of separators such as ";;" gives a zero-length array and is rejected.
		String[] componentNameArray = componentNames.split(";");
		if (componentNameArray.length < 1)
			throw new RuntimeException("Components argument must contain at least one component: '" + componentNames + "'.");
		// The list is fixed-size and backed by the array, so it cannot be added to later.
		m_componentNames = Arrays.asList(componentNameArray);
		return;
	}


	/**
	 * Sets the "use checksum" flag.
	 * 
	 * @param useChecksum  true if checksums should be used for comparisons, or false if just filenames should be used
	 * 
	 */
	public void setUseChecksum(boolean useChecksum)
	{
		m_useChecksum = useChecksum;
		return;
	}


	/**
	 * Displays file version conflicts between the jars of the components and their dependencies.
	 * 
	 * @throws BuildException  if an error occurs
	 * 
	 */
	@Override
	public void execute()
		throws BuildException
	{

		Workspace workspace = Workspace.getWorkspace(m_workspaceHome);

		// use classfiles from supplied, generated and test generated jar files
		EnumSet<ClassLocationTypeEnum> classLocationTypeEnumSet = EnumSet.of(ClassLocationTypeEnum.suppliedjar, ClassLocationTypeEnum.generatedjar, ClassLocationTypeEnum.testgeneratedjar);

		// components for generating jars can be anything, but dependent components for jar conflict analysis should be third party and fetch components
		ComponentTypeGroupEnum componentTypeGroup = ComponentTypeGroupEnum.fetchandthirdparty;

		// Passed as true so the named components are part of the resolved list, not only their
		// dependencies.
		boolean includeSpecifiedComponentInList = true;

		// get all dependencies; don't restrict jar files to those needed for processing
		EnumSet<ProcessRequiredForEnum> processesRequiredFor = ProcessRequiredForEnum.ALL;

		// generate the list of classfiles by resolving dependent jars
		List<File> files = ClassFileLocationFinder.getClassFileLocations(m_componentNames, workspace, classLocationTypeEnumSet, componentTypeGroup, includeSpecifiedComponentInList, processesRequiredFor);

		// get jar version conflicts
		JarConflicts jarConflicts = new JarConflicts(files, m_useChecksum);

		// display conflict list
		log(jarConflicts.toString());

		return;

	}


}
