/*
 * Base for script-visible objects, with two layers. Built-in dynamic values and methods are
 * resolved by name, here only toString and toSource. A lazily created HashArray holds slots keyed
 * by string or integer. Lookups report absence with NOT_FOUND rather than null, and setters answer
 * with SETD_ codes. Subclasses such as DynamicList override the name-based methods and defer to
 * super for names they do not handle. The slot map also stores script wrappers under arbitrary
 * keys, and getEnumeratableIds skips any key that is neither an index nor a String.
 */
package ice.storm;

import ice.util.Defs;
import ice.util.alg.HashArray;

/** 
  The base class for objects to be used by scripts.
  */
public class DynamicObject 
{
   /**
    * NOT_FOUND marks absence; VOID_MARK is null and is what a method returns when it has no
    * result.
    */
   static final public Object NOT_FOUND = Defs.NOT_FOUND;
   static final public Object VOID_MARK = null;

   static final public int SETD_NOT_FOUND = 0;
   static final public int SETD_OK        = 1;
   static final public int SETD_IGNORE    = 2;

   /**
    * Ids carry one of these flags; EXEC_MASK equals METHOD_MASK, so testing EXEC_MASK picks out
    * method names.
    */
   static final public int FIELD_MASK          = 0x8000;
   static final public int METHOD_MASK         = 0x4000;
   static final public int EXEC_MASK           = 0x4000;

   /**
    * Stays null until the first write; readers test for null instead of allocating.
    */
   private HashArray slots;

   private HashArray ensureSlots() 
   {
      HashArray result = slots;
      if (result==null) {
         result = new HashArray();
         slots = result;
      }
      return result;
   }



   /**
    * Null here, so script_toString falls back to this object's own toString.
    */
   public Object javaReflectionTarget()
   {
      return null;
   }


   public boolean readOnlySlots()
   {
       return false;
   }

   //
   //  ACCESS METHODS FOR FIELD and SLOTS
   //

   public boolean hasDynamicValue(String key,DynEnv dynEnv)
   {
       Object value = getDynamicValue(key, dynEnv);
       return NOT_FOUND!=value;
   }

   public Object getDynamicValue(String key,DynEnv dynEnv)
   {
      // Only toString and toSource yield a method wrapper; every other name gives NOT_FOUND.
      int id = toDynamicId(key);
      if (0!=id) {
         return dynEnv.wrapMethod(this, key);
      }
      return NOT_FOUND;
   }

   public int setDynamicValue(String key,Object value,DynEnv dynEnv) 
   {
      int id = toDynamicId(key);
      if (0!=id) {
         // Writes to built-in method names are ignored; other names return SETD_NOT_FOUND, and
         // this method never stores anything.
         return SETD_IGNORE;
      }
      return SETD_NOT_FOUND;
   }

   public Object execDynamicMethod(String key, Object[] argArray,DynEnv dynEnv) 
   {
      int id = toDynamicId(key);
      if (0!=id) {
         // argArray is not passed on, because both built-in methods take no arguments.
         return execDynamicMethod(id);
      }
      return NOT_FOUND;
   }

   public Object getDynamicMethodProperty(String key, String key2,DynEnv dynEnv)
   {
      return NOT_FOUND;
   }

   private Object execDynamicMethod(int id)
   {
      switch (id) {
         case Method_toSource:
            return script_toSource();
         case Method_toString :
            return script_toString();
      }
      return VOID_MARK;
   }

   private static final int 
      Method_toSource    = 1,
      Method_toString    = 2;


    // Returns the method id of a script name, or 0
    private static int toDynamicId(String s) 
    {
        String X = null;
        int id = 0;
        // Index 3 separates the two eight-letter names: 'o' in "toSource", 't' in "toString";
        // equals then rejects look-alikes.
        if (s.length()==8) {
            switch (s.charAt(3)) {
                case 'o': X="toSource";id=Method_toSource; break;
                case 't': X="toString";id=Method_toString; break;
            }
        }
        if (X!=null && X.equals(s)) {
            return id;
        }
        return 0;
    } 

