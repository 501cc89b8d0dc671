/*
 * Checks the media download that Accueil offers after sign-in. Declining fetches nothing;
 * accepting fetches every file in the stub media's two folders into the image cache, shown by a
 * progress notification; and a file that fails is kept and offered again at the next start.
 * awaitFiles and errors only look at the disk, so they observe downloads on background threads
 * without running the looper.
 */
package com.elletor.ikido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.elletor.ikido.utils.MediaPlayerManager;
import com.elletor.utils.Utils;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;

public class MediaTest extends AppTestBase {

	/**
	 * The exact texts of the first offer and of the retry offer.
	 */
	private static final String FULL = "Voulez-vous télécharger les médias afin d'avoir accès au contenu de l'application en hors ligne ? (WIFI conseillé)";
	private static final String RETRY = "Tous les médias n'ont pas pu être téléchargés lors de la dernière connexion, Voulez-vous les télécharger maintenant ? (WIFI conseillé)";

	private static boolean offered() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && "Confirmation".equals(shadowOf(dialog).getTitle());
	}

	/** Waits for the download offer, then answers it. */
	private static void answerOffer(String message, int button) {
		waitFor(MediaTest::offered);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> medias() {
		List<String> names = new ArrayList<String>();
		// Paths are relative to the media root, the same form the app's error list uses, for
		// example son_ikido/technique_nikyo.wav.
		for (String folder : new String[] { "media_ikido", "son_ikido" })
			for (String name : new File(media, folder).list())
				names.add(folder + "/" + name);
		return names;
	}

	/** The media that DownloadManager keeps to offer again. */
	private List<?> errors() {
		try {
			// Read with the same Utils.load the app saves with, so the list is exactly what the
			// app kept.
			return (List<?>) Utils.load("DownloadManager_errors", app);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets the downloads run in the background, the main looper held, until every file is complete. */
	private void awaitFiles(List<String> names) throws InterruptedException {
		File cache = StorageUtils.getCacheDirectory(app);
		for (int i = 0; i < 500; i++) {
			boolean done = true;
			for (String name : names)
				done &= new File(cache, new File(name).getName()).length() == new File(media, name).length();
			if (done)
				return;
			// 500 rounds of 20 ms: about ten seconds.
			Thread.sleep(20);
		}
		throw new AssertionError("not downloaded: " + names);
	}

	@Test
	public void homeOffersTheDownloadAndFetchesEveryMedia() throws Exception {
		Accueil accueil = signIn("sensei", "aikido");
		answerOffer(FULL, DialogInterface.BUTTON_NEGATIVE);
		// The pause gives any stray download time to start before the cache is checked for being
		// empty.
		Thread.sleep(200);
		for (String name : medias())
			assertFalse(new File(StorageUtils.getCacheDirectory(app), new File(name).getName()).exists());

		selectMenuItem(accueil, R.id.menu_download);
		answerOffer(FULL, DialogInterface.BUTTON_POSITIVE);
		// Back during the download sends the user home instead of finishing Accueil, so the
		// download carries on.
		accueil.onBackPressed();
		Intent home = shadowOf(accueil).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(accueil.isFinishing());

		awaitFiles(medias());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 1000 is the download progress; it reads 100 % once every file is in.
		Notification progress = shadowOf(notifications).getNotification(1000);
		assertEquals("100 %", shadowOf(progress).getContentText());
		// Accueil then finishes by itself, the notification is removed, and the saved error list
		// is left empty.
		waitFor(accueil::isFinishing);
		assertNull(shadowOf(notifications).getNotification(1000));
		assertEquals(new ArrayList<String>(), errors());

		// A full cache: no offer at the start, but the menu still offers everything.
		Accueil again = open(Accueil.class, null);
		// The pause and idle give an offer posted after the cache check time to appear.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(offered());
		selectMenuItem(again, R.id.menu_download);
		answerOffer(FULL, DialogInterface.BUTTON_NEGATIVE);

		// The cached sounds are played from the device.
		again.findViewById(R.id.button_entrainement).performClick();
		Entrainement entrainement = next(again, Entrainement.class);
		((Spinner) entrainement.findViewById(R.id.spinner_choix_dan)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		entrainement.findViewById(R.id.button_commencer_entrainement).performClick();
		waitFor(() -> shadowOf(entrainement).peekNextStartedActivity() != null);
		ListeSituationsEntrainement situations = next(entrainement, ListeSituationsEntrainement.class);
		situations.getListView().performItemClick(null, 0, 0);
		ListeAttaqueTechnique techniques = next(situations, ListeAttaqueTechnique.class);
		techniques.findViewById(R.id.button_play_sound).performClick();
		String local = new File(StorageUtils.getCacheDirectory(app), "situation_suwari_waza.wav").getAbsolutePath();
		assertEquals(DataSource.toDataSource(local), shadowOf(MediaPlayerManager.getInstance().getPlayer()).getDataSource());
	}

	@Test
	public void failedMediaAreOfferedAgainAtTheNextStart() throws Exception {
		// The file is renamed away only once the offer appears, so sign-in and the offer run as
		// usual and only this file's download fails.
		String missing = "son_ikido/technique_nikyo.wav";
		File served = new File(media, missing), away = new File(media, "away.wav");
		List<String> others = medias();
		others.remove(missing);

		Accueil accueil = signIn("sensei", "aikido");
		waitFor(MediaTest::offered);
		assertTrue(served.renameTo(away));
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			awaitFiles(others);
			// With one file failed, Accueil stays open, yet every notification goes away.
			waitFor(() -> !accueil.isFinishing() && shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 0);
			// The list is saved after the downloads settle, so the test waits for it instead of
			// reading it at once.
			waitFor(() -> errors().size() == 1);
			assertEquals(missing, errors().get(0));
		} finally {
			// Restored even when an assertion fails, so the shared media copy stays whole for
			// later tests.
			assertTrue(away.renameTo(served));
		}

		// A new Accueil, as at the next start, offers only the failed file, and a successful retry
		// empties the list.
		open(Accueil.class, null);
		answerOffer(RETRY, DialogInterface.BUTTON_POSITIVE);
		List<String> retried = new ArrayList<String>();
		retried.add(missing);
		awaitFiles(retried);
		waitFor(() -> errors().isEmpty());
	}
}
