/*
 * Copies a source SVN URL or working-copy path, at a given revision, to a destination SVN URL.
 * Before the copy, it creates any missing parent folders of the destination in a separate commit.
 * Both steps use the client manager built by super.execute, and verbose mode logs the copy message
 * and the folders created.
 */
package com.eldatra.developmentenvironment.anttasks;

import com.eldatra.developmentenvironment.util.SvnUtils;

import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.tmatesoft.svn.core.SVNURL;

public class FetchSvnCopyTask extends FetchSvnAbstractTask {
    private String m_srcPath;
    private String m_srcRevision;
    private String m_svnUrl;

    public FetchSvnCopyTask() {}

    /** The source svnUrl or working copy path */
    public String getSrcPath() {
        return m_srcPath;
    }

    /** The source svnUrl or working copy path */
    public void setSrcPath(String srcPath) {
        m_srcPath = srcPath;
    }

    /** The source revision */
    public String getSrcRevision() {
        return m_srcRevision;
    }

    /** The source revision */
    public void setSrcRevision(String srcRevision) {
        m_srcRevision = srcRevision;
    }

    /** The destination svnUrl */
    public String getSvnUrl() {
        return m_svnUrl;
    }

    /** The destination svnUrl */
    public void setSvnUrl(String svnUrl) {
        m_svnUrl = svnUrl;
    }

    @Override
    public void execute() throws BuildException {
        super.execute();

        String commitMessage = "Copying from '" + getSrcPath() + "' to '" + getSvnUrl() + "'.";
        if (isVerbose()) {
            log(commitMessage, Project.MSG_INFO);
        }

        // Missing parent folders of the destination are created first so that the copy has an
        // existing parent. The URLs that were created are returned for logging.
        List<SVNURL> svnFoldersMade = SvnUtils.doMkParentDir(getSvnClientManager(), getSvnUrl(), "Created folders in preparation for " + commitMessage);
        if (isVerbose()) {
            String message = "Svn folders created: " + svnFoldersMade;
            log(message, Project.MSG_INFO);
        }

        // The logged message is reused as the commit message of the copy.
        SvnUtils.doCopy(getSvnClientManager(), getSrcPath(), getSrcRevision(), getSvnUrl(), commitMessage);
    }
}
