/*
 * Starts a VideoView on the URI in the intent's "URL" extra and sets the activity title from its
 * "TITLE" extra. Both extras are read only in onCreate.
 */
package com.lorsavia.android.CabinetMakerFDM.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the media at the "URL" extra, titled with the "TITLE" extra.
 */
public class MediaPlayerActivity extends LorsaviaActivity
{
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setTitle(getIntent().getStringExtra("TITLE"));
      VideoView videoView = new VideoView(this);
      setContentView(videoView);
      videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("URL")));
      // VideoView holds a start request made before the media is prepared and begins playback once
      // it is ready.
      videoView.start();
   }
}
