/*
 * Base class for tests that talk to TicketSite. Before each test it starts the server on a free
 * loopback port and sets the JVM's HTTP proxy to that port, so the app's requests to its usual
 * site reach the local server. After each test it stops the server and clears the proxy settings.
 */
package com.tallevia.et;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import site.TicketSite;

/** Starts the ticket site replacement for each test and points the JVM's proxy settings at it. */
public abstract class SiteTest {
	protected TicketSite site;

	@Before
	public void startSite() throws Exception {
		// Port 0 lets the system choose a free port, which port() reads back.
		site = new TicketSite(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(site.port()));
	}

	@After
	public void stopSite() {
		site.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static void fill(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	static Intent submit(Activity activity) {
		activity.findViewById(R.id.check).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** What an e-ticket check of the two-segment ticket hands to Display2, the code typed in lower case. */
	Intent checkedTicket() {
		checkET form = Robolectric.buildActivity(checkET.class).setup().get();
		fill(form, R.id.etNo, "7812345678901");
		fill(form, R.id.passengerName, "张三");
		fill(form, R.id.rand, site.lastCode().toLowerCase());
		return submit(form);
	}
}
