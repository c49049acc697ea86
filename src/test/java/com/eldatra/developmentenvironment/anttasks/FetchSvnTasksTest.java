/*
 * Runs the svn Ant tasks against a real svnserve, started once for the class, and gives each test
 * its own repository under the shared root. setUp creates that repository and writes its access
 * settings. It then imports a layout built in a second TestWorkspace and checks out trunk common
 * and core into the workspace. Each test configures a task through svn(), executes it, and checks
 * the Ant properties it set or the working copy and repository it changed. svnserve and svnadmin
 * are run by bare command name, so both must be on the path.
 */
package com.eldatra.developmentenvironment.anttasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldatra.developmentenvironment.TestWorkspace;
import com.eldatra.developmentenvironment.util.SvnUtils;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Runs the svn tasks against svnserve on 127.0.0.1 at a free port, serving a fresh repository for each test
 * (anonymous read, authenticated write) with common and core in trunk/development/internal and branches of
 * common in branches/development/internal/common.
 */
public class FetchSvnTasksTest
{
	/**
	 * Holds both the workspace and the layout folder, each fresh for every test.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	private static File s_root;
	private static Process s_svnserve;
	private static String s_serverUrl;
	/**
	 * Counts the repositories made so far, so each test gets a new repository name under the one
	 * root that svnserve serves.
	 */
	private static int s_repositories;
	private TestWorkspace m_workspace;
	private String m_url;
	/**
	 * Authenticates as the user written to conf/passwd in setUp, since the repository allows
	 * writes only to authenticated users.
	 */
	private SVNClientManager m_clientManager = SvnUtils.newClientManager("dev", "secret");
	/**
	 * Numbers the result properties per test instance, so the first setup call in a test writes
	 * urls1, the second urls2, and so on.
	 */
	private int m_properties;

