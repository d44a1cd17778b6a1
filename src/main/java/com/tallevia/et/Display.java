/*
 * Lists every saved ticket by number and passenger name. On a tap it reads that ticket and all its
 * segments from the database into a Bundle and opens the detail screen with it. The readable
 * database is opened in onCreate, used by the list refresh in onResume and by the click listener,
 * and closed in onDestroy. The list field backs both the adapter and the click handler, so a
 * tapped position maps straight to the row that was shown.
 */
package com.tallevia.et;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Display extends Activity {
	private ListView lv = null;
	private TextView tv = null;
	private SQLiteDatabase db = null;
	/**
	 * Refilled by getData on each resume; its indexes match ListView positions.
	 */
	private List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("display", "create");
		setContentView(R.layout.display);
		
		tv = (TextView)findViewById(R.id.record_msg);
		lv = (ListView)findViewById(R.id.recordlist);
		
		db = (new DatabaseHelper(getApplicationContext())).getReadableDatabase();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.v("test", "start");
	}

	@Override
	public void onResume() {
			super.onResume();
			Log.v("test", "resume");
			
			
			// When the database is null it is only reopened here, and the list is not filled until
			// a later resume.
			if(db==null)
				db = (new DatabaseHelper(getApplicationContext())).getReadableDatabase();
			
			else{
				// Shows the tknb and name values of each map in the two TextViews of the row
				// layout.
				SimpleAdapter adapter = new SimpleAdapter(
						this,
						getData(),
						R.layout.record_list_item,
						new String[]{"tknb","name"},
						new int[]{R.id.tknb,R.id.name}
						); 
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(listener);
				
			}
		}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		db.close();
	}
	
	AdapterView.OnItemClickListener listener = 
		new AdapterView.OnItemClickListener(){
      public void onItemClick(AdapterView<?> parent, View view, int position, 
            long id){

    	  String tknb = (String)list.get(position).get("tknb");
    	  Intent intent = new Intent();
    	  intent.setClass(Display.this, Display2.class);

    	  //通过Bundle来传递参数
    	  Bundle mBundle = new Bundle();

    	  mBundle.putString("display_from", "history");

    	  String[] parms = {tknb};
    	  // Columns are read by position in the order DatabaseHelper.onCreate declares them, so
    	  // index 0 is name and 9 is insure; tknb is the primary key, so at most one row comes
    	  // back.
    	  Cursor result = db.query("tkt", null, "tknb=?", parms, null, null, null);

    	  result.moveToFirst();

    	  mBundle.putString("name", result.getString(0));
    	  mBundle.putString("id", result.getString(1));
    	  mBundle.putString("tknb", result.getString(2));
    	  mBundle.putString("receipt", result.getString(3));
    	  mBundle.putString("price", result.getString(4));
    	  mBundle.putString("airline", result.getString(5));
    	  mBundle.putString("tax", result.getString(6));
    	  mBundle.putString("er", result.getString(7));
    	  mBundle.putString("total", result.getString(8));
    	  mBundle.putString("insure", result.getString(9));
    	  
    	  result.close();
    	  result = db.query("itinerary", null, "tknb=?", parms, null, null, null);
    	  // sum tells Display2 how many tabs to build. Each segment's fields are stored under keys
    	  // suffixed with its cnbr, for example flight1 and orgcity1 for segment 1, and Display2
    	  // and DisplayItinerary read them back by counting from 1 to sum.
    	  mBundle.putInt("sum",result.getCount());
    	  Log.v("cnbr", ""+result.getCount());
    	  result.moveToFirst();
    	  while(!result.isAfterLast()){
    		  int cnbr = result.getInt(1);
    		  Log.v("cnbr", ""+cnbr);
    		  mBundle.putString("flight"+cnbr, result.getString(2));
    		  mBundle.putString("orgcity"+cnbr, result.getString(3));
    		  mBundle.putString("descity"+cnbr, result.getString(4));
    		  mBundle.putString("datetime"+cnbr, result.getString(5));
    		  mBundle.putString("class"+cnbr, result.getString(6));
    		  mBundle.putString("csta"+cnbr, result.getString(7));
    		  result.moveToNext();
    	  }
    	  
    	  result.close();

    	  //将Bundle传递给Intent
    	  intent.putExtras(mBundle);

    	  startActivity(intent);
      }
    };
	
	private List<Map<String,Object>> getData(){

		list.clear();

		String[] columns = {"tknb","name"};
		// No selection or order is given, so every ticket comes back in whatever order SQLite
		// yields.
		Cursor result = db.query("tkt", columns, null, null, null, null, null);
		if(result.getCount()==0)
			tv.setText("没有发现客票记录");
		else{
			result.moveToFirst();
			while(!result.isAfterLast()){
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("tknb", result.getString(0));
				// Two leading spaces are added to the name for display only; tknb stays unchanged
				// for the lookup on tap.
				map.put("name", "  "+result.getString(1));
				list.add(map);
				result.moveToNext();
			}
		}
		result.close();
        return list;
    }
	
}
