package com.eldatra.developmentenvironment.core;

import com.eldatra.bootstrap.classloader.ClassFileLocationFinder;
import com.eldatra.bootstrap.components.ClassLocationTypeEnum;
import com.eldatra.bootstrap.components.ComponentTypeGroupEnum;
import com.eldatra.bootstrap.components.ProcessRequiredForEnum;
import com.eldatra.bootstrap.components.VersionedComponent;
import com.eldatra.bootstrap.components.Workspace;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Ant task that, for the ";"-separated components given, computes classpaths and version and home
 * lists from the workspace. It sets only the properties whose names were supplied, and each unset
 * name skips that computation entirely.
 */
public class FetchWorkspaceTask extends Task {
	/**
	 * Splits the components input and joins every list this task emits, so an emitted list can be
	 * split back the same way.
	 */
	public static final String COMPONENT_NAME_SEPARATOR = ";";
	
	private String m_workspaceHome;
	/**
	 * Fixed-size list backed by the split array. It stays null until setComponents is called.
	 */
	private List<String> m_componentNames;
	private String m_componentsVersionsProperty; //the set of versions corresponding to each component (in properties order)
	private String m_componentsComponentVersionsProperty; //the set of component versions corresponding to each component (in properties order)
	private String m_componentsHomesProperty; //the set of homes corresponding to each component (in properties order)
	private String m_componentsRecursiveFetchProperty; //the list of recursive FETCH names in a single string with each name separated by a ";"
	private String m_componentsRecursiveFetchVersionsProperty; //the set of versions corresponding to each recursive FETCH component (in the same order as the names)
	private String m_componentsRecursiveFetchComponentVersionsProperty; //the set of component versions corresponding to each recursive FETCH component (in the same order as the names)
	private String m_componentsRecursiveFetchHomesProperty; //the set of component homes corresponding to each recursive FETCH component (in the same order as the names)
	private String m_componentsRecursiveThirdPartyProperty; //the list of recursive THIRD PARTY names in a single string with each name separated by a ";"
	private String m_componentsRecursiveThirdPartyVersionsProperty; //the set of versions corresponding to each recursive THIRD PARTY component (in the same order as the names)
	private String m_componentsRecursiveThirdPartyComponentVersionsProperty; //the set of component versions corresponding to each recursive THIRD PARTY component (in the same order as the names)
	private String m_componentsRecursiveThirdPartyHomesProperty;  //the set of component homes corresponding to each recursive THIRD PARTY component (in the same order as the names)
	private String m_compileClasspathProperty;
	private String m_compileTestClasspathProperty;
	private String m_compileAspectsClasspathProperty;
	private String m_compileWeavedJarsClasspathProperty;
	private String m_compileWeavedJarsAspectpathProperty;
	private String m_runtimeClasspathProperty;
	private String m_runtimeTestClasspathProperty;//includes the test generated jars as well
	private String m_runtimeWeavedClasspathProperty;
	
	public void setWorkspaceHome(String workspaceHome) {
		m_workspaceHome = workspaceHome;
	}

	public void setComponents(String componentNames) {
		// COMPONENT_NAME_SEPARATOR is used as a regex and split drops trailing empty entries. So
		// "a;b;" gives two names, ";;" gives none and is rejected below, and an empty string gives
		// one empty name that passes the check. A null argument throws before any check.
		String[] componentNameArray = componentNames.split(COMPONENT_NAME_SEPARATOR);
		if (componentNameArray.length < 1) {
			throw new RuntimeException("Components argument must contain at least one component: '" + componentNames + "'.");
		}
		//wrap into a list
		m_componentNames = Arrays.asList(componentNameArray);
	}

	public void setComponentsVersionsProperty(String componentsVersionsPropertyName) {
		m_componentsVersionsProperty = componentsVersionsPropertyName;
	}

	public void setComponentsComponentVersionsProperty(String componentsComponentVersionsPropertyName) {
		m_componentsComponentVersionsProperty = componentsComponentVersionsPropertyName;
	}

