/*
 * Progress callback carrying a task id and processed and total sizes.
 */
package cn.soldalix.groups.util;

/**
 * 传输进度的界面监听：任务 id、已处理大小、总大小。
 */
public interface ProgressListener {
    void onProgress(long id, long current, long total);
}
