/*
 * Script-facing abstract list: subclasses supply positional lookup, named lookup and a length, and
 * this class maps the script names item, namedItem, tags and length onto them. Slot reads by name
 * try a named item first, then the first item's own properties and slots, then the stored slots.
 * toDynamicId turns a name into a masked id. getDynamicValue answers method names with a wrapper
 * bound to this list, and execDynamicMethod later dispatches that wrapper's calls. setDynamicValue
 * reports every write to these names as ignored.
 */
package ice.storm;

public abstract class DynamicList extends DynamicObject {


   /**
    * A null result is taken as a miss by getSlot(int) and by invoke_item_method, which also stops
    * on NOT_FOUND.
    */
   protected abstract Object script_item(int index); 

   protected abstract Object script_namedItem(String name);

   protected abstract int getLength();


   // Each argument selects an item of the current list; nested lists are descended into
   private Object invoke_item_method(Object[] args,DynEnv dynEnv) 
   {
      // Holds the deepest value found so far: item(0,"x") returns the list at 0 when it has no
      // "x", and null when position 0 itself is empty.
      Object result = null;
      DynamicList target = this;
      for(int i=0;i!=args.length;i++) { 
         Object arg = args[i];
         if (arg==null) {
            break;
         }
         // A non-negative result selects by position; a negative one means the argument is looked
         // up by its string form.
         long possibleIndex = dynEnv.toPossibleIndex(arg);
         Object value;
         if (possibleIndex >= 0) {
            value = target.script_item((int)possibleIndex); 
         } else {
            value = target.script_namedItem(dynEnv.toStr(arg)); 
         }

         // A miss or a non-list value ends the descent, so remaining arguments are ignored.
         if (value==null || value==NOT_FOUND) {
            break;
         }
         result = value;
         if (!(value instanceof DynamicList)) {
            break;
         }
         target = (DynamicList)value;
      } 
      return result;
   }




   /**
    * Reached through the script method tags; returns null unless a subclass overrides it.
    */
   protected Object script_tags (String str) {
      // Should be redefined
      return null;
   }



   // ------------  DynamicObject implementation ---------------

   public Object getSlot(String name,DynEnv dynEnv) 
   {
      Object value;
      // Named items take precedence over the first item's properties and over stored slots.
      value = script_namedItem(name);
      if (value!=null) {
         return value;
      }

      value = NOT_FOUND;
      // A name the list does not know is read from the item at position 0, first as a dynamic
      // value, then as a slot, so the list can answer for its first element.
      Object idOrFirstItem = script_item(0);
      if (idOrFirstItem instanceof DynamicObject) {
         DynamicObject idOrFirstItemObj = (DynamicObject)idOrFirstItem;
         value = idOrFirstItemObj.getDynamicValue(name,dynEnv); 
         if (value == NOT_FOUND) {
            value = idOrFirstItemObj.getSlot(name, dynEnv);
         } 
      } 
      if (value == NOT_FOUND) {
         value = super.getSlot(name,dynEnv);
      } 
      return value;
   }

   public Object getSlot(int index,DynEnv dynEnv) 
   {
      // A null from script_item falls back to integer-keyed stored slots.
      Object value = script_item(index);
      if (value!=null) {
         return value;
      }
      return super.getSlot(index,dynEnv);
   }

   public Object[] getEnumeratableIds(DynEnv dynEnv,int extraLength) 
   {
      // Reserves one extra leading position for "length" and the positions for the indices. With
      // extraLength 0 and length 2, the superclass reserves 3 positions: result[0]="length",
      // result[1]=0, result[2]=1, and stored slot ids follow.
      int length = getLength();
      extraLength++;
      Object[] result = super.getEnumeratableIds(dynEnv,extraLength+length);
      result[extraLength-1] = "length";
      for(int i=0;i!=length;i++) {
         result[extraLength++] = DynEnv.wrapInt(i);
      }
      return result;
   }



