/*
 * Holds the state of one DOM event and exposes it two ways: through the org.w3c.dom.events.Event
 * interface, and by member name for scripts. Type strings map to small integer ids through the
 * event_types table, whose indexes match the id constants. For script access, toDynamicId turns a
 * name into an id tagged with METHOD_MASK or FIELD_MASK. The public dynamic entry points then
 * dispatch on that tag to private switch-based readers, writers and a method runner, and pass
 * unknown names to the superclass. copyFrom lets an instance take over another event's state, and
 * clearReferences then drops its node references.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/**
 * An HTML DOM event.
 */
public class DOMEvent extends DynamicObject implements Event {

    /**
     * Gates the fromElement/toElement substitution; if it were false, both would always return
     * target.
     */
    private final static boolean ENABLE_FROM_TO_ELEM_SUPPORT = true;

    public final static int CLICK = 1;
    public final static int DBLCLICK = 2;
    public final static int MOUSEDOWN = 3;
    public final static int MOUSEUP = 4;
    public final static int MOUSEOVER = 5;
    public final static int MOUSEMOVE = 6;
    public final static int MOUSEOUT = 7;
    public final static int KEYPRESS = 8;
    public final static int KEYDOWN = 9;
    public final static int KEYUP = 10;
    public final static int RESIZE = 11;
    public final static int SCROLL = 12;
    public final static int LOAD = 13;
    public final static int UNLOAD = 14;
    public final static int ABORT = 15;
    public final static int ERROR = 16;
    public final static int SELECT = 17;
    public final static int CHANGE = 18;
    public final static int SUBMIT = 19;
    public final static int RESET = 20;
    public final static int FOCUS = 21;
    public final static int BLUR = 22;
    public final static int ATTR_MODIFIED = 23;
    public final static int HELP = 24;
    public final static int CONTEXTMENU = 25;


    /**
     * One past the highest id, since mapEventIdToType accepts CLICK through NUM_EVENTS - 1; a new
     * type needs a constant, a table entry at that index and a larger value here.
     */
    public final static int NUM_EVENTS = 26;


    /**
     * Each entry sits at the index of its id constant, so "keyup" is at 10 = KEYUP; slot 0 is
     * never matched because searches start at index 1.
     */
    private final static String[] event_types = {
        "", "click", "dblclick", "mousedown", "mouseup",
        "mouseover", "mousemove", "mouseout",
        "keypress", "keydown", "keyup",
        "resize", "scroll",
        "load", "unload", "abort", "error",
        "select", "change", "submit", "reset",
        "focus", "blur", "attrModified",
        "help", "contextmenu",
    };
    /**
     * Linear search returning -1 for an unknown string, so ids stay 1..25 or -1; a null type
     * throws NullPointerException at type.equals.
     */
    static int mapEventTypeToId(String type) {
        for (int i = 1; i < event_types.length; i++)
            if (type.equals(event_types[i])) return i;
        return -1;
    }
    /**
     * Range check turns -1 or any other out-of-table id into null instead of an array index error.
     */
    static String mapEventIdToType(int id) {
        if (CLICK <= id && id < NUM_EVENTS) return event_types[id];
        else return null;
    }

    /**
     * An unrecognised type string leaves typeId at -1.
     */
    protected DOMEvent(String type) { this(mapEventTypeToId(type)); }
    protected DOMEvent(int typeId) { this.typeId = typeId; }
    protected DOMEvent(int typeId, DNode target){
	this(typeId);
	this.target = target;
    }
    /**
     * Copies every field, including positions and relatedNode; node references are shared with the
     * source event, not duplicated.
     */
    protected void copyFrom(DOMEvent event) {
	typeId = event.typeId;
	target = event.target;
	currentNode = event.currentNode;
	nodeAfterMap = event.nodeAfterMap;
	eventPhase = event.eventPhase;
	cancel = event.cancel;
	cancelDefault = event.cancelDefault;
	defaultActionTarget = event.defaultActionTarget;
	canBubble = event.canBubble;
	cancelable = event.cancelable;
	posX = event.posX;
	posY = event.posY;
	relatedNode = event.relatedNode;
    }
    /**
     * Only the node references are nulled; typeId, phase, flags and positions keep their values.
     */
    protected void clearReferences() {
	target = null;
	currentNode = null;
	nodeAfterMap = null;
	defaultActionTarget = null;
	relatedNode = null;
    }

