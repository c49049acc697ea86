/*
 * Base class for the SVN Ant tasks. It holds the credentials, the workspace, the trunk and
 * branches URLs and the verbose flag, and it defines the separator and branch-prefix constants
 * that the subclasses share. Each subclass calls super.execute first: that call builds the SVN
 * client manager and the URL converter, and their getters return null until it has run. The
 * getVersionedComponent helpers look components up in the workspace resolved by setWorkspaceHome.
 */
package com.eldatra.developmentenvironment.anttasks;

import com.eldatra.bootstrap.components.Version;
import com.eldatra.bootstrap.components.VersionedComponent;
import com.eldatra.bootstrap.components.Workspace;
import com.eldatra.developmentenvironment.util.SvnRepositoryBranchNamePrefixEnum;
import com.eldatra.developmentenvironment.util.SvnUrlConverter;
import com.eldatra.developmentenvironment.util.SvnUtils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.tmatesoft.svn.core.wc.SVNClientManager;

public abstract class FetchSvnAbstractTask extends Task {
    public static final String PATH_SEPARATOR = "/";
    public static final String COMPONENT_NAME_SEPARATOR = ";";
    /**
     * Subclasses split attribute lists and join property values with this same ";".
     */
    public static final String LIST_SEPARATOR = COMPONENT_NAME_SEPARATOR;
    public static final String TAG_PREFIX = "TAG_";
    /**
     * The prefix constants come from the enum's toString and toTagString, so they change whenever
     * the enum does.
     */
    public static final String VERSION_PREFIX = SvnRepositoryBranchNamePrefixEnum.VERSION.toString();
    public static final String ISSUE_PREFIX = SvnRepositoryBranchNamePrefixEnum.ISSUE.toString();
    public static final String TEMP_PREFIX = SvnRepositoryBranchNamePrefixEnum.TEMP.toString();
    public static final String TAG_VERSION_PREFIX = SvnRepositoryBranchNamePrefixEnum.VERSION.toTagString();
    public static final String TAG_ISSUE_PREFIX = SvnRepositoryBranchNamePrefixEnum.ISSUE.toTagString();
    public static final String TAG_TEMP_PREFIX = SvnRepositoryBranchNamePrefixEnum.TEMP.toTagString();

    private String m_svnName;
    private String m_svnPassword;
    private Workspace m_workspace;
    private String m_svnTrunkUrl;
    private String m_svnBranchesUrl;
    private boolean m_verbose;
    private SVNClientManager m_svnClientManager;
    private SvnUrlConverter m_svnUrlConverter;

    public String getSvnName() {
        return m_svnName;
    }

    public void setSvnName(String svnName) {
        m_svnName = svnName;
    }

    public String getSvnPassword() {
        return m_svnPassword;
    }

    public void setSvnPassword(String svnPassword) {
        m_svnPassword = svnPassword;
    }

    public Workspace getWorkspace() {
        return m_workspace;
    }

    /**
     * The workspace is resolved when the attribute is set, not when execute runs.
     */
    public void setWorkspaceHome(String workspaceHome) {
        m_workspace = Workspace.getWorkspace(workspaceHome);
    }

    public String getSvnTrunkUrl() {
        return m_svnTrunkUrl;
    }

    public void setSvnTrunkUrl(String svnTrunkUrl) {
        m_svnTrunkUrl = svnTrunkUrl;
    }

    public String getSvnBranchesUrl() {
        return m_svnBranchesUrl;
    }

    public void setSvnBranchesUrl(String svnBranchesUrl) {
        m_svnBranchesUrl = svnBranchesUrl;
    }

    public boolean isVerbose() {
        return m_verbose;
    }

    public void setVerbose(boolean verbose) {
        m_verbose = verbose;
    }

    public SVNClientManager getSvnClientManager() {
        return m_svnClientManager;
    }

    public SvnUrlConverter getSvnUrlConverter() {
        return m_svnUrlConverter;
    }

    @Override
    public void execute() throws BuildException {
        // These checks run only when the JVM has assertions enabled. Otherwise null attributes
        // reach the SvnUtils and SvnUrlConverter factories unchecked.
        assert m_svnName != null;
        assert m_svnPassword != null;
        assert m_workspace != null;
        assert m_svnTrunkUrl != null;
        assert m_svnBranchesUrl != null;

        // A new client manager and converter are created on every execute call and replace those
        // of any earlier call.
        m_svnClientManager = SvnUtils.newClientManager(getSvnName(), getSvnPassword());
        m_svnUrlConverter = SvnUrlConverter.newInstance(getSvnTrunkUrl(), getSvnBranchesUrl());
    }

    VersionedComponent getVersionedComponent(String componentName) {
        return getWorkspace().getOnlySingleExistingVersionedComponent(componentName);
    }

    /**
     * Converts the Version to its version string and delegates to the string overload.
     */
    VersionedComponent getVersionedComponent(String componentName, Version version) {
        return getVersionedComponent(componentName, version.getVersionString());
    }

    VersionedComponent getVersionedComponent(String componentName, String versionString) {
        return getWorkspace().getVersionedComponent(componentName, versionString);
    }
}
