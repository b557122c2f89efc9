/*
 * Tracks one file download: the item id, whether it is a module or music, the download kind, and
 * the progress, status code and dlState that change while it runs. The storage path and file
 * extension are worked out once in the constructor through Helper, from the type and the download
 * kind.
 */
package de.jalviria.subliminal.models;

import de.jalviria.subliminal.utils.Helper;
import de.jalviria.subliminal.utils.cVal;
import de.jalviria.subliminal.utils.dlState;
import de.jalviria.subliminal.utils.downloadtype;

public class DownloadObject {
    private Integer item_id;
    private cVal type;
    private downloadtype dl_type;
    private int statusCode = 0;
    private int progress = 0;
    private String path;
    private String filename;
    private String extension;
    private dlState downloadState = dlState.NOT_STARTED;

    public DownloadObject(Integer item_id, cVal type, downloadtype dl_type, String filename) {
        this.item_id = item_id;
        this.type = type;
        this.dl_type = dl_type;
        this.filename = filename;
        // Computed only here; setType and setDlType do not recompute path or extension, and only
        // path has a setter.
        this.path = Helper.getPathForObject(type, dl_type);
        this.extension = Helper.getFileExtention(dl_type);
    }

    public cVal getType() {return type;}
    public downloadtype getDlType() {return dl_type;}
    /**
     * String.valueOf turns a null kind into the text null instead of throwing, and the result is
     * lower-cased.
     */
    public String getDlTypeString() {return String.valueOf(dl_type).toLowerCase();}
    /**
     * Any type other than MODULE, null included, reads as music.
     */
    public String getTypeString() {return (type == cVal.MODULE) ? "module" : "music";}
    public int getStatusCode() {return statusCode;}
    public int getProgress() {return progress;}
    public Integer getId() {return item_id;}
    public String getPath() {return path;}
    public String getFilename() {return filename;}
    public String getExtension() {return extension;}
    public dlState getDownloadState() {return downloadState;}
    /**
     * Joins id, type and download kind with no separator, so id 7 gives a key starting with 7; it
     * throws if any of the three is null.
     */
    public String getIdentifier() {return this.item_id.toString() + this.type.toString() + this.dl_type.toString();}

    public void setDownloadState(dlState downloadState) {this.downloadState = downloadState;}
    public void setType(cVal type) {this.type = type;}
    public void setDlType(downloadtype dl_type) {this.dl_type = dl_type;}
    public void setStatusCode(int statusCode) {this.statusCode = statusCode;}
    public void setProgress(int progress) {this.progress = progress;}
    public void setPath(String path) {this.path = path;}
    public void setId(Integer id) {this.item_id = id;}
}
