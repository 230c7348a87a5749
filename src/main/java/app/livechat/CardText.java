package app.livechat;

/** Holder for four public text fields. */
public class CardText {

    /**
     * Fields are public and unset ones are null. Readers must handle null for each of the four.
     */
    public String titleText;

    public String subtitle;

    public String caption;

    public String footer;

}
