/*
 * Home screen: three buttons lead to the receipt check, the ticket check and the saved-ticket
 * list, and an options menu opens the about screen or finishes the activity. Both checks first ask
 * Utility.hasInternet. Without a connection, a dialog offers to open the system wireless settings
 * instead of starting the check. The ad library is initialised in a static block when the class
 * loads, before any Main instance lays out its ad view.
 */
package com.tallevia.et;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import net.youmi.android.AdListener;
import net.youmi.android.AdManager;
import net.youmi.android.AdView;

public class Main extends Activity {

	static {
		// Runs once when the class is loaded, so the ad settings are in place before onCreate
		// inflates the layout holding the ad view.
		AdManager.init("YOUR_APP_ID", "YOUR_APP_SECRET", 30, false, "1.0");
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("main", "create");

		setContentView(R.layout.main);

		Button checkreceipt = (Button)findViewById(R.id.checkreceipt);
		checkreceipt.setOnClickListener(receiptCheck);

		Button checkET = (Button)findViewById(R.id.checket);
		checkET.setOnClickListener(etCheck);

		Button displayRecord = (Button)findViewById(R.id.displayrecord);
		displayRecord.setOnClickListener(recorddisplay);
		
		// The listener only logs whether an ad arrived or the connection failed; nothing else
		// depends on it.
		AdView adv = (AdView)findViewById(R.id.ad);
		adv.setAdListener(new AdListener(){
			@Override
			public void onConnectFailed(){
				Log.v("main", "ConnectFailed");
			}
			
			@Override
			public void onReceiveAd(){
				Log.v("main", "ReceiveAd");
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
		Log.v("main", "start");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("main", "resume");
	}

	//动态菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The ids are 0 (Menu.FIRST minus one) and 1 (Menu.FIRST), and the order arguments 0 and 1
		// put About before Exit.
		menu.add(Menu.NONE, Menu.FIRST-1, 0, R.string.about);
		menu.add(Menu.NONE, Menu.FIRST, 1, R.string.exit);
		return true;
	}

	//动态菜单选择
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection 
		int item_id = item.getItemId();
		System.out.print(item_id);
		switch (item_id) {
		case Menu.FIRST-1:
			Log.v("main","about");
			Intent intent = new Intent();
			intent.setClass(Main.this, about.class);
			startActivity(intent);
			break;
		case Menu.FIRST:
			Log.v("main","exit");
			finish();
			break;
		default:
			Log.v("main","other");
			break;
		}
		return true;
	}

	/**
	 * Opens the saved list without a network check, since Display reads only the local database.
	 */
	private View.OnClickListener recorddisplay = new Button.OnClickListener(){  
		public void onClick(View v){   
			Intent intent = new Intent();
			intent.setClass(Main.this, Display.class);
			startActivity(intent);
		}  
	};

	private View.OnClickListener receiptCheck = new Button.OnClickListener(){  
		public void onClick(View v1){
			Log.v("main","check");
			boolean onNet = Utility.hasInternet(Main.this);
			// Without a connection the check screen is not started; the user either opens settings
			// or dismisses the dialog.
			if(!onNet){
				AlertDialog.Builder b = new AlertDialog.Builder(Main.this) 
				.setTitle("没有可用的网络") 
				.setMessage("是否对网络进行设置？"); 

				b.setPositiveButton("是", 
						new DialogInterface.OnClickListener(){ 
					public void onClick(DialogInterface dialog, int whichButton) { 
						// The action given to the constructor is replaced by the VIEW action set
						// below, and the explicit component picks the wireless settings screen.
						Intent mIntent = new Intent("/");

						ComponentName comp = new ComponentName("com.android.settings", 
						"com.android.settings.WirelessSettings"); 
						mIntent.setComponent(comp); 
						mIntent.setAction("android.intent.action.VIEW"); 
						// Request code 0 is never read, since this class does not override
						// onActivityResult.
						startActivityForResult(mIntent, 0);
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
				
			else{
				Intent intent = new Intent();
				intent.setClass(Main.this, checkReceipt.class);
				startActivity(intent);
			}
		}  
	};

	/**
	 * Same flow as receiptCheck, but a tap with a connection starts checkET.
	 */
	private View.OnClickListener etCheck = new Button.OnClickListener(){  
		public void onClick(View v1){
			Log.v("main","check");
			boolean onNet = Utility.hasInternet(Main.this);
			if(!onNet){
				AlertDialog.Builder b = new AlertDialog.Builder(Main.this) 
				.setTitle("没有可用的网络") 
				.setMessage("是否对网络进行设置？"); 

				b.setPositiveButton("是", 
						new DialogInterface.OnClickListener(){ 
					public void onClick(DialogInterface dialog, int whichButton) { 
						Intent mIntent = new Intent("/");

						ComponentName comp = new ComponentName("com.android.settings", 
						"com.android.settings.WirelessSettings"); 
						mIntent.setComponent(comp); 
						mIntent.setAction("android.intent.action.VIEW"); 
						startActivityForResult(mIntent, 0);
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
			
			else{
				Intent intent = new Intent();
				intent.setClass(Main.this, checkET.class);
				startActivity(intent);
			}
		}  
	};
}