	public void setComponentsHomesProperty(String componentsHomesProperty) {
		m_componentsHomesProperty = componentsHomesProperty;
	}

	public void setComponentsRecursiveFetchProperty(String componentsRecursivePropertyName) {
		m_componentsRecursiveFetchProperty = componentsRecursivePropertyName;
	}

	public void setComponentsRecursiveFetchVersionsProperty(
			String componentsRecursivePropertyName) {
		m_componentsRecursiveFetchVersionsProperty = componentsRecursivePropertyName;
	}

	public void setComponentsRecursiveFetchComponentVersionsProperty(
			String componentsRecursivePropertyName) {
		m_componentsRecursiveFetchComponentVersionsProperty = componentsRecursivePropertyName;
	}

	public void setComponentsRecursiveFetchHomesProperty(
			String componentsRecursivePropertyName) {
		m_componentsRecursiveFetchHomesProperty = componentsRecursivePropertyName;
	}

	public void setComponentsRecursiveThirdPartyProperty(
			String componentsRecursivePropertyName) {
		m_componentsRecursiveThirdPartyProperty = componentsRecursivePropertyName;
	}

	public void setComponentsRecursiveThirdPartyVersionsProperty(
			String componentsRecursivePropertyName) {
		m_componentsRecursiveThirdPartyVersionsProperty = componentsRecursivePropertyName;
	}

	public void setComponentsRecursiveThirdPartyComponentVersionsProperty(
			String componentsRecursivePropertyName) {
		m_componentsRecursiveThirdPartyComponentVersionsProperty = componentsRecursivePropertyName;
	}

	public void setComponentsRecursiveThirdPartyHomesProperty(
			String componentsRecursivePropertyName) {
		m_componentsRecursiveThirdPartyHomesProperty = componentsRecursivePropertyName;
	}


	public void setCompileClasspathProperty(String compileClasspathPropertyName) {
		m_compileClasspathProperty = compileClasspathPropertyName;
	}

	public void setCompileTestClasspathProperty(String compileTestClasspathPropertyName) {
		m_compileTestClasspathProperty = compileTestClasspathPropertyName;

	}
	
	public void setCompileAspectsClasspathProperty(String compileAspectsClasspathProperty) {
		m_compileAspectsClasspathProperty = compileAspectsClasspathProperty;
	}

	public void setCompileWeavedJarsClasspathProperty(String compileWeavedJarsClasspathProperty) {
		m_compileWeavedJarsClasspathProperty = compileWeavedJarsClasspathProperty;
	}

	public void setCompileWeavedJarsAspectpathProperty(String compileWeavedJarsAspectpathProperty) {
		m_compileWeavedJarsAspectpathProperty = compileWeavedJarsAspectpathProperty;
	}

	public void setRuntimeClasspathProperty(String runtimeClasspathPropertyName) {
		m_runtimeClasspathProperty = runtimeClasspathPropertyName;
	}

	public void setRuntimeTestClasspathProperty(String runtimeTestClasspathPropertyName) {
		m_runtimeTestClasspathProperty = runtimeTestClasspathPropertyName;

	}
	
	public void setRuntimeWeavedClasspathProperty(String runtimeWeavedClasspathProperty) {
		m_runtimeWeavedClasspathProperty = runtimeWeavedClasspathProperty;
	}

