/*
 * Backs an expandable list with two structures: the ordered list of group titles, and a map from
 * each title to its child lines. Every child lookup goes through the title, so each title must
 * have an entry in the map; a title without one throws. The adapter keeps the caller's list and
 * map as given.
 */
package com.jaldemex.elrobabycam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * FAQActivity's list: the questions as groups, each with its answers (keyed by the question text)
 * as children.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter
{
	private Context _context;
	private List<String> _listDataHeader;
	private HashMap<String, List<String>> _listDataChild;

	public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listChildData)
	{
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon)
	{
		// Group position gives the title and the title gives the child list; for example, group 1
		// titled Q2 reads map.get("Q2").get(childPosition). Two equal titles share one child list.
		return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// Ids are only positions, which is why hasStableIds says false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		// A recycled row is reused as it is, and only its text is replaced.
		if (convertView == null)
			convertView = LayoutInflater.from(_context).inflate(R.layout.faq_item, parent, false);
		((TextView) convertView.findViewById(R.id.lblListItem)).setText((String) getChild(groupPosition, childPosition));
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		if (convertView == null)
			convertView = LayoutInflater.from(_context).inflate(R.layout.faq_group, parent, false);
		((TextView) convertView.findViewById(R.id.lblListHeader)).setText((String) getGroup(groupPosition));
		return convertView;
	}

	@Override
	public boolean hasStableIds()
	{
		// Ids are positions, which stop matching once the lists change.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// True, so answer rows can be clicked.
		return true;
	}
}