    public int getTypeId() { return typeId; }

    /**
     * Null for an unknown type string, which leaves typeId at -1.
     */
    public String getType() { return mapEventIdToType(typeId); }
    public EventTarget getTarget() { return target; }
    public Node getCurrentNode() { return currentNode; }
    public EventTarget getCurrentTarget(){return currentNode; }
    public short getEventPhase() { return eventPhase; }
    public boolean getBubbles() { return canBubble; }
    public boolean getCancelable() { return cancelable; }
    /**
     * Sets only the propagation flag; the default-action flag is left unchanged.
     */
    public void stopPropagation() { this.cancel = true; }
    public void preventDefault() { this.cancelDefault = true; }
    /**
     * Does not reset target, phase or either cancel flag, so reusing an event keeps those.
     */
    public void initEvent(String type, boolean canBubble, boolean cancelable){
	this.typeId = mapEventTypeToId(type);
	this.canBubble = canBubble;
	this.cancelable = cancelable;
    }

    void setTarget(DNode target) { this.target = target; }
    /**
     * The cast throws ClassCastException for a Node that is not a DNode.
     */
    void setCurrentNode(Node node) {this.currentNode = (DNode)node; }
    void setEventPhase(short eventPhase) { this.eventPhase = eventPhase; }
    public boolean isDefaultCancelled() { return cancelDefault; }

    /**
     * Reports the time of this call, not of event creation, so two reads can differ.
     */
    public long getTimeStamp(){ return System.currentTimeMillis(); }
    public String toString() { return "[event " + getType() + "]"; }


    // IE ext, not standard

    private DNode getSrcElement() {
	// Walks up from the target to the first DElement, so a target that is not an element yields
	// its nearest element ancestor; returns null if none exists.
	DNode target = this.target;
	while (target != null && !(target instanceof DElement))
 	    target = target.getParentDNode();
	return target;
    }

    private DNode getToElement() {
	// For MOUSEOUT the pointer moved to relatedNode; for every other type this falls back to the
	// target.
	DNode target = this.target;
	if (ENABLE_FROM_TO_ELEM_SUPPORT)
	    if (typeId == MOUSEOUT) target = relatedNode;
	return target;
    }

    private DNode getFromElement() {
	// For MOUSEOVER the pointer came from relatedNode; otherwise the target is returned.
	DNode target = this.target;
	if (ENABLE_FROM_TO_ELEM_SUPPORT)
	    if (typeId == MOUSEOVER) target = relatedNode;
	return target;
    }

    /**
     * cancelBubble shares the cancel flag with stopPropagation, so assigning true from script
     * equals stopPropagation, and false clears it again.
     */
    private void setCancelBubble(boolean cancel) { this.cancel = cancel; }
    private boolean getCancelBubble() { return cancel; }


    /////////////////////
    //  Dynamic support
    /////////////////////

    // Member ids: bit 0x4000 marks a method, bit 0x8000 a field.

    private final static int
	Method_initEvent        = 1,
	Method_isDefaultCancelled = 2,
	Method_preventDefault   = 3,
	Method_stopPropagation  = 4;

    private final static int
	FieldOnly_bubbles       = 1,
	FieldOnly_cancelable    = 2,
	FieldOnly_cancelBubble  = 3,
	FieldOnly_currentNode   = 4,
	FieldOnly_currentTarget = 5,
	FieldOnly_eventPhase    = 6,
	FieldOnly_fromElement   = 7,
	FieldOnly_srcElement    = 8,
	FieldOnly_target        = 9,
	FieldOnly_timeStamp     = 10,
	FieldOnly_toElement     = 11,
	FieldOnly_type          = 12;

