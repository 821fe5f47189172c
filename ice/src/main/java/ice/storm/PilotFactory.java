/*
 * Chooses and creates the pilot for a content type or a loader's content.
 */
package ice.storm;

import java.util.Enumeration;

public interface PilotFactory {

    /** An Enumeration of PilotInfo */
    Enumeration getAllPilotInfos();

    boolean isContentTypeSupported(Pilot pilot, ContentLoader loader, String contentType);

    Pilot createPilot(String contentType);

    Pilot createPilot(ContentLoader loader);
}
