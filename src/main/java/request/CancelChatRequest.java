package request;

/** Ends the chat the visitor is in with an operator, without telling the operator first. */
public class CancelChatRequest {

    public void send(String conversationId) {
        // False keeps the operator untold. A null id sends nothing.
        new EndChatRequest(conversationId, false).send();
    }
}
