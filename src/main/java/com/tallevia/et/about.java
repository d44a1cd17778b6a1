/*
 * Shows the about screen by filling one TextView with a single styled string: an inline app icon,
 * a large bold title line and two bold contact lines. The lifecycle callbacks only call through to
 * the framework and log.
 */
package com.tallevia.et;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.TextView;

public class about extends Activity{
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("about", "create");
        this.setContentView(R.layout.about);
        TextView ab = (TextView)this.findViewById(R.id.about);
        // The leading dot is a placeholder character that the image span at index 0 to 1 replaces
        // with the icon.
        SpannableString ss = new SpannableString(".\n机票专家\n\n\n\n作者：alvin\n邮箱地址：alvin.writer00@demo.example");
        Drawable d = getResources().getDrawable(R.drawable.icon);
        // An ImageSpan needs explicit drawable bounds; otherwise it has no size. Here it uses the
        // icon's own pixel size.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ImageSpan imagespan = new ImageSpan(d,ImageSpan.ALIGN_BASELINE);
        ss.setSpan(imagespan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // The offsets follow the string layout: 2 to 6 is the four-character title after the first
        // newline, 10 to 18 is the line after the four blank newlines, and 19 onward is the last
        // line.
        ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 2, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 10, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 19, 51, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Only the title gets the larger 20-pixel absolute size; the other lines keep the layout's
        // default size.
        ss.setSpan(new AbsoluteSizeSpan(20),2,6,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ab.setText(ss);
    }
    
    @Override
    public void onStart(){
    	super.onStart();
    	Log.v("main", "start");
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	Log.v("main", "resume");
    }
}
