package ice.pilots.html4;

// SKELETON (owner: DOM): a mouse, key or focus event
public class DOMUIEvent extends DOMEvent {

    public DOMUIEvent(String type) { super(type); }
    public DOMUIEvent(int typeId) { super(typeId); }

    public void setAltKey(boolean b) { }
    public boolean getAltKey() { return false; }
    public void setCtrlKey(boolean b) { }
    public boolean getCtrlKey() { return false; }
    public void setShiftKey(boolean b) { }
    public boolean getShiftKey() { return false; }
    public void setButton(short button) { }
    public short getButton() { return 0; }
    public void setKeyCode(int keyCode) { }
    public int getKeyCode() { return 0; }
    public void setCharCode(char c) { }
    public char getCharCode() { return 0; }
    public void setObjectPainter(ObjectPainter p) { }
    public ObjectPainter getObjectPainter() { return null; }
    public void setPosX(int x) { posX = x; }
    public int getPosX() { return posX; }
    public void setPosY(int y) { posY = y; }
    public int getPosY() { return posY; }
    public void setScrollX(int x) { }
    public void setScrollY(int y) { }
    public void setClientCoords(int x, int y) { }
    public void setScreenCoords(int x, int y) { }
}
