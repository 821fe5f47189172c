package ice.pilots.html4;

/**
 * A mouse, key, focus or blur event; it bubbles and is cancelable. pos x/y are in view
 * coordinates as the factory gives them, or relative to the target's box once the layout has
 * found the target.
 */
public class DOMUIEvent extends DOMEvent {

    private boolean altKey, ctrlKey, shiftKey;
    private short button;
    private int keyCode;
    private char charCode;
    private ObjectPainter painter;
    private int scrollX, scrollY, clientX, clientY, screenX, screenY;

    public DOMUIEvent(String type) {
        super(type);
        canBubble = cancelable = true;
    }

    public DOMUIEvent(int typeId) {
        super(typeId);
        canBubble = cancelable = true;
    }

    public void setAltKey(boolean b) { altKey = b; }
    public boolean getAltKey() { return altKey; }
    public void setCtrlKey(boolean b) { ctrlKey = b; }
    public boolean getCtrlKey() { return ctrlKey; }
    public void setShiftKey(boolean b) { shiftKey = b; }
    public boolean getShiftKey() { return shiftKey; }
    /** 0 left, 1 middle, 2 right */
    public void setButton(short b) { button = b; }
    public short getButton() { return button; }
    public void setKeyCode(int code) { keyCode = code; }
    public int getKeyCode() { return keyCode; }
    public void setCharCode(char c) { charCode = c; }
    public char getCharCode() { return charCode; }
    /** the form control the event came from, if any */
    public void setObjectPainter(ObjectPainter p) { painter = p; }
    public ObjectPainter getObjectPainter() { return painter; }
    public void setPosX(int x) { posX = x; }
    public int getPosX() { return posX; }
    public void setPosY(int y) { posY = y; }
    public int getPosY() { return posY; }
    public void setScrollX(int x) { scrollX = x; }
    public int getScrollX() { return scrollX; }
    public void setScrollY(int y) { scrollY = y; }
    public int getScrollY() { return scrollY; }
    public void setClientCoords(int x, int y) { clientX = x; clientY = y; }
    public int getClientX() { return clientX; }
    public int getClientY() { return clientY; }
    public void setScreenCoords(int x, int y) { screenX = x; screenY = y; }
    public int getScreenX() { return screenX; }
    public int getScreenY() { return screenY; }
}
