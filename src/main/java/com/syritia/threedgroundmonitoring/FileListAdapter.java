/*
 * Lists files from parallel arrays of names and attributes, with a translated delete button in
 * each row. A click deletes the file from Downloads/3DGroundMonitoring. It then ends the hosting
 * activity with RESULT_OK, returning the activity's own starting intent with a prefixed fileName
 * extra, so the caller tells a deletion from a choice by that prefix. The context must be the
 * Activity that shows the list, because the click handler casts it.
 */
package com.syritia.threedgroundmonitoring;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.syritia.TranslationFactory;

import java.io.File;

/**
 * One row per file of Downloads/3DGroundMonitoring: its name, its size and date, and a delete
 * button. Deleting a file ends the list with "DELETED::" + its name as the chosen file name.
 */
public class FileListAdapter extends BaseAdapter {
	protected Context context;
	protected String[] names;
	protected String[] attributes;
	protected TranslationFactory translationFactory;

	public FileListAdapter(Context context, String[] names, String[] attributes, TranslationFactory translationFactory) {
		this.context = context;
		this.names = names;
		this.attributes = attributes;
		this.translationFactory = translationFactory;
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(context).inflate(R.layout.file_list_item, parent, false);
		((TextView) row.findViewById(R.id.fileName)).setText(names[position]);
		((TextView) row.findViewById(R.id.fileAttributes)).setText(attributes[position]);
		Button btnDelete = (Button) row.findViewById(R.id.btnDelete);
		btnDelete.setText(translationFactory.translate("delete"));
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result of delete is not checked, so the result is sent even when the file
				// was not removed.
				new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "3DGroundMonitoring"), names[position]).delete();
				Activity activity = (Activity) context;
				// The activity's starting intent is reused as the result, so the extras it was
				// started with go back along with fileName.
				Intent intent = activity.getIntent();
				intent.putExtra("fileName", "DELETED::" + names[position]);
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
		});
		return row;
	}
}
