/*
 * Declares what a reorderable grid adapter answers: whether a position may move, the move itself,
 * and its column count.
 */
package com.zenvemex.iyc.util.dynamicgrid;

public interface DynamicGridAdapterInterface {


   public boolean canReorder(int position);

   public void reorderItems(int originalPosition, int newPosition);


   public int getColumnCount();
}
