/*
 * Builds the chain a to b to c in a DAGraph. It checks that an edge closing a cycle and a second
 * node with an existing id are both refused, that levels count from the given root, and that
 * merging moves edges onto the kept node.
 */
package edu.melvatix.websail.utils.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DAGraphTest {

	@Test
	public void cyclesAreRefusedAndLevelsAreSetOnTheNodes() {
		DAGraph<String, Void> g = new DAGraph<String, Void>();
		Node<String> a = new Node<String>("a", "A");
		Node<String> b = new Node<String>("b", "B");
		Node<String> c = new Node<String>("c", "C");
		g.addNode(a);
		g.addNode(b);
		g.addNode(c);
		assertTrue(g.addEdge(a, b));
		assertTrue(g.addEdge(b, c));
		// c to a would close the cycle a, b, c, a.
		assertFalse(g.addEdge(c, a));
		assertFalse(g.addNode(new Node<String>("a", "other")));

		g.topologicalSorting("a");
		assertEquals(0, a.getTopologicalLevel());
		assertEquals(2, c.getTopologicalLevel());

		// After merging b into a with data "AB", a takes over b's edge to c.
		g.mergeNodes("a", "b", "AB");
		assertEquals("AB", g.getNodeForID("a").getData());
		assertTrue(g.areAdjacent("a", "c"));
	}
}
