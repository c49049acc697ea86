/*
 * Checks that JarConflicts reports class entries found in more than one jar, and that with
 * checksums on, identical entries no longer count as conflicts.
 */
package com.eldatra.developmentenvironment.util;

import static org.junit.Assert.assertEquals;

import com.eldatra.developmentenvironment.TestWorkspace;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarConflictsTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void theSameClassBytesInTwoJarsConflictOnlyWithoutChecksums() throws Exception
	{
		TestWorkspace workspace = new TestWorkspace(m_folder.getRoot());
		File first = workspace.jar("first.jar", "com/acme/Same.class", "same");
		File second = workspace.jar("second.jar", "com/acme/Same.class", "same");
		File third = workspace.jar("third.jar", "com/acme/Other.class", "other");
		// A missing jar is included to show that it is recorded as an IO error while the remaining
		// jars are still scanned.
		List<File> jars = List.of(first, second, third, workspace.file("missing.jar"));

		JarConflicts withoutChecksums = new JarConflicts(jars, false);
		assertEquals(List.of("com/acme/Same.class"), withoutChecksums.multiDefinedClasses);
		assertEquals(List.of(first, second), withoutChecksums.conflictingJars);
		assertEquals(1, withoutChecksums.ioErrors.size());

		JarConflicts withChecksums = new JarConflicts(jars, true);
		// With checksums, the two Same.class entries have equal bytes, so no class and no jar is
		// reported.
		assertEquals(List.of(), withChecksums.multiDefinedClasses);
		assertEquals(List.of(), withChecksums.conflictingJars);
	}
}
