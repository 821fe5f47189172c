package ice.storm;

/**
 * A pilot that can be zoomed.
 */
public abstract class LPilot extends Pilot {

    /** 256 is 100% */
    protected int zoom = 256;

    public void setZoom(int zoom) {
	this.zoom = zoom;
    }
}
