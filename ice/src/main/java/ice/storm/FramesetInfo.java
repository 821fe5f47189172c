/*
 * Computes pixel sizes for a frameset's columns and rows and places its children in a grid. Each
 * dimension has a value array and a type array: type 1 is a percent, 2 is a relative weight, and
 * any other type is fixed pixels. Children are Viewports or nested FramesetInfo objects, added in
 * row-major order. layout hands each child its cell and recurses into nested framesets. Adding a
 * nested FramesetInfo sets its parent link, and dispose clears links down the tree.
 */
package ice.storm;

import java.util.Vector;

/*
 * Frameset dimension evaluation
 */
class FramesetInfo 
{
   /**
    * Overwritten by the constructor; within a dimension the value and type arrays must have equal
    * length.
    */
   protected int colValues[] = { 100 };
   protected int colTypes []  = { 1 };

   protected int rowValues[] = { 100 };
   protected int rowTypes []  = { 1 };

   /**
    * Holds Viewport and FramesetInfo children in the order added, which is also their row-major
    * cell order.
    */
   protected Vector children = new Vector();

   protected FramesetInfo parent;

   FramesetInfo
   (
      int colValues[],int colTypes [],int rowValues[],int rowTypes []
   )
   {
      this.colValues = colValues;
      this.colTypes  = colTypes;
      this.rowValues = rowValues;
      this.rowTypes  = rowTypes;
   }

   /**
    * Recurses into nested framesets and leaves children null, so the object must not be laid out
    * or added to afterwards.
    */
   void dispose()
   {
      parent = null;
      for(int i=0;i<children.size();i++) {
         Object child = children.elementAt(i);
         if (child instanceof FramesetInfo) {
            ((FramesetInfo)child).dispose();
         }
      }
      children.removeAllElements();
      children = null;
   }

   boolean canAddChild()
   {
      // Capacity is columns times rows, e.g. 2 columns by 3 rows accept 6 children; addChild
      // itself does not check it.
      return children.size()<colValues.length*rowValues.length;
   }

   FramesetInfo getParent()
   {
      return parent;
   }

   void addChild(Viewport child)
   {
      children.addElement(child);
   }

   void addChild(FramesetInfo child)
   {
      child.parent = this;
      children.addElement(child);
   }