	@BeforeClass
	public static void startSvnserve() throws Exception
	{
		s_root = Files.createTempDirectory("svnroot").toFile();
		int port;
		// The operating system picks a free port, and the socket is closed again so that svnserve
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		// --foreground keeps svnserve in the started process, so destroy in stopSvnserve ends the
		// server itself. -r limits what it serves to s_root.
		s_svnserve = new ProcessBuilder("svnserve", "-d", "--foreground", "-r", s_root.getPath(), "--listen-host", "127.0.0.1", "--listen-port", String.valueOf(port)).inheritIO().start();
		s_serverUrl = "svn://127.0.0.1:" + port + "/";
		// Waits until svnserve accepts connections, trying 101 times at 100 ms intervals. When i
		// reaches 100, the last failure is thrown.
		for (int i = 0; ; i++)
		{
			try (Socket socket = new Socket("127.0.0.1", port))
			{
				break;
			}
			catch (Exception e)
			{
				if (i == 100)
				{
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopSvnserve()
	{
		s_svnserve.destroy();
	}

	@Before
	public void setUp() throws Exception
	{
		String name = "repository" + (++s_repositories);
		File repository = new File(s_root, name);
		assertEquals(0, new ProcessBuilder("svnadmin", "create", repository.getPath()).inheritIO().start().waitFor());
		// Anonymous users may only read, so commits and copies must carry the dev/secret
		// credentials.
		Files.writeString(new File(repository, "conf/svnserve.conf").toPath(), "[general]\nanon-access = read\nauth-access = write\npassword-db = passwd\n");
		Files.writeString(new File(repository, "conf/passwd").toPath(), "[users]\ndev = secret\n");
		m_url = s_serverUrl + name;

		m_workspace = new TestWorkspace(new File(m_folder.getRoot(), "workspace"));
		// The layout's development folder is built only to be imported. Its constructor also
		// writes the standard components there, and they are imported too.
		TestWorkspace layout = new TestWorkspace(new File(m_folder.getRoot(), "layout"));
		// Trunk holds common 1.1, which depends on core 1.0. The branches hold common 1.0
		// (VERSION_1.0) and two common 1.1 branches named for issue 42 and the temp label spike.
		layout.component("trunk/development/internal/common", "name=\"common\" type=\"internal\" version=\"1.1\"", "<Dependencies><Dependency name=\"core\" version=\"1.0\"/></Dependencies>\n");
		layout.write("development/trunk/development/internal/common/notes.txt", "v1");
		layout.component("trunk/development/internal/core", "name=\"core\" type=\"internal\" version=\"1.0\"", "");
		layout.component("branches/development/internal/common/VERSION_1.0", "name=\"common\" type=\"internal\" version=\"1.0\"", "<Dependencies><Dependency name=\"core\" version=\"1.0\"/></Dependencies>\n");
		layout.write("development/branches/development/internal/common/VERSION_1.0/notes.txt", "v1");
		layout.component("branches/development/internal/common/ISSUE_42", "name=\"common\" type=\"internal\" version=\"1.1\"", "");
		layout.component("branches/development/internal/common/TEMP_spike", "name=\"common\" type=\"internal\" version=\"1.1\"", "");
		// Importing the development folder puts trunk and branches at the repository root.
		m_clientManager.getCommitClient().doImport(layout.file("development"), SvnUtils.createSVNURL(m_url), "layout", null, false, false, SVNDepth.INFINITY);
		checkout("trunk/development/internal/common", "development/internal/common");
		checkout("trunk/development/internal/core", "development/internal/core");
	}

	private File checkout(String svnPath, String workspacePath) throws Exception
	{
		File folder = m_workspace.file(workspacePath);
		// The workspace constructor has already written an unversioned info.xml here. Checkout is
		// called without allowing unversioned obstructions, so that file would make it fail.
		new File(folder, "info.xml").delete();
		m_clientManager.getUpdateClient().doCheckout(SvnUtils.createSVNURL(url(svnPath)), folder, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
		return folder;
	}

	private String url(String svnPath)
	{
		return m_url + "/" + svnPath;
	}

	/**
	 * Gives every task the same credentials, workspace home, and trunk and branches base URLs.
	 */
	private <T extends FetchSvnAbstractTask> T svn(T task)
	{
		m_workspace.task(task);
		task.setSvnName("dev");
		task.setSvnPassword("secret");
		task.setWorkspaceHome(m_workspace.getHome());
		task.setSvnTrunkUrl(url("trunk"));
		task.setSvnBranchesUrl(url("branches"));
		return task;
	}

	@Test
	public void svnInfoSortsTheUrlsIntoExistingAndMissing()
	{
		FetchSvnInfoTask task = svn(new FetchSvnInfoTask());
		// URLs go in separated by ';', and each output property lists its URLs with a trailing
		// ';'.
		task.setSvnUrls(url("trunk/development/internal/common") + ";" + url("trunk/development/internal/nosuch"));
		task.setSvnUrlsExistingProperty("existing");
		task.setSvnUrlsMissingProperty("missing");
		task.execute();

		assertEquals(url("trunk/development/internal/common") + ";", m_workspace.property("existing"));
		assertEquals(url("trunk/development/internal/nosuch") + ";", m_workspace.property("missing"));
	}

	private String copySetup(String componentVersions, String repositoryLocationType, boolean tag)
	{
		FetchSvnCopySetupTask task = svn(new FetchSvnCopySetupTask());
		task.setComponentVersions(componentVersions);
		task.setRepositoryLocationType(repositoryLocationType);
		task.setTag(tag);
		// These values give the ISSUE_42 and TEMP_spike branch names the assertions expect.
		task.setIssueNumber("42");
		task.setTempLabel("spike");
		String property = "urls" + (++m_properties);
		task.setComponentsSvnUrlsProperty(property);
		task.setComponentsHomesAndSvnUrlsProperty(property + ".homes");
		task.execute();
		return m_workspace.property(property);
	}

	@Test
	public void svnCopySetupGivesTheBranchUrlsFromTrunkOrBranch() throws Exception
	{
		String branches = url("branches/development/internal/");
		// For RELEASE without a tag, each component maps to
		// branches/development/internal/<name>/VERSION_<version>. Tagging adds TAG_, and ISSUE and
		// TEMP use the issue number and temp label instead.
		assertEquals(branches + "common/VERSION_1.1;" + branches + "core/VERSION_1.0;", copySetup("common-1.1;core-1.0", "RELEASE", false));
		// The homes property pairs each component's canonical home path with its URL, joined by
		// ',' and ended by ';'.
		assertEquals(m_workspace.file("development/internal/common").getCanonicalPath() + "," + branches + "common/VERSION_1.1;"
				+ m_workspace.file("development/internal/core").getCanonicalPath() + "," + branches + "core/VERSION_1.0;", m_workspace.property("urls1.homes"));
		assertEquals(branches + "common/TAG_VERSION_1.1;", copySetup("common-1.1", "RELEASE", true));
		assertEquals(branches + "common/ISSUE_42;", copySetup("common-1.1", "ISSUE", false));
		assertEquals(branches + "common/TAG_TEMP_spike;", copySetup("common-1.1", "TEMP", true));

		// Switching common's working copy to the 1.0 branch makes the later setups, asked for
		// common-1.0, still give the expected branch names.
		m_clientManager.getUpdateClient().doSwitch(m_workspace.file("development/internal/common"), SvnUtils.createSVNURL(branches + "common/VERSION_1.0"), SVNRevision.HEAD, true);
		assertEquals(branches + "common/ISSUE_42;", copySetup("common-1.0", "ISSUE", false));
		assertEquals(branches + "common/TAG_VERSION_1.0;", copySetup("common-1.0", "RELEASE", true));
	}

	@Test
	public void svnCopyCopiesTheWorkingCopyMakingTheParentFolders() throws Exception
	{
		FetchSvnCopyTask task = svn(new FetchSvnCopyTask());
		task.setSrcPath(m_workspace.file("development/internal/common").getPath());
		// The source is the working copy, and the target's parents new/common do not exist yet.
		// The info.xml found there shows trunk's version 1.1.
		task.setSrcRevision("WORKING");
		task.setSvnUrl(url("branches/development/internal/new/common/TEMP_copy"));
		task.execute();

		assertTrue(new String(SvnUtils.getFileContents(url("branches/development/internal/new/common/TEMP_copy/info.xml"), "")).contains("version=\"1.1\""));
	}

	private String mergeSwitchSetup(String componentVersions, String scope, boolean recursive)
	{
		FetchSvnMergeSwitchSetupTask task = svn(new FetchSvnMergeSwitchSetupTask());
		task.setComponentVersions(componentVersions);
		task.setRepositoryLocationScope(scope);
		task.setRecursive(recursive);
		task.setIssueNumber("42");
		task.setTempLabel("spike");
		String property = "urls" + (++m_properties);
		task.setComponentsSvnUrlsProperty(property);
		task.setComponentsComponentVersionsProperty(property + ".versions");
		task.execute();
		return m_workspace.property(property);
	}

	@Test
	public void svnMergeSwitchSetupFindsEachComponentsUrlForTheScope()
	{
		String trunk = url("trunk/development/internal/");
		String branches = url("branches/development/internal/");
		// TRUNK_IGNORE_VERSION accepts common-1.0 although trunk holds 1.1. TRUNK_RESPECT_VERSION
		// needs 1.1.
		assertEquals(trunk + "common;", mergeSwitchSetup("common-1.0", "TRUNK_IGNORE_VERSION", false));
		assertEquals(trunk + "common;", mergeSwitchSetup("common-1.1", "TRUNK_RESPECT_VERSION", false));
		assertEquals(branches + "common/VERSION_1.0;", mergeSwitchSetup("common-1.0", "RELEASE_BRANCH", false));
		assertEquals(branches + "common/ISSUE_42;", mergeSwitchSetup("common-1.1", "ISSUE_BRANCH", false));
		assertEquals(branches + "common/TEMP_spike;", mergeSwitchSetup("common-1.1", "TEMP_BRANCH", false));
		// Recursive: common 1.0 comes from its release branch, and its dependency core 1.0 comes
		// from trunk, whose version matches.
		assertEquals(branches + "common/VERSION_1.0;" + trunk + "core;", mergeSwitchSetup("common-1.0", "RELEASE_BRANCH_AND_TRUNK_RESPECT_VERSION", true));
		// The sixth setup call in this test wrote urls6, so its versions are in urls6.versions.
		assertEquals("common-1.0;core-1.0;", m_workspace.property("urls6.versions"));

		// Trunk holds common 1.1, so asking for 1.0 while respecting the version fails.
		assertSetupFails("common-1.0", "TRUNK_RESPECT_VERSION", "component 'common' does not exist in svn for version '1.0");
		// common 1.0 depends on core 1.0, which clashes with the core-2.0 asked for.
		assertSetupFails("common-1.0;core-2.0", "RELEASE_BRANCH_AND_TRUNK_IGNORE_VERSION", "Component 'core' needs versions '2.0' and '1.0'");
	}

	private void assertSetupFails(String componentVersions, String scope, String message)
	{
		try
		{
			// Always recursive, so the dependency clash in the second case is found.
			mergeSwitchSetup(componentVersions, scope, true);
			fail();
		}
		catch (BuildException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void svnSwitchPutsTheWorkingCopyOnTheBranch() throws Exception
	{
		FetchSvnSwitchTask task = svn(new FetchSvnSwitchTask());
		task.setSrcPath(m_workspace.file("development/internal/common").getPath());
		task.setSvnUrl(url("branches/development/internal/common/VERSION_1.0"));
		task.setSvnRevision("HEAD");
		task.execute();

		// After the switch, both the working copy's URL and its info.xml come from the 1.0 branch.
		assertEquals(url("branches/development/internal/common/VERSION_1.0"), SvnUtils.getUrlForWorkingCopyPath(m_clientManager, m_workspace.file("development/internal/common").getPath()));
		assertTrue(m_workspace.read("development/internal/common/info.xml").contains("version=\"1.0\""));
	}

	@Test
	public void svnMergeBringsABranchChangeIntoTheTrunkWorkingCopy() throws Exception
	{
		File branch = checkout("branches/development/internal/common/VERSION_1.0", "branch");
		Files.writeString(new File(branch, "notes.txt").toPath(), "v2");
		// Trunk and branch both start with notes.txt as v1, so this one commit, from revision-1 to
		// revision, applies cleanly to trunk's copy.
		long revision = m_clientManager.getCommitClient().doCommit(new File[] {branch}, false, "change", null, null, false, false, SVNDepth.INFINITY).getNewRevision();

		FetchSvnMergeTask task = svn(new FetchSvnMergeTask());
		task.setSvnUrl(url("branches/development/internal/common/VERSION_1.0"));
		task.setSvnRevision1(String.valueOf(revision - 1));
		task.setSvnRevision2(String.valueOf(revision));
		task.setDestinationPath(m_workspace.file("development/internal/common").getPath());
		task.execute();

		assertEquals("v2", m_workspace.read("development/internal/common/notes.txt"));
	}
}
