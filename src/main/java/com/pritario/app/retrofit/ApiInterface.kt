/*
 * Declares the Retrofit service contract the app uses to reach its backend. Each abstract method
 * describes one HTTP request, and a Retrofit instance generates the implementation at runtime.
 * That implementation turns annotated parameters into query strings, form-encoded bodies or
 * multipart bodies. Most endpoints are paths resolved against the base URL set where Retrofit is
 * built; a few take a URL at call time instead. Every method returns Call<String>, so nothing is
 * sent until the caller executes or enqueues the call, and the raw body text is left to the caller
 * to parse. Methods sharing a name are overloads that differ only in their parameters.
 */
package com.pritario.app.retrofit

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

/*
 * Interface for all APIs
 */

interface ApiInterface {

    // To update the profile
    @FormUrlEncoded
    @POST("profileupdate")
    fun profileupdate(
        @Field("first_name") first_name: String,
        @Field("last_name") last_name: String,
        @Field("profile_image") profile_image: String): Call<String>

    // To upload profile image
    @Multipart
    @POST("fileupload")
    fun fileupload(
            @Part image: MultipartBody.Part,
            @Part("user_id") user_id: RequestBody): Call<String>

    // To login with the entered user id and password
    @FormUrlEncoded
    @POST("login")
    fun login(
            @Field("email") email: String,
            @Field("password") password: String,
            @Field("deviceToken") deviceToken: String,
            @Field("badge") badge: String,
            @Field("type") type: String,
            @Field("mode") mode: String,
            @Field("deviceId") deviceId: String
            ): Call<String>

    // To send the device details
    @FormUrlEncoded
    @POST("adddevicedetail")
    fun adddevicedetail(
            @Field("user_id") user_id: String,
            @Field("deviceToken") deviceToken: String,
            @Field("badge") badge: String,
            @Field("type") type: String,
            @Field("mode") mode: String,
            @Field("deviceId") deviceId: String
    ): Call<String>

    // To get the profile data
    @GET("profile")
    fun profile(
            @Query("user_id") user_id: String
    ): Call<String>


    // To change password
    @FormUrlEncoded
    @POST("changepassword")
    fun changepassword(
            @Field("user_id") user_id: String,
            @Field("old_password") old_password: String,
            @Field("new_password") new_password: String
    ): Call<String>


    // To get the home data
    @GET("home")
    fun home(
            @Query("client_id") user_id: String,
            @Query("project_id") project_id: String
    ): Call<String>

    // Sent items
    @GET("sentitems")
    fun sentitems(
            @Query("user_id") user_id: String,
            @Query("searchvalue") searchvalue: String,
            @Query("offset") offset: String,
            @Query("limit") limit: String
    ): Call<String>


    /**
     * Multipart upload. The file part arrives fully built as a MultipartBody.Part, carrying its
     * own name and headers. The caller also builds uploadtype and file_ext as RequestBody values
     * with a suitable media type.
     */
    @Multipart
    @POST("filesupload")
    fun filesupload(
            @Part file: MultipartBody.Part,
            @Part("uploadtype") uploadtype: RequestBody,
            @Part("file_ext") file_ext: RequestBody
    ): Call<String>

    @FormUrlEncoded
    @POST("")
    fun customers(
            @Url url: String,
            @Field("email") email: String,
            @Field("first_name") first_name: String,
            @Field("last_name") last_name: String,
            @Field("password") password: String
    ): Call<String>

    @GET
    fun getUsers(
            @Url url: String
    ): Call<String>

