/*
 * Holds one record of string metadata, two Date stamps and three long timing values as a mutable
 * bean. Each field has a plain getter and setter, with no validation and no link between fields.
 * The fields are package-private, so classes in app.livechat can also read and write them without
 * going through the accessors.
 */
package app.livechat;

import java.util.Date;

public class TrackRecord {
    String code;
    String name;
    String album;
    String summary;
    String notes;
    String category;
    /**
     * The Date setters store the caller's object and the getters return that same object. Changing
     * the Date afterwards, through any reference to it, changes the value held here.
     */
    Date createdDate;
    Date updatedDate;
    
    public void setAlbum(String album) { this.album = album; }
    public String getAlbum() { return album; }
    public void setCategory(String category) { this.category = category; }
    public String getCategory() { return category; }
    public void setSummary(String summary) { this.summary = summary; }
    public String getSummary() { return summary; }
    public void setName(String name) { this.name = name; }
    public String getName() { return name; }
    public void setCreatedDate(Date date) { this.createdDate = date; }
    public Date getCreatedDate() { return createdDate; }
    public void setNotes(String notes) { this.notes = notes; }
    public String getNotes() { return notes; }
    public void setUpdatedDate(Date date) { this.updatedDate = date; }
    public Date getUpdatedDate() { return updatedDate; }
    public void setCode(String code) { this.code = code; }
    public String getCode() { return code; }
    
    /**
     * duration, startTime and endTime start at 0 and are set independently. Nothing here keeps
     * duration equal to endTime minus startTime, or fixes a unit for any of them.
     */
    long duration;
    long startTime;
    long endTime;
    /**
     * The string fields from genre to url, like the ones above, stay null until their setters are
     * called.
     */
    String genre;
    String artist;
    String format;
    String source;
    String region;
    String tag;
    String url;
    
    public void setDuration(long duration) { this.duration = duration; }
    public long getDuration() { return duration; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public long getStartTime() { return startTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    public long getEndTime() { return endTime; }
    public void setGenre(String genre) { this.genre = genre; }
    public String getGenre() { return genre; }
    public void setArtist(String artist) { this.artist = artist; }
    public String getArtist() { return artist; }
    public void setFormat(String format) { this.format = format; }
    public String getFormat() { return format; }
    public void setSource(String source) { this.source = source; }
    public String getSource() { return source; }
    public void setRegion(String region) { this.region = region; }
    public String getRegion() { return region; }
    public void setTag(String tag) { this.tag = tag; }
    public String getTag() { return tag; }
    public void setUrl(String url) { this.url = url; }
    public String getUrl() { return url; }
}
