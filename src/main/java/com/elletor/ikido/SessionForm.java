/*
 * Lets the user choose a dan and an exam length, then asks the server to create a session. On
 * success it opens Examen with the resulting Examiner. The start button stays disabled while the
 * spinner is on its first position and while the seek bar is being dragged. Seek bar progress runs
 * from 0 to 10 and maps to 5 to 15 minutes. A click sends the grade, the user id and the minutes.
 * A reply without an "error" key becomes an Examiner passed as an intent extra; a reply with one
 * shows that text in a toast.
 */
package com.elletor.ikido;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.elletor.ikido.model.Examiner;
import com.elletor.ikido.model.User;
import com.elletor.ikido.utils.IKidoClient;
import com.elletor.ikido.utils.ProgressJsonHttpResponseHandler;
import com.elletor.ikido.utils.Webservices;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SessionForm extends SherlockActivity {
	/**
	 * These are exam lengths in minutes; the seek bar's max is their difference, 10, and
	 * MINIMAL_VALUE is added back wherever progress is read.
	 */
	private static final int MAXIMAL_VALUE = 15;
	private static final int MINIMAL_VALUE = 5;

	private Context context;

	private Spinner choixDan;
	private TextView temps ;
	private SeekBar choixTemps;
	private Button commencer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_form);

		context = this;

		choixDan = (Spinner)findViewById(R.id.spinner_choix_dan);
		temps = (TextView) findViewById(R.id.textView_seek_bar);
		choixTemps = (SeekBar)findViewById(R.id.seekBar_choix_temps);
		commencer = (Button)findViewById(R.id.button_commencer_examen);
				
		choixDan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The first spinner position counts as no dan chosen.
				if(choixDan.getSelectedItemPosition() <= 0)
					commencer.setEnabled(false);
				else 
					commencer.setEnabled(true);
			}

			public void onNothingSelected(AdapterView<?> parent) { }
		});

		choixTemps.setMax(MAXIMAL_VALUE - MINIMAL_VALUE);
		choixTemps.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// The button is disabled when a drag starts, and the spinner rule is applied again
			// when the drag ends.
			public void onStopTrackingTouch(SeekBar seekBar) { enableButton(); }
			public void onStartTrackingTouch(SeekBar seekBar) { commencer.setEnabled(false); }
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { setSeekBarProgress(progress); }
		});

		// This labels the starting progress. setProgress(5) then fires onProgressChanged, so the
		// form opens showing 10 minutes.
		setSeekBarProgress(choixTemps.getProgress());
		choixTemps.setProgress(MINIMAL_VALUE);

		commencer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				User user = User.getInstance();

				int grade = getSelectedGrade();

				if(user.isValid() && grade > 0) {
					AsyncHttpClient client = IKidoClient.getInstance();

					RequestParams params = new RequestParams();
					params.put("grade", Integer.toString(grade));
					params.put("id_user", Integer.toString(user.getId()));
					// The minutes are progress plus 5; for example, progress 3 sends "8".
					params.put("tpsExam", Integer.toString(choixTemps.getProgress() + MINIMAL_VALUE));

					client.get(Webservices.CREATE_SESSION_URL, params, new ProgressJsonHttpResponseHandler(context) {
						@Override
						public void onSuccess(JSONObject response) {							
							if (!response.has("error")) {
								Examiner examiner = new Examiner(response);

								Intent i = new Intent(context, Examen.class);

								// Examiner is Serializable, which is how it travels in the intent.
								i.putExtra("examiner", examiner);
								startActivity(i);
							} else {
								Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * The grade is the selected item's index within dan_array. The first entry gives 0 and an item
	 * missing from the array gives -1, and onClick rejects both through its grade > 0 check.
	 */
	public int getSelectedGrade() {
		List<String> dans = Arrays.asList(getResources().getStringArray(R.array.dan_array));

		return dans.indexOf(choixDan.getSelectedItem());
	}

	/**
	 * Applies the same rule as the spinner listener, so the button's state after a drag matches
	 * the current dan choice.
	 */
	protected void enableButton() {
		if(choixDan.getSelectedItemPosition() <= 0)
			commencer.setEnabled(false);
		else 
			commencer.setEnabled(true);
	}

	public void setSeekBarProgress(int progress) {
		temps.setText("Temps d'examen : " + (progress + MINIMAL_VALUE) + " minutes");
	}
}
