/*
 * Fetches the current user's exam statistics and fills five text views with them. The request goes
 * to the stats web service with the user id. Only the first object of tab_get_resultat is read. If
 * any of its five keys is null, the error dialog appears instead. A failed request, a cancelled
 * load or malformed JSON also shows the error dialog. Cancelling the handler's progress also
 * cancels this client's requests for the activity.
 */
package com.elletor.ikido;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.elletor.ikido.model.User;
import com.elletor.ikido.utils.IKidoClient;
import com.elletor.ikido.utils.ProgressJsonHttpResponseHandler;
import com.elletor.ikido.utils.Webservices;

import org.json.JSONException;
import org.json.JSONObject;

public class Statistiques extends SherlockActivity {

	private Context context;

	private TextView textNombreSessions;
	private TextView textMoyenne;
	private TextView textNotesInferieurs;
	private TextView textNotesSuperieurs;
	private TextView textClassementGeneral;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_statistiques);

		context = this;

		textNombreSessions = (TextView) findViewById(R.id.textViewNombreDeSessions);
		textMoyenne = (TextView) findViewById(R.id.textViewMoyenneDesNotes);
		textNotesInferieurs = (TextView) findViewById(R.id.textViewNombreDeNotesInferieures);
		textNotesSuperieurs = (TextView) findViewById(R.id.textViewNombreNotesSuperieurs);
		textClassementGeneral = (TextView) findViewById(R.id.textViewClassementGeneral);

		final AsyncHttpClient httpClient = IKidoClient.getInstance();

		RequestParams params = new RequestParams();
		params.put("id_user", Integer.toString(User.getInstance().getId()));

		httpClient.get(Webservices.STATS_URL, params, new ProgressJsonHttpResponseHandler(context) {
			@Override
			protected void cancelRequests() {
				super.cancelRequests();
				httpClient.cancelRequests(context, true);
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (!response.isNull("tab_get_resultat") && !cancelled) {
						// Only the first entry is used; an empty array throws a JSONException,
						// which is caught below and shows the error dialog.
						JSONObject infos = response.getJSONArray("tab_get_resultat").getJSONObject(0);

						if (infos.isNull("nbParties") || infos.isNull("votreMoyenne")
								|| infos.isNull("nbMoyenneSup5") || infos.isNull("nbMoyenneInf5")
								|| infos.isNull("votreClassement")) {
							showErrorDialog();
						} else {
							textNombreSessions.setText(infos.getString("nbParties"));
							// Two decimals are shown in the device locale; for example, 6.6667
							// becomes "6.67", or "6,67" under a comma-decimal locale.
							textMoyenne.setText(String.format("%.2f", infos.getDouble("votreMoyenne")));
							textNotesInferieurs.setText(infos.getString("nbMoyenneInf5"));
							textNotesSuperieurs.setText(infos.getString("nbMoyenneSup5"));
							textClassementGeneral.setText(infos.getString("votreClassement"));

							// The dialog is dismissed only after all five fields are filled.
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						}
					} else {
						showErrorDialog();
					}

				} catch (JSONException e) {
					showErrorDialog();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				showErrorDialog();
			}
		});
	}
}
