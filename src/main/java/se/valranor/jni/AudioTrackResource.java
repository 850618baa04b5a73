/*
 * Plays 16-bit PCM WAV sounds by decoding the whole file into memory once and handing each play
 * call a SynchedAudioTrack that is started on its own thread. Finished tracks go back to an idle
 * pool for reuse or are released, and clones made by cloneSound share both the decoded Buffer and
 * that pool while keeping their own list of active tracks. Factory records every resource it
 * creates, so clear, and ensureSaneTrackCount under load, can release tracks across all of them.
 * Gain and pitch changes are pushed to the tracks currently in the active list.
 */
package se.valranor.jni;

import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.Vector;

public class AudioTrackResource implements SoundResource {
	
	/**
	 * Runs on a fresh thread per play call; only a prepare result of 0 counts the use and starts
	 * playback, and exceptions from either are dropped so the failure check below still runs.
	 */
	class AudioRunnable implements Runnable {
		SynchedAudioTrack mSTrack;
		
		public AudioRunnable () {
		}
		
		public AudioRunnable (SynchedAudioTrack strack) {
			mSTrack = strack;
		}
		
		public void run () {
			try {
				if (mSTrack.prepare() == 0) {
					mSTrack.mUsedCnt = mSTrack.mUsedCnt + 1;
					mSTrack.play ();
				}
			} catch (Exception e) {
			}
			// A failed track triggers cleanup on the owning resource, which releases finished
			// failed tracks rather than pooling them.
			if(mSTrack.failed() == true){
				cleanup();
			}
		}
	}
	
	public static class Factory {
		/**
		 * Read by ensureSaneTrackCount as the number of live tracks; the code in this file never
		 * writes it.
		 */
		int syncTrackCount;
		
		private AssetManager assMan;
		/**
		 * Every resource this factory created, clones included, in creation order;
		 * ensureSaneTrackCount walks it.
		 */
		private Vector<AudioTrackResource> mATRs = new Vector<AudioTrackResource>();

		public Factory(AssetManager mgr) {
			assMan = mgr;
		}

		/**
		 * Decodes the file at once, so a malformed or unsupported WAV throws here; the new
		 * resource gets an idle pool of its own.
		 */
		public AudioTrackResource create(String name, FileDescriptor fd, long offset, long size) throws AudioTrackResource.DecoderException, IOException {
			AudioTrackResource atr = new AudioTrackResource(this, new Buffer(name, fd, offset, size), new Vector<SynchedAudioTrack>());

			mATRs.add(atr);
			
			return atr;
		}
		
		/**
		 * Used by cloneSound: the clone shares buf and idlePool with its source, so nothing is
		 * read again.
		 */
		public AudioTrackResource create(Buffer buf, Vector<SynchedAudioTrack> idlePool) {

			AudioTrackResource atr = new AudioTrackResource(this, buf, idlePool);

			mATRs.add(atr);

			return atr;
		}	
		
		public void clear() {
			for (AudioTrackResource atr : mATRs) {
				atr.stop();
				// Level 1 releases finished tracks and the idle pool instead of keeping them.
				atr.cleanup(1);
			}
			mATRs.removeAllElements();
		}
		
	}
	
	/**
	 * Size of a canonical WAV header; readHeader reads this many bytes first and expects the fmt
	 * fields at fixed positions inside it.
	 */
	private static final int HEADER_SIZE = 44;

	public static class WaveInfo {
		private int mRate;
		private int mChannels;
		private int mDataSize;
		private int mSmplSize;
		
		private int mFrmSize;
		int mFrmCnt;

		public WaveInfo(int aRate, int  aChannels, int aDataSize, int aSmplSize) {
			mRate     = aRate;
			mChannels = aChannels;
			mDataSize = aDataSize;
			mSmplSize = aSmplSize;
			// E.g. 16-bit stereo gives a 2-byte sample and a 4-byte frame, so 44100 data bytes
			// hold 11025 frames; integer division drops any remainder.
			mFrmSize  = mSmplSize*aChannels;
			mFrmCnt   = mDataSize/mFrmSize;
		}

		public int getFrameSize() { return mFrmSize; }

		public int getFrameCnt() { return mFrmCnt; }
		
		public int getDataSize() { return mDataSize; }
		
		public int getSampleRate() { return mRate; }
		
		/**
		 * Yields -1 for any count other than 1 or 2, though readHeader rejects those already.
		 */
		public int getChannelConfig() {
			return (mChannels == 1)
			     ? AudioFormat.CHANNEL_CONFIGURATION_MONO
			     : ((mChannels==2) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : -1);
		}

		public int getEncoding() { return AudioFormat.ENCODING_PCM_16BIT; }
	}

	public static class Buffer {
		String name;
		WaveInfo waveInfo;
		byte[] rawDat;

