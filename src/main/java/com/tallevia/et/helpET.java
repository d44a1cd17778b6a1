/*
 * Shows a fixed help text for the e-ticket form in the about layout's text view, explaining the
 * 13-digit ticket number, the passenger name and the case-insensitive 4-character code.
 */
package com.tallevia.et;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class helpET extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TextView about = (TextView) findViewById(R.id.about);
		about.setText("1.票号为电子客票上13位数字的“电子客票号码”，也可见于行程单左下的“电子客票号码”栏目\n" + "2.旅客姓名为客票上登记的乘机人姓名\n"
				+ "3.验证码为图片中4位字母和数字的组合，字母不区分大小写\n");
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

}
