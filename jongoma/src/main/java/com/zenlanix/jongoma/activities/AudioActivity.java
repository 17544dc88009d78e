/*
 * Plays a remote audio stream under a centred title. onCreate builds the title view and a player
 * bar, then prepares the single mediaPlayer in the background. onPrepared starts playback and
 * shows the bar with no timeout. The activity is itself the bar's MediaPlayerControl, so every bar
 * button ends in one of the one-line overrides that forward to mediaPlayer, and onDestroy releases
 * that player.
 */
package com.zenlanix.jongoma.activities;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.TextView;

import com.zenlanix.jongoma.helpers.AudioController;

import java.io.IOException;

/**
 * Plays a post's audio, given as "audioTitle" and "audioURL", with a player bar that stays shown;
 * Back leaves.
 */
public class AudioActivity extends Activity implements MediaController.MediaPlayerControl, MediaPlayer.OnPreparedListener {

    private MediaPlayer mediaPlayer;
    private AudioController controller;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView = new TextView(this);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(20);
        // String.valueOf turns a missing extra into the text "null" instead of passing null to
        // Html.fromHtml.
        titleView.setText(Html.fromHtml(String.valueOf(getIntent().getStringExtra("audioTitle"))));
        setContentView(titleView);

        controller = new AudioController(this) {
            // The bar never hides, so Back, which its window takes, leaves the screen instead.
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    finish();
                }
                return super.dispatchKeyEvent(event);
            }
        };
        // The bar calls back into this activity, so its play, pause and seek reach mediaPlayer
        // through the overrides below.
        controller.setMediaPlayer(this);
        controller.setAnchorView(titleView);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        try {
            mediaPlayer.setDataSource(getIntent().getStringExtra("audioURL"));
            // prepareAsync returns at once, and start and the bar wait for onPrepared; if
            // setDataSource throws IOException, the title shows the error and the bar is never
            // shown.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            titleView.setText("Erreur de lecture");
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        controller.setEnabled(true);
        // A timeout of 0 keeps the bar up until it is hidden by code.
        controller.show(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After release the forwarding methods below must not touch mediaPlayer again.
        mediaPlayer.release();
    }

    @Override public void start() { mediaPlayer.start(); }
    @Override public void pause() { mediaPlayer.pause(); }
    @Override public int getDuration() { return mediaPlayer.getDuration(); }
    @Override public int getCurrentPosition() { return mediaPlayer.getCurrentPosition(); }
    @Override public void seekTo(int pos) { mediaPlayer.seekTo(pos); }
    @Override public boolean isPlaying() { return mediaPlayer.isPlaying(); }
    /**
     * No buffering progress is reported, so the bar's secondary progress stays at zero.
     */
    @Override public int getBufferPercentage() { return 0; }
    @Override public boolean canPause() { return true; }
    @Override public boolean canSeekBackward() { return true; }
    @Override public boolean canSeekForward() { return true; }
    @Override public int getAudioSessionId() { return mediaPlayer.getAudioSessionId(); }
}
