package com.eldatra.developmentenvironment.util;

/**
   SvnRepositoryLocationTypeEnum enumeration class contains a
   list of allowed types of svn repository locations.
 */
public enum SvnRepositoryLocationTypeEnum {
	// trunk name, each trunk is unique but we still want a consistent name/type so
	// code can generically manipulate names if needed.
	TRUNK,
	RELEASE,
	ISSUE,
	TEMP;

	/**
	 * TRUNK has no prefix and gives null. RELEASE maps to VERSION; the others map to the prefix of
	 * the same name.
	 */
	public SvnRepositoryBranchNamePrefixEnum getBranchNamePrefixEnum() {
		SvnRepositoryBranchNamePrefixEnum branchNamePrefix = null;

		switch(this) {
		case RELEASE:
			branchNamePrefix = SvnRepositoryBranchNamePrefixEnum.VERSION;
			break;
		case ISSUE:
			branchNamePrefix = SvnRepositoryBranchNamePrefixEnum.ISSUE;
			break;
		case TEMP:
			branchNamePrefix = SvnRepositoryBranchNamePrefixEnum.TEMP;
			break;
		}

		return(branchNamePrefix);
	}

}