		public Buffer(String n, FileDescriptor fd, long offset, long size) throws IOException, AudioTrackResource.DecoderException {
			name      = n;
			FileInputStream is = new FileInputStream(fd);

			// A short skip is only logged, and decoding continues from wherever the stream stands.
			long skipped = is.skip(offset);
			if(skipped != offset){
				Log.e("nena", "ATR.Buffer: WARNING! skipped " + skipped + " instead of " + offset);
			}
			try {
				// The header read leaves the stream at the first sample byte, which readWavPcm
				// relies on.
				waveInfo  = readHeader(is);
				rawDat    = readWavPcm(waveInfo, is);
			} finally {
				is.close();
			}
		}
	}

	/**
	 * Starts at the file's sample rate and is rescaled by setPitch.
	 */
	int                             mPlaybackRate;
	float                           mGain;
	
	boolean 						mIsLooping;

	Factory 						factory;
	// synchronize mSynchedTracks
	private Vector<SynchedAudioTrack> mSynchedTracks;
	/**
	 * May be shared with clones, so cleanup(1) on any one of them empties it for all.
	 */
	private Vector<SynchedAudioTrack> mIdleTrackPool;
	
	private static final int 		MAX_SIMULTANEOUS_AUDIOTRACKS = 16; 	// will delete idle tracks above this limit 
	private static final int 		REC_SIMULTANEOUS_AUDIOTRACKS = 4;	// will try to shrink below this limit

	Buffer                          buffer;


	private AudioTrackResource(Factory parent, Buffer buf, Vector<SynchedAudioTrack> idlePool) {
		factory        = parent;
		buffer         = buf;
		mSynchedTracks = new Vector<SynchedAudioTrack>();
		mIdleTrackPool = idlePool; 
		mIsLooping     = false;
		mGain          = 1.0f;  /* Full Volume */
		mPlaybackRate  = buffer.waveInfo.getSampleRate();
	}


	@Override
	public int setPropertyi(int key, int val) {
		// Key 0 is the only integer property; other keys are ignored and 0 is still returned.
		switch(key) {
		case 0: // looping
			setLooping(val);
			break;
		}
		return 0;
	}


	@Override
	public int setPropertyf(int key, float val) {
		switch(key) {
		case 1: // start offset
			setStartOffset(val);
			break;
		case 2: // gain
			setGain(val);
			break;
		case 3: // pitch
			setPitch(val);
			break;
		}
		return 0;
	}

	private void setLooping(int val) {
		mIsLooping = (val == 1);
	}

	// Start offsets are ignored.
	private void setStartOffset(float offset) {
	}

	private synchronized void setPitch(float val) {
		// The rate scales by the factor, e.g. 22050 Hz at pitch 1.5 becomes 33075 Hz; the cast
		// truncates fractions.
		int rate = (int) ((buffer.waveInfo.getSampleRate()) * val);

		mPlaybackRate = rate;
		for (SynchedAudioTrack sat : mSynchedTracks) {
			if(sat!=null && sat.mTrack != null){
				sat.mTrack.setPlaybackRate(rate);
			}
		}
	}


	private synchronized void setGain(float val) {
		mGain = val;
		for (SynchedAudioTrack sat : mSynchedTracks) {
			if(sat!=null && sat.mTrack != null){
				// The same gain goes to both channels.
				sat.mTrack.setStereoVolume(mGain, mGain);
			}
		}
	}


	/**
	 * Level 0: finished tracks that did not fail are reset into the idle pool, finished failed
	 * ones are released.
	 */
	synchronized void cleanup() {
		cleanup(0);
	}

	
	// Removes finished tracks; level > 0 releases them instead of pooling
	// and also empties the idle pool.
	private synchronized void cleanup(int level) {
		int failed = 0;
		int returned = 0;
		int invalid = 0;
		Iterator<SynchedAudioTrack> itr = mSynchedTracks.iterator();
		while(itr.hasNext()) {
			SynchedAudioTrack sat = itr.next();
			// Null entries stay in the list and are only counted.
			if(sat != null){
				// Only finished tracks are removed
				if(sat.done() == true){
					// Failed?
					if(sat.failed() == true || level > 0){
						sat.release();
						failed++;
					}
					else {
						returnTrack(sat);
						returned++;
					}
					itr.remove();
				}
			}
			else {
				invalid++;
			}
		}
		
		if(level>0){
			Iterator<SynchedAudioTrack> itri = mIdleTrackPool.iterator();
			while(itri.hasNext()) {
				SynchedAudioTrack sat = itri.next();
				sat.release();
				itri.remove();
			}
		}
	}
	
	synchronized SynchedAudioTrack getTrack() {
		if (mIdleTrackPool.isEmpty()) {
			// An empty pool means a new track built over the shared decoded bytes.
			return new SynchedAudioTrack(this, buffer.waveInfo, buffer.rawDat);
		}
		SynchedAudioTrack track = mIdleTrackPool.elementAt(0);
		mIdleTrackPool.remove(0);
		return track; 
	}

