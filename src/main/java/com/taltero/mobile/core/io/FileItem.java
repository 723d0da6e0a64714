/*
 * Renders one file or directory row with an icon, a name and a progress bar. bind attaches a File:
 * directories get the folder icon right away, and files take their icon from the shared cache
 * keyed by FileUtils.getIconKey. On a cache miss, only the progress bar shows until loadIcon
 * fetches the icon through FileUtils.getFileIcon, falling back to the generic file icon, and
 * switches to the normal row.
 */
package com.taltero.mobile.core.io;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taltero.mobile.core.common.LogHelper;
import com.welralin.atokmobile2.pv.service.R;

import fileutils.FileUtils;

import java.io.File;
import java.util.Map;

public final class FileItem extends LinearLayout {
    private File file;
    private Drawable icon;
    private String fileName;
    private ProgressBar progressBar;
    private TextView nameView;
    private ImageView iconView;

    /**
     * Inflated from XML; the child views are looked up on the first bind.
     */
    public FileItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Switches from the loading state to the icon-and-name state.
     */
    private void updateViews() {
        iconView.setImageDrawable(icon);
        progressBar.setVisibility(GONE);
        nameView.setVisibility(VISIBLE);
        iconView.setVisibility(VISIBLE);
    }

    void loadIcon(Map<String, Drawable> iconCache) {
        // Does nothing for directories and for files whose icon is already set, so repeated calls
        // are cheap.
        if (file.isDirectory()) {
            // Icon has been loaded.
            return;
        } else if (icon != null) {
            // Icon has been loaded
            return;
        }

        Drawable icon = FileUtils.getFileIcon(getContext(), file, null, iconCache);
        if (icon == null) {
            icon = ContextCompat.getDrawable(getContext(), R.drawable.icon_file);
        }

        this.icon = icon;

        updateViews();

        requestLayout();
        invalidate();
    }

    void bind(File file, Map<String, Drawable> iconCache) {
        // Looks up the child views once, then reuses them on later binds of a recycled row.
        if (progressBar == null) {
            progressBar = (ProgressBar) findViewById(R.id.Progress);
            nameView = (TextView) findViewById(R.id.FileName);
            iconView = (ImageView) findViewById(R.id.FileIcon);
        }
        this.file = file;
        fileName = file.getName();

        if (file.isDirectory()) {
            icon = ContextCompat.getDrawable(getContext(), R.drawable.icon_folder);
            updateViews();
        } else {
            Drawable icon = iconCache.get(FileUtils.getIconKey(file));
            this.icon = icon;

            if (icon != null) {
                updateViews();
            } else {
                // Set default view. Icon is loaded later.

                progressBar.setVisibility(VISIBLE);
                nameView.setVisibility(GONE);
                iconView.setVisibility(GONE);
            }
        }

        nameView.setText(getName());
    }

    public File getFile() {
        return file;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * The root "/" has an empty name and no parent, so the separator is shown for it instead of an
     * empty label.
     */
    public CharSequence getName() {

        if (fileName.length() != 0 || file.getParentFile() != null) {
            return fileName;
        }
        LogHelper.logInfoTagged(this, "/");
        return File.separator;
    }
}
