/*
 * Training setup screen: the user picks a dan in a spinner, and the start button gets the matching
 * examiner and opens ListeSituationsEntrainement with it. Online, the examiner is downloaded from
 * the examiner web service and saved on the device under the grade number. Offline, the saved copy
 * under the same key is loaded instead, so a grade works offline only after one successful online
 * fetch.
 */
package com.elletor.ikido;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.elletor.ikido.model.Examiner;
import com.elletor.ikido.utils.IKidoClient;
import com.elletor.ikido.utils.ProgressJsonHttpResponseHandler;
import com.elletor.ikido.utils.Webservices;
import com.elletor.utils.CustomAlert;
import com.elletor.utils.Utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class Entrainement extends SherlockActivity {

	private Spinner choixDan;
	private Button commencer;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entrainement);

		context = this;

		choixDan = (Spinner) findViewById(R.id.spinner_choix_dan);
		choixDan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 of the spinner keeps the start button disabled; any later entry
				// enables it.
				if (choixDan.getSelectedItemPosition() <= 0) {
					commencer.setEnabled(false);
				} else {
					commencer.setEnabled(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		commencer = (Button) findViewById(R.id.button_commencer_entrainement);
		commencer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int grade = getSelectedGrade();
				// getSelectedGrade returns -1 when the selected text is not in dan_array and 0 for
				// its first entry; both cases end in the error toast.
				if (grade > 0) {
					if (Utils.isNetworkAvailable(context)) {
						getExaminer(grade);
					} else {
						try {
							// The key is the grade as text, the same key getExaminer saves under,
							// for example "2" for grade 2.
							Examiner examiner = (Examiner) Utils.load(Integer.toString(grade), context);
							if (examiner == null) {
								Toast.makeText(context, "Cette fonctionnalité nécessite une connexion Internet.", Toast.LENGTH_SHORT).show();
							} else {
								commencerEntrainement(examiner);
							}
						} catch (IOException e) {
							// A read or class error is only printed; the user gets no message and
							// nothing opens.
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}
				} else {
					Toast.makeText(context, "Une erreur est survenue lors de la sélection du dan.", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Récupérer l'examinateur associé au dan si existe.
	 * 
	 * @param grade
	 */
	protected void getExaminer(final int grade) {
		final String index = Integer.toString(grade);

		AsyncHttpClient client = IKidoClient.getInstance();

		RequestParams params = new RequestParams();
		params.put("grade", index);
		client.get(Webservices.EXAMINER_URL, params, new ProgressJsonHttpResponseHandler(context) {
			@Override
			public void onSuccess(final JSONObject response) {
				// The superclass runs first, then the handler's cancelled flag decides whether the
				// response is used.
				super.onSuccess(response);

				if (!cancelled) {
					// Construction de l'objet Examiner.
					Examiner examiner = new Examiner(response);

					// Sauvegarde de l'objet sur le device.
					try {
						// A failed save is only printed and training still starts; the only loss
						// is the offline copy for this grade.
						Utils.save(examiner, Integer.toString(grade), context);
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Lancement de l'activité
					commencerEntrainement(examiner);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// The error alert comes after the handler's own failure handling.
				super.onFailure(error, content);
				CustomAlert.showErrorMessage(context, "Erreur", "Une erreur est survenue lors du téléchargement. Veuillez réessayer.");
			}
		});
	}

	protected void commencerEntrainement(final Examiner examiner) {
		Intent i = new Intent(context, ListeSituationsEntrainement.class);
		i.putExtra("examiner", examiner);
		startActivity(i);
	}

	protected int getSelectedGrade() {
		// The grade is the position of the selected text in the dan_array resource: with the third
		// entry selected, indexOf gives 2. The spinner therefore has to show the same strings as
		// this array, in the same order.
		List<String> dans = Arrays.asList(getResources().getStringArray(R.array.dan_array));
		return dans.indexOf(choixDan.getSelectedItem());
	}

}
