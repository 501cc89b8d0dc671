/*
 * Plays a video full screen in a VideoView built in code, with playback controls, and starts it at
 * once on the URI parsed from the intent's "video" string.
 */
package com.elletor.ikido;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Plays the video whose address comes as the "video" extra.
 */
public class VideoActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VideoView videoView = new VideoView(this);
		setContentView(videoView);

		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("video")));
		videoView.start();
	}
}