	public void execute() throws BuildException {
		Project project = getProject();
		
		// m_workspaceHome is passed on as given, and every computation below reads this one
		// workspace.
		Workspace workspace = Workspace.getWorkspace(m_workspaceHome);
		
		String propertyValue = null;
		// Each block runs only when its property name was given. propertyValue is reused and holds
		// nothing between blocks.
		if (m_compileClasspathProperty != null) {
			propertyValue = determineCompileClasspath(m_componentNames, workspace);
			// Ant's setNewProperty leaves an existing property untouched. A value set earlier in
			// the build therefore wins over the one computed here, and this holds for every
			// property this task sets.
			project.setNewProperty(m_compileClasspathProperty, propertyValue); 
		}

		if (m_compileTestClasspathProperty != null) {
			propertyValue = determineTestCompileClasspath(m_componentNames, workspace);
			project.setNewProperty(m_compileTestClasspathProperty, propertyValue); 
		}

		if (m_compileAspectsClasspathProperty != null) {
			propertyValue = determineCompileAspectsClasspath(m_componentNames, workspace);
			project.setNewProperty(m_compileAspectsClasspathProperty, propertyValue); 
		}

		if (m_compileWeavedJarsClasspathProperty != null) {
			propertyValue = determineCompileWeavedJarsClasspath(m_componentNames, workspace);
			project.setNewProperty(m_compileWeavedJarsClasspathProperty, propertyValue); 
		}

		if (m_compileWeavedJarsAspectpathProperty != null) {
			propertyValue = determineCompileWeavedJarsAspectpath(m_componentNames, workspace);
			project.setNewProperty(m_compileWeavedJarsAspectpathProperty, propertyValue); 
		}

		if (m_runtimeClasspathProperty != null) {
			propertyValue = determineRuntimeClasspath(m_componentNames, workspace);
			project.setNewProperty(m_runtimeClasspathProperty, propertyValue); 
		}
		
		if (m_runtimeTestClasspathProperty != null) {
			propertyValue = determineTestRuntimeClasspath(m_componentNames, workspace);
			project.setNewProperty(m_runtimeTestClasspathProperty, propertyValue); 
		}
		
		if (m_runtimeWeavedClasspathProperty != null) {
			propertyValue = determineRuntimeWeavedClasspath(m_componentNames, workspace);
			project.setNewProperty(m_runtimeWeavedClasspathProperty, propertyValue); 
		}
		
		if (m_componentsVersionsProperty != null) {
			propertyValue = determineComponentsVersions(m_componentNames, workspace);
			project.setNewProperty(m_componentsVersionsProperty, propertyValue); 
		}
		
		if (m_componentsComponentVersionsProperty != null) {
			propertyValue = determineComponentsComponentVersions(m_componentNames, workspace);
			project.setNewProperty(m_componentsComponentVersionsProperty, propertyValue); 
		}
		
		if (m_componentsHomesProperty != null) {
			propertyValue = determineComponentsHomes(m_componentNames, workspace);
			project.setNewProperty(m_componentsHomesProperty, propertyValue); 
		}

		// All eight recursive properties come from one dependency walk. That walk runs only when
		// at least one of them was requested.
		if (m_componentsRecursiveFetchProperty != null || m_componentsRecursiveFetchVersionsProperty != null || m_componentsRecursiveFetchComponentVersionsProperty != null || m_componentsRecursiveFetchHomesProperty != null ||
				m_componentsRecursiveThirdPartyProperty != null || m_componentsRecursiveThirdPartyVersionsProperty != null || m_componentsRecursiveThirdPartyComponentVersionsProperty != null || m_componentsRecursiveThirdPartyHomesProperty != null) {
			setRecursiveComponentProperties(m_componentNames, workspace, project);
		}

	}

	private String determineCompileClasspath(List<String> componentNames, Workspace workspace) {
		//make certain to use suppliedjar and generatedjar
		EnumSet<ClassLocationTypeEnum> classLocationTypeEnumSet = EnumSet.of(ClassLocationTypeEnum.suppliedjar, ClassLocationTypeEnum.generatedjar);
		//i am guaranteed that I can access my own jars or thirdparty jars
		ComponentTypeGroupEnum componentTypeGroup = ComponentTypeGroupEnum.fetchandthirdparty;
		//i do not want to include my specified components
		boolean includeSpecifiedComponentInList = false;
		//only go down with the compile process
		EnumSet<ProcessRequiredForEnum> processesRequiredFor = EnumSet.of(ProcessRequiredForEnum.COMPILE);
		// The requested components' own jars are left out. The result holds only what they compile
		// against.
		List<File> fileList = ClassFileLocationFinder.getClassFileLocations(componentNames, workspace, classLocationTypeEnumSet, componentTypeGroup, includeSpecifiedComponentInList, processesRequiredFor);
		return ClassFileLocationFinder.convertFileListToClassPath(fileList);
	}

