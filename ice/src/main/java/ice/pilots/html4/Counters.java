package ice.pilots.html4;

import java.util.Vector;

/** 	Simple list of counter-names all in one list.
 *	
 *	The vectors passed in hold the name (string) and the value (Integer),
 *	always in that order. Counters are:
 *		- created by 'reset', appended at the top of the list.
 *		- affected by increment (if they don't exist yet, they are created
 *		  at the start of the list).
 *		- read either as the topmost same-named counter or as all of them.
 */

class Counters { 

	/**
	 * names and values are parallel arrays. Only slots 0 to num-1 are live, and the highest index
	 * is the top.
	 */
	private int num = 0;
	private int maxNum = 8;
	private int [] values;
	private String[] names; 
	
	Counters(){
		values = new int[maxNum];
		names = new String[maxNum]; 		
	}
	
	void clear(){ num = 0; }
	
	/**
	 * The vector holds name and Integer pairs; an odd length throws. Each pair pushes a new
	 * counter, even when the name already exists.
	 */
	void resetCounters(Vector v){
		for( int i = 0; i < v.size(); i+=2 ){
			String name = (String)v.elementAt(i);
			Integer IR = (Integer)v.elementAt(i+1);
			if( num == maxNum ) grow();
			names[num] = name;
			values[num] = IR.intValue();
			num++;
		}
	}

	/**	Drop the topmost entries; each counter takes
	 *	two slots (name and value) in the vector.
	 */
	void removeCounters(Vector v){ 
		// Pass the same vector given to resetCounters so that exactly its entries are popped.
		num -= (v.size()>>1);
	}

	
	void incCounters(Vector v){
		nextCounter:
		for( int i = 0; i < v.size(); i+=2 ){
			String cName = (String)v.elementAt(i);
			Integer cVal = (Integer)v.elementAt(i+1);
			int j = num-1;
			for( ; j >= 0; j-- ){
				if( names[j].equals(cName) ){
					values[j]+=cVal.intValue();
					continue nextCounter;
				}
			}
			//else need to start a new entry at the start of the list
			if( num == maxNum ) grow();
			// grow above guarantees room for num+1 entries before everything shifts up one slot.
			System.arraycopy(names, 0, names, 1, num);
			System.arraycopy(values, 0, values, 1, num);
			num++;
			names[0] = cName;
			values[0] = cVal;
		}
	}

	
	String getCounterValue(String cName, boolean nested, String delim, int css_listModel){
		// Returns the empty string when no counter has this name.
		String RV="";
		if( nested ){
			for( int j = 0; j < num; j++ ){
				if( names[j].equals(cName) ){
					if( RV.length() > 0 ) RV += delim;
					RV += String.valueOf(values[j]);
				}
			}
		}else{
			//search 'backwards' for topmost and return that:
			int j = num-1;
			for( ; j >= 0; j-- ){
				if( names[j].equals(cName) ){
					RV = String.valueOf(values[j]);
					break;
				}
			}
		}
		return RV;
	}		


	private final void grow(){
		// Capacity doubles from 8 to 16, 32 and so on.
		maxNum *=2;
		String[] t_names = new String[maxNum]; 		
		int[] t_values = new int[maxNum]; 
		//copy only the live entries:
		System.arraycopy(names, 0, t_names, 0, num);
		System.arraycopy(values, 0, t_values, 0, num);
		names = t_names;
		values = t_values;
	}

}
