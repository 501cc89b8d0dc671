/*
 * Checks the helper library against the app's connection endpoint and the location service. Each
 * query's callback, built by collect, asserts it runs on the main looper. It stores each answer as
 * "status body" text, or null when no response came. The second test feeds fixes to a
 * Geolocalisation through Robolectric's LocationManager shadow and counts those that reach its
 * callback.
 */
package com.elletor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.elletor.ikido.AppTestBase;
import com.elletor.ikido.LoginPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LibraryTest extends AppTestBase {

	private static final String CONNEXION = com.elletor.ikido.utils.Webservices.CONNEXION_URL;

	/** Runs one query and gives what its Callback received, checking it ran on this thread. */
	private static Object[] query(Runnable start, List<Object> results) {
		start.run();
		// Returns as soon as one answer has arrived; the list may still grow afterwards.
		waitFor(() -> !results.isEmpty());
		return results.toArray();
	}

	private static Callback collect(List<Object> results) {
		return result -> {
			assertEquals(Looper.getMainLooper(), Looper.myLooper());
			// A null result means the query got no response. It is kept as null so the caller can
			// assert on it.
			results.add(result == null ? null : read((HttpResponse) result));
		};
	}

	private static String read(HttpResponse response) {
		try {
			// Checked exceptions are rethrown unchecked so the enclosing lambda can stay a plain
			// Callback.
			return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void webservicesQueriesAnswerOnTheCallersThread() {
		Activity activity = Robolectric.buildActivity(LoginPage.class).setup().get();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("login", "sensei");
		params.put("password", "aikido");
		List<Object> get = new ArrayList<Object>(), post = new ArrayList<Object>(), failed = new ArrayList<Object>(), spaced = new ArrayList<Object>();

		// Two queries at once: each dismisses its own dialog.
		Webservices.executeQuery(activity, true, Webservices.Method.GET, CONNEXION + "?", params, collect(get));
		// Captured before the second query shows its own dialog, since getLatestAlertDialog
		// returns only the newest.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		Object[] answer = query(() -> Webservices.executeQuery(activity, true, Webservices.Method.GET, CONNEXION + "?", params, collect(get)), get);
		// answer holds only the first arrival. This waits for the other so that both dialogs have
		// had their chance to close.
		waitFor(() -> get.size() == 2);
		assertTrue((String) answer[0], ((String) answer[0]).startsWith("200 {\"connexion\":\"ok\""));
		assertEquals("Chargement en cours…", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("Veuillez patienter", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing() && !first.isShowing());

		params.put("password", "ukemi");
		// This overload takes no dialog flag. A wrong password still gets status 200, with the
		// body reporting an error.
		answer = query(() -> Webservices.executeQuery(activity, Webservices.Method.POST, CONNEXION, params, collect(post)), post);
		assertTrue((String) answer[0], ((String) answer[0]).startsWith("200 {\"connexion\":\"error\""));

		// A value with a space goes as one value.
		params.put("password", "aiki do");
		answer = query(() -> Webservices.executeQuery(activity, false, Webservices.Method.GET, CONNEXION + "?", params, collect(spaced)), spaced);
		assertTrue((String) answer[0], ((String) answer[0]).startsWith("200 {\"connexion\":\"error\""));

		// Port 9 on localhost is expected to refuse the connection, so the callback receives null
		// instead of a response.
		answer = query(() -> Webservices.executeQuery(activity, false, Webservices.Method.GET, "http://localhost:9/", params, collect(failed)), failed);
		assertNull(answer[0]);
	}

	/**
	 * All fixes share one position; only provider and accuracy vary. The current time keeps each
	 * fix from looking old.
	 */
	private static Location fix(String provider, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(48.85);
		location.setLongitude(2.35);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void geolocalisationKeepsTheBestFixUntilClosed() {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Location known = fix(LocationManager.GPS_PROVIDER, 50);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, known);
		List<Object> fixes = new ArrayList<Object>();

		Geolocalisation geolocalisation = new Geolocalisation(app, 0, 0);
		// Setting the callback delivers the last known GPS fix, 50 m accurate, at once.
		geolocalisation.setCallback(fixes::add);
		assertEquals(1, fixes.size());
		assertEquals(50, ((Location) fixes.get(0)).getAccuracy(), 0);

		Location[] updates = { fix(LocationManager.GPS_PROVIDER, 10), fix(LocationManager.GPS_PROVIDER, 300), fix(LocationManager.GPS_PROVIDER, 150) };
		for (Location update : updates) {
			// Each fix is delivered through the main looper, so the looper is idled after every
			// one.
			shadowOf(manager).simulateLocation(update);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// More accurate, then 290 m worse (refused), then 140 m worse from the same provider.
		assertEquals(3, fixes.size());
		// The newest accepted fix, 150 m, is the current one even though the 10 m fix before it
		// was better.
		assertEquals(150, geolocalisation.getLocation().getAccuracy(), 0);

		geolocalisation.close();
		// After close, no update reaches the callback, not even a 1 m fix.
		shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, fixes.size());
	}
}
