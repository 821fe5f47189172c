/*
 * Shows a laid-out HTML document in an AWT panel. The outer view owns optional scrollbars and an
 * inner panel that paints the CSS layout through an offscreen buffer. DOM focus and key events and
 * mouse drags become scrolling, zooming, selection and clipboard copies. Scrollbars, drags and
 * scroll handlers all end in the inner panel's scroll, which records a target offset (nsx, nsy)
 * that the next paint adopts as the shown offset (sx, sy). A background thread, started when the
 * panel gets a peer, polls about every 100 ms for reflow, clear and validate requests, shows
 * hidden child components once scrolling settles and drives auto-layout checks.
 */
package ice.pilots.html4.awt;

import com.dassault_systemes.catweb.tools.browser.BrowserServices;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.CSSLayoutListener;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DefaultScrollHandler;
import ice.pilots.html4.DocumentView;
import ice.pilots.html4.FocusManager;
import ice.pilots.html4.ScrollHandler;
import ice.pilots.html4.SmoothScrollHandler;
import ice.pilots.html4.ThePilot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Properties;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class DocView extends Panel implements EventListener, DocumentView, 
	AdjustmentListener, MouseListener, MouseMotionListener, CSSLayoutListener
{
	DDocument doc;
	CSSLayout cssLayout;
	Scrollbar vbar,hbar;
	DocView.DocPanel docPanel;
	ThePilot thePilot;
	/**
	 * Width passed to the layout on each reflow. doLayout sets it to the panel width unless
	 * mouse_dragged is set, and paintInto draws a blue vertical line at this x.
	 */
	int mouseX=1;

	private boolean pjavaMode = false;
	/**
	 * Previous drag point for drag-scrolling; -1 means no drag is under way, so the first drag
	 * event only records a point.
	 */
	private int scrollMouseX=-1, scrollMouseY=-1; 
	/**
	 * Selection anchor in panel coordinates; -1 until the first drag event with the select button
	 * records it.
	 */
	private int selectMouseX=-1, selectMouseY=-1; 
	private boolean cursorChange=true;
	/**
	 * Button codes read by isButtonDown: 0 left, 1 right, -1 disabled. By default the left button
	 * selects and the right button scrolls.
	 */
	private int selectButton=0;
	private int scrollButton=1;
	private ScrollHandler scrollHandler;
	private FocusManager focusManager;

	
	/**
	 * Reads the properties, builds the scrollbars and panel, then registers this view for focus
	 * and keydown events and the focus manager for keydown and mousedown.
	 */
	DocView(final ThePilot thePilot, final CSSLayout cssLayout, int scrollPolicy) {
		this.thePilot = thePilot;
		doc = (DDocument) thePilot.getDocument();
		this.cssLayout = cssLayout;
		this.thePilot.addPersistentDOMEventListener("focus",this,false);

		/* DocView */
		setLayout(new BorderLayout());

		/* DocPanel */
		docPanel = new DocPanel(this);
		Properties props = BrowserServices.get().getSystemProperties();
		// Any exception while reading these properties is swallowed and leaves the defaults above.
		try {
			String pstr = props.getProperty("ice.browser.pjava");
			if (pstr != null && pstr.equalsIgnoreCase("true")) {
				pjavaMode = true;
			}
			pstr = props.getProperty("ice.pilots.html4.cssCursor");
			if (pstr != null && pstr.equalsIgnoreCase("false")) {
				cursorChange = false;
			}
			pstr = props.getProperty("ice.pilots.html4.selectButton");
			if (pstr != null) {
				// Values other than left, right or none leave the default.
				if (pstr.equals("left")) selectButton = 0;
				else if (pstr.equals("right")) selectButton = 1;
				else if (pstr.equals("none")) selectButton = -1;
			}
			pstr = props.getProperty("ice.pilots.html4.scrollButton");
			if (pstr != null) {
				if (pstr.equals("left")) scrollButton = 0;
				else if (pstr.equals("right")) scrollButton = 1;
				else if (pstr.equals("none")) scrollButton = -1;
			}
		} catch (Exception e) {
			;
		}
		// scroll policy 2 has no scrollbars
		if (!pjavaMode && scrollPolicy != 2) {
			vbar = new Scrollbar(java.awt.Scrollbar.VERTICAL);
			hbar = new Scrollbar(java.awt.Scrollbar.HORIZONTAL);
		}

		/* Listeners on DocPanel */
		docPanel.addMouseMotionListener(this);
		docPanel.addMouseListener(this);

		/* Add the pieces to this View */
		add(docPanel, BorderLayout.CENTER);
		if (vbar != null) {
			add(vbar, BorderLayout.EAST);
			add(hbar, BorderLayout.SOUTH);
			vbar.addAdjustmentListener(this);
			hbar.addAdjustmentListener(this);
		}
		validate();
		
		cssLayout.addCSSLayoutListener(this);

		// create the focus manager and key listener for the document.
		setFocusManager(new FocusManager(doc, cssLayout));
		this.thePilot.addPersistentDOMEventListener("keydown", getFocusManager(), false);

		// create the scroll manager and key listener for the document.
		this.thePilot.addPersistentDOMEventListener("mousedown", getFocusManager(), false);
		String scrollMode = null;
		try {
			scrollMode = props.getProperty("ice.browser.scroll");
		} catch (RuntimeException e) {
			// ignored; falls back to default scrolling.
		}
		// Only the value smooth, in any case, picks the smooth handler; null or anything else
		// gives the default handler.
		if (scrollMode != null && scrollMode.equalsIgnoreCase("smooth")) 
			setScrollHandler(new SmoothScrollHandler(this));
		else 
			setScrollHandler(new DefaultScrollHandler(this));
		
		this.thePilot.addPersistentDOMEventListener("keydown", this, false);
	}

	/**
	 * Only clears the thread's run flag, so the polling loop exits after its current pass.
	 */
	void dispose() {
		docPanel.reqThreadStop();
	}
	
	/**
	 * Returning false leaves keyboard focus to the inner panel, which does accept it.
	 */
	public boolean isFocusTraversable()
	{
		return false;
	}

	public void setScrollHandler(ScrollHandler scrollHandler) {
		// The previous handler is disposed before it is replaced; the first call has none.
		if (this.scrollHandler != null) {
			this.scrollHandler.dispose();
		}
	    this.scrollHandler = scrollHandler;
	}

	public ScrollHandler getScrollHandler() {
		return scrollHandler;
	}
	
	public void setFocusManager(FocusManager fm) {
		// The layout gets the same manager, so the view and layout stay in step.
		this.focusManager = fm;
		cssLayout.setFocusManager(fm);
	}

	public FocusManager getFocusManager() {
		return focusManager;
	}

	public void handleEvent(Event evt) {
	    // Every event is cast to DOMUIEvent, since this view is registered only for focus and
	    // keydown. Focus scrolls to the event's position; keydown maps keys to scroll codes, zoom
	    // steps or a copy.
	    DOMUIEvent uiEvent = (DOMUIEvent) evt;
	    ScrollHandler sh = getScrollHandler();
	    int typeId = uiEvent.getTypeId();
	    if (typeId == DOMEvent.FOCUS) {
	        sh.scrollRequest(uiEvent.getPosX(), uiEvent.getPosY());
	    } else if (typeId == DOMEvent.KEYDOWN) { // key down
	        // A listener that cancelled the default action suppresses scrolling, zoom and copy.
	        if (uiEvent.isDefaultCancelled()) return;
	        // Key events that carry an object painter are not handled here.
	        if (uiEvent.getObjectPainter() != null) {
				return;
	        }
	        switch (uiEvent.getKeyCode()) {
				// Scroll codes passed to the handler: 1 up, 2 down, 3 left, 4 right, 5 page up, 6
				// page down, 7 home, 8 end.
				case KeyEvent.VK_UP: // up arrow.
					sh.scrollRequest(1);
					break;
				case KeyEvent.VK_DOWN: // down arrow.
					sh.scrollRequest(2);
					break;
				case KeyEvent.VK_LEFT: // left arrow.
					sh.scrollRequest(3);
					break;
				case KeyEvent.VK_RIGHT: // right arrow.
					sh.scrollRequest(4);
					break;
				case KeyEvent.VK_PAGE_DOWN: // page down.
					sh.scrollRequest(6);
					break;
				case KeyEvent.VK_PAGE_UP: // page up.
					sh.scrollRequest(5);
					break;
				case KeyEvent.VK_END: // end.
					sh.scrollRequest(8);
					break;
				case KeyEvent.VK_HOME: // home.
					sh.scrollRequest(7);
					break;
				// Zoom moves in steps of 16, so a zoom of 100 becomes 116 with plus and 84 with
				// minus.
				case KeyEvent.VK_ADD: // plus.
					// increase font.
					cssLayout.setZoom(cssLayout.getZoom() + 16);
					break;
				case KeyEvent.VK_SUBTRACT: // minus.
					// decrease font.
					cssLayout.setZoom(cssLayout.getZoom() - 16);
					break;
				case KeyEvent.VK_C: // c, copy
				case KeyEvent.VK_X: // x, cut - cut does not work without text field.
					// Both keys only copy the selection to the system clipboard; nothing is
					// removed on X, and a null or empty selection leaves the clipboard unchanged.
					if (uiEvent.getCtrlKey()) {
						String  selectedText = thePilot.getSelectedText();
						if (selectedText != null && selectedText.length() > 0) {
							Toolkit tk = Toolkit.getDefaultToolkit();
							Clipboard cp = tk.getSystemClipboard();
							StringSelection ss= new StringSelection(selectedText);	
							// The selection object serves as its own clipboard owner.
							cp.setContents(ss,ss);
						}
					}
			}
		}
	}
	
	/**
	 * Fills the caller's point with the offset now painted (sx, sy), not a pending target; the
	 * point is returned unchanged if there is no panel.
	 */
	public Point getScrollPosition( Point position ) 
	{
		if ( docPanel != null )
		{
			position.x = docPanel.sx;
			position.y = docPanel.sy;
		}
		return position;
	}
	
	public Dimension getViewDimension( Dimension dim ) 
	{
		if ( docPanel != null )
		{
			Dimension localDim = docPanel.getSize();
			dim.width = localDim.width;
			dim.height = localDim.height;
		}
		return dim;
	}
	
	public Dimension getDocumentDimension( Dimension dim ) 
	{
		dim.width = cssLayout.getWidth();
		dim.height = cssLayout.getHeight();
		return dim;
	}
	
	/**
	 * With scrollbars, setValue clamps to each bar's range and the clamped values drive the
	 * scroll. Without them the position is clamped by hand to 0 up to document size minus panel
	 * size, e.g. document height 1000 and panel height 400 turn y 700 into 600.
	 */
	public void setScrollPosition( int xPosition, int yPosition ) 
	{
		if ( vbar != null )
		{
			hbar.setValue( xPosition );
			vbar.setValue( yPosition );
			docPanel.scroll( hbar.getValue(), vbar.getValue() );
		}
		else
		{
			int docW, docH;
			docW = cssLayout.getWidth() - docPanel.getSize().width;
			if (docW < 0) docW = 0;
			docH = cssLayout.getHeight() - docPanel.getSize().height;
			if (docH < 0) docH = 0;
			if (xPosition < 0) xPosition = 0; else if (xPosition >= docW) xPosition = docW;
			if (yPosition < 0) yPosition = 0; else if (yPosition >= docH) yPosition = docH;
			docPanel.scroll( xPosition, yPosition );
		}
	}
	
	/**
	 * Bounds are inclusive: offset y 100 and height 400 make y 100 through 500 visible.
	 */
	public boolean isVisibleOnScreen( int x, int y ) 
	{
		Point scrollPosition = new Point();
		getScrollPosition( scrollPosition );
		Dimension dimViewPort = new Dimension();
		getViewDimension( dimViewPort );
		if     (  x >= scrollPosition.x 
			  &&  x <= scrollPosition.x + dimViewPort.width
			  &&  y >= scrollPosition.y 
			  &&  y <= scrollPosition.y + dimViewPort.height
			  )
			  return true;
		else
			  return false;
	}
	
	public void setCursor(int cursor) {
		// Turning cursorChange off through the cssCursor property disables this; the cursor is set
		// only when it differs from the current one.
		if (cursorChange) {
			Cursor stdCursor = Cursor.getPredefinedCursor(cursor);
			if (stdCursor != null && stdCursor != docPanel.getCursor()) 
				docPanel.setCursor(stdCursor);
		}
	}

	public void reqReflow() {
		// Only raises the flag; the panel's thread does the reflow on its next pass.
		docPanel.reflow_req = true;
	}

	public void reqRepaint() {
		docPanel.repaint();
	}
			
	public void reqRepaint(int x, int y, int w, int h) {
		// reduce repainted regions that are outside of current rendering
		// area.
		int rx = x - docPanel.sx;
		int ry = y - docPanel.sy;
		Dimension sz = docPanel.getSize();
		if (rx >= sz.width) return;
		if (ry >= sz.height) return;
		if (rx + w < 0) return;
		if (ry + h < 0) return;
		docPanel.repaint(rx, ry, w, h);
	}
  
	public void reqClear() {
		// Children go, and both shown and target offsets return to the top-left along with the
		// scrollbars.
		docPanel.removeAll();
		docPanel.sy = docPanel.nsy = 0;
		docPanel.sx = docPanel.nsx = 0;
		if (vbar != null) {
			vbar.setValue(0);
			hbar.setValue(0);
		}
	}
  
	public void beginAutoLayout() {
		// The thread checks auto-layout after 2 idle passes, then doubles the wait each time: 2,
		// 4, 8 passes of about 100 ms.
		docPanel.max_auto_delay = 2;
		docPanel.auto_delay_counter = 2;
	}
  
	public void endAutoLayout() {
		// With the interval at 0, the check ending the current countdown doubles it to 0, so the
		// countdown stops.
		docPanel.max_auto_delay = 0;
	}
  
	/**
	 * Repainting is always automatic here, so the flag is ignored.
	 */
	public void setAutoRepaint(boolean flag) {
	}
  
	public boolean doesAutoRepaint() {
		return true;
	}

	public void adjustmentValueChanged(AdjustmentEvent evt) {
		// Both bars' current values are forwarded, whichever one changed.
		docPanel.scroll(hbar.getValue(), vbar.getValue());
	}

	public void mouseMoved(MouseEvent evt) { ; }

	public void mouseDragged(MouseEvent evt) {
		// The scroll button is tested first. Dragging moves the view against the mouse: moving
		// down 10 px scrolls up 10.
		if (isButtonDown(scrollButton, evt)) {
			if (scrollMouseX >= 0) {
				setScrollPosition(docPanel.sx + scrollMouseX - evt.getX(), 
								  docPanel.sy + scrollMouseY - evt.getY());
			}
			scrollMouseX = evt.getX();
			scrollMouseY = evt.getY();
		} else if (isButtonDown(selectButton, evt)) {
			// The first drag event only sets the anchor; later events select from the anchor to
			// the current point, with the offset passed along.
			if (selectMouseX >= 0) {
				cssLayout.setSelection(selectMouseX, selectMouseY,
									   evt.getX(), evt.getY(),
									   docPanel.sx, docPanel.sy);
			} else {
				selectMouseX = evt.getX();
				selectMouseY = evt.getY();
			}
		}
	}

	public void mouseClicked(MouseEvent evt) { ; }
  
	public void mousePressed(MouseEvent evt) { 
		// Focusing the panel lets key events reach it after a click; pressing the select button
		// drops any earlier selection.
		docPanel.requestFocus();
		if (isButtonDown(selectButton, evt)) {
			cssLayout.clearSelection();
		}
	}

	public void mouseReleased(MouseEvent evt) {
		docPanel.mouse_dragged = false;
		// Only the X values act as sentinels, so the Y values are left as they are.
		scrollMouseX = -1;
		selectMouseX = -1;
	}

	public void mouseEntered(MouseEvent evt) { ; }
  
	public void mouseExited(MouseEvent evt) { 
		// Drag-scrolling ends here, but the selection anchor is kept so a selection drag can
		// continue on return.
		docPanel.mouse_dragged = false;
		scrollMouseX = -1;
	}

	private boolean isButtonDown(int button, InputEvent evt) {
		if (button < 0) return false;
		int mod = evt.getModifiers();
		// Button 0 also matches when no modifier bits are set at all; button 1 needs BUTTON3.
		if (button == 0 && (mod == 0 || (mod & InputEvent.BUTTON1_MASK) != 0)) {
			return true;
		} else if (button == 1 && (mod & InputEvent.BUTTON3_MASK) != 0) {
			return true;
		}
		return false;
	}

	public void validateComponents() {
		docPanel.showChildren();
	}

	static class DocPanel extends Panel implements Runnable {
		private DocView docView;
		/**
		 * sx, sy is the offset currently painted; nsx, nsy is the target that the next paint
		 * adopts.
		 */
		int sx = 0, sy = 0, nsx=0, nsy=0;
		/**
		 * Offscreen buffer matching the panel size; doLayout drops it on resize so paint rebuilds
		 * it.
		 */
		private Image img = null;
		private Graphics gg;
		/**
		 * Idle passes left before hidden children are shown again after scrolling.
		 */
		private int delay_counter = 0;
		/**
		 * Flags raised from other threads and polled by run, hence volatile.
		 */
		volatile boolean reflow_req=false;
		private volatile boolean clear_req=false;
		volatile boolean validate_req=false;
		private Thread thread;
		private volatile boolean threadActive=false;
		private boolean childrenHidden=false;
		boolean mouse_dragged = false;
		int auto_delay_counter=0;
		int max_auto_delay= 2;

		DocPanel(DocView docView) {
			this.docView = docView;
			setLayout(null); // manual layout.
		}

		void reqThreadStop() {
			threadActive = false;
			thread = null;
		}

		public boolean isFocusTraversable()
		{
			return true;
		}

		public Component add( Component component )
		{
			// New children start hidden; showChildren places and shows them if they are Movable.
			component.setVisible( false );
			super.add( component );
			return component;
		}
		
		public void addNotify() {
			super.addNotify();
			// Lays out once with the current width, then starts the polling thread.
			reflowImpl(docView.mouseX);
			thread = new Thread(this, "html4-awt" );
			threadActive = true;
			thread.start();
		}

		public void removeNotify() {
			reqThreadStop();
			super.removeNotify();
		}

		/**
		 * Order each pass: clear, validate, reflow, then sleep only when nothing is pending, so
		 * the counters advance only on idle passes.
		 */
		public void run() {
			while (threadActive) {
				if (clear_req) {
					removeAll();
					clear_req = false;
				}
				if (validate_req) {
					// A validate also drops a pending reflow; validating the parent can call
					// doLayout, which requests a new one.
					validate_req = false;
					reflow_req = false;
					getParent().validate();
				}
				if (reflow_req && isVisible()) {
					reflow_req = false;
					reflowImpl(docView.mouseX);
					repaint();
				}
				if (!reflow_req && !validate_req && !clear_req) {
					try { Thread.sleep(100); }
					catch (InterruptedException e) { ; }
					if (delay_counter > 0) {
						--delay_counter;
						if (delay_counter == 0) {
							showChildren();
						}
					}
					if (auto_delay_counter > 0) {
						--auto_delay_counter;
						if (auto_delay_counter == 0) {
							docView.cssLayout.checkAutoLayout();
							max_auto_delay *= 2;
							auto_delay_counter = max_auto_delay;
						}
					}
				}
			}
		}

		private void hideChildren() {
			// hide all child panels and buttons while scrolling
			delay_counter = 3;
			synchronized (getTreeLock()) {
				if (childrenHidden) return;
				childrenHidden = true;
				int ncomp = getComponentCount();
				for (int i = 0; i < ncomp; i++) {
					Component comp = getComponent(i);
					if (comp.isVisible()) {
						comp.setVisible(false);
					}
				}
			}
		}

		void showChildren() {
			synchronized (getTreeLock()) {
				childrenHidden = false;
				int ncomp = getComponentCount();
				for (int i = 0; i < ncomp; i++) {
					Component comp = getComponent(i);
					// Only Movable children are repositioned against the offset and shown; other
					// children keep their visibility.
					if (comp instanceof Movable) {
						Movable movable = (Movable) comp;
						movable.syncLocation(sx, sy);
						movable.applyVisibility();
					}
				}
			}
		}

		/**
		 * A size change drops the buffer; the width becomes the new layout width unless a drag is
		 * marked, and a reflow is requested.
		 */
		public void doLayout() {
			Dimension sz = getSize();
			int w = sz.width, h = sz.height;
			if (img != null) {
				if (img.getWidth(null) != w || img.getHeight(null) != h) {
					img = null;
				}
			}
			if (!mouse_dragged) {
				docView.mouseX = w;
			}
			// rerender the document
			docView.reqReflow();
		}
      
		void scroll(int new_sx, int new_sy) {
			if (canScroll(new_sx, new_sy)) {
				nsx=new_sx; nsy=new_sy;
				hideChildren();
				repaint();
			}
		}

		private boolean canScroll(int new_sx, int new_sy) {
			int m_w = docView.cssLayout.getWidth() - getSize().width;
			if (m_w < 0) m_w = 0;
			int m_h = docView.cssLayout.getHeight() - getSize().height;
			if (m_h < 0) m_h = 0;
			if (new_sx < 0) new_sx = 0; else if (new_sx >= m_w) new_sx = m_w;
			// Maximum offset is document size minus panel size, floored at 0, e.g. a 800-wide
			// document in a 1000-wide panel allows only 0.
			if (new_sy < 0) new_sy = 0; else if (new_sy >= m_h) new_sy = m_h;
			// The target is clamped only for this comparison; the scroll happens only if the
			// clamped position differs from the one the next paint shows.
			return (new_sx != nsx || new_sy != nsy);
		}

		void reflowImpl(int mx) {
			CSSLayout document = docView.cssLayout;
			// Layout exceptions are printed, not rethrown, so scrollbars, postLayout and
			// showChildren still run.
			try {
				document.layout(mx, getSize().height);
			} catch (Exception e) {
				System.err.println("layout exception");
				e.printStackTrace();
			}
			Scrollbar vbar = docView.vbar;
			Scrollbar hbar = docView.hbar;
			if (vbar != null && isVisible()) {
				// set vertical scrollbar
				int scroll=vbar.getValue(), inner=document.getHeight();
				int outer=getSize().height;
				// If the view would pass the end, the offset is pinned there: inner 1000, outer
				// 400, scroll 700 gives sy 600. Content shorter than the panel makes outer equal
				// inner, so the offset is 0.
				if (outer >= inner) outer = inner;
				if (scroll + outer >= inner) {
					sy = nsy = inner - outer;
					scroll = inner - outer;
				}
				vbar.setValues(scroll,outer,0,inner);
				vbar.setBlockIncrement(Math.max(outer, 20));
				vbar.setUnitIncrement(20);
				// now set horizontal scrollbar
				scroll=hbar.getValue(); inner=document.getWidth();
				outer=getSize().width;
				if (outer >= inner) outer = inner;
				if (scroll + outer >= inner) {
					sx = nsx = inner - outer;
					scroll = inner - outer;
				}
				hbar.setValues(scroll,outer,0,inner);
				hbar.setBlockIncrement(Math.max(outer, 20));
				hbar.setUnitIncrement(20);
				// Showing or hiding a bar changes the space available, so validate_req asks the
				// thread to validate the parent.
				if (document.getHeight() <= getSize().height) {
					if (vbar.isVisible()) {
						vbar.setVisible(false); validate_req=true;
					}
				} else if (!vbar.isVisible()) {
					vbar.setVisible(true); validate_req=true;
				}
				if (document.getWidth() <= getSize().width) {
					if (hbar.isVisible()) {
						hbar.setVisible(false); validate_req=true;
					}
				} else if (!hbar.isVisible()) {
					hbar.setVisible(true); validate_req=true;
				}
			}
			// Children are shown after postLayout so they take the new box positions.
			document.postLayout();
			showChildren();
		}
      
		public void update(Graphics g) {
			// Skips the background clear; paint covers the clip from the buffer anyway.
			paint(g);
		}

		public void paint(Graphics g) {
			try {
				if (g == null) {
					return;
				}
				Rectangle rect = g.getClipBounds();
				Dimension sz = getSize();
				if (rect != null) {
					// A clip wholly outside the panel needs no painting.
					if (rect.x >= sz.width) return;
					if (rect.y >= sz.height) return;
					if (rect.x + rect.width < 0) return;
					if (rect.y + rect.height < 0) return;
				}
				// get double-buffer image
				if (img == null) {
					try {
						img = createImage(sz.width,sz.height);
						gg = img.getGraphics();
					} catch (Exception ex) {
						return;
					}
					if (gg == null) {
						img = null;
						return;
					}
				}
				// With fixed boxes, or when both offsets change, the target is adopted and the
				// whole clip is drawn from the layout with no pixel copy.
				if (docView.cssLayout.containsFixedBoxes() || nsx != sx && nsy != sy) {
					sx = nsx; sy = nsy;
				} else if (rect == null || rect.width >= sz.width && rect.height >= sz.height) {
					// actually change scroll position, not compatible with fixed boxes
					if (nsy < sy) {
						int diff=sy-nsy;
						if (diff < sz.height) {
							// scroll up
							g.copyArea(0,0,sz.width,sz.height-diff,0,diff);
							g.setClip(0,0,sz.width,diff);
						}
					} else if (nsy > sy) {
						int diff=nsy-sy;
						if (diff < sz.height) {
							// scroll down
							g.copyArea(0,diff,sz.width,sz.height-diff,0,-diff);
							g.setClip(0,sz.height-diff,sz.width,diff);
						}
					} else if (nsx < sx) {
						int diff=sx-nsx;
						if (diff < sz.width) {
							// scroll left
							g.copyArea(0,0,sz.width-diff,sz.height,diff,0);
							g.setClip(0,0,diff,sz.height);
						}
					} else if (nsx > sx) {
						int diff=nsx-sx;
						if (diff < sz.width) {
							// scroll right
							g.copyArea(diff,0,sz.width-diff,sz.height,-diff,0);
							g.setClip(sz.width-diff,0,diff,sz.height);
						}
					}
					rect=g.getClipBounds(); sy = nsy; sx = nsx;
				}
				if (rect == null) {
					g.setClip(0, 0, sz.width, sz.height);
					rect=g.getClipBounds();
				}
				// The buffer is drawn with the same clip, and only that rectangle is copied to the
				// screen.
				gg.setClip(rect);
				paintInto(gg,rect);
				if (img != null) {
					g.drawImage(img,rect.x,rect.y,rect.x+rect.width,rect.y+rect.height,
							rect.x,rect.y,rect.x+rect.width,rect.y+rect.height,null);
				}
			} catch (java.lang.NullPointerException e) {
				System.out.println("AHA!");
				e.printStackTrace();
			}
		}

		private void paintInto(Graphics g,Rectangle rect) {
			// Document content draws in document coordinates, clipped to the rectangle shifted by
			// the offset; after translating back, fixed boxes draw in panel coordinates.
			g.translate(-sx, -sy);
			g.setClip(rect.x+sx,rect.y+sy,rect.width,rect.height);
			docView.cssLayout.paint(g);
			g.translate(sx, sy);
			docView.cssLayout.paintFixed(g);
			g.setColor(Color.blue);
			int x=docView.mouseX;
			g.drawLine(x,0,x,getSize().height);
		}
	}
}
