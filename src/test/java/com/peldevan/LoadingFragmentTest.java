/*
 * Checks that MainActivity's loading fragment, once playVideo() runs, starts its icon animation
 * and plays the bundled raw video in its VideoView. It also checks that the video's info listener
 * turns on looping when rendering starts, and that hide() stops both, makes the video invisible
 * and clears videoStarted.
 */
package com.peldevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoadingFragmentTest {

    @Test
    public void loadingVideoLoopsAndIconAnimatesUntilHidden() {
        Start.prepareDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LoadingFragment fragment = activity.loadingFragment;
        fragment.playVideo();
        // Draining the main looper lets work posted by playVideo() run before the video and icon
        // state are read.
        shadowOf(Looper.getMainLooper()).idle();

        VideoView video = fragment.videoView;
        AnimationDrawable icon = (AnimationDrawable) fragment.getView().findViewById(R.id.loadingIconView).getBackground();
        assertTrue(icon.isRunning());
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals("android.resource://com.peldevan/" + R.raw.login_video, shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        MediaPlayer player = new MediaPlayer();
        // VideoView keeps its info listener in a private field, so it is read by reflection and
        // fed a rendering-start event on a fresh MediaPlayer to see whether looping gets switched
        // on.
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(video, "mOnInfoListener");
        info.onInfo(player, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertTrue(player.isLooping());

        fragment.hide();
        assertFalse(icon.isRunning());
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertEquals(View.INVISIBLE, video.getVisibility());
        assertFalse(fragment.videoStarted);
    }
}
