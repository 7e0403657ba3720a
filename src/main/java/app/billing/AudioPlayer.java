/*
 * Plays an audio file from a URI on a background thread and passes script strings such as
 * AndroidHandler.OnAudioPlayerStarted(playerId) to activity.evaluateScript for start, completion
 * and errors. DecodeThread.run calls loop, which calls open to build an extractor, a decoder and
 * an output track. loop then feeds compressed samples in and writes volume-scaled PCM out until
 * end of stream, a stop request or repeated decoder failures. closeResources runs afterwards on
 * both the normal and the exception path. The thread reads the outer activity, playerId and
 * volumePercent, while stop and release end it through requestStop.
 */
package app.billing;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import com.peldevan.MainActivity;

import java.nio.ByteBuffer;

/**
 * 音乐播放类
 */
public class AudioPlayer {
    /** 引用父 Activity */
    public MainActivity activity = null;
    /** 播放器ID */
    public int playerId = 0;
    /** 是否调用过 release() */
    public boolean released = false;
    /** 解码线程 */
    public DecodeThread decodeThread = null;
    /** 音量(%) */
    public int volumePercent = 50;
    
    /** 播放状态 */
    public enum PlayerState
    {
        /**
         * STOPPED holds before the first PCM chunk reaches the track and again after loop ends;
         * PLAYING is set when the first non-empty chunk is written, which is also when the start
         * notice is sent.
         */
        STOPPED,
        PLAYING
    }
    
    /**
     * 解码线程类
     */
    public class DecodeThread extends Thread
    {
        /** 音乐文件的 URI */
        public final String uri;
        /** 数据提取模块 */
        public MediaExtractor extractor = null;
        /** 解码模块 */
        public MediaCodec codec = null;
        /** 数据输出模块 */
        public AudioTrack audioTrack = null;
        /** 音频格式 */
        public MediaFormat format = null;

        /** 播放位置(毫秒) */
        public int positionMs = 0;
        /** 播放状态 */
        public PlayerState state = PlayerState.STOPPED;

        /** 是否停止标记 */
        public boolean stopRequested = false;
        /** 是否暂停 */
        public boolean paused = false;
        
        /** 是否 seek */
        public boolean seekPending = false;
        /** seek 目标位置(毫秒) */
        public int seekPositionMs = 0;

        /**
         * 构造函数
         * @param uri 文件uri
         */
        public DecodeThread(String uri)
        {
            // The URI string is only parsed and opened in open, on the decode thread, so a source
            // that cannot be read is reported as error -1 from there and not from this
            // constructor.
            this.uri = uri;
        }

        /**
         * 打开完成进行各种初始化操作
         * @return 是否成功
         */
        public boolean open()
        {
            // 创建各个模块
            try
            {
                Uri myUri = Uri.parse(uri);
                extractor = new MediaExtractor();
                extractor.setDataSource(activity, myUri, null);
            }
            catch (Throwable e)
            {
                // Returning false makes loop return at once; an extractor created before the
                // failure is still released by closeResources in run.
                reportError(-1);
                return false;
            }

            MediaFormat fmt = null;

            // 取得音频的格式
            int trackCount = extractor.getTrackCount();
            int trackIndex = 0;
            /** 音频格式 */
            MediaFormat audioFormat = null;

            // Tracks are scanned from index 0 and the first one whose MIME type starts with
            // "audio" is selected, so a file with several audio tracks plays the lowest-indexed
            // one; if selectTrack throws, the scan stops instead of trying the next audio track.
            for (; trackIndex < trackCount; ++trackIndex)
            {
                fmt = extractor.getTrackFormat(trackIndex);
                String mime = fmt.getString(MediaFormat.KEY_MIME);

                if (mime != null)
                {
                    // Lowercasing lets a MIME type such as "Audio/mpeg" pass the prefix check too.
                    mime = mime.toLowerCase();
                    if (mime.startsWith("audio"))
                    {
                        try
                        {
                            extractor.selectTrack(trackIndex);
                            audioFormat = fmt;
                            break;
                        }
                        catch (Throwable e)
                        {
                            audioFormat = null;
                            break;
                        }
                    }
                }
            }
            // format is kept on the thread because loop reads KEY_PCM_ENCODING from it later; it
            // stays null when no track was chosen.
            format = audioFormat;

            // Error -2 covers both a file with no audio track and a failed selectTrack.
            if (audioFormat == null)
            {
                reportError(-2);
                return false;
            }

            try
            {
                codec = MediaCodec.createDecoderByType(audioFormat.getString(MediaFormat.KEY_MIME));
                codec.configure(format, null, null, 0);
                codec.start();

                // Sample rate and channel count come from the track format read by the extractor,
                // and any channel count other than 1 selects CHANNEL_OUT_STEREO; a missing key
                // throws and is reported as -3.
                int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1
                        ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                // The track buffer is the platform minimum for 16-bit PCM at this rate and layout;
                // in stream mode each write in loop blocks until its data fits.
                int minBufSize = AudioTrack.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
                audioTrack = new AudioTrack(
                        AudioManager.STREAM_VOICE_CALL, sampleRate, channels,
                        AudioFormat.ENCODING_PCM_16BIT, minBufSize, AudioTrack.MODE_STREAM);

                // The track is started before any data is written; in stream mode sound begins as
                // writes arrive.
                audioTrack.play();
            }
            catch (Throwable e)
            {
                // Error -3 covers decoder creation, configuration and start, a missing format key,
                // and track creation or start.
                reportError(-3);
                return false;
            }

            return true;
        }

