/*
 * For each given component version, finds the component's working-copy home, reads that working
 * copy's SVN URL and converts it into a release, issue or temp branch URL, or a tag URL when tag
 * is set. After super.execute sets up the client and converter, the location type and the
 * attribute it needs are checked before any SVN access. Results are gathered in home order and
 * then joined into whichever of the three output properties were named.
 */
package com.eldatra.developmentenvironment.anttasks;

import com.eldatra.bootstrap.components.ComponentVersion;
import com.eldatra.bootstrap.components.Version;
import com.eldatra.bootstrap.components.VersionedComponent;
import com.eldatra.developmentenvironment.util.FetchSvnUtils;
import com.eldatra.developmentenvironment.util.SvnRepositoryLocationTypeEnum;
import com.eldatra.developmentenvironment.util.SvnUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class FetchSvnCopySetupTask extends FetchSvnAbstractTask {
    private boolean m_recursive;
    private List<ComponentVersion> m_componentVersions;
    private SvnRepositoryLocationTypeEnum m_repositoryLocationType;
    private boolean m_tag;
    private String m_issueNumber;
    private String m_tempLabel;
    private String m_componentsHomesProperty;
    private String m_componentsSvnUrlsProperty;
    private String m_componentsHomesAndSvnUrlsProperty;

    public FetchSvnCopySetupTask() {}

    public boolean isRecursive() {
        return m_recursive;
    }

    public void setRecursive(boolean recursive) {
        m_recursive = recursive;
    }

    public List<ComponentVersion> getComponentVersions() {
        return m_componentVersions;
    }

    /**
     * split drops trailing empty strings, so the check fails only for input made solely of
     * separators. For example, ";" or ";;" give a length of 0, while "" gives [""] and passes.
     */
    public void setComponentVersions(String componentVersions) {
        String[] componentVersionArray = componentVersions.split(LIST_SEPARATOR);
        if (componentVersionArray.length < 1) {
            throw new RuntimeException("ComponentVersions argument must contain at least one component: '" + componentVersions + "'.");
        }
        m_componentVersions = new ArrayList<>();
        for (String componentVersionString : componentVersionArray) {
            // Each list entry is parsed on its own, and the parsed versions are kept in attribute
            // order.
            m_componentVersions.add(ComponentVersion.getComponentVersion(componentVersionString));
        }
    }

    public SvnRepositoryLocationTypeEnum getRepositoryLocationType() {
        return m_repositoryLocationType;
    }

    public void setRepositoryLocationType(String repositoryLocationTypeEnumString) {
        // valueOf needs the exact, case-sensitive constant name and throws
        // IllegalArgumentException for any other text.
        m_repositoryLocationType = SvnRepositoryLocationTypeEnum.valueOf(repositoryLocationTypeEnumString);
    }

    public boolean isTag() {
        return m_tag;
    }

    public void setTag(boolean tag) {
        m_tag = tag;
    }

    public String getIssueNumber() {
        return m_issueNumber;
    }

    public void setIssueNumber(String issueNumber) {
        m_issueNumber = issueNumber;
    }

    public String getTempLabel() {
        return m_tempLabel;
    }

    public void setTempLabel(String tempLabel) {
        m_tempLabel = tempLabel;
    }

    public void setComponentsHomesProperty(String componentsPropertyName) {
        m_componentsHomesProperty = componentsPropertyName;
    }

    public void setComponentsSvnUrlsProperty(String componentsSvnUrlsProperty) {
        m_componentsSvnUrlsProperty = componentsSvnUrlsProperty;
    }

    public void setComponentsHomesAndSvnUrlsProperty(String componentsHomesAndSvnUrlsProperty) {
        m_componentsHomesAndSvnUrlsProperty = componentsHomesAndSvnUrlsProperty;
    }

    @Override
    public void execute() throws BuildException {
        super.execute();

        // This check must come first: the following switch would throw NullPointerException on a
        // null enum.
        if (getRepositoryLocationType() == null) {
            throw new BuildException("The repositoryLocationType attribute is not set.");
        }
        // RELEASE needs no extra attribute. ISSUE needs issueNumber and TEMP needs tempLabel.
        // Checking here stops the task before any component is looked up.
        switch (getRepositoryLocationType()) {
            case RELEASE:
                break;
            case ISSUE:
                if (getIssueNumber() == null) {
                    throw new BuildException("The issueNumber attribute is not set.");
                }
                break;
            case TEMP:
                if (getTempLabel() == null) {
                    throw new BuildException("The tempLabel attribute is not set.");
                }
                break;
            default:
                throw new RuntimeException("Unexpected repository location type: '" + getRepositoryLocationType() + "'.");
        }

        // Iteration follows the order of the component versions. If two entries share a home, the
        // later URL replaces the earlier one but keeps its first position.
        LinkedHashMap<String, String> componentHomeToSvnTargetUrlMap = new LinkedHashMap<>();
        for (ComponentVersion componentVersion : getComponentVersions()) {
            String componentName = componentVersion.getComponentName();

            Version version = componentVersion.getVersion();
            VersionedComponent versionedComponent = getVersionedComponent(componentName, version);

            String componentHome = FetchSvnUtils.getHomeFolder(versionedComponent);
            // The source URL is read from the working copy itself, so the home folder must be an
            // SVN working copy.
            String svnWorkingCopyUrl = SvnUtils.getUrlForWorkingCopyPath(getSvnClientManager(), componentHome);
            String svnTargetUrl = null;
            // A trunk URL and a branch URL each have their own converter method. The release case
            // passes the component's version, the other two pass the issue number or temp label,
            // and all three pass the tag flag.
            switch (getRepositoryLocationType()) {
                case RELEASE:
                    if (getSvnUrlConverter().isSvnTrunkUrl(svnWorkingCopyUrl)) {
                        svnTargetUrl =
                                getSvnUrlConverter().convertSvnComponentTrunkUrlToSvnComponentReleaseBranchUrl(svnWorkingCopyUrl, version, isTag());
                    } else {
                        svnTargetUrl =
                                getSvnUrlConverter().convertSvnComponentBranchUrlToSvnComponentReleaseBranchUrl(svnWorkingCopyUrl, version, isTag());
                    }
                    break;
                case ISSUE:
                    if (getSvnUrlConverter().isSvnTrunkUrl(svnWorkingCopyUrl)) {
                        svnTargetUrl =
                                getSvnUrlConverter().convertSvnComponentTrunkUrlToSvnComponentIssueBranchUrl(svnWorkingCopyUrl, getIssueNumber(), isTag());
                    } else {
                        svnTargetUrl =
                                getSvnUrlConverter().convertSvnComponentBranchUrlToSvnComponentIssueBranchUrl(svnWorkingCopyUrl, getIssueNumber(), isTag());
                    }
                    break;
                case TEMP:
                    if (getSvnUrlConverter().isSvnTrunkUrl(svnWorkingCopyUrl)) {
                        svnTargetUrl =
                                getSvnUrlConverter().convertSvnComponentTrunkUrlToSvnComponentTempBranchUrl(svnWorkingCopyUrl, getTempLabel(), isTag());
                    } else {
                        svnTargetUrl =
                                getSvnUrlConverter().convertSvnComponentBranchUrlToSvnComponentTempBranchUrl(svnWorkingCopyUrl, getTempLabel(), isTag());
                    }
                    break;
                default:
                    throw new RuntimeException("Unexpected repository location type: '" + getRepositoryLocationType() + "'.");
            }

            componentHomeToSvnTargetUrlMap.put(componentHome, svnTargetUrl);
        }

        Project project = getProject();

        StringBuilder componentHomesStringBuilder = new StringBuilder();
        StringBuilder componentSvnUrlsStringBuilder = new StringBuilder();
        StringBuilder componentHomesAndSvnUrlsStringBuilder = new StringBuilder();
        // Each value is followed by ";", so homes h1 and h2 give "h1;h2;". In the combined
        // property, each home is joined to its URL by "," to give "h1,u1;h2,u2;".
        for (Map.Entry<String, String> entry : componentHomeToSvnTargetUrlMap.entrySet()) {
            String componentHome = entry.getKey();
            String svnTargetUrl = entry.getValue();
            if (m_componentsHomesProperty != null) {
                componentHomesStringBuilder.append(componentHome);
                componentHomesStringBuilder.append(LIST_SEPARATOR);
            }
            if (m_componentsSvnUrlsProperty != null) {
                componentSvnUrlsStringBuilder.append(svnTargetUrl);
                componentSvnUrlsStringBuilder.append(LIST_SEPARATOR);
            }
            if (m_componentsHomesAndSvnUrlsProperty != null) {
                componentHomesAndSvnUrlsStringBuilder.append(componentHome);
                componentHomesAndSvnUrlsStringBuilder.append(",");
                componentHomesAndSvnUrlsStringBuilder.append(svnTargetUrl);
                componentHomesAndSvnUrlsStringBuilder.append(LIST_SEPARATOR);
            }
        }

        if (m_componentsHomesProperty != null) {
            // Ant's setNewProperty does not overwrite a property that already exists, so an
            // earlier value wins.
            project.setNewProperty(m_componentsHomesProperty, componentHomesStringBuilder.toString());
        }

        if (m_componentsSvnUrlsProperty != null) {
            project.setNewProperty(m_componentsSvnUrlsProperty, componentSvnUrlsStringBuilder.toString());
        }

        if (m_componentsHomesAndSvnUrlsProperty != null) {
            project.setNewProperty(m_componentsHomesAndSvnUrlsProperty, componentHomesAndSvnUrlsStringBuilder.toString());
        }
    }
}
