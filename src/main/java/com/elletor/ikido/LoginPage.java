/*
 * Logs a user in from an identifier and a password. A tap on the connect button posts both to the
 * connexion web service. When the reply's connexion is ok, the user singleton is filled from
 * user_info and the home screen replaces this one; every other reply shows the same warning
 * dialog.
 */
package com.elletor.ikido;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.elletor.ikido.model.User;
import com.elletor.ikido.utils.IKidoClient;
import com.elletor.ikido.utils.ProgressJsonHttpResponseHandler;
import com.elletor.ikido.utils.Webservices;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPage extends SherlockActivity {
    
	private Button buttonSeConnecter;
    private EditText editTextIdentifiant;
    private EditText editTextMotDePasse;

    private Context context;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Kept so the anonymous listeners below can reach the activity, since this inside them
        // refers to the listener.
        context = this;
        setContentView(R.layout.activity_connexion);


        editTextIdentifiant = (EditText) findViewById(R.id.editTextIdentifiant);
        editTextMotDePasse = (EditText) findViewById(R.id.editTextMotDePasse);

        buttonSeConnecter = (Button) findViewById(R.id.buttonSeConnecter);
        buttonSeConnecter.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                AsyncHttpClient client = IKidoClient.getInstance();
                RequestParams params = new RequestParams();
                // Both values are sent exactly as typed, with no trimming and no empty check.
                params.put("login", editTextIdentifiant.getText().toString());
                params.put("password", editTextMotDePasse.getText().toString());
                
                System.out.println(Webservices.CONNEXION_URL);
                
                // The credentials go in the POST body, not in the URL that servers and proxies log.
                client.post(Webservices.CONNEXION_URL,
                        params,
                        new ProgressJsonHttpResponseHandler(context) {
                            
                            @Override
                            public void onSuccess(JSONObject response) {
                                
                                // Replies that arrive after cancellation are ignored.
                                if( !isCancelled() ) {

                                    try {
                                        String connexion = response.optString("connexion");

                                        // && binds tighter than ||, so this reads (not null and
                                        // ok) or error. Both ok and error enter this branch, and
                                        // any other value goes to the final else.
                                        if (connexion != null && connexion.equals("ok") || connexion.equals("error")) {
                                            if (connexion.equals("ok")) {
                                                User user = User.getInstance();
                                                // getJSONObject throws when user_info is missing,
                                                // which lands in the catch and shows the warning
                                                // instead of logging in.
                                                user.login(context, response.getJSONObject("user_info"));

                                                Intent i = new Intent(context, Accueil.class);
                                                LoginPage.this.startActivity(i);
                                                // Finishing removes the login page, so going back
                                                // from the home screen does not return to it.
                                                LoginPage.this.finish();
                                            } else {
                                                // The server's message goes only to the log; the
                                                // user sees a fixed text.
                                                Log.e("Login", response.optString("message"));
                                                showErrorDialog("Attention", "Veuillez vérifier vos identifiants");
                                            }
                                        } else {
                                            showErrorDialog("Attention", "Veuillez vérifier vos identifiants");
                                        }
                                    } catch (JSONException e) {
                                        // A malformed reply is shown to the user as a credentials
                                        // problem.
                                        showErrorDialog("Attention", "Veuillez vérifier vos identifiants");
                                        e.printStackTrace();
                                    }
                                    
                                }
                            }
                        }
                );
              
            }
        });
        
    }

}
