package com.renvanix.immogeoma.activities;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for auto-complete fields over an array that callers may change later (they change slot
 * 0, then call notifyDataSetChanged). It shows the entries that contain the typed text, ignoring
 * case, read from the array itself each time.
 */
public class ActvAdapter extends ArrayAdapter<String> {

	private final String[] _items;
	private CharSequence _constraint;
	private List<String> _shown;

	public ActvAdapter(Context context, int resource, String[] items) {
		super(context, resource, items);
		_items = items;
		_shown = matching(null);
	}

	private List<String> matching(CharSequence constraint) {
		final String needle = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
		final List<String> result = new ArrayList<String>();
		for (String item : _items) {
			if (item != null && item.toLowerCase(Locale.getDefault()).contains(needle)) {
				result.add(item);
			}
		}
		return result;
	}

	@Override
	public int getCount() {
		return _shown.size();
	}

	@Override
	public String getItem(int position) {
		return _shown.get(position);
	}

	@Override
	public void notifyDataSetChanged() {
		_shown = matching(_constraint);
		super.notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				final FilterResults results = new FilterResults();
				final List<String> found = matching(constraint);
				results.values = found;
				results.count = found.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				_constraint = constraint;
				_shown = (List<String>) results.values;
				ActvAdapter.super.notifyDataSetChanged();
			}
		};
	}
}
