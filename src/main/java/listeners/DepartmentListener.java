package listeners;

import app.state.ChatAgent;

/** Told when the visitor picks a department to chat with. */
public interface DepartmentListener {

    /**
     * department is the visitor's pick, given as a ChatAgent.
     */
    void onDepartmentSelected(ChatAgent department);
}
