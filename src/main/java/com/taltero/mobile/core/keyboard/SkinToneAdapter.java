/*
 * Shows a list of strings as single-line emoji text rows in a popup list, styled from a
 * CandidateStyle, and tracks one selected index. Each bound row reports touch-down, click and
 * long-press to the listener, using the holder's current adapter position. Every selection change
 * is passed on as a previous and new index. The adapter itself calls no notify method, so
 * refreshing the rows depends on the listener. A null list counts as zero items.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.taltero.mobile.core.emoji.AtokTextView;
import com.welralin.candidateview2.CandidateStyle;
import com.welralin.atokmobile2.pv.service.R;

import java.util.List;

class SkinToneAdapter extends RecyclerView.Adapter {
    private final LayoutInflater inflater;
    private final List items;
    private final CandidateStyle style;
    private final SkinToneListener listener;
    /**
     * Starts at 0. It can become -1 when setSelectedItem gets an absent item, or when an event
     * fires on a holder with no adapter position.
     */
    private int selectedIndex;

    interface SkinToneListener {
        void onSelectionChanged(int previousIndex, int newIndex);

        void onItemClicked(String item);

        void onItemLongPressed(String item);
    }

    class SkinToneViewHolder extends RecyclerView.ViewHolder {
        AtokTextView textView;

        SkinToneViewHolder(View view) {
            super(view);
            this.textView = (AtokTextView) view.findViewById(R.id.emojiText);
        }
    }

    SkinToneAdapter(Context context, List list, CandidateStyle candidateStyle, SkinToneListener skinToneListener) {
        this.inflater = LayoutInflater.from(context);
        this.items = list;
        this.style = candidateStyle;
        this.listener = skinToneListener;
        this.selectedIndex = 0;
    }

    /**
     * Returns null for a null list or an out-of-range index, so the listener's click callbacks can
     * receive null.
     */
    private String getItem(int index) {
        List list = this.items;
        if (list != null && index >= 0 && index < list.size()) {
            return (String) this.items.get(index);
        }
        return null;
    }

    boolean isValidIndex(int index) {
        List list = this.items;
        return list != null && index >= 0 && index < list.size();
    }

    /**
     * Text and styling are set only when the position holds a non-null item, but the listeners are
     * always attached. Text size unit 0 means pixels. The listeners read getAdapterPosition when
     * the event happens rather than capturing position, so they follow items that have moved.
     */
    public void bindView(final SkinToneViewHolder kbHolder, final int position) {
        List list = this.items;
        if (!(list == null || list.size() <= position || this.items.get(position) == null)) {
            kbHolder.textView.setText((CharSequence) this.items.get(position));
            kbHolder.textView.setSingleLine();
            kbHolder.textView.setTextSize(0, this.style.largeTextSize);
            kbHolder.textView.setTextColor(this.style.theme.normalTextColor);
            kbHolder.itemView.setSelected(this.selectedIndex == position);
        }
        kbHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Action 0 is a touch-down. Returning false lets the click and long-click
                // listeners still fire.
                if (motionEvent.getAction() == 0) {
                    int j = kbHolder.getAdapterPosition();
                    setSelected(j);
                }
                return false;
            }
        });
        kbHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int j = kbHolder.getAdapterPosition();
                setSelected(j);
                SkinToneAdapter.this.listener.onItemClicked(getItem(j));
            }
        });
        kbHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int j = kbHolder.getAdapterPosition();
                setSelected(j);
                SkinToneAdapter.this.listener.onItemLongPressed(getItem(j));
                return true;
            }
        });
    }

    @Override
    public SkinToneViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new SkinToneViewHolder(this.inflater.inflate(R.layout.popup_skin_tone_list, viewGroup, false));
    }

    /**
     * indexOf gives -1 for an item that is absent, and that value is stored and reported as the
     * selection.
     */
    void setSelectedItem(String item) {
        List list = this.items;
        if (list != null) {
            setSelected(list.indexOf(item));
        }
    }

    /**
     * The listener is notified even when the index does not change.
     */
    private void setSelected(int index) {
        int previousIndex = this.selectedIndex;
        this.selectedIndex = index;
        this.listener.onSelectionChanged(previousIndex, index);
    }

    @Override
    public int getItemCount() {
        List list = this.items;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindView((SkinToneViewHolder) viewHolder, position);
    }
}
