/*
 * A callback that is handed one Viewport per call to visit.
 */
package ice.storm;

public interface ViewportVisitor {

    void visit(Viewport viewport);
}
