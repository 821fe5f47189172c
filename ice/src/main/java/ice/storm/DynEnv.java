/*
 * Base for a scripting environment's conversions between script values and Java. Static helpers
 * wrap numbers, reusing shared instances for small ints and zero, and parse decimal integer
 * strings; subclasses supply the conversion rules that the argument helpers and toShort build on.
 * Values can also be kept per calling thread: setContextField and getContextFieldOrNull use a map
 * held for the current thread.
 */
package ice.storm;

import ice.util.Defs;
import ice.util.alg.HashArray;

/**
 * This abstract class is responsible for binding languages to Java
 *
 */
public abstract class DynEnv {

  public static final String NOT_IMPL = "[NOT_IMPLEMENTED]";

  /**
   * Maps each thread to its own key-value map; a thread's entry is dropped once its map empties.
   */
  private final static HashArray threadToContextMap 
      = new HashArray();

  public abstract Scripter getScripter();

  public final static Object NULL_VALUE = new Object(); 

  // Wrapping integers in these fixed numbers allow for identity == in that range
  public final static Integer INT_0 = new Integer(0);
  public final static Integer INT_1 = new Integer(1);
  public final static Integer INT_2 = new Integer(2);
  public final static Integer INT_3 = new Integer(3);
  public final static Integer INT_4 = new Integer(4);

  /**
   * 0 to 4 return the shared INT_ instances, so results in that range compare with ==; other
   * values get a new Integer.
   */
  public static Integer wrapInt(int number)
  {
      switch (number)
      {
          case 0: return INT_0;
          case 1: return INT_1;
          case 2: return INT_2;
          case 3: return INT_3;
          case 4: return INT_4;
          default: return new Integer(number);
      }
  }

  /**
   * A string that parses as an int becomes an Integer, anything else stays a string. Example: "3"
   * gives INT_3, "+7" gives 7, "x1" stays a string, and "-5" parses to 4294967291, which the int
   * cast turns back into -5.
   */
  public static Object wrapIntOrString(String str)
  {
      long str_int = parseInt(str);
      if (str_int >= 0) {
          return wrapInt((int) str_int);
      }
      return str;
  }

  public final static Long LONG_0 = new Long(0);

  /**
   * Zero shares LONG_0; other values are new.
   */
  public static Long wrapLong(long number)
  {
      if (number == 0)
          return LONG_0;
      else
          return new Long(number);
  }

  public final static Double DOUBLE_0 = new Double(0.0d);

  /**
   * Zero shares DOUBLE_0; -0.0 also equals 0.0 here and maps to it.
   */
  public static Double wrapDouble(double number)
  {
      if (number == 0.0d)
          return DOUBLE_0;
      else
          return new Double(number);
  }

  /**
   * Gives a Double when Double.valueOf accepts the text, else the string itself.
   */
  public static Object wrapDoubleOrString(String str)
  {
      try {
          return Double.valueOf(str);
      } catch (NumberFormatException ex) {
      }
      return str;
  }

  public static Boolean wrapBoolean(boolean value)
  {
      return value ? Boolean.TRUE : Boolean.FALSE;
  }    
  
  public abstract Object wrapMethod(DynamicObject dobj, String methodName);

  public abstract boolean toBoolean(Object a);

  public abstract double toDouble(Object a);

  public abstract int toInt(Object a);

  public abstract long toPossibleInt(Object value);
  
  public abstract int checkBound(int value, int minInclusive, int maxInclusive);

  /**
   * Lower bound only; the upper bound is Integer.MAX_VALUE.
   */
  public final int checkBound(int value, int minInclusive) 
  {
    return checkBound(value, minInclusive, Integer.MAX_VALUE);
  }
  
  /**
   * What happens outside the short range is up to checkBound; the cast then keeps the value
   * unchanged.
   */
  public final short toShort(Object value)
  {
    int intValue = checkBound(toInt(value), Short.MIN_VALUE, Short.MAX_VALUE);
    return (short)intValue;
  }
  
  public abstract long toLong(Object a);

  public abstract String toStr(Object a);

  public abstract Object toNative(Object a);

  /**
   * These array helpers read args[offset] when present and otherwise give a default: false, NaN,
   * 0, 0, null and null.
   */
  public boolean toBoolean(Object[] args, int offset) 
  { 
    return offset < args.length ? toBoolean(args[offset]) : false;
  }
  
  public double toDouble(Object[] args, int offset) 
  { 
    return offset < args.length ? toDouble(args[offset]) : Double.NaN;
  }
  
