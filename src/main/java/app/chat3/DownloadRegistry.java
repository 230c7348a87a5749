/*
 * Process-wide set of image ids that have a running download, so enqueue() starts at most one
 * ImageDownloader per id while it is pending. The downloader calls markFinished() when it ends.
 * Removing an id early makes its downloader abort through isFree().
 */
package app.chat3;

import java.util.ArrayList;

public class DownloadRegistry {
	private static DownloadRegistry instance = null;
	/**
	 * Used from both the caller and downloader threads, so every method holds the registry's lock.
	 */
	private ArrayList<String> pending = new ArrayList<>();

	public static synchronized DownloadRegistry getInstance() {
		if (instance == null) {
			instance = new DownloadRegistry();
		}
		return instance;
	}

	public synchronized void enqueue(String chatId, String imageId, String fileUrl, String filePath, long totalSize) {
		if (!isPending(imageId)) {
			pending.add(imageId);
			new ImageDownloader(chatId, imageId, fileUrl, filePath, totalSize).start();
		}

	}


	public synchronized boolean isPending(String imageId) {
		return pending.contains(imageId);
	}

	public synchronized boolean isFree(String imageId) {
		return !pending.contains(imageId);
	}

	public synchronized void markFinished(String imageId) {
		pending.remove(imageId);
	}
}
