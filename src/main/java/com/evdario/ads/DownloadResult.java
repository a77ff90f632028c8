/*
 * An immutable value: all three fields are final and set only by the constructor, so a result
 * never changes once made.
 */
package com.evdario.ads;

/**
 * What DownloadTask.prepare() found: the total length (-1 when it is unknown), the bytes already saved,
 * and the task id.
 */
public class DownloadResult {

	public final int total;
	public final int done;
	public final String taskId;

	public DownloadResult(int total, int done, String taskId) {
		this.total = total;
		this.done = done;
		this.taskId = taskId;
	}
}
