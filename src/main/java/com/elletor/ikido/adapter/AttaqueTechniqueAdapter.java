/*
 * Draws attack-techniques in the platform's checked list row, taking each row's text from the
 * item's name rather than from toString. The check state is read from the shared User's
 * Progression on every getView, so a redrawn list shows marks added since.
 */
package com.elletor.ikido.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.elletor.ikido.model.AttaqueTechnique;
import com.elletor.ikido.model.Progression;
import com.elletor.ikido.model.User;

import java.util.List;

/**
 * A situation's attack-techniques by name, checked when the user's Progression holds their
 * reference.
 */
public class AttaqueTechniqueAdapter extends ArrayAdapter<AttaqueTechnique> {

	public AttaqueTechniqueAdapter(Context context, List<AttaqueTechnique> attaqueTechniques) {
		super(context, android.R.layout.simple_list_item_checked, attaqueTechniques);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
		AttaqueTechnique attaqueTechnique = getItem(position);
		Progression progression = User.getInstance().getProgression();

		view.setText(attaqueTechnique.getNom());
		// A signed-out user has a null Progression, so the row is left unchecked and has is never
		// called on null.
		view.setChecked(progression != null && progression.has(attaqueTechnique.getReference()));
		return view;
	}
}
