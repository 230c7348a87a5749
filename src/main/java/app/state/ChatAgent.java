/*
 * Builds one chat agent's status from a map and decides through canAcceptChat whether the agent
 * can take a new chat. Availability, engagement and the two queue sizes are fixed at construction.
 */
package app.state;

import java.util.Hashtable;

import app.chat3.ChatSession;

public class ChatAgent {
    private String id;
    private String name;
    private boolean engaged;
    private boolean available;
    private final int queueSize;
    private final int currentQueueSize;

    public ChatAgent(Hashtable agentInfo) {
        id = ChatSession.asString(agentInfo.get("id"));
        name = ChatSession.asString(agentInfo.get("name"));
        // The status counts as available when it equals "available" or "true", ignoring case. Any
        // other value, such as "busy", gives false.
        available = ChatSession.asString(agentInfo.get("status")).equalsIgnoreCase("available") ||
                ChatSession.asString(agentInfo.get("status")).equalsIgnoreCase("true");
        engaged = ChatSession.asBoolean(agentInfo.get("is_engaged"));
        queueSize = ChatSession.asInt(agentInfo.get("queue_size"));
        currentQueueSize = ChatSession.asInt(agentInfo.get("current_queue_size"));
    }

    private boolean isEngaged(){
        return engaged;
    }

    private boolean hasQueueCapacity(){
        // For example, queue_size 5 with current_queue_size 5 means there is no capacity, and 4
        // means there is one free slot.
        return (currentQueueSize < queueSize);
    }

    public boolean isAvailable(){
        return available;
    }

    /** Whether an operator of the department is online (its status is available). */
    public boolean isOnline() {
        return available;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Accepts when the agent is free and available. When ChatSession has queueing enabled, it also
     * accepts whenever the queue has room, even if the agent is engaged or unavailable.
     */
    public boolean canAcceptChat(){
        return (!isEngaged() && isAvailable()) || (ChatSession.isQueueEnabled() && hasQueueCapacity());
    }

}
