/*
 * Checks how DeployFilesTask copies a component's outputs and launch files from the development
 * tree into the runtime tree. setUp writes source files for orders and defines a log third-party
 * component whose output is renamed into lib. Each test declares the info.xml elements of orders
 * through the orders helper, builds a task with deploy, runs it and inspects runtime/shared and
 * runtime/products/orders. Tests that call orders twice redefine the component between runs to
 * compare two settings on the same files.
 */
package com.eldatra.developmentenvironment.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldatra.developmentenvironment.TestWorkspace;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeployFilesTaskTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	private TestWorkspace m_workspace;

	@Before
	public void setUp() throws Exception
	{
		m_workspace = new TestWorkspace(m_folder.getRoot());
		// Every value in the source configuration is "orders", so after a merge each key shows
		// whether it came from the component or from the runtime file.
		m_workspace.write("development/product/orders/conf/orders.properties", "a=orders\nb=orders\n");
		m_workspace.write("development/product/orders/conf/orders.xml", "<config><db><url>orders</url></db><cache>orders</cache></config>");
		m_workspace.write("development/product/orders/lib/orders-api.jar", "api");
		m_workspace.write("development/thirdparty/log/2.0/log.jar", "log");
		// The substitution rewrites the target path: * captures the file name, so log.jar is
		// deployed as lib/log.jar.
		m_workspace.component("thirdparty/log/2.0", "name=\"log\" type=\"thirdparty\" version=\"2.0\"", """
			    <Outputs>
			        <Output fileSpec="log.jar" fileSubstPattern="*" fileSubstWith="lib/*"/>
			    </Outputs>
			""");
	}

	/**
	 * Rewrites the definition of orders with the given child elements, keeping name, type and
	 * version 1.2.
	 */
	private void orders(String elements) throws Exception
	{
		m_workspace.component("product/orders", "name=\"orders\" type=\"product\" version=\"1.2\"", elements);
	}

	/**
	 * The product name is optional so a test can check the failure when a product location lacks
	 * one. Component files are switched on here, so each test sets only what differs.
	 */
	private DeployFilesTask deploy(String runtimeLocationType, String product)
	{
		DeployFilesTask task = m_workspace.task(new DeployFilesTask());
		task.setWorkspaceHome(m_workspace.getHome());
		task.setComponent("orders");
		task.setRuntimeLocationType(runtimeLocationType);
		if (product != null)
		{
			task.setRuntimeLocationProductComponentName(product);
		}
		task.setIncludeComponentFiles(true);
		return task;
	}

	@Test
	public void deploysTheComponentFilesIntoTheRuntime() throws Exception
	{
		orders("""
			    <Dependencies>
			        <Dependency name="log" version="2.0"/>
			    </Dependencies>
			    <Outputs>
			        <Output fileSpec="conf/*.properties" fileSubstPattern="conf/*" fileSubstWith="config/${PRODUCT}/*" locationType="sharedandproduct"/>
			        <Output fileSpec="lib/*.jar" locationType="product"/>
			    </Outputs>
			""");
		// sharedandproduct writes both to shared and to the products/orders folder; third-party
		// files are added to pull in log.
		DeployFilesTask task = deploy("sharedandproduct", "orders");
		task.setIncludeThirdPartyFiles(true);
		task.execute();

		// The component's info.xml is copied to info/product under its name and version, here
		// orders-1.2.xml.
		assertEquals(m_workspace.read("development/product/orders/info.xml"), m_workspace.read("runtime/shared/info/product/orders-1.2.xml"));
		// ${PRODUCT} in fileSubstWith becomes the product name, so conf/orders.properties lands in
		// config/orders/ in both locations.
		assertEquals("a=orders\nb=orders\n", m_workspace.read("runtime/shared/config/orders/orders.properties"));
		assertEquals("a=orders\nb=orders\n", m_workspace.read("runtime/products/orders/config/orders/orders.properties"));
		assertEquals("api", m_workspace.read("runtime/products/orders/lib/orders-api.jar"));
		// An output with locationType product is never written to shared, even when the run
		// targets sharedandproduct.
		assertFalse(m_workspace.file("runtime/shared/lib/orders-api.jar").exists());
		assertTrue(m_workspace.file("runtime/shared/info/thirdparty/log-2.0.xml").exists());
		assertEquals("log", m_workspace.read("runtime/shared/lib/log.jar"));
	}

	@Test
	public void deploysTheLaunchFilesFromTheTemplates() throws Exception
	{
		// new File("") resolves to the working directory, which is linked into the workspace as
		// the developmentenvironment component so the task can reach the templates through that
		// path.
		Files.createSymbolicLink(m_workspace.file("development/internal/developmentenvironment").toPath(), new File("").getAbsoluteFile().toPath());
		orders("""
			    <LaunchFiles>
			        <LaunchFile javaStartClass="com.acme.Orders" javaStartClassArgs="-v" launchType="application" runtimeLocationType="product"/>
			        <LaunchFile javaStartClass="com.acme.Orders" launchType="application" name="orders.bat" ntService="true" ntServiceConfigFile="orders.conf"/>
			        <LaunchFile launchType="webserver" runtimeLocationType="sharedandproduct" tomcatServerXmlFile="server.xml"/>
			    </LaunchFiles>
			""");
		DeployFilesTask task = deploy("sharedandproduct", "orders");
		// Only launch files are deployed, so the bin folders hold nothing but generated scripts.
		task.setIncludeComponentFiles(false);
		task.setIncludeLaunchFiles(true);
		task.execute();

		String launch = m_workspace.read("runtime/products/orders/bin/launch_orders.bat");
		// javaStartClassArgs is placed before %*, so extra arguments given to the batch file are
		// passed on after it.
		assertTrue(launch, launch.contains("rem Launches orders.") && launch.contains(" com.acme.Orders -v %*"));
		// The ntService launch file, which has no runtimeLocationType, yields four service scripts
		// in shared bin, each naming its config file.
		for (String name : new String[] {"install", "uninstall", "start", "stop"})
		{
			assertTrue(m_workspace.read("runtime/shared/bin/service_" + name + "_orders.bat").contains("\"orders.conf\""));
		}
		// The webserver launch file with sharedandproduct yields start and stop scripts in both
		// bin folders.
		for (String bin : new String[] {"runtime/shared/bin/", "runtime/products/orders/bin/"})
		{
			assertTrue(m_workspace.read(bin + "start_ordersserver.bat").contains("start -config \"server.xml\""));
			assertTrue(m_workspace.read(bin + "stop_ordersserver.bat").contains("stop -config \"server.xml\""));
		}
		// Shared bin holds 4 service scripts plus 2 server scripts, and the product bin holds 1
		// launch script plus 2 server scripts: 6 + 3 = 9.
		assertEquals(9, m_workspace.file("runtime/shared/bin").list().length + m_workspace.file("runtime/products/orders/bin").list().length);
		// Deployment also creates empty config and libuser folders in both locations.
		for (String folder : new String[] {"shared/config", "shared/libuser", "products/orders/config", "products/orders/libuser"})
		{
			assertTrue(folder, m_workspace.file("runtime/" + folder).isDirectory());
		}
	}

	@Test
	public void refusesNonRedistributableFilesOutsideALibuserFolder() throws Exception
	{
		orders("""
			    <Outputs>
			        <Output fileSpec="lib/*.jar" redistributionPolicy="notallowed"/>
			    </Outputs>
			""");
		// The plain output targets lib, so the notallowed policy fails the build.
		assertBuildFails(deploy("shared", null), "redistribution of 'lib/*.jar' is not allowed");

		// Redirecting the same jars into libuser lets them deploy despite the policy.
		orders("""
			    <Outputs>
			        <Output fileSpec="lib/*.jar" fileSubstPattern="lib/*" fileSubstWith="libuser/*" locationType="product" redistributionPolicy="notallowed"/>
			    </Outputs>
			""");
		deploy("product", "orders").execute();
		assertEquals("api", m_workspace.read("runtime/products/orders/libuser/orders-api.jar"));
	}

	@Test
	public void mergesPropertiesFilesReplacingDuplicateKeys() throws Exception
	{
		// A runtime file already exists, so the strategy decides the result: a and b from orders
		// win, c from the runtime survives, and the runtime value of b is replaced.
		m_workspace.write("runtime/shared/conf/orders.properties", "b=runtime\nc=runtime\n");
		orders("""
			    <Outputs>
			        <Output duplicateFileStrategy="mergereplaceduplicatekeys" fileSpec="conf/*.properties" fileType="properties"/>
			    </Outputs>
			""");
		deploy("shared", null).execute();
		String merged = m_workspace.read("runtime/shared/conf/orders.properties");
		assertTrue(merged, merged.contains("a=orders") && merged.contains("b=orders") && merged.contains("c=runtime") && !merged.contains("b=runtime"));

		orders("""
			    <Outputs>
			        <Output duplicateFileStrategy="mergeaddduplicatekeys" fileSpec="conf/*.properties" fileType="properties"/>
			    </Outputs>
			""");
		// Properties files accept only the replace strategy. RuntimeException is caught, so the
		// exact exception type is not pinned down.
		try
		{
			deploy("shared", null).execute();
			fail();
		}
		catch (RuntimeException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("does not support duplicate file strategy: 'mergeaddduplicatekeys'"));
		}
	}

	@Test
	public void mergesXmlFilesAddingOrReplacingLeafElements() throws Exception
	{
		String runtimeXml = "<config><db><url>runtime</url><user>runtime</user></db></config>";
		m_workspace.write("runtime/shared/conf/orders.xml", runtimeXml);
		orders("""
			    <Outputs>
			        <Output duplicateFileStrategy="mergeaddduplicatekeys" fileSpec="conf/*.xml" fileType="xml"/>
			    </Outputs>
			""");
		deploy("shared", null).execute();
		// Adding keeps existing leaves and appends new ones even when the name repeats, so db ends
		// with two url elements; cache, absent in the runtime file, is added.
		assertEquals("<config><db><url>runtime</url><user>runtime</user><url>orders</url></db><cache>orders</cache></config>", compact("runtime/shared/conf/orders.xml"));

		// The first merge changed the runtime file, so it is restored before the second run.
		m_workspace.write("runtime/shared/conf/orders.xml", runtimeXml);
		orders("""
			    <Outputs>
			        <Output duplicateFileStrategy="mergereplaceduplicatekeys" fileSpec="conf/*.xml" fileType="xml"/>
			    </Outputs>
			""");
		deploy("shared", null).execute();
		// Replacing swaps the runtime url for the one from orders, keeps user and adds cache.
		assertEquals("<config><db><url>orders</url><user>runtime</user></db><cache>orders</cache></config>", compact("runtime/shared/conf/orders.xml"));
	}

	private String compact(String path) throws Exception
	{
		// Drops the XML declaration and all whitespace so the comparison ignores the formatting
		// the merge writes.
		return m_workspace.read(path).replaceAll("<\\?xml.*?\\?>|\\s", "");
	}

	@Test
	public void refusesAProductLocationWithoutAProductName() throws Exception
	{
		orders("""
			    <Outputs>
			        <Output fileSpec="lib/*.jar" locationType="product"/>
			    </Outputs>
			""");
		// Any product location needs a product name, and the error names the missing property.
		assertBuildFails(deploy("sharedandproduct", null), "property 'runtimeLocationProductComponentName' is null");
	}

	/**
	 * fail() throws AssertionError, not BuildException, so it escapes the catch and fails the test
	 * when execute succeeds.
	 */
	private void assertBuildFails(DeployFilesTask task, String message)
	{
		try
		{
			task.execute();
			fail();
		}
		catch (BuildException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
