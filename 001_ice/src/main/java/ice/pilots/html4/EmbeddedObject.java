package ice.pilots.html4;

import ice.storm.Viewport;

/**
 * A child viewport shown in the page, with its layout box.
 */
public class EmbeddedObject extends Viewport {

    private final ObjectBox box;

    EmbeddedObject(ObjectBox box) {
	this.box = box;
    }

    public ObjectBox getBox() {
	return box;
    }
}
