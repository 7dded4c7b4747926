/*
 * Holds one milestone row's text fields, all nullable and null by default.
 */
package com.pritario.app.pmsclient

class MilestonePojo {
    var description: String? = null
    var statusBar: String? = null
    var date: String? = null
    var taskName: String? = null
}
