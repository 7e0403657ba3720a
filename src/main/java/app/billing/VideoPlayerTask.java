/*
 * Plays a URL in the given BVideoView for the loading fragment, unless fragment.videoReady is
 * already set. Playback loops: below Android N the player restarts on completion, and from N
 * setLooping is switched on once rendering starts. fragment.videoStarted is set only when start
 * returns without throwing. A player error or a thrown exception hides the view.
 */
package app.billing;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.peldevan.LoadingFragment;
import com.peldevan.util.BVideoView;

public class VideoPlayerTask implements Runnable {
    public final LoadingFragment fragment;
    public final String url;
    public final BVideoView videoView;

    public VideoPlayerTask(LoadingFragment fragment, String url, BVideoView videoView) {
        this.fragment = fragment;
        this.url = url;
        this.videoView = videoView;
    }

    @Override
    public void run() {
        // This lock only keeps two runs of this same task object from overlapping.
        synchronized (this) {

            if(fragment.videoReady){
                return;
            }

            try {

                Uri uri = Uri.parse(url);

                if (uri == null) {
                    Log.d("[BRBR] LoadingFragment", "Failed playCustomeVideo(). Because: " + "Failed Uri.parse(" + url + ")");
                    return;
                }

                // The view is made visible before the URI is set. The error paths hide it again.
                videoView.setVisibility(View.VISIBLE);

                videoView.setVideoURI(uri);

                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        Log.d("[BRBR] LoadingFragment", "onError(). what: " + String.valueOf(what) + ", extra: " + String.valueOf(extra));

                        videoView.setVisibility(View.INVISIBLE);

                        // Returning true marks the error as handled, so VideoView does not show
                        // its own error message.
                        return true;
                    }
                });

                //N 미만에서는 재생 완료 시 처음부터 다시 재생
                if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            Log.d("[BRBR] LoadingFragment", "onCompletion()");
                            mp.seekTo(0);
                            mp.start();
                        }
                    });
                }

                videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {

                            Log.d("[BRBR] LoadingFragment", "onInfo()");

                            // From Android N, looping is turned on at the player once the first
                            // frame renders, instead of restarting on completion.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                mp.setLooping(true);
                            }

                            return false;
                        }

                        return false;
                    }
                });

                videoView.start();

            }
            catch (Exception e){
                e.printStackTrace();
                videoView.setVisibility(View.INVISIBLE);
                return;
            }

            // Later errors reported through the error listener hide the view but do not reset this
            // flag.
            fragment.videoStarted = true;

            Log.d("[BRBR] LoadingFragment", "Finished playCustomeVideo()");

        }
    }
}
