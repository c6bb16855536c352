package com.ixtanor.texthunter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Reversed {

	/**
	 * Walk a list from its last item to its first
	 * @param list List to walk
	 * @return The items of the list, last first
	 */
	public static <T> Iterable<T> reversed(List<T> list){
		// The list is copied first, so the caller's list keeps its order.
		List<T> result = new ArrayList<T>(list);
		Collections.reverse(result);
		return result;
	}
}
