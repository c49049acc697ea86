/*
 * Exercises the workspace Ant tasks against a fixture workspace that is rebuilt in a temporary
 * folder for every test. Each test creates a task through the fixture, points it at the workspace
 * home, sets its options and calls execute. It then checks the Ant properties, the log output or
 * the files the task left on disk. The expected paths, versions and orderings all depend on the
 * component layout that TestWorkspace creates.
 */
package com.eldatra.developmentenvironment.anttasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eldatra.bootstrap.components.Workspace;
import com.eldatra.developmentenvironment.TestWorkspace;
import com.eldatra.developmentenvironment.core.FetchWorkspaceTask;
import com.eldatra.developmentenvironment.util.ComponentGraph;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkspaceTasksTest
{
	/**
	 * Log lines end with the platform separator, so expected log fragments are built with it
	 * rather than with a literal newline.
	 */
	private static final String LS = System.lineSeparator();

	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so no test sees files
	 * written by another.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	private TestWorkspace m_workspace;

	@Before
	public void setUp() throws Exception
	{
		// A new fixture per test keeps the info.xml edits made by the increment tests from leaking
		// into other tests.
		m_workspace = new TestWorkspace(m_folder.getRoot());
	}

	/**
	 * Classpath values hold absolute paths, so expected entries are resolved against the workspace
	 * the same way before comparison.
	 */
	private String path(String path)
	{
		return m_workspace.file(path).getAbsolutePath();
	}

	@Test
	public void listDependenciesLogsWhatAComponentRequiresAndWhatRequiresIt()
	{
		// Tasks are obtained through the fixture so that the properties they set and the text they
		// log can be read back with property and getLog.
		ListDependenciesTask task = m_workspace.task(new ListDependenciesTask());
		task.setWorkspaceHome(m_workspace.getHome());
		task.setComponent("common");
		task.setShowNeighbors(true);
		task.execute();

		String log = m_workspace.getLog();
		// Each requirement is followed by indented lines for its own requirements, which is why
		// common 1.0 appears nested under core 1.0; the parenthesised count is part of the
		// expected text.
		assertTrue(log, log.contains("Requires (1)" + LS + "    core 1.0" + LS + "        (0) common 1.0" + LS + "    log 2.0" + LS));
		assertTrue(log, log.contains("    common 1.0" + LS + "------"));
		assertTrue(log, log.contains("Provides (1)" + LS + "    orders 1.2" + LS));

		Workspace workspace = Workspace.getWorkspace(m_workspace.getHome());
		String graphViz = new ComponentGraph(workspace, workspace.getComponent("common")).toGraphViz();
		// The GraphViz rendering of the same graph draws orders as a box and log as plaintext, and
		// leaves out testlib.
		assertTrue(graphViz, graphViz.startsWith("digraph G {") && graphViz.contains("[label=\"orders 1.2\",shape=box];"));
		assertTrue(graphViz, graphViz.contains("[label=\"log 2.0\",shape=plaintext];") && !graphViz.contains("testlib"));
		// Splitting on "->" yields one more piece than there are arrows, so the minus one counts
		// edges: exactly four here.
		assertEquals(4, graphViz.split("->").length - 1);
	}

	@Test
	public void fetchWorkspaceSetsClasspathsByProcessAndComponentsInDependencyOrder()
	{
		FetchWorkspaceTask task = m_workspace.task(new FetchWorkspaceTask());
		task.setWorkspaceHome(m_workspace.getHome());
		task.setComponents("orders");
		// Each setter names the Ant property that receives one result; the assertions below read
		// them back under these names.
		task.setCompileClasspathProperty("compile");
		task.setRuntimeClasspathProperty("runtime");
		task.setComponentsVersionsProperty("versions");
		task.setComponentsRecursiveFetchProperty("fetch");
		task.setComponentsRecursiveFetchVersionsProperty("fetchVersions");
		task.setComponentsRecursiveThirdPartyProperty("thirdParty");
		task.setComponentsRecursiveThirdPartyHomesProperty("thirdPartyHomes");
		task.execute();

		// The compile classpath holds the dependency jars of orders in dependency order, common
		// before core and then the third-party jars including testlib, but not the jars of orders
		// itself.
		assertEquals(path("development/internal/common/target/common.jar") + ";" + path("development/internal/core/target/core.jar") + ";"
				+ path("development/thirdparty/log/2.0/log.jar") + ";" + path("development/thirdparty/testlib/1.0/testlib.jar"), m_workspace.property("compile"));
		// The runtime classpath starts with the own lib and target jars of orders, then the
		// internal dependencies, and includes log but not testlib.
		assertEquals(path("development/product/orders/lib/orders-api.jar") + ";" + path("development/product/orders/target/orders.jar") + ";"
				+ path("development/internal/common/target/common.jar") + ";" + path("development/internal/core/target/core.jar") + ";"
				+ path("development/thirdparty/log/2.0/log.jar"), m_workspace.property("runtime"));
		// Only the requested component contributes to versions, while the recursive lists cover
		// every fetched component, dependencies first; each value ends with a separator.
		assertEquals("1.2;", m_workspace.property("versions"));
		assertEquals("core;common;orders;", m_workspace.property("fetch"));
		assertEquals("1.0;1.0;1.2;", m_workspace.property("fetchVersions"));
		// thirdParty and thirdPartyHomes use the same order, so entry i of one matches entry i of
		// the other, e.g. log with log/2.0.
		assertEquals("log;testlib;", m_workspace.property("thirdParty"));
		assertEquals(path("development/thirdparty/log/2.0") + ";" + path("development/thirdparty/testlib/1.0") + ";", m_workspace.property("thirdPartyHomes"));
	}

	@Test
	public void createEclipseClasspathFileWritesTheDirectDependencies() throws Exception
	{
		CreateEclipseClasspathFileTask task = m_workspace.task(new CreateEclipseClasspathFileTask());
		task.setWorkspaceHome(m_workspace.getHome());
		task.setComponents("orders;log");
		task.setWriteFile(true);
		task.execute();

		// Only orders gets a .classpath file. It lists direct dependencies only: common as a
		// project path, and log and testlib as jars. The transitive core is not listed.
		String classpath = m_workspace.read("development/product/orders/.classpath");
		assertTrue(classpath, classpath.contains("<classpathentry exported=\"true\" kind=\"lib\" path=\"" + path("development/thirdparty/log/2.0/log.jar") + "\"/>"));
		assertTrue(classpath, classpath.contains("path=\"/common\"") && classpath.contains("testlib.jar") && !classpath.contains("/core"));
		// log is named among the components but, as a third-party component, gets no .classpath
		// file of its own.
		assertFalse(m_workspace.file("development/thirdparty/log/2.0/.classpath").exists());
	}

	@Test
	public void setProductCodesListsTheProductsOfTheWorkspace()
	{
		SetProductCodesTask task = m_workspace.task(new SetProductCodesTask());
		task.setWorkspaceHome(m_workspace.getHome());
		task.setProductCodesProperty("codes");
		task.setProductCodeVersionsProperty("codeVersions");
		task.setSeparator(",");
		task.setLog(true);
		task.execute();

		// Codes are joined by the separator with none trailing; codeVersions appends each version
		// directly to its code, so ORD and 1.2 give ORD1.2.
		assertEquals("ORD,billing", m_workspace.property("codes"));
		assertEquals("ORD1.2,billing2.0", m_workspace.property("codeVersions"));
		assertTrue(m_workspace.getLog().contains("orders 1.2  ORD"));

		// A fresh task is used for the second run. With excludeNonProductComponents set, core is
		// dropped from core;orders, leaving only the code of orders.
		task = m_workspace.task(new SetProductCodesTask());
		task.setWorkspaceHome(m_workspace.getHome());
		task.setComponents("core;orders");
		task.setExcludeNonProductComponents(true);
		task.setProductCodesProperty("productsOnly");
		task.setSeparator(",");
		task.execute();
		assertEquals("ORD", m_workspace.property("productsOnly"));
	}

	@Test
	public void incrementVersionNumberRaisesOrBranchesTheVersionAndKeepsTheFileShape() throws Exception
	{
		// The files are read before incrementing so the expected result is the original text with
		// only the version attribute changed, which proves the rest of each file is kept as it
		// was.
		String commonInfoXml = m_workspace.read("development/internal/common/info.xml");
		String coreInfoXml = m_workspace.read("development/internal/core/info.xml");
		increment("common", false);
		increment("core", true);

		// Without a branch the last number is raised, so 1.0 becomes 1.1; with a branch a new
		// number is appended, so 1.0 becomes 1.0.1. The closing > or /> matches each file's root
		// element.
		assertEquals(commonInfoXml.replace("version=\"1.0\">", "version=\"1.1\">"), m_workspace.read("development/internal/common/info.xml"));
		assertEquals(coreInfoXml.replace("version=\"1.0\"/>", "version=\"1.0.1\"/>"), m_workspace.read("development/internal/core/info.xml"));
		assertTrue(m_workspace.getLog().contains("Component 'core': Incrementing version from '1.0' to '1.0.1'."));
	}

	private void increment(String component, boolean createBranch)
	{
		IncrementVersionNumberTask task = m_workspace.task(new IncrementVersionNumberTask());
		task.setWorkspaceHome(m_workspace.getHome());
		task.setComponent(component);
		task.setCreateBranch(createBranch);
		task.execute();
	}

	@Test
	public void makeDependentVersionNumbersCurrentFollowsTheFetchDependencies() throws Exception
	{
		// Both components are first raised to 1.1 so the task has newer versions to propagate.
		increment("common", false);
		increment("core", false);

		MakeDependentVersionNumbersCurrentTask task = m_workspace.task(new MakeDependentVersionNumbersCurrentTask());
		task.setWorkspaceHome(m_workspace.getHome());
		task.setComponents("orders");
		// With recursive set, dependencies of dependencies are updated too, which is why the
		// reference from common to core also moves to 1.1.
		task.setRecursive(true);
		task.execute();

		String orders = m_workspace.read("development/product/orders/info.xml");
		// common moves to its new 1.1, while log keeps 2.0 and its requiredFor attribute.
		assertTrue(orders, orders.contains("<Dependency name=\"common\" version=\"1.1\"/>") && orders.contains("<Dependency name=\"log\" requiredFor=\"RUNTIME\" version=\"2.0\"/>"));
		assertTrue(m_workspace.read("development/internal/common/info.xml").contains("<Dependency name=\"core\" version=\"1.1\"/>"));
	}

	@Test
	public void removeNonExistentFilesFromPathKeepsTheFilesThatExist() throws Exception
	{
		File api = m_workspace.write("a/api.jar", "");
		File impl = m_workspace.write("b/impl.jar", "");
		RemoveNonExistentFilesFromPathTask task = m_workspace.task(new RemoveNonExistentFilesFromPathTask());
		// Two existing files surround a missing one; the property keeps the survivors in their
		// original order with the same separator.
		task.setPath(api + ";" + path("missing.jar") + ";" + impl);
		task.setProperty("existing");
		task.execute();

		assertEquals(api + ";" + impl, m_workspace.property("existing"));
	}

	@Test
	public void listJarConflictsLogsAClassInTwoJarsOfTheClasspath() throws Exception
	{
		// The two jars carry an entry of the same name with different contents, while the class
		// name in testlib is unique and must not be reported.
		File api = m_workspace.jar("development/product/orders/lib/orders-api.jar", "com/acme/Logger.class", "orders");
		File log = m_workspace.jar("development/thirdparty/log/2.0/log.jar", "com/acme/Logger.class", "log");
		m_workspace.jar("development/thirdparty/testlib/1.0/testlib.jar", "com/acme/Test.class", "test");
		ListJarConflictsTask task = m_workspace.task(new ListJarConflictsTask());
		task.setWorkspaceHome(m_workspace.getHome());
		task.setComponents("orders");
		// With checksums, only entries whose bytes differ count as conflicts; the two Logger
		// entries differ, so they are still reported.
		task.setUseChecksum(true);
		task.execute();

		String logged = m_workspace.getLog();
		assertTrue(logged, logged.contains("Classes that have multiple definitions: " + LS + "com/acme/Logger.class" + LS));
		// Conflicting jars are logged in classpath order, orders-api before log.
		assertTrue(logged, logged.contains("Jars that have conflicts: " + LS + api.getPath() + LS + log.getPath()));
		assertFalse(logged, logged.contains("com/acme/Test.class"));
	}
}