   protected String script_toSource()
   {
      return "[NOT_IMPLEMENTED]";
   }
   
   public String script_toString()
   {
      Object result = javaReflectionTarget();
      if (result==null) {
         result = this;
      }
      return result.toString();
   }





   // ACCESS METHODS FOR SLOTS

   public boolean hasSlot(String key,DynEnv dynEnv)
   {
       // A slot holding null counts as present, since only NOT_FOUND signals absence.
       Object value = getSlot(key, dynEnv);
       return NOT_FOUND!=value;
   } 
   public boolean hasSlot(int key,DynEnv dynEnv)
   {
       Object value = getSlot(key, dynEnv);
       return NOT_FOUND!=value;
   }


   public Object getSlot(String key,DynEnv dynEnv)
   {
      HashArray t = slots;
      if (t!=null) {
         // String and integer keys go through separate getEntry overloads, so the key "1" and the
         // index 1 are distinct lookups.
         HashArray.Entry entry = t.getEntry(key);
         if (entry!=null) {
            return entry.value;
         }
      }
      return NOT_FOUND;
   }

   public Object getSlot(int index,DynEnv dynEnv)
   {
      HashArray t = slots;
      if (t!=null) {
         HashArray.Entry entry = t.getEntry(index);
         if (entry!=null) {
            return entry.value;
         }
      }
      return NOT_FOUND;
   }

   public void setSlot(String key,Object value, DynEnv dynEnv)
   {
      // The first write of either kind allocates the map.
      ensureSlots().put(key, value);
   }

   public void setSlot(int index,Object value, DynEnv dynEnv)
   {
      ensureSlots().put(index, value);
   }

   /**
    * Deleting before any slot exists is a no-op.
    */
   public void deleteSlot(String key)
   {
      HashArray t = slots;
      if (t!=null) {
         t.remove(key);
      }
   }
   public void deleteSlot(int index)
   {
      HashArray t = slots;
      if (t!=null) {
         t.remove(index);
      }
   }




   /**
    *  MISC
    * Script wrappers are kept in the slot map.
    */
   public Object setScriptWrapperIfAbsent(Object key,Object value)
   {
      // Wrappers share the slot map, so unlinkAllSlots drops them together with ordinary slots.
      return ensureSlots().putIfAbsent(key, value);
   }

   public Object getScriptWrapper(Object key)
   {
      HashArray t = slots;
      return (t != null)  ? t.get(key) : null;
   }


   /**
    * Drops slots and wrappers together; the next write allocates a fresh map.
    */
   public void unlinkAllSlots()
   {
      // Use this to unlink all slots
      slots = null;
   }

   /**
     Get an array of the slot ids, starting at position pos
     (eg use 0 if you want only slot ids)
    */
   public Object[] getEnumeratableIds(DynEnv env,int pos) 
   {
      // Counts usable ids first so the array is sized exactly. With pos 2 and keys "a", 5 and a
      // non-String object, the result has length 4: [null, null, "a", wrapped 5].
      Object[] result;

      // Process real slots
      HashArray t = slots;
      if (t!=null) {
         HashArray.Entry[] entries = t.getEntries();
         int total = entries.length;
         int realCount = 0;

         for(int i=0;i!=total;i++) {
            HashArray.Entry entry = entries[i];
            if (entry.isIndex() || entry.key() instanceof String) 
               realCount++;
         }
         if (realCount!=0) {
            // Build an array with real ids
            result = new Object[pos+realCount];
            for(int i=0;i!=total;i++) {
               Object key = null;
               HashArray.Entry entry = entries[i];
               if (entry.isIndex()) {
                  key=DynEnv.wrapInt(entry.index());
               } else {
                  Object aKey = entry.key();
                  if (aKey instanceof String) {
                     key=aKey;
                  }
               }
               if (key!=null)
                  result[pos++] = key;
            }
            return result;
         }
      }
      // With no map or no usable ids, only the pos reserved positions are requested, from
      // Defs.newObjectArray.
      result = Defs.newObjectArray(pos);
      return result;
   }

}
