package ice.storm;

import java.awt.Container;

/**
 * Implemented by the program that embeds the engine, which opens and closes the windows of the
 * top-level viewports.
 */
public interface StormCallback {

    void init(StormBase base);

    /**
     * Returns the container the viewport renders into, or null when none can be made.
     */
    Container createTopLevelContainer(Viewport viewport);

    void disposeTopLevelContainer(Viewport viewport);
}
