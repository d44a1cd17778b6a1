/*
 * Shows one ticket's fields from the intent's extras and adds a tab per flight segment, each tab
 * running DisplayItinerary with the same extras plus the segment index. The options menu offers
 * delete when the extras say display_from is history, and save otherwise. Saving inserts the
 * ticket and its segments if its number is new, or asks before overwriting them through
 * updateRecord. Deleting removes the ticket and its segments and closes the screen. Each database
 * method opens its own writable connection and closes it before returning.
 */
package com.tallevia.et;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

public class Display2 extends TabActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("display","create");
		setContentView(R.layout.display2);

		Bundle bundle = getIntent().getExtras();

		TextView tmp;

		tmp = (TextView)findViewById(R.id.res_name);
		tmp.setText("姓名："+bundle.getString("name"));

		tmp = (TextView)findViewById(R.id.res_id);
		tmp.setText("证件："+bundle.getString("id"));

		tmp = (TextView)findViewById(R.id.res_tknb);
		tmp.setText("票号："+bundle.getString("tknb"));

		tmp = (TextView)findViewById(R.id.res_receipt);
		tmp.setText("行程单号："+bundle.getString("receipt"));

		tmp = (TextView)findViewById(R.id.res_price);
		tmp.setText("机票价格："+bundle.getString("price"));
		
		tmp = (TextView)findViewById(R.id.res_airline);
		tmp.setText("航空公司："+bundle.getString("airline"));

		tmp = (TextView)findViewById(R.id.res_tax);
		tmp.setText("税费："+bundle.getString("tax"));
		
		tmp = (TextView)findViewById(R.id.res_er);
		tmp.setText("使用限制："+bundle.getString("er"));
		
		tmp = (TextView)findViewById(R.id.res_total);
		tmp.setText("总价："+bundle.getString("total"));
		
		tmp = (TextView)findViewById(R.id.res_insure);
		tmp.setText("保险费："+bundle.getString("insure"));
		
		Resources res = getResources();
		TabHost tabHost = getTabHost();

		// Segments are numbered from 1 to sum, matching the suffixes on the segment keys; when sum
		// is 0 or absent, no tab is added.
		for(int it=1;it<=bundle.getInt("sum");it++){

			Intent intent = new Intent().setClass(this, DisplayItinerary.class);
			// The itinerary key tells DisplayItinerary which suffixed keys to read; for example, 2
			// selects flight2 through csta2.
			bundle.putInt("itinerary", it);

			intent.putExtras(bundle);

			TabHost.TabSpec spec = tabHost.newTabSpec("航段"+it)
			.setIndicator("航段"+it, res.getDrawable(R.drawable.icon))
			.setContent(intent);
			tabHost.addTab(spec);
		}

		tabHost.setCurrentTab(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Menu.FIRST is 1, so delete takes id 1 and save takes id 0; onOptionsItemSelected
		// switches on the same two ids.
		if(getIntent().getExtras().getString("display_from").equals("history"))
			menu.add(Menu.NONE, Menu.FIRST, 0, R.string.deleterecord);

		else
			menu.add(Menu.NONE, Menu.FIRST-1, 0, R.string.saverecord);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection 
		int item_id = item.getItemId();
		switch (item_id) {
		case Menu.FIRST-1:
			Log.v("display2","save");
			saveRecord();
			break;
			
		case Menu.FIRST:
			Log.v("display2","save");
			deleteRecord();
			break;
			
		default:
			Log.v("display2","other");
			break;
		}
		return true;
	}
	
	/**
	 * Overwrites the stored ticket and each of its segments with the values in the extras,
	 * matching segments by tknb and cnbr; segments that are not already stored are not added.
	 * Called only from the confirmation dialog in saveRecord.
	 */
	public boolean updateRecord(){
		SQLiteDatabase db = (new DatabaseHelper(getApplicationContext())).getWritableDatabase();
		if(db==null)
			return false;
		Bundle bundle = getIntent().getExtras();
		
		try{
			ContentValues cv = new ContentValues();
			String[] parms = {bundle.getString("tknb")};
			
			cv.put("name", bundle.getString("name"));
			cv.put("id", bundle.getString("id"));
			cv.put("receipt", bundle.getString("receipt"));
			cv.put("price", bundle.getString("price"));
			cv.put("airline", bundle.getString("airline"));
			cv.put("tax", bundle.getString("tax"));
			cv.put("er", bundle.getString("er"));
			cv.put("total", bundle.getString("total"));
			cv.put("insure", bundle.getString("insure"));
			db.update("tkt", cv, "tknb=?", parms);
			// Cleared so the ticket columns are not carried into the segment updates; within the
			// loop each pass overwrites the same six keys.
			cv.clear();
			
			for(int it=1;it<=bundle.getInt("sum");it++){
				cv.put("flight", bundle.getString("flight"+it));
				cv.put("orgcity", bundle.getString("orgcity"+it));
				cv.put("descity", bundle.getString("descity"+it));
				cv.put("datetime", bundle.getString("datetime"+it));
				cv.put("class", bundle.getString("class"+it));
				cv.put("csta", bundle.getString("csta"+it));
				// cnbr is passed as text, such as "1", and the INTEGER affinity of the column lets
				// SQLite compare it with the integer that saveRecord stored.
				String[] segmentParms = {bundle.getString("tknb"),""+it};
				db.update("itinerary", cv, "tknb=? and cnbr=?", segmentParms);
			}
		}
		catch(SQLiteException sqlex){
			Log.v("DB", sqlex.toString());
			Toast.makeText(this, "更新客票失败", Toast.LENGTH_SHORT).show();
			db.close();
		}
		db.close();
		return true;
	}
	
	/**
	 * Removes the ticket and all of its segment rows by ticket number, then finishes this
	 * activity. When reached from the list, Display's onResume then rebuilds the list without that
	 * ticket.
	 */
	public boolean deleteRecord(){
		SQLiteDatabase db = (new DatabaseHelper(getApplicationContext())).getWritableDatabase();
		if(db==null)
			return false;
		Bundle bundle = getIntent().getExtras();
		
		try{
			String[] parms = {bundle.getString("tknb")};
			db.delete("tkt", "tknb=?", parms);
			db.delete("itinerary", "tknb=?", parms);
		}
		catch(SQLiteException sqlex){
			Log.v("DB", sqlex.toString());
			Toast.makeText(this, "删除客票失败", Toast.LENGTH_SHORT).show();
			db.close();
		}
		db.close();
		finish();	
		return true;
	}
	
	public boolean saveRecord(){
		SQLiteDatabase db = (new DatabaseHelper(getApplicationContext())).getWritableDatabase();
		if(db==null)
			return false;

		Bundle bundle = getIntent().getExtras();
		try{
			ContentValues cv = new ContentValues();
			String[] cols = {"tknb"};
			String[] parms = {bundle.getString("tknb")};

			// Only whether the ticket number already exists is checked; that alone decides between
			// inserting and asking to update.
			Cursor result = db.query("tkt", cols, "tknb=?", parms, null, null, null);

			if(result.getCount()==0){
				Log.i("display2", "insert");
				cv.put("name", bundle.getString("name"));
				cv.put("id", bundle.getString("id"));
				cv.put("tknb", bundle.getString("tknb"));
				cv.put("receipt", bundle.getString("receipt"));
				cv.put("price", bundle.getString("price"));
				cv.put("airline", bundle.getString("airline"));
				cv.put("tax", bundle.getString("tax"));
				cv.put("er", bundle.getString("er"));
				cv.put("total", bundle.getString("total"));
				cv.put("insure", bundle.getString("insure"));
				db.insert("tkt", "tknb", cv);
				cv.clear();

				for(int it=1;it<=bundle.getInt("sum");it++){
					cv.put("flight", bundle.getString("flight"+it));
					cv.put("orgcity", bundle.getString("orgcity"+it));
					cv.put("descity", bundle.getString("descity"+it));
					cv.put("datetime", bundle.getString("datetime"+it));
					cv.put("class", bundle.getString("class"+it));
					cv.put("csta", bundle.getString("csta"+it));
					// Each segment row carries the ticket number and its index, giving the tknb
					// and cnbr pair that updateRecord and deleteRecord match on.
					cv.put("tknb", bundle.getString("tknb"));
					cv.put("cnbr", it);
					db.insert("itinerary", "tknb",cv);
				}
			}

			else{
				// The dialog is shown without waiting, so this method carries on and closes its
				// connection; updateRecord opens a new one when the user confirms.
				AlertDialog.Builder b = new   AlertDialog.Builder(this) 
				.setTitle("更新") 
				.setMessage("该客票已经存在，是否要更新客票记录？"); 

				b.setPositiveButton("是", 
						new DialogInterface.OnClickListener(){ 
					public void onClick(DialogInterface dialog, int whichButton) { 
						updateRecord();
					} 
				})
				.setNeutralButton("否", 
						new DialogInterface.OnClickListener(){ 
					public void onClick(DialogInterface dialog, int whichButton) { 
						dialog.cancel(); 
					} 
				})
				.show();
			}
			result.close();
		}
		catch(SQLiteException sqlex){
			Log.v("DB", sqlex.toString());
			Toast.makeText(this, "存储客票失败", Toast.LENGTH_SHORT).show();
			db.close();
		}
		db.close();
		return true;
	}
}
