package listeners;

import app.state.ChatAgent;

/** Told when the visitor asks to move the chat to another department. */
public interface DepartmentSelectionListener {

    void transferToDepartment(ChatAgent department, String chatId);
}