    /**
     * Sends billing and shipping details to a caller-supplied URL, using keys in bracket form such
     * as billing[city]. Like any form field name, those keys are percent-encoded in the body. All
     * twenty fields are non-null Strings, so an unknown value goes out as an empty field, not an
     * omitted one.
     */
    @FormUrlEncoded
    @POST("")
    fun customers(
            @Url url: String,
            @Field("billing[first_name]") billfirstname: String,
            @Field("billing[last_name]") billlast_name: String,
            @Field("billing[company]") billcompany: String,
            @Field("billing[address_1]") billaddress_1: String,
            @Field("billing[address_2]") billaddress_2: String,
            @Field("billing[city]") billcity: String,
            @Field("billing[state]") billstate: String,
            @Field("billing[postcode]") billpostcode: String,
            @Field("billing[country]") billcountry: String,
            @Field("billing[email]") billemail: String,
            @Field("billing[phone]") billphone: String,
            @Field("shipping[first_name]") shippingfirst_name: String,
            @Field("shipping[last_name]") shippinglast_name: String,
            @Field("shipping[company]") shippingcompany: String,
            @Field("shipping[address_1]") shippingaddress_1: String,
            @Field("shipping[address_2]") shippingaddress_2: String,
            @Field("shipping[city]") shippingcity: String,
            @Field("shipping[state]") shippingstate: String,
            @Field("shipping[postcode]") shippingpostcode: String,
            @Field("shipping[country]") shippingcountry: String
    ): Call<String>

    /**
     * Updates an order at a caller-supplied URL with both a status and a transaction_id. The
     * overload below sends only status, so callers pick one by whether they have a transaction id.
     */
    @FormUrlEncoded
    @POST("")
    fun orders(
            @Url url: String,
            @Field("status") status: String,
            @Field("transaction_id") transaction_id: String
    ): Call<String>

    /**
     * Same form POST without transaction_id; that key is absent from the body rather than sent
     * empty.
     */
    @FormUrlEncoded
    @POST("")
    fun orders(
            @Url url: String,
            @Field("status") status: String
    ): Call<String>

    // Get the product list
    @GET("products")
    fun getProductList(
            @Query("category") category: String,
            @Query("per_page") per_page: String,
            @Query("page") page: String,
            @Query("status") status: String
    ): Call<String>

    // Search the product list
    @GET("products")
    fun getSearchProductList(
            @Query("per_page") per_page: String,
            @Query("page") page: String,
            @Query("status") status: String,
            @Query("search") search: String
    ): Call<String>

    // Get orders
    @GET("orders")
    fun getOrders(
            @Query("customer") customer: String,
            @Query("page") page: String,
            @Query("per_page") per_page: String
    ): Call<String>

    // Get locations
    @GET("")
    fun getLocations(
            @Url url: String,
            @Query("location") location: String,
            @Query("radius") radius: String,
            @Query("sensor") sensor: String,
            @Query("key") key: String
    ): Call<String>

    /**
     * The keys here are userid and orderid, without the underscore used by user_id elsewhere. The
     * keys must match what this endpoint reads.
     */
    @FormUrlEncoded
    @POST("orderdetails")
    fun orderDetails(
            @Field("userid") userid: String,
            @Field("orderid") orderid: String
    ): Call<String>

    /**
     * Sends only userid in the form body; the points history comes back as unparsed text.
     */
    @FormUrlEncoded
    @POST("pointshistory")
    fun pointshistory(
            @Field("userid") userid: String
    ): Call<String>

    /**
     * Only the email field is sent. On a non-2xx status, Retrofit puts the server's text in
     * errorBody() and leaves body() null, so callers must check the response code before reading
     * it.
     */
    @FormUrlEncoded
    @POST("forgotpassword")
    fun forgotpassword(
            @Field("email") email: String
    ): Call<String>

    /**
     * Sends the product id together with the user's id and email, so the reply can depend on who
     * is asking.
     */
    @FormUrlEncoded
    @POST("productdetails")
    fun productdetails(
            @Field("productid") productid: String,
            @Field("userid") userid: String,
            @Field("useremail") useremail: String
    ): Call<String>

    /**
     * Form POST keyed by user_id and productid. Note that this endpoint uses user_id while
     * productdetails above uses userid.
     */
    @FormUrlEncoded
    @POST("unapprovedreview")
    fun unapprovedreview(
            @Field("user_id") user_id: String,
            @Field("productid") productid: String
    ): Call<String>

    /**
     * Each call carries the acting user and one comment id. Any like/unlike toggling is left to
     * the server.
     */
    @FormUrlEncoded
    @POST("likecomment")
    fun likecomment(
            @Field("user_id") user_id: String,
            @Field("commentid") commentid: String
    ): Call<String>

    /**
     * The type field tells the server what kind of content contentid refers to. All three values
     * are required Strings.
     */
    @FormUrlEncoded
    @POST("likepost")
    fun likepost(
            @Field("user_id") user_id: String,
            @Field("contentid") contentid: String,
            @Field("type") type: String
    ): Call<String>

