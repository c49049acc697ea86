/*
 * Ant task that copies a workspace component's development files into runtime folders, optionally
 * with its third-party dependencies' files and with launch scripts built from templates. Ant sets
 * the attributes through the setters, and execute then looks up the component, seeds the ${...}
 * variable table and runs up to three phases in a fixed order: third-party files, the component's
 * own files, then default folders plus launch scripts. Each output entry is scanned with an Ant
 * file pattern, optionally renamed by a glob mapping and checked against the redistribution
 * policy. It is then handed to deployOutputFile, which copies it, creates a folder or merges a
 * properties or XML file according to the output's duplicate strategy. Launch scripts come from
 * templates in the development environment component's resources folder, with @TOKEN@ values
 * filled in. The location type, product name and variable table are instance state shared by every
 * phase.
 */
package com.eldatra.developmentenvironment.core;

import com.eldatra.bootstrap.components.ComponentTypeEnum;
import com.eldatra.bootstrap.components.ComponentTypeGroupEnum;
import com.eldatra.bootstrap.components.DuplicateFileStrategyEnum;
import com.eldatra.bootstrap.components.FileTypeEnum;
import com.eldatra.bootstrap.components.LaunchFile;
import com.eldatra.bootstrap.components.LaunchFileTypeEnum;
import com.eldatra.bootstrap.components.LaunchTypeEnum;
import com.eldatra.bootstrap.components.Output;
import com.eldatra.bootstrap.components.ProcessRequiredForEnum;
import com.eldatra.bootstrap.components.RedistributionPolicyEnum;
import com.eldatra.bootstrap.components.RuntimeLocationTypeEnum;
import com.eldatra.bootstrap.components.Utils;
import com.eldatra.bootstrap.components.VersionedComponent;
import com.eldatra.bootstrap.components.Workspace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.util.FileUtils;
import org.apache.tools.ant.util.GlobPatternMapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extends Ant's Task so a build file can configure it through the setters below and so log writes
 * to the build output.
 */
public class DeployFilesTask extends Task
{
	// TODO: Improve error message text for:
	//         mergeFiles
	
	// Constants
	private static final Pattern VAR_PATTERN       = Pattern.compile("[$][{](.+?)[}]");
	/**
	 * Group 1 is the text between the braces; the lazy .+? makes "${A}/${B}" match twice, giving
	 * names A and B, rather than once with the name "A}/${B".
	 */
	private static final int VAR_NAME_REGEXGROUP_ID = 1;
	/**
	 * The only variable defined, mapped to the runtime product component name in initInfoXmlVars.
	 */
	private static final String VAR_PRODUCT = "PRODUCT";
	/**
	 * Substituted for any ${name} not in the variable table, including PRODUCT when no product
	 * name was set, so the mapped path still forms with this marker in place of the value.
	 */
	private static final String VAR_UNKNOWN_VALUE = "_UKNOWNVAR";
	
	// Properties
	private String m_workspaceHome = null;
	/**
	 * Name passed to the workspace lookup in execute; when that lookup returns null, execute does
	 * nothing.
	 */
	private String m_componentName = null;
	/**
	 * When true, every output and launch file deployment is logged at info level with its source
	 * and destination.
	 */
	private boolean m_verbose = false;
	/**
	 * Each include flag enables one phase of execute on its own; with all three false the task
	 * only resolves the component.
	 */
	private boolean m_includeComponentFiles = false;
	private boolean m_includeThirdPartyFiles = false;
	private boolean m_includeLaunchFiles = false;
	/**
	 * Every component-file deployment asks this whether shared and product targets are included,
	 * so it must be set before component or third-party files are deployed.
	 */
	private RuntimeLocationTypeEnum m_runtimeLocationType = null;
	/**
	 * Product folder name for product targets and the value of ${PRODUCT}; a product target
	 * reached while this is null raises a BuildException.
	 */
	private String m_runtimeLocationProductComponentName = null;
	/**
	 * Variable table for resolvePatternVariables; null until initInfoXmlVars runs at the start of
	 * execute.
	 */
	private Map<String, String> m_infoXmlVars = null;
	
