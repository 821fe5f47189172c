/*
 * Hands the container's whole inner area to the viewport, which lays out its own component or
 * frames. Added and removed components are not tracked, the preferred size is the container's
 * current size, and the minimum size is zero.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lets a viewport lay out its pilot component or its frames inside the container.
 */
public class ViewportLayoutManager implements LayoutManager {

    private final Viewport viewport;

    public ViewportLayoutManager(Viewport viewport) {
	this.viewport = viewport;
    }

    public void layoutContainer(Container parent) {
	Insets in = parent.getInsets();
	Dimension size = parent.getSize();
	// For example, a 400 by 300 container with insets of 2 on every side gives viewportLayout(2,
	// 2, 396, 296).
	viewport.viewportLayout(in.left, in.top, size.width - in.left - in.right,
	    size.height - in.top - in.bottom);
    }

    public Dimension preferredLayoutSize(Container parent) {
	return parent.getSize();
    }

    public Dimension minimumLayoutSize(Container parent) {
	return new Dimension(0, 0);
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }
}