   public Object execDynamicMethod(String name, Object[] argArray,DynEnv dynEnv){ 
      // EXEC_MASK equals METHOD_MASK, so item, namedItem and tags are dispatched here. length and
      // any other name go to DynamicObject, which handles toString and toSource.
      int id = toDynamicId(name);
      if (0 != (id & EXEC_MASK)) {
         return execDynamicMethod(id & ~EXEC_MASK, argArray, dynEnv);
      }
      return super.execDynamicMethod(name, argArray, dynEnv);
   }

   public Object getDynamicMethodProperty(String name, String property,DynEnv dynEnv){
      Object result;
      // If a named item with this name is a DynamicObject, the property is read from that item
      // instead of from a method.
      Object obj = script_namedItem(name);
      if (obj instanceof DynamicObject) {
         result = ((DynamicObject)obj).getDynamicValue(property, dynEnv); 
      } else {
         result = super.getDynamicMethodProperty(name, property, dynEnv);
      }
      return result;
   }

   public Object getDynamicValue(String name,DynEnv dynEnv) 
   {
      int id = toDynamicId(name);
      if (0 != (id & EXEC_MASK)) {
         // Reading a method name yields a callable wrapper bound to this list; invoking it comes
         // back through execDynamicMethod.
         return dynEnv.wrapMethod(this, name);
      }
      if (0 != (id & FIELD_MASK)) {
         return getDynamicValue(id & ~FIELD_MASK);
      }
      return super.getDynamicValue(name, dynEnv);
   }

   public int setDynamicValue(String name,Object value,DynEnv dynEnv) 
   {
      int id = toDynamicId(name);
      if (0 != (id & EXEC_MASK)) {
         // Writes to method names and to length are reported as ignored and nothing is stored.
         return SETD_IGNORE;
      }
      if (0 != (id & FIELD_MASK)) {
         return setDynamicValue(id & ~FIELD_MASK, value, dynEnv);
      }
      return super.setDynamicValue(name, value, dynEnv);
   }

   // ------------  DynamicObject implementation ---------------


   private Object getDynamicValue(int id)
   {
      // length is the only field id; any other id yields null.
      if (id==FieldOnly_length) {
         return DynEnv.wrapInt(getLength());
      }
      return null;
   }


   private int setDynamicValue(int id, Object value, DynEnv dynEnv)
   {
      // All DynamicList properties are readonly. 
      return SETD_IGNORE;
   }


   private Object execDynamicMethod(int id, Object[] argArray, DynEnv dynEnv)
   {
      switch (id) {
         case Method_item:
            return invoke_item_method(argArray,dynEnv);
         case Method_namedItem:
            // namedItem and tags read only the first argument, so they need at least one.
            String aStringArg = dynEnv.toStr(argArray[0]);
            return script_namedItem(aStringArg);
         case Method_tags:
            aStringArg = dynEnv.toStr(argArray[0]);
            return script_tags(aStringArg);
      }
      return VOID_MARK;
   }



   /**
    * Field and method ids share values (length and item are both 1); the masks keep them apart:
    * length becomes 0x8001, item 0x4001.
    */
   private static final int 
      FieldOnly_length     = 1,
      Method_item         = 1,
      Method_namedItem    = 2,
      Method_tags         = 3;


    // Returns the field or method id of a script name combined with its mask, or 0
    private static int toDynamicId(String s) 
    {
        int id = 0;
        String X = null;
        int c;
        int s_length = s.length();
        // Picks one candidate by length and first letter, then compares fully: "tagz" picks "tags"
        // but fails equals and gives 0.
        if (s_length==4) {
            c=s.charAt(0);
            if (c=='i') { X="item";id=Method_item | METHOD_MASK; } else
            if (c=='t') { X="tags";id=Method_tags | METHOD_MASK; }
        }
        else if (s_length==6) {
            X="length";id=FieldOnly_length | FIELD_MASK;
        }
        else if (s_length==9) {X="namedItem";id=Method_namedItem | METHOD_MASK;}
        if (X!=null && X.equals(s)) {
            return id;
        }
        return 0;
    } 
}
