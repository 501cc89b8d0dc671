/*
 * Walks the training flow as sensei. Picking a dan in Entrainement fetches and saves that dan's
 * programme, and ListeSituationsEntrainement lists its situations. ListeAttaqueTechnique plays a
 * situation's sound and ticks the techniques already opened. DetailAttaqueTechnique plays the
 * attack sound then the technique sound, shows the answer and offers a video. The helpers chain
 * these screens in that order from a fresh sign-in. The last test drives MediaPlayerManager's
 * queue directly to check that failing sounds still move it on.
 */
package com.elletor.ikido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.elletor.ikido.model.Examiner;
import com.elletor.ikido.model.Progression;
import com.elletor.ikido.model.User;
import com.elletor.ikido.utils.MediaPlayerManager;
import com.elletor.ikido.utils.Webservices;
import com.elletor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class TrainingTest extends AppTestBase {

	private Entrainement openTraining() throws Exception {
		fillCache();
		Accueil accueil = signIn("sensei", "aikido");
		accueil.findViewById(R.id.button_entrainement).performClick();
		return next(accueil, Entrainement.class);
	}

	/**
	 * The item-selected callback is not run inside setSelection, so the main looper is idled to
	 * deliver it before the start button is used.
	 */
	private void pickDan(Entrainement entrainement, int position) {
		((Spinner) entrainement.findViewById(R.id.spinner_choix_dan)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Online, the list screen starts only after an asynchronous step, so the helper waits until
	 * some activity has been started before taking it.
	 */
	private ListeSituationsEntrainement train(Entrainement entrainement, int dan) {
		pickDan(entrainement, dan);
		entrainement.findViewById(R.id.button_commencer_entrainement).performClick();
		waitFor(() -> shadowOf(entrainement).peekNextStartedActivity() != null);
		return next(entrainement, ListeSituationsEntrainement.class);
	}

	private static void click(ListView list, int position) {
		// No view is passed; the id is taken from the adapter so that listeners reading it see the
		// real one.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
	}

	private ListeAttaqueTechnique openSituation(int dan) throws Exception {
		ListeSituationsEntrainement situations = train(openTraining(), dan);
		click(situations.getListView(), 0);
		return next(situations, ListeAttaqueTechnique.class);
	}

	private static void assertPlaying(String sound) {
		// Compares the shared player's data source with the file under SON_URL. This shows which
		// sound was last set, not that it is audible.
		assertEquals(DataSource.toDataSource(Webservices.SON_URL + sound), shadowOf(MediaPlayerManager.getInstance().getPlayer()).getDataSource());
	}

	@Test
	public void pickedDanProgrammeIsFetchedSavedAndListed() throws Exception {
		Entrainement entrainement = openTraining();
		// No dan has been picked yet, so the start button is disabled.
		assertFalse(entrainement.findViewById(R.id.button_commencer_entrainement).isEnabled());

		// Spinner position 2 stands for dan 2: the list shows two situations, and the Examiner
		// saved under "2" holds as many.
		ListeSituationsEntrainement situations = train(entrainement, 2);

		ListView list = situations.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Suwari waza", list.getAdapter().getItem(0));
		assertEquals("Hanmi handachi", list.getAdapter().getItem(1));
		assertEquals(2, ((Examiner) Utils.load("2", app)).getSituations().size());
	}

	@Test
	public void offlineUsesTheSavedProgrammeOrAsksForAConnection() throws Exception {
		Entrainement entrainement = openTraining();
		// Fetching dan 1 online leaves its programme saved. Connectivity is then cut by clearing
		// the active network.
		train(entrainement, 1);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);

		pickDan(entrainement, 1);
		entrainement.findViewById(R.id.button_commencer_entrainement).performClick();
		// Offline with a saved programme, the list opens with no wait and shows dan 1's single
		// situation.
		ListeSituationsEntrainement offline = next(entrainement, ListeSituationsEntrainement.class);
		assertEquals(1, offline.getListView().getAdapter().getCount());

		// Dan 3 was never fetched, so nothing starts and a toast asks for an Internet connection.
		pickDan(entrainement, 3);
		entrainement.findViewById(R.id.button_commencer_entrainement).performClick();
		assertNull(shadowOf(entrainement).getNextStartedActivity());
		assertEquals("Cette fonctionnalité nécessite une connexion Internet.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void situationPlaysItsSoundAndRecordsOpenedTechniques() throws Exception {
		// Dan 1's only situation is Suwari waza, with its two techniques.
		ListeAttaqueTechnique techniques = openSituation(1);
		ListView list = techniques.getListView();
		assertEquals(2, list.getAdapter().getCount());

		techniques.findViewById(R.id.button_play_sound).performClick();
		assertPlaying("situation_suwari_waza.wav");

		// Opening the first technique records it as seen, so its row is checked and the other row
		// is not.
		click(list, 0);
		next(techniques, DetailAttaqueTechnique.class);
		assertTrue(((CheckedTextView) list.getAdapter().getView(0, null, list)).isChecked());
		assertFalse(((CheckedTextView) list.getAdapter().getView(1, null, list)).isChecked());

		// Saved under the user id (1), apart from the Examiner of dan 1, and back at the next sign-in.
		User.getInstance().logout();
		signIn("sensei", "aikido");
		// 101 is the reference of the technique opened above, read back from the progression
		// loaded at sign-in.
		assertTrue(User.getInstance().getProgression().has(101));
		assertEquals(1, ((Examiner) Utils.load("1", app)).getSituations().size());
		assertTrue(((Progression) Utils.load(Progression.fileName(1), app)).has(101));
		// A reference marked for the first time is saved at once.
		assertTrue(User.getInstance().getProgression().put(app, 102));
		assertTrue(((Progression) Utils.load(Progression.fileName(1), app)).has(102));
	}

	@Test
	public void detailPlaysSoundsShowsAnswerAndVideo() throws Exception {
		// Dan 2's first situation begins with Shomen uchi - Irimi nage, the only technique in this
		// test that has a video.
		ListeAttaqueTechnique techniques = openSituation(2);
		click(techniques.getListView(), 0);
		DetailAttaqueTechnique detail = next(techniques, DetailAttaqueTechnique.class);

		assertEquals("Suwari waza", ((TextView) detail.findViewById(R.id.textView_title_situation)).getText());
		assertEquals("Shomen uchi - Irimi nage", ((TextView) detail.findViewById(R.id.textView_title_attaque_technique)).getText());
		// The attack sound is set first. After 250 ms of looper time the technique sound has
		// replaced it on the shared player.
		assertPlaying("attaque_shomen_uchi.wav");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertPlaying("technique_irimi_nage.wav");

		ImageView reponse = (ImageView) detail.findViewById(R.id.imageView_reponse);
		detail.findViewById(R.id.button_voir_reponse).performClick();
		// The answer image appears asynchronously, so the test waits for a drawable.
		waitFor(() -> reponse.getDrawable() != null);

		// The menu opened again holds its video item once.
		Menu menu = openMenu(detail);
		// onPreparePanel is called by hand to replay the preparation that runs each time the menu
		// is shown.
		detail.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertEquals(1, menu.size());
		selectMenuItem(detail, R.id.menu_video);
		VideoActivity video = next(detail, VideoActivity.class);
		// The VideoView is the first child of the content frame, and its URI must be MEDIA_URL
		// plus the video name.
		VideoView view = (VideoView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(Webservices.MEDIA_URL + "video_irimi_nage.mp4", shadowOf(view).getVideoURIString());

		click(techniques.getListView(), 1);
		DetailAttaqueTechnique noVideo = next(techniques, DetailAttaqueTechnique.class);
		// The second technique has no video, so its menu lacks the item entirely.
		assertNull(openMenu(noVideo).findItem(R.id.menu_video));
	}

	@Test
	public void soundsThatFailStillAdvanceTheQueue() {
		// The missing file fails at setDataSource, and the broken one fails 100 ms into a 200 ms
		// sound. The ok sound plays through to its end. All three must still be reported in order,
		// followed by the end of the queue.
		String missing = new File(app.getCacheDir(), "missing.wav").getAbsolutePath(), broken = Webservices.SON_URL + "broken.wav";
		ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("missing"));
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			MediaInfo info = new MediaInfo(200, 10);
			if (source.equals(DataSource.toDataSource(broken)))
				info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return info;
		});
		MediaPlayerManager manager = MediaPlayerManager.getInstance();
		// As a device does, a call that the player's state refuses fails.
		shadowOf(manager.getPlayer()).setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
		List<String> heard = new ArrayList<String>();
		manager.setOnQueueFinishedListener(new MediaPlayerManager.OnQueueFinishedListener() {
			@Override
			public void onQueueFinished() {
				heard.add("end");
			}

			@Override
			public void onPlaybackFinished(String path) {
				heard.add(path);
			}
		});
		String ok = Webservices.SON_URL + "technique_ikkyo.wav";
		for (String path : new String[] { missing, ok, broken })
			manager.addQueue(path);
		manager.playQueue();
		// Each sound takes at most 10 ms of preparation plus 200 ms of playback, and two of them
		// stop early, so one second of looper time covers the whole queue.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList(missing, ok, broken, "end"), heard);
		// The manager is a shared singleton, so its queue is cancelled before the test ends.
		manager.cancelQueue();
	}
}
