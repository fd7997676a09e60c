/*
 * Backs a list view with two parallel arrays. names sets the row count and each row's first line;
 * addresses gives the second line and the item value. Both arrays need the same length, because a
 * row past the end of addresses would throw.
 */
package com.syritia.threedgroundmonitoring;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per Bluetooth device: its name above its address.
 */
public class BluetoothListAdapter extends BaseAdapter {
	protected Context context;
	protected String[] names;
	protected String[] addresses;

	public BluetoothListAdapter(Context context, String[] names, String[] addresses) {
		this.context = context;
		this.names = names;
		this.addresses = addresses;
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		// A row's item is the device address, not its name.
		return addresses[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused and both of its lines are rewritten. Otherwise a new row is
		// inflated from the platform's two-line layout.
		if (row == null)
			row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		((TextView) row.findViewById(android.R.id.text1)).setText(names[position]);
		((TextView) row.findViewById(android.R.id.text2)).setText(addresses[position]);
		return row;
	}
}
