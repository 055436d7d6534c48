/*
 * getView reuses a recycled row when the list view offers one and reads its holder from the tag;
 * only new rows are inflated and passed to createHolder. In both cases the holder's data is set to
 * the row's object before the subclass binds it. The listener classes keep the holder they were
 * built with, so a listener fixed on a row's view reads whatever object that row shows when it is
 * clicked.
 */
package com.renmeza.seallibrary.ui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * An adapter over a list of objects that inflates one row layout per row and keeps a ViewHolder
 * on the row's tag: subclasses create the holder of a new row and bind a holder to its object,
 * which the holder keeps in its data field.
 */
public abstract class ClickableListAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final int mRowLayout;
	/**
	 * Kept by reference, and getCount and getItem read it directly, so changes to the list appear
	 * once the list view redraws, for example after notifyDataSetChanged.
	 */
	private final List<?> mObjects;

	/**
	 * The views of one row and the object that the row shows.
	 */
	public static class ViewHolder {
		public Object data;

		public ViewHolder() {
		}
	}

	/**
	 * A click listener of a row's view that is handed the row's holder.
	 */
	public static abstract class OnClickListener implements View.OnClickListener {
		private final ViewHolder mViewHolder;

		public OnClickListener(ViewHolder holder) {
			mViewHolder = holder;
		}

		public void onClick(View v) {
			onClick(v, mViewHolder);
		}

		public abstract void onClick(View v, ViewHolder viewHolder);
	}

	/**
	 * A long-click listener of a row's view that is handed the row's holder.
	 */
	public static abstract class OnLongClickListener implements View.OnLongClickListener {
		private final ViewHolder mViewHolder;

		public OnLongClickListener(ViewHolder holder) {
			mViewHolder = holder;
		}

		public boolean onLongClick(View v) {
			onLongClick(v, mViewHolder);
			// Always returns true, so the long click counts as consumed.
			return true;
		}

		public abstract void onLongClick(View v, ViewHolder viewHolder);
	}

	public ClickableListAdapter(Context context, int rowLayout, List<?> objects) {
		mInflater = LayoutInflater.from(context);
		mRowLayout = rowLayout;
		mObjects = objects;
	}

	protected abstract void bindHolder(ViewHolder holder);

	protected abstract ViewHolder createHolder(View v);

	public int getCount() {
		return mObjects.size();
	}

	public Object getItem(int position) {
		return mObjects.get(position);
	}

	public long getItemId(int position) {
		// The position is used as the id, so an item's id changes if the list order changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			// Inflated with attachToRoot false: the parent's layout params apply, and the list
			// view adds the row itself.
			view = mInflater.inflate(mRowLayout, parent, false);
			holder = createHolder(view);
			// The holder is stored on the tag so a recycled view skips createHolder; the cast
			// below relies on every row coming from this method.
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// data is set before bindHolder, so bindHolder always finds the object of the current
		// position there, even on a recycled row.
		holder.data = getItem(position);
		bindHolder(holder);
		return view;
	}
}
