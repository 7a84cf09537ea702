package cn.rallatra.android.framework.ui.section;

import java.util.ArrayList;
import java.util.List;

import cn.rallatra.android.framework.ui.indexer.SectionIndex;

/**
 * Puts section title rows into a sorted list and indexes them.
 */
public final class SectionIndexBuilder
{
	public interface SortKeyGetter
	{
		String getSortKey(Object item);
	}

	public interface SectionKeyGetter<T>
	{
		/**
		 * The key of the section that an item with this sort key falls in.
		 */
		String getSectionKey(String sortKey);
	}

	public interface SectionTitleGetter<T>
	{
		/**
		 * The text of the title row of a section, from its key and its default title (the key).
		 */
		String getSectionTitle(String key, String title);
	}

	/**
	 * Before the first item of each section, in place, the list gets a title row (a String). The
	 * index maps each section key to the position of its title row. With indexFirst the index is
	 * also put at position 0 of the list, before the rows it counts.
	 */
	public static SectionIndex build(List list, SortKeyGetter sortKeyGetter, SectionKeyGetter<?> sectionKeyGetter,
			SectionTitleGetter<?> titleGetter, boolean indexFirst)
	{
		SectionIndex index = new SectionIndex();
		List rows = new ArrayList(list.size());
		String lastKey = null;
		for (Object item : list)
		{
			String key = sectionKeyGetter.getSectionKey(sortKeyGetter.getSortKey(item));
			if (lastKey == null || !lastKey.equals(key))
			{
				index.addSection(key, rows.size());
				rows.add(titleGetter.getSectionTitle(key, key));
				lastKey = key;
			}
			rows.add(item);
		}
		list.clear();
		if (indexFirst)
		{
			list.add(index);
		}
		list.addAll(rows);
		return index;
	}
}
