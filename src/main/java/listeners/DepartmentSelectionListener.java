package listeners;

import app.state.ChatAgent;

/** Told of the department that answers the form's department question: it is sent as the answer. */
public interface DepartmentSelectionListener {

    /**
     * chatId names the chat whose form question this department answers.
     */
    void transferToDepartment(ChatAgent department, String chatId);
}