	private String determineTestCompileClasspath(List<String> componentNames, Workspace workspace) {
		//make certain to use suppliedjar and generatedjar
		EnumSet<ClassLocationTypeEnum> classLocationTypeEnumSet = EnumSet.of(ClassLocationTypeEnum.suppliedjar, ClassLocationTypeEnum.generatedjar);
		//i am guaranteed that I can access my own jars or thirdparty jars
		ComponentTypeGroupEnum componentTypeGroup = ComponentTypeGroupEnum.fetchandthirdparty;
		//I want to include my specified components
		boolean includeSpecifiedComponentInList = true;
		//only go down with the compile process
		EnumSet<ProcessRequiredForEnum> processesRequiredFor = EnumSet.of(ProcessRequiredForEnum.COMPILE);
		List<File> fileList = ClassFileLocationFinder.getClassFileLocations(componentNames, workspace, classLocationTypeEnumSet, componentTypeGroup, includeSpecifiedComponentInList, processesRequiredFor);

		//only the test generated jars
		classLocationTypeEnumSet = EnumSet.of(ClassLocationTypeEnum.testgeneratedjar);
		//only my own jars
		componentTypeGroup = ComponentTypeGroupEnum.fetchonly;
		//i do not want to include my specified components, I am interested in testing them not including them in the build
		includeSpecifiedComponentInList = false;
		//only go down with the compile process
		processesRequiredFor = EnumSet.of(ProcessRequiredForEnum.COMPILE);
		// The second walk is restricted to fetch components and testgeneratedjar, so third party
		// components contribute no test jars.
		List<File> testCodeFileList = ClassFileLocationFinder.getClassFileLocations(componentNames, workspace, classLocationTypeEnumSet, componentTypeGroup, includeSpecifiedComponentInList, processesRequiredFor);
		
		//resulting list is all thirdparties plus the specified components' jars and compile dependent fetch jars plus the test generated jars
		fileList.addAll(testCodeFileList);
		// Test generated jars are appended after the main entries, so they come last on the
		// classpath. Duplicates between the two lists are not removed here.
		return ClassFileLocationFinder.convertFileListToClassPath(fileList);
	}

	/**
	 * Differs from the compile classpath only in including the requested components themselves.
	 */
	private String determineCompileAspectsClasspath(List<String> componentNames, Workspace workspace) {
		//make certain to use suppliedjar and generatedjar
		EnumSet<ClassLocationTypeEnum> classLocationTypeEnumSet = EnumSet.of(ClassLocationTypeEnum.suppliedjar, ClassLocationTypeEnum.generatedjar);
		//i am guaranteed that I can access my own jars or thirdparty jars
		ComponentTypeGroupEnum componentTypeGroup = ComponentTypeGroupEnum.fetchandthirdparty;
		//i want to include my specified components
		boolean includeSpecifiedComponentInList = true;
		//only go down with the compile process
		EnumSet<ProcessRequiredForEnum> processesRequiredFor = EnumSet.of(ProcessRequiredForEnum.COMPILE);
		List<File> fileList = ClassFileLocationFinder.getClassFileLocations(componentNames, workspace, classLocationTypeEnumSet, componentTypeGroup, includeSpecifiedComponentInList, processesRequiredFor);
		return ClassFileLocationFinder.convertFileListToClassPath(fileList);
	}

