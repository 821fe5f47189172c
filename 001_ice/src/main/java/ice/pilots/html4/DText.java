package ice.pilots.html4;

import org.w3c.dom.DOMException;
import org.w3c.dom.Text;

// SKELETON (owner: DOM): a text node
public class DText extends DNode implements Text {

    String data;

    DText(DDocument doc, String data) {
	super(doc, 0);
	this.data = data;
    }

    public short getNodeType() { return TEXT_NODE; }

    public Text splitText(int a0) { throw notSupported(); }
    public boolean isElementContentWhitespace() { throw notSupported(); }
    public String getWholeText() { throw notSupported(); }
    public Text replaceWholeText(String a0) { throw notSupported(); }
    public int getLength() { throw notSupported(); }
    public String getData() { throw notSupported(); }
    public String substringData(int a0, int a1) { throw notSupported(); }
    public void appendData(String a0) { throw notSupported(); }
    public void insertData(int a0, String a1) { throw notSupported(); }
    public void deleteData(int a0, int a1) { throw notSupported(); }
    public void replaceData(int a0, int a1, String a2) { throw notSupported(); }
    public void setData(String a0) { throw notSupported(); }
}
