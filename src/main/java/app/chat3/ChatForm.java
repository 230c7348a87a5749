package app.chat3;

import java.util.ArrayList;

import app.state.FormMessage;

/** The form question that a chat asks now: its question (suggestions, the visitor field it fills, skippable) and who asks it. */
public class ChatForm {

    /** The visitor field a question fills (e.g. "visitor_name"). */
    public static class Field {
        private final String name;

        Field(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static class Question {
        private final ArrayList suggestions;
        private final Field field;
        private final String text;
        private final boolean skippable;

        Question(String text, ArrayList suggestions, Field field, boolean skippable) {
            this.text = text;
            this.suggestions = suggestions;
            this.field = field;
            this.skippable = skippable;
        }

        public String getText() {
            return text;
        }

        public ArrayList getSuggestions() {
            return suggestions;
        }

        public Field getField() {
            return field;
        }

        /** The visitor may skip the question (its meta's "skippable"). */
        public boolean isSkippable() {
            return skippable;
        }
    }

    private final Question question;
    private final String senderName;

    /**
     * The field name comes from the meta, else from the input's field key. With neither, the
     * question has no field. Suggestions are null without a meta, and the question is skippable
     * only when a meta says so.
     */
    public ChatForm(FormMessage message) {
        String name = message.getMeta() != null ? message.getMeta().getFieldName() : null;
        if (name == null && message.getInput() != null && message.getInput().getField() != null) {
            name = message.getInput().getField().getKey();
        }
        // The question is fixed at construction, so a later change to the message does not reach
        // it.
        question = new Question(message.getText(), message.getMeta() != null ? message.getMeta().getSuggestions() : null,
                name != null ? new Field(name) : null, message.getMeta() != null && message.getMeta().isSkippable());
        senderName = message.getAgentName();
    }

    public Question getQuestion() {
        return question;
    }

    /** The form's questions come from the form sender. */
    public String getSenderId() {
        // Every form has this same fixed id. Only the sender's name comes from the message.
        return "form_sender";
    }

    public String getSenderName() {
        return senderName;
    }
}
