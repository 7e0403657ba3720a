/*
 * Starts looping playback of a URL in a VideoView for a LoadingFragment. It returns early when the
 * fragment's videoReady is already set, and it sets videoStarted once start was requested without
 * an exception. Looping works by seeking back on completion before N, and by setLooping once
 * rendering starts from N on. Errors hide the view.
 */
package app.billing;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

import com.peldevan.LoadingFragment;

public class VideoPlayTask implements Runnable {
    public final LoadingFragment frg;
    public final String videoUrl;
    public final VideoView videoView;

    public VideoPlayTask(LoadingFragment frg, String videoUrl, VideoView videoView) {
        this.frg = frg;
        this.videoUrl = videoUrl;
        this.videoView = videoView;
    }

    @Override
    public void run() {
        // Synchronizing on this task only serializes runs of the same instance.
        synchronized (this) {
            if (this.frg.videoReady) return;

            try {
                Uri uri = Uri.parse(this.videoUrl);
                if (uri == null) {
                    Log.d("[BRBR] LoadingFragment", "Failed playVideo(). Because: Failed Uri.parse(" + this.videoUrl + ")");
                    return;
                }
                this.videoView.setVisibility(View.VISIBLE);
                this.videoView.setVideoURI(uri);
                this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.d("[BRBR] LoadingFragment", "onError(). what: " + what + ", extra: " + extra);
                        videoView.setVisibility(View.INVISIBLE);
                        // Returning true marks the error as handled, so VideoView shows no error
                        // dialog of its own.
                        return true;
                    }
                });
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            Log.d("[BRBR] LoadingFragment", "onCompletion()");
                            // Before N, looping is done by hand: rewind and restart on each
                            // completion.
                            mp.seekTo(0);
                            mp.start();
                        }
                    });
                }
                this.videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            Log.d("[BRBR] LoadingFragment", "onInfo()");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // From N on, looping is set once the first frame renders, so no
                                // completion listener is installed there.
                                mp.setLooping(true);
                            }
                        }
                        // Returning false leaves other info handling to continue.
                        return false;
                    }
                });

                // VideoView defers the actual start until the player is prepared.
                this.videoView.start();
            } catch (Exception e) {
                e.printStackTrace();
                this.videoView.setVisibility(View.INVISIBLE);
                return;
            }

            // Set only after start was requested without an exception; a later playback error
            // hides the view but does not reset this flag.
            this.frg.videoStarted = true;
            Log.d("[BRBR] LoadingFragment", "Finished playVideo()");
        }
    }
}
