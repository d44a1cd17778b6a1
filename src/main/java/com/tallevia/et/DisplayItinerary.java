/*
 * Shows one flight segment inside a Display2 tab, choosing the segment by the itinerary number in
 * the extras and reading the keys suffixed with that number.
 */
package com.tallevia.et;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class DisplayItinerary extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("display","create");

		setContentView(R.layout.displayitinerary);

		Bundle bundle = getIntent().getExtras();
		
		// For itinerary 2, the fields read are flight2, orgcity2 and so on, as written by
		// Display's click handler and Display2's loop.
		int itinerary = bundle.getInt("itinerary");

		TextView tmp;

		tmp = (TextView)findViewById(R.id.res_flight);
		tmp.setText("航班："+bundle.getString("flight"+itinerary));

		tmp = (TextView)findViewById(R.id.res_orgcity);
		tmp.setText("出发城市："+bundle.getString("orgcity"+itinerary));

		tmp = (TextView)findViewById(R.id.res_descity);
		tmp.setText("到达城市："+bundle.getString("descity"+itinerary));
		
		tmp = (TextView)findViewById(R.id.res_datetime);
		tmp.setText("起飞时间："+bundle.getString("datetime"+itinerary));

		tmp = (TextView)findViewById(R.id.res_class);
		tmp.setText("舱位："+bundle.getString("class"+itinerary));
		
		tmp = (TextView)findViewById(R.id.res_csta);
		tmp.setText("状态："+bundle.getString("csta"+itinerary));
		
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
	}
}
