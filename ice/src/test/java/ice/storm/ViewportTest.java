/*
 * Builds a three-level viewport tree where two viewports named x sit under different parents, then
 * checks name lookup from different nodes.
 */
package ice.storm;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ViewportTest {

    static Viewport child(Viewport parent, String name) {
	Viewport v = new Viewport(name);
	parent.addChild(v);
	return v;
    }

    @Test void findViewportInTreeByNameFollowsTheTargetRules() {
	Viewport top = new Viewport("top");
	Viewport left = child(top, "left"), right = child(top, "right");
	Viewport x1 = child(left, "x"), x2 = child(right, "x");
	// _top gives the root, _self the node and _parent its parent; the root counts as its own
	// parent.
	assertSame(top, x1.findViewportInTreeByName("_top"));
	assertSame(x1, x1.findViewportInTreeByName("_self"));
	assertSame(left, x1.findViewportInTreeByName("_parent"));
	assertSame(top, top.findViewportInTreeByName("_parent"));
	// the own subtree first, then each ancestor's
	assertSame(x2, right.findViewportInTreeByName("x"));
	// Both x viewports match from top, and the one found is the x under left.
	assertSame(x1, top.findViewportInTreeByName("x"));
	assertSame(right, x1.findViewportInTreeByName("right"));
	assertSame(left, x2.findViewportInTreeByName("left"));
	// A viewport's id also works as a target.
	assertSame(x2, x1.findViewportInTreeByName(x2.getId()));
	assertNull(x1.findViewportInTreeByName("sidebar"));
	// A new name takes effect on the next lookup.
	right.setName("sidebar");
	assertSame(right, x1.findViewportInTreeByName("sidebar"));
    }
}
