/*
 * Detail screen for one attack and technique of a situation, both read from the intent extras
 * "attaque_technique" and "situation". On opening it shows both names and plays the attack sound,
 * then the technique sound, through the shared MediaPlayerManager; the play button queues them
 * again. The answer button loads the answer image into the ImageView through Universal Image
 * Loader behind a progress dialog. The options menu offers a video screen only when the pair has a
 * video.
 */
package com.elletor.ikido;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.elletor.ikido.model.AttaqueTechnique;
import com.elletor.ikido.model.Situation;
import com.elletor.ikido.utils.MediaPlayerManager;

public class DetailAttaqueTechnique extends SherlockActivity {

	private Context context;

	private Situation situation;

	private AttaqueTechnique attaqueTechnique;

	private TextView titleSituation, titleAttaqueTechnique;

	private ImageView reponse;

	private Button playSound, voirReponse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_attaque_technique);

		context = this;

		// Both objects come only from the extras, and the views below read their names, so the
		// launching intent must carry them.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			attaqueTechnique = (AttaqueTechnique) extras.get("attaque_technique");
			situation = (Situation) extras.get("situation");
		}

		titleSituation = (TextView) findViewById(R.id.textView_title_situation);
		titleAttaqueTechnique = (TextView) findViewById(R.id.textView_title_attaque_technique);
		playSound = (Button) findViewById(R.id.button_play_sound);
		voirReponse = (Button) findViewById(R.id.button_voir_reponse);
		reponse = (ImageView) findViewById(R.id.imageView_reponse);

		titleSituation.setText(situation.getNom());
		titleAttaqueTechnique.setText(attaqueTechnique.getNom());

		playSound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
		});

		voirReponse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fade-in displayer runs for 10000 ms, that is ten seconds, each time the
				// answer image is shown.
				DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new FadeInBitmapDisplayer(10000)).build();

				ImageLoader.getInstance().displayImage(attaqueTechnique.getMediaAttaque(context), reponse, options,
						new ImageLoadingListener() {

							private ProgressDialog progressDialog;

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								// The dialog is indeterminate and can be cancelled with the back
								// key, but setCanceledOnTouchOutside(false) stops a stray tap
								// outside it from closing it.
								progressDialog = ProgressDialog.show(context, "Veuillez patienter", "Chargement en cours ...", true, true);
								progressDialog.setCanceledOnTouchOutside(false);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								// The field is set only in onLoadingStarted, so the null check
								// covers a failure reported before the start callback.
								if (progressDialog != null) {
									progressDialog.dismiss();
								}

								// Only the reason's type name is shown to the user, not the
								// underlying cause.
								Toast.makeText(context, failReason.getType().toString(), Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}

								// After the displayer has set the bitmap, the fade_in_out
								// animation plays on the same view.
								ImageView imageView = (ImageView) view;
								Animation fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_out);
								imageView.startAnimation(fadeAnimation);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
							}
						});
			}
		});

		play();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called each time the menu opens, on the same menu: what an earlier call added goes first.
		menu.clear();
		// Only a pair with a video gets the examen menu, which holds the video item handled below.
		if (attaqueTechnique.hasVideo()) {
			getSupportMenuInflater().inflate(R.menu.examen, menu);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_video:
			Intent i = new Intent(context, VideoActivity.class);
			// VideoActivity receives whatever getVideoAttaqueTechnique returns for this context,
			// under the "video" extra.
			i.putExtra("video", attaqueTechnique.getVideoAttaqueTechnique(context));
			startActivity(i);
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void play() {
		// The attack sound is queued before the technique sound, so playQueue plays them in that
		// order.
		MediaPlayerManager playerManager = MediaPlayerManager.getInstance();
		playerManager.addQueue(attaqueTechnique.getSonAttaque(context));
		playerManager.addQueue(attaqueTechnique.getSonTechnique(context));
		playerManager.playQueue();
	}

}
