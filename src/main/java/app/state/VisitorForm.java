/*
 * Turns a visitor-form map into its title, type, sender name, visitor question and one FormMessage
 * per "msglist" entry, kept in input order. getFields and getType put empty values in place of
 * null, while getMessages and getFormType return the raw fields. toHashtable writes back the same
 * keys the constructor reads.
 */
package app.state;

import java.util.ArrayList;
import java.util.Hashtable;

import json.JsonUtils;

public class VisitorForm {
    private String visitorQuestion;
    private String formType;
    private String dname;
    private String title;
    private ArrayList<FormMessage> messages;

    public VisitorForm(Hashtable visitorForm){
        visitorQuestion = (String)visitorForm.get("visitor_question");
        formType = (String)visitorForm.get("form_type");
        dname = (String)visitorForm.get("dname");
        title = (String)visitorForm.get("title");
        // Each "msglist" entry is cast to Hashtable. When "msglist" is absent, messages stays
        // null.
        ArrayList msgs = (ArrayList) visitorForm.get("msglist");
        if(msgs != null){
            messages = new ArrayList<>();
            for (int i = 0; i < msgs.size(); i++){
                Hashtable msg = (Hashtable)msgs.get(i);
                messages.add(new FormMessage(msg));
            }
        }
    }

    public String getDname() {
        return dname;
    }

    public String getFormType() {
        return formType;
    }

    /**
     * Returns null when the map had no "msglist", unlike getFields.
     */
    public ArrayList<FormMessage> getMessages() {
        return messages;
    }

    public String getTitle() {
        return title;
    }

    /** The form's fields: its questions. */
    public ArrayList<FormMessage> getFields() {
        // When messages is null, this returns a new empty list on every call, so items added to it
        // never reach the form. Otherwise it returns the stored list itself.
        return messages == null ? new ArrayList<>() : messages;
    }

    /** The form's type: "conversation" asks its questions in the chat. */
    public String getType() {
        // Returns "" when "form_type" was absent, so callers can compare the result without a null
        // check.
        return formType == null ? "" : formType;
    }

    /** Who asks the form's questions. */
    public String getSenderName() {
        // Returns the same "dname" value as getDname.
        return dname;
    }

    public Hashtable toHashtable(){
        Hashtable map = new Hashtable<>();
        if(visitorQuestion != null) map.put("visitor_question", visitorQuestion);
        if(formType != null) map.put("form_type", formType);
        if(dname != null) map.put("dname", dname);
        if(title != null) map.put("title", title);
        // FormMessage objects are put as they are, so the JSON output relies on JsonUtils turning
        // them into text.
        if(messages != null) map.put("msglist", messages);
        return map;
    }

    public String toString(){
        return JsonUtils.toJson(toHashtable());
    }
}
