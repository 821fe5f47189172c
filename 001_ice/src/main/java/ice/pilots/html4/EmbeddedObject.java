package ice.pilots.html4;

import ice.storm.Viewport;

// SKELETON (owner: LAYOUT): a child viewport shown in the page, with its layout box
public class EmbeddedObject extends Viewport {

    public ObjectBox getBox() { return null; }
}
