package app.state;

import java.util.Hashtable;

import json.JsonUtils;

public class Message2 {
    private String text;
    private String agentName;
    private Metadata meta;
    private boolean visible = false;

    /**
     * Meta is built only when the key exists; a present but null meta value is passed on to
     * Metadata.
     */
    public Message2(Hashtable message){
        this.text = (String)message.get("msg");
        this.agentName = (String)message.get("dname");
        if(message.containsKey("meta")){
            this.meta = new Metadata((Hashtable)message.get("meta"));
        }
    }

    public String getAgentName() {
        return agentName;
    }

    public Metadata getMeta() {
        return meta;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Keys mirror the constructor so the map can be fed back into a new Message2.
     */
    public Hashtable toHashtable(){
        Hashtable map = new Hashtable();
        if(text != null) map.put("msg", text);
        if(agentName != null) map.put("dname", agentName);
        if(meta != null) map.put("meta", meta.toHashtable());
        return map;
    }

    public String toString(){
        return JsonUtils.toJson(toHashtable());
    }
}
