/*
 * Home screen for a logged-in user. On creation it starts a download through DownloadManager, then
 * either puts the login in the action bar title or, when User.getInstance() is not valid, opens
 * the login page. Four buttons open the training, exam, statistics and progress screens. The exam
 * button first asks the session web service for the user's sessions and picks the next screen from
 * the answer. The back key and the menu read the same manager, and onResume clears its background
 * flag.
 */
package com.elletor.ikido;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.elletor.ikido.model.SessionManager;
import com.elletor.ikido.model.User;
import com.elletor.ikido.utils.DownloadManager;
import com.elletor.ikido.utils.IKidoClient;
import com.elletor.ikido.utils.ProgressJsonHttpResponseHandler;
import com.elletor.ikido.utils.Webservices;
import com.elletor.utils.Callback;
import com.elletor.utils.CustomAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Accueil extends SherlockActivity {

	private Button entrainement, examen, statistiques, progression;

	private Context context;

	private DownloadManager manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accueil);

		context = this;
		manager = new DownloadManager(context);
		// Runs with false on every creation; the menu's download item calls the same method with
		// true.
		manager.executeDownload(false);

		User user = User.getInstance();

		if (user.isValid()) {
			ActionBar bar = getSupportActionBar();
			bar.setTitle("Bienvenue " + user.getLogin());
		} else {
			goBackToLoginPage();
		}

		entrainement = (Button) findViewById(R.id.button_entrainement);
		examen = (Button) findViewById(R.id.button_examen);
		statistiques = (Button) findViewById(R.id.button_statistiques);
		progression = (Button) findViewById(R.id.button_progression);

		entrainement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, Entrainement.class);
				startActivity(i);
			}
		});

		examen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final User user = User.getInstance();

				// With an invalid user the tap does nothing and no request is sent.
				if (user.isValid()) {
					final AsyncHttpClient client = IKidoClient.getInstance();
					RequestParams params = new RequestParams();
					params.put("id_user", Integer.toString(user.getId()));
					client.get(Webservices.SESSION_URL, params,
							new ProgressJsonHttpResponseHandler(context) {
								@Override
								protected void cancelRequests() {
									super.cancelRequests();
									client.cancelRequests(context, true);
								}

								@Override
								public void onSuccess(final JSONObject response) {
									// A response that arrives after cancelling is ignored, so no
									// screen opens once the wait was abandoned.
									if (!isCancelled()) {
										try {
											final JSONArray tabGetSession = response.getJSONArray("tab_get_session");
											final SessionManager sessionManager = new SessionManager(tabGetSession);
											// With at least one session, the parsed list goes to
											// ListeSessions under "session_manager"; with none,
											// SessionForm opens directly.
											if (sessionManager.hasSession()) {
												Intent i = new Intent(context, ListeSessions.class);
												i.putExtra("session_manager", sessionManager);
												startActivity(i);
											} else {
												Intent i = new Intent(context, SessionForm.class);
												startActivity(i);
											}
										} catch (JSONException e) {
											// A missing or malformed "tab_get_session" array ends
											// here with an error dialog instead of a crash.
											showErrorDialog();
											e.printStackTrace();
										}
									}
								}
							});
				}
			}
		});

		statistiques.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, Statistiques.class);
				startActivity(i);
			}
		});

		progression.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, Progression.class);
				startActivity(i);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		manager.setApplicationInBackground(false);
	}

	@Override
	public void onBackPressed() {
		// While a download runs, back does not leave the screen; it only marks the app as in
		// background, a flag that onResume sets back to false.
		if (manager.isInDownload()) {
			manager.setApplicationInBackground(true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.accueil, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_logout:
			// The callback array matches the button labels by position: "Valider" runs the logout,
			// and the null entry gives "Annuler" no action.
			CustomAlert.showMessage(context, "Déconnexion", "Vous allez être déconnecté. Êtes-vous sûr ?",
					new String[] { "Valider", "Annuler" }, new Callback[] { new Callback() {
						@Override
						public void run(Object result) {
							User user = User.getInstance().logout();
							// The login page opens only if logout really left the user invalid.
							if (!user.isValid()) {
								goBackToLoginPage();
							}
						}
					}, null });
			break;

		case R.id.menu_download:
			manager.executeDownload(true);
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * finish() removes the home screen, so pressing back on the login page does not return here.
	 */
	protected void goBackToLoginPage() {
		Intent i = new Intent(context, LoginPage.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

}