	/**
	 * Same as the compile classpath but with weavedjar in place of generatedjar.
	 */
	private String determineCompileWeavedJarsClasspath(List<String> componentNames, Workspace workspace) {
		//make certain to use suppliedjar and weavedjar
		EnumSet<ClassLocationTypeEnum> classLocationTypeEnumSet = EnumSet.of(ClassLocationTypeEnum.suppliedjar, ClassLocationTypeEnum.weavedjar);
		//i am guaranteed that I can access my own jars or thirdparty jars
		ComponentTypeGroupEnum componentTypeGroup = ComponentTypeGroupEnum.fetchandthirdparty;
		//i do not want to include my specified components
		boolean includeSpecifiedComponentInList = false;
		//only go down with the compile process
		EnumSet<ProcessRequiredForEnum> processesRequiredFor = EnumSet.of(ProcessRequiredForEnum.COMPILE);
		List<File> fileList = ClassFileLocationFinder.getClassFileLocations(componentNames, workspace, classLocationTypeEnumSet, componentTypeGroup, includeSpecifiedComponentInList, processesRequiredFor);
		return ClassFileLocationFinder.convertFileListToClassPath(fileList);
	}

	/**
	 * Only aspectsjar entries are taken, and the requested components' own aspects are included.
	 */
	private String determineCompileWeavedJarsAspectpath(List<String> componentNames, Workspace workspace) {
		//make certain to use aspectsjar for aspects classpath
		EnumSet<ClassLocationTypeEnum> classLocationTypeEnumSet = EnumSet.of(ClassLocationTypeEnum.aspectsjar);
		//i am guaranteed that I can access my own jars or thirdparty jars
		ComponentTypeGroupEnum componentTypeGroup = ComponentTypeGroupEnum.fetchandthirdparty;
		//i want to include my specified components
		boolean includeSpecifiedComponentInList = true;
		//only go down with the compile process
		EnumSet<ProcessRequiredForEnum> processesRequiredFor = EnumSet.of(ProcessRequiredForEnum.COMPILE);
		List<File> fileList = ClassFileLocationFinder.getClassFileLocations(componentNames, workspace, classLocationTypeEnumSet, componentTypeGroup, includeSpecifiedComponentInList, processesRequiredFor);
		return ClassFileLocationFinder.convertFileListToClassPath(fileList);
	}

	/**
	 * Follows RUNTIME dependencies instead of COMPILE ones and includes the requested components.
	 */
	private String determineRuntimeClasspath(List<String> componentNames, Workspace workspace) {
		//make certain to use suppliedjar and generatedjar
		EnumSet<ClassLocationTypeEnum> classLocationTypeEnumSet = EnumSet.of(ClassLocationTypeEnum.suppliedjar, ClassLocationTypeEnum.generatedjar);
		//i am guaranteed that I can access my own jars or thirdparty jars
		ComponentTypeGroupEnum componentTypeGroup = ComponentTypeGroupEnum.fetchandthirdparty;
		//I want to include my specified components
		boolean includeSpecifiedComponentInList = true;
		//only go down with the runtime process
		EnumSet<ProcessRequiredForEnum> processesRequiredFor = EnumSet.of(ProcessRequiredForEnum.RUNTIME);
		List<File> fileList = ClassFileLocationFinder.getClassFileLocations(componentNames, workspace, classLocationTypeEnumSet, componentTypeGroup, includeSpecifiedComponentInList, processesRequiredFor);
		return ClassFileLocationFinder.convertFileListToClassPath(fileList);
	}
	
