/*
 * Each player holds at most one MediaPlayer and one Uri. The static currentPlayer points to the
 * instance that is sounding, so starting a new Uri stops any other player. A main-looper Handler
 * reruns progressUpdater every 250 ms while playback runs. stop releases the MediaPlayer and
 * resets the views; it is reached on completion, on a load failure, on a new Uri and on detach.
 */
package com.zalrato.common.views;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrato.common.bug.DEBug;
import com.zalrato.school.R;

import java.util.Locale;

/**
 * Compact audio player: play/pause icon, progress and time. Its inner views are not clickable,
 * so a click on the player reaches the owner's listener, which calls play again. Calling play
 * with the Uri already loaded pauses or resumes it. Only one player sounds at a time.
 */
public class DEAudioPlayer extends LinearLayout {

    private static final int PROGRESS_INTERVAL = 250;

    /**
     * Shared by all players. It is set only once a Uri has been prepared, and cleared by that
     * player's stop.
     */
    private static DEAudioPlayer currentPlayer = null;

    private ImageView playIcon;
    private ProgressBar progress;
    private TextView timeText;

    private MediaPlayer mediaPlayer = null;
    private Uri currentUri = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            showProgress();
            // Rescheduling ends by itself once playback pauses or ends, so pausing needs no
            // removeCallbacks.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public DEAudioPlayer(Context context) {
        super(context);
        doInitViews();
    }

    public DEAudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInitViews();
    }

    public DEAudioPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        doInitViews();
    }

    private void doInitViews() {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(getContext()).inflate(R.layout.common_audio_player, this, true);
        playIcon = (ImageView) findViewById(R.id.common_audio_player_icon);
        progress = (ProgressBar) findViewById(R.id.common_audio_player_progress);
        timeText = (TextView) findViewById(R.id.common_audio_player_time);
        showStopped();
    }

    /**
     * Plays the audio at uri from the start, or pauses/resumes it when it is the one loaded.
     */
    public void play(Activity activity, Uri uri) {
        if (mediaPlayer != null && uri.equals(currentUri)) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                // The MediaPlayer stays loaded while paused, so the next play with the same Uri
                // resumes from the same position.
                playIcon.setImageResource(android.R.drawable.ic_media_play);
            } else {
                startPlayback();
            }
            return;
        }
        stop();
        // After its own stop this player is no longer currentPlayer, so this stops only a
        // different player that is still sounding.
        if (currentPlayer != null) {
            currentPlayer.stop();
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(activity, uri);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Releasing on completion means the next play of the same Uri loads it again
                    // and starts from the beginning.
                    stop();
                }
            });
            mediaPlayer.prepare();
            // The Uri and currentPlayer are recorded only after prepare succeeds. On failure the
            // catch reports the bug, and stop releases the half-built MediaPlayer.
            currentUri = uri;
            currentPlayer = this;
            startPlayback();
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "play", e).doReportBug();
            stop();
        }
    }

    private void startPlayback() {
        mediaPlayer.start();
        playIcon.setImageResource(android.R.drawable.ic_media_pause);
        // Removing first stops a resume from starting a second update loop next to one that is
        // still queued.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    /**
     * Releases the player and shows the stopped state.
     */
    private void stop() {
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentUri = null;
        if (currentPlayer == this) {
            currentPlayer = null;
        }
        showStopped();
    }

    private void showStopped() {
        playIcon.setImageResource(android.R.drawable.ic_media_play);
        progress.setProgress(0);
        timeText.setText("");
    }

    private void showProgress() {
        if (mediaPlayer == null) {
            return;
        }
        int duration = mediaPlayer.getDuration();
        int position = mediaPlayer.getCurrentPosition();
        // getDuration can be -1 when the length is unknown, and the floor of 1 keeps the bar's
        // maximum positive.
        progress.setMax(Math.max(duration, 1));
        progress.setProgress(position);
        timeText.setText(formatTime(position) + " / " + formatTime(duration));
    }

    private static String formatTime(int millis) {
        // Negative values show as 0:00, and 125000 ms gives 2:05.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A player that leaves the window releases its MediaPlayer and stops posting updates.
        stop();
        super.onDetachedFromWindow();
    }
}
