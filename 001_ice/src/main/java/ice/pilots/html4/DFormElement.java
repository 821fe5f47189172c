package ice.pilots.html4;

/**
 * form: the scope of its controls' radio groups.
 */
public class DFormElement extends DElement {

    protected DFormElement(DDocument doc, int tagId) { super(doc, tagId); }
}
