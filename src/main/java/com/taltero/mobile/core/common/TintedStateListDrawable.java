package com.taltero.mobile.core.common;

import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;

/**
 * StateListDrawable that applies a per-state color filter when a state's drawable is selected.
 */
public class TintedStateListDrawable extends StateListDrawable {

	/**
	 * -1 means no state selected yet; getColorFilter(-1) returns null.
	 */
	private int lastStateIndex = -1;
	/**
	 * Mirrors the index the superclass gives each state, because states are only appended.
	 */
	private int stateCount = 0;
	private SparseArray<ColorFilter> colorFilters = new SparseArray<>();

	/**
	 * Return the color filter (may be null) for the given state index.
	 */
	private ColorFilter getColorFilter(int index) {
		return colorFilters != null ? colorFilters.get(index) : null;
	}

	/**
	 * Add a new drawable to the state map with an optional color filter.
	 * <p>
	 * The filter is stored under the index that the drawable gets from
	 * {@link StateListDrawable#addState(int[], Drawable)}.
	 */
	public void addTintedState(int[] stateSet, Drawable drawable, ColorFilter colorFilter) {
		// Must come before addState, which increments stateCount; in the other order the filter
		// lands under the next state's index.
		colorFilters.put(stateCount, colorFilter);
		addState(stateSet, drawable);
	}

	/**
	 * Add a new drawable to the state map.
	 * <p>
	 * You are advised to use the {@link #addTintedState(int[],
	 * Drawable, ColorFilter)} instead as this method
	 * allows no color filter to be specified.
	 */
	@Override
	public void addState(int[] stateSet, Drawable drawable) {
		super.addState(stateSet, drawable);
		// States added here directly get no entry in colorFilters, so they draw with no filter.
		stateCount++;
	}

	/**
	 * Select a drawable based on the specified index and set its
	 * color filter.
	 * <p>
	 * This is intended to be called internally by {@link StateListDrawable#onStateChange(int[])}.
	 */
	@Override
	public boolean selectDrawable(int index) {
		// Set the filter before the superclass switches drawables, and only when the index
		// changes.
		if (lastStateIndex != index) {
			ColorFilter filter = getColorFilter(index);
			setColorFilter(filter);
		}
		boolean result = super.selectDrawable(index);
		Drawable d = getCurrent();
		if (d != null) {
			boolean found = result;
			lastStateIndex = !found ? lastStateIndex : index;
			// If the selection was rejected, restore the filter of the last accepted state.
			if (!found) {
				ColorFilter filter = getColorFilter(lastStateIndex);
				setColorFilter(filter);
			}
		} else {
			// No current drawable: forget the selection and clear the filter.
			lastStateIndex = -1;
			setColorFilter(null);
		}
		return result;
	}
}