        /**
         * 解码并播放的循环
         */
        public void loop()
        {
            // open has already reported its own error code, so loop only returns here and state is
            // left unchanged.
            if (!open())
            {
                return;
            }

            // The sample format used for volume scaling defaults to 16-bit and is replaced by
            // KEY_PCM_ENCODING when the track format carries it; any other encoding is written
            // without scaling.
            int encoding = AudioFormat.ENCODING_PCM_16BIT;
            if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            // Both buffer arrays are fetched once here; the output array is fetched again only
            // when the codec returns INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] outputBuffers  = codec.getOutputBuffers();

            // eos is set once end-of-stream has been queued as input, playEnd once the decoder
            // returns a buffer flagged end-of-stream, and errorCount counts consecutive output
            // dequeues that gave neither a buffer nor a format or buffer change.
            boolean eos = false;        // 是否输出的流已经结束
            boolean playEnd = false;    // 是否已输出最后的数据
            int errorCount = 0;         // 错误计数器

            // Each pass does at most one input step and one output step, each waiting up to 10,000
            // µs (10 ms), so stopRequested is checked again about every 20 ms plus the time of a
            // blocking track write.
            while (!stopRequested)
            {
                // A pause clears its own flag and parks the thread on its own monitor until
                // notify, which requestStop sends; after waking, the loop restarts from the top so
                // a stop request is seen before more decoding.
                if (paused)
                {
                    paused = false;
                    synchronized (this)
                    {
                        try
                        {
                            wait();
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();
                        }
                    }
                    
                    continue;
                }
               
                // After eos no more input is queued, but output is still drained until the
                // end-of-stream buffer comes back.
                if (!eos)
                {
                    // 处理 seek
                    if (seekPending)
                    {
                        seekPending = false;
                        // seekTo takes microseconds, so seekPositionMs is multiplied by 1000.
                        // For example, 1500 becomes 1,500,000 µs, or 1.5 s. SEEK_TO_CLOSEST_SYNC
                        // can land on a sync sample before or after the target.
                        extractor.seekTo(seekPositionMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        // Flushing the codec after the seek drops samples already queued from the
                        // old position; without it they would still be decoded and played before
                        // the new position.
                        codec.flush();
                    }

                    // 向输入缓冲区填入数据
                    int inputIndex = codec.dequeueInputBuffer(10000);
                    // A negative index means no input buffer became free within 10 ms; the pass
                    // moves on to the output step.
                    if (inputIndex >= 0)
                    {
                        ByteBuffer sampleBuffer = inputBuffers[inputIndex];
                        int sampleSize = extractor.readSampleData(sampleBuffer, 0);

                        long presentationTimeUs = 0;
                        int flags = 0;

                        // A negative size marks the end of the selected track; it is queued as an
                        // empty buffer with the end-of-stream flag so the decoder can drain.
                        if (sampleSize < 0)
                        {
                            sampleSize = 0;
                            flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                            eos = true;
                        }
                        else
                        {
                            // positionMs follows the last sample handed to the decoder, so it
                            // reflects the input side rather than what has already been heard.
                            presentationTimeUs = extractor.getSampleTime();
                            // This holds milliseconds. For example, a sample time
                            // of 2,500,000 µs gives 2500.
                            positionMs = (int) (presentationTimeUs / 1000);
                        }

                        codec.queueInputBuffer(
                                inputIndex,
                                0,                          // offset
                                sampleSize,                  // size
                                presentationTimeUs,         // presentationTimeUs
                                flags                       // flags
                        );

                        // noinspection ConstantConditions
                        if (!eos)
                        {
                            extractor.advance();
                        }
                    }
                }

                int outputIndex;
                // 从输出缓冲区提取数据
                if (!playEnd)
                {
                    // A timeout with no output buffer falls into the final else below and counts
                    // toward errorCount.
                    outputIndex = codec.dequeueOutputBuffer(info, 10000);
                    if (outputIndex >= 0)
                    {
                        // The end-of-stream buffer may still hold PCM, so it is not skipped: its
                        // data is written and it is released like any other buffer.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        {
                            playEnd = true;
                        }

                        int size = info.size;
                        
                        if (size > 0)
                        {
                            // 调整音量等
                            // 取得输出的 byte 数据
                            byte[] data = new byte[size];
                            ByteBuffer sampleBuffer = outputBuffers[outputIndex];
                            
                            // get copies size bytes from the buffer's current position, and clear
                            // resets position and limit before the buffer goes back to the codec.
                            sampleBuffer.get(data);
                            sampleBuffer.clear();

                            // volumePercent is read again for every chunk, so a change takes
                            // effect from the next chunk; 50 gives a factor of 0.5.
                            float volumePercentF = volumePercent / 100.0F;

                            switch (encoding)
                            {
                            case AudioFormat.ENCODING_PCM_8BIT:
                                // 调整音量
                                for (int i = 0; i < size; i++)
                                {
                                    data[i] = (byte) (data[i] * volumePercentF);
                                }
                                break;
                            case AudioFormat.ENCODING_PCM_16BIT:
                                // 调整音量
                                // java中没有符号无关的数值转换。所以将 byte 转成 short
                                for (int i = 0; i < size; i += 2)
                                {
                                    // byte(高位^) -> short(高位(左移)) -> short(倍率设定) -> short(分配到内存1) -> short(高位(右移)) -> byte(分配到内存2)
                                    short value = (short) (data[i] & 0xff);
                                    // Samples are little-endian: the low byte comes first and the
                                    // high byte is shifted up 8, so bytes 0xE8, 0x03 form 1000,
                                    // which at 50% becomes 500 and is stored back as 0xF4, 0x01.
                                    value |= (short) ((data[i + 1] & 0xffL) << 8);
                                    // The compound assignment multiplies as float and narrows back
                                    // to short, truncating toward zero, so 999 at a factor of 0.5
                                    // gives 499.
                                    value *= volumePercentF;
                                    data[i] = (byte) value;
                                    data[i + 1] = (byte) (value >> 8);
                                }
                                break;
                            }

                            // In stream mode this write blocks while the track buffer is full,
                            // which paces decoding to the playback rate.
                            audioTrack.write(data, 0, size);
                            
                            if (state == PlayerState.STOPPED)
                            {
                                state = PlayerState.PLAYING;
                                
                                // activity is copied to a local so a release that clears the field
                                // between the null check and the call cannot cause a null
                                // dereference.
                                final MainActivity activity = AudioPlayer.this.activity;
                                if (activity != null)
                                {
                                    activity.evaluateScript(new StringBuilder("AndroidHandler.OnAudioPlayerStarted(").append(playerId).append(")").toString(), false);
                                }
                            }
                        }
                        // Every dequeued output buffer is returned, including empty ones, so the
                        // decoder does not run out of output buffers; only this path resets
                        // errorCount.
                        codec.releaseOutputBuffer(outputIndex, false);
                        errorCount = 0;
                    }
                    else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                    {
                        // 输出格式改变，不进行处理
                    }
                    else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                    {
                        outputBuffers = codec.getOutputBuffers();
                    }
                    else
                    {
                        errorCount++;
                    }
                }

                // Fifty consecutive output dequeues with no buffer, roughly half a second or more
                // of 10 ms waits, end playback with error -4 and no completion notice.
                if (errorCount >= 50)
                {
                    reportError(-4);
                    break;
                }

                // Both flags are required, because eos alone only means input is finished while
                // decoded audio may still be pending; the 100 ms sleep delays the completion
                // notice while the track plays what was last written.
                if ((eos) && (playEnd))
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }

                    // 通知播放完成
                    final MainActivity activity = AudioPlayer.this.activity;
                    if (activity != null)
                    {
                        activity.evaluateScript(new StringBuilder("AndroidHandler.OnAudioPlayerCompletion(").append(playerId).append(")").toString(), false);
                    }
                    break;
                }
            }
            
