/*
 * Drives the exam screens against the stub server. SessionForm creates a session, ListeSessions
 * lists and resumes unfinished ones, and Examen plays each question through to the mark dialog.
 * One signed-in Accueil is kept per test and reused by openExam, whose caller names the activity
 * it expects next. Some checks read the server directly through the Webservices addresses, to
 * confirm what the app sent.
 */
package com.elletor.ikido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.elletor.ikido.model.Session;
import com.elletor.ikido.utils.Webservices;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

public class ExamTest extends AppTestBase {

	private Accueil accueil;

	private <T extends android.app.Activity> T openExam(Class<T> type) throws Exception {
		// Signs in only on first use, so a second openExam in the same test reuses this Accueil.
		if (accueil == null) {
			fillCache();
			accueil = signIn("sensei", "aikido");
		}
		accueil.findViewById(R.id.button_examen).performClick();
		// The exam button starts its activity only after a server answer, so the intent is peeked,
		// not consumed, until it appears.
		waitFor(() -> shadowOf(accueil).peekNextStartedActivity() != null);
		return next(accueil, type);
	}

	private Examen startSession(SessionForm form, int dan, int progress) {
		((Spinner) form.findViewById(R.id.spinner_choix_dan)).setSelection(dan);
		((SeekBar) form.findViewById(R.id.seekBar_choix_temps)).setProgress(progress);
		shadowOf(Looper.getMainLooper()).idle();
		form.findViewById(R.id.button_commencer_examen).performClick();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		return next(form, Examen.class);
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean shown(android.app.Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void sessionFormSendsDanAndTime() throws Exception {
		SessionForm form = openExam(SessionForm.class);
		View commencer = form.findViewById(R.id.button_commencer_examen);
		SeekBar temps = (SeekBar) form.findViewById(R.id.seekBar_choix_temps);
		// Before any dan is picked, the start button is off and the bar sits at 10 minutes.
		assertFalse(commencer.isEnabled());
		assertEquals("Temps d'examen : 10 minutes", text(form, R.id.textView_seek_bar));

		((Spinner) form.findViewById(R.id.spinner_choix_dan)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Picking a dan enables start. A drag on the bar disables it until the touch ends, here at
		// the bar's maximum of 15 minutes.
		assertTrue(commencer.isEnabled());
		shadowOf(temps).getOnSeekBarChangeListener().onStartTrackingTouch(temps);
		assertFalse(commencer.isEnabled());
		temps.setProgress(temps.getMax());
		shadowOf(temps).getOnSeekBarChangeListener().onStopTrackingTouch(temps);
		assertTrue(commencer.isEnabled());
		assertEquals("Temps d'examen : 15 minutes", text(form, R.id.textView_seek_bar));

		// Progress 0 is the shortest time: the 5 minutes that the comment below divides.
		Examen examen = startSession(form, 1, 0);
		assertEquals("Questions restantes : 2/2", text(examen, R.id.textView_left_answers));
		// Dan 1, 5 minutes over 2 questions: 150 s to think.
		try (InputStream in = new URL(Webservices.SESSION_URL + "?id_user=1").openStream()) {
			assertTrue(new String(in.readAllBytes()).contains("\"grade\":1"));
		}
		String programme = Webservices.PROGRAMME_URL + "?id_user=1&id_session=1";
		try (InputStream in = new URL(programme).openStream()) {
			assertTrue(new String(in.readAllBytes()).contains("\"duree_reflexion\":150"));
		}
	}

	@Test
	public void unfinishedSessionsAreListedAndResumed() throws Exception {
		startSession(openExam(SessionForm.class), 1, 5);
		ListeSessions liste = openExam(ListeSessions.class);
		ListView list = liste.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, ((Session) list.getAdapter().getItem(0)).getId());

		liste.findViewById(R.id.button_creer_session).performClick();
		next(liste, SessionForm.class);

		list.performItemClick(null, 0, 0);
		waitFor(() -> shadowOf(liste).peekNextStartedActivity() != null);
		Examen examen = next(liste, Examen.class);
		assertEquals("Questions restantes : 2/2", text(examen, R.id.textView_left_answers));
		examen.findViewById(R.id.button_quitter_examen).performClick();
		assertTrue(examen.isFinishing());

		// Closed meanwhile: get_programme.php answers an error, shown as a toast.
		new URL(Webservices.ADD_MARK_PROGRAMME_URL + "?id_session=1&id_refexaminer=101&note=5").openStream().close();
		new URL(Webservices.ADD_MARK_SESSION_URL + "?id_session=1").openStream().close();
		// Reopened from the old intent, the screen still lists session 1, as one loaded before the
		// close would.
		ListeSessions stale = open(ListeSessions.class, liste.getIntent());
		stale.getListView().performItemClick(null, 0, 0);
		waitFor(() -> "Session introuvable".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(stale).getNextStartedActivity());
	}

	@Test
	public void examPlaysEachQuestionThenMarksAndShowsTheResult() throws Exception {
		// Dan 2 at progress 0 gives 4 questions in 5 minutes, as the final message confirms.
		Examen examen = startSession(openExam(SessionForm.class), 2, 0);
		// The marks 10, 5, 0 and 10 add up to 25, and 25 / 4 = 6.25, the title awaited at the end.
		int[] marks = { R.id.button_answer_10, R.id.button_answer_5, R.id.button_answer_0, R.id.button_answer_10 };
		for (int q = 0; q < marks.length; q++) {
			assertEquals("Questions restantes : " + (4 - q) + "/4", text(examen, R.id.textView_left_answers));
			assertTrue(shown(examen, R.id.layout_imageView));
			// 250 ms after the image, the situation appears: suwari waza for the first two
			// questions, hanmi handachi for the last two. Three lines of text and the timer follow
			// 500 ms later.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			assertTrue(text(examen, R.id.textView_situation_attaque_technique).startsWith(q < 2 ? "Suwari waza" : "Hanmi handachi"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(3, text(examen, R.id.textView_situation_attaque_technique).split("\n").length);
			assertTrue(shown(examen, R.id.layout_timer));

			// Question 1 lets the thinking time run out; the other questions press the answer
			// button early.
			if (q == 1) {
				// 5 minutes over 4 questions: the answer shows after 75 s.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(74));
				assertTrue(shown(examen, R.id.layout_timer));
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			} else {
				// Before the answer is shown, the menu has no video item.
				assertNull(openMenu(examen).findItem(R.id.menu_video));
				examen.findViewById(R.id.button_answer).performClick();
			}
			assertTrue(shown(examen, R.id.layout_answer));
			if (q == 0) {
				// After the first answer, the video item starts VideoActivity with the technique's
				// file under the media address.
				selectMenuItem(examen, R.id.menu_video);
				assertEquals(Webservices.MEDIA_URL + "video_irimi_nage.mp4", shadowOf(examen).getNextStartedActivity().getStringExtra("video"));
				// Back from the video, the next questions play on.
				ShadowInstrumentation.getInstrumentation().callActivityOnPause(examen);
				ShadowInstrumentation.getInstrumentation().callActivityOnResume(examen);
			}

			int left = q;
			examen.findViewById(marks[q]).performClick();
			// Waits for the counter to drop by one. After the fourth mark there is no counter left
			// to drop, so left == 3 ends the wait at once.
			waitFor(() -> left == 3 || text(examen, R.id.textView_left_answers).startsWith("Questions restantes : " + (3 - left)));
		}

		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Votre note : 6.25".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Temps d'examen : 5\nNombre de questions : 4", shadowOf(result).getMessage());
		result.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(examen.isFinishing());
	}
}
