package app.chat3;

import java.util.ArrayList;

/**
 * Tracks image ids with a running download so enqueue never starts two downloads for the same id.
 */
public class DownloadRegistry {
	private static DownloadRegistry instance = null;
	/**
	 * The list is used unsynchronised from both the caller and downloader threads.
	 */
	private ArrayList<String> pending = new ArrayList<>();

	public static DownloadRegistry getInstance() {
		if (instance == null) {
			instance = new DownloadRegistry();
		}
		return instance;
	}

	public void enqueue(String chatId, String imageId, String fileUrl, String filePath, long totalSize) {
		// A duplicate id is ignored while its earlier download is still pending.
		if (!isPending(imageId)) {
			pending.add(imageId);
			new ImageDownloader(chatId, imageId, fileUrl, filePath, totalSize).start();
		}

	}


	public boolean isPending(String imageId) {
		return pending.contains(imageId);
	}

	public boolean isFree(String imageId) {
		return !pending.contains(imageId);
	}

	public void markFinished(String imageId) {
		pending.remove(imageId);
	}
}