            // 重设播放状态
            state = PlayerState.STOPPED;
        }

        /**
         * 释放掉资源
         */
        public void closeResources()
        {
            // Each module is released inside its own try, so a failure in one still lets the
            // others be released, and each field is nulled so a second call does nothing.
            if (extractor != null)
            {
                try
                {
                    extractor.release();
                }
                catch (Throwable e)
                {
                    // 不进行任何处理
                }
                
                extractor = null;
            }

            if (codec != null)
            {
                try
                {
                    codec.stop();
                    codec.release();
                }
                catch (Throwable e)
                {
                    // 不进行任何处理
                }
                codec = null;
            }

            if (audioTrack != null)
            {
                try
                {
                    // flush discards data that has not yet been played before the track is
                    // released.
                    audioTrack.flush();
                    audioTrack.release();
                }
                catch (Throwable e)
                {
                    // 不进行任何处理
                }
                audioTrack = null;
            }
        }

        /**
         * 请求停止
         */
        public void requestStop()
        {
            // 请求停止解码线程
            stopRequested = true;
            // Clearing paused and notifying on the thread's monitor wakes a thread parked in
            // loop's wait so it sees stopRequested; notify must hold that monitor, hence the
            // synchronized block.
            paused = false;
            synchronized (this)
            {
                notify();
            }

            // join（最多等待1秒）
            try
            {
                // The caller waits at most 1000 ms; a thread still busy in a blocking write or
                // dequeue is left to finish, and it then releases its own resources in run.
                join(1000);
                isAlive();
            }
            catch (Throwable e)
            {
                // 不进行任何处理
            }
        }

        @Override
        public void run()
        {
            try
            {
                // closeResources runs after loop returns normally; if loop throws, it runs in the
                // catch and error -5 is reported after it.
                loop();
                closeResources();
            }
            catch (Throwable e)
            {
                closeResources();
                reportError(-5);
            }
        }
    }

    /**
     * 构造器
     * @param activity
     */
    public AudioPlayer(MainActivity activity)
    {
        // The activity is used both as the Context for the extractor and as the receiver of script
        // notifications.
        this.activity = activity;
    }

    /**
     * 播放器关闭调用
     */
    public synchronized void release()
    {
        if (released)
        {
            return;
        }
        
        // Setting released first makes a second call return at once; once activity is cleared
        // below, reportError and the thread's notices skip their calls.
        released = true;
        
        // 停止解码线程
        if (decodeThread != null)
        {
            // requestStop can block for up to 1 s while this player's lock is held, which also
            // holds up stop.
            decodeThread.requestStop();
            decodeThread = null;
        }
        
        // 释放对 Activity 的引用
        activity = null;
    }

    /**
     * 播放停止
     */
    public synchronized void stop()
    {
        Log.d("[BRBR] BAudioPlayer", "stop()");
        // With no thread running, stop does nothing and, unlike release, leaves the player usable
        // with its activity.
        if (decodeThread == null)
        {
            return;
        }

        decodeThread.requestStop();
        decodeThread = null;
    }

    /**
     * 发送错误信息
     * @param error 错误代码
     */
    public void reportError(int error)
    {
        final MainActivity activity = this.activity;
        if (activity == null)
        {
            return;
        }
        
        // For playerId 3 and error -2, the script string is AndroidHandler.OnAudioPlayerError(3,
        // -2).
        activity.evaluateScript(new StringBuilder("AndroidHandler.OnAudioPlayerError(").append(playerId).append(", ").append(error).append(")").toString(), false);
    }
}
