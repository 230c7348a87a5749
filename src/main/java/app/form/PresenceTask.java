/*
 * Fetches the app's operator presence on a background thread and merges it into cached state. A
 * GET to the visitor presence endpoint returns each department's status and queue sizes. These are
 * copied onto the matching departments in the JSON channel cached in shared preferences, and an
 * overall availability flag is derived and stored. After that, an optional DepartmentListener
 * receives the department list, a local broadcast announces the new status and, unless disabled,
 * an operator online/offline event is posted to the app manager's handler. On a non-200 reply only
 * the listener path runs.
 */
package app.form;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.listeners.DepartmentListener;
import com.zoho.livechat.android.provider.MobilistenInitProvider;

import app.chat3.ChatPrefs;
import app.chat3.ChatSession;
import app.chat3.DepartmentUtils;
import app.prefs.AppPreferences;
import app.util.TimeUtils;
import app.http.HttpUtils;
import json.JsonUtils;
import app.livechat.Department;
import app.livechat.SalesIQ;
import api.ApiConfig;
import app.state.ChatAgent;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

public class PresenceTask extends Thread {

  /**
   * Fills the second variable segment of the presence URL, after the visitor screen name.
   */
  private String appId = null;
  /**
   * Defaults to true, so run posts the operator online/offline event unless setNotifyStatus(false)
   * is called before the thread runs.
   */
  private boolean notifyStatus = true;
  /**
   * Optional; when null, run neither builds the department list nor stamps DEPARTMENT_API_TIME.
   */
  private DepartmentListener listener = null;

  public PresenceTask(String id) {
    appId = id;
  }

  public PresenceTask(String id, DepartmentListener listener) {
    appId = id;
    this.listener = listener;
  }

  /**
   * Runs on the app manager's handler. It fires an event only when no status is stored yet or the
   * status changes, then stores the new value; e.g. stored true and value false fires
   * OPERATOR_OFFLINE and stores false, while a second false does nothing.
   */
  private static void setOperatorOnline(boolean value) {
    try {
      if (ChatPrefs.getOperatorStatus() == null || value != ChatPrefs.getOperatorStatus().booleanValue()) {
        String title;
        title = (value == true) ? "OPERATOR_ONLINE" : "OPERATOR_OFFLINE";
        ChatSession.triggerEvent(title, null, null);
        ChatPrefs.setOperatorStatus(value);
      }
    } catch (Exception e) {
      ChatSession.logException(e);
    }
  }

  public void setNotifyStatus(boolean notifyStatus) {
    this.notifyStatus = notifyStatus;
  }