    /**
     * Overload of the earlier profileupdate that adds user_id and hits the same path. Kotlin
     * chooses between them by argument count, 4 against 3.
     */
    @FormUrlEncoded
    @POST("profileupdate")
    fun profileupdate(
            @Field("user_id") user_id: String,
            @Field("first_name") first_name: String,
            @Field("last_name") last_name: String,
            @Field("profile_image") profile_image: String
    ): Call<String>

    // To get announcements list
    @FormUrlEncoded
    @POST("announcements")
    fun announcements(
            @Field("client_id") client_id: String
    ): Call<String>

    // To get the announcement details
    @GET("announcementdetail")
    fun announcementdetail(
            @Query("user_id") user_id: String,
            @Query("announcement_id") announcement_id: String
    ): Call<String>

    // To get the project list
    @FormUrlEncoded
    @POST("projectlist")
    fun projectlist(
            @Field("client_id") client_id: String
    ): Call<String>

    // To get the task list
    @GET("tasklist")
    fun tasklist(
            @Query("user_id") user_id: String,
            @Query("project_id") project_id: String,
            @Query("notification_id") notification_id: String,
            @Query("offset") offset: String,
            @Query("limit") limit: String
    ): Call<String>

    // To get the project details
    @GET("projectdetails")
    fun projectdetails(
            @Query("project_id") project_id: String
    ): Call<String>

    /**
     * Paging values travel as query text, so a caller holding the Int 20 passes "20". Non-null
     * Strings mean both keys appear on every request.
     */
    @GET("filelist")
    fun filelist(
            @Query("project_id") project_id: String,
            @Query("offset") offset: String,
            @Query("limit") limit: String
    ): Call<String>

    /**
     * Multipart upload to a project. The file part comes prebuilt, while user_id, project_id and
     * file_ext are named text parts the caller wraps in RequestBody.
     */
    @Multipart
    @POST("projectfileupload")
    fun projectfileupload(
            @Part file: MultipartBody.Part,
            @Part("user_id") user_id: RequestBody,
            @Part("project_id") project_id: RequestBody,
            @Part("file_ext") file_ext: RequestBody
    ): Call<String>

    /**
     * A GET whose three query keys are always present. An empty searchvalue is sent as
     * searchvalue= rather than left out.
     */
    @GET("searchtask")
    fun searchtask(
            @Query("searchvalue") searchvalue: String,
            @Query("project_id") project_id: String,
            @Query("status") status: String
    ): Call<String>

    /**
     * Single-field form POST; the related products come back as raw text for the caller to decode.
     */
    @FormUrlEncoded
    @POST("relatedproduct")
    fun relatedproduct(
            @Field("productid") productid: String
    ): Call<String>

    /**
     * req_data and date are opaque Strings here, so the caller decides their format before saving
     * the search.
     */
    @FormUrlEncoded
    @POST("savesearch")
    fun savesearch(
            @Field("user_id") user_id: String,
            @Field("type") type: String,
            @Field("req_data") req_data: String,
            @Field("date") date: String
    ): Call<String>

    /**
     * Reads back saved searches for one user, filtered by the same type key that savesearch sends.
     */
    @FormUrlEncoded
    @POST("getsearchhistory")
    fun getsearchhistory(
            @Field("user_id") user_id: String,
            @Field("type") type: String
    ): Call<String>

    /**
     * Form-encoded paging: offset and limit go in the body, not the query string.
     */
    @FormUrlEncoded
    @POST("search")
    fun search(
            @Field("user_id") user_id: String,
            @Field("offset") offset: String,
            @Field("limit") limit: String
    ): Call<String>

    /**
     * Separates the profile being viewed (user_id) from the viewer (loggedin_userid). Type selects
     * which follow list to return, paged by offset and limit.
     */
    @FormUrlEncoded
    @POST("getfollowdata")
    fun getfollowdata(
            @Field("user_id") user_id: String,
            @Field("loggedin_userid") loggedin_userid: String,
            @Field("type") type: String,
            @Field("offset") offset: String,
            @Field("limit") limit: String
    ): Call<String>

