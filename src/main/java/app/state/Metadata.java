/*
 * Holds the metadata of one form question: an optional input card, suggestions, format, field
 * name, skippable flag and campaign. toHashtable writes back the keys the constructor reads,
 * except the campaign, so a map rebuilt from it loses that value.
 */
package app.state;

import java.util.ArrayList;
import java.util.Hashtable;

import json.JsonUtils;

public class Metadata {
    private String fieldName;
    private String format;
    private boolean skippable;
    private ArrayList suggestions;
    private InputCard inputCard;
    private Hashtable campaign;

    public Metadata(Hashtable meta){
        if(meta.containsKey("input_card")){
            // The "input_card" value is cast to Hashtable, so it must be a nested map when
            // present.
            inputCard = new InputCard((Hashtable)meta.get("input_card"));
        }
        suggestions = (ArrayList)meta.get("suggestions");
        format = (String)meta.get("format");
        fieldName = (String)meta.get("field_name");
        // The value is unboxed from Boolean, so it must be a real Boolean object. When the key is
        // absent, skippable stays false.
        if(meta.containsKey("skippable"))skippable = (Boolean) meta.get("skippable");
        campaign = (Hashtable)meta.get("campaign");
    }

    public String getFieldName() {
        return fieldName;
    }

    public InputCard getInputCard() {
        return inputCard;
    }

    public ArrayList getSuggestions() {
        return suggestions;
    }

    public boolean isSkippable() {
        return skippable;
    }

    /** The campaign a form question offers to choose from; null for other questions. */
    public Hashtable getCampaign() {
        return campaign;
    }

    /**
     * skippable is always written, as false when it was absent. The campaign is never written.
     */
    public Hashtable toHashtable(){
        Hashtable map = new Hashtable();
        if(format != null) map.put("format", format);
        map.put("skippable", skippable);
        if(fieldName != null) map.put("field_name", fieldName);
        if(inputCard != null) map.put("input_card", inputCard.toHashtable());
        if(suggestions != null) map.put("suggestions", suggestions);
        return map;
    }

    public String toString(){
        return JsonUtils.toJson(toHashtable());
    }

    /**
     * InputCard is an inner class, so each instance is created with an enclosing Metadata
     * instance, as the constructor does.
     */
    public class InputCard {
        private String visibility;
        private int maxLength;
        private ArrayList options;
        private String placeholder;
        private String type;

        public InputCard(Hashtable inp){
            visibility = (String)inp.get("visibility");
            // maxlength must be an Integer object. When the key is absent, the field stays 0.
            if(inp.containsKey("maxlength")) maxLength = (Integer) inp.get("maxlength");
            options = (ArrayList)inp.get("options");
            placeholder = (String)inp.get("placeholder");
            type = (String)inp.get("type");
        }

        public int getMaxLength() {
            return maxLength;
        }

        public String getType() {
            return type;
        }

        public Hashtable toHashtable(){
             Hashtable map = new Hashtable();
            if(visibility != null) map.put("visibility", visibility);
            // maxlength is always written, so a card that had no maxlength comes back with
            // maxlength 0.
            map.put("maxlength", maxLength);
            if(options != null) map.put("options", options);
            if(placeholder != null) map.put("placeholder", placeholder);
            if(type != null) map.put("type", type);
            return map;
        }

        public String toString(){
            return JsonUtils.toJson(toHashtable());
        }
    }
}
