package net.dradebex.android.forumrunner.adapter;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

/** The adapters keep the positions of each kind of row in sets; these follow the list when a row is removed. */
class RowPositions {
	/** Drops the removed position and moves each later one up a row. */
	static void remove(TreeSet<Number> set, int position) {
		set.remove(position);
		SortedSet<Number> later = set.tailSet(position);
		ArrayList<Number> moved = new ArrayList<Number>(later);
		later.clear();
		for (Number n : moved) {
			set.add(n.intValue() - 1);
		}
	}
}