    /**
     * Uses loggeduserid for the viewer, unlike loggedin_userid in getfollowdata. The name field
     * carries the search text.
     */
    @FormUrlEncoded
    @POST("searchfollowdata")
    fun searchfollowdata(
            @Field("user_id") user_id: String,
            @Field("loggeduserid") loggeduserid: String,
            @Field("type") type: String,
            @Field("name") name: String
    ): Call<String>

    /**
     * Sends the two user ids plus type, which the server uses to decide the action.
     */
    @FormUrlEncoded
    @POST("followunfollow")
    fun followunfollow(
            @Field("user_id") user_id: String,
            @Field("followerid") followerid: String,
            @Field("type") type: String
    ): Call<String>

    /**
     * Fetches likes for one post, on behalf of the requesting user.
     */
    @FormUrlEncoded
    @POST("getlikes")
    fun getlikes(
            @Field("user_id") user_id: String,
            @Field("postid") postid: String
    ): Call<String>

    // Get the ticket list
    @GET("ticketlist")
    fun ticketlist(
            @Query("client_id") user_id: String,
            @Query("searchvalue") searchvalue: String,
            @Query("status") status: String,
            @Query("offset") offset: String,
            @Query("limit") limit: String,
            @Query("list_type") list_type: String
    ): Call<String>

    // Search the tickets
    @FormUrlEncoded
    @POST("searchticket")
    fun searchticket(
            @Field("client_id") user_id: String,
            @Field("searchvalue") searchvalue: String,
            @Field("status") status: String,
            @Field("offset") offset: String,
            @Field("limit") limit: String
    ): Call<String>

    // Get the ticket details
    @GET("ticketdetails")
    fun ticketdetails(
            @Query("ticket_id") ticket_id: String,
            @Query("notification_id") notification_id: String,
            @Query("user_id") user_id: String
    ): Call<String>

    /**
     * Form POST for a new ticket. ticket_files is a single String, so any list of files must be
     * packed into one value by the caller, for example after uploading them.
     */
    @FormUrlEncoded
    @POST("createticket")
    fun createticket(
            @Field("ticket_type_id") ticket_type_id: String,
            @Field("client_id") client_id: String,
            @Field("user_id") user_id: String,
            @Field("ticket_title") ticket_title: String,
            @Field("ticket_comment") ticket_comment: String,
            @Field("project_id") project_id: String,
            @Field("ticket_files") ticket_files: String
    ): Call<String>

    /**
     * Adds a comment to an existing ticket. As in createticket, ticket_files is one String field.
     */
    @FormUrlEncoded
    @POST("savecomment")
    fun savecomment(
            @Field("ticket_id") ticket_id: String,
            @Field("ticket_files") ticket_files: String,
            @Field("description") description: String,
            @Field("client_id") client_id: String
    ): Call<String>

    /**
     * Sends only status and ticket_id; no user field identifies who made the change.
     */
    @FormUrlEncoded
    @POST("saveticketstatus")
    fun saveticketstatus(
            @Field("status") status: String,
            @Field("ticket_id") ticket_id: String
    ): Call<String>

    /**
     * Queries comment status for one post on behalf of user_id.
     */
    @FormUrlEncoded
    @POST("commentstatus")
    fun commentstatus(
            @Field("user_id") user_id: String,
            @Field("postid") postid: String
    ): Call<String>

    /**
     * parent_id links a reply to another comment; the caller decides what value marks a top-level
     * comment.
     */
    @FormUrlEncoded
    @POST("commentpost")
    fun commentpost(
            @Field("user_id") user_id: String,
            @Field("postid") postid: String,
            @Field("comments") comments: String,
            @Field("parent_id") parent_id: String
    ): Call<String>

    /**
     * Identifies the comment by postid and commentid only, with no user field in the body.
     */
    @FormUrlEncoded
    @POST("deletecomment")
    fun deletecomment(
            @Field("postid") postid: String,
            @Field("commentid") commentid: String
    ): Call<String>

    /**
     * Paged comment fetch: offset and limit are form fields, and user_id identifies the viewer.
     */
    @FormUrlEncoded
    @POST("getcomments")
    fun getcomments(
            @Field("user_id") user_id: String,
            @Field("postid") postid: String,
            @Field("offset") offset: String,
            @Field("limit") limit: String
    ): Call<String>

