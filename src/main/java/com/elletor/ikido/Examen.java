/*
 * Runs one timed exam over the questions of an Examiner received as an intent extra. Each question
 * queues three sounds (situation, attack, technique), and onPlaybackFinished fills in the names
 * and swaps the image as each one ends. The end of the queue starts a countdown of the examiner's
 * reflection time, and either the countdown's end or the answer button switches to the answer
 * screen. A grade button posts a mark of 0, 5 or 10, and only a server reply with ajoutNote true
 * moves on to the next question. After the last question the session mark is posted, then the
 * result is fetched and shown in a dialog that closes the activity.
 */
package com.elletor.ikido;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elletor.ikido.model.AttaqueTechnique;
import com.elletor.ikido.model.Examiner;
import com.elletor.ikido.model.Resultat;
import com.elletor.ikido.model.Situation;
import com.elletor.ikido.utils.CountdownTimer;
import com.elletor.ikido.utils.IKidoClient;
import com.elletor.ikido.utils.MediaPlayerManager;
import com.elletor.ikido.utils.ProgressJsonHttpResponseHandler;
import com.elletor.ikido.utils.Webservices;

import org.json.JSONException;
import org.json.JSONObject;

public class Examen
		extends SherlockActivity
		implements
		CountdownTimer.OnTickListener,
		MediaPlayerManager.OnQueueFinishedListener,
		View.OnClickListener {
	
	private static final String TAG = "Examen";
	
	private Context context;
	private Examiner examiner;
	private Situation currentSituation;
	private AttaqueTechnique currentAttaque;
	/**
	 * Index of the next question to load, not of the one on screen: changeQuestion increments it
	 * after loading.
	 */
	private int currentQuestion;

	private MediaPlayerManager mediaPlayer;
	private CountdownTimer timer;
	
	private TextView leftAnswers;
	private TextView situationAttaqueTechnique;
	private TextView timeLeft;
	
	private ImageView imageViewMedia;
	
	/**
	 * True only while the answer layout is shown, so onPrepareOptionsMenu offers the video entry
	 * only then.
	 */
	private boolean canShowVideo = false;
	
	/**
	 * switchViewTo keeps exactly one of these three layouts visible.
	 */
	private enum TypeLayout {IMAGE_MEDIA, TIMER, ANSWER};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_examen);
		context = this;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The extra is required: changeQuestion, called at the end of onCreate, reads examiner
			// at once.
			examiner = (Examiner) extras.get("examiner");
		}
		
		leftAnswers = (TextView) findViewById(R.id.textView_left_answers);
		situationAttaqueTechnique = (TextView) findViewById(R.id.textView_situation_attaque_technique);
		timeLeft = (TextView) findViewById(R.id.textView_time_left);
		imageViewMedia = (ImageView) findViewById(R.id.imageView_media);

		findViewById(R.id.button_answer).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stopping the countdown keeps its onFinish from switching to the answer layout
				// again later.
				timer.cancel();
				switchViewTo(TypeLayout.ANSWER);
			}
		});
		
		// The three grade buttons share onClick below, which tells them apart by view id.
		findViewById(R.id.button_answer_0).setOnClickListener(this);
		findViewById(R.id.button_answer_5).setOnClickListener(this);
		findViewById(R.id.button_answer_10).setOnClickListener(this);
		
		findViewById(R.id.button_quitter_examen).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		currentQuestion = 0;
		
		mediaPlayer = MediaPlayerManager.getInstance();
		// Registered before the first changeQuestion so that the end of its sound queue starts the
		// timer.
		mediaPlayer.setOnQueueFinishedListener(this);
		changeQuestion();
		
	}
	
	public void changeQuestion() {
		// With size 3, indexes 0, 1 and 2 are loaded; the grade after the third question calls
		// this with currentQuestion at 3, which ends the test.
		if ( currentQuestion < examiner.size() ) {
			switchViewTo(TypeLayout.IMAGE_MEDIA);

			// Cleared because onPlaybackFinished appends each name to this text.
			situationAttaqueTechnique.setText("");
			leftAnswers.setText("Questions restantes : " + examiner.leftAnswers() + "/" + examiner.size());

			currentSituation = examiner.getSituation(currentQuestion);
			currentAttaque = (AttaqueTechnique) examiner.getItem(currentQuestion);
			
			// Queue order matters: onPlaybackFinished matches each finished path against these
			// same getters, and the last one moves the screen to the timer layout.
			mediaPlayer.addQueue(currentSituation.getSon(context));
			mediaPlayer.addQueue(currentAttaque.getSonAttaque(context));
			mediaPlayer.addQueue(currentAttaque.getSonTechnique(context));
			
			mediaPlayer.playQueue();
			
			ImageLoader.getInstance().displayImage(
				currentSituation.getMedia(context),
				imageViewMedia
			);
			
			currentQuestion++;
		} else {
			finishTest();
		}
	}
	
	private void finishTest() {
		
		AsyncHttpClient client = IKidoClient.getInstance();
		RequestParams params = new RequestParams();
		// The session mark is posted only once every question has been graded, and the result is
		// requested only when the server confirms with ajoutNote.
		params.put("id_session", Integer.toString(examiner.getSessionId()));
		
		client.get(Webservices.ADD_MARK_SESSION_URL,
				params,
				new ProgressJsonHttpResponseHandler(context) {
					
					@Override
					protected void cancelRequests() {
						super.cancelRequests();
						// Besides the handler's own cancellation, this drops the client's requests
						// made for this context; true lets requests already running be
						// interrupted.
						client.cancelRequests(context, true);
					}
					
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						
						// A reply that arrives after cancellation is ignored. A missing ajoutNote
						// makes getBoolean throw, which is only printed, so no result is shown.
						if (!cancelled) {
							try {
								if (response.getBoolean("ajoutNote"))
									showResult();
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
		);
		
	}
	
	private void showResult() {
		AsyncHttpClient client = IKidoClient.getInstance();
		RequestParams params = new RequestParams();
		params.put("id_session", Integer.toString(examiner.getSessionId()));
		
		client.get(Webservices.RESULT_URL,
				params,
				new ProgressJsonHttpResponseHandler(context) {
					
					@Override
					protected void cancelRequests() {
						super.cancelRequests();
						client.cancelRequests(context, true);
					}
					
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						
						if (!cancelled) {
							// Resultat builds the dialog's title and message from the raw reply.
							Resultat resultat = new Resultat(response);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							
							builder.setTitle(resultat.getTitle());
							builder.setMessage(resultat.getMessage());
							builder.setNeutralButton(
									"Fermer",
									new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// Closing the dialog also ends the exam activity.
											finish();
										}
									}
							);
							
							builder.show();
						}
					}
				}
		);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// While paused, the end of the queue must not start a countdown, so the listener is
		// swapped for the dummy and the queue is cancelled.
		MediaPlayerManager mediaPlayer = MediaPlayerManager.getInstance();
		mediaPlayer.setOnQueueFinishedListener(MediaPlayerManager.dummyListener);
		mediaPlayer.cancelQueue();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onPause hands the player a dummy listener; the next questions need this one back.
		mediaPlayer.setOnQueueFinishedListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer exists only after a first sound queue has finished.
		if (timer != null)
			timer.cancel();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called each time the menu opens, on the same menu: what an earlier call added goes first.
		menu.clear();
		// Short-circuit: hasVideo is only asked while the answer layout is shown.
		if (canShowVideo && currentAttaque.hasVideo())
			getSupportMenuInflater().inflate(R.menu.examen, menu);
		else
			getSupportMenuInflater().inflate(R.menu.empty_examen, menu);
			
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_video:
				showVideo();
				break;
			
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void showVideo() {
		// Checked again here because the menu entry may still be showing from an earlier state.
		if (currentAttaque.hasVideo()) {
			Intent i = new Intent(context, VideoActivity.class);
			i.putExtra("video", currentAttaque.getVideoAttaqueTechnique(context));
			startActivity(i);
		}
		else
			Toast.makeText(context, "Pas de vidéo disponible", Toast.LENGTH_SHORT).show();
	}
	

	private void switchViewTo(TypeLayout typeLayout) {
		
		RelativeLayout layoutImageView = (RelativeLayout) findViewById(R.id.layout_imageView);
		RelativeLayout layoutTimer = (RelativeLayout) findViewById(R.id.layout_timer);
		RelativeLayout layoutAnswer = (RelativeLayout) findViewById(R.id.layout_answer);
		
		// All three are hidden first so that only the chosen one is visible afterwards.
		layoutImageView.setVisibility(View.GONE);
		layoutTimer.setVisibility(View.GONE);
		layoutAnswer.setVisibility(View.GONE);
	
		switch (typeLayout) {
			case IMAGE_MEDIA:
				this.canShowVideo = false;
				layoutImageView.setVisibility(View.VISIBLE);
				break;
				
			case TIMER:
				this.canShowVideo = false;
				layoutTimer.setVisibility(View.VISIBLE);
				break ;
				
			case ANSWER:
				this.canShowVideo = true;
				layoutAnswer.setVisibility(View.VISIBLE);
				
				// The answer screen shows the attack/technique media, not the situation image.
				ImageLoader.getInstance().displayImage(
					currentAttaque.getMediaAttaqueTechnique(this),
					(ImageView) findViewById(R.id.imageView_reponse)
				);
				
				break;
				
			default:
				break;
		}
		
		// Makes the action bar call onPrepareOptionsMenu again, so the video entry follows
		// canShowVideo.
		invalidateOptionsMenu();
	}
	
	@Override
	public void onTick(long millisUntilFinished) {
		System.out.println(millisUntilFinished);
		// Shown in seconds with one decimal: 12345 ms gives 12.345, times 10 is 123.45, which
		// rounds to 123 and becomes 12.3.
		double round = millisUntilFinished / 1000.0;
		timeLeft.setText(String.valueOf(Math.round(round * 10.0) / 10.0));
	}

	@Override
	public void onFinish() {
		switchViewTo(TypeLayout.ANSWER);
	}

	@Override
	public void onQueueFinished() {
		// Reflection time is in seconds while the countdown takes milliseconds and ticks every 50
		// ms; for example, 10 s gives 10000 ms and about 200 ticks.
		timer = new CountdownTimer(this.examiner.getReflexionTime() * 1000, 50, this);
		timer.start();
	}

	@Override
	public void onPlaybackFinished(String path) {
		if (path != null) {
			
			String lineSeparator = System.getProperty("line.separator");
			
			// Paths are recomputed and compared in this order, so if two getters return the same
			// path the earlier branch wins.
			if (path.equals( currentSituation.getSon(context) )) {
				// The situation name replaces the text, and the image switches to the attack
				// media.
				situationAttaqueTechnique.setText(currentSituation.getNom());
				
				ImageLoader.getInstance().displayImage(
					currentAttaque.getMediaAttaque(context),
					imageViewMedia
				);
				
			}	else if (path.equals( currentAttaque.getSonAttaque(context) )) {
				// Names build up one per line: situation, then attack, then technique.
				situationAttaqueTechnique.setText(
					situationAttaqueTechnique.getText()
					+ lineSeparator
					+ currentAttaque.getNomAttaque()
				);
				
			}	else if (path.equals( currentAttaque.getSonTechnique(context) )) {
				situationAttaqueTechnique.setText(
					situationAttaqueTechnique.getText()
					+ lineSeparator
					+ currentAttaque.getNomTechnique()
				);
				
				// The technique sound is queued last, so its end moves the screen to the timer
				// layout.
				switchViewTo(TypeLayout.TIMER);
			}
		} else {
			Log.e(TAG, "Path is null");
		}
	}

	@Override
	public void onClick(final View v) {
		AsyncHttpClient client = IKidoClient.getInstance();
		RequestParams params = new RequestParams();
		params.put("id_session", Integer.toString(examiner.getSessionId()));
		// The mark is tied to the reference of the item that changeQuestion loaded last.
		params.put("id_refexaminer", Integer.toString(currentAttaque.getReference()));
		
		switch (v.getId()) {
			case R.id.button_answer_0:
				params.put("note", Integer.toString(0));
				break;
				
			case R.id.button_answer_5:
				params.put("note", Integer.toString(5));
				break;
				
			case R.id.button_answer_10:
				params.put("note", Integer.toString(10));
				break;

			default:
				break;
		}
		
		// changeQuestion runs only after the server confirms the mark, so a rejected post leaves
		// the answer screen up and a grade can be pressed again.
		client.get(Webservices.ADD_MARK_PROGRAMME_URL,
				params,
				new ProgressJsonHttpResponseHandler(context) {
					
					@Override
					protected void cancelRequests() {
						super.cancelRequests();
						client.cancelRequests(context, true);
					}
					
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						
						if (!cancelled) {
							try {
								if (response.getBoolean("ajoutNote")) {
									changeQuestion();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}
				}
		);
		
	}

}
