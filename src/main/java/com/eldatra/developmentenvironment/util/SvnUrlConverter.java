/*
 * Maps Subversion URLs between a trunk root and a branches root given at construction, classifies
 * URLs as trunk or branch and by branch-name prefix, and builds branch names and branch URLs. A
 * trunk URL is the trunk root plus a component path. A branch URL is the branches root, that
 * component path, and one final segment holding the branch name. The create*BranchName methods
 * produce that final segment, getSvnBranchName reads it back, and the is*BranchUrl checks test its
 * prefix, so names written and names recognized match. The instance's state is fixed at
 * construction.
 */
package com.eldatra.developmentenvironment.util;

import com.eldatra.bootstrap.components.Version;

import org.apache.commons.lang.StringUtils;

public class SvnUrlConverter {

  public static final String TAG_PREFIX = "TAG_";

  public static final String VERSION_PREFIX = SvnRepositoryBranchNamePrefixEnum.VERSION.toString();
  public static final String ISSUE_PREFIX = SvnRepositoryBranchNamePrefixEnum.ISSUE.toString();
  public static final String TEMP_PREFIX = SvnRepositoryBranchNamePrefixEnum.TEMP.toString();

  /**
   * Tag forms of the three prefixes. A name built with tag set to true starts with one of these,
   * and each classification check accepts either the tag or the plain form.
   */
  public static final String TAG_VERSION_PREFIX = SvnRepositoryBranchNamePrefixEnum.VERSION.toTagString();
  public static final String TAG_ISSUE_PREFIX = SvnRepositoryBranchNamePrefixEnum.ISSUE.toTagString();
  public static final String TAG_TEMP_PREFIX = SvnRepositoryBranchNamePrefixEnum.TEMP.toTagString();

  private String m_svnTrunkUrl;
  private String m_svnBranchesUrl;
  private boolean m_branchesIsSubfolderOfTrunk;

  /**
   * A null trunk or branches URL fails in the constructor with a NullPointerException from
   * startsWith.
   */
  public static SvnUrlConverter newInstance(String svnTrunkUrl, String svnBranchesUrl) {
    return new SvnUrlConverter(svnTrunkUrl, svnBranchesUrl);
  }

  private SvnUrlConverter(String svnTrunkUrl, String svnBranchesUrl) {
    super();
    m_svnTrunkUrl = svnTrunkUrl;
    m_svnBranchesUrl = svnBranchesUrl;
    m_branchesIsSubfolderOfTrunk = m_svnBranchesUrl.startsWith(m_svnTrunkUrl);
  }

  public String getSvnTrunkUrl() {
    return m_svnTrunkUrl;
  }

  public String getSvnBranchesUrl() {
    return m_svnBranchesUrl;
  }

  public boolean branchesIsSubfolderOfTrunk() {
    return m_branchesIsSubfolderOfTrunk;
  }


  public boolean isSvnTrunkUrl(String svnComponentUrl) {
    boolean isSvnTrunkUrl = false;
    // When branches sit under trunk, every branch URL also starts with the trunk URL, so matching
    // the prefix alone would count branches as trunk.
    if (branchesIsSubfolderOfTrunk()) {
      // need extra checking to make sure we don't include branches that are subfolders of trunk
      isSvnTrunkUrl = svnComponentUrl.startsWith(getSvnTrunkUrl()) && !isSvnBranchUrl(svnComponentUrl);
    } else {
      isSvnTrunkUrl = svnComponentUrl.startsWith(getSvnTrunkUrl());
    }
    return isSvnTrunkUrl;
  }


  public boolean isSvnBranchUrl(String svnComponentUrl) {
    // This is a plain string-prefix test against the branches root; the rest of the URL is not
    // inspected.
    return svnComponentUrl.startsWith(getSvnBranchesUrl());
  }


  public boolean isSvnTrunkUrlOrSvnBranchUrl(String svnComponentUrl) {
    return isSvnTrunkUrl(svnComponentUrl) || isSvnBranchUrl(svnComponentUrl);
  }


  /**
   * A null name from getSvnBranchName, meaning a non-branch URL, leaves the result false; the tag
   * and non-tag forms both count as release branches.
   */
  public boolean isSvnReleaseBranchUrl(String svnComponentUrl) {
    boolean result = false;
    String branchName = getSvnBranchName(svnComponentUrl);
    if (branchName != null)
      result = branchName.startsWith(VERSION_PREFIX) || branchName.startsWith(TAG_VERSION_PREFIX);
    return result;
  }


  /**
   * Same pattern as isSvnReleaseBranchUrl, using the issue prefixes.
   */
  public boolean isSvnIssueBranchUrl(String svnComponentUrl) {
    boolean result = false;
    String branchName = getSvnBranchName(svnComponentUrl);
    if (branchName != null)
      result = branchName.startsWith(ISSUE_PREFIX) || branchName.startsWith(TAG_ISSUE_PREFIX);
    return result;
  }


  public boolean isSvnTempBranchUrl(String svnComponentUrl) {
    boolean result = false;
    String branchName = getSvnBranchName(svnComponentUrl);
    if (branchName != null)
      result = branchName.startsWith(TEMP_PREFIX) || branchName.startsWith(TAG_TEMP_PREFIX);
    return result;
  }

  /**
   * Returns the text after the last slash for branch URLs and null otherwise. Only the final
   * segment is read, so a URL pointing inside a branch yields that inner segment, and a URL ending
   * in a slash yields an empty string.
   */
  public String getSvnBranchName(String svnComponentUrl) {
    String branchName = null;
    if (isSvnBranchUrl(svnComponentUrl))
      branchName = StringUtils.substringAfterLast(svnComponentUrl, "/");
    return branchName;
  }


