/*
 * Base record for a stored entry or folder: a key, a trimmed name, a folder flag, parent and
 * global ids, and a lazily created map of named attributes. Each nested chain sorts by putting
 * folders ahead of other items through FlagComparator. It then breaks ties by name, by key or by a
 * Float attribute.
 */
package com.miberen.mapapp.model;

import com.miberen.mapapp.util.ComparatorChain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Basic item info.
 *
 */
public class Item {

	public long key;

	public String name;

	/**
	 * True for a folder row (stored as itemType 1).
	 */
	public boolean isFolder;

	/**
	 * Id of the folder holding this item (the "parentId" column), or -1.
	 */
	public long parentId = -1;

	public long globalId = -1;

	protected Map<String, Object> attributes;

	public Item(long key, String name, boolean isFolder) {
		this.key = key;
		// A null name becomes an empty string, so name comparisons never see null.
		this.name = name != null ? name.trim() : "";
		this.isFolder = isFolder;
	}

	/**
	 * Returns null, not an empty array, for a null or empty list; otherwise the keys keep the list
	 * order.
	 */
	public static long[] keysOf(ArrayList<? extends Item> items) {
		long[] ret = null;
		if (items != null && items.size() != 0) {
			int size = items.size();
			ret = new long[size];
			for (int i = 0; i < size; i++)
				ret[i] = items.get(i).key;
		}
		return ret;
	}

	public void setAttribute(String attrName, Object value) {
		// The map is created on the first write; reads on an item with no attributes return null
		// or false without creating it.
		if (attributes == null)
			attributes = new HashMap<String, Object>();
		attributes.put(attrName, value);
	}

	public boolean hasAttribute(String attrName) {
		return attributes != null && attributes.containsKey(attrName);
	}

	public Object getAttribute(String attrName) {
		return attributes == null ? null : attributes.get(attrName);
	}


	@Override
	public String toString() {
		return name;
	}

	/**
	 * Folders come first, then names compared case-insensitively.
	 */
	public static class NameSortChain extends ComparatorChain<Item> {

		public NameSortChain() {
			super();
			addComparator(new FlagComparator());
			addComparator(new NameComparator());
		}
	}

	/**
	 * Folders come first, then higher keys before lower ones.
	 */
	public static class IdSortChain extends ComparatorChain<Item> {

		public IdSortChain() {
			super();
			addComparator(new FlagComparator());
			addComparator(new IdComparator());
		}
	}

	/**
	 * Folders come first, then items in ascending order of the named attribute.
	 */
	public static class AttributeSortChain extends ComparatorChain<Item> {

		public AttributeSortChain(String attrName) {
			super();
			addComparator(new FlagComparator());
			addComparator(new AttributeComparator(attrName));
		}
	}

	private static class NameComparator implements Comparator<Item> {

		@Override
		public int compare(Item lhs, Item rhs) {
			return lhs.name.compareToIgnoreCase(rhs.name);
		}
	}

	private static class FlagComparator implements Comparator<Item> {

		@Override
		public int compare(Item lhs, Item rhs) {
			int lflag = (lhs.isFolder) ? 1 : 0;
			int rflag = (rhs.isFolder) ? 1 : 0;
			// A folder counts as 1, so a folder lhs against a non-folder rhs gives 0 - 1 = -1
			// and sorts first.
			return rflag - lflag;
		}
	}

	private static class IdComparator implements Comparator<Item> {

		@Override
		public int compare(Item lhs, Item rhs) {
			// Reversed operands give descending keys: keys 5 and 9 give 9 - 5 = 4, so 9 sorts
			// first.
			return (int)(rhs.key - lhs.key);
		}
	}


	public static class AttributeComparator implements Comparator<Item> {

		private final String attrName;

		private AttributeComparator(String attrName) {
			this.attrName = attrName;
		}

		@Override
		public int compare(Item lhs, Item rhs) {
			Object lAttr = lhs.getAttribute(attrName);
			Object rAttr = rhs.getAttribute(attrName);

			// Attribute values must be Float objects; when either side lacks the attribute, the
			// pair counts as equal.
			return (lAttr == null || rAttr == null) ? 0 : Float.compare((Float)lAttr, (Float)rAttr);
		}
	}
}
