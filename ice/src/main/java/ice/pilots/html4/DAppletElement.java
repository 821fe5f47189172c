/*
 * Keeps an applet element's Applet instance and a loaded flag, which starts false and is only ever
 * turned on by setLoaded.
 */
package ice.pilots.html4;

import java.applet.Applet;

public class DAppletElement
       extends DElement {
					
	// whether this applet is loaded
	private boolean completelyLoaded = false;
	private Applet applet = null;	
	
	protected DAppletElement(DDocument doc, int type){
		super(doc, type);
	}

	public void setApplet(Applet a){  applet=a; }
	public Applet getApplet(){ return applet; }
		
	void setLoaded(){ completelyLoaded = true; }
	
	boolean isLoaded(){ return completelyLoaded; }
	
}