    /**
     * Names whose id shares a bit with EXEC_MASK run here with that bit cleared; all other names
     * go to the superclass.
     */
    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
	int id = toDynamicId(name);
	if (0 != (id & EXEC_MASK)) {
	    return execDynamicMethod(id & ~EXEC_MASK, args, env);
	} else {
	    return super.execDynamicMethod(name, args, env);
	}
    }

    /**
     * Method names yield a wrapper from env.wrapMethod so the script can call it later; field
     * names are read through the private switch.
     */
    public Object getDynamicValue(String name, DynEnv env) {
	int id = toDynamicId(name);
	if (0 != (id & METHOD_MASK)) {
	    return env.wrapMethod(this, name);
	} else if (0 != (id & FIELD_MASK)) {
	    id &= ~FIELD_MASK;
	    return getDynamicValue(id);
	} else {
	    return super.getDynamicValue(name, env);
	}
    }

    /**
     * Assigning to a method name is refused with SETD_IGNORE; field names go to the private
     * writer.
     */
    public int setDynamicValue(String name, Object value, DynEnv env) {
	int id = toDynamicId(name);
	if (0 != (id & METHOD_MASK)) {
	    return SETD_IGNORE;
	} else if (0 != (id & FIELD_MASK)) {
	    return setDynamicValue(id & ~FIELD_MASK, value, env);
	} else {
	    return super.setDynamicValue(name, value, env);
	}
    }

    private Object getDynamicValue(int id) {
	switch (id) {
	    case FieldOnly_bubbles:
	        return DynEnv.wrapBoolean(getBubbles());
	    case FieldOnly_cancelable:
	        return DynEnv.wrapBoolean(getCancelable());
	    case FieldOnly_cancelBubble:
	        return DynEnv.wrapBoolean(getCancelBubble());
	    case FieldOnly_currentNode:
	        return getCurrentNode();
	    case FieldOnly_currentTarget:
		return getCurrentTarget();
	    case FieldOnly_eventPhase:
	        return DynEnv.wrapInt(getEventPhase());
	    case FieldOnly_fromElement:
	        return getFromElement();
	    case FieldOnly_srcElement:
	        return getSrcElement();
	    case FieldOnly_target:
	        return getTarget();
	    case FieldOnly_timeStamp:
		return DynEnv.wrapLong(getTimeStamp());
	    case FieldOnly_toElement:
		return getToElement();
	    case FieldOnly_type:
		return getType();
	}
	return null;
    }

    /**
     * Read-only fields report SETD_OK without changing anything. Only cancelBubble, eventPhase and
     * target are stored, and target throws ClassCastException if the native value is not a DNode.
     */
    private int setDynamicValue(int id, Object value, DynEnv env) {
	switch (id) {
	    case FieldOnly_bubbles:
		return SETD_OK;
	    case FieldOnly_cancelable:
		return SETD_OK;
	    case FieldOnly_cancelBubble:
		setCancelBubble(env.toBoolean(value));
		break;
	    case FieldOnly_currentNode:
		return SETD_OK;
	    case FieldOnly_currentTarget:
		return SETD_OK;
	    case FieldOnly_eventPhase:
		setEventPhase(env.toShort(value));
		break;
	    case FieldOnly_fromElement:
		return SETD_OK;
	    case FieldOnly_srcElement:
		return SETD_OK;
	    case FieldOnly_target:
		setTarget((DNode)env.toNative(value));
		break;
	    case FieldOnly_timeStamp:
		return SETD_OK;
	    case FieldOnly_toElement:
		return SETD_OK;
	    case FieldOnly_type:
		return SETD_OK;
	    default:
		return SETD_IGNORE;
	}
	return SETD_OK;
    }

    /**
     * initEvent reads args[0] directly, so calling it with no arguments throws
     * ArrayIndexOutOfBoundsException. Every case except isDefaultCancelled, and any unknown id,
     * returns VOID_MARK.
     */
    private Object execDynamicMethod(int id, Object[] args, DynEnv env) {
	switch (id) {
	    case Method_initEvent:
		initEvent(env.toStr(args[0]), env.toBoolean(args, 1),
		    env.toBoolean(args, 2));
		break;
	    case Method_isDefaultCancelled:
		return DynEnv.wrapBoolean(isDefaultCancelled());
	    case Method_preventDefault:
		preventDefault();
		break;
	    case Method_stopPropagation:
		stopPropagation();
		break;
	}
	return DynamicObject.VOID_MARK;
    }

    /**
     * Narrows by name length, then by one distinguishing character, and the final equals confirms
     * the whole name. For example, "toElement" has length 9 and charAt(1) 'o', so it maps to
     * FieldOnly_toElement. "xoElement" takes the same path but fails equals and gets 0.
     */
    private static int toDynamicId(String name) {
	int id = 0; // 0 means there is no such member
	String fullName = null;
	switch (name.length()) {
	    case 4:
		fullName = "type";
		id = FIELD_MASK | FieldOnly_type;
		break;
	    case 6:
		fullName = "target";
		id = FIELD_MASK | FieldOnly_target;
		break;
	    case 7:
		fullName = "bubbles";
		id = FIELD_MASK | FieldOnly_bubbles;
		break;
	    case 9:
		switch (name.charAt(1)) {
		    case 'n':
			fullName = "initEvent";
			id = METHOD_MASK | Method_initEvent;
			break;
		    case 'o':
			fullName = "toElement";
			id = FIELD_MASK | FieldOnly_toElement;
			break;
		    case 'i':
			fullName = "timeStamp";
			id = FIELD_MASK | FieldOnly_timeStamp;
			break;
		}
		break;
	    case 10:
		switch (name.charAt(0)) {
		    case 'c':
			fullName = "cancelable";
			id = FIELD_MASK | FieldOnly_cancelable;
			break;
		    case 's':
			fullName = "srcElement";
			id = FIELD_MASK | FieldOnly_srcElement;
			break;
		    case 'e':
			fullName = "eventPhase";
			id = FIELD_MASK | FieldOnly_eventPhase;
			break;
		 }
		 break;
	    case 11:
		switch (name.charAt(0)) {
		    case 'f':
			fullName = "fromElement";
			id = FIELD_MASK | FieldOnly_fromElement;
			break;
		    case 'c':
			fullName = "currentNode";
			id = FIELD_MASK | FieldOnly_currentNode;
			break;
		}
		break;
	    case 12:
		fullName = "cancelBubble";
		id = FIELD_MASK | FieldOnly_cancelBubble;
		break;
	    case 13:
		fullName = "currentTarget";
		id = FIELD_MASK | FieldOnly_currentTarget;
		break;
	    case 14:
		fullName = "preventDefault";
		id = METHOD_MASK | Method_preventDefault;
		break;
	    case 15:
		fullName = "stopPropagation";
		id = METHOD_MASK | Method_stopPropagation;
		break;
	    case 18:
		fullName = "isDefaultCancelled";
		id = METHOD_MASK | Method_isDefaultCancelled;
		break;
	}
	// The equals check rejects names that only share a length and the tested character with a
	// known member.
	return (fullName != null && fullName.equals(name)) ? id : 0;
    }

    /**
     * Id from the constants above, or -1 after an unknown type string.
     */
    int typeId;

    DNode target;
    DNode currentNode;
    DNode nodeAfterMap;


    short eventPhase;
        // STD: The current phase for the event.
    boolean cancel = false;
        // STD: True if further propagation of this event should be cancelled.
    protected boolean cancelDefault = false;
        // STD: True if the event's default action should be cancelled.
    protected DNode defaultActionTarget;
        // STD: The node whose default action applies to this event.  For example,
        // if you click a button, the button is the target of the click but the
        // default action for the click is applied to the parent form.
    protected boolean canBubble = false;
    /**
     * Within this class these two are set only by initEvent and copyFrom; script assignment to
     * bubbles or cancelable has no effect.
     */
    protected boolean cancelable = false;


    /**
     * Pointer coordinates; here they are only carried over by copyFrom and are not readable from
     * scripts.
     */
    int posX;
    int posY;


    /**
     * Read by fromElement for MOUSEOVER and toElement for MOUSEOUT; kept by copyFrom and nulled by
     * clearReferences.
     */
    DNode relatedNode;

}
