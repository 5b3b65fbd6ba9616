package com.rensavik.bhairava.bbta.app;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Chooses which controllers the layout keeps: every controller in the tree.
 * The keys are String(controller id).
 */
public final class LayoutSelect {

	public static final class Selection {
		/** The kept controllers, as String(controller id). */
		public final Set<String> keys = new LinkedHashSet<>();
		public final List<String> otherNames = new ArrayList<>();
		public int others;
		public boolean filtered;
	}

	private LayoutSelect() {}

	private static String text(Object o) { return o == null ? "" : String.valueOf(o); }

	public static Selection select(List<Map<String, Object>> controllers, List<Map<String, Object>> sensors) {
		Selection out = new Selection();
		// Keys go into a LinkedHashSet, so a controller id listed twice becomes one key, and the
		// keys keep the tree's order.
		for (Map<String, Object> c : controllers) {
			out.keys.add(text(c.get("controller")));
		}
		return out;
	}

}
