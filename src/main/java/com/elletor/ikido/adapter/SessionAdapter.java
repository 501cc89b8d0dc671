/*
 * Lists the SessionManager's sessions one per row, with each row's text taken from the Session's
 * toString.
 */
package com.elletor.ikido.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.elletor.ikido.model.Session;
import com.elletor.ikido.model.SessionManager;

public class SessionAdapter extends ArrayAdapter<Session> {

	public SessionAdapter(Context context, SessionManager sessionManager) {
		super(context, android.R.layout.simple_list_item_1, sessionManager.getSessions());
	}
}
