package ice.storm;

/**
 * A pilot class of the registry and the content types it handles.
 */
public class PilotInfo {

    final String className;
    private final String[] contentTypes;

    PilotInfo(String className, String[] contentTypes) {
	this.className = className;
	this.contentTypes = contentTypes;
    }

    /**
     * Parameters such as "; charset=..." are ignored, and so is case.
     */
    public boolean isSupportedContentType(String contentType) {
	if (contentType == null) {
	    return false;
	}
	int n = contentType.indexOf(';');
	if (n >= 0) {
	    contentType = contentType.substring(0, n);
	}
	contentType = contentType.trim();
	for (int i = 0; i < contentTypes.length; i++) {
	    if (contentTypes[i].equalsIgnoreCase(contentType)) {
		return true;
	    }
	}
	return false;
    }
}
