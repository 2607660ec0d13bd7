/*
 * Plays short sounds over a fixed number of channel slots, each holding at most one Player with
 * its own loop count and priority. load fills a slot, queue chooses which slot plays next by
 * priority, and run starts the queued player and records it as current. halt stops the current
 * player and clears both indexes, while stop and release also close players. Whether sound is on
 * is read from flags on the SaveStore host, and a small built-in MIDI player is prepared at
 * construction for tryWarmup.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements SoundControl, Runnable {

	private SaveStore host;
	private int channelCount;
	private volatile boolean released;

	private static byte[] warmupMidi;
	private int queuedIndex;
	private int currentIndex;
	private int[] loopCounts;
	private int[] priorities;
	private int volume = 100;
	private int lastPlayed = -1;
	private int lastStarted = -1;
	private Player[] players;
	private Player currentPlayer;
	private Player warmupPlayer;

	/**
	 * Guarded so that a second call does nothing; stop(-1) closes every channel before the warmup
	 * player is closed.
	 */
	public synchronized void release() {
		if (!released) {
			this.released = true;
			this.stop(-1);
			if (warmupPlayer != null) {
				warmupPlayer.close();
				warmupPlayer = null;
			}
		}
	}

	public boolean isEnabled() {
		// In soundMode the answer is soundEnabled, otherwise soundPending, and after release it is
		// always false.
		host.persist(false);
		if (!released && (host.soundMode ? host.soundEnabled : host.soundPending)) {
			return true;
		}
		return false;
	}

	public void setEnabled(boolean enabled) {
		if (isEnabled() == enabled) {
			return;
		}
		// In soundMode only soundEnabled changes, with no halt and no persist(true).
		if (host.soundMode) {
			host.soundEnabled = enabled;
			return;
		}
		// Otherwise playback is halted before soundPending changes, and the new value is then
		// persisted.
		this.halt(-1);
		if (host.soundMode) {
			host.soundEnabled = enabled;
		} else {
			host.soundPending = enabled;
		}
		host.persist(true);
	}

	// Minimal MIDI file, played to warm up the audio system.
	private static byte[] buildWarmupMidi() {
		if (warmupMidi == null) {
			byte[] tmp = new byte[37];
			tmp[0] = 77;
			tmp[1] = 84;
			tmp[2] = 104;
			tmp[3] = 100;
			tmp[7] = 6;
			tmp[11] = 1;
			tmp[12] = 1;
			tmp[13] = 40;
			tmp[14] = 77;
			tmp[15] = 84;
			tmp[16] = 114;
			tmp[17] = 107;
			tmp[21] = 15;
			tmp[23] = -64;
			tmp[26] = -112;
			tmp[27] = 20;
			tmp[28] = 1;
			tmp[29] = -113;
			tmp[30] = 80;
			tmp[31] = 20;
			tmp[34] = -1;
			tmp[35] = 47;
			warmupMidi = tmp;
		}
		return warmupMidi;
	}

	private static byte[] getWarmupMidi() {
		return buildWarmupMidi();
	}

	private static byte defaultType() {
		return 0;
	}

	String mimeTypeFor(byte type) {
		if (type == 1) {
			return "audio/x-wav";
		}
		if (type == 2) {
			return "audio/mpeg";
		}
		if (type == 3) {
			return "audio/amr";
		}
		if (type == 8) {
			return "audio/x-tone-seq";
		}
		return "audio/midi";
	}

	private static void sleepMillis(long ms) {
		SaveStore.pause((int) ms);
	}

	/**
	 * The whole array is wrapped; offset and len are not read.
	 */
	private static Player createPlayer(byte[] data, int offset, int len,
			String type) throws IOException, MediaException {
		return Manager.createPlayer(new ByteArrayInputStream(data), type);
	}

	public synchronized void run() {
		if (!isEnabled()) {
			return;
		}
		// In soundMode isEnabled has already required soundEnabled, so both flags must be true
		// there.
		if (!host.soundPending) {
			return;
		}
		int idx = queuedIndex;
		if (idx < 0) {
			return;
		}
		if (currentIndex >= 0) {
			this.halt(0);
		}
		// The request is cleared before prefetch, so a player that fails to prefetch or start is
		// dropped, not retried on the next run.
		queuedIndex = -1;
		Player player = players[idx];
		try {
			player.prefetch();
		} catch (Throwable t) {
			return;
		}
		// Failures to rewind or to set the loop count are ignored and the sound still starts.
		try {
			player.setMediaTime(0L);
		} catch (Throwable t) {
		}
		try {
			player.setLoopCount(loopCounts[idx]);
		} catch (Throwable t) {
		}
		VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
		if (null != vol) {
			vol.setLevel(volume);
		}
		try {
			player.start();
		} catch (Throwable t) {
			return;
		}
		// These are set only after a successful start; halt(0) above has already cleared them.
		currentIndex = idx;
		currentPlayer = player;
	}

	synchronized public void load(int slot, int soundId, int loops, int priority) {

		if (!released) {
			// An old player in the slot is halted if it is current or queued, and closed before
			// the slot is reused.
			if (players[slot] != null) {
				this.stop(slot);
			}
			loopCounts[slot] = loops;
			priorities[slot] = priority;
			// Failures are swallowed. If creation fails the slot stays null and queue ignores it;
			// if realize or prefetch fails, run tries prefetch again.
			try {
				byte[] data = ResourceLoader.loadBytes(soundId);
				players[slot] = createPlayer(data, 0, data.length,
						mimeTypeFor(ResourceLoader.getSoundType(soundId)));
				players[slot].realize();
				players[slot].prefetch();
			} catch (Throwable t) {
			}
			return;
		}
	}

	synchronized public void stop(int slot) {

		// -1 stands for every channel, stopped one by one.
		if (slot == -1) {
			for (int i = 0; i < channelCount; i++) {
				this.stop(i);
			}
			return;
		} else {
			if (currentIndex == slot || queuedIndex == slot) {
				this.halt(0);
			}
			if (players[slot] != null) {
				players[slot].close();
				players[slot] = null;
			}
			return;
		}
	}

	/**
	 * Queues channel slot to start on the next run(); the first argument is not read.
	 */
	public synchronized void queue(int unused, int slot) {
		if (!isEnabled()) {
			return;
		}
		if (players[slot] == null) {
			return;
		}
		// A slot replaces the queued one when nothing is queued or its priority is at least as
		// high, unless a started current player has a higher priority. For example, while priority
		// 5 plays, a priority 3 request is refused and a priority 5 one is queued.
		if (queuedIndex < 0 || priorities[queuedIndex] <= priorities[slot]) {
			if (currentPlayer != null && currentPlayer.getState() == Player.STARTED
					&& priorities[currentIndex] > priorities[slot]) {
				return;
			}
			queuedIndex = slot;
		}
	}

	public synchronized void halt(int stopMode) {
		// stopMode is not read. The 25 ms pause after stop is taken while holding the lock.
		if (currentPlayer != null) {
			try {
				if (currentPlayer.getState() == Player.STARTED) {
					currentPlayer.stop();
					sleepMillis(25);
				}
			} catch (Throwable t) {
			}
			currentPlayer = null;
		}
		// Both indexes are cleared even when nothing was playing.
		queuedIndex = -1;
		currentIndex = -1;
	}

	public synchronized boolean isPlaying(int slot) {
		if (slot == -1) {
			for(int i=0; i<channelCount; i++)
			{
				if(isPlaying(i))
				{
					return true;
				}
			}
			return false;
		}
		// After release every individual slot reports false.
		if (!released) {
			Player player = players[slot];
			if (player != null && player.getState() == Player.STARTED) {
				return true;
			}
		}
		return false;
	}

	synchronized boolean tryWarmup() {
		boolean result = false;
		// Having no warmup player, because creation failed or release ran, counts as success.
		if (warmupPlayer == null) {
			result = true;
		} else {
			try {
				warmupPlayer.start();
				result = warmupPlayer.getState() == Player.STARTED;
			} catch (Throwable t) {
			}
		}
		return result;
	}

	public SoundPlayer(SaveStore host, int channelCount) {
		this.host = host;
		queuedIndex = -1;
		currentIndex = -1;
		this.channelCount = channelCount;
		loopCounts = new int[channelCount];
		priorities = new int[channelCount];
		players = new Player[channelCount];
		try {
			byte[] data = getWarmupMidi();
			// A failure here is swallowed and leaves warmupPlayer null.
			warmupPlayer = createPlayer(data, 0, data.length, mimeTypeFor(defaultType()));
			warmupPlayer.realize();
			warmupPlayer.prefetch();
		} catch (Throwable t) {
		}
		// The host gets its reference only after all arrays exist.
		host.soundPlayerRef = this;
	}
}