   void layout(int x,int y,int width,int height)
   {
      // Layouting rows and cols, then the children

      int colSizes[] = new int[colValues.length];
      int rowSizes[] = new int[rowValues.length];

      // Evaluate Columns
      int toDistribute = width;

      // The first pass attempts to adjust to percent values
      int totalPercent = 0;
      // toDistribute starts at the full width and loses each fixed column's pixels before percents
      // and weights are considered.
      int totalWeight = 0;
      for(int i=0;i<colValues.length;i++) {
         if (colTypes[i]==1) {
            totalPercent += colValues[i];
            colSizes[i] = 0;
         } else if (colTypes[i]==2) {
            totalWeight += colValues[i];
            colSizes[i] = 0;
         } else {
            // Fixed value 
            toDistribute -= colValues[i];
            colSizes[i]  = colValues[i];
         }
      }
      // If the requested percents exceed what fixed columns left, the remainder is shared in
      // proportion. Width 500 with a fixed 200 leaves 300, and percents 50 and 50 ask for 500, so
      // each gets 300*50/100=150. Otherwise width 1000, fixed 200, percents 30 and 20 give 300 and
      // 200, and 300 stays.
      if (toDistribute>0 && totalPercent>0) {
         if (totalPercent*width/100>toDistribute) {
            // Could not adjust to percent result will be more than current size.
            int left = toDistribute;
            for(int i=0;i<colValues.length;i++) {
               if (colTypes[i]==1) {
                  colSizes[i] = left*colValues[i]/totalPercent;
                  toDistribute -= colSizes[i];
               }
            }
         } else {
            for(int i=0;i<colValues.length;i++) {
               if (colTypes[i]==1) {
                  colSizes[i] = width*colValues[i]/100;
                  toDistribute -= colSizes[i];
               }
            }
         }
      }
      // Weighted columns split what is left. 300 remaining with weights 1 and 2 gives 100 and 200.
      // toDistribute is not reduced here, so the scaling branch is skipped.
      if (toDistribute>0 && totalWeight>0) {
         // Distribute the rest by weight
         for(int i=0;i<colValues.length;i++) {
            if (colTypes[i]==2) {
               colSizes[i] = toDistribute*colValues[i]/totalWeight;
            }
         }
      } else if (toDistribute!=0 && toDistribute!=width) {
         // Scale the sizes proportionally to absorb the remainder
         for(int i=0;i<colValues.length;i++) {
            // Without weights, a leftover is spread in proportion to current sizes. Width 1000
            // with percents 30 and 20 leaves 500, and 300 and 200 grow to 600 and 400. A shortfall
            // shrinks them: width 400 with fixed 300 and 300 gives -200, so each becomes 200. The
            // toDistribute!=width test keeps the divisor nonzero. Integer division can leave a few
            // pixels unassigned.
            colSizes[i] += toDistribute*colSizes[i]/(width-toDistribute);
         }
      }

      // Evaluate rows
      toDistribute = height;

      // The first pass attempts to adjust to percent values
      totalPercent = 0;
      // Rows follow the same three passes against height.
      totalWeight = 0;
      for(int i=0;i<rowValues.length;i++) {
         if (rowTypes[i]==1) {
            totalPercent += rowValues[i];
            rowSizes[i] = 0;
         } else if (rowTypes[i]==2) {
            totalWeight += rowValues[i];
            rowSizes[i] = 0;
         } else {
            // Fixed value 
            toDistribute -= rowValues[i];
            rowSizes[i]  = rowValues[i];
         }
      }
      if (toDistribute>0 && totalPercent>0) {
         if (totalPercent*height/100>toDistribute) {
            // Could not adjust to percent result will be more than current size.
            int left = toDistribute;
            for(int i=0;i<rowValues.length;i++) {
               if (rowTypes[i]==1) {
                  rowSizes[i] = left*rowValues[i]/totalPercent;
                  toDistribute -= rowSizes[i];
               }
            }
         } else {
            for(int i=0;i<rowValues.length;i++) {
               if (rowTypes[i]==1) {
                  rowSizes[i] = height*rowValues[i]/100;
                  toDistribute -= rowSizes[i];
               }
            }
         }
      }
      if (toDistribute>0 && totalWeight>0) {
         // Distribute the rest by weight
         for(int i=0;i<rowValues.length;i++) {
            if (rowTypes[i]==2) {
               rowSizes[i] = toDistribute*rowValues[i]/totalWeight;
            }
         }
      } else if (toDistribute!=0 && toDistribute!=height) {
         // Scale the sizes proportionally to absorb the remainder
         for(int i=0;i<rowValues.length;i++) {
            rowSizes[i] += toDistribute*rowSizes[i]/(height-toDistribute);
         }
      }
      // Cells are assigned row-major: with 2 columns, children 0 and 1 share row 0 and child 2
      // starts again at x, one row lower.
      int count = children.size();

      // A child beyond columns times rows would index past rowSizes; the exception ends placement
      // and later children keep their previous bounds.
      try {
         int colIndex = 0;
         int rowIndex = 0;

         int xPos = x;
         int yPos = y;

         for(int i=0;i<count;i++) {
            Object child = children.elementAt(i);
            if (child instanceof Viewport) {
               ((Viewport)child).viewportLayout(xPos,yPos, colSizes[colIndex],rowSizes[rowIndex]);
            } else if (child instanceof FramesetInfo) {
               ((FramesetInfo)child).layout(xPos,yPos, colSizes[colIndex],rowSizes[rowIndex]);
            }
            // Wrapping after the last column resets x and advances y by the finished row's height.
            xPos += colSizes[colIndex++];
            if (colIndex>=colSizes.length) {
               colIndex = 0;
               xPos = x;
               yPos += rowSizes[rowIndex++];
            }
         }
      } catch (Exception e) {
      }
   }
}
