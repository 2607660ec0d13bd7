/**
 * Created once by MainCanvas and kept in its timer field; nothing else uses it.
 */
public class GameTimer {
	private MainCanvas owner;

	public GameTimer(MainCanvas owner) {
		this.owner = owner;
	}
}
