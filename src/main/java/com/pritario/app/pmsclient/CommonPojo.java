/*
 * Mutable row model whose one class carries the fields for several kinds of row, from message
 * threads and replies to projects, with each screen filling only the fields it shows. Nothing here
 * validates or converts values: dates, sizes, colours and ids stay strings exactly as they were
 * set.
 */
package com.pritario.app.pmsclient;

import com.pritario.app.helper.FilePojo;

import java.util.ArrayList;

/**
 * String fields default to "" rather than null, and each instance gets its own empty fileList.
 */
public class CommonPojo {
    /**
     * Record id as text; the two-argument constructor also uses it for the loading footer row.
     */
    private String id = "";
    /**
     * MessageTest matches inbox and sent rows by this field, and expects a search for "report 7"
     * to leave exactly one row with a matching subject.
     */
    private String subject = "";
    private String title = "";
    private String taskName = "";
    private String description = "";
    private String comment = "";
    private String assignedTo = "";
    private String userName = "";
    private String filePath = "";
    private String fileName = "";
    private String localFileName = "";
    private String fileSize = "";
    private String projectName = "";
    private String ticket_type = "";
    private String imagePath = "";
    private String startDate = "";
    private String endDate = "";
    private String status = "";
    private String statusColor = "";
    private String jobTitle = "";
    private String type = "";
    private String message_id = "";
    private String fromMsg = "";
    private String toMsg = "";
    private String from_userid = "";
    private String to_userid = "";
    private String mode = "";
    private String notifyId = "";
    /**
     * The bottom sheet sets this to mark the currently selected project.
     */
    private boolean checked;
    /**
     * Marks the footer row. MessageTest expects it to be true on the last row while the next page
     * loads, and false on every real row after that page arrives.
     */
    private boolean loaded;
    /**
     * MessageTest expects a newly received message that has files to show both checked and
     * fileStatus as true in the recipient's inbox.
     */
    private boolean fileStatus;
    /**
     * Each instance creates its own list, so rows never share one by default.
     */
    private ArrayList<FilePojo> fileList = new ArrayList<>();

    /**
     * Used when a row is filled field by field through the setters.
     */
    public CommonPojo() {
    }

    /** Loading footer row: InboxAdapter draws a row with loaded set as the empty item. */
    public CommonPojo(String id, boolean loaded) {
        // Every other field keeps its default, so the footer row has empty text and no files.
        this.id = id;
        this.loaded = loaded;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getTaskName() { return taskName; }
    public void setTaskName(String taskName) { this.taskName = taskName; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public String getAssignedTo() { return assignedTo; }
    public void setAssignedTo(String assignedTo) { this.assignedTo = assignedTo; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getLocalFileName() { return localFileName; }
    public void setLocalFileName(String localFileName) { this.localFileName = localFileName; }
    public String getFileSize() { return fileSize; }
    public void setFileSize(String fileSize) { this.fileSize = fileSize; }
    public String getProjectName() { return projectName; }
    public void setProjectName(String projectName) { this.projectName = projectName; }
    public String getTicket_type() { return ticket_type; }
    public void setTicket_type(String ticket_type) { this.ticket_type = ticket_type; }
    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public String getStartDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }
    public String getEndDate() { return endDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getStatusColor() { return statusColor; }
    public void setStatusColor(String statusColor) { this.statusColor = statusColor; }
    public String getJobTitle() { return jobTitle; }
    public void setJobTitle(String jobTitle) { this.jobTitle = jobTitle; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getMessage_id() { return message_id; }
    public void setMessage_id(String message_id) { this.message_id = message_id; }
    public String getFromMsg() { return fromMsg; }
    public void setFromMsg(String fromMsg) { this.fromMsg = fromMsg; }
    public String getToMsg() { return toMsg; }
    public void setToMsg(String toMsg) { this.toMsg = toMsg; }
    public String getFrom_userid() { return from_userid; }
    public void setFrom_userid(String from_userid) { this.from_userid = from_userid; }
    public String getTo_userid() { return to_userid; }
    public void setTo_userid(String to_userid) { this.to_userid = to_userid; }
    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }
    public String getNotifyId() { return notifyId; }
    public void setNotifyId(String notifyId) { this.notifyId = notifyId; }
    public boolean isChecked() { return checked; }
    /**
     * Setting this does not touch any other row; keeping only one project selected is up to the
     * caller.
     */
    public void setChecked(boolean checked) { this.checked = checked; }
    public boolean isLoaded() { return loaded; }
    public void setLoaded(boolean loaded) { this.loaded = loaded; }
    /**
     * Named with get rather than is, so Kotlin reads this flag as fileStatus while the other flags
     * appear as isChecked and isLoaded; renaming a getter changes those property names.
     */
    public boolean getFileStatus() { return fileStatus; }
    public void setFileStatus(boolean fileStatus) { this.fileStatus = fileStatus; }
    /**
     * Returns the live list, so a caller that adds to it changes this row.
     */
    public ArrayList<FilePojo> getFileList() { return fileList; }
    /**
     * Stores the given list itself rather than a copy, so later changes made by the caller show up
     * here.
     */
    public void setFileList(ArrayList<FilePojo> fileList) { this.fileList = fileList; }
}
