package com.pritario.app.pmsclient

import com.pritario.app.helper.FilePojo

/**
 * String fields default to "" rather than null, and each instance gets its own empty fileList.
 */
class CommonPojo {
    var id = ""
    var subject = ""
    var title = ""
    var taskName = ""
    var description = ""
    var comment = ""
    var assignedTo = ""
    var userName = ""
    var filePath = ""
    var fileName = ""
    var localFileName = ""
    var fileSize = ""
    var projectName = ""
    var ticket_type = ""
    var imagePath = ""
    var startDate = ""
    var endDate = ""
    var status = ""
    var statusColor = ""
    /**
     * The bottom sheet sets this to mark the currently selected project.
     */
    var isChecked = false
    var isLoaded = false
    var jobTitle = ""
    var type = ""
    var fileList = ArrayList<FilePojo>()
    var message_id = ""
    var fromMsg = ""
    var toMsg = ""
    var from_userid = ""
    var to_userid = ""
    var mode = ""
    var fileStatus = false
    var notifyId = ""
}