  public int toInt(Object[] args, int offset) 
  {         
    return offset < args.length ? toInt(args[offset]) : 0;
  }
  
  public long toLong(Object[] args, int offset) 
  { 
    return offset < args.length ? toLong(args[offset]) : 0;
  }
  
  public String toStr(Object[] args, int offset) 
  { 
    return offset < args.length ? toStr(args[offset]) : null;
  }
  
  public Object toNative(Object[] args, int offset) 
  { 
    return offset < args.length ? toNative(args[offset]) : null;
  }
   
  public abstract long toPossibleIndex(Object value);
  
  /**
   * Concatenates toStr of every argument; no arguments give an empty string.
   */
  public String fuseArgsToString(Object[] args) 
  {
    String result;
    int length = args.length;
    if (length == 0) {
      result = "";
    } 
    else if (length == 1) {
      // Single-arg optimization
      result = toStr(args[0]);
    } 
    else {
      StringBuffer sb = new StringBuffer();
      synchronized (sb) {
          for (int i=0; i != length; ++i)
          {
              sb.append(toStr(args[i]));
          }
          result = sb.toString();
      }
    }
    return result;
  }

    /**
     * Parses the whole string through the ranged version.
     */
    public static long parseInt(String str)
    {
        return parseInt(str, 0, str.length());
    }

    /**
     * Parses string as integer.
     *
     * @param str string to parse
     * @param offset start of substring to parse
     * @param length number of chars in substring to parse
     * @return 0 to 2<sup>32</sup>-1 for successfully parsed integers or -1
     *     to indicate parsing failure
     */
    public static long parseInt(String str, int offset, int length)
    {
        // Digits are gathered as a negative number, so Integer.MIN_VALUE fits without overflow;
        // max_val and max_div are the limits for that negative total.
        if (length == 0) { return -1; }
        int sign = 0;
        int i = offset, end = offset + length;
        int max_val = -Integer.MAX_VALUE;
        int max_div = -214748364; // max_val / 10
        char c = str.charAt(i);
        // A lone sign gives -1; a minus lets the limit reach Integer.MIN_VALUE.
        if (c == '-' || c == '+') {
            if (length == 1) return -1;
            if (c == '-') {
                sign = 1;
                max_val = Integer.MIN_VALUE;
                max_div = -214748364; // max_val / 10
            }
            c = str.charAt(++i);
        }
        int digit = c - '0';
        if (0 <= digit && digit <= 9) {
            int result = -digit;
            for (;;) {
                // At the end the sign is applied and the int read as unsigned: "42" gives 42, "-1"
                // gives 4294967295.
                if (++i == end) {
                    if (sign == 0) { result = -result; }
                    return 0xFFFFFFFFL & (long)result;
                }
                digit = str.charAt(i) - '0';
                if (0 <= digit && digit <= 9) {
                    // Checks before and after multiplying catch overflow: for "2147483648" the
                    // total reaches -2147483640, below max_val + 8 = -2147483639, so -1 is
                    // returned, while "2147483647" still fits.
                    if (result < max_div) return -1;
                    result *= 10;
                    if (result < max_val + digit) return -1;
                    result -= digit;
                }
                else {
                    // Any non-digit after the first character makes the parse fail.
                    return -1;
                }
            }
        }
        return -1;
    }

	/**
	 * A null obj removes key from the current thread's map and drops the map once empty; otherwise
	 * the map is made on first use and obj stored. Returns what the map's remove or put gives
	 * back, or null when there was no map.
	 */
	public static Object setContextField(Object key, Object obj) {
		Thread thread = Thread.currentThread();
        HashArray vars = (HashArray) threadToContextMap.get(thread);
        Object result;
        if (obj == null) {
			if (vars == null) {
				result = null;
			} else {
				result = vars.remove(key);
                if (vars.isEmpty()) {
                	threadToContextMap.remove(thread);
				}
			}
		} else {
			if (vars == null) {
                vars = new HashArray(Defs.NO_SYNCHRONIZATION);
                threadToContextMap.put(thread, vars);
			}
			result = vars.put(key, obj);
		}
		return result;
	}

	  /**
	   * Reads key from the current thread's map; null when the thread has no map.
	   */
	  public static Object getContextFieldOrNull(Object key) {
		  	Thread thread = Thread.currentThread();
		  	HashArray vars = (HashArray) threadToContextMap.get(thread);
		  	final Object result;
		  	if (vars == null) {
		  		result = null;
		        } else {
                    result = vars.get(key);
		  	}
		  	return result;
	  }

	  
}
