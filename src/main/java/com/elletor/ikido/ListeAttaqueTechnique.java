/*
 * Lists the attack/technique items of a Situation received as an intent extra, with a button that
 * plays the situation's sound. Tapping an item, for a valid user only, records its reference in
 * the user's progression and saves it. The tap then refreshes the list and opens the detail screen
 * for that item.
 */
package com.elletor.ikido;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.elletor.ikido.adapter.AttaqueTechniqueAdapter;
import com.elletor.ikido.model.AttaqueTechnique;
import com.elletor.ikido.model.Progression;
import com.elletor.ikido.model.Situation;
import com.elletor.ikido.model.User;
import com.elletor.ikido.utils.MediaPlayerManager;

public class ListeAttaqueTechnique extends SherlockListActivity {
	
	private static final String TAG = "ListeAttaqueTechnique";
	
	private Context context;
	
	private Button playSound;
	
	private Situation situation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_liste_attaque_technique);
		context = this;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			situation = (Situation) extras.get("situation");
		
		// Without the extra, the title and list are left unset.
		if (situation != null) {
			getSupportActionBar().setTitle(situation.getNom());
			setListAdapter(new AttaqueTechniqueAdapter(context, situation.getAttaqueTechniques()));
		}
		
		playSound = (Button) findViewById(R.id.button_play_sound);
		
		playSound.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				MediaPlayerManager playerManager = MediaPlayerManager.getInstance();
				// Goes through the shared player singleton, the same one Examen queues its sounds
				// on.
				playerManager.play( situation.getSon(context) );
				
			}
		});
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		AttaqueTechnique attaqueTechnique = (AttaqueTechnique) l.getAdapter().getItem(position);

		User user = User.getInstance();
		// An invalid user gets no response to the tap: nothing is recorded or opened.
		if (user.isValid()) {
			
			Progression progression = user.getProgression();
			progression.put(context, attaqueTechnique.getReference());
			
			// A failed save is not reported, and the detail screen still opens.
			if (progression.save(context)) {
				Log.i(TAG, "Sauvegarde de la progression OK !");
			}
			
			((AttaqueTechniqueAdapter) l.getAdapter()).notifyDataSetChanged();
			
			Intent i = new Intent(context, DetailAttaqueTechnique.class);
			// The detail screen receives both the situation and the tapped item.
			i.putExtra("situation", this.situation);
			i.putExtra("attaque_technique", attaqueTechnique);
			
			startActivity(i);
		}
	}
}
