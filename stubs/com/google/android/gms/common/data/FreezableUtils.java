/*
 * Stand-in for Google Play services (a host: the Play services app and its servers). Written from
 * the app's calls; it answers from what the app gave it, in this process.
 */
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class FreezableUtils {

	/** A copy of the items that outlives the buffer they came in. */
	public static <E> ArrayList<E> freezeIterable(Iterable<E> items) {
		ArrayList<E> list = new ArrayList<E>();
		for (E e : items) {
			list.add(e);
		}
		return list;
	}
}