	/**
	 * Test generated jars are gathered in the same walk as the regular jars, so they are not
	 * appended at the end as in the test compile classpath.
	 */
	private String determineTestRuntimeClasspath(List<String> componentNames, Workspace workspace) {
		//make certain to use suppliedjar and generatedjar and testgeneratedjar
		EnumSet<ClassLocationTypeEnum> classLocationTypeEnumSet = EnumSet.of(ClassLocationTypeEnum.suppliedjar, ClassLocationTypeEnum.generatedjar, ClassLocationTypeEnum.testgeneratedjar);
		//i am guaranteed that I can access my own jars or thirdparty jars
		ComponentTypeGroupEnum componentTypeGroup = ComponentTypeGroupEnum.fetchandthirdparty;
		//I want to include my specified components in order to include their test generated jars
		boolean includeSpecifiedComponentInList = true;
		//only go down with the runtime process
		EnumSet<ProcessRequiredForEnum> processesRequiredFor = EnumSet.of(ProcessRequiredForEnum.RUNTIME);
		List<File> fileList = ClassFileLocationFinder.getClassFileLocations(componentNames, workspace, classLocationTypeEnumSet, componentTypeGroup, includeSpecifiedComponentInList, processesRequiredFor);
		return ClassFileLocationFinder.convertFileListToClassPath(fileList);
	}
	
	/**
	 * Takes aspectsjar and weavedjar in place of generatedjar, along RUNTIME dependencies.
	 */
	private String determineRuntimeWeavedClasspath(List<String> componentNames, Workspace workspace) {
		//make certain to use suppliedjar, aspectsjar and weavedjar
		EnumSet<ClassLocationTypeEnum> classLocationTypeEnumSet = EnumSet.of(ClassLocationTypeEnum.suppliedjar, ClassLocationTypeEnum.aspectsjar, ClassLocationTypeEnum.weavedjar);
		//i am guaranteed that I can access my own jars or thirdparty jars
		ComponentTypeGroupEnum componentTypeGroup = ComponentTypeGroupEnum.fetchandthirdparty;
		//I want to include my specified components
		boolean includeSpecifiedComponentInList = true;
		//only go down with the runtime process
		EnumSet<ProcessRequiredForEnum> processesRequiredFor = EnumSet.of(ProcessRequiredForEnum.RUNTIME);
		List<File> fileList = ClassFileLocationFinder.getClassFileLocations(componentNames, workspace, classLocationTypeEnumSet, componentTypeGroup, includeSpecifiedComponentInList, processesRequiredFor);
		return ClassFileLocationFinder.convertFileListToClassPath(fileList);
	}

	private String determineComponentsVersions(List<String> componentNames, Workspace workspace) {
		StringBuffer componentsVersionsStringBuffer = new StringBuffer();
		for (String componentName : componentNames) {
			//determine my current version
			VersionedComponent versionedComponent =  workspace.getOnlySingleExistingVersionedComponent(componentName);
			if (versionedComponent == null) {
				throw new RuntimeException("Cannot set components versions property because component not found in workspace: '" + componentName + "'.");
			}
			// Entries follow the order of componentNames and each one ends with the separator, so
			// versions 1.0 and 2.3 give "1.0;2.3;". A missing component aborts the task here,
			// after any properties already set earlier in execute.
			componentsVersionsStringBuffer.append(versionedComponent.getVersion().getVersionString());
			componentsVersionsStringBuffer.append(COMPONENT_NAME_SEPARATOR);
		}
		return componentsVersionsStringBuffer.toString();
	}

	
	/**
	 * Same shape as determineComponentsVersions but emits component version strings. Positions
	 * match componentNames.
	 */
	private String determineComponentsComponentVersions(List<String> componentNames, Workspace workspace) {
		StringBuffer componentsComponentVersionsStringBuffer = new StringBuffer();
		for (String componentName : componentNames) {
			//determine my current version
			VersionedComponent versionedComponent =  workspace.getOnlySingleExistingVersionedComponent(componentName);
			if (versionedComponent == null) {
				throw new RuntimeException("Cannot set components componentVersions property because component not found in workspace: '" + componentName + "'.");
			}
			componentsComponentVersionsStringBuffer.append(versionedComponent.getComponentVersion().getComponentVersionString());
			componentsComponentVersionsStringBuffer.append(COMPONENT_NAME_SEPARATOR);
		}
		return componentsComponentVersionsStringBuffer.toString();
	}

