package ice.storm;

/**
 * A scripter class of the registry and the language names it answers to; one instance per
 * scripter kind.
 */
public class ScripterInfo {

    final String className;
    private final String[] languages;

    ScripterInfo(String className, String[] languages) {
	this.className = className;
	this.languages = languages;
    }

    boolean isSupportedLanguage(String lang) {
	for (int i = 0; i < languages.length; i++) {
	    if (languages[i].equalsIgnoreCase(lang)) {
		return true;
	    }
	}
	return false;
    }
}
