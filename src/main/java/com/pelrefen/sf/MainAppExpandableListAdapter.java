/*
 * Adapts a list of GroupInfo to an ExpandableListView: each group row shows its parent module's
 * name, and each child row shows a module's name and icon. The list is held by reference, so rows
 * reflect the caller's list as it stands whenever the view asks for them. Group and child rows
 * inflate the same item layout and cache its views in an ExpandableListHolder stored as the view's
 * tag.
 */
package com.pelrefen.sf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrefen.sf.modules.GroupInfo;
import com.pelrefen.sf.modules.ModuleInfo;

import java.util.List;

public class MainAppExpandableListAdapter extends BaseExpandableListAdapter {
	private List<GroupInfo> group;
	private LayoutInflater mChildInflater;
	private LayoutInflater mGroupInflater;
	private Context context;

	public MainAppExpandableListAdapter(Context c, List<GroupInfo> group) {
		context = c;
		mChildInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGroupInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.group = group;
	}



	/**
	 * Caches the row's looked-up views so that recycled rows skip findViewById.
	 */
	class ExpandableListHolder {
		ImageView appIcon;
		TextView appInfo;
		CheckBox appCheckBox;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the ModuleInfo object itself, which MainAppActivity.onChildClick casts back.
		return group.get(groupPosition).getChild(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which matches hasStableIds returning false.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int index) {
		return group.get(index).getChildSize();
	}

	public Object getGroup(int index) {
		return group.get(index);
	}

	@Override
	public int getGroupCount() {
		return group.size();
	}

	@Override
	public long getGroupId(int index) {
		return index;
	}

	@Override
	public View getGroupView(int position, boolean isExpanded, View view,
			ViewGroup parent) {
		ExpandableListHolder holder;
		// A new row is inflated only when there is no view to reuse; otherwise the holder comes
		// back from the reused view's tag.
		if (view == null) {
			view = mGroupInflater.inflate(R.layout.mainapp_expandable_list_item,
					null);
			holder = new ExpandableListHolder();
			holder.appIcon = (ImageView) view.findViewById(R.id.app_icon);
			view.setTag(holder);
			holder.appInfo = (TextView) view.findViewById(R.id.app_info);

		} else {
			holder = (ExpandableListHolder) view.getTag();
		}

		// Group rows set only the name, so the icon stays as the layout defines it.
		GroupInfo info = group.get(position);
		if (info != null)
			holder.appInfo.setText(info.getModuleInfo().getModulename());

		return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ExpandableListHolder holder;
		if (convertView == null) {
			convertView = mChildInflater.inflate(R.layout.mainapp_expandable_list_item,
					null);
			holder = new ExpandableListHolder();
			holder.appIcon = (ImageView) convertView
					.findViewById(R.id.app_icon);
			convertView.setTag(holder);
			holder.appInfo = (TextView) convertView.findViewById(R.id.app_info);
		}

		else {
			holder = (ExpandableListHolder) convertView.getTag();
		}
		ModuleInfo info = group.get(groupPosition).getChild(childPosition);

		if (info != null) {
			
			holder.appInfo.setText(info.getModulename());
			// getImageId must be a drawable resource id, such as the ids MainAppActivity passes
			// in.
			Drawable draw = context.getResources().getDrawable(info.getImageId());
			holder.appIcon.setImageDrawable(draw);

		}
		return convertView;
	}



	

}
