/*
 * A SurfaceView that plays one video URI through a MediaPlayer and serves as a MediaController
 * control. Two fields track where the player is (currentState) and where callers want it to be
 * (targetState), so start, pause and seek requests made before the player or surface is ready are
 * recorded and applied later by the callbacks. Playback is opened only once both a URI and a
 * surface exist: setVideoURI and surfaceCreated each call openVideo, which prepares
 * asynchronously. onPrepared then resizes the surface and may start; otherwise surfaceChanged
 * starts once the surface matches the video size. onMeasure fits the view to the video's aspect
 * ratio.
 */
package com.peldevan.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

public class BVideoView extends SurfaceView implements MediaController.MediaPlayerControl {

   public final Context context;

   // current and requested player state
   public int currentState = 0;
   /**
    * Requested state: start, pause and seekTo record intent here even before preparation, and the
    * prepared and surface callbacks compare it with STATE_PLAYING to decide whether to start.
    */
   public int targetState = 0;

   // settable by the client
   public Uri videoUri;

   // all possible internal states
   private static final int STATE_ERROR = -1;
   /**
    * isInPlaybackState treats ERROR, IDLE and PREPARING as not ready; PREPARED, PLAYING, PAUSED
    * and PLAYBACK_COMPLETED allow direct player calls.
    */
   private static final int STATE_IDLE = 0;
   private static final int STATE_PREPARING = 1;
   private static final int STATE_PREPARED = 2;
   private static final int STATE_PLAYING = 3;
   private static final int STATE_PAUSED = 4;
   private static final int STATE_PLAYBACK_COMPLETED = 5;

   /**
    * Set by surfaceCreated and cleared by surfaceDestroyed; openVideo does nothing while it is
    * null.
    */
   public SurfaceHolder surfaceHolder = null;
   public MediaPlayer mediaPlayer = null;
   /**
    * Zero means no session yet; the first id obtained is kept and handed to every later player, so
    * reopening keeps the same audio session.
    */
   public int audioSessionId = 0;
   /**
    * Zero until the player reports a size; onMeasure and the start checks against the surface size
    * read these.
    */
   public int videoWidth = 0;
   public int videoHeight = 0;
   public int surfaceWidth = 0;
   public int surfaceHeight = 0;
   public int bufferPercentage = 0;
   /**
    * Milliseconds saved by seekTo while not in a playback state, applied once prepared or when the
    * surface fits; zero means no pending seek.
    */
   public int seekWhenPrepared = 0;
   /**
    * Client listeners, called from the internal listeners below rather than registered on the
    * player directly.
    */
   public MediaPlayer.OnCompletionListener completionListener = null;
   public MediaPlayer.OnPreparedListener preparedListener = null;
   public MediaPlayer.OnErrorListener errorListener = null;
   public MediaPlayer.OnInfoListener infoListener = null;

   public BVideoView(Context context, AttributeSet attrs) {
      super(context, attrs, 0, 0);
      this.context = context;
      // The surface callback is what calls openVideo once a surface exists.
      getHolder().addCallback(surfaceCallback);
   }

   public boolean isInPlaybackState() {
      return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE && currentState != STATE_PREPARING;
   }

