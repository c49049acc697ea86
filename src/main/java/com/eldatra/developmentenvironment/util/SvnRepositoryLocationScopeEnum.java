package com.eldatra.developmentenvironment.util;

/**
   SvnRepositoryLocationScopeEnum enumeration class contains a
   list of allowed scopes (types) of svn repository locations.

   TRUNK_RESPECT_VERSION
   Trunk - the active part of repository where updates from development
   are committed. Used to represent a trunk where the archive location
   determines its version.

   TRUNK_IGNORE_VERSION
   Trunk - the active part of repository where updates from development
   are committed. Used to represent a trunk where the archive location
   does NOT determine its version.

   RELEASE_BRANCH
   A branch is a copy of a version in the trunk (a release), which is then
   frozen or branched to work on that release.

   ISSUE_BRANCH
   A branch is a copy of a version in the trunk (a release), which is then
   frozen or branched to work on a given issue.

   TEMP_BRANCH
   A branch is a copy of a version in the trunk (a release), which is then
   frozen or branched to work on a given task or to do temporary work.

   RELEASE_BRANCH_AND_TRUNK_RESPECT_VERSION (TRUNK_RESPECT_VERSION)
   Combines sub-directories of trunk with the archive location.

   RELEASE_BRANCH_AND_TRUNK_IGNORE_VERSION (TRUNK_IGNORE_VERSION)
   Same as above but sub-directories of trunk are combined (added) with
   archive location where trunk is assumed to NOT determine its own version.
 */
public enum SvnRepositoryLocationScopeEnum {
	TRUNK_RESPECT_VERSION,
	TRUNK_IGNORE_VERSION,
	RELEASE_BRANCH,
	ISSUE_BRANCH,
	TEMP_BRANCH,
	RELEASE_BRANCH_AND_TRUNK_RESPECT_VERSION,
	RELEASE_BRANCH_AND_TRUNK_IGNORE_VERSION;

	/**
	 * False for the combined release-branch-and-trunk values.
	 */
	public boolean isTrunkOnly() {
		return(this == TRUNK_IGNORE_VERSION || this == TRUNK_RESPECT_VERSION);
	}

	public boolean isReleaseBranchOnly() {
		return(this == RELEASE_BRANCH);
	}

	/**
	 * The combined values count as release branches too.
	 */
	public boolean isReleaseBranch() {
		return(this == RELEASE_BRANCH ||
		       this == RELEASE_BRANCH_AND_TRUNK_IGNORE_VERSION ||
		       this == RELEASE_BRANCH_AND_TRUNK_RESPECT_VERSION);
	}

	public boolean isIssueBranch() {
		return(this == ISSUE_BRANCH);
	}

	public boolean isTempBranch() {
		return(this == TEMP_BRANCH);
	}

	public boolean isIssueOrTempBranch() {
		return(isIssueBranch() || isTempBranch());
	}

	/**
	 * True only for the pure branch scopes. The combined values are neither isTrunkOnly nor
	 * isNotTrunk.
	 */
	public boolean isNotTrunk() {
		return(isReleaseBranchOnly() || isIssueOrTempBranch());
	}

}
