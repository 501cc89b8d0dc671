/*
 * Lists the sessions held by a SessionManager from the intent extras and lets a valid user start
 * one as an exam. Tapping a session fetches the user's programme for it from the server. A reply
 * without an error key becomes an Examiner handed to Examen; a reply with one shows its text in a
 * toast. The create button opens SessionForm.
 */
package com.elletor.ikido;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.elletor.ikido.adapter.SessionAdapter;
import com.elletor.ikido.model.Examiner;
import com.elletor.ikido.model.Session;
import com.elletor.ikido.model.SessionManager;
import com.elletor.ikido.model.User;
import com.elletor.ikido.utils.IKidoClient;
import com.elletor.ikido.utils.ProgressJsonHttpResponseHandler;
import com.elletor.ikido.utils.Webservices;

import org.json.JSONObject;

public class ListeSessions extends SherlockListActivity {

	private Context context;
	private SessionManager sessionManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_list_session);
		context = this;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			sessionManager = (SessionManager) extras.get("session_manager");
		
		/*
		 * Gestion du bouton créer une session
		 */
		findViewById(R.id.button_creer_session).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, SessionForm.class);
				startActivity(i);
			}
		});
		
		setListAdapter(new SessionAdapter(context, sessionManager));
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		final Session session = (Session) l.getAdapter().getItem(position);
		User user = User.getInstance();
		
		// With an invalid user the tap does nothing.
		if (user.isValid()) {
			
			final AsyncHttpClient client = IKidoClient.getInstance();
			RequestParams params = new RequestParams();
			params.put("id_user", Integer.toString(user.getId()));
			params.put("id_session", Integer.toString(session.getId()));
			
			client.get(Webservices.PROGRAMME_URL,
					params,
					new ProgressJsonHttpResponseHandler(context) {
						
						@Override
						protected void cancelRequests() {
							super.cancelRequests();
							// Also cancels this client's requests for this context, interrupting
							// ones already in flight.
							client.cancelRequests(context, true);
						}
						
						@Override
						public void onSuccess(JSONObject response) {
							super.onSuccess(response);
							
							// Replies that arrive after cancellation are dropped.
							if (!cancelled) {
								if (!response.has("error")) {
									// Examiner is built from the whole reply and travels as an
									// intent extra, so it must be Serializable or Parcelable for
									// putExtra to accept it.
									Examiner examiner = new Examiner(response);
									
									Intent i = new Intent(context, Examen.class);
									i.putExtra("examiner", examiner);
									ListeSessions.this.startActivity(i);

									// Finishing here means that leaving the exam does not return
									// to this list.
									ListeSessions.this.finish();
								} else {
									Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
								}
							}
						}//onSuccess()
					}
			);
			
		}
	}
}
