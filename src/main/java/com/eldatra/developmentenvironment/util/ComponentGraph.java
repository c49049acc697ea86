/*
 * Builds a dependency graph of the versioned components a workspace lists and renders it, relative
 * to one root component's versions, as leveled text or as GraphViz dot. The constructor crawls
 * dependency edges through DirectedGraph.makeGraph using ComponentsRequired. toString and
 * toGraphViz then group nodes by BFS distance from the roots with DirectedGraph.order. Both
 * renderers reverse the shared graph to find dependents and reverse it back before returning, so
 * m_g is mutated during a call and calls on one instance must not overlap.
 */
package com.eldatra.developmentenvironment.util;

import com.eldatra.bootstrap.components.Component;
import com.eldatra.bootstrap.components.Dependency;
import com.eldatra.bootstrap.components.VersionedComponent;
import com.eldatra.bootstrap.components.Workspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ComponentGraph {

	// Tuning parameters for output format
	private static String SEPARATOR = "------------------------------------------------------------";
	/**
	 * The %d is filled with the BFS level of the group being printed, e.g. "Requires (2)" for
	 * components two dependency hops from a root.
	 */
	private static String REQUIRED_COMPS_HEADER = "Requires (%d)";
	private static String PROVIDED_COMPS_HEADER = "Provides (%d)";

	// Line separator (\n on *nix; \r\n on Windows)
	private static String LS = System.getProperty("line.separator");

	// The graph
	private DirectedGraph m_g;

	// The roots
	private List<VersionedComponent> m_versionedRoots;

	public ComponentGraph(Workspace w, Component root) {

		// Build the graph
		DirectedGraph.SuccessorFunction required = new ComponentsRequired();
		Collection<String> componentNames = w.getDevelopmentExistingVersionedComponentNames();
		List knownComps = new ArrayList();
		for(String compName : componentNames) {
			Component comp = w.getComponent(compName);
			// A null result is treated as a component with no versions and adds nothing.
			Collection<VersionedComponent> versionedComps = comp.getVersionedComponentsExistingOnly();
			if(versionedComps!=null) {
				knownComps.addAll(versionedComps);
			}
		}
		// Every listed version is a start node, so the graph covers the dependencies of all of
		// them, not only what the root reaches; edges point from a component to what it requires.
		m_g = DirectedGraph.makeGraph(knownComps, required);

		// Get the roots
		m_versionedRoots = new ArrayList<VersionedComponent>(root.getVersionedComponents());

	}

	public String toString() {
		return(toString(false));
	}

	/**
	   Can print the neighbor graph either way
	 */
	public String toString(boolean includeNeighbors) {

		StringBuilder sb = new StringBuilder();

		// What I require
		List<List> requires = m_g.order(m_versionedRoots);
		// Levels run from the farthest down to 1; the loop stops before 0, so the roots are
		// printed once, by the next call. With requires = [[r],[x],[y]] this prints level 2 (y),
		// then level 1 (x).
		append(sb, m_g, requires, REQUIRED_COMPS_HEADER, requires.size()-1, 0, -1, includeNeighbors);
		// This overload writes header and footer unformatted, and it never lists neighbors for the
		// roots.
		append(sb, m_g, requires, SEPARATOR, SEPARATOR, m_versionedRoots, false);

		// What depends on me (note, must reverse the graph)
		m_g.reverseEdges();
		// On reversed edges the levels are distances along "is required by", so level 1 holds
		// direct dependents; they print from level 1 upward.
		List<List> provides = m_g.order(m_versionedRoots);
		append(sb, m_g, provides, PROVIDED_COMPS_HEADER, 1, provides.size(), 1, includeNeighbors);
		m_g.reverseEdges();

		return(sb.toString());

	}

	public String toGraphViz() {
		Set nodes = new HashSet();

		// What I require
		List<List> requires = m_g.order(m_versionedRoots);
		// The second reverseEdges call undoes this one after the dependents are found; the node
		// set is the union of both BFS results, roots included.
		m_g.reverseEdges();
		for(List l : requires) { nodes.addAll(l); }

		// What depends on me (note, must reverse the graph)
		List<List> provides = m_g.order(m_versionedRoots);
		m_g.reverseEdges();
		for(List l : provides) { nodes.addAll(l); }

		// subGraph keeps only the edges whose two ends are both in that union.
		return(m_g.subGraph(nodes).toGraphViz(new VerCompAttrs()));
	}

	public static void main(String[] args) throws Exception {
		Workspace w = Workspace.getWorkspace(args[0]);
		Component root = w.getComponent(args[1]);
		ComponentGraph cg = new ComponentGraph(w, root);
		System.out.println(cg.toString(true));
	}

	/**
	 * Lists each component as name and version; with appendNeighbors, each graph predecessor found
	 * in the ordering follows, prefixed by its level. What a predecessor means depends on the
	 * current edge direction: normally it is a component that needs vc, and while the graph is
	 * reversed it is one that vc needs.
	 */
	private static void append(StringBuilder sb, DirectedGraph g,
	                           List<List> orderedComponents, String header,
	                           String footer, List versionedComps, boolean appendNeighbors) {
		// Header and footer
		if(header!=null) { sb.append(header + LS); }

		// Append each component
		Iterator it = versionedComps.iterator();
		while(it.hasNext()) {
			VersionedComponent vc = (VersionedComponent) it.next();
			sb.append("    " + vc.getComponent().getName() + " " +
			          vc.getVersion().getVersionString() + LS);

			// Finally, iterate over the predecessors
			if(appendNeighbors) {
				Iterator it2 = g.predecessors(vc).iterator();
				while(it2.hasNext()) {
					VersionedComponent vc2 = (VersionedComponent) it2.next();
					int p = position(vc2, orderedComponents);
					// Predecessors that are not reachable from the roots in this direction are
					// left out.
					if(p<0) { continue; }
					sb.append("        (" + p + ") " + vc2.getComponent().getName() + " " + vc2.getVersion().getVersionString() + LS);

				}
			}
		}
		if(footer!=null) { sb.append(footer + LS); }
	}

	/**
	 * Walks levels from "from" toward "to", exclusive, by "step"; "to" must be hit exactly by
	 * repeated steps, or the index runs past the list.
	 */
	private static void append(StringBuilder sb, DirectedGraph g,
	                           List<List> orderedComponents, String header,
	                           int from, int to, int step, boolean appendNeighbors) {
		for(int i = from; i != to; i+=step) {
			List l = orderedComponents.get(i);
			// Sorts the level list in place by component name, so the ordering lists passed in are
			// changed.
			Collections.sort(l,new Comparator() {
				public int compare(Object o1, Object o2) {
					return(((VersionedComponent) o1).getComponent().getName().compareTo(((VersionedComponent) o2).getComponent().getName()));
				}
			});
			append(sb, g, orderedComponents, String.format(header,i), null, l, appendNeighbors);
		}

	}

	/**
	 * Linear scan over every level, returning the index of the first level that contains n, or -1.
	 */
	static int position(Object n, List<List> g) {
		int i=0;
		for(List l : g) {
			if(l.contains(n)) { return(i); } else { i++; }
		}
		return(-1);
	}

	/**
	 * A component's successors are the components its dependencies point at. A null dependency
	 * list counts as empty, and a dependency with no target is reported on stderr and dropped.
	 */
	static class ComponentsRequired implements DirectedGraph.SuccessorFunction {
		public List successors(Object n) {
			VersionedComponent v = (VersionedComponent) n;
			List l = new ArrayList();
			List<Dependency> depList = v.getDependencies();

			if (depList == null) {
				depList = new ArrayList<Dependency>();
			}

			for (Dependency dep : depList) {
				VersionedComponent depComp = dep.getDependentOn();
				if(depComp != null) {
					l.add(depComp);
				} else {
					System.err.println("null dependent?");
				}
			}
			return(l);
		}
	}

	static class VerCompAttrs implements DirectedGraph.GraphVizAttrFunction {
		/**
		 * Builds one dot node's attributes: a quoted "name version" label, plus plaintext shape
		 * for thirdparty and box for product; other or null types keep dot's default shape.
		 */
		public String nodeAttrs(Object n) {
			StringBuilder sb = new StringBuilder();

			VersionedComponent vc =(VersionedComponent)n;
			String label =vc.getComponent( ).getName( )
			              +" "
			              +vc.getVersion( ).getVersionString( );

			sb.append("label=\""+label+"\"");

			if(vc.getType()!=null) {
				switch (vc.getType()) {
					case thirdparty:
						sb.append(",shape=plaintext");
						break;

					case product:
						sb.append(",shape=box");
						break;
				}
			}

			return(sb.toString());
		}
	}

}
