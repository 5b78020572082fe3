package com.miberen.mapapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A registry for items and their groups.
 *
 * @see SkuDetails#sku
 *
 */
class ItemRegistry {
	/** A map of groups, keyed by {@link SkuDetails#sku} */
	Map<String, SkuDetails> groupsByKey = new HashMap<>();
	/** A map of items, keyed by item name */
	Map<String, Purchase> itemsByKey = new HashMap<>();

    /**
     * Lookup a group for a given key
     * @param key the key (id)
     * @return The group or null
     */
	public SkuDetails getGroup(String key) {
		return groupsByKey.get(key);
	}

    /**
     * Add the given item to the registry.
     * @param item the item
     */
    void addItem(Purchase item) {
		// An item with an existing name replaces the earlier one.
		itemsByKey.put(item.getSku(), item);
	}

    /**
     * Add the given group to the registry
     * @param group The group
     */
	void addGroup(SkuDetails group) {
		// A group with an existing key replaces the earlier one.
		groupsByKey.put(group.sku, group);
	}

    /**
     * Lookup a single item in the whole registry.
     * @param key The items name
     * @return The item or null
     */
	public Purchase getItem(String key) {
		return itemsByKey.get(key);
	}

	/** Determine wether an item exists for a given key. */
	public boolean hasItem(String key) {
		return itemsByKey.containsKey(key);
	}

    /**
     * Get all the items in a given group.
     * @param group The key of the group
     * @return The list of item names
     */
	List<String> getItemNamesInGroup(String group) {
		// Returns an empty list when no item matches. Order follows HashMap iteration, which is
		// unspecified.
		List<String> result = new ArrayList<>();
		for (Purchase item: itemsByKey.values()) {
			// Every registered item must have a non-null group, otherwise this throws
			// NullPointerException.
			if (item.getItemType().equals(group)) {
				result.add(item.getSku());
			}
		}
		return result;
	}

}
