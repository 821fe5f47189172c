package ice.pilots.html4;

import ice.storm.DynamicList;
import ice.util.Defs;
import ice.util.alg.HashArray;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A list of all elements below a start node that can also answer
 * "namedItem" queries. It calculates and caches tables of
 * names and ids.
 */

public class DAllList extends DynamicList {

	/**
	 * The cached tables are valid while mutation equals the document's mutation count. Every
	 * accessor rebuilds them first when the two differ.
	 */
	private DNode startNode;
	private boolean writeSourceIndex=false;
	private HashArray names;
	private HashArray ids;
	private HashArray both;	
	private Vector indices;
	private int mutation = 0;

	DAllList(DNode Node){
		this(Node, false);
	}

	DAllList(DNode Node, boolean WriteSourceIndex){
		startNode = Node;
		this.writeSourceIndex = WriteSourceIndex;
		record();
	}

	/**
	* Record all elements in document order, and the
	* identified ones by name, by id and by either.
	* A key that belongs to several elements maps to
	* a list of them, with no element in it twice.
	 */

	private final void record(){
		// The tables are filled and sealed in locals, then swapped in together.
		HashArray Names = new HashArray(Defs.NO_SYNCHRONIZATION);
		HashArray Ids = new HashArray(Defs.NO_SYNCHRONIZATION);
		HashArray Both = new HashArray(Defs.NO_SYNCHRONIZATION);
		Vector Indices = new Vector();
		record_r(startNode, Names, Ids, Both, Indices);
		Names.sealObject();
		Ids.sealObject();
		Both.sealObject();
		names = Names;
		ids = Ids;
		both = Both;
		indices = Indices;
		mutation = startNode.doc.mutation;
	}

	private void record_r(DNode node, HashArray Names, HashArray Ids, HashArray Both, Vector Indices){
		if( node instanceof DElement ){
			DElement e = (DElement)node;
			Indices.addElement(e);
			// sourceIndex is the element's position in document order, matching item(index).
			if( writeSourceIndex ) e.sourceIndex = Indices.size() - 1;
			
			// attributes 50 and 63: id and name
			String id = e.getAttribute(50);
			String name = e.getAttribute(63);
			if( id != null ) Ids.put(id, e);
			if( name != null ) recordEntry(Names, name, e);
			// An id equal to the name would record the same element under the same key twice.
			if( id != null && name != null && id.equals(name) ) name = null;
			if( id!= null ) recordEntry(Both, id, e);
			if( name != null ) recordEntry(Both, name, e);
		}
		// Children are visited after their parent, giving depth-first document order.
		for( DNode n = node.getFirstDChild(); n != null; n = n.next ) record_r(n, Names, Ids, Both, Indices);		
	}

	
	/**
	 * Add the element under the key; a second
	 * element under the same key turns the entry into a list.
	 */
	 
	private static void recordEntry(HashArray table, String name, DElement e){
		HashArray.Entry entry = table.ensureEntry(name);
		Object old = entry.value;
		// NOT_FOUND marks a key just created by ensureEntry.
		if( old == Defs.NOT_FOUND )
		     entry.value = e;
		else if( old instanceof DNode ){
			//second appearance, we need a tuple
			if( old != e ){
				DFlatList L = new DFlatList();
				L.append((DNode)old);
				L.append(e);
				entry.value = L;
			}
		}else{
			DFlatList L = (DFlatList)old;
			//don't add if it's already there:
			if( L.indexOf(e) < 0 ) L.append(e);
		}
	}



	public Node item(int index){
		if( startNode.doc.mutation != mutation ) record();
		// Out-of-range indices, including negative ones, give null.
		if( 0<=index && index<indices.size() )
		     return (Node)indices.elementAt(index);
		else return null;
	}

	protected Object script_item(int index){ return item(index); }

	public int getLength(){
		if( startNode.doc.mutation != mutation ) record();
		return indices.size();
	}

	public Node namedItem(String s){
		if( startNode.doc.mutation != mutation ) record();
		Object res = both.get(s);
		// With several matches, the first in document order is returned. script_namedItem returns
		// the whole list instead.
		if( res instanceof DFlatList )
		     res = ((DFlatList)res).item(0);
		return (Node)res;
	}

	protected Object script_namedItem(String s){
		if( startNode.doc.mutation != mutation ) record();
		return both.get(s);
	}

	
	/**
	 * Implement the HTMLCollection interface - 
	 * get a node-list of tags with the given name. 
	 */
	 	
	protected Object script_tags(String tagname){ return new DNodeList(startNode, tagname); }


	/**
	 * Implement the HTMLDocument interface -
	 * "Returns the set of NodeList objects with a
	 * given value of the NAME attribute."
	 */
	 
	NodeList getElementsByName(String name){
		if( startNode.doc.mutation != mutation ) record();
		Object res = names.get(name);
		if( res == null ) return null;
		else if( res instanceof DFlatList )
			 	return (NodeList)res;
		else{
			// A single match is wrapped in a new list on every call.
			DFlatList L = new DFlatList();
			L.append((DNode)res);
			return L;
		}
	}

	/**
	 * Implement the HTMLDocument interface -
	 * "Returns the single Node object with a
	 * given value of the ID attribute."
	 */
	Element getElementById(String name){
		if( startNode.doc.mutation != mutation ) record();
		return (Element)ids.get(name);
	}

}
