/*
 * Plain mutable holder for one attachment, with no logic of its own: its string fields start as
 * empty strings so readers need no null check, and its flags start false and childPos at 0 until
 * they are set.
 */
package com.pritario.app.helper;

/**
 * One attachment; childPos is its row index in the owner's view list, checked means it is already
 * downloaded.
 */
public class FilePojo {
    private String fileName = "";
    /**
     * The size is held as text, so any units or formatting come from whoever sets it.
     */
    private String fileSize = "";
    private String filePath = "";
    private boolean checked;
    private boolean loaded;
    private int childPos;

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFileSize() { return fileSize; }
    public void setFileSize(String fileSize) { this.fileSize = fileSize; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
    public boolean isLoaded() { return loaded; }
    public void setLoaded(boolean loaded) { this.loaded = loaded; }
    public int getChildPos() { return childPos; }
    public void setChildPos(int childPos) { this.childPos = childPos; }
}
