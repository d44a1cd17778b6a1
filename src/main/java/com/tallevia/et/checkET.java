/*
 * Activity that checks an electronic air ticket against a remote web service. On resume it
 * downloads a captcha image and keeps the session cookies from that response. The check button
 * first validates the 13-digit ticket number and the 4-character code, then confirms there is a
 * network, then posts the form with those cookies. The HTML reply is either an error page, which
 * shows an error and fetches a fresh captcha, or a result page scraped by regexes into a Bundle
 * for Display2. getCode must run before doCheck, because doCheck reuses the cookies that getCode
 * captured.
 */
package com.tallevia.et;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class checkET extends Activity {
	/**
	 * Cookie name=value pairs captured by getCode and sent back by doCheck; they stay null until a
	 * response sets them.
	 */
	private String sessionID = null;
	private String AlteonP = null;
	
	private static final String url_getCode = "http://www.tallevia.com/TalleviaET/servlet/certify.CallYan";
	private static final String url_doCheck = "http://www.tallevia.com/TalleviaET/validateET.do";
	/**
	 * True while a captcha from this session is showing, so onResume does not replace it, for
	 * example after returning from the settings screen.
	 */
	private boolean isnewcode = false;
	
	private View.OnClickListener doCheck = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				EditText etNo = (EditText)findViewById(R.id.etNo);
				// The length is checked on trimmed text, but the all-digits match runs on the raw
				// text, so surrounding spaces still fail the check.
				if (etNo.getText().toString().trim().length() == 13 && etNo.getText().toString().matches("^\\d+$")){
					EditText rand = (EditText)findViewById(R.id.rand);
					if (rand.getText().toString().length() != 4)
						Toast.makeText(checkET.this, "请输入正确的4位验证码（图片中）", Toast.LENGTH_SHORT).show();
					else
					{
						// With no network, offers a dialog that either opens the wireless settings
						// or just closes.
						if (!Utility.hasInternet(checkET.this)){
							AlertDialog.Builder b = new AlertDialog.Builder(checkET.this).setTitle("没有可用的网络").setMessage("是否对网络进行设置？");  
							b.setPositiveButton("是", new DialogInterface.OnClickListener() {  
								public void onClick(DialogInterface dialog, int whichButton) {   
									// Targets the system settings screen explicitly by component;
									// the request code 0 is not handled anywhere in this class.
									Intent mIntent = new Intent( "/" ); 
									  ComponentName comp = new ComponentName( "com.android.settings" , "com.android.settings.WirelessSettings" ); 
									  mIntent.setComponent( comp ); 
									  mIntent.setAction( "android.intent.action.VIEW" ); 
									  startActivityForResult( mIntent, 0); 
								}
					        });
					        	b.setNeutralButton("否", new DialogInterface.OnClickListener() {
					        		public void onClick(DialogInterface dialog, int whichButton) {
					        			dialog.cancel();
					        		}
					        	}).show();
						}
						else{
							// Cleared before checking so that, if doCheck throws before a new
							// captcha loads, the next onResume fetches one.
							isnewcode = false;
							doCheck();
						}
					}
				}
				else
					Toast.makeText(checkET.this, "请输入正确的13位票号", Toast.LENGTH_SHORT).show();
			}
			catch(Exception e){
				// IOExceptions from doCheck's connect and write steps reach here, because they
				// happen outside doCheck's own try block.
				e.printStackTrace();
				TextView result = (TextView)findViewById(R.id.res_error);
				result.setText("错误");
				result.setVisibility(View.VISIBLE);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("checkET", "create");
		this.setContentView(R.layout.checket);
		Button check = (Button)this.findViewById(R.id.check);
		check.setOnClickListener(doCheck);
		
		// Reads the device ID; on a device whose ID ends with the given digits, sample ticket data
		// is prefilled.
		TelephonyManager tm = (TelephonyManager)this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		Log.v("checkET", String.valueOf(imei));
		// prefill test data on a known device
		if (imei != null && imei.endsWith("123456789012345"))
		{
			((EditText)this.findViewById(R.id.etNo)).setText("7810000000000");
			((EditText)this.findViewById(R.id.passengerName)).setText("张三");
		}
		((TextView)this.findViewById(R.id.res_error)).setVisibility(View.GONE);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		Log.v("test","start");
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Log.v("test","resume");
		try {
			// Failures here are only logged, so the captcha view keeps whatever it showed before.
			if (!isnewcode)
			getCode();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the captcha image over a fresh connection, records the session cookies from its
	 * Set-Cookie headers, and shows the image.
	 */
	public void getCode() throws IOException {
		URL getCodeUrl = new URL(url_getCode);
		HttpURLConnection connection = (HttpURLConnection)getCodeUrl.openConnection();
		
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("GET");
		connection.setInstanceFollowRedirects(false);
		
		connection.connect();
		
		DataOutputStream out = new DataOutputStream(connection.getOutputStream());
		out.flush();
		out.close();
		
		if (connection != null){
			String str;
			String responseHeadKey;
			int i = 1;
			// Scans the headers by index until getHeaderFieldKey returns null; header names are
			// compared case-insensitively.
			while ((responseHeadKey = connection.getHeaderFieldKey(i)) != null){
				if (responseHeadKey.equalsIgnoreCase("set-cookie")){
					str = connection.getHeaderField(i);
					if (str.indexOf("JSESSIONID") != -1)
						sessionID = str.substring(0, str.indexOf(";"));
					if (str.indexOf("AlteonP") != -1)
						AlteonP = str.substring(0, str.indexOf(";"));
				}
				i++;
			}

		}
		
		InputStream inputstream = connection.getInputStream();
		ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
		
		byte[] buffer = new byte[1024];
		
		int len;
		
		// Reads the whole body into memory in 1024-byte chunks before decoding it.
		while ((len = inputstream.read(buffer)) != -1){
			outputstream.write(buffer,0,len);
		}
		outputstream.close();
		inputstream.close();
		
		byte[] data = outputstream.toByteArray();
		// decodeByteArray returns null for data it cannot decode, which leaves the ImageView
		// empty.
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
		ImageView imageview = (ImageView)this.findViewById(R.id.imageview);
		imageview.setImageBitmap(bm);
		
		isnewcode = true;
		
		connection.disconnect();
	}
	
	/**
	 * Posts the ticket number, passenger name and captcha with the stored cookies, then either
	 * reports an error or scrapes the result page and opens Display2.
	 */
	public void doCheck() throws IOException {
		
		URL doCheckUrl = new URL(url_doCheck);
		HttpURLConnection connection = (HttpURLConnection)doCheckUrl.openConnection();
		
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(false);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Both cookies are joined into one header; if getCode never captured them, the literal
		// text null is sent.
		connection.setRequestProperty("cookie", sessionID + ";" + AlteonP);
		connection.setRequestProperty("referer", "http://www.tallevia.com/tallevia/static/home/center-pane.html");
		
		connection.connect();
		
		DataOutputStream out = new DataOutputStream(connection.getOutputStream());
		EditText etNo = (EditText)findViewById(R.id.etNo);
		EditText passengerName = (EditText)findViewById(R.id.passengerName);
		EditText rand = (EditText)findViewById(R.id.rand);
		
		// Keys and values are URL-encoded as GBK, giving e.g.
		// etNo=7810000000000&passengerName=…&rand=ab12. The output is pure ASCII, so writeBytes,
		// which keeps only the low byte of each char, loses nothing.
		String content = URLEncoder.encode("etNo", "GBK") + "=" + URLEncoder.encode(etNo.getText().toString(), "GBK");
		content += "&" + URLEncoder.encode("passengerName","GBK") + "=" + URLEncoder.encode(passengerName.getText().toString(), "GBK");
		content += "&" + URLEncoder.encode("rand", "GBK") + "=" + URLEncoder.encode(rand.getText().toString(),"GBK");
		
		out.writeBytes(content);
		
		out.flush();
		out.close();
		
		// Failures while reading or parsing show the error label but do not fetch a new captcha.
		try{
			InputStream inputstream = connection.getInputStream();
			ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
			
			byte[] buffer = new byte[1024];
			
			int len;
			
			while ((len = inputstream.read(buffer)) != -1){
				outputstream.write(buffer,0,len);
			}
			outputstream.close();
			inputstream.close();
			
			String ch_str = new String(outputstream.toByteArray(), "GBK");
			
			Intent intent = new Intent();
			intent.setClass(this, Display2.class);
			Bundle mBundle = new Bundle();
			
			// check if find "top007"
			Pattern p;
			Matcher m;
			// The presence of this banner image marks the error page; a new captcha is loaded so
			// the user can retry.
			p = Pattern.compile("<td><img src=\"/TalleviaET/images/newvalidate/top007.gif\" width=\"640\" height=\"23\" /></td>");
			m = p.matcher(ch_str);
			if (m.find()){
				TextView result = (TextView)this.findViewById(R.id.res_error);
				result.setText("错误");
				result.setVisibility(View.VISIBLE);
				getCode();
			}
			else{
				Log.v("test","success");
				// Fields are extracted in a fixed order. After each match the text is cut just
				// after the captured group, so the next pattern searches only later text. A
				// pattern that does not match leaves its key absent and the text unchanged.
				p = Pattern.compile("<td width=\"191\" align=\"left\" class=\"font14_line18\">(.+?)</td>",Pattern.DOTALL);
				m = p.matcher(ch_str);
				if (m.find()) {
					Log.v("test","find name");
					mBundle.putString("name",m.group(1).trim());
					ch_str = ch_str.substring(m.end(1));
				}
				p = Pattern.compile("<td width=\"193\" align=\"left\" class=\"font14_line18\">(.+?)&nbsp;</td>",Pattern.DOTALL);
				m = p.matcher(ch_str);
				if (m.find()){
					Log.v("test","find id");
					mBundle.putString("id",m.group(1).trim());
					ch_str = ch_str.substring(m.end(1));
				}
				p = Pattern.compile("<td align=\"left\" class=\"font14_line18\">(.+?)&nbsp;(.+?)</td>",Pattern.DOTALL);
				m = p.matcher(ch_str);
				if (m.find()){
					Log.v("test","find tknb");
					mBundle.putString("tknb",m.group(1).trim());
					ch_str = ch_str.substring(m.end(1));
				}
				p = Pattern.compile("<span class=\"STYLE9\">(.+?)</span> </td>",Pattern.DOTALL);
				m = p.matcher(ch_str);
				if (m.find()){
					Log.v("test","find receipt");
					mBundle.putString("receipt",m.group(1).trim());
					ch_str = ch_str.substring(m.end(1));
				}
				p = Pattern.compile("<td align=\"left\"><span class=\"font14_line18\">(.+?)&nbsp;</span></td>",Pattern.DOTALL);
				m = p.matcher(ch_str);
				if (m.find()){
					Log.v("test","find price");
					mBundle.putString("price",m.group(1).trim());
					ch_str = ch_str.substring(m.end(1));
				}
				// This pattern also matches the cell used for tknb, so it relies on the earlier
				// cut to reach the next such cell.
				p = Pattern.compile("<td align=\"left\" class=\"font14_line18\">(.+?)&nbsp;",Pattern.DOTALL);
				m = p.matcher(ch_str);
				if (m.find()){
					Log.v("test","find airline");
					mBundle.putString("airline",m.group(1).trim());
					ch_str = ch_str.substring(m.end(1));
				}
				p = Pattern.compile("<td align=\"left\"><span class=\"font14_line18\">(.+?)</span></td>",Pattern.DOTALL);
				m = p.matcher(ch_str);
				if (m.find()){
					Log.v("test","find tax");
					mBundle.putString("tax",m.group(1).trim());
					ch_str = ch_str.substring(m.end(1));
				}
				// This is the same pattern as for price; after the cut it picks up the next
				// matching cell.
				p = Pattern.compile("<td align=\"left\"><span class=\"font14_line18\">(.+?)&nbsp;</span></td>",Pattern.DOTALL);
				m = p.matcher(ch_str);
				if (m.find()){
					Log.v("test","find er");
					mBundle.putString("er", m.group(1).trim());
					ch_str = ch_str.substring(m.end(1));
				}
				p = Pattern.compile("<td align=\"left\" class=\"font14_line18\">(.+?)</td>\t\t",Pattern.DOTALL);
				m = p.matcher(ch_str);
				if (m.find()){
					Log.v("test","find total");
					mBundle.putString("total",m.group(1).trim());
					ch_str = ch_str.substring(m.end(1));
				}
				p = Pattern.compile("<td align=\"left\"><span class=\"STYLE15\">(.+?)</span></td>",Pattern.DOTALL);
				m = p.matcher(ch_str);
				if (m.find()){
					Log.v("test","find insure");
					mBundle.putString("insure",m.group(1).trim());
					ch_str = ch_str.substring(m.end(1));
				}
				
				// Each itinerary segment starts with a flight cell and adds keys with a numbered
				// suffix, such as flight1 and orgcity1. The loop stops at the first position with
				// no further flight cell, while the other cells in a segment are optional.
				int itinerary = 1;
				
				while (true){
					p = Pattern.compile("<td height=\"23\" align=\"center\">(.+?)<br>(.+?)</td>",Pattern.DOTALL);
					m = p.matcher(ch_str);
					if (m.find()){
						Log.v("test","find flight");
						mBundle.putString("flight" + itinerary, m.group(1).trim() + " " + m.group(2).trim());
						ch_str = ch_str.substring(m.end(1));
					}
					else
						break;
					
					p = Pattern.compile("<td align=\"center\">(.+?)<br>(.+?)</td>",Pattern.DOTALL);
					m = p.matcher(ch_str);
					if (m.find()){
						Log.v("test","find airport");
						mBundle.putString("orgcity" + itinerary, m.group(1).trim());
						mBundle.putString("descity" + itinerary, m.group(2).trim());
						ch_str = ch_str.substring(m.end(1));
					}
					
					// The datetime and class cells share one pattern, so the first match is taken
					// as datetime and the next as class.
					p = Pattern.compile("<td align=\"center\">(.+?)</td>",Pattern.DOTALL);
					m = p.matcher(ch_str);
					if (m.find()){
						Log.v("test","find datetime");
						mBundle.putString("datetime" + itinerary, m.group(1).trim());
						ch_str = ch_str.substring(m.end(1));
					}
					
					p = Pattern.compile("<td align=\"center\">(.+?)</td>",Pattern.DOTALL);
					m = p.matcher(ch_str);
					if (m.find()){
						Log.v("test","find class");
						mBundle.putString("class" + itinerary, m.group(1).trim());
						ch_str = ch_str.substring(m.end(1));
					}
					
					p = Pattern.compile("<td align=\"center\" width=\"138\">(.+?)</td>",Pattern.DOTALL);
					m = p.matcher(ch_str);
					if (m.find()){
						Log.v("test","find csta");
						mBundle.putString("csta" + itinerary, m.group(1).trim());
						ch_str = ch_str.substring(m.end(1));
					}
					
					itinerary++;
				}
				
				// itinerary is one past the last segment, so two flight cells end the loop at 3
				// and store a sum of 2.
				mBundle.putInt("sum",itinerary-1);
				
				// Tags the bundle with this activity's name under display_from.
				mBundle.putString("display_from", "checkET");
				intent.putExtras(mBundle);
				startActivity(intent);
				// Finishing removes this screen, so Back from Display2 does not return to an
				// already-used captcha.
				finish();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			TextView result = (TextView)this.findViewById(R.id.res_error);
			result.setText("错误");
			result.setVisibility(View.VISIBLE);
		}
		
		// Runs after both the success and the error path, but not when an exception escapes before
		// the try block.
		connection.disconnect();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		
		// Item id 0 is the one onOptionsItemSelected handles, by opening helpET.
		menu.add(Menu.NONE, 0, 0, R.string.help);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item){
		final int item_id = item.getItemId();
		
		switch (item_id){
		case 0:
			Intent intent = new Intent();
			intent.setClass(this,helpET.class);
			startActivity(intent);
		break;
		default:
			// Any other item id is only logged, and the method still returns true.
			Log.v("main","other");
		}
		return true;
	}
}
