/*
 * Covers sign-in and sign-out against the stub server. Good credentials load the Progression saved
 * under the user's id, a wrong password keeps LoginPage open with a warning, cancelling the
 * progress dialog opens nothing, and sign-out asks before going back to LoginPage. Every test
 * checks the shared User, which AppTestBase signs out after each test.
 */
package com.elletor.ikido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.elletor.ikido.model.Progression;
import com.elletor.ikido.model.User;
import com.elletor.ikido.utils.IKidoClient;
import com.elletor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends AppTestBase {

	@Test
	public void goodCredentialsOpenHomeWithSavedProgression() throws Exception {
		fillCache();
		Progression saved = new Progression();
		// A Progression holding reference 101, saved under user 1's file name, for login to read
		// back.
		saved.put(app, 101);
		Utils.save(saved, Progression.fileName(1), app);
		List<String> requests = new ArrayList<String>();
		// Records the line of each request that the shared client sends during sign-in.
		HttpRequestInterceptor interceptor = (request, context) -> requests.add(request.getRequestLine().toString());
		((DefaultHttpClient) IKidoClient.getInstance().getHttpClient()).addRequestInterceptor(interceptor);

		Accueil accueil = signIn("sensei", "aikido");
		((DefaultHttpClient) IKidoClient.getInstance().getHttpClient()).removeRequestInterceptorByClass(interceptor.getClass());
		// The password goes in the body, not in the address.
		assertTrue(requests.get(0), requests.get(0).startsWith("POST") && !requests.get(0).contains("aikido"));

		assertEquals("Bienvenue sensei", accueil.getSupportActionBar().getTitle());
		// Id 1 matches the file saved above, so 101 is found, and 102, never put, is not.
		assertEquals(1, User.getInstance().getId());
		assertTrue(User.getInstance().getProgression().has(101));
		assertFalse(User.getInstance().getProgression().has(102));
	}

	@Test
	public void wrongPasswordShowsTheWarning() {
		LoginPage page = open(LoginPage.class, null);
		((EditText) page.findViewById(R.id.editTextIdentifiant)).setText("sensei");
		((EditText) page.findViewById(R.id.editTextMotDePasse)).setText("ukemi");
		page.findViewById(R.id.buttonSeConnecter).performClick();

		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Veuillez vérifier vos identifiants".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// A refused sign-in keeps the page open and leaves the User signed out.
		assertFalse(page.isFinishing());
		assertFalse(User.getInstance().isValid());
	}

	@Test
	public void cancelledSignInOpensNothing() throws Exception {
		LoginPage page = open(LoginPage.class, null);
		((EditText) page.findViewById(R.id.editTextIdentifiant)).setText("sensei");
		((EditText) page.findViewById(R.id.editTextMotDePasse)).setText("aikido");
		page.findViewById(R.id.buttonSeConnecter).performClick();
		// One message at a time, so that the user cancels before the answer is handled.
		for (long end = System.currentTimeMillis() + 5000; !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);) {
			assertTrue(System.currentTimeMillis() < end);
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(5);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		}

		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// Cancels as a user would, through the dialog's cancel listener, which calls the handler's
		// cancelRequests.
		shadowOf(progress).getOnCancelListener().onCancel(progress);
		// The pause lets the answer arrive and be handled after the cancel, and it must open
		// nothing.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(page.isFinishing());
		assertFalse(User.getInstance().isValid());
	}

	@Test
	public void signOutAsksThenGoesBackToLoginPage() throws Exception {
		fillCache();
		Accueil accueil = signIn("deshi", "ukemi");

		selectMenuItem(accueil, R.id.menu_logout);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Déconnexion", shadowOf(dialog).getTitle());
		// The negative button closes the dialog and leaves the user signed in.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(User.getInstance().isValid());
		assertFalse(accueil.isFinishing());

		selectMenuItem(accueil, R.id.menu_logout);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button, labelled Valider, signs out, finishes Accueil and starts LoginPage.
		assertEquals("Valider", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(User.getInstance().isValid());
		assertTrue(accueil.isFinishing());
		next(accueil, LoginPage.class);
	}
}
