/*
 * Collects auto-attendant items keyed by id and finds the root one among them, so items must be
 * added through addItemTag before getRootItem can succeed.
 */
package com.garvovia.echovoicemail.configuration;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class AutoAttendantTag extends BaseTag {

	private HashMap<String, ItemTag> itemTags = new HashMap<String, ItemTag>();

	/**
	 * A second item with the same id replaces the first, so ids stay unique in the map.
	 */
	public void addItemTag(ItemTag itemTag) {
		itemTags.put(itemTag.getId(), itemTag);
	}

	public Collection<ItemTag> getItemTags() {
		return itemTags.values();
	}

	/**
	 * Returns the live map rather than a copy, so changes made through it alter this tag.
	 */
	public HashMap<String, ItemTag> getItemMap() {
		return itemTags;
	}

	public ItemTag getItem(String id) {
		return itemTags.get(id);
	}

	public boolean containsItem(String id) {
		return itemTags.containsKey(id);
	}

	/**
	 * Scans every item and keeps the last root it meets, in HashMap's unspecified order; an empty
	 * map, or one where no item is root, throws.
	 */
	public ItemTag getRootItem() throws IOException {
		ItemTag result = null;

		Collection<ItemTag> allItems = itemTags.values();
		Iterator<ItemTag> iterator = allItems.iterator();
		while (iterator.hasNext()) {
			ItemTag item = iterator.next();
			if (item.isRoot())
				result = item;
		}

		if (result == null)
			throw new IOException(
					"The <autoattendant> tag is misconfigured (contains no <item> tags");

		return result;
	}

	@Override
	public String toString() {
		String result = "AutoAttendant [items=";
		for (ItemTag itemTag : itemTags.values())
			result += itemTag.toString() + ", ";
		result += "]";
		return result;
	}

}