	//-------------------------------------------------------------------------
	public void setComponent(final String componentName)
	{
		m_componentName = componentName;
	}
	//-------------------------------------------------------------------------
	public void setWorkspaceHome(final String workspaceHome)
	{
		m_workspaceHome = workspaceHome;
	}
	//-------------------------------------------------------------------------
	public void setVerbose(final boolean verbose)
	{
		m_verbose = verbose;
	}
	//-------------------------------------------------------------------------
	public void setIncludeComponentFiles(final boolean includeComponentFiles)
	{
		m_includeComponentFiles = includeComponentFiles;
	}
	//-------------------------------------------------------------------------
	public void setIncludeThirdPartyFiles(final boolean includeThirdPartyFiles)
	{
		m_includeThirdPartyFiles = includeThirdPartyFiles;
	}
	//-------------------------------------------------------------------------
	public void setIncludeLaunchFiles(final boolean includeLaunchFiles)
	{
		m_includeLaunchFiles = includeLaunchFiles;
	}
	//-------------------------------------------------------------------------
	public void setRuntimeLocationType(final String runtimeLocationTypeString)
	{
		// Ant passes the raw attribute text; valueOf accepts only an exact constant name and
		// throws IllegalArgumentException for anything else.
		m_runtimeLocationType = RuntimeLocationTypeEnum.valueOf(runtimeLocationTypeString);
	}
	//-------------------------------------------------------------------------
	public void setRuntimeLocationProductComponentName(final String runtimeLocationProductComponentName)
	{
		m_runtimeLocationProductComponentName = runtimeLocationProductComponentName;
	}
	//-------------------------------------------------------------------------
	private String resolvePatternVariables(final String a_strWithVars)
	{
		// Use a StringBuffer to accumulate the result.
		StringBuffer buf = new StringBuffer();
		
		// Match each ${varName} occurrence in the string.
		Matcher matcher = VAR_PATTERN.matcher(a_strWithVars);
		
		// Check matcher for another match with find() method.
		while(matcher.find())
		{
			// Get var name from matched group.
			String varName = matcher.group(VAR_NAME_REGEXGROUP_ID);
			
			// Use var name to lookup var value.
			String varValue = m_infoXmlVars.get(varName);
			if(varValue == null)
			{
				varValue = VAR_UNKNOWN_VALUE;
			}
			
			// Insert var value into buffer.
			matcher.appendReplacement(buf, varValue);
		}
		
		// Pick up the trailing text.
		matcher.appendTail(buf);
		
		return buf.toString();
	}
	//-------------------------------------------------------------------------
	private void initInfoXmlVars()
	{
		// Built fresh here so the table holds the product name as it is when execute runs.
		m_infoXmlVars = new HashMap<String, String>();
		// The value may be null; HashMap accepts it, and resolvePatternVariables then treats
		// PRODUCT as unknown.
		m_infoXmlVars.put(VAR_PRODUCT, m_runtimeLocationProductComponentName);
		
		// TODO: Add second level of vars, valid if there is a sharedfolder in current component, needed essentially for third party components.
		// OPT: Add workspace vars?
	}
	//-------------------------------------------------------------------------
	public void execute() throws BuildException
	{
		// Get Workspace
		Workspace workspace = Workspace.getWorkspace(m_workspaceHome);
		
		// Null means there is no single matching versioned component, and the whole task then does
		// nothing without reporting it.
		VersionedComponent versionedComponent = workspace.getOnlySingleExistingVersionedComponent(m_componentName);
		
		if (versionedComponent != null)
		{
			// Must run before any deployComponentFiles call, because output substitution patterns
			// are resolved against this table.
			initInfoXmlVars();
			
			// Third-party files go first, so the component's own files, deployed next, can
			// overwrite or merge into the same destinations.
			if(m_includeThirdPartyFiles)
			{
				// The dependents come from the component model with the flags shown; each one gets
				// its own duplicate tracking inside deployComponentFiles.
				Set<VersionedComponent> thirdPartyComponents = versionedComponent.getDependentVersionedComponents(true, ProcessRequiredForEnum.ALL, ComponentTypeGroupEnum.thirdpartyonly);
				for (VersionedComponent thirdPartyComponent : thirdPartyComponents)
				{
					deployComponentFiles(workspace, thirdPartyComponent);
				}
			}
			
			if(m_includeComponentFiles)
			{
				deployComponentFiles(workspace, versionedComponent);
			}

			if(m_includeLaunchFiles)
			{
				// Default config and libuser folders are created before the launch scripts, using
				// the same product name.
				deployDefaultProductFolders(workspace, m_runtimeLocationProductComponentName);
				deployLaunchFiles(workspace, versionedComponent);
			}
		}
	}
	//-------------------------------------------------------------------------
	private void deployComponentFiles(final Workspace workspace, final VersionedComponent versionedComponent)
	{
		// The type selects where in the runtime shared area the info.xml copy goes.
		ComponentTypeEnum componentType = versionedComponent.getType();
		
		// Keep track of files/folders already deployed so each one is deployed only once.
		Set<File> filesDeployed = new HashSet<File>();

		//----------------------------------------
		// Get File Information
		//----------------------------------------
		File versionedComponentFolder = versionedComponent.getDevelopmentFolder();
		// Length of the component folder's canonical path, used to cut each canonical source path
		// down to a path relative to that folder.
		int versionedComponentPathNameLength;
		File sourceInfoXml;
		File destinationInfoXml;
		try
		{
			// Parse relative path from full path and file name.
			versionedComponentPathNameLength = versionedComponentFolder.getCanonicalPath().length();
			//-------------------------------------------------------------------------			
			// Deploy info.xml to runtime shared folder.
			//-------------------------------------------------------------------------
			sourceInfoXml = versionedComponent.getDevelopmentInfoXmlFile();
			String destinationInfoXmlName = versionedComponent.getRuntimeInfoXmlName();
			destinationInfoXml = workspace.getRuntimeSharedInfoXmlFile(componentType, destinationInfoXmlName);
			// A null output selects a plain copy that replaces only an older destination.
			deployOutputFile(sourceInfoXml, destinationInfoXml, null);	
			// Recorded so that an output whose pattern also matches this file does not deploy it a
			// second time.
			filesDeployed.add(sourceInfoXml);
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}

		// Outputs are processed in list order and the first output to claim a file wins: later
		// outputs skip it even if their location, mapping or duplicate strategy differs.
		List<Output> outputs = versionedComponent.getOutputs();
		for(Output output : outputs)
		{
			RuntimeLocationTypeEnum outputLocationType = output.getLocationType();
			String fileSubstPattern = null;
			String fileSubstWith = null;
			// Stays null when the output has no substitution pattern, leaving relative paths
			// unchanged.
			GlobPatternMapper globMapper = null;
			File[] sourceFiles;

			//--------------------
			// Determine file transform logic, path & file name.
			//--------------------
			fileSubstPattern = output.getFileSubstPattern();
			if (fileSubstPattern != null)
			{
				// Only the replacement side is variable-resolved; the from pattern is used
				// literally.
				fileSubstWith = resolvePatternVariables(output.getFileSubstWith());
				globMapper = new GlobPatternMapper();
				globMapper.setFrom(fileSubstPattern);
				globMapper.setTo(fileSubstWith);
			}
			
			//--------------------
			// Determine source files.
			//--------------------
			sourceFiles = getFilesAndFoldersToDeploy(versionedComponent.getDevelopmentFolder(), output.getFileSpec());
			
			//--------------------
			// Deploy source files.
			//--------------------
			for(File sourceFile : sourceFiles)
			{
				if(!filesDeployed.contains(sourceFile))
				{
					filesDeployed.add(sourceFile);
					
					//--------------------
					// Get relative path name.
					//--------------------
					String relativeFilePath;
					try
					{
						// The +1 drops the separator after the folder; e.g. folder "C:\ws\core"
						// (10 characters) and file "C:\ws\core\lib\a.jar" give "lib\a.jar".
						relativeFilePath = sourceFile.getCanonicalPath().substring(versionedComponentPathNameLength + 1);
					}
					catch(IOException e)
					{
						throw new RuntimeException(e);
					}
					
					if(globMapper != null)
					{
						// Glob pattern mapper is the only way to transform path name.
						String[] mappedPathResults = globMapper.mapFileName(relativeFilePath);
						// Null means the path did not match the from pattern, so the file keeps
						// its unmapped path; only the first mapped name is used.
						if (mappedPathResults != null)
						{
							// Log message and error if more than one transformation is generated?
							relativeFilePath = mappedPathResults[0];
						}
					}

					//--------------------
					// Deploy source file to runtime.
					//--------------------
					
					//-------------------------------------------------------------------------			
					// Deploy to Shared Folder.
					//-------------------------------------------------------------------------
					if (outputLocationType.includesShared() && m_runtimeLocationType.includesShared())
					{
						// Reached only when both the output's own location type and the task's
						// runtime location type include shared; one file can go to both shared and
						// product targets in one pass.
						File destinationFile = workspace.getRuntimeSharedFile(relativeFilePath);
						
						// A file whose policy is anything other than allowed may only land in the
						// shared libuser folder; anywhere else the whole task fails with a
						// BuildException.
						if((output.getRedistributionPolicy() != RedistributionPolicyEnum.allowed) && (workspace.fileIsInRuntimeSharedLibuserFolder(destinationFile) == false))
						{
							String msg = "Cannot deploy file to '" + destinationFile + "' because redistribution of '" + output.getFileSpec() + "' is not allowed. Please move file to a userLib folder.";
							throw new BuildException(msg);									
						}
						
						deployOutputFile(sourceFile, destinationFile, output);
					}
					
					//-------------------------------------------------------------------------			
					// Deploy to Products Folder.
					//-------------------------------------------------------------------------
					if (outputLocationType.includesProduct() && m_runtimeLocationType.includesProduct())
					{
						// Checked per file rather than once, so the error appears only when some
						// output actually targets a product.
						String productComponentName = m_runtimeLocationProductComponentName;
						if(productComponentName == null)
						{
							String msg = "Cannot deploy file because property 'runtimeLocationProductComponentName' is null. This property must be set if 'runtimeLocationType' includes 'product'.";
							throw new BuildException(msg);									
						}

						File destinationFile = workspace.getRuntimeProductsFile(productComponentName, relativeFilePath);
						
						// Same redistribution rule as for shared, but measured against the
						// product's own libuser folder.
						if((output.getRedistributionPolicy() != RedistributionPolicyEnum.allowed) && (workspace.fileIsInRuntimeProductLibuserFolder(destinationFile, productComponentName) == false))
						{
							String msg = "Cannot deploy file to '" + destinationFile + "' because redistribution of '" + output.getFileSpec() + "' is not allowed. Please move file to a userLib folder.";
							throw new BuildException(msg);									
						}
						
						// Uses the same source and strategy as the shared copy, so with both
						// targets the file is written twice.
						deployOutputFile(sourceFile, destinationFile, output);
					}
				}
			}
		}
	}
	//-------------------------------------------------------------------------
	private void deployLaunchFiles(final Workspace workspace, final VersionedComponent versionedComponent)
	{
		// Each launch file is validated and expanded into one or more scripts by deployLaunchFile.
		List<LaunchFile> launchFiles = versionedComponent.getLaunchFiles();

		for(LaunchFile launchFile : launchFiles)
		{
			String productComponentName = m_runtimeLocationProductComponentName;
			// Checked here, before any of this launch file's scripts are written, so
			// deployLaunchFile can use the product name without its own check.
			if(launchFile.getRuntimeLocationType().includesProduct() && (productComponentName == null))
			{
				String msg = "Cannot deploy launch file because property 'runtimeLocationProductComponentName' is null. This property must be set if 'runtimeLocationType' includes 'product'.";
				throw new BuildException(msg);									
			}
			
			LaunchTypeEnum launchType = launchFile.getLaunchType();
			switch(launchType)
			{
				case application: 
					// A service entry produces four scripts (install, uninstall, start, stop)
					// instead of the single launch script.
					if(launchFile.isNtService())
					{
						deployLaunchFile(LaunchFileTypeEnum.applicationserviceinstall, workspace, versionedComponent, launchFile);
						deployLaunchFile(LaunchFileTypeEnum.applicationserviceuninstall, workspace, versionedComponent, launchFile);
						deployLaunchFile(LaunchFileTypeEnum.applicationservicestart, workspace, versionedComponent, launchFile);
						deployLaunchFile(LaunchFileTypeEnum.applicationservicestop, workspace, versionedComponent, launchFile);
					}
					else
					{
						deployLaunchFile(LaunchFileTypeEnum.applicationlaunch, workspace, versionedComponent, launchFile);
					}
					break;
					
				case webserver:
					// A non-service web server gets separate start and stop scripts; a service
					// gets the same four service scripts as an application.
					if(launchFile.isNtService())
					{
						deployLaunchFile(LaunchFileTypeEnum.webserverserviceinstall, workspace, versionedComponent, launchFile);
						deployLaunchFile(LaunchFileTypeEnum.webserverserviceuninstall, workspace, versionedComponent, launchFile);
						deployLaunchFile(LaunchFileTypeEnum.webserverservicestart, workspace, versionedComponent, launchFile);
						deployLaunchFile(LaunchFileTypeEnum.webserverservicestop, workspace, versionedComponent, launchFile);						
					}
					else
					{
						deployLaunchFile(LaunchFileTypeEnum.webserverstart, workspace, versionedComponent, launchFile);
						deployLaunchFile(LaunchFileTypeEnum.webserverstop, workspace, versionedComponent, launchFile);						
					}
					break;
					
				case edit:
					deployLaunchFile(LaunchFileTypeEnum.edit, workspace, versionedComponent, launchFile);
					break;
					
				case browserurl:
					deployLaunchFile(LaunchFileTypeEnum.browserurl, workspace, versionedComponent, launchFile);
					break;
					
				case anttask:
					deployLaunchFile(LaunchFileTypeEnum.anttask, workspace, versionedComponent, launchFile);
					break;
					
				case batfile:
					deployLaunchFile(LaunchFileTypeEnum.batfile, workspace, versionedComponent, launchFile);
					break;
					
				// other has no template, so it shares the failure with unexpected values.
				case other:

				default:
					throw new RuntimeException("Unexpected Launch Type: '" + launchType + "'.");
			}
		}
	}
	//-------------------------------------------------------------------------
	private void deployLaunchFile(final LaunchFileTypeEnum launchFileType, final Workspace workspace, final VersionedComponent versionedComponent, final LaunchFile launchFile)
	{
		//----------------------------------------
		// Get Launch File Information
		//----------------------------------------
		String launchFileName = launchFile.getName();
		// Each case below sets this to the template it renders.
		String templateName = null;
		Map<String,String> tokenReplacementMap = new HashMap<String,String>();
		// Every template gets @COMPONENTNAME@; each case adds the tokens its template uses, and
		// null values are put as they are.
		tokenReplacementMap.put("@COMPONENTNAME@", versionedComponent.getComponentName());
		
		switch(launchFileType)
		{
			case applicationlaunch:
				// The launch, edit, browserurl, anttask and batfile cases use a configured name
				// unchanged; the service and web server cases prefix it, since one name must yield
				// several distinct scripts.
				if(launchFileName == null)
				{
					launchFileName = "launch_" + versionedComponent.getComponentName() + ".bat";
				}
				
				tokenReplacementMap.put("@JAVASTARTCLASS@", launchFile.getJavaStartClass());
				tokenReplacementMap.put("@JAVASTARTCLASSARGS@", launchFile.getJavaStartClassArgs());
				
				templateName = "launch.bat.template";
				break;
				
			case applicationserviceinstall:
				if(launchFileName == null)
				{
					launchFileName = "service_install_" + versionedComponent.getComponentName() + ".bat";
				}
				else
				{
					// Example: name "svc.bat" gives "service_install_svc.bat"; with no name and
					// component "core" the default is "service_install_core.bat".
					launchFileName = "service_install_" + launchFileName;					
				}
				
				tokenReplacementMap.put("@JAVASTARTCLASS@", launchFile.getJavaStartClass());
				tokenReplacementMap.put("@JAVASTARTCLASSARGS@", launchFile.getJavaStartClassArgs());
				tokenReplacementMap.put("@NTSERVICECONFIGFILE@", launchFile.getNtServiceConfigFile());
				
				templateName = "serviceinstallapplication.bat.template";
				break;
								
			case applicationserviceuninstall:
				if(launchFileName == null)
				{
					launchFileName = "service_uninstall_" + versionedComponent.getComponentName() + ".bat";
				}
				else
				{
					launchFileName = "service_uninstall_" + launchFileName;					
				}
				
				tokenReplacementMap.put("@JAVASTARTCLASS@", launchFile.getJavaStartClass());
				tokenReplacementMap.put("@JAVASTARTCLASSARGS@", launchFile.getJavaStartClassArgs());
				tokenReplacementMap.put("@NTSERVICECONFIGFILE@", launchFile.getNtServiceConfigFile());

				templateName = "serviceuninstallapplication.bat.template";
				break;
				
			case applicationservicestart:
				if(launchFileName == null)
				{
					launchFileName = "service_start_" + versionedComponent.getComponentName() + ".bat";
				}
				else
				{
					launchFileName = "service_start_" + launchFileName;					
				}
				
				tokenReplacementMap.put("@JAVASTARTCLASS@", launchFile.getJavaStartClass());
				tokenReplacementMap.put("@JAVASTARTCLASSARGS@", launchFile.getJavaStartClassArgs());
				tokenReplacementMap.put("@NTSERVICECONFIGFILE@", launchFile.getNtServiceConfigFile());

				templateName = "servicestartapplication.bat.template";
				break;
				
			case applicationservicestop:
				if(launchFileName == null)
				{
					launchFileName = "service_stop_" + versionedComponent.getComponentName() + ".bat";
				}
				else
				{
					launchFileName = "service_stop_" + launchFileName;					
				}
				
				tokenReplacementMap.put("@JAVASTARTCLASS@", launchFile.getJavaStartClass());
				tokenReplacementMap.put("@JAVASTARTCLASSARGS@", launchFile.getJavaStartClassArgs());
				tokenReplacementMap.put("@NTSERVICECONFIGFILE@", launchFile.getNtServiceConfigFile());

				templateName = "servicestopapplication.bat.template";
				break;
				
			case webserverstart:
				if(launchFileName == null)
				{
					// Server defaults add "server" before the extension, e.g. component "core"
					// gives "start_coreserver.bat".
					launchFileName = "start_" + versionedComponent.getComponentName() + "server.bat";
				}
				else
				{
					launchFileName = "start_" + launchFileName;					
				}

				tokenReplacementMap.put("@TOMCATSERVERXMLFILE@", launchFile.getTomcatServerXmlFile());
				
				templateName = "startserver.bat.template";
				break;
				
			case webserverstop:
				if(launchFileName == null)
				{
					launchFileName = "stop_" + versionedComponent.getComponentName() + "server.bat";
				}
				else
				{
					launchFileName = "stop_" + launchFileName;					
				}

				tokenReplacementMap.put("@TOMCATSERVERXMLFILE@", launchFile.getTomcatServerXmlFile());
				
				templateName = "stopserver.bat.template";
				break;
				
			case webserverserviceinstall:
				if(launchFileName == null)
				{
					launchFileName = "service_install_" + versionedComponent.getComponentName() + "server.bat";
				}
				else
				{
					launchFileName = "service_install_" + launchFileName;					
				}
				
				tokenReplacementMap.put("@TOMCATSERVERXMLFILE@", launchFile.getTomcatServerXmlFile());
				tokenReplacementMap.put("@NTSERVICECONFIGFILE@", launchFile.getNtServiceConfigFile());
				
				templateName = "serviceinstallserver.bat.template";
				break;
								
			case webserverserviceuninstall:
				if(launchFileName == null)
				{
					launchFileName = "service_uninstall_" + versionedComponent.getComponentName() + "server.bat";
				}
				else
				{
					launchFileName = "service_uninstall_" + launchFileName;					
				}

				tokenReplacementMap.put("@TOMCATSERVERXMLFILE@", launchFile.getTomcatServerXmlFile());
				tokenReplacementMap.put("@NTSERVICECONFIGFILE@", launchFile.getNtServiceConfigFile());

				templateName = "serviceuninstallserver.bat.template";
				break;
				
			case webserverservicestart:
				if(launchFileName == null)
				{
					launchFileName = "service_start_" + versionedComponent.getComponentName() + "server.bat";
				}
				else
				{
					launchFileName = "service_start_" + launchFileName;					
				}

				tokenReplacementMap.put("@TOMCATSERVERXMLFILE@", launchFile.getTomcatServerXmlFile());
				tokenReplacementMap.put("@NTSERVICECONFIGFILE@", launchFile.getNtServiceConfigFile());
				
				templateName = "servicestartserver.bat.template";
				break;
				
			case webserverservicestop:
				if(launchFileName == null)
				{
					launchFileName = "service_stop_" + versionedComponent.getComponentName() + "server.bat";
				}
				else
				{
					launchFileName = "service_stop_" + launchFileName;					
				}

				tokenReplacementMap.put("@TOMCATSERVERXMLFILE@", launchFile.getTomcatServerXmlFile());
				tokenReplacementMap.put("@NTSERVICECONFIGFILE@", launchFile.getNtServiceConfigFile());
				
				templateName = "servicestopserver.bat.template";
				break;

			case edit:
				if(launchFileName == null)
				{
					launchFileName = "edit_" + versionedComponent.getComponentName() + ".bat";
				}
				
				// The edit type is written as its toString text.
				tokenReplacementMap.put("@EDITTYPE@", launchFile.getEditType().toString());
				tokenReplacementMap.put("@EDITFILE@", launchFile.getEditFileName());
				
				templateName = "edit.bat.template";
				break;
				
			case browserurl:
				if(launchFileName == null)
				{
					launchFileName = "browser_" + versionedComponent.getComponentName() + ".bat";
				}
				
				tokenReplacementMap.put("@BROWSERURL@", launchFile.getUrlString());
				
				templateName = "browserurl.bat.template";
				break;
				
			case anttask:
				if(launchFileName == null)
				{
					launchFileName = "ant_" + versionedComponent.getComponentName() + ".bat";
				}
				
				tokenReplacementMap.put("@ANTXMLFILE@", launchFile.getAntXmlFileName());
				tokenReplacementMap.put("@ANTTASK@", launchFile.getAntTask());
				
				templateName = "ant.bat.template";
				break;
				
			case batfile:
				if(launchFileName == null)
				{
					launchFileName = "batfile_" + versionedComponent.getComponentName() + ".bat";
				}
				
				tokenReplacementMap.put("@BATFILE@", launchFile.getBatFileName());
				tokenReplacementMap.put("@BATFILEARGS@", launchFile.getBatFileArgs());
				
				templateName = "executebatfile.bat.template";
				break;
				
			case other:
		
			default:
				// Reached for other and for any type without a template; nothing is written in
				// that case.
				throw new RuntimeException("Unexpected Launch File Type: '" + launchFileType + "'.");
		}

		// Templates come from the development environment component's folder, which is looked up
		// again for every script.
		VersionedComponent developmentEnvironmentVersionedComponent = workspace.getOnlySingleExistingVersionedComponent(workspace.getDevelopmentEnvironmentComponentName());
		
		// Example: template "edit.bat.template" is read from resources/edit.bat.template under
		// that folder.
		String relativeSourcePath = "resources/" + templateName;
		File sourceTemplateFile = new File(developmentEnvironmentVersionedComponent.getDevelopmentFolder(), relativeSourcePath);
		
		//----------------------------------------
		// Deploy Launch File
		//----------------------------------------
		
		//-------------------------------------------------------------------------			
		// Deploy to Shared Bin Folder.
		//-------------------------------------------------------------------------
		if(launchFile.getRuntimeLocationType().includesShared())
		{
			// Shared and product targets get the same rendered content, so a launch file whose
			// location includes both yields two copies.
			File destinationFile = workspace.getRuntimeSharedBinFile(launchFileName);
			deployLaunchFile(sourceTemplateFile, destinationFile, tokenReplacementMap);
		}
		
		//-------------------------------------------------------------------------			
		// Deploy to Products Bin Folder.
		//-------------------------------------------------------------------------
		if(launchFile.getRuntimeLocationType().includesProduct())
		{
			// Not null-checked here, since deployLaunchFiles already rejected a null name for
			// product locations.
			String productComponentName = m_runtimeLocationProductComponentName;
			File destinationFile = workspace.getRuntimeProductsBinFile(productComponentName, launchFileName);
		
			deployLaunchFile(sourceTemplateFile, destinationFile, tokenReplacementMap);
		}
	}
	//-------------------------------------------------------------------------
	private void deployDefaultProductFolders(final Workspace workspace, final String productComponentName)
	{
		//----------------------------------------
		// Create Default Folders Under Product.
		//----------------------------------------
		File sharedConfigFolder = workspace.getRuntimeSharedConfigFolder();
		// mkdirs leaves existing folders in place, so running the task again changes nothing; the
		// shared folders are created even when only product targets are used.
		sharedConfigFolder.mkdirs();
		
		File productsConfigFolder = workspace.getRuntimeProductsConfigFolder(productComponentName);
		productsConfigFolder.mkdirs();

		File sharedLibUserFolder = workspace.getRuntimeSharedLibuserFolder();
		sharedLibUserFolder.mkdirs();

		File productsLibUserFolder = workspace.getRuntimeProductsLibuserFolder(productComponentName);
		productsLibUserFolder.mkdirs();
	}
	//-------------------------------------------------------------------------
	private void deployOutputFile(final File sourceFile, final File destinationFile, final Output output)
	{
		// Verbose logging covers folders as well as files.
		if(m_verbose == true)
		{
			String msg = "Deploying output file from '" + sourceFile + "' to '" + destinationFile + "'.";
			log(msg, Project.MSG_INFO);
		}

		// Folders are only created, not copied; their contents arrive as separate scanned files.
		if(sourceFile.isDirectory())
		{
			// Create a folder (and all parents folders) in runtime environment.
			destinationFile.mkdirs();
		}
		else
		{
			if(output == null)
			{
				// The info.xml path has no output and hence no strategy; the destination is
				// replaced only when the source is newer.
				copyFile(sourceFile, destinationFile, false);
			}
			else
			{
				switch(output.getDuplicateFileStrategy())
				{
					// Falls through to the overwrite copy, which still skips a destination that is
					// newer than the source.
					case unique:
						// Ignore uniqueness problems on the assumption the output merge nodes aren't the same for uniqueness problems, occasionally it will be true...
					case overwrite:
						copyFile(sourceFile, destinationFile, false);
						break;
						
					// Forces the copy regardless of timestamps.
					case overwriteEvenIfOlder:
						copyFile(sourceFile, destinationFile, true);
						break;
						
					// Both merge strategies go to mergeFiles, which tells them apart.
					case mergeaddduplicatekeys:
					case mergereplaceduplicatekeys:
						mergeFiles(sourceFile, destinationFile, output);
						break;
						
					default:
						throw new RuntimeException("Unexpected duplicate file strategy: '" + output.getDuplicateFileStrategy() + "'.");
				}
			}
		}
	}
	//-------------------------------------------------------------------------
	private void deployLaunchFile(final File sourceFile, final File destinationFile, final Map<String,String> tokenReplacementMap)
	{
		// Launch scripts are always rendered over the destination, unlike output files, which may
		// be skipped by age.
		if(m_verbose == true)
		{
			String msg = "Deploying launch file from '" + sourceFile + "' to '" + destinationFile + "'.";
			log(msg, Project.MSG_INFO);
		}

		// Deploy overwrite even if older.
		Utils.copyFile(sourceFile, destinationFile, true, tokenReplacementMap);
	}
	//-------------------------------------------------------------------------
	private void mergeFiles(final File sourceFile, final File destinationFile, final Output output)
	{
		DuplicateFileStrategyEnum duplicateFileStrategy = output.getDuplicateFileStrategy();
		FileTypeEnum fileType = output.getFileType();

		// Rejects file types the strategy cannot merge before the destination is touched.
		if(duplicateFileStrategy.fileTypeCanBeMerged(fileType) == false)
		{
			String msg = "Can not deploy output '" + output + "'.  File type '" + fileType + "' does not support duplicate file strategy: '" + duplicateFileStrategy + "'.";
			throw new RuntimeException(msg);
		}

		// With no destination yet there is nothing to merge, e.g. when this is the first output to
		// reach that path.
		if(destinationFile.exists() == false)
		{
			// duplicateFileStrategy was irrelevant so just copy the file (i.e. overwrite all previous duplicates) regardless of duplicate file strategy.
			Utils.copyFile(sourceFile, destinationFile, true);
		}
		else
		{
			if(fileType.isProperties())
			{
				// NOTE: Merge duplicate keys is not supported for properties file type, so only 'replace' logic is implemented.
				
				if(duplicateFileStrategy == DuplicateFileStrategyEnum.mergeaddduplicatekeys)
				{
					// Properties can only be merged by replacing keys, so the add strategy is
					// refused here even when fileTypeCanBeMerged passed it.
					String msg = "Can not deploy output '" + output + "'.  File type '" + fileType + "' does not support duplicate file strategy: '" + duplicateFileStrategy + "'.";
					throw new RuntimeException(msg);
				}
				
				try
				{
					Properties sourceProperties = new Properties();
					try(FileInputStream sourceStream = new FileInputStream(sourceFile))
					{
						sourceProperties.load(sourceStream);
					}

					Properties destinationProperties = new Properties();
					try(FileInputStream destinationStream = new FileInputStream(destinationFile))
					{
						destinationProperties.load(destinationStream);
					}

					// Source keys override destination keys and destination-only keys stay:
					// destination a=1,b=2 plus source b=3,c=4 gives a=1,b=3,c=4.
					for(Map.Entry<Object, Object> entry : sourceProperties.entrySet())
					{
						String sourceKey = (String)entry.getKey();
						String sourceValue = (String)entry.getValue();
						destinationProperties.setProperty(sourceKey, sourceValue);
					}

					try(FileOutputStream outputStream = new FileOutputStream(destinationFile))
					{
						// store rewrites the whole file: earlier comments and key order are not
						// kept, and a date comment line is written.
						destinationProperties.store(outputStream, null);
					}
				}
				catch(IOException e)
				{
					throw new RuntimeException(e);
				}
			}
			else if(fileType.isXml())
			{
				// True selects replace mode; false keeps existing nodes and adds the source leaves
				// beside them.
				boolean shouldReplaceDuplicateNodes = duplicateFileStrategy.isMergeReplaceDuplicateKeys();
				
				Document sourceXmlDoc = Utils.parseXmlFile(sourceFile);
				Document destinationXmlDoc = Utils.parseXmlFile(destinationFile);

				// Each source leaf is imported into the destination document, since DOM nodes
				// cannot be inserted into another document, and is located by the xpath of its
				// source position.
				NodeList sourceLeafElements = Utils.getLeafElements(sourceXmlDoc);
				for(int i = 0; i < sourceLeafElements.getLength(); i++)
				{
					Element sourceLeafElement = (Element)sourceLeafElements.item(i);
					Element newLeafElement = (Element)destinationXmlDoc.importNode(sourceLeafElement, true);
					boolean addNewLeafElement = true;
					String xpath = Utils.getXpath(sourceLeafElement);
					
					if(shouldReplaceDuplicateNodes)
					{
						// New leaf element specifies the text that remains that uniquely identifies the leaf node.
						// There may be multiple leaf elements matching the same xpath, see note 02 below.
						NodeList destinationLeafElements = Utils.selectNodeList(destinationXmlDoc, xpath);
						
						// NOTE 02: There should only ever be one leaf node at each duplicate key location.
						//          Code below is not hyper-efficient but should work fine under the vast majority of use cases.
						for(int j = 0; j < destinationLeafElements.getLength(); j++)
						{
							Element destinationLeafElement = (Element)destinationLeafElements.item(j);
							
							// Replace the first occurrence of the duplicate key with the new (i.e. source) value.
							Node parentNode = destinationLeafElement.getParentNode();
							// Example with two destination matches: at j=0 the new node is
							// inserted before the first match and that match removed, at j=1 the
							// second is removed, leaving one node where the first match stood.
							if(j == 0)
							{
								parentNode.insertBefore(newLeafElement, destinationLeafElement);
								addNewLeafElement = false;
							}
							
							// Ensure only one leaf node at this key location, remove all other entries.
							parentNode.removeChild(destinationLeafElement);
						}
					}
					
					// Reached in add mode, or in replace mode when the xpath found nothing; add
					// mode can therefore leave several leaves at one key.
					if(addNewLeafElement)
					{
						// Insert leaf element at key location.
						Utils.insertElementAtXpath(newLeafElement, xpath);
					}
				}
				
				// The merged document is written back over the destination only after all leaves
				// are applied.
				Utils.serializeXmlFile(destinationXmlDoc, destinationFile);
			}
			else
			{
				// Types that pass fileTypeCanBeMerged but are neither properties nor XML end here.
				throw new RuntimeException("Unexpected file type '" + fileType + "' while merging outputs.");
			}
		}
	}
	//-------------------------------------------------------------------------
	private File[] getFilesAndFoldersToDeploy(final File baseDirectory, final String fileSpec)
	{
		DirectoryScanner ds = new DirectoryScanner();
		String[] includes = {fileSpec};
		ds.setIncludes(includes);
		ds.addDefaultExcludes();
		ds.setBasedir(baseDirectory);
		ds.setCaseSensitive(false);
		ds.scan();
			
		String[] fileNames = ds.getIncludedFiles();
		String[] folderNames = ds.getIncludedDirectories();
		// Files fill the start of the array and folders follow from offset fileCount; e.g. 3 files
		// and 2 folders take indexes 0 to 2 and 3 to 4.
		File[] filesAndFolders = new File[fileNames.length + folderNames.length];
		
		// Copy fileNames
		int fileCount = fileNames.length;
		for(int i = 0; i < fileCount; i++)
		{
			filesAndFolders[i] = new File(baseDirectory, fileNames[i]);
		}
		
		// Copy folderNames
		for(int i = 0; i < folderNames.length; i++)
		{
			filesAndFolders[fileCount + i] = new File(baseDirectory, folderNames[i]);
		}
		
		// The scanner's names are relative, so each is rebuilt against baseDirectory; no match
		// gives an empty array.
		return filesAndFolders;
	}
	//-------------------------------------------------------------------------
	private void copyFile(final File sourceFile, final File destinationFile, final boolean overwriteEvenIfOlder)
	{
		FileUtils fileUtils = FileUtils.getFileUtils();
		try
		{
			//-------------------------------------------------------------------------			
			// Copy sourceFile to destinationFile if sourceFile last modified date is 'newer than' existing destinationFile last modified date (or if destinationFile doesn't exist).
			// If overwriteEvenIfOlder is set, the destination file is always overwritten.
			//-------------------------------------------------------------------------
			// WARNING: Does not handle issue with precision of last modified date stored in most file systems.  Use overwriteEvenIfOlder if the file is expected to be exactly the same as previous.
			boolean preserveLastModified = true;
			// Ant's FileUtils copies when the destination is missing or older, or always when
			// overwriteEvenIfOlder is true; keeping the source timestamp lets the next run's age
			// check treat an unchanged copy as current.
			fileUtils.copyFile(sourceFile, destinationFile, null, overwriteEvenIfOlder, preserveLastModified);
		}
		catch(IOException e)
		{
			// I/O failures are rethrown unchecked, so one failed copy stops the whole task.
			throw new RuntimeException(e);
		}
	}
	//-------------------------------------------------------------------------
}
