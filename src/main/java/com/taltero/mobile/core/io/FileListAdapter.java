/*
 * Lists a directory's entries for a list view and loads file icons lazily. When a filter is set it
 * keeps only directories and files with the given extensions. The filter applies only to later
 * setDirectory calls, since it is read only while listing. getView binds each row at once and
 * queues rows for non-directories; the Handler loads one queued icon per message and re-posts
 * itself until the queue is empty.
 */
package com.taltero.mobile.core.io;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welralin.atokmobile2.pv.service.R;

import fileutils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class FileListAdapter extends BaseAdapter {
	// Loads the icon of one pending item per message until the queue is empty.
	private final Handler itemHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			final FileItem item = (FileItem) pendingItems.poll();
			if (item == null) {
				return;
			}
			
			item.loadIcon(iconMap);
			// Re-posting rather than looping lets other UI messages run between icon loads.
			sendEmptyMessage(0);
		}
	};
	
	private final Context context;
	private final Map iconMap;
	private File[] files;
	private ConcurrentLinkedQueue pendingItems = new ConcurrentLinkedQueue();
	private FileFilter filter;

	public FileListAdapter(Context context, Map iconMap) {
		this.context = context;
		this.iconMap = iconMap;
	}
	
	void setDirectory(File dir) {
		clearPending();
		// Queued rows from the previous listing are dropped first so they get no icon after the
		// data changes.
		files = (filter == null) ? dir.listFiles() : dir.listFiles(filter);
		notifyDataSetChanged();
	}
	
	void setExtensionFilter(final String[] extensions) {
		// A null array turns filtering off.
		if (extensions == null) {
			filter = null;
		} else {
			filter = new FileFilter() {
				public boolean accept(File pathname) {
					if (pathname.isDirectory()) {
						return true;
					}

					String ext = FileUtils.getExtension(pathname);
					for (String e : extensions) {
						// Exact, case-sensitive match against the value FileUtils.getExtension
						// returns.
						if (e.equals(ext)) {
							return true;
						}
					}
					return false;
				}
			};
		}
	}
	
	void clearPending() {
		pendingItems.clear();
	}

	public int getCount() {
		return (files == null) ? 0 : files.length;
	}

	public Object getItem(int position) {
		// Returns the position itself, not the File.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (position >= files.length) {
			return null;
		}
		final File f = files[position];
		
		final FileItem item;
		if (convertView == null) {
			LayoutInflater infla = LayoutInflater.from(context);			
			item = (FileItem)infla.inflate(R.layout.file_item_list, null);
		} else {
			item = (FileItem)convertView;
			// A recycled row may still be queued for the file it showed before; removing it
			// prevents a stale icon.
			pendingItems.remove(item);
		}
		
		item.bind(f, iconMap);
		
		if (!f.isDirectory()) {
			// A non-empty queue means a message is already pending to drain it, so a new one is
			// posted only when the queue is empty.
			if (pendingItems.isEmpty()) {
				itemHandler.sendEmptyMessage(0);
			}
			pendingItems.add(item);
		}
		return item;
	}

}
