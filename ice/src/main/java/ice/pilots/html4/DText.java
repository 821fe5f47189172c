/*
 * Keeps a text node's characters in one field, which node value, text content and data all read
 * and write. Every write goes through setData, so the document's mutation count rises with each
 * change. A text node refuses children, and the CharacterData and Text methods that split, slice
 * or edit part of the text throw notSupported; only whole replacement and appending work.
 */
package ice.pilots.html4;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * A text node: its characters with entities decoded and white space as in the source.
 */
public class DText extends DNode implements Text {

    String data;

    DText(DDocument doc, String data) {
        super(doc, 0);
        this.data = data;
    }

    public short getNodeType() { return TEXT_NODE; }
    public String getNodeName() { return "#text"; }
    public String getNodeValue() { return data; }
    public void setNodeValue(String value) { setData(value); }
    public String getTextContent() { return data; }
    public void setTextContent(String text) { setData(text); }

    public Node insertBefore(Node newChild, Node refChild) {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "a text node has no children");
    }

    /**
     * Counts UTF-16 chars, so a character outside the Basic Multilingual Plane counts as two.
     */
    public int getLength() { return data.length(); }
    public String getData() { return data; }

    /**
     * The mutation count rises even when the new text equals the old one.
     */
    public void setData(String data) {
        this.data = data;
        doc.mutation++;
    }

    /**
     * Concatenates and hands the result to setData so the mutation count rises too; a null arg
     * appends the four letters "null", as Java string concatenation does.
     */
    public void appendData(String arg) { setData(data + arg); }

    public Text splitText(int a0) { throw notSupported(); }
    public boolean isElementContentWhitespace() { throw notSupported(); }
    public String getWholeText() { throw notSupported(); }
    public Text replaceWholeText(String a0) { throw notSupported(); }
    public String substringData(int a0, int a1) { throw notSupported(); }
    public void insertData(int a0, String a1) { throw notSupported(); }
    public void deleteData(int a0, int a1) { throw notSupported(); }
    public void replaceData(int a0, int a1, String a2) { throw notSupported(); }
}
