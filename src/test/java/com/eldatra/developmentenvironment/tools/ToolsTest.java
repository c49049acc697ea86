/*
 * Tests two command-line tools. ConfigTool checks configuration templates against runtime property
 * files. SvnBranchLogTool parses a verbose Subversion log and arranges its revisions in a tree by
 * branch, component and path.
 */
package com.eldatra.developmentenvironment.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eldatra.developmentenvironment.TestWorkspace;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest
{
	/**
	 * The newer revision changes one file on a branch and one on trunk, with a two-line message;
	 * the older revision only copies trunk to a new branch.
	 */
	private static final String LOG = """
		------------------------------------------------------------------------
		r12 | ann | 2026-12-01 10:00:00 +0000 (Tue, 01 Dec 2026) | 2 lines
		Changed paths:
		   M /branches/development/internal/common/VERSION_1.0/src/Main.java
		   M /trunk/development/internal/common/info.xml

		Fix the parser
		and its test
		------------------------------------------------------------------------
		r11 | bob | 2026-11-30 09:00:00 +0000 (Mon, 30 Nov 2026) | 1 line
		Changed paths:
		   A /branches/development/internal/common/ISSUE_7 (from /trunk/development/internal/common:10)

		Branch for issue 7
		------------------------------------------------------------------------
		""";

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void configToolReportsMissingDefinitionsAndKeysDefinedTwice() throws Exception
	{
		TestWorkspace workspace = new TestWorkspace(m_folder.getRoot());
		File template = workspace.write("templates/conf/db.properties", "url={{db.url}}\nuser={{db.user}}\n");
		workspace.write("runtime/shared/config/configuration.basic.properties", "db.url=jdbc:basic\n");
		workspace.write("runtime/shared/config/configuration.advanced.properties", "db.url=jdbc:advanced\npool=5\n");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream systemOut = System.out;
		// ConfigTool reports on standard output, so output is captured and the original stream is
		// restored in finally even if main throws.
		System.setOut(new PrintStream(out, true));
		try
		{
			ConfigTool.main(new String[] {workspace.file("templates").getPath(), workspace.file("runtime").getPath()});
		}
		finally
		{
			System.setOut(systemOut);
		}
		// db.url, defined in both files, is reported against the advanced file, while db.user is
		// used by the template but defined nowhere; pool, which is unused, is not reported.
		assertEquals("Key already defined: db.url, " + workspace.file("runtime/shared/config/configuration.advanced.properties") + System.lineSeparator()
				+ "Missing definition: db.user in [" + template + "]" + System.lineSeparator(), out.toString());
	}

	@Test
	public void svnBranchLogToolReadsTheLogIntoATreeOfBranchComponentAndPath() throws Exception
	{
		List<SvnBranchLogTool.RevisionLog> log = SvnBranchLogTool.readLog(new BufferedReader(new StringReader(LOG)));
		assertEquals(2, log.size());
		// The revision is stored without its leading r, and the date keeps only the part before
		// the parenthesis.
		assertEquals("12 ann 2026-12-01 10:00:00 +0000", log.get(0).revision + " " + log.get(0).author + " " + log.get(0).date);
		assertEquals("Fix the parser" + System.lineSeparator() + "and its test", log.get(0).message.toString());
		// Only one of the two changed paths of the newer revision is recorded.
		assertEquals(1, log.get(0).paths.size());

		Map<SvnBranchLogTool.PathLog, String> branches = new TreeMap<SvnBranchLogTool.PathLog, String>(new SvnBranchLogTool.PathLog.BranchComparator());
		// The branch file pairs a label line with a URL, naming the VERSION_1.0 branch "release
		// 1.0".
		SvnBranchLogTool.readBranchDirectories(new BufferedReader(new StringReader("BRANCH: release 1.0\nsvn://host/repo/branches/development/internal/common/VERSION_1.0\n")), branches);
		SvnBranchLogTool.Node root = SvnBranchLogTool.buildTree(log, branches);

		// A branch with no label, such as ISSUE_7, keeps its folder name, and the TreeMap sorts
		// the keys.
		assertEquals("[ISSUE_7, release 1.0]", root.children.keySet().toString());
		SvnBranchLogTool.Node release = root.children.get("release 1.0");
		assertEquals(log.subList(0, 1), SvnBranchLogTool.getNode(release, List.of("internal", "common", "src", "Main.java")).revisions);
		assertFalse(release.subTreeHasCopyLogsOnly());
		// ISSUE_7 was only created by a copy, so its subtree holds copy logs only.
		assertTrue(root.children.get("ISSUE_7").subTreeHasCopyLogsOnly());
		assertEquals(log, root.getSubTreeLog());
	}
}
