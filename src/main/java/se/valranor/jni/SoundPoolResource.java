/*
 * Wraps SoundPool samples as playable sound handles. A Factory lazily creates one SoundPool shared
 * by every resource it makes, loads each sample into it and records the sample ids. Its clear()
 * unloads those ids and releases the pool, so the next create() builds a fresh one. Each resource
 * holds one sample id plus its own gain, pitch and loop setting, and at most one active stream id.
 * cloneSound() gives another handle on the same sample that plays on its own stream. Methods
 * return 0, except play(), which returns 1 when no stream could be started.
 */
package se.valranor.jni;

import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;

public class SoundPoolResource implements SoundResource
{
    private static final boolean LOG      = false;
    /**
     * Passed to SoundPool as the most streams that may play at once across all resources sharing
     * one pool.
     */
    private static final int     MAX_SOUNDS = 32;
    
    private SoundPool mSoundPool;
    private int       mSoundId;
    private String    mPath;
    /**
     * SoundPool loop count: 0 plays the sample once and -1 repeats it until the stream is stopped.
     */
    private int       mLoop     = 0;
    /**
     * Zero until play() starts a stream. SoundPool.play() returns 0 when it fails, so play()
     * treats 0 as having no stream to stop.
     */
    private int       mStreamId = 0;
    private float     mGain     = 1.0f;
    private float     mPitch    = 1.0f;

    public static class Factory
    {
        private int              mActiveSndCnt = 0;
        private ArrayList<Integer> mUsedIds;
        private AssetManager     mAssMan;
        private SoundPool mSoundPool;
        
        public Factory(AssetManager assMan)
        {
            mAssMan = assMan;
            mUsedIds = new ArrayList<Integer>();
        }

        public SoundPoolResource create(String name, FileDescriptor fd, 
                                        long offset, long size)
            throws IOException
        {
            // After clear() has released the pool this is null again, so the next create() builds
            // a new pool.
            if (mSoundPool == null)
            {
                mSoundPool = new SoundPool(MAX_SOUNDS, AudioManager.STREAM_MUSIC, 0);
            }
            SoundPoolResource sr = new SoundPoolResource(mAssMan, mSoundPool, name, fd, offset, size);
            // clear() unloads only the ids recorded here. Handles made by cloneSound() share an id
            // already in this list and are never added.
            mUsedIds.add(sr.mSoundId);
            mActiveSndCnt++;
            return sr;
        }

        public void clear()
        {
            if (mSoundPool != null)
            {
                for (int i : mUsedIds)
                {
                    mSoundPool.unload(i);
                }
                mUsedIds.clear();
                mActiveSndCnt = 0;
                mSoundPool.release();
                mSoundPool = null;
            }
        }
    }

    private SoundPoolResource(AssetManager assMan, SoundPool soundPool, 
                              String path, FileDescriptor fd, long offset, 
                              long size) 
        throws IOException
    {
        mSoundPool = soundPool;
        mSoundId = soundPool.load(fd, offset, size, 1);
        mPath = path;
    }

    private SoundPoolResource(SoundPool soundPool, String path, int soundId, 
                              float gain, int loop, float pitch)
    {
        mSoundPool = soundPool;
        mPath = path;
        mSoundId = soundId;
        mPitch = pitch;
        mGain = gain;
        mLoop = loop;
    }

    public int setPropertyi(int property, int value)
    {
        // Property 0: looping on (1) or off (0)
        if (property == 0)
        {
            if (value == 1)
            {
                // Any value other than 0 or 1 leaves the loop setting unchanged, and properties
                // other than 0 are ignored.
                mLoop = -1;
            }
            else if (value == 0)
            {
                mLoop = 0;
            }
        }
        return 0;
    }

    public static float clampPitch(float p)
    {   // SoundPool only supports [0.5 .. 2.0]
        // For example, 3.0 becomes 2.0, 0.25 becomes 0.5, and 1.5 is returned unchanged.
        if (p > 2.0f) p = 2.0f;
        else if (p < 0.5f) p = 0.5f;
        return p;
    }

    public int setPropertyf(int property, float value)
    {
        // Property 2: gain, property 3: pitch
        if (property == 2)
        {
            // The gain is kept for the next play() and applied to the current stream, for both
            // left and right channels.
            mGain = value;
            mSoundPool.setVolume(mStreamId, value, value);
        }
        else if (property == 3)
        {
            // The raw pitch is stored and is clamped on each use, here and in play().
            mPitch = value;
            mSoundPool.setRate(mStreamId, clampPitch(value));
        }
        return 0;
    }
    
    public int play()
    {
        // Stopping any earlier stream first keeps one stream per handle, so replaying restarts the
        // sample instead of layering a second copy.
        if (mStreamId != 0)
        {
            stop();
        }
        mStreamId = mSoundPool.play(mSoundId, mGain, mGain, 1, mLoop,
                                    clampPitch(mPitch));
        // A zero stream id means SoundPool did not start playback, which is reported to the caller
        // as 1.
        if (mStreamId == 0)
        {
            Log.i("nena AudioResource::play", 
                  "Unable to start playback of <" + mPath + ">, SoundId "
                  + mSoundId + ", StreamId " + mStreamId + ", mGain " 
                  + mGain + ", mLoop " + mLoop + ", mPitch " + mPitch);
            return 1;
        }
        return 0;
    }
 
    public int stop()
    {
        mSoundPool.stop(mStreamId);
        return 0;
    }

    public int pause()
    {
        mSoundPool.pause(mStreamId);
        return 0;
    }

    /**
     * Create a new handle to the sound sample
     */
    public SoundResource cloneSound()
    {
        // The clone shares the pool and sample id and copies gain, loop and pitch. Its stream id
        // starts at 0, so it plays independently of this handle.
        return new SoundPoolResource(mSoundPool, mPath, mSoundId, mGain, 
                                     mLoop, mPitch);

    }

}
