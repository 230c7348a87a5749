/*
 * Sends a visitor's vote action for one article as a JSON POST on its own thread, then reports the
 * outcome. On a 200 reply whose id matches the article, it writes the rated type and a bumped like
 * or dislike count into the local articles content provider. Unless the action is "viewed", it
 * ends by sending an in-app local broadcast carrying the article id, the action and whether the
 * vote succeeded. Without a screen name it returns before any request or broadcast.
 */
package app.chat3;

import android.content.ContentValues;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

import api.ApiConfig;
import json.JsonUtils;
import app.util.StreamUtils;

public class ArticleVoteTask extends Thread {
	private String articleId;
	private String action;
	/**
	 * The like or dislike count the caller holds before this vote; the stored count becomes this
	 * plus one.
	 */
	private int currentCount;

	public ArticleVoteTask(String articleId, String action, int currentCount) {
		this.articleId = articleId;
		this.action = action;
		this.currentCount = currentCount;
	}

	@Override
	public void run() {
		boolean isSuccess = false;

		if(ChatSession.getScreenName() == null) {
			return;
		}

		HttpURLConnection articlesConn = null;
		try {
			ContentValues cValues = null;
			// With screen name "s1" and article "42" the path appended to the base URL is
			// "/visitor/v2/s1/articles/42/vote".
			String articleURL = ApiConfig.getBaseUrl() + String.format("/visitor/v2/%1$s/articles/%2$s/vote", ChatSession.getScreenName(), this.articleId);
			URL url = new URL(articleURL);
			ChatSession.log("Articles vote | url: " + articleURL);
			articlesConn = (HttpURLConnection) url.openConnection();

			articlesConn = ChatSession.prepareConnection(articlesConn);

			articlesConn.setDoOutput(true);
			articlesConn.setDoInput(true);
			articlesConn.setRequestMethod("POST");

			// The connect timeout is 10 s and the read timeout 30 s; a timeout throws into the
			// outer catch, so no broadcast is sent.
			articlesConn.setConnectTimeout(10000);
			articlesConn.setReadTimeout(30000);

			JSONObject body = new JSONObject();
			body.put("action", this.action);

			// Writing and closing the body before asking for the response code completes the
			// request.
			OutputStreamWriter writer = new OutputStreamWriter(articlesConn.getOutputStream());
			writer.write(body.toString());
			writer.close();

			int statusCode = articlesConn.getResponseCode();
			ChatSession.log("Articles vote | status code: " + statusCode);

			// Any status other than 200 skips the update but still reaches the broadcast, with
			// status false.
			if (statusCode == 200) {
				try {
					// Leaving this block still sends the broadcast below
					handleResponse: {
						String strResponse = StreamUtils.readString(articlesConn.getInputStream());

						if (strResponse.isEmpty())
							break handleResponse;

						ChatSession.log("Articles vote | response: " + strResponse);
						Hashtable resultTable = (Hashtable) JsonUtils.parse(strResponse);

						if (resultTable == null)
							break handleResponse;

						int type = 0;
						// The type is the first element of the "type" list; when that list is
						// absent the type stays 0, which still counts as success below because
						// only 2 is excluded.
						ArrayList typeList = (ArrayList) resultTable.get("type");
						if (typeList != null) {
							type = ChatSession.toInt(typeList.get(0));
						}

						// The "id" value is turned to a string and parsed again as a JSON list,
						// and its first element is compared as a string with this article's id.
						ArrayList idList = (ArrayList) JsonUtils.parse(ChatSession.toStringValue(resultTable.get("id")));
						if(idList == null)
							break handleResponse;

						if (String.valueOf(idList.get(0)).equals(this.articleId)) {
							// Type 2 leaves isSuccess false and changes no row. With type 3 and
							// currentCount 5, RATED_TYPE 3 and LIKES 6 are stored.
							if (type != 2) {
								isSuccess = true;
								cValues = new ContentValues();
								cValues.put("RATED_TYPE", type);
								// 3 counts as a like, 4 as a dislike
								if (type == 3) {
									cValues.put("LIKES", this.currentCount + 1);
								} else if (type == 4) {
									cValues.put("DISLIKES", this.currentCount + 1);
								}
								// Updates only the rows whose ARTICLE_ID equals this article id.
								MobilistenInitProvider.getAppContext().getContentResolver().update(com.zoho.livechat.android.provider.Contracts.ArticlesContract.CONTENT_URI,
										cValues, "ARTICLE_ID =? ",
										new String[] { this.articleId });
							}
						}
					}
				} catch (Exception e) {
					// If the update throws after isSuccess was set, the broadcast below still
					// reports true.
					ChatSession.logException(e);
				}
			}

			// The "viewed" match ignores case.
			if (!this.action.equalsIgnoreCase("viewed")) {
				Intent intent = new Intent("receivearticles");
				intent.putExtra("message", "articles_vote");
				intent.putExtra("articleId", this.articleId);
				intent.putExtra("action", this.action);
				intent.putExtra("status", isSuccess);
				// Broadcast it so that any relevant activity which is active can handle
				LocalBroadcastManager.getInstance(MobilistenInitProvider.getAppContext()).sendBroadcast(intent);
			}

		} catch (Exception e) {
			// A failure while building the URL, opening the connection or writing the body ends
			// the task with no broadcast.
			ChatSession.logException(e);
		} finally {
			if (articlesConn != null) {
				// Runs on every path once a connection object exists, including early breaks and
				// exceptions.
				articlesConn.disconnect();
			}
		}
	}
}
