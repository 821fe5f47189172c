package ice.pilots.html4;

// SKELETON (owner: DOM): creates documents, elements (one class per tag id where the code names one) and style sheets
class DOM {

    private static final DOM instance = new DOM();

    static DOM getInstance() { return instance; }

    DDocument createDDocument(boolean html) { return new DDocument(); }

    DElement createElement(DDocument doc, int tagId) { return new DElement(doc, tagId); }

    DStyleSheet createDStyleSheet(int kind, DNode owner, String href, String media) {
	return new DStyleSheet(kind, owner, href, media);
    }
}
