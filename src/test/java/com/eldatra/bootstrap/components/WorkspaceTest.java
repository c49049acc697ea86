/*
 * Checks the workspace model on the components that TestWorkspace writes into a temporary folder:
 * refusing a component found in two versions, following dependencies by process and type group,
 * and sorting by dependency.
 */
package com.eldatra.bootstrap.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldatra.developmentenvironment.TestWorkspace;

import java.util.EnumSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkspaceTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	private Workspace m_workspace;

	@Before
	public void setUp() throws Exception
	{
		m_workspace = Workspace.getWorkspace(new TestWorkspace(m_folder.getRoot()).getHome());
	}

	@Test
	public void onlySingleExistingVersionedComponentRefusesSeveralVersions()
	{
		try
		{
			// TestWorkspace writes log in versions 1.0 and 2.0, so this lookup throws, and the
			// message names both versions.
			m_workspace.getOnlySingleExistingVersionedComponent("log");
			fail();
		}
		catch (RuntimeException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("[1.0, 2.0]"));
		}
		assertNull(m_workspace.getOnlySingleExistingVersionedComponent("nosuch"));
		assertEquals("[billing, common, core, log, orders, testlib]", m_workspace.getDevelopmentExistingVersionedComponentNames().toString());
	}

	@Test
	public void dependentVersionedComponentsFollowTheProcessesAndKeepTheGroup()
	{
		VersionedComponent orders = m_workspace.getOnlySingleExistingVersionedComponent("orders");
		// COMPILE skips the orders-to-log link, which is RUNTIME only, but log 2.0 is still
		// reached through common's dependency, which holds for all processes. The walk finds
		// common, core, log 2.0 and testlib, and thirdpartyonly keeps only the last two.
		assertEquals("[log 2.0, testlib 1.0]", orders.getDependentVersionedComponents(true, EnumSet.of(ProcessRequiredForEnum.COMPILE), ComponentTypeGroupEnum.thirdpartyonly).toString());
		assertEquals("[common 1.0, core 1.0]", orders.getDependentVersionedComponents(true, EnumSet.of(ProcessRequiredForEnum.RUNTIME), ComponentTypeGroupEnum.fetchonly).toString());
		assertEquals("[common 1.0, log 2.0, testlib 1.0]", orders.getDependentVersionedComponents(false, ProcessRequiredForEnum.ALL, null).toString());
	}

	@Test
	public void sortByDependencyPutsEachAfterWhatItDependsOn()
	{
		VersionedComponent orders = m_workspace.getOnlySingleExistingVersionedComponent("orders");
		Set<VersionedComponent> all = orders.getDependentVersionedComponents(true, ProcessRequiredForEnum.ALL, null);
		all.add(orders);
		// Taking names in order, core is the first with no dependency still remaining, then log
		// 2.0, then common. testlib comes next, and orders comes last because it waits on all
		// four.
		assertEquals("[core 1.0, log 2.0, common 1.0, testlib 1.0, orders 1.2]", VersionedComponent.sortByDependency(all).toString());
	}
}
