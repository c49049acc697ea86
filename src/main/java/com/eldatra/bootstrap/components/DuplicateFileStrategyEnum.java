package com.eldatra.bootstrap.components;

/**
 * What to do when an output file is deployed where a file already stands.
 */
public enum DuplicateFileStrategyEnum
{
	unique,
	overwrite,
	overwriteEvenIfOlder,
	mergeaddduplicatekeys,
	mergereplaceduplicatekeys;

	/** Only properties and xml files can be merged. */
	public boolean fileTypeCanBeMerged(FileTypeEnum fileType)
	{
		return fileType.isProperties() || fileType.isXml();
	}

	public boolean isMergeReplaceDuplicateKeys()
	{
		return this == mergereplaceduplicatekeys;
	}
}
