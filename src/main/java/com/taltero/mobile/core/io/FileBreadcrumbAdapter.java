/*
 * Feeds a spinner with the chain of directories from a given leaf up to the top of its path, shown
 * root first. setLeafDirectory fills the array by walking parent links, and getItem and getView
 * read it in reverse. Each row is a dropdown FileItem, inflated or reused, bound to its file and
 * given its icon at once from the shared icon map.
 */
package com.taltero.mobile.core.io;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import com.welralin.atokmobile2.pv.service.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileBreadcrumbAdapter extends BaseAdapter implements SpinnerAdapter  {
	private final Context context;
	private final Map iconMap;
	private File[] files;

	FileBreadcrumbAdapter(Context context, Map iconMap) {
		this.context = context;
		this.iconMap = iconMap;
	}
	
	public void setLeafDirectory(File dir) {
		if (dir == null) {
			files = new File[0];
		} else {
			List<File> ls = new ArrayList<File>();
			// For /a/b this stores /a/b, /a, / in that order and stops when getParentFile returns
			// null.
			for (File p = dir; p != null; p = p.getParentFile()) {
				ls.add(p);
			}
			files = ls.toArray(new File[ls.size()]);
		}
		
		// Tells the spinner to re-query count and rows for the new chain.
		notifyDataSetChanged();
	}

	public int getCount() {
		return (files == null) ? 0 : files.length;
	}

	public Object getItem(int position) {
		// Reversed index: position 0 maps to the last stored entry, the topmost ancestor.
		return files[(files.length - position - 1)];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (position >= files.length) {
			return null;
		}
		// Files are stored leaf first; show them from the root down.
		final File f = files[(files.length - position - 1)];
		
		final FileItem item;
		if (convertView == null) {
			LayoutInflater infla = LayoutInflater.from(context);			
			item = (FileItem)infla.inflate(R.layout.file_item_dropdown, null);
		} else {
			item = (FileItem)convertView;
		}
		
		item.bind(f, iconMap);
		item.loadIcon(iconMap);
		return item;
	}

}
