/*
 * Makes an HTML anchor element scriptable. toDynamicId turns a script name into a numeric id with
 * a method or field flag, and the public dynamic entry points dispatch on that flag to private
 * switches or pass the name on to the superclass. Bubbled events mark this element as the
 * default-action target unless one is already set, and that default action is handed to the
 * document's pilot. Several HTMLAnchorElement properties return null or 0 and keep nothing that is
 * set.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.html.HTMLAnchorElement;

/**
 * A class to implement a scriptable <A> item. Default
 * actions are handed to the pilot.
 */
 
public class DAnchorElement
       extends DHrefElement
       implements HTMLAnchorElement {
		
	private boolean isVisited = false;


	protected DAnchorElement(DDocument doc, int type){ 
		super(doc, type);
	}


	/**
	 * The superclass runs first, and an existing defaultActionTarget is kept, so in nested anchors
	 * the first anchor reached while bubbling claims the default action.
	 */
	protected void processBubbledEvent(DOMEvent evt){
		super.processBubbledEvent(evt);
		if( evt.defaultActionTarget == null ) 
		     evt.defaultActionTarget = this;
	}


	/**
	 * Does nothing when the element has no document or the document has no pilot.
	 */
	protected void processDefaultAction(DOMEvent evt){
		if( doc != null ){
			ThePilot pilot = doc.pilot;
			if( pilot != null ){
				pilot.handleDefaultActionOnLinks(this, evt);
			}
		}	
	}
	
	
	/**
	 * Visited is a plain field: it starts false and changes only through setVisited, which script
	 * writes to "visited" also reach.
	 */
	public boolean getVisited(){ return isVisited; }
	public void setVisited(boolean vis){ isVisited = vis; } 
	
	// attribute 4: accesskey
	public String getAccessKey(){ return getAttribute(4); }
	public void setAccessKey(String v){ setAttribute(4, v); }
	
	
	public String getCharset(){ return null;}
	public void setCharset(String charset){}

	public String getCoords(){ return null;}
	public void setCoords(String coords){}
	
	public String getHreflang(){ return null;}
	public void setHreflang(String hreflang){}

	public String getRel(){ return null;}
	public void setRel(String rel){}

	public String getRev(){ return null;}
	public void setRev(String rev){}

	public String getShape(){ return null;}
	public void setShape(String shape){}

	public int getTabIndex(){return 0;}
	public void setTabIndex(int tabIndex){}

	// attribute 108: target
	public String getTarget(){ return getAttribute(108);}
	public void setTarget(String target){ setAttribute(108, target); }

	public String getType(){ return null;}
	public void setType(String type){}

	/**
	 * Focus goes through the document's default view; blur passes null to clear it, and with no
	 * view both blur and focus do nothing.
	 */
	public void blur(){ 
		TheView View = doc.getDefaultView();
		if( View != null ) View.giveFocus(null);
	}

	public void focus(){ 
		TheView View = doc.getDefaultView();
		if( View != null ) View.giveFocus(this);
	}

	/**
	 * Builds a CLICK UI event with this element as its target and hands it to the document's event
	 * processing.
	 */
	public void click(){
		DOMEvent Press = new DOMUIEvent(DOMEvent.CLICK);
		Press.target = this;
		doc.processEvent(Press);
	}


	// ids from toDynamicId: 0x4000 marks a method, 0x8000 a field
	public Object execDynamicMethod(String name, Object[] args, DynEnv env){
		// A method id has its 0x4000 flag stripped to get the Method_ constant; field names and
		// unknown names go to the superclass.
		int id = toDynamicId(name);
		if( 0 != (id & 0x4000) )
			return execDynamicMethod(id & ~0x4000, args, env);
		else
			return super.execDynamicMethod(name, args, env);
	}

	public Object getDynamicValue(String name, DynEnv env){
		int id = toDynamicId(name);
		// Reading a method name returns a wrapper made by env instead of calling the method; a
		// field id has 0x8000 stripped before the switch reads it.
		if( 0 != (id & 0x4000) )
			return env.wrapMethod(this, name);
		else if( 0 != (id & 0x8000) )
			return getDynamicValue(id & ~0x8000);
		else
			return super.getDynamicValue(name, env);
	}

	public int setDynamicValue(String name, Object value, DynEnv env){
		int id = toDynamicId(name);
		// Assigning to a method name returns 2 at once, without consulting the superclass.
		if( 0 != (id & 0x4000) )
			return 2;
		else if( 0 != (id & 0x8000) )
			return setDynamicValue(id & ~0x8000, value, env);
		else
			return super.setDynamicValue(name, value, env);
	}

	/**
	 * Field ids 1 to 11 overlap method ids 1 to 3 in the low bits, so only the 0x4000 or 0x8000
	 * flag tells them apart.
	 */
	private static final int FieldOnly_accessKey = 1;
	private static final int FieldOnly_charset = 2;
	private static final int FieldOnly_coords = 3;
	private static final int FieldOnly_visited = 4;
	private static final int FieldOnly_hreflang = 5;
	private static final int FieldOnly_rel = 6;
	private static final int FieldOnly_rev = 7;
	private static final int FieldOnly_shape = 8;
	private static final int FieldOnly_tabIndex = 9;
	private static final int FieldOnly_target = 10;
	private static final int FieldOnly_type = 11;

	private static final int Method_blur = 1;
	private static final int Method_click = 2;
	private static final int Method_focus = 3;

	/**
	 * Booleans and ints are wrapped through DynEnv for the script side; an id matching no case
	 * gives null.
	 */
	private Object getDynamicValue(int id){
		switch( id ){
			case FieldOnly_accessKey:
				return getAccessKey();
			case FieldOnly_charset:
				return getCharset();
			case FieldOnly_coords:
				return getCoords();
			case FieldOnly_visited:
				return DynEnv.wrapBoolean(getVisited());
			case FieldOnly_hreflang:
				return getHreflang();
			case FieldOnly_rel:
				return getRel();
			case FieldOnly_rev:
				return getRev();
			case FieldOnly_shape:
				return getShape();
			case FieldOnly_tabIndex:
				return DynEnv.wrapInt(getTabIndex());
			case FieldOnly_target:
				return getTarget();
			case FieldOnly_type:
				return getType();

			default:
				return null;
		}
	}

	// returns 1 when the field was set, 2 otherwise
	private int setDynamicValue(int id, Object value, DynEnv env){
		switch( id ){
			case FieldOnly_accessKey:
				setAccessKey(env.toStr(value));
				return 1;
			case FieldOnly_charset:
				setCharset(env.toStr(value));
				return 1;
			case FieldOnly_coords:
				setCoords(env.toStr(value));
				return 1;
			case FieldOnly_visited:
				setVisited(env.toBoolean(value));
				return 1;
			case FieldOnly_hreflang:
				setHreflang(env.toStr(value));
				return 1;
			case FieldOnly_rel:
				setRel(env.toStr(value));
				return 1;
			case FieldOnly_rev:
				setRev(env.toStr(value));
				return 1;
			case FieldOnly_shape:
				setShape(env.toStr(value));
				return 1;
			case FieldOnly_tabIndex:
				setTabIndex(env.toInt(value));
				return 1;
			case FieldOnly_target:
				setTarget(env.toStr(value));
				return 1;
			case FieldOnly_type:
				setType(env.toStr(value));
				return 1;

			default:
				return 2;
		}
	}

	/**
	 * Every method here takes no arguments, so args are ignored, and VOID_MARK is returned for any
	 * id.
	 */
	private Object execDynamicMethod(int id, Object[] args, DynEnv env){
		switch( id ){
			case Method_blur:
				blur();
				break;
			case Method_click:
				click();
				break;
			case Method_focus:
				focus();
				break;

			default:;
		}
		return DynamicObject.VOID_MARK;
	}

	/**
	 * Length, then one character, picks a single candidate, and the final equals confirms it. For
	 * "tabIndex": length 8 and first char 't' give 0x8000 | 9 = 0x8009, equals matches, and 0x8009
	 * is returned. "tabindex" reaches the same candidate but fails equals and gets 0, so matching
	 * is case-sensitive.
	 */
	private static int toDynamicId(String name){
		final int buff[] = new int[1];
		String txt = null;
		switch( name.length() ){
			case 3:
				switch( name.charAt(2) ){
					case 'l':
						buff[0] = 0x8000 | FieldOnly_rel;
						txt = "rel";
						break;
					case 'v':
						buff[0] = 0x8000 | FieldOnly_rev;
						txt = "rev";
						break;
					default:;
				}
				break;
			case 4:
				switch( name.charAt(0) ){
					case 'b':
						buff[0] = 0x4000 | Method_blur;
						txt = "blur";
						break;
					case 't':
						buff[0] = 0x8000 | FieldOnly_type;
						txt = "type";
						break;
					default:;
				}
				break;
			case 5:
				switch( name.charAt(0) ){
					case 'c':
						buff[0] = 0x4000 | Method_click;
						txt = "click";
						break;
					case 'f':
						buff[0] = 0x4000 | Method_focus;
						txt = "focus";
						break;
					case 's':
						buff[0] = 0x8000 | FieldOnly_shape;
						txt = "shape";
						break;
					default:;
				}
				break;
			case 6:
				switch( name.charAt(0) ){
					case 'c':
						buff[0] = 0x8000 | FieldOnly_coords;
						txt = "coords";
						break;
					case 't':
						buff[0] = 0x8000 | FieldOnly_target;
						txt = "target";
						break;
					default:;
				}
				break;
			case 7:
				switch( name.charAt(0) ){
					case 'c':
						buff[0] = 0x8000 | FieldOnly_charset;
						txt = "charset";
						break;
					case 'v':
						buff[0] = 0x8000 | FieldOnly_visited;
						txt = "visited";
						break;
					default:;
				}
				break;
			case 8:
				switch( name.charAt(0) ){
					case 'h':
						buff[0] = 0x8000 | FieldOnly_hreflang;
						txt = "hreflang";
						break;
					case 't':
						buff[0] = 0x8000 | FieldOnly_tabIndex;
						txt = "tabIndex";
						break;
					default:;
				}
				break;
			case 9:
				buff[0] = 0x8000 | FieldOnly_accessKey;
				txt = "accessKey";
				break;
			default:;
		}
		// 0 carries neither flag, which sends callers on to the superclass.
		return ((txt != null && txt.equals(name)) ? buff[0] : 0);
	}

}
