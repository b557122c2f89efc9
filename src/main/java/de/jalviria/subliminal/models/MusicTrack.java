package de.jalviria.subliminal.models;

import android.graphics.drawable.Drawable;

/**
 * One background music track. Fields not passed to the constructor, such as description, note,
 * about and the URLs, stay null until their setters run.
 */
public class MusicTrack {
    private Integer id;
    private String name;
    private String description;
    private String about;
    private String note;
    private String filename;
    private int version;
    private int duration;
    private String url;
    private String urlPreview;
    private String urlCover;
    private Drawable coverimg;
    private int statusCode = 0;
    /**
     * Only the value 1 counts as unlocked. Any other number reads as locked.
     */
    private int unlocked = 1; // 0 = Locked / 1 = Unlocked
    /**
     * An int flag, like Module's. 0 means not enabled until setEnabled changes it.
     */
    private int enabled = 0;
    private int price_category = 0;

    // Constructor
    public MusicTrack(Integer id, String name, String filename, int duration, int version) {
        this.id = id;
        this.name = name;
        this.filename = filename;
        this.duration = duration;
        this.version = version;
    }

    public boolean isUnlocked() {return (unlocked == 1);}
    // Set the note for the music track
    public void setNote(String note) {this.note = note;}
    // Get any special note for the track
    public String getNote() {return this.note;}
    // Get price category of music
    public int getPriceCategory() {return this.price_category;}
    // Set price category for music
    public void setPriceCategory(int priceCategory) {this.price_category = priceCategory;}
    // Get animation ID
    public Integer getId() {return id;}
    // Get enabled status of this track
    public int getEnabled() {return enabled;}
    // Get animation name
    public String getName() {return name;}
    // Get the filename of the track
    public String getFilename() {return filename;}
    // Get animation about information
    public String getAbout() {return this.about;}
    // Set animation about information
    public void setAbout(String about) {this.about = about;}
    // Get the loaded cover image of this track
    public Drawable getCoverimg() {return coverimg;}
    // Get Image Url
    public String getCoverUrl() {return this.urlCover;}
    // Set enabled status of this track
    public void setEnabled(int enabled) {this.enabled = enabled;}
    // Get music track description
    public String getDescription() {return description;}
    // Set music track description
    public void setDescription(String desc) {this.description = desc;}
    // Get the URL for the music track
    public String getUrl() {return url;}
    // Get the URL for the music Preview track
    public String getPreviewUrl() {return urlPreview;}
    // Get animation version
    public int getVersion() {return version;}
    // Get animation duration
    public int getDuration() {return duration;}
    // Set status code
    public void setStatusCode(int code) {this.statusCode = code;}
    // Get status code
    public int getStatusCode() {return statusCode;}
    // Set URL to the files location
    public void setUrl(String url) {this.url = url;}
    // Set ID
    public void setId(Integer id) {this.id = id;}
    // Set Filename
    public void setFilename(String filename) {this.filename = filename;}
    // Set PreviewUrl
    public void setPreviewUrl(String url) {this.urlPreview = url;}
    // Save the loaded cover image of this track
    public void setCoverimg(Drawable coverimg) {this.coverimg = coverimg;}
}
