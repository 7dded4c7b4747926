/*
 * Shows one project's start date, end date and HTML description, fetched from the API by project
 * id. newInstance stores the id in the arguments bundle, and onCreateView reads it back and binds
 * the back control, the progress layout and the content layout. onActivityCreated starts the
 * request only when NetworkReceiver reports a connection, and it shows a snackbar either way. The
 * Retrofit callback hides the progress layout and parses the JSON text body. When status is "true"
 * it fills the date fields and loads the description into a WebView; any other status shows the
 * no-data view.
 */
package com.pritario.app.pmsclient

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.pritario.app.helper.NetworkReceiver
import com.pritario.app.helper.Utils
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.retrofit.ApiInterface

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A simple [Fragment] subclass.
 */
class ProjectDetail : BaseFragment(), View.OnClickListener {

    /**
     * Bound in onCreateView; its clicks reach onClick, which triggers back navigation.
     */
    lateinit var backLayout: RelativeLayout
    /**
     * Read from the "project_id" argument; LoadProjectDetail casts it to String, so the fragment
     * must be created with that argument, as newInstance does.
     */
    internal var project_id: String? = null

    /**
     * Created once per fragment instance from the shared Retrofit client, which must already be
     * non-null when the fragment is constructed.
     */
    internal var apiService = ApiClient.client!!.create(ApiInterface::class.java)
    internal lateinit var progressLay: RelativeLayout
    internal lateinit var parentLayout: LinearLayout
    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.description, container, false)
        if (view != null) {
            // Throws if the fragment has no arguments bundle; newInstance always supplies one.
            project_id = this.arguments!!.getString("project_id")
            backLayout = view.findViewById(R.id.cancel) as RelativeLayout
            progressLay = view.findViewById(R.id.progressLay) as RelativeLayout
            parentLayout = view.findViewById(R.id.parentLayout) as LinearLayout
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With no connection the request is never sent, so the progress and content layouts keep
        // their inflated visibility.
        if (NetworkReceiver.isConnected)
        {
            LoadProjectDetail()
            Utils.showSnack(activity!!.applicationContext,view!!,true)
        }
        else
        {
            Utils.showSnack(activity!!.applicationContext,view!!,false)
        }
        // Set after the network branch so the back control works whether or not loading started.
        backLayout.setOnClickListener(this)
    }

    fun LoadProjectDetail()
    {
        // The progress layout shows and the content hides until onResponse or onFailure swaps them
        // back.
        progressLay.visibility = View.VISIBLE
        parentLayout.visibility = View.GONE
        apiService.projectdetails(project_id as String).enqueue(object : Callback<String>
        {
            override fun onResponse(call: Call<String>, response: Response<String>)
            {
                // Visibility is restored before the HTTP status is checked, so the progress layout
                // goes away for any reply.
                progressLay.visibility = View.GONE
                parentLayout.visibility = View.VISIBLE
                if (response.isSuccessful)
                {
                    try
                    {
                        // The body is the raw JSON text; a null body throws inside the try and is
                        // only logged.
                        val jsonResponse = response.body()!!.toString()
                        Log.e("jsonResponse", "ProjectDetail"+jsonResponse)
                        val jobject = JSONObject(jsonResponse)
                        val status = jobject.getString("status")
                        // Compared as text, so a JSON boolean true, which getString returns as
                        // "true", also matches.
                        if (status.equals("true"))
                        {
                            // getString throws JSONException for any missing key, which jumps to
                            // the catch and leaves the fields unfilled.
                            val resultarray = jobject.getJSONObject("result")
                            resultarray.getString("project_name")
                            val start_date = resultarray.getString("start_date")
                            val end_date = resultarray.getString("end_date")
                            val description = resultarray.getString("description")
                            val start_dateTxt = view!!.findViewById(R.id.start_dateTxt) as TextView
                            start_dateTxt.text = start_date
                            val end_dateTxt = view!!.findViewById(R.id.end_dateTxt) as TextView
                            end_dateTxt.text = end_date
                            // The description is HTML rendered in this WebView; JavaScript stays
                            // on while file and content access are switched off.
                            val webView = view!!.findViewById(R.id.detail) as WebView
                            val webSettings = webView!!.settings
                            webSettings.javaScriptEnabled = true
                            // The Safe Browsing setting exists only from API 26.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            {
                                webSettings.safeBrowsingEnabled = true  // api 26
                            }
                            webSettings.javaScriptCanOpenWindowsAutomatically = true
                            webSettings.allowUniversalAccessFromFileURLs = false
                            webSettings.allowFileAccessFromFileURLs = false
                            webSettings.allowFileAccess = false
                            webSettings.allowContentAccess = false
                            // The client returns false from shouldOverrideUrlLoading, so tapped
                            // links load inside this same WebView.
                            view!!.findViewById<WebView>(R.id.detail).setWebViewClient(MyWebViewClient());
                            // A null base URL loads the HTML with no origin; the MIME type and
                            // encoding tell the WebView how to read the description string.
                            view!!.findViewById<WebView>(R.id.detail).loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
                        }
                        else
                        {
                            // The content layout was made visible earlier in onResponse, so it is
                            // hidden again here in favour of the no-data text.
                            val no_data = view!!.findViewById(R.id.no_data) as TextView
                            no_data.visibility = View.VISIBLE
                            parentLayout.visibility = View.GONE
                        }
                    }
                    catch (e: Exception)
                    {
                        // Parse errors are only logged; the content layout stays visible as set at
                        // the start of onResponse.
                        Log.e("onFailure","->$"+e.toString())

                    }
                }
            }

            // Called for network or conversion failures; it reveals the content layout with
            // whatever it already holds.
            override fun onFailure(call: Call<String>, t: Throwable)
            {
                Log.e("onFailure","->$t")
                progressLay.visibility = View.GONE
                parentLayout.visibility = View.VISIBLE
            }

            // Declared inside the callback object, so every successful load creates a new
            // instance.
            inner class MyWebViewClient : WebViewClient()
            {
                override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                    return false
                }
            }
        })
    }


    override fun onClick(view: View?)
    {
        // Only the cancel id is handled; taps on other ids do nothing.
        when (view!!.id) {
            R.id.cancel ->
                activity!!.onBackPressed()
            else ->
            {

            }
        }
    }
    companion object {
        /**
         * Stores the id under "project_id" so onCreateView can read it; Android keeps fragment
         * arguments across recreation.
         */
        fun newInstance(project_id : String) : ProjectDetail
        {
            val args : Bundle = Bundle()
            args.putString("project_id", project_id)
            val fragment : ProjectDetail = ProjectDetail()
            fragment.arguments = args
            return fragment
        }
    }
}
