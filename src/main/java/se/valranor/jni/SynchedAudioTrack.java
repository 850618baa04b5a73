/*
 * Plays one PCM buffer through a static-mode AudioTrack on behalf of an owning AudioTrackResource.
 * The constructor sizes the track to the buffer and increments the factory's syncTrackCount, which
 * release() decrements. prepare() must run before play(): the first call writes the data, and
 * later calls rewind it with reloadStaticData(). play() takes loop, gain and rate from the current
 * owner. For a non-looping sound it blocks the calling thread until playback ends, then stops and
 * calls owner.cleanup(). mFailed is never cleared once set, so after a failure stop() and pause()
 * do nothing.
 */
package se.valranor.jni;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

class SynchedAudioTrack
{
    AudioTrack         mTrack;
    boolean            mDone;
    boolean            mFailed;
    AudioTrackResource.WaveInfo mInfo;
    byte[]             mBuf;
    public int         mUsedCnt;
    AudioTrackResource owner;
    
    SynchedAudioTrack(AudioTrackResource atr, AudioTrackResource.WaveInfo info, byte[] buf)
    {
        owner = atr;
        mDone = false;
        mFailed = false;
        mInfo = info;
        mBuf  = buf;
        mUsedCnt = 0;
        mTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                info.getSampleRate(), info.getChannelConfig(),
                                info.getEncoding(), buf.length,
                                AudioTrack.MODE_STATIC);
        owner.factory.syncTrackCount++;
    }

    public boolean failed()
    {
        return mFailed;
    }

    /**
     * Hands the track to another resource, so the next play() reads that owner's settings and
     * reports cleanup to it.
     */
    void reset(AudioTrackResource atr)
    {
        owner = atr;
        if (!mDone)
        {
            mTrack.stop();
            mDone = false;
        }
    }

    public int prepare()
    {
        mDone = false;
        // mBuf is dropped after the first write, so every later prepare() takes the
        // reloadStaticData() branch. The write length comes from mInfo.getDataSize(), not from
        // buf.length.
        if (mBuf != null) try
        {
            int wb = mTrack.write(mBuf, 0, mInfo.getDataSize());
            mBuf = null;
            // A write that accepts fewer than getDataSize() bytes marks the track finished and
            // failed, and it returns 1.
            if (wb != mInfo.getDataSize())
            {
                mDone = true;
                mFailed = true;
                return 1;
            }
        }
        catch (Exception e)
        {
            Log.i("nena/audio", "ATR::SAT::prepare "+owner.buffer.name
                  + ", mTrack " + mTrack + ", mBuf" + mBuf + ", mInfo " + mInfo 
                  + ", Exception " + e.toString());
            // A failed write fails the track as a short write does.
            mDone = true;
            mFailed = true;
            return 1;
        }
        else
        {
            int r = mTrack.reloadStaticData();
            if (r != 0)
            {
                mDone   = true;
                mFailed = true;
                return 1;
            }
        }
        return 0;
    }

    public int play()
    {
        try
        {
            // A paused track resumes where it stopped. Loop, volume and rate are not reapplied,
            // and the call does not wait for the end.
            if (mTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
            {
                mTrack.play();
            }
            else
            {
                if (owner.mIsLooping)
                {
                    // Loops the whole buffer, from frame 0 to the frame count, with -1 repeating
                    // indefinitely.
                    mTrack.setLoopPoints(0, mInfo.mFrmCnt, -1);
                }
                mTrack.setStereoVolume(owner.mGain, owner.mGain);
                mTrack.setPlaybackRate(owner.mPlaybackRate);
                mTrack.play();
                if (!owner.mIsLooping)
                {                   
                    // Polls every 100 ms, so a one-second sound is checked about ten times. The
                    // null test ends the wait once release() has cleared mTrack.
                    while (mTrack != null && 
                            mTrack.getPlaybackHeadPosition() < mInfo.getFrameCnt())
                    {
                        Thread.sleep(100);
                    }
                    stop();
                    owner.cleanup();
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, including an interrupted sleep, ends play() with 1.
            e.printStackTrace();
            return 1;
        }
        return 0;
    }

    public void release()
    {
        if (mTrack != null)
        {
            if (!mFailed)
            {
                stop();
            }
            // A failed track holds its AudioTrack too.
            mTrack.release();
            // Balances the constructor's increment. Setting mTrack to null makes a second
            // release() do nothing, so the count is not decremented twice.
            owner.factory.syncTrackCount--;
            mTrack = null;
        }
    }

    public synchronized int pause()
    {
        if (mTrack != null && !mFailed)
        {
            if (mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            {
                mTrack.pause();
            }
        }
        return 0;
    }

    public synchronized int stop()
    {
        if (mTrack != null && !mFailed) 
        {
            if (mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            {
                mTrack.stop();
            }
            mDone = true;
        }
        return 0;
    }

    public synchronized boolean done()
    {
        return mDone;
    }

}
