/*
 * Finds the scripter kind for a language name and creates scripters of that kind.
 */
package ice.storm;

public interface ScripterFactory {

    ScripterInfo getScripterInfo(String lang);

    Scripter createScripter(String lang);
}
