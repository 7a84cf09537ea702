package cn.rallatra.android.framework.ui.indexer;

import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections of a list, each a key (such as an index letter) and the position of its first row.
 * A new index holds no sections.
 */
public class SectionIndex implements SectionIndexer
{
	private final List<String> keys = new ArrayList<String>();
	private final List<Integer> positions = new ArrayList<Integer>();

	/**
	 * Sections are added in the order of their positions.
	 */
	public void addSection(String key, int position)
	{
		keys.add(key);
		positions.add(position);
	}

	@Override
	public Object[] getSections()
	{
		return keys.toArray();
	}

	@Override
	public int getPositionForSection(int section)
	{
		if (section < 0 || section >= positions.size())
		{
			return -1;
		}
		return positions.get(section);
	}

	@Override
	public int getSectionForPosition(int position)
	{
		int section = 0;
		for (int i = 0; i < positions.size(); i++)
		{
			if (positions.get(i) <= position)
			{
				section = i;
			}
		}
		return section;
	}
}
