package ice.storm;

/**
 * The object scripts see as document when the viewport's pilot has none.
 */
class DocumentProxy extends DynamicObject {

    DocumentProxy(Viewport viewport) {
    }
}