	synchronized void returnTrack(SynchedAudioTrack track) {
		track.reset(this);
		mIdleTrackPool.add(track);
	}

	public void printStackTraceToLog(String info, Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String exceptionAsString = sw.toString();
		Log.i("nena " + info, "Stack: " + exceptionAsString);
	}

	void ensureSaneTrackCount() {
		
		// Calls cleanup(1) on each of the factory's resources. It stops early once the count is
		// below 4.
		if(factory.syncTrackCount > MAX_SIMULTANEOUS_AUDIOTRACKS){
			for (AudioTrackResource atr : factory.mATRs) {
				atr.cleanup(1);
				if(factory.syncTrackCount < REC_SIMULTANEOUS_AUDIOTRACKS) break;
			}
		}
	}
	
	@Override
	public synchronized int play() {
		ensureSaneTrackCount();
		
		SynchedAudioTrack strack = getTrack();
        
        // A track without an underlying AudioTrack is neither kept nor pooled, and 1 is returned.
        if (strack.mTrack == null) {
    		return 1;
    	}
    	
		// Added before its thread starts, so stop, pause, gain and pitch calls reach it
		// immediately.
		mSynchedTracks.add(strack);
		new Thread(new AudioRunnable(strack)).start();
    		
		
		return 0;
	}
  
	@Override
	public synchronized int stop() {
		for (SynchedAudioTrack sat : mSynchedTracks) {
			if(sat!=null){
				sat.stop();
			}
		}
		// Stopped tracks that report done are pooled or released here; the rest stay in the list.
		cleanup();
		return 0;
	}

	@Override
	public synchronized int pause() {
		for (SynchedAudioTrack sat : mSynchedTracks) {
			if(sat!=null){
				sat.pause();
			}
		}
		return 0;
	}

	  @Override
	  protected void finalize() throws Throwable {
	    try {
		      // Runs when the resource is garbage-collected; errors are logged so finalization
		      // still completes.
		      stop();
		      cleanup(1);
	    } catch (Exception e) {
	      Log.i("nena AudioTrackResource::finalize", this.buffer.name + " Failed " + e.toString());
	    } finally {
	    	super.finalize();
	    }
	  }

	@Override
	public AudioTrackResource cloneSound() {
		// Clone uses same shared memory...
		return factory.create(buffer, mIdleTrackPool);
	}

	
	public void  printStats(){
	}

	
	
	// >> WAV Decoding
	
	private static void checkFormat(boolean value, String info) throws DecoderException {
		if (!value) {
			throw new DecoderException(info);
		}
	}



	public static class DecoderException extends Exception {
		private static final long serialVersionUID = 6573422961849466045L;

		public DecoderException(String message) {
			super(message);
		}
	}

	public static byte[] readWavPcm(WaveInfo info, InputStream stream) throws IOException {
		// Expects the stream at the first sample byte, as readHeader leaves it.
		byte[] data = new byte[info.getDataSize()];
		stream.read(data, 0, data.length);
		return data;
	}

	public static WaveInfo readHeader(InputStream wavStream) throws IOException, DecoderException {
		// Reads the first 44 bytes as little-endian, then steps through the fmt fields: format at
		// byte 20, channels at 22, rate at 24 and, past byte rate and block align, bits per sample
		// at 34.
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		wavStream.read(buffer.array(), buffer.arrayOffset(), buffer.capacity());
		((java.nio.Buffer) buffer).rewind();
		((java.nio.Buffer) buffer).position(buffer.position() + 20);
		int format = buffer.getShort();
		checkFormat(format == 1, "Unsupported encoding: " + format); // 1 means Linear PCM
		int channels = buffer.getShort();
		checkFormat(channels == 1 || channels == 2, "Unsupported channels: " + channels);
		int rate = buffer.getInt();
		// Rates outside 11025 to 48000 Hz and depths other than 16 bits throw DecoderException.
		checkFormat(rate <= 48000 && rate >= 11025, "Unsupported rate: " + rate);
		((java.nio.Buffer) buffer).position(buffer.position() + 6);
		int bits = buffer.getShort();
		checkFormat(bits == 16, "Unsupported bits: " + bits);

		int dataSize = 0;
		// The chunk header at byte 36 is checked first; for any other chunk its body is skipped in
		// the stream, which stands just past that header, and the next 8-byte header is read into
		// the buffer start. A canonical file exits at once with the size from byte 40.
		while (buffer.getInt() != 0x61746164) { // "data" marker
			int size = buffer.getInt();
			wavStream.skip(size);
			((java.nio.Buffer) buffer).rewind();
			wavStream.read(buffer.array(), buffer.arrayOffset(), 8);
			((java.nio.Buffer) buffer).rewind();
		}
		dataSize = buffer.getInt();
		// A zero or negative size throws instead of yielding an empty sound.
		checkFormat(dataSize > 0, "wrong datasize: "+dataSize);
		return new WaveInfo(rate, channels, dataSize, bits/8);
	}

	// << WAV Decoding
}
