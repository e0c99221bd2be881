package nz.co.selvifen.task;

/**
 * Told when a poll (Extractor / PollManager) has finished.
 */
public interface TaskCallback {

	void taskComplete(boolean success);
}
