package com.zoho.livechat.android.listeners;

import java.util.ArrayList;
import app.livechat.Department;

/** Receives the app's departments, or why they could not be had. */
public interface DepartmentListener {
    void onSuccess(ArrayList<Department> departments);

    /**
     * Called instead of onSuccess; code and message tell why.
     */
    void onFailure(int code, String message);
}
