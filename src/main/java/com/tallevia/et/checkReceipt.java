/*
 * Shows a code image fetched from a remote server and takes three inputs from the user: a 13-digit
 * ticket number, a 10-digit printed serial and the 4-character code from the image. It posts them
 * as a GBK-encoded form. getCode runs on resume until an image has been loaded, and it saves two
 * session cookies that doCheck must send back with the form. doCheck pulls fields out of the HTML
 * reply with a fixed, ordered series of regular expressions, puts them in a Bundle and starts
 * Display2, or else shows an error and reloads the image. The isnewcode flag links the two steps.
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

public class checkReceipt extends Activity {
	private static final String url_getCode = "http://www.tallevia.com/TalleviaET/servlet/certify.CallYanInvoice";
	private static final String url_doCheck = "http://www.tallevia.com/TalleviaET/validateInvoice.do";
	/**
	 * These are cookie "name=value" pairs that getCode captures from the image response and
	 * doCheck sends back. Each newly fetched image overwrites them.
	 */
	private String sessionID;
	private String AlteonP;
	/**
	 * Set once an image has been shown. onResume fetches a new image only while this is false, so
	 * coming back from help or settings keeps the same image. The click listener clears it before
	 * each submission.
	 */
	private boolean isnewcode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("checkReceipt", "create");
		setContentView(R.layout.checkreceipt);

		// The listener passed here is the field named doCheck, not the method with the same name.
		// That listener validates the input and then calls the method.
		Button check = (Button) findViewById(R.id.check);
		check.setOnClickListener(doCheck);
		
		TelephonyManager tm = (TelephonyManager) this
				.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId may return null, which is why the prefill test checks for null first.
		String imei = tm.getDeviceId();
		Log.v("checkET", String.valueOf(imei));
		// Prefill sample input on a known test device
		if(imei != null && imei.endsWith("123456789012345")){
			((EditText)findViewById(R.id.etNo)).setText("1234567890123");
			((EditText)findViewById(R.id.receipt)).setText("1234567890");
		}
		
		((TextView) findViewById(R.id.res_error)).setVisibility(View.GONE);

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
		try {
			// Any failure while fetching the image is only logged, which leaves the image view as
			// it was.
			if (!isnewcode)
				getCode();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches a fresh code image. It connects without following redirects and walks every response
	 * header looking for Set-Cookie values. From the JSESSIONID and AlteonP cookies it keeps the
	 * part before the first ';'. It then decodes the whole body as a bitmap into the image view
	 * and sets isnewcode. It must run before doCheck so that the cookies exist.
	 */
	public void getCode() throws IOException {
		URL getCodeUrl = new URL(url_getCode);
		HttpURLConnection connection = (HttpURLConnection) getCodeUrl
				.openConnection();
		// Have connection return fields
		connection.setDoOutput(true);
		connection.setDoInput(true);
		// Specify request method
		connection.setRequestMethod("GET");
		// Prevent HttpURLConnection from automatically following redirects
		connection.setInstanceFollowRedirects(false);
		connection.connect();
		DataOutputStream out = new DataOutputStream(
				connection.getOutputStream());
		out.flush();
		out.close();
		String headerName = null;
		if (connection != null) {
			for (int i = 1; (headerName = connection.getHeaderFieldKey(i)) != null; i++) { // 如果header的key为空，则已经读完返回的header。注意:
																							// header对应的key第一个可能为空
				if (headerName.equalsIgnoreCase("set-cookie")) { // 保存会话cookie
					String str = connection.getHeaderField(i);
					// For example, "JSESSIONID=abc123; Path=/x" is stored as "JSESSIONID=abc123".
					if (str.indexOf("JSESSIONID") != -1)
						sessionID = str.substring(0, str.indexOf(";"));
					if (str.indexOf("AlteonP") != -1)
						AlteonP = str.substring(0, str.indexOf(";"));
				}

			}
		}

		InputStream inputstream = connection.getInputStream();
		ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		// The body is read in 1024-byte chunks until read returns -1, so an image of any size is
		// collected whole before decoding.
		while ((len = inputstream.read(buffer)) != -1) {
			outputstream.write(buffer, 0, len);
		}
		outputstream.close();
		inputstream.close();
		// 从outputstream获取数据
		byte[] data = outputstream.toByteArray();
		// decodeByteArray returns null when the bytes are not a decodable image, and
		// setImageBitmap(null) then leaves the view empty.
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
		ImageView imageview = (ImageView) findViewById(R.id.imageview);
		imageview.setImageBitmap(bm);
		isnewcode = true;
		connection.disconnect();
	}

	/**
	 * Sends the three input fields as a url-encoded POST, together with the saved cookies and a
	 * fixed referer. It reads the reply as GBK text and either parses it into a Bundle for
	 * Display2 or shows an error. It is called only from the click listener, after validation and
	 * the connectivity check.
	 */
	public void doCheck() throws IOException {
		URL doCheckUrl = new URL(url_doCheck);
		HttpURLConnection connection = (HttpURLConnection) doCheckUrl
				.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(false);
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		// The Cookie header joins the two saved pairs with ';', for example
		// "JSESSIONID=abc;AlteonP=xyz".
		connection.setRequestProperty("cookie", sessionID + ";"
				+ AlteonP);
		connection
				.setRequestProperty("referer",
						"http://www.tallevia.com/tallevia/static/home/center-pane.html");
		connection.connect();

		DataOutputStream out = new DataOutputStream(
				connection.getOutputStream());
		EditText etNo = (EditText) findViewById(R.id.etNo);
		EditText receipt = (EditText) findViewById(R.id.receipt);
		EditText rand = (EditText) findViewById(R.id.rand);
		// For example, ticket 1234567890123, serial 1234567890 and code ab12 produce
		// "etNo=1234567890123&invoiceNo=1234567890&rand_invoice=ab12". writeBytes keeps only the
		// low byte of each char, and URL encoding leaves only ASCII characters, so nothing is
		// lost.
		String content = URLEncoder.encode("etNo", "GBK") + "="
				+ URLEncoder.encode(etNo.getText().toString(), "GBK");
		content += "&" + URLEncoder.encode("invoiceNo", "GBK") + "="
				+ URLEncoder.encode(receipt.getText().toString(), "GBK");
		content += "&" + URLEncoder.encode("rand_invoice", "GBK") + "="
				+ URLEncoder.encode(rand.getText().toString(), "GBK");
		out.writeBytes(content);
		out.flush();
		out.close();

		try {
			InputStream inputstream = connection.getInputStream();
			ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inputstream.read(buffer)) != -1) {
				outputstream.write(buffer, 0, len);
			}
			outputstream.close();
			inputstream.close();
			// 从outputstream获取数据
			String ch_str = new String(outputstream.toByteArray(), "GBK");
			Intent intent = new Intent();
			intent.setClass(this, Display2.class);
			Bundle mBundle = new Bundle();
			int itinerary = 1;
			Pattern pattern;
			Matcher matcher;
			// This block runs at most once and every exit is a break. That lets the failure branch
			// skip all of the parsing below.
			do {
				// This image only appears on the failed-validation page
				pattern = Pattern
						.compile("<td><img src=\"/TalleviaET/images/newvalidate/top007.gif\" width=\"640\" height=\"23\" /></td>");
				matcher = pattern.matcher(ch_str);
				// On failure the error text is shown, and getCode loads a new image and new
				// cookies for the next attempt.
				if (matcher.find()) {
					TextView result = (TextView) findViewById(R.id.res_error);
					result.setText("错误");
					result.setVisibility(View.VISIBLE);
					getCode();
					break;
				} else
					Log.v("test", "success");
				// Each field pattern is searched in turn. After a hit, ch_str is cut just after
				// captured group 1, so later patterns only see text that follows. The order
				// therefore matters. A pattern that finds nothing simply leaves its key out of the
				// bundle.
				pattern = Pattern
						.compile(
								"<td width=\"191\" align=\"left\" class=\"font14_line18\">(.+?)</td>",
								Pattern.DOTALL);
				matcher = pattern.matcher(ch_str);
				if (matcher.find()) {
					Log.v("test", "find name");
					mBundle.putString("name", matcher.group(1).trim());
					// Cutting at end(1) rather than end() keeps the rest of the matched cell in
					// ch_str.
					ch_str = ch_str.substring(matcher.end(1));
				}
				pattern = Pattern
						.compile(
								"<td width=\"193\" align=\"left\" class=\"font14_line18\">(.+?)&nbsp;</td>",
								Pattern.DOTALL);
				matcher = pattern.matcher(ch_str);
				if (matcher.find()) {
					Log.v("test", "find id");
					mBundle.putString("id", matcher.group(1).trim());
					ch_str = ch_str.substring(matcher.end(1));
				}
				pattern = Pattern
						.compile(
								"<td align=\"left\" class=\"font14_line18\">(.+?)&nbsp;(.+?)</td>",
								Pattern.DOTALL);
				matcher = pattern.matcher(ch_str);
				if (matcher.find()) {
					Log.v("test", "find tknb");
					mBundle.putString("tknb", matcher.group(1).trim());
					ch_str = ch_str.substring(matcher.end(1));
				}
				// This pattern is identical to the tknb one. It finds the next such cell only
				// because the tknb hit was cut away.
				pattern = Pattern
						.compile(
								"<td align=\"left\" class=\"font14_line18\">(.+?)&nbsp;(.+?)</td>",
								Pattern.DOTALL);
				matcher = pattern.matcher(ch_str);
				if (matcher.find()) {
					Log.v("test", "find receipt");
					mBundle.putString("receipt", matcher.group(1).trim());
					ch_str = ch_str.substring(matcher.end(1));
				}
				pattern = Pattern
						.compile(
								"<td align=\"left\"><span class=\"font14_line18\">(.+?)&nbsp;</span></td>",
								Pattern.DOTALL);
				matcher = pattern.matcher(ch_str);
				if (matcher.find()) {
					Log.v("test", "find price");
					mBundle.putString("price", matcher.group(1).trim());
					ch_str = ch_str.substring(matcher.end(1));
				}
				// This pattern has no closing tag, so it matches the start of the next
				// left-aligned font14_line18 cell that contains &nbsp;.
				pattern = Pattern
						.compile(
								"<td align=\"left\" class=\"font14_line18\">(.+?)&nbsp;",
								Pattern.DOTALL);
				matcher = pattern.matcher(ch_str);
				if (matcher.find()) {
					Log.v("test", "find airline");
					mBundle.putString("airline", matcher.group(1).trim());
					ch_str = ch_str.substring(matcher.end(1));
				}
				pattern = Pattern
						.compile(
								"<td align=\"left\"><span class=\"font14_line18\">(.+?)</span></td>",
								Pattern.DOTALL);
				matcher = pattern.matcher(ch_str);
				if (matcher.find()) {
					Log.v("test", "find tax");
					mBundle.putString("tax", matcher.group(1).trim());
					ch_str = ch_str.substring(matcher.end(1));
				}
				// This pattern is the same as the price pattern, so it relies on the earlier cuts
				// to reach the following cell.
				pattern = Pattern
						.compile(
								"<td align=\"left\"><span class=\"font14_line18\">(.+?)&nbsp;</span></td>",
								Pattern.DOTALL);
				matcher = pattern.matcher(ch_str);
				if (matcher.find()) {
					Log.v("test", "find er");
					mBundle.putString("er", matcher.group(1).trim());
					ch_str = ch_str.substring(matcher.end(1));
				}
				// The pattern requires two tab characters after the closing tag, so any change to
				// that whitespace in the page stops the match.
				pattern = Pattern
						.compile(
								"<td align=\"left\" class=\"font14_line18\">(.+?)</td>\t\t",
								Pattern.DOTALL);
				matcher = pattern.matcher(ch_str);
				if (matcher.find()) {
					Log.v("test", "find total");
					mBundle.putString("total", matcher.group(1).trim());
					ch_str = ch_str.substring(matcher.end(1));
				}
				pattern = Pattern
						.compile(
								"<td align=\"left\"><span class=\"STYLE15\">(.+?)</span></td>",
								Pattern.DOTALL);
				matcher = pattern.matcher(ch_str);
				if (matcher.find()) {
					Log.v("test", "find insure");
					mBundle.putString("insure", matcher.group(1).trim());
					ch_str = ch_str.substring(matcher.end(1));
				}

				// Each pass needs a flight cell whose two values are split by <br>, and the loop
				// stops when none is left. The other cells of the row are optional and are stored
				// under keys suffixed with the itinerary number, starting at 1: flight1, orgcity1,
				// datetime1 and so on.
				while (true) {
					pattern = Pattern
							.compile(
									"<td height=\"23\" align=\"center\">(.+?)<br>(.+?)</td>",
									Pattern.DOTALL);
					matcher = pattern.matcher(ch_str);
					if (matcher.find()) {
						Log.v("test", "find flight");
						mBundle.putString("flight" + itinerary, matcher.group(1)
								.trim()
								+ " " + matcher.group(2).trim());
						ch_str = ch_str.substring(matcher.end(1));
					} else
						break;
					pattern = Pattern.compile(
							"<td align=\"center\">(.+?)<br>(.+?)</td>",
							Pattern.DOTALL);
					matcher = pattern.matcher(ch_str);
					if (matcher.find()) {
						Log.v("test", "find airport");
						mBundle.putString("orgcity" + itinerary, matcher
								.group(1).trim());
						mBundle.putString("descity" + itinerary, matcher
								.group(2).trim());
						ch_str = ch_str.substring(matcher.end(1));
					}
					// The same pattern is used twice. The first hit is the date and time, and the
					// second, after the cut, is the class.
					pattern = Pattern.compile(
							"<td align=\"center\">(.+?)</td>", Pattern.DOTALL);
					matcher = pattern.matcher(ch_str);
					if (matcher.find()) {
						Log.v("test", "find datetime");
						mBundle.putString("datetime" + itinerary, matcher
								.group(1).trim());
						ch_str = ch_str.substring(matcher.end(1));
					}
					pattern = Pattern.compile(
							"<td align=\"center\">(.+?)</td>", Pattern.DOTALL);
					matcher = pattern.matcher(ch_str);
					if (matcher.find()) {
						Log.v("test", "find class");
						mBundle.putString("class" + itinerary, matcher.group(1)
								.trim());
						ch_str = ch_str.substring(matcher.end(1));
					}
					pattern = Pattern.compile(
							"<td align=\"center\" width=\"138\">(.+?)</td>",
							Pattern.DOTALL);
					matcher = pattern.matcher(ch_str);
					if (matcher.find()) {
						Log.v("test", "find csta");
						mBundle
								.putString("csta" + itinerary, matcher.group(1)
										.trim());
						ch_str = ch_str.substring(matcher.end(1));
					}
					itinerary++;
				}
				// itinerary ends one past the last stored row, so sum is the row count. Two
				// flights leave itinerary at 3 and give a sum of 2, while no flight gives 0.
				mBundle.putInt("sum", itinerary - 1);
				mBundle.putString("display_from", "checkReceipt");
				intent.putExtras(mBundle);
				startActivity(intent);
				// finish removes this screen, so going back from Display2 does not return to an
				// already submitted code.
				super.finish();
				break;
			} while (true);
		}catch(Exception e){
			e.printStackTrace();
			TextView result = (TextView) findViewById(R.id.res_error);
			result.setText("error");
			result.setVisibility(View.VISIBLE);
		}
		// The connection is released after both the success path and a caught failure.
		connection.disconnect();
	}

	/**
	 * Validates the input before any network call. The ticket number must be exactly 13 digits,
	 * the serial exactly 10 digits and the code exactly 4 characters of any kind. Each failed
	 * check shows a toast and returns.
	 */
	private View.OnClickListener doCheck = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				EditText etNo = (EditText) findViewById(R.id.etNo);
				// matches() requires the whole text to fit "^\\d+$", and the length test fixes the
				// count. For example, "123456789012a" fails even though it has 13 characters.
				if (etNo.getText().toString().length() != 13
						|| !etNo.getText().toString().matches("^\\d+$")) {
					Toast.makeText(checkReceipt.this, "请输入正确的13位票号",
							Toast.LENGTH_SHORT).show();
					return;
				}
				EditText receipt = (EditText) findViewById(R.id.receipt);
				if (receipt.getText().toString().length() != 10
						|| !receipt.getText().toString().matches("^\\d+$")) {
					Toast.makeText(checkReceipt.this, "请输入正确的10位印刷序号",
							Toast.LENGTH_SHORT).show();
					return;
				}
				EditText rand = (EditText) findViewById(R.id.rand);
				if (rand.getText().toString().length() != 4) {
					Toast
							.makeText(checkReceipt.this,
									"请输入正确的4位验证码（图片中）", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				// With no network, a dialog offers the wireless settings screen and nothing is
				// sent.
				if (!Utility.hasInternet(checkReceipt.this)) {
					AlertDialog.Builder b = new AlertDialog.Builder(
							checkReceipt.this).setTitle("没有可用的网络").setMessage(
							"是否对网络进行设置？");
					b.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The explicit component targets the system wireless settings.
									// setAction afterwards replaces the "/" action given to the
									// constructor.
									Intent mIntent = new Intent("/");
									ComponentName comp = new ComponentName(
											"com.android.settings",
											"com.android.settings.WirelessSettings");
									mIntent.setComponent(comp);
									mIntent.setAction("android.intent.action.VIEW");
									startActivityForResult(mIntent, 0); //如果在设置完之后需要回到该页面
								}

							});
					b.setNeutralButton("否", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					}).show();
					return;
				}
				// Cleared before the request so that onResume fetches a fresh image if this screen
				// is shown again.
				isnewcode = false;
				doCheck();
			} catch (Exception e) {
				e.printStackTrace();
				TextView result = (TextView) findViewById(R.id.res_error);
				result.setText("错误");
				result.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 0 is the value onOptionsItemSelected matches to open the help screen.
		menu.add(Menu.NONE, 0, 0, R.string.help);
		return true;
	}

	/**
	 * The callback method executed when one of the menu is selected
	 * 
	 * @param item
	 *            the selected menu item
	 * @return to specify whether the function is handled successfully
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int item_id = item.getItemId();
		switch (item_id) {
		case 0:
			Intent intent = new Intent();
			intent.setClass(this, helpReceipt.class);
			startActivity(intent);
			break;
		// Any other id is only logged, and true is returned for every item.
		default:
			Log.v("main", "other");
		}
		return true;
	}
}
