package ice.pilots.html4;

import java.net.URL;

/**
 * <meta http-equiv="refresh" content="n; URL=...">: after n seconds renders the URL into the
 * pilot's viewport, unless the pilot no longer waits for this thread (the next page cleared it,
 * or the pilot was disposed). With no URL it renders the page's own location, which StormBase
 * takes for a jump to the top of the page shown: the page is not loaded again.
 */
class RefreshThread extends Thread {

    private final ThePilot pilot;
    private long delay = -1;
    private String location;

    RefreshThread(ThePilot pilot, String content) {
        super("html4-refresh");
        setDaemon(true);
        this.pilot = pilot;
        int semi = content.indexOf(';');
        try {
            delay = (long) (Double.parseDouble((semi < 0 ? content : content.substring(0, semi)).trim()) * 1000);
        } catch (NumberFormatException e) {
        }
        String url = semi < 0 ? "" : content.substring(semi + 1).trim();
        if (url.regionMatches(true, 0, "url", 0, 3) && url.substring(3).trim().startsWith("=")) {
            url = url.substring(url.indexOf('=') + 1).trim();
        }
        if (url.length() > 1 && (url.charAt(0) == '\'' || url.charAt(0) == '"')) {
            int end = url.indexOf(url.charAt(0), 1);
            url = url.substring(1, end < 0 ? url.length() : end);
        }
        URL resolved = url.length() == 0 ? pilot.getCurrentLocationURL() : pilot.getDDocument().resolveURL(url);
        location = resolved == null ? null : resolved.toExternalForm();
    }

    public void run() {
        if (delay < 0 || location == null) {
            return;
        }
        try {
            sleep(delay);
        } catch (InterruptedException e) {
            return;
        }
        if (pilot.waitForHttpRefresh == this) {
            pilot.getPilotContext().renderContent(location, null, pilot.getViewportId());
        }
    }
}
