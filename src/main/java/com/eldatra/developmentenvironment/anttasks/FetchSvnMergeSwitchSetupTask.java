/*
 * Resolves, for a list of components and versions, the Subversion URL each one maps to and
 * publishes the results as Ant properties. execute checks the attributes and then walks the
 * dependency graph one level at a time. For each component, getSvnComponentUrl maps its working
 * copy's trunk or branch URL to a target URL for the chosen scope. The component's info.xml is
 * then read from that URL, and addDependenciesToToBeProcessedMap queues its non-third-party
 * dependencies for the next level. Resolved components keep their first-visit order, and a
 * component needed at two versions fails the build.
 */
package com.eldatra.developmentenvironment.anttasks;

import com.eldatra.bootstrap.components.Component;
import com.eldatra.bootstrap.components.ComponentTypeEnum;
import com.eldatra.bootstrap.components.ComponentVersion;
import com.eldatra.bootstrap.components.Version;
import com.eldatra.bootstrap.components.VersionedComponent;
import com.eldatra.developmentenvironment.util.FetchSvnUtils;
import com.eldatra.developmentenvironment.util.SvnRepositoryLocationScopeEnum;
import com.eldatra.developmentenvironment.util.SvnUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FetchSvnMergeSwitchSetupTask extends FetchSvnAbstractTask
{
	/**
	 * When false only the listed components are resolved; when true their dependencies are
	 * followed level by level until a level adds nothing new.
	 */
	private boolean						                    m_recursive;
    /**
     * Seeds of the walk, parsed by setComponentVersions; execute iterates it directly, so the
     * componentVersions attribute must be set.
     */
    private List<ComponentVersion>                          m_componentVersions;
	/**
	 * Selects the case taken in getSvnComponentUrl; execute fails the build when it is unset.
	 */
	private SvnRepositoryLocationScopeEnum				    m_repositoryLocationScope;
	/**
	 * Passed unchanged to every release, issue and temp branch URL conversion.
	 */
	private boolean									        m_tag;
	/**
	 * Required by execute when the scope reports an issue branch.
	 */
	private String									        m_issueNumber;
	/**
	 * Required by execute when the scope reports a temp branch.
	 */
	private String									        m_tempLabel;
	/**
	 * Each property-name field from here on, when set, makes execute build and publish one
	 * semicolon-terminated list under that Ant property; when null that list is neither built nor
	 * published.
	 */
	private String									        m_componentsProperty;
	private String									        m_componentsVersionsProperty;
    private String                                          m_componentsComponentVersionsProperty;
	private String									        m_componentsHomesProperty;
	private String									        m_componentsSvnUrlsProperty;
	/**
	 * Entries of this list have the form home,url; and pair each component's home folder with its
	 * resolved URL.
	 */
	private String									        m_componentsHomesAndSvnUrlsProperty;
	
	public boolean isRecursive()
	{
		return m_recursive;
	}
	public void setRecursive(boolean recursive)
	{
		m_recursive = recursive;
	}
    public List<ComponentVersion> getComponentVersions()
    {
        return m_componentVersions;
    }
    /**
     * Splits on semicolons and parses each piece with ComponentVersion.getComponentVersion.
     * String.split drops trailing empty pieces, so a trailing semicolon adds no entry, and a value
     * made only of semicolons yields no pieces and throws.
     */
    public void setComponentVersions(String componentVersions)
    {
        String[] componentVersionArray = componentVersions.split(";");
        if (componentVersionArray.length < 1)
        {
            throw new RuntimeException("ComponentVersions argument must contain at least one component: '" + componentVersions + "'.");
        }
        m_componentVersions = new ArrayList<ComponentVersion>();
        for (String componentVersionString : componentVersionArray)
        {
            m_componentVersions.add(ComponentVersion.getComponentVersion(componentVersionString));
        }
    }
    public SvnRepositoryLocationScopeEnum getRepositoryLocationScope()
    {
        return m_repositoryLocationScope;
    }
    /**
     * Enum.valueOf needs the exact constant name, such as TRUNK_RESPECT_VERSION, and throws
     * IllegalArgumentException for anything else.
     */
    public void setRepositoryLocationScope(String scope)
    {
        m_repositoryLocationScope = SvnRepositoryLocationScopeEnum.valueOf(scope);
    }
	public boolean isTag()
	{
		return m_tag;
	}
	public void setTag(boolean tag)
	{
		m_tag = tag;
	}
    public void setIssueNumber(String issueNumber)
    {
        m_issueNumber = issueNumber;
    }
    public void setTempLabel(String tempLabel)
    {
        m_tempLabel = tempLabel;
    }
    public void setComponentsProperty(String componentsPropertyName)
    {
        m_componentsProperty = componentsPropertyName;
    }
    public void setComponentsVersionsProperty(String componentsPropertyName)
    {
        m_componentsVersionsProperty = componentsPropertyName;
    }
    public void setComponentsComponentVersionsProperty(String componentsPropertyName)
    {
        m_componentsComponentVersionsProperty = componentsPropertyName;
    }
    public void setComponentsHomesProperty(String componentsPropertyName)
    {
        m_componentsHomesProperty = componentsPropertyName;
    }
	public void setComponentsSvnUrlsProperty(String componentsSvnUrlsProperty)
	{
		m_componentsSvnUrlsProperty = componentsSvnUrlsProperty;
	}
	public void setComponentsHomesAndSvnUrlsProperty(String componentsHomesAndSvnUrlsProperty)
	{
		m_componentsHomesAndSvnUrlsProperty = componentsHomesAndSvnUrlsProperty;
	}
	@Override
	public void execute() throws BuildException
	{
        super.execute();

        // check for required attributes
        if (m_repositoryLocationScope == null)
        {
            // throwBuildException never returns, so a null scope is never dereferenced by the
            // checks that follow.
            throwBuildException("the repositoryLocationScope attribute is not set");
        }
        if (m_repositoryLocationScope.isIssueBranch() && m_issueNumber == null)
        {
            throwBuildException("the issueNumber attribute is not set");
        }
        if (m_repositoryLocationScope.isTempBranch() && m_tempLabel == null)
        {
            throwBuildException("the tempLabel attribute is not set");
        }
        
        // beingProcessedMap holds the current level and alreadyProcessedMap every resolved
        // component with its version. The first-visit order of alreadyProcessedMap later fixes the
        // order of every published list, and the URL map keeps the resolved URL per component.
        LinkedHashMap<String, Version> beingProcessedMap = new LinkedHashMap<String, Version>();
        LinkedHashMap<String, Version> alreadyProcessedMap = new LinkedHashMap<String, Version>();
        LinkedHashMap<String, String> componentNameToSvnComponentUrlMap = new LinkedHashMap<String, String>();
        // A name listed twice keeps its first position but takes the last version given for it.
        for (ComponentVersion componentVersion : m_componentVersions)
        {
            String componentName = componentVersion.getComponentName();
            Version version = componentVersion.getVersion();
            beingProcessedMap.put(componentName, version);
        }
        // Each pass handles one level of the dependency graph.
        while (!beingProcessedMap.isEmpty())
        {
            LinkedHashMap<String, Version> toBeProcessedMap = new LinkedHashMap<String, Version>();
        
            for (Map.Entry<String, Version> entry : beingProcessedMap.entrySet())
            {
                String componentName = entry.getKey();
                Version version = entry.getValue();
                Version alreadyProcessedVersion = alreadyProcessedMap.get(componentName);
                if (alreadyProcessedVersion == null)
                {
                    // This is the first occurrence of this component in this levelSet. Now
                    // we have to find the component.
                    
                    if (isVerbose())
                    {
                        String msg = "Processing component '" + componentName + "' version '" + version + "'.";
                        log(msg, Project.MSG_INFO);
                    }
                    // Returns null when no URL exists for the scope, or, for the
                    // version-respecting scopes, when the info.xml version differs from the
                    // requested one.
                    String svnComponentUrl = getSvnComponentUrl(getSvnClientManager(), componentName, version);
                    if (svnComponentUrl == null)
                    {
                        throwBuildException("component '" + componentName + "' does not exist in svn for version '" + version);
                    }
                    String svnComponentInfoXmlUrl = FetchSvnUtils.getSvnComponentInfoXmlUrl(svnComponentUrl);
                    // A null result means there is no readable info.xml at that URL, which is
                    // treated the same as a missing component.
                    String infoXmlString = FetchSvnUtils.getFileContentsFromSvnRepository(svnComponentInfoXmlUrl);
                    if (infoXmlString == null)
                    {
                        throwBuildException("component '" + componentName + "' does not exist in svn for version '" + version);
                    }
                    // Recorded only after both lookups succeed, so the map holds resolved
                    // components only.
                    alreadyProcessedMap.put(componentName, version);
                    componentNameToSvnComponentUrlMap.put(componentName, svnComponentUrl);
                    // Dependencies go into the next level's map, never into the map being
                    // iterated.
                    addDependenciesToToBeProcessedMap(infoXmlString, toBeProcessedMap);
                }
                else
                {
                    // This component has already been processed. So now we have to
                    // verify that its dependency was for the same version as it is for now.
                    
                    if (!alreadyProcessedVersion.equals(version))
                    {
                        // Example: A resolved at 1.0 in an earlier level and requested at 2.0 in a
                        // later level fails the build here.
                        throwConflictingDependenciesBuildException(componentName, alreadyProcessedVersion, version);
                    }
                }
            }
            if (!m_recursive)
            {
                // Clearing ends the loop after the listed components; their dependencies were
                // parsed but are dropped.
                toBeProcessedMap.clear();
            }
            else
            {
                for (String alreadyProcessedComponentName : alreadyProcessedMap.keySet())
                {
                    // Map.remove(key, value) drops an entry only when its version equals the
                    // resolved one. A component seen earlier at a different version therefore
                    // stays queued and hits the conflict check in the next pass. Because
                    // same-version entries are dropped, a cycle such as A needing B and B needing
                    // A also ends.
                    toBeProcessedMap.remove(alreadyProcessedComponentName, alreadyProcessedMap.get(alreadyProcessedComponentName));
                }
            }
            beingProcessedMap = toBeProcessedMap;
        }
        
        Project project = getProject();
        StringBuilder componentNamesStringBuilder = new StringBuilder();
        StringBuilder versionsStringBuilder = new StringBuilder();
        StringBuilder componentVersionsStringBuilder = new StringBuilder();
        StringBuilder componentHomesStringBuilder = new StringBuilder();
        StringBuilder componentSvnUrlsStringBuilder = new StringBuilder();
        StringBuilder componentHomesAndSvnUrlsStringBuilder = new StringBuilder();
        // Every enabled list gets one semicolon-terminated entry per component; listed components
        // A and B that both need C give the components list A;B;C;.
        for (Map.Entry<String, Version> entry : alreadyProcessedMap.entrySet())
        {
            String componentName = entry.getKey();
            Version version = entry.getValue();
            if (m_componentsProperty != null)
            {
                componentNamesStringBuilder.append(componentName);
                componentNamesStringBuilder.append(";");
            }
            if (m_componentsVersionsProperty != null)
            {
                versionsStringBuilder.append(version.getVersionString());
                versionsStringBuilder.append(";");
            }
            if (m_componentsComponentVersionsProperty != null)
            {
                ComponentVersion componentVersion = ComponentVersion.getComponentVersion(componentName, version);
                componentVersionsStringBuilder.append(componentVersion.getComponentVersionString());
                componentVersionsStringBuilder.append(";");
            }
            if (m_componentsHomesProperty != null)
            {
                // The home folder comes from the workspace's versioned component, so it is the
                // local path whatever URL was resolved.
                VersionedComponent versionedComponent = getVersionedComponent(componentName);
                componentHomesStringBuilder.append(FetchSvnUtils.getHomeFolder(versionedComponent));
                componentHomesStringBuilder.append(";");
            }
            if (m_componentsSvnUrlsProperty != null)
            {
                String componentSvnUrl = componentNameToSvnComponentUrlMap.get(componentName);
                componentSvnUrlsStringBuilder.append(componentSvnUrl);
                componentSvnUrlsStringBuilder.append(";");
            }
            if (m_componentsHomesAndSvnUrlsProperty != null)
            {
                VersionedComponent versionedComponent = getVersionedComponent(componentName);
                String componentSvnUrl = componentNameToSvnComponentUrlMap.get(componentName);
                componentHomesAndSvnUrlsStringBuilder.append(FetchSvnUtils.getHomeFolder(versionedComponent));
                componentHomesAndSvnUrlsStringBuilder.append(",");
                componentHomesAndSvnUrlsStringBuilder.append(componentSvnUrl);
                componentHomesAndSvnUrlsStringBuilder.append(";");
            }
        }
        // Ant's setNewProperty leaves an already defined property unchanged, so these values only
        // take effect for properties not set earlier.
        if (m_componentsProperty != null)
        {
            project.setNewProperty(m_componentsProperty, componentNamesStringBuilder.toString());
        }
        if (m_componentsVersionsProperty != null)
        {
            project.setNewProperty(m_componentsVersionsProperty, versionsStringBuilder.toString());
        }
        if (m_componentsComponentVersionsProperty != null)
        {
            project.setNewProperty(m_componentsComponentVersionsProperty, componentVersionsStringBuilder.toString());
        }
        if (m_componentsHomesProperty != null)
        {
            project.setNewProperty(m_componentsHomesProperty, componentHomesStringBuilder.toString());
        }
        if (m_componentsSvnUrlsProperty != null)
        {
            project.setNewProperty(m_componentsSvnUrlsProperty, componentSvnUrlsStringBuilder.toString());
        }
        if (m_componentsHomesAndSvnUrlsProperty != null)
        {
            project.setNewProperty(m_componentsHomesAndSvnUrlsProperty, componentHomesAndSvnUrlsStringBuilder.toString());
        }
	}
    /**
     * Reads each Dependency element under /Component/Dependencies of the info.xml text and queues
     * its name and version, skipping dependencies whose workspace component has a null or
     * third-party type.
     */
    private void addDependenciesToToBeProcessedMap(String infoXmlString, Map<String, Version> toBeProcessedMap)
    {
        String xpath = "/Component/Dependencies/Dependency";
        NodeList nodeList = FetchSvnUtils.selectNodeListFromXmlString(infoXmlString, xpath);
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Element dependencyElement = (Element)nodeList.item(i);
            String dependentComponentName = dependencyElement.getAttribute("name");
            String dependentVersionString = dependencyElement.getAttribute("version");
            
            // Check the type of dependent component. If it's a third-party component, we ignore it.
            Component component = getWorkspace().getComponent(dependentComponentName);
            // The type is read straight off the workspace lookup, so each dependency named in
            // info.xml is expected to be known to the workspace.
            ComponentTypeEnum componentType = component.getComponentType();
            if (componentType != null && componentType.isNotThirdParty())
            {
                Version dependentVersion = Version.getVersion(dependentVersionString);
                // put returns the version queued earlier in this same level. In recursive mode, A
                // needing C 1.0 and B needing C 2.0 in one level fails here; in non-recursive mode
                // the later version wins, since the map is cleared anyway.
                Version otherVersion = toBeProcessedMap.put(dependentComponentName, dependentVersion);
                if (m_recursive && otherVersion != null && !otherVersion.equals(dependentVersion))
                {
                    throwConflictingDependenciesBuildException(dependentComponentName, otherVersion, dependentVersion);
                }
            }
        }
    }
	/**
	 * Maps the working copy's URL to the target URL for the scope. Returns null when that target
	 * does not exist or, for the version-respecting scopes, when its info.xml version is absent or
	 * differs from version; execute turns null into a build failure.
	 */
	private String getSvnComponentUrl(SVNClientManager svnClientManager, String componentName, Version version)
	{
		String svnComponentUrl = null;

		VersionedComponent workingCopyVersionedComponent = getVersionedComponent(componentName);
		// The starting point is always the URL of the component's local home folder, which must be
		// a trunk or branch URL.
		String workingCopySvnUrl = SvnUtils.getUrlForWorkingCopyPath(svnClientManager, FetchSvnUtils.getHomeFolder(workingCopyVersionedComponent));
		if (!getSvnUrlConverter().isSvnTrunkUrlOrSvnBranchUrl(workingCopySvnUrl))
		{
			throw new RuntimeException("SVN URL for current working copy of \'" +
					workingCopyVersionedComponent.toString() + "\' is not a trunk or branch url: \'" + workingCopySvnUrl + "\'.");
		}
			
		switch (m_repositoryLocationScope)
		{
		// Both trunk scopes resolve the trunk URL. Only the respect variant compares the info.xml
		// version, so the ignore variant never uses version.
		case TRUNK_IGNORE_VERSION: // fall through
		case TRUNK_RESPECT_VERSION:
			// If the current working copy is a branch, then we have to switch it to the trunk.
			// If it's currently trunk, then we leave it.
			if (getSvnUrlConverter().isSvnTrunkUrl(workingCopySvnUrl))
			{
				svnComponentUrl = workingCopySvnUrl;
			}
			else
			{
				svnComponentUrl = getSvnUrlConverter().convertSvnComponentBranchUrlToSvnComponentTrunkUrl(workingCopySvnUrl);
			}
			if (!FetchSvnUtils.doesSvnUrlExist(svnComponentUrl))
			{
				svnComponentUrl = null;
			}
			else if (m_repositoryLocationScope == SvnRepositoryLocationScopeEnum.TRUNK_RESPECT_VERSION)
			{
				Version infoXmlVersion = FetchSvnUtils.getSvnComponentInfoXmlVersion(svnComponentUrl);
				if ((infoXmlVersion == null) || !infoXmlVersion.equals(version))
				{
					svnComponentUrl = null;
				}
			}
			break;
		// There is no fallback here, so a missing release branch yields null.
		case RELEASE_BRANCH:
				// Convert the current trunk or branch url to the release branch url
				// for the specified version.
				if (getSvnUrlConverter().isSvnTrunkUrl(workingCopySvnUrl))
				{
					svnComponentUrl = getSvnUrlConverter().convertSvnComponentTrunkUrlToSvnComponentReleaseBranchUrl(workingCopySvnUrl,
							version, m_tag);
				}
				else
				{
					svnComponentUrl = getSvnUrlConverter().convertSvnComponentBranchUrlToSvnComponentReleaseBranchUrl(workingCopySvnUrl,
							version, m_tag);
				}
				if (!FetchSvnUtils.doesSvnUrlExist(svnComponentUrl))
				{
					svnComponentUrl = null;
				}
				break;
		case RELEASE_BRANCH_AND_TRUNK_IGNORE_VERSION: //fall through
		// Tries the release branch first and falls back to the trunk, leaving null when neither
		// exists. The version is only checked on the trunk fallback, since the release branch URL
		// is itself built from version.
		case RELEASE_BRANCH_AND_TRUNK_RESPECT_VERSION:
				{
					// If the current working copy is a trunk url then try to switch it to the release branch
					// for the specified version. If the release branch doesn't exist, then just leave it on the trunk.
					String svnComponentTrunkUrl = null;
					String svnComponentBranchUrl = null;
					if (getSvnUrlConverter().isSvnTrunkUrl(workingCopySvnUrl))
					{
						svnComponentTrunkUrl = workingCopySvnUrl;
						svnComponentBranchUrl = getSvnUrlConverter().convertSvnComponentTrunkUrlToSvnComponentReleaseBranchUrl(workingCopySvnUrl,
								version, m_tag);
					}
					else
					{
						svnComponentTrunkUrl = getSvnUrlConverter().convertSvnComponentBranchUrlToSvnComponentTrunkUrl(workingCopySvnUrl);
						svnComponentBranchUrl = getSvnUrlConverter().convertSvnComponentBranchUrlToSvnComponentReleaseBranchUrl(workingCopySvnUrl,
								version, m_tag);
					}
					if (FetchSvnUtils.doesSvnUrlExist(svnComponentBranchUrl))
					{
						svnComponentUrl = svnComponentBranchUrl;
					}
					else if (FetchSvnUtils.doesSvnUrlExist(svnComponentTrunkUrl))
					{
						svnComponentUrl = svnComponentTrunkUrl;
						if (m_repositoryLocationScope == SvnRepositoryLocationScopeEnum.RELEASE_BRANCH_AND_TRUNK_RESPECT_VERSION)
						{
							Version infoXmlVersion = FetchSvnUtils.getSvnComponentInfoXmlVersion(svnComponentUrl);
							if ((infoXmlVersion == null) || !infoXmlVersion.equals(version))
							{
								svnComponentUrl = null;
							}
						}
					}
				}
			break;
		// Issue and temp branches are located by m_issueNumber or m_tempLabel rather than by
		// version; execute has already required the matching value.
		case ISSUE_BRANCH:
			// Convert the current trunk or branch url to the issue branch url
			// for the specified issue number.
			if (getSvnUrlConverter().isSvnTrunkUrl(workingCopySvnUrl))
			{
				svnComponentUrl = getSvnUrlConverter().convertSvnComponentTrunkUrlToSvnComponentIssueBranchUrl(workingCopySvnUrl, m_issueNumber, m_tag);
			}
			else
			{
				svnComponentUrl = getSvnUrlConverter().convertSvnComponentBranchUrlToSvnComponentIssueBranchUrl(workingCopySvnUrl, m_issueNumber, m_tag);
			}
			if (!FetchSvnUtils.doesSvnUrlExist(svnComponentUrl))
			{
				svnComponentUrl = null;
			}
			break;
		case TEMP_BRANCH:
			// Convert the current trunk or branch url to the temp branch url
			// for the specified temp label.
			if (getSvnUrlConverter().isSvnTrunkUrl(workingCopySvnUrl))
			{
				svnComponentUrl = getSvnUrlConverter().convertSvnComponentTrunkUrlToSvnComponentTempBranchUrl(workingCopySvnUrl, m_tempLabel, m_tag);
			}
			else
			{
				svnComponentUrl = getSvnUrlConverter().convertSvnComponentBranchUrlToSvnComponentTempBranchUrl(workingCopySvnUrl, m_tempLabel, m_tag);
			}
			if (!FetchSvnUtils.doesSvnUrlExist(svnComponentUrl))
			{
				svnComponentUrl = null;
			}
			break;
		default:
			// Reached for any scope constant not handled by the cases above.
			throw new RuntimeException("Unknown svnRepositoryLocationScope: \'" + m_repositoryLocationScope + "\'.");
		}

		return svnComponentUrl;
	}
	/**
	 * Always throws after prefixing the reason with a fixed sentence; callers rely on it never
	 * returning.
	 */
	private void throwBuildException(String reason)
	{
		String msg = "Can not determine svn component urls because " + reason + ".";
		throw new BuildException(msg);
	}
	private void throwConflictingDependenciesBuildException(String componentName, Version version1, Version version2)
	{
		// The reason starts with "of conflicting dependencies", so the full message reads "Can not
		// determine svn component urls because of conflicting dependencies. ...".
		throwBuildException("of conflicting dependencies. " +
				"Component '" + componentName + "' needs versions '" + version1 + "' and '" + version2 + "'");
	}
}
