/*
 * Plays one audio file as soon as the screen opens, with a single button that pauses and resumes
 * it. The path comes from the intent's "url" extra and the title from "title". The MediaPlayer is
 * made in onCreate and released in onDestroy. The button's label follows the player: pause while
 * it plays, and play after it completes, fails to open or is paused.
 */
package grant.music.converter;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Plays the file named by the extra "url" and shows the extra "title", with one play/pause button.
 */
public class AudioPlayerActivity extends AppCompatActivity {

    /**
     * Lives from onCreate to onDestroy; the click listener and the completion listener both act on
     * this same instance.
     */
    MediaPlayer player = null;
    Button play_pause = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
        play_pause = (Button) findViewById(R.id.play_pause);
        player = new MediaPlayer();
        // Set before playback starts, so the label goes back to play when the file ends on its
        // own.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                play_pause.setText(R.string.play);
            }
        });
        try {
            player.setDataSource(getIntent().getStringExtra("url"));
            // prepare is synchronous, so the file is opened on the main thread before start; a
            // missing url extra or an unreadable file throws here and lands in the catch.
            player.prepare();
            player.start();
            play_pause.setText(R.string.pause);
        } catch (Exception e) {
            Log.e("player", "cannot play", e);
            // When the file could not be opened, the label shows play.
            play_pause.setText(R.string.play);
        }
        play_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle reads the player's state rather than the label, so it stays correct
                // after the completion listener has reset the label.
                if (player.isPlaying()) {
                    player.pause();
                    play_pause.setText(R.string.play);
                } else {
                    player.start();
                    play_pause.setText(R.string.pause);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player made in onCreate; it must not be used after this call.
        player.release();
    }
}
