/*
 * Adapter that renders IconTextItem rows: each row's layout comes from the resource id given to
 * the constructor, or is a reused convertView, and the Icon and Name views inside it are filled
 * from the item at that position.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welralin.atokmobile2.pv.service.R;

import java.util.List;

public class IconTextAdapter extends ArrayAdapter {
    private LayoutInflater inflater;
    private int itemLayoutRes;
    private List objects;

    public IconTextAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
        // The id passed to super is used here as the layout for the whole row, not only for a text
        // view.
        this.itemLayoutRes = textViewResourceId;
        this.objects = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(itemLayoutRes, null);
        } else {
            view = convertView;
        }
        // The cast requires every list element to be an IconTextItem; any other element throws
        // ClassCastException.
        IconTextItem item = (IconTextItem) objects.get(position);
        ImageView icon = view.findViewById(R.id.Icon);
        // A row layout may omit the Icon or the Name view; a missing view is just not filled.
        if (icon != null)
            icon.setImageDrawable(item.getIcon());
        TextView name = view.findViewById(R.id.Name);
        if (name != null)
            name.setText(item.getLabel());
        return view;
    }
}
