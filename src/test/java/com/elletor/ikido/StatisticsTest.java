/*
 * Seeds exam results over HTTP, then checks the Statistiques and Progression screens of a
 * signed-in user. get reads a URL into a JSONObject, and exam drives one whole exam: create a
 * session, mark both its questions, then close it. openFromHome runs three such exams before
 * signing in and pressing a home button, so every test starts from the same scores: 10 for user 2,
 * and 5 and 2.5 for user 3.
 */
package com.elletor.ikido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elletor.ikido.utils.Webservices;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StatisticsTest extends AppTestBase {

	/**
	 * Reads the whole body as UTF-8 JSON; try-with-resources closes the stream even when parsing
	 * throws.
	 */
	private static JSONObject get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** A user's exam of dan 1, its two questions marked as given. */
	private static void exam(int user, int first, int second) throws Exception {
		// Grade 1 and an exam time of 5 are fixed. The answer carries the new session id and the
		// programme, whose first situation supplies the two question references marked below.
		JSONObject session = get(Webservices.CREATE_SESSION_URL + "?grade=1&tpsExam=5&id_user=" + user);
		int id = session.getInt("id_session");
		JSONArray questions = session.getJSONArray("tab_combo_examiner").getJSONObject(0).getJSONArray("tab_attatech");
		get(Webservices.ADD_MARK_PROGRAMME_URL + "?id_session=" + id + "&note=" + first + "&id_refexaminer=" + questions.getJSONObject(0).getInt("reference"));
		get(Webservices.ADD_MARK_PROGRAMME_URL + "?id_session=" + id + "&note=" + second + "&id_refexaminer=" + questions.getJSONObject(1).getInt("reference"));
		// Closing the session must succeed, or the later statistics would count one session too
		// few.
		assertTrue(get(Webservices.ADD_MARK_SESSION_URL + "?id_session=" + id).getBoolean("ajoutNote"));
	}

	private <T extends Activity> T openFromHome(String login, String password, int button, Class<T> type) throws Exception {
		fillCache();
		// A session scores the mean of its marks, so (10,10), (10,0) and (5,0) give 10 for user 2
		// and 5 and 2.5 for user 3.
		exam(2, 10, 10);
		exam(3, 10, 0);
		exam(3, 5, 0);
		Accueil accueil = signIn(login, password);
		accueil.findViewById(button).performClick();
		return next(accueil, type);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void statisticsOfTheSignedInUser() throws Exception {
		Statistiques stats = openFromHome("uke", "tenkan", R.id.button_statistiques, Statistiques.class);
		// The rank field is filled last by this test's reckoning, so its text being non-empty is
		// taken as the sign that the statistics arrived.
		waitFor(() -> text(stats, R.id.textViewClassementGeneral).length() > 0);

		// Two sessions for uke give mean (5 + 2.5) / 2 = 3.75. The score 2.5 counts as below 5 and
		// the score 5 counts as not below. User 2's higher mean of 10 puts uke second.
		assertEquals("2", text(stats, R.id.textViewNombreDeSessions));
		assertEquals(String.format("%.2f", 3.75), text(stats, R.id.textViewMoyenneDesNotes));
		assertEquals("1", text(stats, R.id.textViewNombreDeNotesInferieures));
		assertEquals("1", text(stats, R.id.textViewNombreNotesSuperieurs));
		assertEquals("2", text(stats, R.id.textViewClassementGeneral));
	}

	@Test
	public void statisticsWithNoSessionShowTheErrorDialog() throws Exception {
		// nage has no closed session, so no statistics row comes back. The test waits for the
		// dialog titled Erreur and expects the fields left blank.
		Statistiques stats = openFromHome("nage", "irimi", R.id.button_statistiques, Statistiques.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Erreur".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertEquals("", text(stats, R.id.textViewNombreDeSessions));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void progressionDrawsTheUsersMarks() throws Exception {
		Progression progression = openFromHome("uke", "tenkan", R.id.button_progression, Progression.class);
		FrameLayout frame = (FrameLayout) progression.findViewById(R.id.frameGraph);
		waitFor(() -> frame.getChildCount() == 1);

		// The series list is private, so it is read by reflection; the field name must match the
		// GraphView class on the classpath.
		Field field = GraphView.class.getDeclaredField("series");
		field.setAccessible(true);
		List<GraphViewSeries> series = (List<GraphViewSeries>) field.get(frame.getChildAt(0));
		GraphView.GraphViewData[] values = series.get(0).getValues();
		// There is one point per closed session of uke, in creation order, scoring 5.0 then 2.5. X
		// may stay equal from the first point to the second but must not fall.
		assertEquals(2, values.length);
		assertEquals(5.0, values[0].valueY, 0);
		assertEquals(2.5, values[1].valueY, 0);
		assertTrue(values[0].valueX <= values[1].valueX);
	}
}
