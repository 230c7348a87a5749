package app.state;

import java.util.Hashtable;

import json.JsonUtils;

public class FormMessage {
    private String text;
    private String agentName;
    private Metadata meta;
    private boolean visible = false;
    private Input input;

    /**
     * Meta is built only when the key exists; a present but null meta value is passed on to
     * Metadata.
     */
    public FormMessage(Hashtable message){
        this.text = (String)message.get("msg");
        this.agentName = (String)message.get("dname");
        // Input is built only from a table; any other value, or none, leaves input null.
        if(message.get("input") instanceof Hashtable){
            this.input = new Input((Hashtable) message.get("input"));
        }
        if(message.containsKey("meta")){
            this.meta = new Metadata((Hashtable)message.get("meta"));
        }
    }

    /** The visitor detail a form field asks for: a known field (its key) or a custom one. */
    public static class Input {
        private final Field field;
        private final Object customField;

        Input(Hashtable input) {
            Hashtable known = (Hashtable) input.get("field");
            // A missing field table leaves field null; the custom field is kept as given, of any
            // type.
            field = known == null ? null : new Field((String) known.get("key"));
            customField = input.get("custom_field");
        }

        public Field getField() {
            return field;
        }

        public Object getCustomField() {
            return customField;
        }
    }

    public static class Field {
        private final String key;

        Field(String key) {
            this.key = key;
        }

        public String getKey() {
            // A field without a key reads as an empty text, never null.
            return key == null ? "" : key;
        }
    }

    /** The field's input as the form gives it; null for a question without one. */
    public Input getInput() {
        return input;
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
     * Keys mirror the constructor so the map can be fed back into a new FormMessage.
     */
    public Hashtable toHashtable(){
        // Input and visibility are not written, so a FormMessage built from this map has no input.
        Hashtable map = new Hashtable();
        if(text != null) map.put("msg", text);
        if(agentName != null) map.put("dname", agentName);
        if(meta != null) map.put("meta", meta.toHashtable());
        return map;
    }

    public String toString(){
        // The JSON of toHashtable, so what that map leaves out is missing here too.
        return JsonUtils.toJson(toHashtable());
    }
}
