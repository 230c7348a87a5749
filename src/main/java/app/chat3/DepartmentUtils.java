/*
 * Reads the "departments" list from the session config and wraps each entry as a ChatAgent, for
 * full listings, lookups by id, name lookup and filtered choices. The filtering narrows by trigger
 * preferences, then by the API's department list, then by a wanted id. Errors are logged, and
 * callers get an empty list or null instead.
 */
package app.chat3;

import java.util.ArrayList;
import java.util.Hashtable;

import app.livechat.SalesIQ;
import json.JsonUtils;
import app.state.ChatAgent;
import app.prefs.AppPreferences;

public class DepartmentUtils {
    /**
     * With no config the list is empty; a missing "departments" list or a bad entry throws inside
     * the inner try, so only the entries added before it are returned.
     */
    public static ArrayList<ChatAgent> getDepartments() {
        ArrayList<ChatAgent> departments = new ArrayList<>();

        try {
            Hashtable config = ChatSession.getConfigData();
            if (config != null) {
                try {
                    final ArrayList deptList = (ArrayList) config
                            .get("departments");

                    for (int i = 0; i < deptList.size(); i++) {
                        final Hashtable department = (Hashtable) deptList.get(i);
                        departments.add(new ChatAgent(department));
                    }
                } catch (Exception e) {
                    ChatSession.logException(e);
                }
            }
        } catch (Exception e) {
            ChatSession.logException(e);
        }

        return departments;
    }

    /**
     * Matches ids ignoring case and returns the first match; null when the config, deptId or list
     * is missing or nothing matches.
     */
    public static ChatAgent getDepartmentById(String deptId) {

        ChatAgent agent = null;

        try {
            Hashtable config = ChatSession.getConfigData();
            if (config != null && deptId != null) {
                try {
                    final ArrayList deptList = (ArrayList) config
                            .get("departments");

                    if(deptList == null)
                        return agent;

                    for (int i = 0; i < deptList.size(); i++) {
                        final Hashtable department = (Hashtable) deptList.get(i);

                        if (deptId.equalsIgnoreCase(ChatSession.toStringValue(department
                                .get("id")))) {
                            return new ChatAgent(department);
                        }
                    }
                } catch (Exception e) {
                    ChatSession.logException(e);
                }
            }
        } catch (Exception e) {
            ChatSession.logException(e);
        }

        return agent;
    }

    /**
     * Same case-insensitive id match, returning the name; a null deptId throws inside the try, is
     * logged, and null is returned.
     */
    public static String getDepartmentName(String deptId) {

        String deptName = null;

        try {
            Hashtable config = ChatSession.getConfigData();
            if (config != null) {
                try {
                    ArrayList deptList = (ArrayList) config
                            .get("departments");

                    for (int i = 0; i < deptList.size(); i++) {
                        Hashtable department = (Hashtable) deptList.get(i);

                        if (deptId.equalsIgnoreCase(ChatSession.toStringValue(department
                                .get("id")))) {
                            return ChatSession.toStringValue(department.get("name"));
                        }
                    }
                } catch (Exception e) {
                    ChatSession.logException(e);
                }
            }
        } catch (Exception e) {
            ChatSession.logException(e);
        }
        return deptName;
    }

    public static ArrayList<ChatAgent> getFilteredDepartments(boolean isTrigger, String deptId) {

        ArrayList<ChatAgent> departments = getDepartments();

        ArrayList<String> triggerDepts = null;
        // The "trigger_depts" preference holds a JSON list of ids; when present only departments
        // whose id is in it stay, and if it parses to null no department stays.
        if (isTrigger) {
            if (AppPreferences.getPreferences().getString("trigger_depts", null) != null) {
                triggerDepts = (ArrayList<String>) JsonUtils.parse(AppPreferences.getPreferences().getString("trigger_depts", ""));
                ArrayList<ChatAgent> triggeredDepartments = new ArrayList<>();
                for (ChatAgent department : departments) {
                    if (triggerDepts != null && triggerDepts.contains(department.getId())) {
                        triggeredDepartments.add(department);
                    }
                }
                departments = triggeredDepartments;
            }
        }

        ArrayList<ChatAgent> filteredDepartments = new ArrayList<>();
        // The API's list is matched against department names, not ids, and departments with a
        // blank id are dropped.
        if (SalesIQ.ChatApi.getDepartmentIds() != null) {
            ArrayList<String> filterList = SalesIQ.ChatApi.getDepartmentIds();
            for (ChatAgent department : departments) {
                if (filterList.contains(department.getName()) && department.getId().trim().length() > 0) {
                    filteredDepartments.add(department);
                }
            }

            // When no name matches, the earlier list is kept instead of returning nothing.
            if (!filteredDepartments.isEmpty()) {
                departments = filteredDepartments;
            }

            // Narrowing by deptId happens only when the API list is set, and uses an exact,
            // case-sensitive id match; with departments "1" and "2" and deptId "2" the result is
            // just department "2", while an unknown id keeps the whole list.
            if (deptId != null) {
                for (ChatAgent dep : departments) {
                    if (dep.getId().equals(deptId)) {
                        departments = new ArrayList<>();
                        departments.add(dep);
                        break;
                    }
                }
            }
        }
        return departments;
    }

    // The chat screen's department choices

    /** The departments a new chat can go to (see getFilteredDepartments). */
    public static ArrayList<ChatAgent> getDepartments(boolean isTrigger, String deptId) {
        return getFilteredDepartments(isTrigger, deptId);
    }

    /**
     * Gives the same result as getDepartments(boolean, String).
     */
    public static ArrayList<ChatAgent> getValidDepartments(boolean isTrigger, String deptId) {
        return getFilteredDepartments(isTrigger, deptId);
    }

    /** The department with this id; an unknown one counts as not available. */
    public static ChatAgent getDepartment(String deptId) {
        ChatAgent department = getDepartmentById(deptId);
        return department != null ? department : new ChatAgent(new Hashtable());
    }

    public static ChatAgent getDepartmentEntity(String deptId) {
        return getDepartment(deptId);
    }
}
