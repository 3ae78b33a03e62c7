/*
 * Callback contract for a list drag: its start, each move with coordinates, and its stop.
 */
package com.torrenix.panoptic.dragndroplist;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	
		void onDrag(int x, int y, ListView listView);
		void onStartDrag(View itemView);
		void onStopDrag(View itemView);
	
}
