/*
 * Shows device entries passed in by the launching intent and reports the user's choice back
 * through setResult. onCreate reads the DEVICE_NAMES, DEVICE_ATTRS and BTN_CAPTION extras, gives
 * both arrays to the list adapter and sets up two handlers. A row tap returns action "item click"
 * with that row's attribute as deviceId, the button returns "scan click", and either one finishes
 * the activity.
 */
package com.syritia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.syritia.threedgroundmonitoring.BluetoothListAdapter;
import com.syritia.threedgroundmonitoring.R;

public class ListBluetoothDevicesActivity extends Activity {
	String[] deviceNames=new String[0];
	String[] deviceAttrs=new String[0];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_activity);

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry these extras, because getExtras returns null when it has
		// none.
		deviceNames= extras.getStringArray("DEVICE_NAMES");
		deviceAttrs= extras.getStringArray("DEVICE_ATTRS");
		Button btnScan = (Button) findViewById(R.id.btnScan);
		btnScan.setText(extras.getString("BTN_CAPTION"));


		ListView lvDevices=(ListView)findViewById(R.id.lvDevices);
		lvDevices.setAdapter(new BluetoothListAdapter(this, deviceNames, deviceAttrs));

		lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

				// Tapping row 2 returns deviceAttrs[2], so both arrays must line up index by
				// index.
				String selectedValue=deviceAttrs[position];
				// The launching intent is reused as the result, so the caller gets its own extras
				// back as well.
				Intent intent = getIntent();
				intent.putExtra("action", "item click");
				intent.putExtra("deviceId",selectedValue);
				setResult(RESULT_OK, intent);
				finish();

			}
		});

		btnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				intent.putExtra("action", "scan click");
				setResult(RESULT_OK, intent);
				finish();

			}
		});

	}

}
