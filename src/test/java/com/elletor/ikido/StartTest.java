/*
 * Checks app start-up in two cases. The launcher intent must resolve to LoginPage, which shows its
 * sign-in button, and the ImageLoader singleton must already be initialised. Accueil opened with
 * no valid User must finish at once and hand over to LoginPage.
 */
package com.elletor.ikido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elletor.ikido.model.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void launcherOpensLoginPageWithImageLoaderReady() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginPage.class.getName(), launch.getComponent().getClassName());
		assertTrue(open(LoginPage.class, launch).findViewById(R.id.buttonSeConnecter).isShown());
		assertTrue(ImageLoader.getInstance().isInited());
	}

	@Test
	public void homeWithoutUserGoesBackToLoginPage() {
		// This is the precondition: no user is signed in yet, so Accueil has nothing to show and
		// must not stay open.
		assertFalse(User.getInstance().isValid());
		Accueil accueil = open(Accueil.class, null);
		assertTrue(accueil.isFinishing());
		next(accueil, LoginPage.class);
	}
}
