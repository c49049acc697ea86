/*
 * Ant task that switches the working copy at srcPath to svnUrl at svnRevision through
 * SvnUtils.doSwitch and, when verbose, logs the revision the switch reached.
 */
package com.eldatra.developmentenvironment.anttasks;

import com.eldatra.developmentenvironment.util.SvnUtils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class FetchSvnSwitchTask extends FetchSvnAbstractTask
{
    private String m_srcPath;
    private String m_svnUrl;
    private String m_svnRevision;
    public void setSrcPath(String srcPath)
    {
        m_srcPath = srcPath;
    }
    public void setSvnUrl(String svnUrl)
    {
        m_svnUrl = svnUrl;
    }
    public void setSvnRevision(String svnRevision)
    {
        m_svnRevision = svnRevision;
    }
    @Override
    public void execute() throws BuildException
    {
        super.execute();
        
        // The logged revision is the one doSwitch returns, not the requested svnRevision string.
        long revisionSwitchedTo = SvnUtils.doSwitch(getSvnClientManager(), m_srcPath, m_svnUrl, m_svnRevision);
        
        if (isVerbose())
        {
            String message = "Switched '" + m_srcPath + "' to '" + m_svnUrl + "'. Revision=" + revisionSwitchedTo;
            log(message, Project.MSG_INFO);
        }
    }
}
