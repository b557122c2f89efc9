package de.jalviria.subliminal.models;

import android.graphics.drawable.Drawable;

import de.jalviria.subliminal.utils.cVal;

/**
 * One module and its playlist state. The fields not passed to the constructor stay null, 0 or
 * false until their setters run. status (starting LOCKED) and unlocked are separate fields and are
 * not kept in step.
 */
public class Module {
    /**
     * Session matches modules with getId().equals, so the id must be non-null before the module is
     * added to or looked up in a session.
     */
    private Integer id;
    private String name;
    private String description;
    private String about;
    private String note;
    private String text;
    private String filename;
    private String filenameSub;
    private int version;
    private int duration;
    private String url;
    private String urlPreview;
    private String urlCover;
    private String urlSub;
    private Drawable coverimg;
    private Drawable roundedcoverimg;
    private int statusCode = 0;
    /**
     * Only the value 1 counts as unlocked. Any other number reads as locked.
     */
    private int unlocked = 1; // 0 = Locked / 1 = Unlocked
    private boolean isSelectable = false;
    private boolean isNew = false;
    private boolean isSpecial = false;
    private boolean currentlyPlaying = false;
    /**
     * Kept as an int rather than a boolean because it is stored as a number when saving to the
     * database. The default 0 means not enabled.
     */
    private int enabled = 0;
    private int price_category = 0;
    private int form = 0;
    private int category = 0;
    /**
     * Order number inside the playlist. It is 0 until setPlaylist_number is called.
     */
    private int playlist_number = 0;
    private cVal status = cVal.LOCKED;
    /**
     * Null until setModulePosition runs. Unboxing it into an int before that throws
     * NullPointerException.
     */
    private Integer module_position;
    private boolean categoryHeader = false;
    /**
     * Both availability flags are ints that start at 0. They are set separately, through
     * setSubliminalAudioAvailable and setMainModuleAudioAvailable.
     */
    private int subliminalAudioAvailable = 0;
    private int mainAudioAvailable = 0;

    // Constructor
    public Module(Integer id, String name, String filename, int duration, int category, int form) {
        this.id = id;
        this.name = name;
        this.filename = filename;
        this.duration = duration;
        this.category = category;
        this.form = form;
    }

    // Set if the module is marked as new
    public void setNew(boolean n) {this.isNew = n; }
    // Get if the module is marked as new
    public boolean isNew() {return this.isNew;}
    // Set if the module is fixed on category header
    public void setCategoryHeader(boolean ch) {this.categoryHeader = ch; }
    // Get if the module is fixed on category header
    public boolean isCategoryHeader() {return this.categoryHeader;}
    // Get category number for the module
    public int getCategory() {return category;}
    // Get the form number for the module
    public int getForm() {return form;}
    // Get the form string for the module
    public String getFormString() {
        // Only form 1 gives "Ich". Every other value, including the default 0, gives "Du".
        if (form == 1) {
            return "Ich";
        } else {
            return "Du";
        }
    }

    // Get unlocked status for the module
    public boolean isUnlocked() {return (unlocked == 1 ? true : false);}

    // Set this module as a special module
    public void setSpecial(boolean state) {this.isSpecial = state;}
    // Check if the module is a special module
    public boolean isSpecial() {return this.isSpecial;}
    // If this module could be selected as part of the playlist
    public boolean isSelectable() {return isSelectable;}
    // Get current status (locked, workspace or in playlist)
    public cVal getStatus() {return status;}
    // Get status code
    public int getStatusCode() {return statusCode;}
    // Get animation ID
    public Integer getId() {return id;}
    // Get filename
    public String getFilename() {return filename;}
    // Get animation name
    public String getName() {return name;}
    // Get animation description
    public String getDescription() {return description;}
    // Get the general animation info text
    public String getText() {return text;}
    // Get any special note to the animation
    public String getNote() {return note;}
    // Get animation version
    public int getVersion() {return version;}
    // Get animation duration
    public int getDuration() {return duration;}
    // Get playlist number (I.e. order number) of module
    public int getPlaylist_number() {return playlist_number;}
    // Get status of the enabled boolean (for database saving)
    public int getEnabled() {return enabled;}
    // Get status if the module is currently playing
    public boolean isCurrentlyPlaying() {return currentlyPlaying;}
    // Get price category of module
    public int getPriceCategory() {return price_category;}
    // Get module position
    public Integer getModulePosition() {return module_position;}

    // Set price category in module (for database saving)
    public void setPriceCategory(int priceCategory) {this.price_category = priceCategory;}
    // Set module position
    public void setModulePosition(Integer pos) {this.module_position = pos;}
    // Set description of the animation
    public void setDescription(String desc) {this.description = desc;}
    // Set the note to the animations
    public void setNote(String note) {this.note = note;}
    // Set version of module
    public void setVersion(int version) {this.version = version;}
    // Set the tetxt for the animation
    public void setText(String t) {this.text = t;}
    // Set module selectable state
    public void setSelectable(boolean sel) {this.isSelectable = sel;}
    // Set current playstate (true = playing, false = stopped)
    public void setCurrentlyPlaying(boolean p) {this.currentlyPlaying = p;}
    // Set current status (locked, workspace or playlist)
    public void setStatus(cVal status) {this.status = status;}
    // Set status code
    public void setStatusCode(int code) {this.statusCode = code;}
    // Set playlist position
    public void setPlaylist_number(int playlist_number) {this.playlist_number = playlist_number;}
    // Set enabled status of the module (based on if it exists or not)
    public void setEnabled(int enabled) {this.enabled = enabled;}
    // Save the loaded cover image of this module
    public void setCoverimg(Drawable coverimg) {this.coverimg = coverimg;}
    // Get the loaded cover image of this module
    public Drawable getCoverimg() {return coverimg;}
    // Save the rouunded loaded cover image of this module
    public void setRoundedcoverimg(Drawable roundedcoverimg) {this.roundedcoverimg = roundedcoverimg;}
    // Get the rounded loaded cover image of this module
    public Drawable getRoundedcoverimg() {return roundedcoverimg;}
    // Set subliminal audio availability for this module
    public void setSubliminalAudioAvailable(int available) {this.subliminalAudioAvailable = available;}
    // Set main module audio availability for this module
    public void setMainModuleAudioAvailable(int available) {this.mainAudioAvailable = available;}
    // Get subliminal audio availability for this module
    public int subliminalAudioAvailable() {return subliminalAudioAvailable;}
    // Get main module audio availability for this module
    public int mainModuleAudioAvailable() {return mainAudioAvailable;}
    // Set URL to the files location
    public void setUrl(String url) {this.url = url;}
    // Set ID
    public void setId(Integer id) {this.id = id;}
    // Set Filename
    public void setFilename(String filename) {this.filename = filename;}
}
