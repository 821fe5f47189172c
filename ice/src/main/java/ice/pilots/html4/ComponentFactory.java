package ice.pilots.html4;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

/**
 * Creates the components used by the CSS layout and forwards
 * window-system input events to it as DOM UI events.
 */
public abstract class ComponentFactory implements KeyListener {	
	
	/**
	 * Both fields stay null until prepareFactory runs. createDomUIEvent, uiEvent and the key
	 * listeners need them set.
	 */
	private DDocument theDocument;
	private CSSLayout cssLayout;

	//return the associated layout-engine instance
	public final CSSLayout cssLayout(){ return cssLayout; }

	// called once we're established
	void prepareFactory(DDocument doc, CSSLayout cssl){ 
		theDocument = doc;
		cssLayout = cssl;
	}

    public final DDocument document(){ return theDocument; }
	
	/**
	 *	The size-determining CSS (media) identifier to use.
	 */
	 
	 protected abstract String getMedia();

	/**
	 * Make the main container into which the
	 * document-views get placed.
	 */
	 protected abstract Component createDocView(ThePilot pilot, int policy);

	/**
	 * Create (and return) a form control instance for the node. 
	 */
	protected abstract ObjectPainter createFormControl(DElement elem);
						 		 				   	 

	/**
	 * Create (and return) a Container or subclass instance that
	 * will embed the target object (plugin).
	 */
	protected abstract Container createEmbeddedContainer(EmbeddedObject eo, Component plugin);
	
	//create and return a new DOMUIEvent instance
	public final DOMUIEvent createDomUIEvent(int type){ return (DOMUIEvent)theDocument.createDOMEvent(type); }

	protected abstract void dispose();


	//set a new-event's structure up for passing to CSSLayout
	public void uiEvent(DOMUIEvent uiev, InputEvent ev){ 	
	    uiev.setAltKey(ev.isAltDown());
	    uiev.setCtrlKey(ev.isControlDown());
	    uiev.setShiftKey(ev.isShiftDown());
	    // The mouse button that changed is reported, as 0, 1 or 2; for a key or a move, with
	    // none, the button is left unset (Alt and Meta share the bits of buttons 2 and 3).
	    int k = ev instanceof MouseEvent ? ((MouseEvent) ev).getButton() : MouseEvent.NOBUTTON;
	    if( k == MouseEvent.BUTTON1 ) uiev.setButton((short)0);
	    else if( k == MouseEvent.BUTTON2 ) uiev.setButton((short)1);
	    else if( k == MouseEvent.BUTTON3 ) uiev.setButton((short)2);
		//also get hold of a ObjectPainter component, if the source is one:
		Component com = ev.getComponent();
		if( com instanceof ObjectPainter ) uiev.setObjectPainter((ObjectPainter)com);
		cssLayout.handleEvent(uiev);
		theDocument.pilot.afterAWTEventHandling();
	}

	public void keyEvent(KeyEvent kevent){
		// DOM event type for typed, pressed and released keys
		int etype = DOMEvent.KEYPRESS;
		// Any ID other than pressed or released, normally KEY_TYPED, keeps KEYPRESS.
		if( kevent.getID() == KeyEvent.KEY_PRESSED ) etype = DOMEvent.KEYDOWN;
		else if( kevent.getID() == KeyEvent.KEY_RELEASED ) etype = DOMEvent.KEYUP;
		DOMUIEvent uiev = createDomUIEvent(etype);
		char keyChar = kevent.getKeyChar();
		int keyCode = kevent.getKeyCode();
		// AWT gives KEY_TYPED events no key code, so the character itself stands in for it.
		if( keyCode == KeyEvent.VK_UNDEFINED ) keyCode = (int)keyChar;
		uiev.setKeyCode(keyCode);
		uiev.setCharCode(keyChar);
		uiEvent(uiev, kevent);
		// Consuming the event stops AWT from handling a key the page cancelled.
		if( uiev.isDefaultCancelled() ) kevent.consume();
	}	

	public void keyTyped(KeyEvent kev){ keyEvent(kev); }
	public void keyPressed(KeyEvent kev){ keyEvent(kev); }
	public void keyReleased(KeyEvent kev){ keyEvent(kev); }
	
}
