/*
 * Holds a directed graph of arbitrary objects as a node set plus a set of ordered Pair edges,
 * relying on the nodes' equals and hashCode. makeGraph builds one by breadth-first crawling from
 * start nodes with a SuccessorFunction. order groups the nodes reachable from roots into lists by
 * shortest hop count, and reverseEdges flips direction so the same traversal follows edges
 * backward. subGraph and toGraphViz cut the graph and render it as dot text.
 */
package com.eldatra.developmentenvironment.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
   A very trivial directed graph and some of the obvious traversal methods.
 */
class DirectedGraph {
	/**
	 * Grows only through addNode and addEdge; addEdge adds both ends, so every edge endpoint is a
	 * node.
	 */
	private Set m_nodes;
	private Set<Pair> m_edges;

	public static void main(String[] args) throws Exception {
		DirectedGraph g = new DirectedGraph();
		g.addEdge("a","b");
		g.addEdge("a","c");
		g.addEdge("b","c");
		g.addEdge("c","d");
		g.addEdge("d","e");

		g.order(Collections.singletonList("a"));
		System.out.println(g.toGraphViz(null));
	}

	public DirectedGraph() {
		m_nodes = new HashSet();
		m_edges = new HashSet();
	}

	static DirectedGraph makeGraph(List startNodes,
	                               SuccessorFunction f) {
		DirectedGraph g = new DirectedGraph();

		LinkedList toVisit = new LinkedList();
		toVisit.addAll(startNodes);

		HashSet visited = new HashSet();

		while(!toVisit.isEmpty()) {
			Object n = toVisit.removeFirst();
			// A node is marked visited only when dequeued, so it can be queued more than once and
			// expanded again; the repeated edges collapse in the edge set.
			visited.add(n);
			for(Object n2 : f.successors(n)) {
				// Nodes enter the graph only through edges, so a start node with no successors is
				// visited but never stored.
				g.addEdge(n, n2);
				if(!visited.contains(n2)) {
					toVisit.add(n2);
				}
			}
		}

		return(g);
	}

	/**
	 * Nodes outside "nodes" are dropped, along with any edge that touches them.
	 */
	DirectedGraph subGraph(Set nodes) {
		DirectedGraph sub = new DirectedGraph();

		for(Object node : m_nodes) {
			if(nodes.contains(node)) {
				sub.addNode(node);
			}
		}

		for(Pair edge : m_edges) {
			if(nodes.contains(edge.first) &&
			        nodes.contains(edge.second)) {
				sub.addEdge(edge.first,edge.second);
			}
		}

		return(sub);
	}

	void addNode(Object node) {
		m_nodes.add(node);
	}

	void addEdge(Object a, Object b) {
		m_nodes.add(a);
		m_nodes.add(b);
		m_edges.add(new Pair(a,b));
	}

	List successors(Object n) {
		List o = new ArrayList();
		// Each call scans the whole edge set, so the cost is linear in the edge count.
		for(Pair p : m_edges) {
			if(p.first.equals(n)) {
				o.add(p.second);
			}
		}
		return(o);
	}

	List predecessors(Object n) {
		List o = new ArrayList();
		for(Pair p : m_edges) {
			if(p.second.equals(n)) {
				o.add(p.first);
			}
		}
		return(o);
	}

	/**
	 * Builds a fresh set of flipped pairs and leaves the nodes alone, so two calls restore the
	 * original edges.
	 */
	void reverseEdges() {
		Set<Pair> edges = new HashSet<Pair>();
		for(Pair p : m_edges) {
			edges.add(new Pair(p.second,p.first));
		}
		m_edges = edges;
	}

	/**
	 * Returns lists indexed by shortest distance from any root: index 0 holds the roots, and each
	 * reachable node appears in exactly one list. For main's graph, order from a gives [a], [b,
	 * c], [d], [e]; c sits at 1 because a reaches it directly. Order inside a list follows HashMap
	 * iteration.
	 */
	List<List> order(Collection roots) {
		LinkedList toVisit = new LinkedList();
		Map<Object, Integer> distance = new HashMap<Object, Integer>();
		int maxDistance = 0;

		for(Object n : roots) {
			distance.put(n,0);
			toVisit.add(n);
		}

		// BFS
		while(!toVisit.isEmpty()) {
			Object n = toVisit.removeFirst();
			int level = distance.get(n);
			if(level > maxDistance) { maxDistance = level; }
			for(Object n2 : successors(n)) {
				// The first discovery fixes the distance, and in BFS that is the shortest one.
				if(!distance.containsKey(n2)) {
					distance.put(n2,level+1);
					toVisit.add(n2);
				}
			}
		}

		List<List> out = new ArrayList<List>();

		// Creates every level first so the fill below can index directly; with no roots, a single
		// empty list is returned.
		for(int i=0; i<=maxDistance; i++) { out.add(new ArrayList()); }

		for(Map.Entry<Object,Integer> entry : distance.entrySet()) {
			out.get(entry.getValue()).add(entry.getKey());
		}

		return(out);
	}

	void print() {
		for(Object n : m_nodes) {
			System.out.println("node: " + n);
		}
		for(Pair e : m_edges) {
			System.out.println("edge: " + e.first + " " + e.second);
		}
	}

	String toGraphViz(GraphVizAttrFunction l) {
		if(l==null) {
			l = new DefaultGraphVizAttrFunction();
		}

		List nodes = new ArrayList(m_nodes);
		StringBuilder sb = new StringBuilder();
		sb.append("digraph G {\n");
		// Nodes are numbered by their position in this copy, and the edges below refer to them by
		// those numbers through indexOf.
		for(int i=0; i<nodes.size(); i++) {
			Object n = nodes.get(i);
			sb.append(i+" [" + l.nodeAttrs(n) + "];\n");
		}
		Random r = new Random();
		for(Pair e : m_edges) {
			int i = nodes.indexOf(e.first);
			int j = nodes.indexOf(e.second);
			// Picks a random value from 1 to 4 for each edge, so two renderings of the same graph
			// differ.
			int color = r.nextInt(4)+1;
			sb.append(i + " -> " + j + " [color=" + color + "];\n");
		}
		sb.append("}");
		return(sb.toString());
	}

	static class Pair {
		public Object first;
		public Object second;
		public Pair(Object first, Object second) {
			this.first = first;
			this.second = second;
		}
		public List toList() {
			List l = new ArrayList(2);
			l.add(first);
			l.add(second);
			return(l);
		}
		public String toString() {
			return("<"+ first + "." + second +">");
		}
		public int hashCode() {
			return(first.hashCode() << 16 + second.hashCode());
		}
		/**
		 * Compares both ends in order, so <a.b> and <b.a> are different edges.
		 */
		public boolean equals(Object o) {
			if(!(o instanceof Pair)) { return(false); }
			return(first.equals(((Pair)o).first) &&
			       second.equals(((Pair)o).second));
		}
	}

	/**
	   Used to define successor functions, because we don't build edges explicitly.
	 */
	static interface SuccessorFunction {
		/**
		 * makeGraph iterates the result directly, so the method must return a list, possibly
		 * empty, and never null.
		 */
		public List successors(Object n);
	}

	/**
	 * Returns the text placed inside a node's brackets in the dot output.
	 */
	static interface GraphVizAttrFunction {
		public String nodeAttrs(Object n);
	}


	static class DefaultGraphVizAttrFunction implements GraphVizAttrFunction {
		public String nodeAttrs(Object n) {
			return(n.toString());
		}
	}
}
