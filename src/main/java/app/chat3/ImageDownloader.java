/*
 * Downloads one chat attachment image to a local file on its own thread and reports percentage
 * progress and final extras to ChatPrefs. run() opens the URL. writeToFile() recreates the target
 * file, and copyWithProgress() streams into it, checking DownloadRegistry after chunks so that a
 * removed id cancels the copy. Whatever the outcome, run() clears the progress entry and
 * unregisters the id, which lets DownloadRegistry.enqueue() start the download again.
 */
package app.chat3;

import android.util.Log;

import app.chat.Message;
import app.prefs.AppPreferences;
import app.livechat.DrawableRes;
import com.zoho.livechat.android.listeners.OperatorImageListener;
import com.zoho.livechat.android.provider.MobilistenInitProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader extends Thread {
	private String url;
	private String filePath;
	/**
	 * Expected byte count; zero turns off both progress reports and the cancellation check.
	 */
	private double totalSize;
	private String chatId;
	private String imageId;
	private OperatorImageListener listener = null;
	private Boolean useDefaultIcon = false;
	
	public ImageDownloader(String chatId, String imageId, String url, String filePath, long totalSize) {
		this.url = url;
		this.filePath = filePath;
		this.totalSize = totalSize;
		this.chatId = chatId;
		this.imageId = imageId;
	}

	private void writeToFile(InputStream inputStream) throws Exception {
		File file = null;
		FileOutputStream fos = null;
		try {
			file = FileNameResolver.INSTANCE.getFile(filePath);
			// Any old file at the path is replaced. On failure the partial file is deleted and the
			// error is rethrown wrapped, so run() records the download as failed.
			if (file.exists())
				file.delete();
			file.createNewFile();
			fos = new FileOutputStream(file);
			copyWithProgress(inputStream, fos);
		} catch (Exception e) {
			if (file != null)
				file.delete();
			throw new Exception(e);
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (Exception e) {
					Log.e(AppPreferences.getTag(), e.getMessage());
				}
		}
	}

	private void copyWithProgress(InputStream inputStream, OutputStream fos) throws IOException {
		byte[] buffer = new byte[8192];
		int length;
		int totalBytes = 0;
		// last reported percentage
		int percentage = -1;
		boolean completed = false;
		while ((length = inputStream.read(buffer)) != -1) {
			fos.write(buffer, 0, length);
			if (this.totalSize == 0)
				 continue;
			totalBytes += length;
			// Example: with totalSize 20000, the first 8192-byte chunk gives (int)(0.4096 * 100) =
			// 40. A new value is stored only when it changes and both a chat id and an image id
			// are present.
			int percent = (int) (totalBytes / this.totalSize * 100.00);
			if (chatId != null && !imageId.isEmpty() && percentage != percent) {
				ChatPrefs.setDownloadProgress(chatId, imageId, percent);
				percentage = percent;
			}
			// At 100 percent the file's extras from ChatPrefs are attached to the message.
			if (percent == 100) {
				Message.Extras extras = ChatPrefs.getExtrasForFile(filePath);
				if (extras != null) {
					ChatPrefs.updateMessageExtras(chatId, imageId,extras);
				}
				completed = true;
			}
			if ((totalBytes > this.totalSize) || completed) {
				if (totalBytes >= this.totalSize * percent / 100.00)
					completed = false;
			} else {
				// abort when the download is no longer registered
				if(DownloadRegistry.getInstance().isFree(imageId))
					throw new IOException();
			}
		}
		fos.flush();

	}

	@Override
	public void run() {
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			// Empty extras mark the message as downloading. They are replaced by the final extras
			// on completion, or cleared to null on a failed status or an exception.
			ChatPrefs.updateMessageExtras(chatId, imageId,new Message.Extras());
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				writeToFile(is);
			}else {
				ChatPrefs.updateMessageExtras(chatId, imageId,null);
				if (listener != null) {
					if (useDefaultIcon) {
						listener.onSuccess(MobilistenInitProvider.getAppContext().getResources().getDrawable(DrawableRes.defaultOperatorImage));
					} else {
						listener.onSuccess(null);
					}
					listener = null;
				}
			}

			
		} catch (Exception e) {
			ChatPrefs.updateMessageExtras(chatId, imageId,null);
		} finally {
			// Progress is cleared and the id unregistered in every case, cancellation included.
			ChatPrefs.setDownloadProgress(chatId, imageId,null);
			DownloadRegistry.getInstance().markFinished(imageId);
			if (is != null) {
				try {
					is.close();
				} catch (Exception e2) {
					ChatSession.logException(e2);
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

}
