/*
 * Checks whether each given SVN URL exists and sorts the URLs into two optional Ant properties,
 * one for existing and one for missing URLs, each entry followed by ";". A URL is appended only
 * when the matching property name was set.
 */
package com.eldatra.developmentenvironment.anttasks;

import com.eldatra.developmentenvironment.util.SvnUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class FetchSvnInfoTask extends FetchSvnAbstractTask {
    /** The list of svnUrls to check for existence */
    private List<String> m_svnUrls;

    private String m_svnUrlsExistingProperty;
    private String m_svnUrlsMissingProperty;

    public FetchSvnInfoTask() {}

    public List<String> getSvnUrls() {
        return m_svnUrls;
    }

    /**
     * An empty string becomes the one-element list [""], so one check on an empty URL still runs.
     */
    public void setSvnUrls(String svnUrls) {
        String[] svnUrlArray = svnUrls.split(LIST_SEPARATOR);
        m_svnUrls = Arrays.asList(svnUrlArray);
    }

    public String getSvnUrlsExistingProperty() {
        return m_svnUrlsExistingProperty;
    }

    public void setSvnUrlsExistingProperty(String propertyName) {
        m_svnUrlsExistingProperty = propertyName;
    }

    public String getSvnUrlsMissingProperty() {
        return m_svnUrlsMissingProperty;
    }

    public void setSvnUrlsMissingProperty(String propertyName) {
        m_svnUrlsMissingProperty = propertyName;
    }

    @Override
    public void execute() throws BuildException {
        super.execute();

        Project project = getProject();

        StringBuilder svnUrlsExistingStringBuilder = new StringBuilder();
        StringBuilder svnUrlsMissingStringBuilder = new StringBuilder();
        // The list must be set before execute, because the loop reads it directly.
        for (String svnUrl : getSvnUrls()) {
            boolean exists = SvnUtils.doesUrlExist(svnUrl, "");
            if (exists && getSvnUrlsExistingProperty() != null) {
                svnUrlsExistingStringBuilder.append(svnUrl);
                svnUrlsExistingStringBuilder.append(LIST_SEPARATOR);
            }
            if (!exists && getSvnUrlsMissingProperty() != null) {
                svnUrlsMissingStringBuilder.append(svnUrl);
                svnUrlsMissingStringBuilder.append(LIST_SEPARATOR);
            }
        }

        // Each named property is set even when no URL qualified, in which case its value is "".
        // setNewProperty leaves an existing property unchanged.
        if (getSvnUrlsExistingProperty() != null) {
            project.setNewProperty(getSvnUrlsExistingProperty(), svnUrlsExistingStringBuilder.toString());
        }
        if (getSvnUrlsMissingProperty() != null) {
            project.setNewProperty(getSvnUrlsMissingProperty(), svnUrlsMissingStringBuilder.toString());
        }
    }
}