  /**
   * The tag flag only selects the prefix. The version string is appended with no separator, so the
   * result is the prefix followed directly by, say, 1.2.
   */
  public String createVersionBranchName(Version version, boolean tag) {
    String branchName = VERSION_PREFIX;
    if (tag)
      branchName = TAG_VERSION_PREFIX;
    return branchName + version.getVersionString();
  }


  public String createIssueBranchName(String issueNumber, boolean tag) {
    String branchName = ISSUE_PREFIX;
    if (tag)
      branchName = TAG_ISSUE_PREFIX;
    return branchName + issueNumber;
  }


  public String createTempBranchName(String tempLabel, boolean tag) {
    String branchName = TEMP_PREFIX;
    if (tag)
      branchName = TAG_TEMP_PREFIX;
    return branchName + tempLabel;
  }


  public boolean isSvnReleaseBranchUrlVersionEqualTo(String svnComponentUrl, Version version) {
    boolean result = false;
    if (isSvnReleaseBranchUrl(svnComponentUrl)) {
      String branchName = getSvnBranchName(svnComponentUrl);
      if (branchName != null) {
        String versionString = null;
        // The matching prefix is stripped before the rest is parsed with Version.getVersion and
        // compared with equals; the tag form is tested first.
        if (branchName.startsWith(TAG_VERSION_PREFIX)) {
          versionString = StringUtils.substringAfter(branchName, TAG_VERSION_PREFIX);
        } else if (branchName.startsWith(VERSION_PREFIX)) {
          versionString = StringUtils.substringAfter(branchName, VERSION_PREFIX);
        } else {
          throw new RuntimeException("Unexpected release branch name: '" + branchName + "'.");
        }
        result = version.equals(Version.getVersion(versionString));
      }
    }
    return result;
  }


  public String convertSvnComponentTrunkUrlToSvnComponentReleaseBranchUrl(String svnComponentUrl, Version version, boolean tag) {
    assert isSvnTrunkUrl(svnComponentUrl);
    // replaceOnce swaps only the first occurrence, which is the leading trunk root when the input
    // is a trunk URL; if the trunk root is absent, the URL passes through unchanged.
    String svnBranchComponentUrl = StringUtils.replaceOnce(svnComponentUrl, getSvnTrunkUrl(), getSvnBranchesUrl());
    svnBranchComponentUrl = svnBranchComponentUrl + "/" + createVersionBranchName(version, tag);
    return svnBranchComponentUrl;
  }


  /**
   * Same mapping as the release variant, with an issue branch name as the final segment.
   */
  public String convertSvnComponentTrunkUrlToSvnComponentIssueBranchUrl(String svnComponentUrl, String issueNumber, boolean tag) {
    assert isSvnTrunkUrl(svnComponentUrl);
    String svnBranchComponentUrl = StringUtils.replaceOnce(svnComponentUrl, getSvnTrunkUrl(), getSvnBranchesUrl());
    svnBranchComponentUrl = svnBranchComponentUrl + "/" + createIssueBranchName(issueNumber, tag);
    return svnBranchComponentUrl;
  }


  /**
   * Same mapping again, with a temp branch name as the final segment.
   */
  public String convertSvnComponentTrunkUrlToSvnComponentTempBranchUrl(String svnComponentUrl, String tempLabel, boolean tag) {
    assert isSvnTrunkUrl(svnComponentUrl);
    String svnBranchComponentUrl = StringUtils.replaceOnce(svnComponentUrl, getSvnTrunkUrl(), getSvnBranchesUrl());
    svnBranchComponentUrl = svnBranchComponentUrl + "/" + createTempBranchName(tempLabel, tag);
    return svnBranchComponentUrl;
  }


  public String convertSvnComponentBranchUrlToSvnComponentTrunkUrl(String svnComponentUrl) {
    assert isSvnBranchUrl(svnComponentUrl);
    String svnTrunkComponentUrl = StringUtils.substringBeforeLast(svnComponentUrl, "/");
    svnTrunkComponentUrl = StringUtils.replaceOnce(svnTrunkComponentUrl, getSvnBranchesUrl(), getSvnTrunkUrl());
    return svnTrunkComponentUrl;
  }


  /**
   * Keeps the branches root and component path and replaces only the final segment, so the result
   * is a sibling branch of the same component.
   */
  public String convertSvnComponentBranchUrlToSvnComponentReleaseBranchUrl(String svnComponentUrl, Version version, boolean tag) {
    assert isSvnBranchUrl(svnComponentUrl);
    String svnBranchComponentUrl = StringUtils.substringBeforeLast(svnComponentUrl, "/");
    svnBranchComponentUrl = svnBranchComponentUrl + "/" + createVersionBranchName(version, tag);
    return svnBranchComponentUrl;
  }


  public String convertSvnComponentBranchUrlToSvnComponentIssueBranchUrl(String svnComponentUrl, String issueNumber, boolean tag) {
    assert isSvnBranchUrl(svnComponentUrl);
    String svnBranchComponentUrl = StringUtils.substringBeforeLast(svnComponentUrl, "/");
    svnBranchComponentUrl = svnBranchComponentUrl + "/" + createIssueBranchName(issueNumber, tag);
    return svnBranchComponentUrl;
  }


  public String convertSvnComponentBranchUrlToSvnComponentTempBranchUrl(String svnComponentUrl, String tempLabel, boolean tag) {
    assert isSvnBranchUrl(svnComponentUrl);
    String svnBranchComponentUrl = StringUtils.substringBeforeLast(svnComponentUrl, "/");
    svnBranchComponentUrl = svnBranchComponentUrl + "/" + createTempBranchName(tempLabel, tag);
    return svnBranchComponentUrl;
  }


}
