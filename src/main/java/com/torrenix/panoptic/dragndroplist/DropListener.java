/*
 * Receives a move of one list item from one index to another.
 */
package com.torrenix.panoptic.dragndroplist;

public interface DropListener {
	
	public void onDrop(int from, int to);
	
}
