/*
 * Plays one compressed track per resource through a MediaPlayer prepared on a byte range of an
 * open file descriptor. Factory creates the resources and keeps them so clear can stop and release
 * every player at once. stop pauses and rewinds rather than stopping the player, so play can start
 * again from the beginning. cloneSound returns null, so each load of a track builds a new player.
 */
package se.valranor.jni;

import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;

public class MusicResource implements SoundResource {
	private static final boolean LOG = false;

	public static class Factory {
		private AssetManager mAssMan;
		private ArrayList<MusicResource> mPlayers;
		private int mActivePlayerCnt = 0;

		public Factory(AssetManager assMan) {
			mAssMan = assMan;
			mPlayers = new ArrayList<MusicResource>();
		}

		/**
		 * Any I/O or runtime failure in the constructor propagates, and nothing is added to the
		 * list.
		 */
		public SoundResource create(String name, FileDescriptor fd, long offset, long size) throws IOException {
			MusicResource sr = new MusicResource(mAssMan, name, fd, offset, size);
			mPlayers.add(sr);

			++mActivePlayerCnt;

			return sr;
		}

		public void clear() {
			for (MusicResource mr : mPlayers) {
				mr.clear();
			}
			mPlayers.clear();
			mActivePlayerCnt = 0;
		}
	}

	private boolean mIsLooping;
	private String mPath;
	private MediaPlayer mPlayer;

	public MusicResource(AssetManager assMan, String path, FileDescriptor fd, long offset, long size) throws IOException
	{
		this.mPath = path;
		this.mIsLooping = false;
		mPlayer = new MediaPlayer();
		mPlayer.reset();
		try {
			mPlayer.setDataSource(fd, offset, size);
			// Synchronous. A failure releases the player and throws out of the constructor and the
			// factory.
			mPlayer.prepare();
		} catch (IOException | RuntimeException e) {
			mPlayer.release();
			throw e;
		}
	}

	/**
	 * Afterwards the player is released and this resource cannot play again.
	 */
	public void clear() {
		mPlayer.stop();
		mPlayer.release();
	}

	@Override
	public int setPropertyi(int property, int value) {
		switch (property) {
		case 0: // looping
			this.mIsLooping = (value == 1);
			break;
		}
		return 0;
	}

	@Override
	public int setPropertyf(int property, float value) {
		// Only key 2, gain, is handled; it sets both channels to the same volume.
		switch (property) {
			case 2: { // gain
				mPlayer.setVolume(value, value);
				break;
			}
		}
		return 0;
	}

	@Override
	public int play() {
		// Looping is applied at each start, so a setPropertyi change takes effect on the next
		// play.
		mPlayer.setLooping(mIsLooping);
		mPlayer.start();
		return 0;
	}

	@Override
	public int pause() {
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		}
		return 0;
	}

	@Override
	public int stop() {
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		}
		mPlayer.seekTo(0);
		return 0;
	}

	@Override
	public SoundResource cloneSound() {
		return null;
	}
}