   /**
    * Initialize the player for video
    */
   public void openVideo() {

      if (videoUri == null || surfaceHolder == null) {
         // not ready yet: no uri or no surface
         return;
      }

      // We shouldn't clear the target state, because somebody might have called start() previously
      release(false);

      try {
         mediaPlayer = new MediaPlayer();

         // Reuse an earlier session id, or remember the new player's id for later reopens.
         if (audioSessionId != 0) {
            mediaPlayer.setAudioSessionId(audioSessionId);
         } else {
            audioSessionId = mediaPlayer.getAudioSessionId();
         }

         // A fresh player has no buffered data yet.
         bufferPercentage = 0;

         // Listeners are attached before prepareAsync so no preparation or error event is missed.
         mediaPlayer.setOnPreparedListener(mediaPreparedListener);
         mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
         mediaPlayer.setOnCompletionListener(mediaCompletionListener);
         mediaPlayer.setOnErrorListener(mediaErrorListener);
         mediaPlayer.setOnInfoListener(mediaInfoListener);
         mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);

         mediaPlayer.setDataSource(context, videoUri, null);
         mediaPlayer.setDisplay(surfaceHolder);
         mediaPlayer.setScreenOnWhilePlaying(true);
         mediaPlayer.prepareAsync();

         // preparing asynchronously
         currentState = STATE_PREPARING;

      } catch (Throwable throwable) {
         // Any failure in setup, such as a bad data source, marks both states as error and is
         // routed through mediaErrorListener so the client's error listener hears about it.
         throwable.printStackTrace();

         currentState = STATE_ERROR;
         targetState = STATE_ERROR;

         mediaErrorListener.onError(mediaPlayer, 1, 0);
      }
   }

   /**
    * Releases media player resources
    */
   public void release(boolean cleartargetstate) {
      // With cleartargetstate false, a start() requested before the reopen survives and is applied
      // after preparation.
      if (mediaPlayer != null) {
         mediaPlayer.reset();
         mediaPlayer.release();
         mediaPlayer = null;
         currentState = STATE_IDLE;
         if (cleartargetstate) {
            targetState = STATE_IDLE;
         }
      }
   }

   /**
    * Stops playback and release all resources
    */
   public void stopPlayback() {
      if (mediaPlayer == null) {
         return;
      }
      // stop() can throw if the player is in a state that does not allow stopping; the catch falls
      // back to reset and release with both states cleared.
      try {
         mediaPlayer.stop();
         mediaPlayer.release();
         mediaPlayer = null;

         currentState = STATE_IDLE;
         targetState = STATE_IDLE;
      } catch (Throwable throwable) {
         throwable.printStackTrace();
         release(true);
      }
   }

   // Surface and player callbacks

   /**
    * tracks the surface and starts playback once it matches the video size
    */
   public SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

         // Playback starts here only when a start was requested and the surface has reached the
         // video size; for example after setFixedSize(640, 360) this callback reports 640x360, so
         // any pending seek is applied and start() runs.
         surfaceWidth = w;
         surfaceHeight = h;
         boolean isValidState = targetState == STATE_PLAYING;
         boolean hasValidSize = videoWidth == w && videoHeight == h;

         if (mediaPlayer != null && isValidState && hasValidSize) {
            if (seekWhenPrepared != 0) {
               seekTo(seekWhenPrepared);
            }
            start();
         }
      }

      @Override
      public void surfaceCreated(SurfaceHolder holder) {
         // If no URI is set yet openVideo returns early and setVideoURI opens the video later.
         surfaceHolder = holder;
         openVideo();
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
         // after we return from this we can't use the surface any more
         surfaceHolder = null;
         // Clearing the target state means a later surfaceCreated reopens the video but does not
         // start it on its own.
         release(true);
      }
   };
   public MediaPlayer.OnPreparedListener mediaPreparedListener = new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
         // The state is set first so isInPlaybackState is true during the client callback and the
         // seekTo below really seeks.
         currentState = STATE_PREPARED;

         if (preparedListener != null) {
            preparedListener.onPrepared(mediaPlayer);
         }

         videoWidth = mp.getVideoWidth();
         videoHeight = mp.getVideoHeight();

         // Now in a playback state, so this seeks immediately and clears seekWhenPrepared.
         if (seekWhenPrepared != 0) {
            seekTo(seekWhenPrepared);
         }

         if (videoWidth != 0 && videoHeight != 0) {

            SurfaceHolder holder = getHolder();
            // When the size differs, setFixedSize causes a surfaceChanged callback, which starts
            // playback there.
            holder.setFixedSize(videoWidth, videoHeight);

            if (surfaceWidth == videoWidth && surfaceHeight == videoHeight && targetState == STATE_PLAYING) {
               // We didn't actually change the size (it was already at the size
               // we need), so we won't get a "surface changed" callback, so
               // start the video here instead of in the callback.
               start();
            }

         } else if (targetState == STATE_PLAYING) {
            start();
         }
      }
   };
   public MediaPlayer.OnInfoListener mediaInfoListener = new MediaPlayer.OnInfoListener() {
      @Override
      public boolean onInfo(MediaPlayer mp, int what, int extra) {

         if (infoListener != null) {
            infoListener.onInfo(mp, what, extra);
         }

         // Reports the event as handled whatever the client listener returns.
         return true;
      }
   };
   public MediaPlayer.OnCompletionListener mediaCompletionListener = new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
         // Both states become completed, so a later surface change does not restart playback.
         currentState = STATE_PLAYBACK_COMPLETED;
         targetState = STATE_PLAYBACK_COMPLETED;
         if (completionListener != null) {
            completionListener.onCompletion(mediaPlayer);
         }
      }
   };
   public MediaPlayer.OnErrorListener mediaErrorListener = new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {

         // Both states become error so no later callback starts playback; returning true marks the
         // error handled, so MediaPlayer does not go on to call the completion listener, whatever
         // the client returns.
         currentState = STATE_ERROR;
         targetState = STATE_ERROR;

         if (errorListener != null) {
            if (errorListener.onError(mediaPlayer, what, extra)) {
               return true;
            }
         }

         return true;
      }
   };
   public MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
      @Override
      public void onBufferingUpdate(MediaPlayer mp, int percent) {
         // Read back by getBufferPercentage, which reports it only while a player exists.
         bufferPercentage = percent;
      }
   };
   public MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
      @Override
      public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

         // Sizes are read from the player rather than the arguments; a nonzero size resizes the
         // surface and requests a new measure.
         videoWidth = mp.getVideoWidth();
         videoHeight = mp.getVideoHeight();

         if (videoWidth != 0 && videoHeight != 0) {
            getHolder().setFixedSize(videoWidth, videoHeight);
            requestLayout();
         }
      }
   };

   @Override
   public CharSequence getAccessibilityClassName() {
      // Accessibility services see this class's name.
      return BVideoView.class.getName();
   }

   @Override
   public int getAudioSessionId() {
      // With no session yet, a throwaway player is created just to obtain an id, which is kept so
      // openVideo later passes it to the real player.
      if (audioSessionId == 0) {
         MediaPlayer tempPlayer = new MediaPlayer();
         audioSessionId = tempPlayer.getAudioSessionId();
         tempPlayer.release();
      }
      return audioSessionId;
   }

   @Override
   public int getBufferPercentage() {
      // Zero when no player exists.
      if (mediaPlayer != null) {
         return bufferPercentage;
      }
      return 0;
   }

   @Override
   public int getCurrentPosition() {
      // Zero position and a duration of -1 are reported outside a playback state.
      if (isInPlaybackState()) {
         return mediaPlayer.getCurrentPosition();
      }
      return 0;
   }

   @Override
   public int getDuration() {

      if (isInPlaybackState()) {
         return mediaPlayer.getDuration();
      }

      return -1;
   }

   @Override
   public boolean isPlaying() {
      return isInPlaybackState() && mediaPlayer.isPlaying();
   }

   @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

      int diffWidth;
      int aspectRatioWidth;
      int aspectRatioHeight;
      // The video size is the suggested size; while it is zero the default measurement is kept
      // unchanged.
      int measuredWidth = getDefaultSize(videoWidth, widthMeasureSpec);
      int measuredHeight = getDefaultSize(videoHeight, heightMeasureSpec);

      if (videoWidth > 0 && videoHeight > 0) {
         // the video size is known

         int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
         int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
         int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
         int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

         // both dimensions are fixed, keep the aspect ratio inside them
         if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {

            measuredWidth = widthSpecSize;
            measuredHeight = heightSpecSize;

            // Cross-multiplying compares the aspect ratios without division; for a 1280x720 video
            // in an exact 1000x1000 box, 1280000 > 720000, so the height becomes 720000/1280 =
            // 562, giving 1000x562.
            aspectRatioWidth = videoWidth * measuredHeight;
            aspectRatioHeight = measuredWidth * videoHeight;
            if (aspectRatioWidth < aspectRatioHeight) {
               // adjust width
               measuredWidth = aspectRatioWidth / videoHeight;
            } else if (aspectRatioWidth > aspectRatioHeight) {
               // adjust height
               measuredHeight = aspectRatioHeight / videoWidth;
            }
         } else if (widthSpecMode == MeasureSpec.EXACTLY) {

            // only the width is fixed, adjust the height to match aspect ratio if possible
            measuredWidth = widthSpecSize;
            // For example an exact width of 1080 with a 1280x720 video gives 1080*720/1280 = 607.
            measuredHeight = measuredWidth * videoHeight / videoWidth;
            if (heightSpecMode == MeasureSpec.AT_MOST && measuredHeight > heightSpecSize) {
               // too tall, clamp the height
               measuredHeight = heightSpecSize;
            }
         } else if (heightSpecMode == MeasureSpec.EXACTLY) {
            // only the height is fixed, adjust the width to match aspect ratio
            measuredHeight = heightSpecSize;
            // For example an exact height of 720 with a 640x480 video gives 720*640/480 = 960.
            measuredWidth = measuredHeight * videoWidth / videoHeight;
            if (widthSpecMode == MeasureSpec.AT_MOST && measuredWidth > widthSpecSize) {
               // too wide, clamp the width
               measuredWidth = widthSpecSize;
            }
         } else {

            // neither the width nor the height are fixed, try to use actual video width and height
            measuredWidth = videoWidth;
            measuredHeight = videoHeight;

            // The height is clamped first, then the width; a 1920x1080 video with AT_MOST 1000x500
            // becomes 1920*500/1080 = 888 wide and 500 high, which already fits the width.
            if (heightSpecMode == MeasureSpec.AT_MOST && measuredHeight > heightSpecSize) {
               diffWidth = videoWidth * heightSpecSize / measuredHeight;
               measuredHeight = heightSpecSize;
               measuredWidth = diffWidth;
            }
            if (widthSpecMode == MeasureSpec.AT_MOST && measuredWidth > widthSpecSize) {
               // too wide, shrink both to fit
               diffWidth = videoHeight * widthSpecSize / videoWidth;
               measuredHeight = diffWidth;
               measuredWidth = widthSpecSize;
            }
         }
      }

      setMeasuredDimension(measuredWidth, measuredHeight);
   }

   @Override
   public void pause() {
      // Only a playing player is paused, but the target is always recorded so a pending start is
      // cancelled.
      if (isInPlaybackState() && mediaPlayer.isPlaying()) {
         mediaPlayer.pause();
         currentState = STATE_PAUSED;
      }
      targetState = STATE_PAUSED;
   }

   @Override
   public void seekTo(int msec) {
      // Outside a playback state the position is only remembered for onPrepared or surfaceChanged
      // to apply.
      if (isInPlaybackState()) {
         mediaPlayer.seekTo(msec);
         seekWhenPrepared = 0;
      } else {
         seekWhenPrepared = msec;
      }
   }

   public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
      completionListener = listener;
   }

   public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
      errorListener = listener;
   }

   public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
      infoListener = listener;
   }

   public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
      preparedListener = listener;
   }

   public void setVideoURI(Uri uri) {
      videoUri = uri;
      // A new URI drops any pending seek, opens the player if a surface already exists, and
      // remeasures for the new video size.
      seekWhenPrepared = 0;
      openVideo();
      requestLayout();
      invalidate();
   }

   @Override
   public void start() {
      // Before preparation this only records intent; onPrepared or surfaceChanged calls start()
      // again later.
      if (isInPlaybackState()) {
         mediaPlayer.start();
         currentState = STATE_PLAYING;
      }
      targetState = STATE_PLAYING;
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Every key event is consumed without any action.
      return true;
   }

   @Override
   public boolean canPause() {
      return true;
   }

   @Override
   public boolean canSeekBackward() {
      // Seeking is reported as unsupported to a MediaController, while pausing is reported as
      // allowed.
      return false;
   }

   @Override
   public boolean canSeekForward() {
      return false;
   }
}
