/*
 * Ant task that merges the changes of svnUrl between svnRevision1 and svnRevision2 into the
 * working copy at destinationPath through SvnUtils.doMerge, using the parent task's client
 * manager, and logs a summary when verbose.
 */
package com.eldatra.developmentenvironment.anttasks;

import com.eldatra.developmentenvironment.util.SvnUtils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class FetchSvnMergeTask extends FetchSvnAbstractTask
{
    private String m_svnUrl;
    private String m_svnRevision1;
    private String m_svnRevision2;
    private String m_destinationPath;
    public void setSvnUrl(String svnUrl)
    {
        m_svnUrl = svnUrl;
    }
    public void setSvnRevision1(String svnRevision1)
    {
        m_svnRevision1 = svnRevision1;
    }
    public void setSvnRevision2(String svnRevision2)
    {
        m_svnRevision2 = svnRevision2;
    }
    public void setDestinationPath(String destinationPath)
    {
        m_destinationPath = destinationPath;
    }
    @Override
    public void execute() throws BuildException
    {
        super.execute();
        
        // All four attributes are passed on exactly as given, so an unset one reaches doMerge as
        // null.
        SvnUtils.doMerge(getSvnClientManager(), m_svnUrl, m_svnRevision1, m_svnRevision2, m_destinationPath);
        
        if (isVerbose())
        {
            String message = "Merged '" + m_svnUrl + "' (" + m_svnRevision1 + ":" + m_svnRevision2 + ")" + " to '" + m_destinationPath + "'.";
            log(message, Project.MSG_INFO);
        }
    }
}
