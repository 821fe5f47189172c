package ice.pilots.html4;

import java.util.StringTokenizer;

/**
 *	The table-layout element may have a size-coordinates
 *	specified. Like framesets, *,10%,20,80px should be
 *	interpreted as similar (so everything is in pixels except
 *	percentages, and * entries which are weightings)
 */
final class CoordsList {

	private int coord_value;
	private int coord_type;
	private int[] values;
	private int[] types;
	
	/** One of these coord_type entries is given, and coord_value is the
	*	value - in pixels if fixed, or the weighting factor
	*/
	private static final int  ABSOLUTE = 0;
	private static final int  PERCENTAGE = 1;
	private static final int  WEIGHTING = 2;


	CoordsList(String coords){
		// Spaces, tabs, newlines and commas all separate entries, and empty entries are dropped,
		// so "10,,20" gives two.
		StringTokenizer st = new StringTokenizer(coords, " \t\n\r,");
		int size = st.countTokens();
		values = new int[size];
		types = new int[size];
		try{
			int i=0;
			while( st.hasMoreElements() ){
				String s = st.nextToken();
			    makeCoord(s);	
			    values[i] = coord_value;
			    types[i] = coord_type;
			    i++;
			}
		}catch(Exception e){
			e.printStackTrace();
        }
		//special case - if there is just one absolute value of zero, make it 100%:
		if( size == 1 && types[0] == ABSOLUTE && values[0] == 0 ){
			types[0] = PERCENTAGE;
			values[0] = 100;
		}
	}

	
	/**
	 * Example: "*,10%,20,80px" yields types WEIGHTING, PERCENTAGE, ABSOLUTE, ABSOLUTE and values
	 * 1, 10, 20, 80.
	 */
	private void makeCoord(String crd){
		coord_value = 0;
		if( crd.indexOf("%") != -1 ){
			coord_type = PERCENTAGE;
		}else if( crd.indexOf("*") != -1 ){
			coord_type = WEIGHTING;
			if( coord_value == 0 ) coord_value++;
		}else{ 
			coord_type = ABSOLUTE;
			if( crd.endsWith("px") ) crd = crd.substring(0,crd.length()-2);
		}
		// Percent and star entries drop their last character, so the marker must end the entry. A
		// number that will not parse leaves the value unchanged.
		if( coord_type  > ABSOLUTE ) crd = crd.substring(0, crd.length()-1);
		try{
			coord_value = CSSUtil.parseInt(crd);
		}catch(Exception e){}
	}
	
	/**
	 * return the list of values. They are used differently
	 * according to the type of each entry. 
	 */	 	
	int[] getListOfValues(){ return values; }
	

	/**
	 * return the list of types. These are one of 
	 * ABSOLUTE, PERCENTAGE or WEIGHTING.
	*/
	int[] getListOfTypes(){ return types; }

	
}
