package cn.rallatra.base.listener;

/**
 * Told how a transfer goes: the bytes done so far, the bytes of the latest step, and the total.
 */
public interface ProgressListener {
	void onProgress(long progress, int step, long total);
}