  @Override
  public void run() {
    HttpURLConnection connection = null;
    try {
      String uri = ApiConfig.getBaseUrl() +
              String.format("/visitor/v2/%1$s/apps/%2$s/presence", ChatSession.getScreenName(), appId);
      connection = ChatSession.addHeaders(
              (HttpURLConnection) new URL(uri).openConnection());
      // Both timeouts are 30 seconds, so the thread can block that long on connect and again on a
      // read.
      connection.setConnectTimeout(30 * 1000);
      connection.setReadTimeout(30 * 1000);
      connection.setInstanceFollowRedirects(true);
      connection.setRequestMethod("GET");
      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        Hashtable<String, Object> channel = new Hashtable<>();
        SharedPreferences settings = AppPreferences.getPreferences();
        // Stays an empty list when there are no preferences or no cached channel; then no
        // department is updated and the rewritten channel holds an empty list.
        ArrayList<Hashtable<String, Object>> prefDepartments = new ArrayList<Hashtable<String, Object>>();
        if (settings != null) {
          String preference = settings
              .getString("android_channel", null);
          if (preference != null) {
            channel = (Hashtable<String, Object>) JsonUtils.parse(preference);
            if (channel != null) {
              prefDepartments = (ArrayList<Hashtable<String, Object>>) channel
                  .get("departments");
            }
          }
        }
        Hashtable<String, Object> response = (Hashtable<String, Object>) JsonUtils.parse(
            HttpUtils.readStream(connection.getInputStream()));
        // Becomes true if any department reports status "available", compared case-insensitively.
        boolean status = false;
        // Copy the live status and queue sizes onto the cached departments
        if (response != null && response.containsKey("data")) {
          Hashtable<String, Object> statusData = (Hashtable<String, Object>) response
              .get("data");
          if (statusData.containsKey("departments")) {
            ArrayList<Hashtable<String, Object>> departments = (ArrayList<Hashtable<String, Object>>) statusData
                .get("departments");
            if (departments != null) {
              Hashtable<String, Object> department, prDepartment;
              int queuedVisitors, maxQueueSize = 0;
              for (int i = 0; i < departments.size(); i++) {
                department = departments.get(i);
                queuedVisitors = ChatSession.toInt(department.get("current_queue_size"));
                maxQueueSize = ChatSession.toInt(department.get("queue_size"));
                // Departments without a status key are skipped: their queue sizes are read but
                // neither cached nor counted toward availability.
                if (department.containsKey("status")) {
                  String statusValue = ChatSession.asString(department.get("status"));
                  if (statusValue
                      .equalsIgnoreCase("available")) {
                    status = true;
                  }
                  String id = ChatSession.asString(department.get("id"));
                  // Ids match case-insensitively and only the first cached department with that id
                  // is updated; cached departments missing from the response keep their old
                  // values.
                  for (int j = 0; j < prefDepartments.size(); j++) {
                    prDepartment = prefDepartments.get(j);
                    if (id.equalsIgnoreCase(ChatSession.asString(prDepartment.get("id")))) {
                      prDepartment.put("status", statusValue);
                      prDepartment.put("current_queue_size", queuedVisitors);
                      prDepartment.put("queue_size", maxQueueSize);
                      prefDepartments.set(j, prDepartment);
                      break;
                    }
                  }
                }
              }
            }
          }
        }
        // Put back even when nothing matched, so the stored channel gains a departments key.
        channel.put("departments", prefDepartments);
        if (settings != null) {
          SharedPreferences.Editor editor = settings.edit();
          editor.putBoolean("embedstatus", status);
          editor.putString("android_channel",
              JsonUtils.toJson(channel));
          // commit blocks until written, so the updated cache and embedstatus are stored before
          // the app manager refreshes and before the listener's list is built.
          editor.commit();
          if (SalesIQ.getApplicationManager() != null) {
            SalesIQ.getApplicationManager().refreshStatus();
          }
        }
        if (listener != null) {
          ArrayList<Department> departments = new ArrayList<>();
          // Built after the cache write above, from DepartmentUtils rather than directly from the
          // response.
          ArrayList<ChatAgent> dept = DepartmentUtils.getDepartments();
          if (dept.size() > 0) {
            for (int i = 0; i < dept.size(); i++) {
              ChatAgent agent = dept.get(i);
              departments
                  .add(new Department(agent.getId(), agent.getName(), agent.canAcceptChat()));
            }
          }
          if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            // apply saves the fetch time asynchronously; nothing later in run reads it back.
            editor.putLong("DEPARTMENT_API_TIME", TimeUtils.getCurrentTime());
            editor.apply();
          }
          listener.onSuccess(departments);
        }
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "appstatus");
        LocalBroadcastManager.getInstance(MobilistenInitProvider.getAppContext()).sendBroadcast(intent);
        try {
          if (notifyStatus) {
            // Copied into a local so the lambda captures a fixed value; if the app manager is
            // null, the resulting exception is logged here and run still finishes.
            boolean value = status;
            SalesIQ.getApplicationManager().getHandler().post(() -> setOperatorOnline(value));
          }
        } catch (Exception e) {
          ChatSession.logException(e);
        }
      } else if (listener != null) {
        ArrayList<Department> departments = new ArrayList<>();
        ArrayList<ChatAgent> dept = DepartmentUtils.getDepartments();
        if (dept.size() > 0) {
          for (int i = 0; i < dept.size(); i++) {
            ChatAgent agent = dept.get(i);
            departments.add(new Department(agent.getId(), agent.getName(), agent.canAcceptChat()));
          }
        }
        SharedPreferences settings = AppPreferences.getPreferences();
        if (settings != null) {
          SharedPreferences.Editor editor = settings.edit();
          editor.putLong("DEPARTMENT_API_TIME", TimeUtils.getCurrentTime());
          editor.apply();
        }
        listener.onSuccess(departments);
      }
    } catch (Exception e) {
      ChatSession.logException(e);
    } finally {
      // Closes the connection on every path, including failures after it was opened.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
