/*
 * Loads sounds from asset packages into a cache of SoundResource entries whose list positions
 * serve as integer handles, and forwards play, stop, pause and property calls on those handles to
 * a single background thread. loadObject picks the backend by file suffix: .mp3 goes to
 * MusicResource, while .wav and .aac go to SoundPoolResource or AudioTrackResource depending on
 * the device maker. A repeated load with the same package, name, offset and size first asks the
 * cached entry for a clone before reading the asset again. Playback calls resolve the handle on
 * the caller's thread and only queue the work, so they return before the sound has changed.
 * releaseResources drops queued work, clears all three factories and invalidates every handle.
 */
package se.valranor.jni;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class AudioSystem {

	@SuppressWarnings("unused")
	private static final boolean LOG = false;

	private static final String AUDIO_SOUNDPOOL   = "SoundPool";
	private static final String AUDIO_AUDIOTRACK  = "AudioTrack";
	@SuppressWarnings("unused")
	private static final String AUDIO_OPENSL      = "OpenSL";

	private SoundPoolResource.Factory soundPoolFactory;
	private AudioTrackResource.Factory audioTrackFactory;
	private MusicResource.Factory musicFactory;

	/**
	 * Set once in the constructor; loadObject compares it by reference against the two constants,
	 * so it must only ever hold one of them.
	 */
	private String				audioSubSystem;
	private OperationThread   	opThread = new OperationThread();

	/**
	 * Cache of loaded resources; an entry's position is the handle that load returns and that
	 * play, stop, pause and the property setters take.
	 */
	private Vector<SoundResource> 	mResVec;
	/**
	 * Maps a load key to the position of the most recent entry for it, so a later identical load
	 * clones that entry.
	 */
	private Map<String, Integer>	mIndexMap;
	private AssetManager			assMan;

	/**
	 * When set, play skips MusicResource entries; all other sounds still play.
	 */
	private boolean				musicMuted;

	// ----------------------------------
	// Bootstrap
	// ----------------------------------

	public AudioSystem(Context context) {

		this.assMan = context.getAssets();
		this.mResVec      = new Vector<SoundResource>();
		this.mIndexMap    = new HashMap<String, Integer>();

		audioTrackFactory = new AudioTrackResource.Factory(assMan);

		soundPoolFactory  = new SoundPoolResource.Factory(assMan);

		musicFactory      = new MusicResource.Factory(assMan);

		if (useSoundPool()) {
			audioSubSystem = AUDIO_SOUNDPOOL;
		} else {
			audioSubSystem = AUDIO_AUDIOTRACK;
		}

		// The worker must be running before any play or stop call, since those only queue work for
		// it.
		opThread.start();

		
	}

	/**
	 * The comparison ignores case, so "Samsung" and "SAMSUNG" both select AudioTrack.
	 */
	private boolean useSoundPool() {
		// Samsung devices use AudioTrack, all others SoundPool
		return (Build.MANUFACTURER.compareToIgnoreCase("samsung") != 0);
	}

	public void printStats() {
		// Only AudioTrackResource entries report; other entries are skipped.
		for(SoundResource sr: mResVec) {
			if (sr instanceof AudioTrackResource) {
				AudioTrackResource atr = (AudioTrackResource)sr;
				atr.printStats();
			}
		} 
	}

	public void muteMusic(boolean cmd)
	{
		musicMuted = cmd;		
	}
		
	// === Interface ===

	public SoundResource loadObject(String pkg, String name, long offset, long size) {
		
		try {
			SoundResource	resource = null;
			String          id       = String.format(Locale.US, "%s-%s-%d-%d", pkg, name, offset, size); //note: need unique id

			// The key joins all four arguments, e.g. "sfx.pak-hit.wav-200-5000", so the same name
			// at another offset or size becomes a separate entry.
			Integer	    						index	= mIndexMap.get(id);

			if (index != null) {
				SoundResource	existingSound	= mResVec.elementAt(index.intValue());

				// A clone shares data with the cached entry; a null clone, as MusicResource
				// returns, falls through to loading the asset again.
				resource	= existingSound.cloneSound();
			}
			if (resource == null) {
				// openFd throws IOException when it cannot open pkg, and the outer catch turns
				// that into a null result.
				AssetFileDescriptor	assFd = assMan.openFd(pkg);
				try {
					// offset is within the package asset, which starts at its own offset in fd's file.
					offset += assFd.getStartOffset();
					// E.g. a package starting at byte 1000 of its file and a sound at offset 200
					// inside it give an absolute offset of 1200.
					FileDescriptor fd   = assFd.getFileDescriptor();

					// The suffix picks the backend: .mp3 goes to MediaPlayer, .wav and .aac to the
					// subsystem chosen at construction, and any other name returns null without
					// caching.
					if (name.endsWith(".mp3")) {
						resource = musicFactory.create(name, fd, offset, size);
					} else if (name.endsWith(".wav") || name.endsWith(".mp3") || name.endsWith(".aac")) {
						try {
							if (audioSubSystem == AUDIO_SOUNDPOOL) {
								resource = soundPoolFactory.create(name, fd, offset, size);

							} else if (audioSubSystem == AUDIO_AUDIOTRACK) {
								resource = audioTrackFactory.create(name, fd, offset, size);

							} else {
								Log.e("nena/audio", "Something went terribly wrong! AudioSystem.loadObject cannot use \"" + audioSubSystem + "\"");
							}
						} catch (Exception e) {
							// A decoder or I/O failure for one sound is logged and yields null,
							// leaving the cache unchanged.
							Log.e("nena/audio", "Failed to create buffer for " + name + ": " + e, e);
							return null;
						}
					} else {
						return null;
					}
				} finally {
					// The resources have read or duplicated the descriptor by now.
					assFd.close();
				}
			}

			// == Add to cache ==
			index	= Integer.valueOf(mResVec.size());
			mResVec.add(resource);
			// Clones are cached too and the key is repointed at the newest entry, so each load of
			// the same key takes a new handle.
			mIndexMap.put(id, index);

			return resource;

		} catch(Exception e) {
			Log.e("nena/audio", "Unable to load \"" + pkg + ":" + name + "\" (" + e.toString() +")", e);
			return null;
		}
	}
	public void startSystem() {
	}
	
	public void stopSystem() {
		opThread.clear();
		releaseResources();
	}
	
	/**
	 * Queued operations that have not started are dropped first; afterwards every handle returned
	 * so far is invalid and new loads count from 0 again.
	 */
	public void releaseResources() {
		
		opThread.clear();
		audioTrackFactory.clear();
		soundPoolFactory.clear();
		musicFactory.clear();
		
		mResVec.removeAllElements();
		mIndexMap.clear();
	}

	public int load(String pkg, String name, long offset, long length) {

		// Returns the index of the entry just cached, or -1 when nothing was loaded.
		if (loadObject(pkg, name, offset, length) == null) {
			return -1;
		}
		// Holds because loadObject appends exactly one entry whenever it returns non-null, e.g.
		// the third successful load returns 2.
		return mResVec.size()-1;
	}
    
	public int play(final int aId) {
		final SoundResource ar = getResource(aId, "play");
		if (ar!= null && !(musicMuted && ar instanceof MusicResource)) {
			// The work runs later on the worker, so the 0 returned says nothing about whether the
			// sound actually played.
			opThread.enqueue(new Runnable() {
				@Override
				public void run() {
					ar.play();
				}
			});
		}
		return 0;
	}
	
	public int stop(final int aId) {
		final SoundResource ar = getResource(aId, "stop");
		if (ar!= null) {
			opThread.enqueue(new Runnable() {
				@Override
				public void run() {
					ar.stop();
				}
			});
		}
			
		return 0;
	}

	public int pause(final int aId) {
		final SoundResource ar = getResource(aId, "pause");
		if (ar != null) {
			opThread.enqueue(new Runnable() {
				@Override
				public void run() {
					ar.pause();
				}
			});
		}
			
		return 0;
 	}
  
	public int setPropertyi(final int aId, final int aProperty, final int aValue) {
		final SoundResource ar = getResource(aId, "setPropertyi");

		if (ar != null) {
			opThread.enqueue(new Runnable() {
				@Override
				public void run() {
					ar.setPropertyi(aProperty, aValue);
				}
			});
		}

		return 0;
	}

	public int setPropertyf(final int aId, final int aProperty, final float aValue) {
		final SoundResource ar = getResource(aId, "setPropertyf");
		if (ar!= null) {
			opThread.enqueue(new Runnable() {
				@Override
				public void run() {
					ar.setPropertyf(aProperty, aValue);
				}
			});
		}

		return 0;
	}

	private SoundResource getResource(int id, String reason) {
		SoundResource resource = null;

		try {
			// Vector.elementAt throws ArrayIndexOutOfBoundsException for negative and too-large
			// indices, so a -1 from a failed load is logged here and yields null, which every
			// caller treats as a no-op.
			resource = mResVec.elementAt(id);
		} catch(ArrayIndexOutOfBoundsException e) {
			Log.e("nena", String.format("AudioSystem[%s]: Invalid resource index %d [max %d]", reason, id, mResVec.size()));
		}
		
		return resource;
	}

    public long createOpenSL(AssetManager assMan) {
    	// Returns 0 when the native library failed to load; otherwise whatever create_opensl
    	// returns.
    	return AudioSystemOpenSL.isAvailable() ? AudioSystemOpenSL.create_opensl(assMan) : 0;
    }
    
    // === Private ===

	class OperationThread extends Thread {
		/**
		 * Holds pending tasks in arrival order and doubles as the lock and monitor for wait and
		 * notifyAll.
		 */
		private ArrayList<Runnable> queue = new ArrayList<Runnable>();

		public void clear() {
			synchronized (queue) {
				queue.clear();
			}
		}

		@Override
		public void run() {
			while (true) {
				Runnable r;

				// A task runs while the lock is held, so enqueue and clear wait until it returns.
				synchronized (queue) {
					try {
						// The loop guards against wakeups that find the queue still empty.
						while (queue.isEmpty()) {
							queue.wait();
						}

						r = queue.remove(0);
							
						r.run();
					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.e("nena", "Audio queue thread unexpectedly interrupted!" + e);
						// An interrupt ends the worker for good; tasks enqueued afterwards are
						// never run.
						break;
					}
				}
			}
		}

		public void enqueue(Runnable run) {
			synchronized (queue) {
				queue.add(run);
				// Wakes the worker if it is waiting on an empty queue.
				queue.notifyAll();
			}
		}
	}

}
