/*
 * Plays an audio stream in its own activity and reports back to the starting activity through
 * setResult. onCreate prepares the player without waiting; onPrepared starts it, and completion,
 * the back key or an error each lead to one of two finish helpers. Both helpers copy the caller's
 * callback extra into the result so the caller can match it to its request. onDestroy releases the
 * player on every path.
 */
package tv.getsee.mobilf.media;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays the mediaUrl extra with MediaPlayer. Back or the end of playback finishes it with
 * RESULT_OK, the callback extra and the position in ms; a player error finishes it with
 * RESULT_CANCELED, the callback extra and a message.
 */
public class AudioStreamActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final Logger log = LoggerFactory.getLogger(AudioStreamActivity.class);

    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mediaUrl = getIntent().getStringExtra("mediaUrl");
        log.info("play audio {}", mediaUrl);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(mediaUrl);
            // prepareAsync returns at once, and playback only starts in onPrepared, so the UI
            // thread does not wait while the stream buffers.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            log.error("cannot play audio {}", mediaUrl, e);
            // A bad URL or player state ends the activity right away; onDestroy still releases the
            // player.
            finishWithError(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finishWithPosition(mp.getCurrentPosition());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        log.error("audio player error {}, {}", what, extra);
        finishWithError("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and the result is set only once.
        return true;
    }

    @Override
    public void onBackPressed() {
        finishWithPosition(mediaPlayer.getCurrentPosition());
    }

    @Override
    protected void onDestroy() {
        mediaPlayer.release();
        super.onDestroy();
    }

    private void finishWithPosition(int position) {
        Intent data = new Intent();
        // -1 when the starting intent carried no callback extra.
        data.putExtra("callback", getIntent().getLongExtra("callback", -1));
        data.putExtra("position", position);
        setResult(RESULT_OK, data);
        finish();
    }

    private void finishWithError(String message) {
        Intent data = new Intent();
        data.putExtra("callback", getIntent().getLongExtra("callback", -1));
        data.putExtra("message", message);
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
