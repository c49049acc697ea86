package com.eldatra.developmentenvironment.util;

/**
   SvnRepositoryBranchNamePrefixEnum enumeration class contains a
   list of allowed svn repository branch prefix names.

   Since we use branches as release versions, temporary work areas,
   and working on issues, the type enumeration is used to distinguish
   between different uses.

   Note, we don't need a trunk prefix, trunk name or a type for
   trunk since there is only one trunk and doesn't need distinguished
   from itself.
 */
public enum SvnRepositoryBranchNamePrefixEnum {
	// Branch name prefixes
	VERSION,
	ISSUE,
	TEMP;

	/**
	 * Every value maps to its name plus "_", for example ISSUE gives "ISSUE_". Never null, since
	 * all values are covered.
	 */
	public String toString() {
		String text = null;

		switch(this) {
		case VERSION:
			text = "VERSION" + "_";
			break;
		case ISSUE:
			text = "ISSUE" + "_";
			break;
		case TEMP:
			text = "TEMP" + "_";
			break;
		}

		return(text);
	}

	/** Returns this branch name prefix with the tag prefix in front. */
	public String toTagString() {
		// Example: VERSION gives "TAG_VERSION_".
		return("TAG" + "_" + toString());
	}
}
