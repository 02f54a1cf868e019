/*
 * Plays the video whose address comes in the VIDEO_URI extra, with standard media controls;
 * without an address it only shows a toast.
 */
package de.mirorix.alpregio.Churfranken;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import de.mirorix.api.WebUtils;

/**VideoViewActivity 
 * Plays a video by given URL.
 */
public class VideoViewActivity extends Activity {

    private VideoView mVideoView;
    private String path;
    public static final String VIDEO_URI = "VIDEO_URI";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.videoview_activity);
        
        mVideoView = (VideoView) findViewById(R.id.videoview);
        path = getIntent().getStringExtra(VIDEO_URI);
        if (path == null) {
            // Tell the user to provide a media file URL.
            Toast.makeText(this,
                "Please edit VideoViewDemo Activity, and set path" +
                " variable to your media file URL/path", Toast.LENGTH_LONG).show();
            
        } else {
            
            // The address is passed through WebUtils.rewriteUrl before playback.
            mVideoView.setVideoPath(WebUtils.rewriteUrl(path));
            mVideoView.setMediaController(new MediaController(this));
            mVideoView.requestFocus();
            // Playback starts at once, without waiting for user input.
            mVideoView.start();
        }
    }

    
}
