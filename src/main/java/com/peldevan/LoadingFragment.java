/*
 * Shows a loading screen with an animated icon and the bundled login video, using the platform
 * VideoView on API 26 (O) and later and BVideoView below it. onCreateView looks up only the view
 * for the running API level, and hide, playVideo and onResume branch on the same check, so the
 * other field stays null and is never touched. playVideo builds an android.resource URI for
 * R.raw.login_video, posts VideoPlayTask or VideoPlayerTask to the UI thread through mainActivity,
 * then starts the icon animation. hide reverses this by hiding the layout, stopping the animation
 * and tearing down the player. playVideo does nothing to the player while videoStarted is true,
 * and hide resets it to false.
 */
package com.peldevan;

import android.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.peldevan.util.BVideoView;

import app.billing.VideoPlayTask;
import app.billing.VideoPlayerTask;

public class LoadingFragment extends Fragment {
    public ImageView loadingIcon;
    public AnimationDrawable loadingAnimation;
    /**
     * Set in onCreate from getActivity; playVideo dereferences it, so playVideo must not run
     * before onCreate.
     */
    public MainActivity mainActivity = null;
    public VideoView videoView = null;
    public BVideoView customVideoView = null;
    public String videoUrlPath = null;
    /**
     * While true, playVideo skips posting a new playback task; hide resets it after stopping the
     * player.
     */
    public boolean videoStarted = false;
    public boolean videoReady = false;

    /**
     * Hides the root view, stops the icon animation and, only when playback had been started,
     * detaches listeners and stops the player for the current API level.
     */
    public void hide()
    {
        View view = this.getView();
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
            loadingIcon = view.findViewById(R.id.loadingIconView);
            // The icon's background must be an AnimationDrawable or this cast throws
            // ClassCastException.
            loadingAnimation = (AnimationDrawable) loadingIcon.getBackground();
            loadingAnimation.stop();
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The check and reset of videoStarted run under the fragment's lock, so two
            // overlapping hide calls tear down the player only once.
            synchronized (this) {
                Log.d("[BRBR] LoadingFragment", "Start stopVideo()");
                if (videoStarted && videoView != null) {
                    try {
                        videoView.setVisibility(View.INVISIBLE);
                        videoView.setOnErrorListener(null);
                        videoView.setOnPreparedListener(null);
                        videoView.pause();
                        videoView.stopPlayback();
                        videoView.setVideoURI(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cleared even if teardown threw, so a later playVideo is not blocked.
                    videoStarted = false;
                    Log.d("[BRBR] LoadingFragment", "Finished stopVideo()");
                }
            }
        }
        else {
            synchronized (this) {
                Log.d("[BRBR] LoadingFragment", "Start stopCustomVideo()");
                // Same teardown as the branch above, applied to BVideoView on releases before API
                // 26.
                if (videoStarted && customVideoView != null) {
                    try {
                        customVideoView.setVisibility(View.INVISIBLE);
                        customVideoView.setOnErrorListener(null);
                        customVideoView.setOnPreparedListener(null);
                        customVideoView.pause();
                        customVideoView.stopPlayback();
                        customVideoView.setVideoURI(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    videoStarted = false;
                    Log.d("[BRBR] LoadingFragment", "Finished stopCustomVideo()");
                }
            }
        }
        
        Log.d("[BRBR] LoadingFragment", "hide() called.");
    }
    
    /**
     * Starts the bundled login video and the icon animation; playback is skipped when already
     * started or when the view for this API level is null, but the animation still starts.
     */
    public void playVideo() {
        videoUrlPath = "android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.login_video;
        Log.d("[BRBR] LoadingFragment", "mVideoUrlPath: " + videoUrlPath);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("[BRBR] LoadingFragment", "Start playVideo()");
            
            if (videoStarted) {
                Log.d("[BRBR] LoadingFragment", "mStartedVideo is true");
                
            } else if (videoView == null) {
                Log.d("[BRBR] LoadingFragment", "Failed playVideo(). Because: mVideoView is null");
                
            } else {
                String path = videoUrlPath;
                Log.d("[BRBR] LoadingFragment", "videoUrlPath: " + path);
                if (path != null) {
                    // Playback is not started here; it is handed to VideoPlayTask and run on the
                    // UI thread.
                    mainActivity.runOnUiThread(new VideoPlayTask(this, path, videoView));
                }
            }
            
        } else {
            Log.d("[BRBR] LoadingFragment", "Start playCustomeVideo()");
            
            if (videoStarted) {
                Log.d("[BRBR] LoadingFragment", "mStartedVideo is true");
                
            } else if (customVideoView == null) {
                Log.d("[BRBR] LoadingFragment", "Failed playCustomeVideo(). Because: mCustomVideoView is null");
                
            } else {
                String path = videoUrlPath;
                Log.d("[BRBR] LoadingFragment", "videoUrlPath: " + path);
                if (path != null) mainActivity.runOnUiThread(new VideoPlayerTask(this, path, customVideoView));
            }
        }
        
        // getView is null before onCreateView, in which case only the video branch above has any
        // effect.
        View view = this.getView();
        if (view != null) {
            loadingIcon = view.findViewById(R.id.loadingIconView);
            loadingAnimation = (AnimationDrawable) loadingIcon.getBackground();
            loadingAnimation.start();
        }
        Log.d("[BRBR] LoadingFragment", "startAnimation() called");
    }

    public LoadingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("[BRBR] LoadingFragment", "onCreate");
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the hosting activity is not a MainActivity.
        mainActivity = (MainActivity) getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("[BRBR] LoadingFragment", "onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_loading, container, false);
        
        // Only one of videoView and customVideoView is assigned, matching the API-level branch
        // used everywhere else in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            videoView = view.findViewById(R.id.loadingVideoView);
            // AUDIOFOCUS_NONE makes the video play without requesting audio focus, so it does not
            // interrupt other audio.
            videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        }
        else {
            customVideoView = view.findViewById(R.id.loadingCustomVideoView);
        }
        
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Any exception from start is printed and ignored so resuming the fragment never fails.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Only a view that is still visible is restarted, so a video already hidden by
                // hide does not resume.
                if (videoView != null && videoView.getVisibility() == View.VISIBLE)
                {
                    videoView.start();
                }
            }
            else if (customVideoView != null  && customVideoView.getVisibility() == View.VISIBLE)
            {
                customVideoView.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Log.d("[BRBR] LoadingFragment", "onStart()");
    }
}
