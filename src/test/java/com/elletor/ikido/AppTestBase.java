/*
 * Base for Robolectric tests that run the app's activities against one stub server shared by every
 * test in the JVM. Each test starts the server if needed, then resets it, and afterwards the app's
 * shared singletons are cleared. The helpers chain as a user would: open or next launches an
 * activity, and waitFor pumps the main looper until a server answer has been handled.
 */
package com.elletor.ikido;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.elletor.ikido.model.User;
import com.elletor.ikido.utils.MediaPlayerManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.IKidoServer;

/**
 * Starts the stub server (www.server.example is this machine through stubs/hosts) on a copy of
 * stubs/media, and gives the tests the steps a user takes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * These are static so the server and its media copy outlive each test. Tests may rename files
	 * in the copy without touching stubs/media.
	 */
	protected static File media;
	protected static IKidoServer server;
	protected Application app;

	@Before
	public void startServer() throws IOException {
		// Locked on the class so that at most one server is started per JVM.
		synchronized (AppTestBase.class) {
			if (server == null) {
				media = Files.createTempDirectory("ikido-media").toFile();
				try (Stream<Path> files = Files.walk(new File("stubs/media").toPath())) {
					// Walk yields each directory before its contents, so copying a directory
					// creates it, empty, ahead of its files. REPLACE_EXISTING lets the root entry
					// pass, since it resolves to the temp directory itself.
					for (Path p : (Iterable<Path>) files::iterator)
						Files.copy(p, media.toPath().resolve(new File("stubs/media").toPath().relativize(p)), StandardCopyOption.REPLACE_EXISTING);
				}
				server = IKidoServer.start(443, media);
			}
		}
		server.reset();
		app = RuntimeEnvironment.getApplication();
		// Every media source is faked as 200 ms long with a 10 ms preparation, so players prepare
		// and complete without real files.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 10));
	}

	/** What a new process of the app would start without. */
	@After
	public void forget() throws Exception {
		// Signs out the shared User and drops the image loader's setup, so the next test
		// configures it again.
		User.getInstance().logout();
		ImageLoader.getInstance().destroy();
		// MediaPlayerManager's private static instance is set to null through reflection, so no
		// player carries over to the next test.
		Field player = MediaPlayerManager.class.getDeclaredField("instance");
		player.setAccessible(true);
		player.set(null, null);
	}

	/** Two files in the image cache, so Accueil offers no download. */
	protected void fillCache() throws IOException {
		File cache = StorageUtils.getCacheDirectory(app);
		new File(cache, "a.bin").createNewFile();
		new File(cache, "b.bin").createNewFile();
	}

	/** Runs the main looper until the condition holds, as answers from the server come in. */
	protected static void waitFor(BooleanSupplier condition) {
		// Ten seconds in all. The looper is idled before each check, so a condition that already
		// holds returns at once.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// The pause gives the HTTP threads time to progress; their callbacks run only when
				// the next round idles the looper.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** The activity that the given one started last, opened as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent, so each started activity can be taken only
		// once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
		return open(type, intent);
	}

	/** Signs in from LoginPage and gives the Accueil it opens. */
	protected Accueil signIn(String login, String password) {
		LoginPage page = open(LoginPage.class, null);
		((android.widget.EditText) page.findViewById(R.id.editTextIdentifiant)).setText(login);
		((android.widget.EditText) page.findViewById(R.id.editTextMotDePasse)).setText(password);
		page.findViewById(R.id.buttonSeConnecter).performClick();
		// LoginPage finishes once the server's answer is handled, and only then is Accueil's
		// intent there to take.
		waitFor(page::isFinishing);
		return next(page, Accueil.class);
	}

	/** Opens the options menu as the system does, and gives it. */
	protected static Menu openMenu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		// Calls create and then prepare, in the order the system does, so visibility set while
		// preparing is seen by findItem.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Picks a menu item as a user would. */
	protected static void selectMenuItem(Activity activity, int id) {
		MenuItem item = openMenu(activity).findItem(id);
		assertTrue("no menu item", item != null && item.isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}
}
