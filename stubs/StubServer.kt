// Stand-in for the service's PHP server: the API the app calls, with state in memory seeded from seed.json.
package com.pritario.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale

class StubServer(seed: File = File("stubs/seed.json")) {
    private class Part(val filename: String, val bytes: ByteArray)
    private class Req(val f: Map<String, String>, val files: Map<String, Part>) {
        operator fun get(k: String) = f[k] ?: ""
    }

    private val db = JSONObject(seed.readText())
    private var seq = 1000
    private val store = LinkedHashMap<String, Pair<String, ByteArray>>() // stored name -> (id, bytes)
    private lateinit var http: HttpServer
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}/index.php/api/"
    /** Endpoint and fields of every API request, in order. */
    val calls: MutableList<Pair<String, Map<String, String>>> = java.util.Collections.synchronizedList(ArrayList())

    init {
        val files = db.getJSONObject("files")
        files.keys().forEach {
            val v = files.getString(it)
            store[it] = next() to if (v.startsWith("base64:")) Base64.getDecoder().decode(v.substring(7)) else v.toByteArray()
        }
    }

    fun start(port: Int = 0): StubServer {
        http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        http.createContext("/") { handle(it) }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private val gets = setOf("profile", "home", "projectdetails", "tasklist", "searchtask", "filelist", "announcementdetail",
            "ticketlist", "ticketdetails", "inbox", "sentitems", "contactlist", "messagedetails", "deletemessage", "getnotification")

    private fun handle(ex: HttpExchange) = try {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes()
        val get = ex.requestMethod == "GET"
        val file = if (get && path.startsWith("/files/")) store[path.removePrefix("/files/")]?.also { calls.add("file" to mapOf("name" to path.removePrefix("/files/"))) } else null
        val n = path.removePrefix("/index.php/api/")
        val reply = if (file == null && path.startsWith("/index.php/api/") && (n in gets) == get) synchronized(this) { route(n, req(ex, body).also { calls.add(n to it.f) }) } else null
        when {
            file != null -> send(ex, 200, file.second, URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream")
            reply != null -> send(ex, 200, reply.toString().toByteArray(), "application/json; charset=utf-8")
            else -> send(ex, 404, "Not found".toByteArray(), "text/plain")
        }
    } catch (e: Exception) {
        e.printStackTrace()
        runCatching { send(ex, 500, "Server error".toByteArray(), "text/plain") }
    } finally {
        ex.close()
    }

    private fun send(ex: HttpExchange, code: Int, b: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
        ex.responseBody.write(b)
    }

    private fun req(ex: HttpExchange, body: ByteArray): Req {
        val f = HashMap<String, String>()
        val files = HashMap<String, Part>()
        fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
        fun form(s: String?) = s?.split('&')?.filter { it != "" }?.forEach { val kv = it.split('=', limit = 2); f[dec(kv[0])] = dec(kv.getOrElse(1) { "" }) }
        form(ex.requestURI.rawQuery)
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = Regex("boundary=\"?([^\";]+)").find(type)?.groupValues?.get(1)
        if (type.startsWith("multipart/form-data") && boundary != null) {
            for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
                val i = part.indexOf("\r\n\r\n")
                if (i < 0) continue
                val head = String(part.substring(0, i).toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
                val data = part.substring(i + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
                val name = Regex("(?<!file)name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
                val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                if (file != null) files[name] = Part(file, data) else f[name] = String(data, Charsets.UTF_8)
            }
        } else if (body.isNotEmpty()) form(String(body, Charsets.UTF_8))
        return Req(f, files)
    }

    private fun JSONObject.s(k: String) = optString(k)
    private fun JSONObject.a(k: String) = optJSONArray(k) ?: JSONArray().also { put(k, it) }
    private fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.strs() = (0 until length()).map { getString(it) }
    private fun list(k: String) = db.a(k).objs()
    private fun byId(k: String, id: String, key: String = "id") = list(k).find { it.s(key) == id }
    private fun user(id: String) = byId("users", id)
    private fun person(id: String) = user(id) ?: byId("staff", id)
    private fun name(id: String) = person(id)?.let { "${it.s("first_name")} ${it.s("last_name")}" } ?: ""
    private fun image(id: String) = url(person(id)?.s("profile_image") ?: "")
    private fun url(f: String) = if (f == "") "" else "http://127.0.0.1:${http.address.port}/files/$f"
    private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
    private fun ok(vararg kv: Pair<String, Any?>) = obj("status" to "true", *kv)
    private fun fail(msg: String, vararg kv: Pair<String, Any?>) = obj("status" to "false", "message" to msg, *kv)
    private fun arr(l: List<Any>) = JSONArray(l)
    private fun now(p: String = "yyyy-MM-dd HH:mm:ss") = SimpleDateFormat(p, Locale.US).format(Date())
    private fun next() = (++seq).toString()
    private fun <T> List<T>.page(r: Req) = drop(r["offset"].toIntOrNull() ?: 0).take(r["limit"].toIntOrNull() ?: size)
    private fun terms(s: String) = s.split(',').map { it.trim() }.filter { it != "" }

    private fun size(f: String) = store[f]?.second?.size?.let {
        if (it < 1024) "$it B" else if (it < 1048576) String.format(Locale.US, "%.1f KB", it / 1024.0) else String.format(Locale.US, "%.1f MB", it / 1048576.0)
    } ?: ""
    private fun fileJson(f: String) = obj("file_name" to f, "file_size" to size(f), "file_path" to url(f))
    private fun files(a: JSONArray) = arr(a.strs().map { fileJson(it) })

    private fun keep(p: Part): String {
        val id = next()
        var n = p.filename.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "file" }
        if (n in store || n.startsWith(".")) n = "${id}_$n"
        store[n] = id to p.bytes
        return n
    }

    private fun attach(text: String) = arr(runCatching { JSONArray(text).objs() }.getOrDefault(emptyList()).map { it.s("file_name") }.filter { it in store })

    private fun alert(u: String) = list("notifications").any { it.s("user_id") == u && it.s("is_read") != "true" }.toString()
    private fun seen(nid: String, u: String) = list("notifications").find { it.s("notify_id") == nid && it.s("user_id") == u }?.put("is_read", "true")
    private fun inform(to: String, actor: String, type: String, id: String, event: String, vararg extra: Pair<String, Any?>) =
            db.a("notifications").put(obj("notify_id" to next(), "user_id" to to, "actor" to actor, "type" to type, "id" to id,
                    "event" to event, "created_at" to now(), "is_read" to "false", *extra))

    // The ticket endpoints carry no user id: the acting user is taken to be the ticket's creator.
    private fun ticketEvent(t: JSONObject, event: String) {
        val actor = t.s("created_by")
        (list("users").filter { it.s("client_id") == t.s("client_id") }.map { it.s("id") } + actor).distinct().filter { it != actor }
                .forEach { inform(it, actor, "ticket", t.s("id"), event) }
    }

    private fun unread(u: JSONObject) = list("announcements").any { it.s("client_id") == u.s("client_id") && u.s("id") !in it.a("read_by").strs() }
    private fun profile(u: JSONObject) = ok("user_id" to u.s("id"), "first_name" to u.s("first_name"), "last_name" to u.s("last_name"),
            "email" to u.s("email"), "profile_image" to url(u.s("profile_image")), "read_status" to unread(u).toString())

    private fun taskStatus(t: JSONObject) = byId("task_status", t.s("status_id"))
    private fun task(t: JSONObject, color: Boolean) = obj("id" to t.s("id"), "task_name" to t.s("task_name"), "start_date" to t.s("start_date"),
            "end_date" to t.s("end_date"), "status" to taskStatus(t)?.s("title"), "status_color" to if (color) taskStatus(t)?.s("color") ?: "" else null)

    private fun comment(c: JSONObject) = obj("username" to name(c.s("user_id")), "created_at" to c.s("created_at"),
            "profile_image" to image(c.s("user_id")), "description" to c.s("description"), "files" to files(c.a("files")))

    private fun party(t: JSONObject, u: String) = u == t.s("from_user_id") || u == t.s("to_user_id")
    private fun other(t: JSONObject, u: String) = if (u == t.s("from_user_id")) t.s("to_user_id") else t.s("from_user_id")
    private fun threads(r: Req, u: String, mine: (JSONObject) -> Boolean): List<Pair<JSONObject, JSONObject>> {
        val q = r["searchvalue"].trim()
        return list("threads").filter { t -> party(t, u) && u !in t.a("deleted_for").strs() && (q == "" || t.s("subject").contains(q, true) ||
                name(other(t, u)).contains(q, true) || t.a("replies").objs().any { it.s("message").contains(q, true) }) }
                .mapNotNull { t -> t.a("replies").objs().lastOrNull(mine)?.let { t to it } }
                .sortedByDescending { it.second.s("id").toIntOrNull() ?: 0 }.page(r)
    }
    private fun hasFiles(t: JSONObject) = t.a("replies").objs().any { it.a("files").length() > 0 }.toString()

    private fun route(n: String, r: Req): JSONObject? = when (n) {
        "login" -> list("users").find { it.s("email").equals(r["email"], true) && it.s("password") == r["password"] }
                ?.let { ok("user_id" to it.s("id"), "client_id" to it.s("client_id"), "user_name" to name(it.s("id")), "image" to url(it.s("profile_image"))) }
                ?: fail("Invalid email or password")
        "forgotpassword" -> if (list("users").any { it.s("email").equals(r["email"], true) }) ok("message" to "A password reset link has been sent to your email")
                else fail("This email is not registered")
        "changepassword" -> user(r["user_id"]).let { u ->
            when {
                u == null -> obj("status" to "false", "result" to "User not found")
                u.s("password") != r["old_password"] -> obj("status" to "false", "result" to "Old password is incorrect")
                else -> { u.put("password", r["new_password"]); ok("result" to "Password changed successfully") }
            }
        }
        "profile" -> user(r["user_id"])?.let { profile(it) } ?: fail("User not found")
        "profileupdate" -> user(r["user_id"])?.let { profile(it.put("first_name", r["first_name"]).put("last_name", r["last_name"])).put("message", "Profile updated") }
                ?: fail("User not found")
        "fileupload" -> {
            val u = user(r["user_id"])
            val f = r.files["profile_image"]
            if (u == null || f == null) fail("Upload failed")
            else keep(f).let { u.put("profile_image", it); ok("message" to "Image uploaded", "result" to obj("image_url" to url(it))) }
        }
        "adddevicedetail" -> ok("message" to "Device details saved")
        "home" -> {
            val projects = list("projects").filter { it.s("client_id") == r["client_id"] }
            val p = if (r["project_id"] == "") projects.firstOrNull() else projects.find { it.s("id") == r["project_id"] }
            val t = list("tickets").filter { it.s("project_id") == p?.s("id") }
            if (p == null) fail("No project found")
            else ok("result" to obj("project_id" to p.s("id"), "project_name" to p.s("project_name"), "status" to p.s("status"),
                    "ticket_new" to t.count { it.s("status").equals("new", true) }.toString(),
                    "ticket_open" to t.count { it.s("status").equals("open", true) }.toString(),
                    "milestone" to p.a("milestones"), "permissions" to p.getJSONObject("permissions"),
                    "projects" to arr(projects.map { obj("id" to it.s("id"), "project_name" to it.s("project_name"), "status" to it.s("status")) })))
        }
        "projectdetails" -> byId("projects", r["project_id"])?.let {
            ok("result" to obj("project_name" to it.s("project_name"), "start_date" to it.s("start_date"), "end_date" to it.s("end_date"), "description" to it.s("description")))
        } ?: fail("No data found")
        "tasklist" -> {
            seen(r["notification_id"], r["user_id"])
            val p = byId("projects", r["project_id"])
            if (p == null) fail("No data found", "notifyalert" to alert(r["user_id"]))
            else ok("notifyalert" to alert(r["user_id"]), "result" to arr(p.a("tasks").objs().page(r).map { task(it, true) }),
                    "task_status" to arr(list("task_status").map { obj("id" to it.s("id"), "title" to it.s("title"), "isSelected" to "false") }))
        }
        "searchtask" -> {
            val st = terms(r["status"])
            byId("projects", r["project_id"])?.let { p ->
                ok("result" to arr(p.a("tasks").objs().filter { it.s("task_name").contains(r["searchvalue"].trim(), true) && (st.isEmpty() || it.s("status_id") in st) }
                        .map { task(it, false) }))
            } ?: fail("No data found")
        }
        "filelist" -> byId("projects", r["project_id"])?.let { p ->
            ok("result" to arr(p.a("files").strs().reversed().page(r).map { obj("id" to store[it]?.first, "file_name" to it, "file_url" to url(it)) }))
        } ?: fail("No data found")
        "projectfileupload" -> {
            val p = byId("projects", r["project_id"])
            val f = r.files["manualFiles"]
            if (p == null || f == null) fail("Upload failed")
            else keep(f).let { p.a("files").put(it); ok("message" to "File uploaded successfully", "result" to obj("id" to store[it]!!.first, "file_name" to it, "file_url" to url(it))) }
        }
        "filesupload" -> r.files["manualFiles"]?.let { f ->
            keep(f).let { ok("message" to "File uploaded successfully", "file_name" to it, "file_size" to size(it), "result" to obj("id" to store[it]!!.first, "file_name" to it, "file_url" to url(it))) }
        } ?: fail("Upload failed")
        "announcements" -> ok("result" to arr(list("announcements").filter { it.s("client_id") == r["client_id"] }.map {
            obj("id" to it.s("id"), "name" to it.s("name"), "read_status" to (it.a("read_by").length() > 0).toString(), "created_by" to name(it.s("created_by")),
                    "start_date" to it.s("start_date"), "end_date" to it.s("end_date"), "description" to it.s("description"),
                    "profile_image" to image(it.s("created_by")), "file_status" to (it.a("files").length() > 0).toString())
        }))
        "announcementdetail" -> byId("announcements", r["announcement_id"])?.let {
            if (r["user_id"] !in it.a("read_by").strs()) it.a("read_by").put(r["user_id"])
            ok("result" to obj("name" to it.s("name"), "created_by" to name(it.s("created_by")), "start_date" to it.s("start_date"), "end_date" to it.s("end_date"),
                    "description" to it.s("description"), "profile_image" to image(it.s("created_by")), "files" to files(it.a("files"))))
        } ?: fail("No data found")
        "ticketlist" -> {
            val st = terms(r["status"])
            val q = r["searchvalue"].trim()
            ok("result" to arr(list("tickets").filter { t -> t.s("client_id") == r["client_id"] && (st.isEmpty() || st.any { it.equals(t.s("status"), true) }) &&
                    (q == "" || t.s("title").contains(q, true) || t.s("id") == q) }.reversed().page(r).map { t ->
                obj("id" to t.s("id"), "title" to t.s("title"), "date" to t.s("date"), "assigned_to" to t.a("assigned_to").strs().joinToString(", ") { name(it) },
                        "profile_image" to image(t.s("created_by")), "status" to t.s("status"),
                        "admin_replied" to (byId("staff", t.a("comments").objs().lastOrNull()?.s("user_id") ?: "") != null).toString())
            }), "ticket_types" to db.a("ticket_types"))
        }
        "ticketdetails" -> {
            seen(r["notification_id"], r["user_id"])
            val t = byId("tickets", r["ticket_id"])
            val p = byId("projects", t?.s("project_id") ?: "")
            if (t == null || user(r["user_id"])?.s("client_id") != t.s("client_id")) fail("Ticket not found", "notifyalert" to alert(r["user_id"]))
            else ok("notifyalert" to alert(r["user_id"]), "result" to obj("id" to t.s("id"), "title" to t.s("title"),
                    "ticket_type" to (byId("ticket_types", t.s("type_id"))?.s("title") ?: ""), "project_name" to (p?.s("project_name") ?: ""),
                    "status" to t.s("status"), "assigned_to" to arr(t.a("assigned_to").strs().map { obj("username" to name(it)) }),
                    "project_status" to (p != null).toString(), "comments" to arr(t.a("comments").objs().reversed().map { comment(it) })))
        }
        "createticket" -> {
            val u = user(r["user_id"])
            val p = byId("projects", r["project_id"])
            when {
                u == null || u.s("client_id") != r["client_id"] -> fail("User not found")
                p == null || p.s("client_id") != r["client_id"] -> fail("Please choose a project")
                byId("ticket_types", r["ticket_type_id"]) == null -> fail("Please choose a ticket type")
                r["ticket_title"].isBlank() -> fail("Please enter a title")
                else -> next().let { id ->
                    db.a("tickets").put(obj("id" to id, "client_id" to r["client_id"], "project_id" to p.s("id"), "type_id" to r["ticket_type_id"],
                            "title" to r["ticket_title"].trim(), "status" to "New", "created_by" to u.s("id"), "date" to now("yyyy-MM-dd"), "assigned_to" to JSONArray(),
                            "comments" to arr(listOf(obj("user_id" to u.s("id"), "created_at" to now(), "description" to r["ticket_comment"], "files" to attach(r["ticket_files"]))))))
                    ok("message" to "Ticket #$id created")
                }
            }
        }
        "savecomment" -> {
            val t = byId("tickets", r["ticket_id"])
            val files = attach(r["ticket_files"])
            when {
                t == null || t.s("client_id") != r["client_id"] -> obj("status" to "false", "result" to "Ticket not found")
                r["description"].isBlank() && files.length() == 0 -> obj("status" to "false", "result" to "Please enter a comment")
                else -> obj("user_id" to t.s("created_by"), "created_at" to now(), "description" to r["description"], "files" to files).let {
                    t.a("comments").put(it)
                    ticketEvent(t, "commented on ticket #${t.s("id")}")
                    ok("result" to comment(it))
                }
            }
        }
        "saveticketstatus" -> {
            val t = byId("tickets", r["ticket_id"])
            val s = listOf("New", "Open", "Closed").find { it.equals(r["status"], true) }
            if (t == null || s == null) fail("Invalid ticket or status")
            else { t.put("status", s); ticketEvent(t, "changed ticket #${t.s("id")} status to $s"); ok("message" to "Ticket status updated") }
        }
        "inbox" -> r["user_id"].let { u ->
            ok("result" to arr(threads(r, u) { it.s("to") == u }.map { (t, m) ->
                val read = t.a("replies").objs().all { it.s("to") != u || it.s("read") == "true" }
                obj("id" to t.s("id"), "read_status" to read.toString(), "subject" to t.s("subject"), "from" to name(m.s("from")), "profile_image" to image(m.s("from")),
                        "created_at" to m.s("created_at"), "file_status" to hasFiles(t), "status" to if (read) "read" else "unread")
            }))
        }
        "sentitems" -> r["user_id"].let { u ->
            ok("result" to arr(threads(r, u) { it.s("from") == u }.map { (t, m) ->
                obj("id" to t.s("id"), "subject" to t.s("subject"), "user_name" to name(other(t, u)), "profile_image" to image(other(t, u)),
                        "created_at" to m.s("created_at"), "file_status" to hasFiles(t), "status" to m.s("read").let { if (it == "true") "read" else "unread" })
            }))
        }
        "contactlist" -> ok("result" to arr((list("users") + list("staff")).map {
            obj("id" to it.s("id"), "user_name" to name(it.s("id")), "job_title" to it.s("job_title"), "profile_image" to url(it.s("profile_image")))
        }))
        "sendmessage" -> {
            val from = r["from_user_id"]
            val to = r["to_user_id"]
            val t = if (r["msgtype"] == "reply") byId("threads", r["message_id"]) else null
            when {
                user(from) == null || person(to) == null || from == to -> fail("Please choose a recipient")
                r["msgtype"] == "reply" && (t == null || !party(t, from) || other(t, from) != to) -> fail("Message not found")
                t == null && r["subject"].isBlank() -> fail("Please enter a subject")
                else -> {
                    val th = t ?: obj("id" to next(), "subject" to r["subject"].trim(), "from_user_id" to from, "to_user_id" to to).also { db.a("threads").put(it) }
                    val m = obj("id" to next(), "from" to from, "to" to to, "message" to r["message"], "created_at" to now(), "read" to "false", "files" to attach(r["message_files"]))
                    th.a("replies").put(m)
                    th.put("deleted_for", JSONArray())
                    inform(to, from, "message", th.s("id"), (if (t == null) "sent you a message: " else "replied to: ") + th.s("subject"), "msg_notify" to "inbox")
                    if (t == null) ok("message" to "Message sent successfully")
                    else ok("message" to obj("from_user_id" to from, "to_user_id" to to, "from" to name(from), "subject" to th.s("subject"),
                            "message" to m.s("message"), "created_at" to m.s("created_at"), "files" to files(m.a("files"))))
                }
            }
        }
        "messagedetails" -> {
            val u = r["reader_id"]
            seen(r["notification_id"], u)
            val t = byId("threads", r["message_id"])
            if (t == null || !party(t, u) || u in t.a("deleted_for").strs()) fail("Message not found", "notifyalert" to alert(u))
            else {
                t.a("replies").objs().filter { it.s("to") == u }.forEach { it.put("read", "true") }
                ok("notifyalert" to alert(u), "result" to obj("subject" to t.s("subject"), "to_user_id" to t.s("to_user_id"), "from_user_id" to t.s("from_user_id"),
                        "to" to name(other(t, u)), "from" to name(other(t, u)), "replymessage" to arr(t.a("replies").objs().reversed().map {
                    obj("id" to it.s("id"), "message" to it.s("message"), "from" to name(it.s("from")), "to" to name(it.s("to")),
                            "mode" to if (it.s("to") == u) "inbox" else "sentitem", "profile_image" to image(it.s("from")), "created_at" to it.s("created_at"),
                            "status" to if (it.s("read") == "true") "read" else "unread", "files" to files(it.a("files")))
                })))
            }
        }
        "deletemessage" -> byId("threads", r["id"])?.takeIf { party(it, r["user_id"]) }?.let { it.a("deleted_for").put(r["user_id"]); ok("message" to "Message deleted") }
                ?: fail("Message not found")
        "getnotification" -> r["user_id"].let { u ->
            ok("notifyalert" to alert(u), "result" to arr(list("notifications").filter { it.s("user_id") == u }.reversed().page(r).map { x ->
                obj("created_by" to name(x.s("actor")), "type" to x.s("type"), "id" to x.s("id"), "notify_id" to x.s("notify_id"), "created_at" to x.s("created_at"),
                        "notification_event" to x.s("event"), "profile_image" to image(x.s("actor")), "is_read" to x.s("is_read"), "msg_notify" to x.opt("msg_notify"),
                        "task_status" to byId("projects", x.s("id"))?.a("tasks")?.objs()?.find { x.has("task_id") && it.s("id") == x.s("task_id") }?.let { taskStatus(it)?.s("title") })
            }))
        }
        else -> null
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            println(StubServer().start(args.firstOrNull()?.toInt() ?: 8080).baseUrl)
        }
    }
}
