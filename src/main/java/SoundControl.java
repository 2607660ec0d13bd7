/**
 * The sound channels MainCanvas drives; SoundPlayer implements it.
 */
public interface SoundControl {
	void load(int slot, int soundId, int loops, int priority);

	boolean isPlaying(int slot);

	void setEnabled(boolean enabled);

	void stop(int slot);

	/** Queues channel slot to start on the next SoundPlayer.run(); the first argument is unused. */
	void queue(int unused, int slot);
}
