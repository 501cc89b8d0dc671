/*
 * Shows the names of the situations in the Examiner extra as a plain list, and opens
 * ListeAttaqueTechnique for the one tapped. The examiner field joins the two steps: onCreate reads
 * it and builds the names in list order, and the click handler looks up the same list by position.
 */
package com.elletor.ikido;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.elletor.ikido.model.Examiner;
import com.elletor.ikido.model.Situation;

import java.util.ArrayList;

/**
 * Lists the situations of the programme that Entrainement hands over as "examiner".
 */
public class ListeSituationsEntrainement extends SherlockListActivity {

	private Examiner examiner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		examiner = (Examiner) getIntent().getSerializableExtra("examiner");

		ArrayList<String> noms = new ArrayList<String>();
		for (Situation situation : examiner.getSituations()) {
			noms.add(situation.getNom());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, noms));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent i = new Intent(this, ListeAttaqueTechnique.class);
		// The position is also an index into getSituations, because the names were added in that
		// list's order. The Situation object itself goes along as the extra.
		i.putExtra("situation", examiner.getSituations().get(position));
		startActivity(i);
	}
}