	/**
	 * Same shape as determineComponentsVersions but emits canonical development folders. A home
	 * containing ";" would split into extra entries.
	 */
	private String determineComponentsHomes(List<String> componentNames, Workspace workspace) {
		StringBuffer componentsHomesStringBuffer = new StringBuffer();
		for (String componentName : componentNames) {
			//determine my current version
			VersionedComponent versionedComponent =  workspace.getOnlySingleExistingVersionedComponent(componentName);
			if (versionedComponent == null) {
				throw new RuntimeException("Cannot set components homes property because component not found in workspace: '" + componentName + "'.");
			}
			componentsHomesStringBuffer.append(getHomeFolder(versionedComponent));
			componentsHomesStringBuffer.append(COMPONENT_NAME_SEPARATOR);
		}
		return componentsHomesStringBuffer.toString();
	}

	private void setRecursiveComponentProperties(List<String> componentNames, Workspace workspace, Project project) {
		StringBuffer fetchStringBuffer = new StringBuffer(); //a list of fetch names separated by ";"
		StringBuffer fetchVersionsStringBuffer = new StringBuffer(); //an ordered list of fetch versions corresponding to the names
		StringBuffer fetchComponentVersionsStringBuffer = new StringBuffer(); //an ordered list of fetch component versions corresponding to the names
		StringBuffer fetchHomesStringBuffer = new StringBuffer(); //an ordered list of fetch homes corresponding to the names
		StringBuffer thirdPartyStringBuffer = new StringBuffer(); //a list of third party names separated by ";"
		StringBuffer thirdPartyVersionsStringBuffer = new StringBuffer(); //an ordered list of third party versions corresponding to the names
		StringBuffer thirdPartyComponentVersionsStringBuffer = new StringBuffer(); //an ordered list of third party component versions corresponding to the names
		StringBuffer thirdPartyHomesStringBuffer = new StringBuffer(); //an ordered list of third party homes corresponding to the names
		// A set, so a dependency shared by several requested components is listed once. Each
		// requested component is added next to its own dependencies so that it appears in the
		// output as well.
		Set<VersionedComponent> versionedComponents = new HashSet<VersionedComponent>(); 
		for (String componentName : componentNames) {
			//determine my current version
			VersionedComponent versionedComponent =  workspace.getOnlySingleExistingVersionedComponent(componentName);
			if (versionedComponent == null) {
				throw new RuntimeException("Cannot set recursive components properties because component not found in workspace: '" + componentName + "'.");
			}
			//recursively get the dependencies for all processes
			Set<VersionedComponent> myVersionedComponents = versionedComponent.getDependentVersionedComponents(true, ProcessRequiredForEnum.ALL, null);
			// The set's iteration order is undefined, so only the dependency sort that follows
			// gives a stable order to the emitted lists.
			versionedComponents.addAll(myVersionedComponents);
			versionedComponents.add(versionedComponent);
		}
		
		//return a list sorted in order of dependency
		List<VersionedComponent> versionedComponentsList = VersionedComponent.sortByDependency(versionedComponents);
		
		//iterate over each one and add info for fetch and third party
		for (VersionedComponent dependentVersionedComponent : versionedComponentsList) {
			//if fetch
			if (dependentVersionedComponent.getType().isNotThirdParty()) {
				//add to fetch strings
				if (m_componentsRecursiveFetchProperty != null) {
					// Every fetch buffer is filled from the same sorted list under the same
					// filter, so the nth entry of the names, versions, component versions and
					// homes lists refers to the same component. Keep the filters identical or the
					// lists drift apart.
					fetchStringBuffer.append(dependentVersionedComponent.getComponentName());
					fetchStringBuffer.append(COMPONENT_NAME_SEPARATOR);
				}
				if (m_componentsRecursiveFetchVersionsProperty != null) {
					fetchVersionsStringBuffer.append(dependentVersionedComponent.getVersion().getVersionString());
					fetchVersionsStringBuffer.append(COMPONENT_NAME_SEPARATOR);
				}
				if (m_componentsRecursiveFetchComponentVersionsProperty != null) {
					fetchComponentVersionsStringBuffer.append(dependentVersionedComponent.getComponentVersion().getComponentVersionString());
					fetchComponentVersionsStringBuffer.append(COMPONENT_NAME_SEPARATOR);
				}
				if (m_componentsRecursiveFetchHomesProperty != null) {
					fetchHomesStringBuffer.append(getHomeFolder(dependentVersionedComponent));
					fetchHomesStringBuffer.append(COMPONENT_NAME_SEPARATOR);
				}
			} else { //if third party
				if (m_componentsRecursiveThirdPartyProperty != null) {
					//add to thirdparty strings
					thirdPartyStringBuffer.append(dependentVersionedComponent.getComponentName());
					thirdPartyStringBuffer.append(COMPONENT_NAME_SEPARATOR);
				}
				if (m_componentsRecursiveThirdPartyVersionsProperty != null) {
					thirdPartyVersionsStringBuffer.append(dependentVersionedComponent.getVersion().getVersionString());
					thirdPartyVersionsStringBuffer.append(COMPONENT_NAME_SEPARATOR);
				}
				if (m_componentsRecursiveThirdPartyComponentVersionsProperty != null) {
					thirdPartyComponentVersionsStringBuffer.append(dependentVersionedComponent.getComponentVersion().getComponentVersionString());
					thirdPartyComponentVersionsStringBuffer.append(COMPONENT_NAME_SEPARATOR);
				}
				if (m_componentsRecursiveThirdPartyHomesProperty != null) {
					thirdPartyHomesStringBuffer.append(getHomeFolder(dependentVersionedComponent));
					thirdPartyHomesStringBuffer.append(COMPONENT_NAME_SEPARATOR);
				}
			}
		}
		
		if (m_componentsRecursiveFetchProperty != null) {
			project.setNewProperty(m_componentsRecursiveFetchProperty, fetchStringBuffer.toString());
		}
		if (m_componentsRecursiveFetchVersionsProperty != null) {
			project.setNewProperty(m_componentsRecursiveFetchVersionsProperty, fetchVersionsStringBuffer.toString());
		}
		if (m_componentsRecursiveFetchComponentVersionsProperty != null) {
			project.setNewProperty(m_componentsRecursiveFetchComponentVersionsProperty, fetchComponentVersionsStringBuffer.toString());
		}
		if (m_componentsRecursiveFetchHomesProperty != null) {
			project.setNewProperty(m_componentsRecursiveFetchHomesProperty, fetchHomesStringBuffer.toString());
		}
		if (m_componentsRecursiveThirdPartyProperty != null) {
			project.setNewProperty(m_componentsRecursiveThirdPartyProperty, thirdPartyStringBuffer.toString());
		}
		if (m_componentsRecursiveThirdPartyVersionsProperty != null) {
			project.setNewProperty(m_componentsRecursiveThirdPartyVersionsProperty, thirdPartyVersionsStringBuffer.toString());
		}
		if (m_componentsRecursiveThirdPartyComponentVersionsProperty != null) {
			project.setNewProperty(m_componentsRecursiveThirdPartyComponentVersionsProperty, thirdPartyComponentVersionsStringBuffer.toString());
		}
		if (m_componentsRecursiveThirdPartyHomesProperty != null) {
			project.setNewProperty(m_componentsRecursiveThirdPartyHomesProperty, thirdPartyHomesStringBuffer.toString());
		}
	}
	
	private String getHomeFolder(VersionedComponent versionedComponent) {
		try {
			// The canonical path resolves "." and ".." segments, so one folder always yields the
			// same string however it was reached.
			return versionedComponent.getDevelopmentFolder().getCanonicalPath();
		} catch (IOException e) {
			// getCanonicalPath declares IOException. It is wrapped unchecked so the list builders
			// need no throws clause, and it ends the whole task.
			throw new RuntimeException(e);
		}
	}
}