    /**
     * Distinguishes the profile owner (user_id) from the viewer (login_userid); chooseby selects
     * the kind of feed.
     */
    @FormUrlEncoded
    @POST("profilefeed")
    fun profilefeed(
            @Field("user_id") user_id: String,
            @Field("offset") offset: String,
            @Field("limit") limit: String,
            @Field("login_userid") login_userid: String,
            @Field("chooseby") chooseby: String
    ): Call<String>

    /**
     * user_param is interpreted according to type, and login_userid identifies the viewer.
     */
    @FormUrlEncoded
    @POST("userprofile")
    fun userprofile(
            @Field("user_param") user_param: String,
            @Field("type") type: String,
            @Field("login_userid") login_userid: String
    ): Call<String>

    /**
     * Files a report against a post, with report_makerid naming the reporting user and reason as
     * free text.
     */
    @FormUrlEncoded
    @POST("postreport")
    fun postreport(
            @Field("postid") postid: String,
            @Field("report_makerid") report_makerid: String,
            @Field("reason") reason: String
    ): Call<String>

    /**
     * Form POST carrying the user and post ids, so the server can match the post to its owner.
     */
    @FormUrlEncoded
    @POST("deletepost")
    fun deletepost(
            @Field("user_id") user_id: String,
            @Field("postid") postid: String
    ): Call<String>


    // Inbox messages
    @GET("inbox")
    fun inbox(
            @Query("user_id") user_id: String,
            @Query("searchvalue") searchvalue: String,
            @Query("offset") offset: String,
            @Query("limit") limit: String
    ): Call<String>


    /**
     * Fetches settings of a given type for one user.
     */
    @FormUrlEncoded
    @POST("getnotificationsettings")
    fun getnotificationsettings(
            @Field("user_id") user_id: String,
            @Field("type") type: String
    ): Call<String>

    /**
     * Paged posts matching a location keyword; all four values are form fields.
     */
    @FormUrlEncoded
    @POST("postbylocation")
    fun postbylocation(
            @Field("user_id") user_id: String,
            @Field("searchkeyword") searchkeyword: String,
            @Field("offset") offset: String,
            @Field("limit") limit: String
    ): Call<String>

    /**
     * Loads one post by postid, in the context of user_id.
     */
    @FormUrlEncoded
    @POST("postdetails")
    fun postdetails(
            @Field("user_id") user_id: String,
            @Field("postid") postid: String
    ): Call<String>

    /**
     * Keyword lookup of locations, without paging parameters.
     */
    @FormUrlEncoded
    @POST("locationsearch")
    fun locationsearch(
            @Field("user_id") user_id: String,
            @Field("searchkeyword") searchkeyword: String
    ): Call<String>

    /**
     * Same field layout as postbylocation, but the keyword is matched as a hashtag on the server.
     */
    @FormUrlEncoded
    @POST("postbyhashtags")
    fun postbyhashtags(
            @Field("user_id") user_id: String,
            @Field("searchkeyword") searchkeyword: String,
            @Field("offset") offset: String,
            @Field("limit") limit: String
    ): Call<String>

    /**
     * Paged list of posts the user has liked; offset and limit are strings in the form body.
     */
    @FormUrlEncoded
    @POST("userlikedpost")
    fun userlikedpost(
            @Field("user_id") user_id: String,
            @Field("offset") offset: String,
            @Field("limit") limit: String
    ): Call<String>

    /**
     * Replaces editable post fields in one request. tagged_users is a single String, so the caller
     * encodes several users into one value.
     */
    @FormUrlEncoded
    @POST("updatepost")
    fun updatepost(
            @Field("user_id") user_id: String,
            @Field("postid") postid: String,
            @Field("location") location: String,
            @Field("descriptions") descriptions: String,
            @Field("tagged_users") tagged_users: String
    ): Call<String>

    /**
     * Removes tags tied to one media item of a post, identified by media_id.
     */
    @FormUrlEncoded
    @POST("removetags")
    fun removetags(
            @Field("user_id") user_id: String,
            @Field("postid") postid: String,
            @Field("media_id") media_id: String
    ): Call<String>


