package ice.pilots.html4;

// SKELETON (owner: LAYOUT): the images and form controls of a document
class ObjectPool {

    ObjectPool(DDocument doc, ComponentFactory factory, ThePilot pilot) { }

    void clear() { }
    void stopImageLoading() { }
    void fireOutstandingImagesEvent() { }
}
