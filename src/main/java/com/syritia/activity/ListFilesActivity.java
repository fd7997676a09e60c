/*
 * Lists the files in a 3DGroundMonitoring folder under the public Downloads directory and returns
 * the chosen file's full path to the caller. onCreate sets the translation language from the
 * "lang" extra and creates the folder if needed. It then fills two parallel arrays with each
 * file's name and a size-and-date line and hands them to FileListAdapter. onListItemClick turns
 * the tapped item back into a path.
 */
package com.syritia.activity;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.syritia.TranslationFactory;
import com.syritia.threedgroundmonitoring.FileListAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class ListFilesActivity extends ListActivity {
	String[] fileNames=new String[0];
	String[] fileAttributes=new String[0];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String lang = getIntent().getStringExtra("lang");
		TranslationFactory tf=new TranslationFactory(this);
		tf.setCurrentLanguage(lang);

		File file_path=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"3DGroundMonitoring");
		// mkdirs runs only when the folder is missing; if that fails, a toast shows and no list
		// adapter is set.
		if(!file_path.exists() && !file_path.mkdirs()){
			Toast.makeText(this, tf.translate("bt_basefolder"), Toast.LENGTH_SHORT).show();
		}
		else {
			File filelist[]=file_path.listFiles();
			// listFiles returns null on an I/O error; in that case and for an empty folder,
			// setListAdapter still runs with the empty default arrays.
			if(filelist==null || filelist.length==0){
				Toast.makeText(this, tf.translate("bt_emptyfolder"), Toast.LENGTH_SHORT).show();
			}
			else{
				fileNames=new String[filelist.length];
				fileAttributes=new String[filelist.length];
				SimpleDateFormat sdf= new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				Date lastModDate;
				String formattedDateString;
				String bytes= tf.translate("bytes");
				String changedat= tf.translate("changedat");
				for(int i=0;i<fileNames.length;i=i+1){
					fileNames[i]= filelist[i].getName();
					lastModDate = new Date(filelist[i].lastModified());
					formattedDateString= sdf.format(lastModDate);
					// Every "%1" in the translated text is replaced by the date in dd/MM/yyyy
					// HH:mm:ss form.
					formattedDateString = changedat.replace("%1", formattedDateString);
					// A 2048-byte file gives "2048 ", then the translated bytes word, ", " and the
					// date text.
					fileAttributes[i] = filelist[i].length()+" "+bytes+", " +formattedDateString ;
				}
			}
			setListAdapter(new FileListAdapter(this, fileNames, fileAttributes, tf));
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// The cast needs the adapter's getItem to return the file name as a String.
		String selectedValue=(String)getListAdapter().getItem(position);
		Intent intent = getIntent();
		// This path repeats the folder built in onCreate, so the two must change together.
		intent.putExtra("fileName", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/3DGroundMonitoring/"+selectedValue);
		setResult(RESULT_OK, intent);
		finish();

	}

}