    /**
     * Paged notifications filtered by type; compare getnotification below, which uses GET and has
     * no type.
     */
    @FormUrlEncoded
    @POST("notification")
    fun notification(
            @Field("user_id") user_id: String,
            @Field("type") type: String,
            @Field("offset") offset: String,
            @Field("limit") limit: String
    ): Call<String>

    /**
     * Sends all ten profile fields on every call, so unchanged values must be resent and not left
     * empty.
     */
    @FormUrlEncoded
    @POST("updateprofile")
    fun updateprofile(
            @Field("user_id") user_id: String,
            @Field("fullname") fullname: String,
            @Field("username") username: String,
            @Field("profile_picture") profile_picture: String,
            @Field("thumbnails") thumbnails: String,
            @Field("website") website: String,
            @Field("bio") bio: String,
            @Field("email") email: String,
            @Field("phone") phone: String,
            @Field("gender") gender: String
    ): Call<String>


    /**
     * Single-field form POST; the help content comes back as raw text.
     */
    @FormUrlEncoded
    @POST("helppage")
    fun helppage(
            @Field("user_id") user_id: String
    ): Call<String>

    /**
     * Looks up a hashtag by name alone, with no user field.
     */
    @FormUrlEncoded
    @POST("hashtagsearch")
    fun hashtagsearch(
            @Field("tagname") tagname: String
    ): Call<String>

    /**
     * GET returning the contact list for one user as text.
     */
    @GET("contactlist")
    fun contactlist(
            @Query("user_id") user_id: String
    ): Call<String>


    /**
     * message_id and msgtype are sent alongside sender, recipient, subject and body. message_files
     * is a single String, like ticket_files above.
     */
    @FormUrlEncoded
    @POST("sendmessage")
    fun sendmessage(
            @Field("message_id") message_id: String,
            @Field("from_user_id") from_user_id: String,
            @Field("to_user_id") to_user_id: String,
            @Field("subject") subject: String,
            @Field("message") message: String,
            @Field("message_files") message_files: String,
            @Field("msgtype") msgtype: String
    ): Call<String>

    /**
     * reader_id and notification_id go with the message id, and mode further qualifies the
     * request.
     */
    @GET("messagedetails")
    fun messagedetails(
            @Query("message_id") message_id: String,
            @Query("reader_id") reader_id: String,
            @Query("notification_id") notification_id: String,
            @Query("mode") mode: String
    ): Call<String>

    /**
     * Deletion uses GET with id and user_id as query parameters, so both appear in the request
     * URL.
     */
    @GET("deletemessage")
    fun deletemessage(
            @Query("id") id: String,
            @Query("user_id") user_id: String
    ): Call<String>

    /**
     * GET-based paging of notifications, with offset and limit in the query string.
     */
    @GET("getnotification")
    fun getnotification(
            @Query("user_id") user_id: String,
            @Query("offset") offset: String,
            @Query("limit") limit: String
    ): Call<String>

    /**
     * Multipart image upload with type and order text parts, so one user can send several images
     * and keep their sequence.
     */
    @Multipart
    @POST("fileuploads")
    fun fileuploads(
            @Part image: MultipartBody.Part,
            @Part("user_id") user_id: RequestBody,
            @Part("type") type: RequestBody,
            @Part("order") order: RequestBody
    ): Call<String>

    /**
     * Same part layout as fileuploads but posted to profileupdates. The image part comes prebuilt,
     * and the three text parts are RequestBody values.
     */
    @Multipart
    @POST("profileupdates")
    fun profileupdates(
            @Part image: MultipartBody.Part,
            @Part("user_id") user_id: RequestBody,
            @Part("type") type: RequestBody,
            @Part("order") order: RequestBody
    ): Call<String>

    /**
     * Creates a post from media already referenced by media_url. Latitude, longitude and
     * posted_time are Strings, so the caller formats them, and tagged_users and tag_userlist are
     * each one packed value.
     */
    @FormUrlEncoded
    @POST("createpost")
    fun createpost(
            @Field("user_id") user_id: String,
            @Field("descriptions") descriptions: String,
            @Field("media_url") media_url: String,
            @Field("location") location: String,
            @Field("latitude") latitude: String,
            @Field("longitude") longitude: String,
            @Field("tagged_users") tagged_users: String,
            @Field("tag_userlist") tag_userlist: String,
            @Field("posted_time") posted_time: String
    ): Call<String>

}
