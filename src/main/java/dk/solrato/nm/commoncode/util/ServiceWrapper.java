/*
 * Static helpers that connect the app to a remote HTTP API and to the local assignment database.
 * Network methods build a GET query on one of the service base URLs, escape free text through enc,
 * fetch JSON through JSONParser, and map it with Gson using a day-first date format; most return
 * null when no JSON came back. Local methods open an AssignmentDataSource, wrap writes in begin,
 * success, end and close, and often queue a change command with addCommand next to the local edit.
 * Some methods check ConnectivityHelper first and return null or false when offline. No state is
 * shared between calls: each creates its own parser, Gson instance and data source.
 */
package dk.solrato.nm.commoncode.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.database.AssignmentDataSource;
import dk.solrato.nm.commoncode.model.AssignedSupplierModel;
import dk.solrato.nm.commoncode.model.AssignmentChangeType;
import dk.solrato.nm.commoncode.model.AssignmentFieldType;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.AssignmentStatus;
import dk.solrato.nm.commoncode.model.AssignmentStatusModel;
import dk.solrato.nm.commoncode.model.CompleteSupplierModel;
import dk.solrato.nm.commoncode.model.ConditionModel;
import dk.solrato.nm.commoncode.model.CustomerModel;
import dk.solrato.nm.commoncode.model.LoginResult;
import dk.solrato.nm.commoncode.model.MessageModel;
import dk.solrato.nm.commoncode.model.PictureModel;
import dk.solrato.nm.commoncode.model.PushModel;
import dk.solrato.nm.commoncode.model.RateSupplierModel;
import dk.solrato.nm.commoncode.model.RatingViewModel;
import dk.solrato.nm.commoncode.model.StandbyPeriodModel;
import dk.solrato.nm.commoncode.model.StandbyPeriodStatus;
import dk.solrato.nm.commoncode.model.StatusSupplierModel;
import dk.solrato.nm.commoncode.model.SupplierOfferModel;
import dk.solrato.nm.commoncode.model.SynchronizationCommand;
import dk.solrato.nm.commoncode.model.SynchronizationResult;
import dk.solrato.nm.commoncode.model.UpdateAssignmentModel;
import dk.solrato.nm.commoncode.model.UserModel;
import dk.solrato.nm.commoncode.view.RateSupplierActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class ServiceWrapper {
    public static final String DEBUG_API = "testportal";

    /**
     * Host label that MAPI embeds, so changing it changes the host of every service URL below.
     */
    public static final String LIVE_API = "offerportal";

    /**
     * Each service constant appends a path ending in a slash, so methods add the endpoint name and
     * query straight after it, for example USER_SERVICE + "GetAccountInfo" + "?userGuid=...".
     */
    public static final String MAPI = "http://mapi."+LIVE_API+".example";
    
    public static final String REPORTING_SERVICE = MAPI + "/Reporting/";

    public static final String OFFERS_SERVICE = MAPI + "/Offer/";

    public static final String AUTHENTICATION_SERVICE = MAPI + "/Authentication/";

    public static final String USER_SERVICE = MAPI + "/User/";

    public static final String SYNC_SERVICE = MAPI + "/Synchronization/";

    public static final String RATING_SERVICE = MAPI + "/Rating/";

    public static final String ASSIGNMENT_SERVICE = MAPI + "/Assignment/";
    
    public static final String PUSH_SERVICE = MAPI + "/push/";
    
    /**
     * Sends a locally created assignment to the server in one GET request, with customer details,
     * title, description, reminder and pending flag as query parameters, and maps the JSON reply
     * to a SynchronizationResult. Returns null when the parser yields no JSON object.
     */
    public static SynchronizationResult synchronizeNewAssignment(String userGuid, SynchronizationCommand c, AssignmentModel a) throws Exception{
        JSONParser jParser = new JSONParser();
        SynchronizationResult result;
        // Outgoing dates are formatted month first (MM-dd-yyyy), while replies are parsed day
        // first with a time; the two patterns are not interchangeable.
        SimpleDateFormat curFormater = new SimpleDateFormat("MM-dd-yyyy");
        Calendar cal = Calendar.getInstance();
        
        // Every value goes through enc, which calls URLEncoder, so a null customer field,
        // reminder, description or name throws a NullPointerException before any request is made.
        // The created value is the device's current date, not a date stored on the model. The
        // pending value is the isExternal flag as "true" or "false".
        String url = SYNC_SERVICE + "CommitNewAssignment?userGuid=" + enc(userGuid) +
                "&name=" + enc(a.getCustomer().getName()) + "&email=" +
                enc(a.getCustomer().getEmail()) + "&telephone=" +
                enc(a.getCustomer().getTelephone()) + "&zipcode=" +
                enc(a.getCustomer().getZipcode()) + "&address=" +
                enc(a.getCustomer().getAddress()) + "&pending=" +
                enc(String.valueOf(a.getIsExternal())) + "&reminder=" +
                enc(a.getReminder()) + "&description=" +
                enc(a.getDescription()) + "&title=" +
                enc(a.getName()) + "&created=" +
                enc(curFormater.format(cal.getTime()));

        // A null result skips Gson and leads to the null return below, so callers must treat null
        // as "no answer" rather than as failure details.
        JSONObject jsonResponse = jParser.getJSONFromUrl(url);
        if (jsonResponse != null) {
            GsonBuilder builder = new GsonBuilder();
            // Server timestamps must match day-month-year with a 24-hour time; a date in any other
            // shape makes Gson throw while parsing.
            builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
            Gson gson = builder.create();
            result = gson.fromJson(jsonResponse.toString(), SynchronizationResult.class);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Pushes one queued field change for an assignment the server already knows, identified by its
     * external id, and maps the reply to a SynchronizationResult, or returns null when no JSON
     * came back.
     */
    public static SynchronizationResult synchronizeExistingAssignment(String userGuid, SynchronizationCommand c, AssignmentModel a) throws Exception {
        JSONParser jParser = new JSONParser();
        SynchronizationResult result;

        // The external id is numeric and goes in unencoded. Field and type are sent as their
        // string form, and the new value is encoded; if the value was stored already encoded, as
        // updateAssignment stores it, it is encoded a second time here.
        String url = SYNC_SERVICE + "CommitChange?userGuid=" + enc(userGuid) +
                "&assignmentId=" + a.getExternalId() +
                "&field=" + enc(String.valueOf(c.getField())) +
                "&type=" + enc(String.valueOf(c.getType())) +
                "&newValue=" + enc(c.getValue());

        JSONObject jsonResponse = jParser.getJSONFromUrl(url);
        if (jsonResponse != null) {
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
            Gson gson = builder.create();
            result = gson.fromJson(jsonResponse.toString(), SynchronizationResult.class);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Reads a requester from the local database inside a write transaction and closes the database
     * before returning, so the returned model is detached from any open connection.
     */
    public static CustomerModel getCustomerInfo(Context c){
        AssignmentDataSource db = new AssignmentDataSource(c);
        CustomerModel requester;
        db.openWrite();
        db.begin();
        	// The lookup always uses assignment id 1, whatever assignments exist locally.
        	requester = db.getRequesterForAssignment(1);
        db.success();
        db.end();
        db.close();
        return requester;
    }

    /**
     * Asks the server to set an assignment's status and returns the parsed SynchronizationResult,
     * or null when no JSON came back.
     */
    public static SynchronizationResult changeUpdateAssignmentStatus(String userGuid, String assignmentId, String newStatus) throws UnsupportedEncodingException {
        JSONParser jParser = new JSONParser();
        SynchronizationResult result;
        String url = ASSIGNMENT_SERVICE + "UpdateAssignmentStatus";
        // Only userGuid is encoded; assignmentId and newStatus are appended as given, so they must
        // already be URL-safe.
        url += "?userGuid=" + enc(userGuid) + "&assignmentId=" + assignmentId + "&newStatus=" + newStatus;
        JSONObject jsonResponse = jParser.getJSONFromUrl(url);
        if (jsonResponse != null) {
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
            Gson gson = builder.create();
            result = gson.fromJson(jsonResponse.toString(), SynchronizationResult.class);
        } else {
            result = null;
        }
        return result;
    }
    
    /**
     * Applies edited title, description, reminder and note to a locally stored assignment and
     * queues one Updated command per field that actually changed. Unchanged fields produce no
     * command, so saving an untouched form writes nothing.
     */
    public static UpdateAssignmentModel updateAssignment(
            Context c, String userGuid, int internalAssignmentId,
            String title, String description, 
            String reminder, String note) throws Exception {
        
        // The returned model is filled from the arguments, not from the database, and is returned
        // the same way whether or not anything changed.
        UpdateAssignmentModel r = new UpdateAssignmentModel();
        r.setTitle(title);
        r.setDescription(description);
        r.setReminder(reminder);
        r.setUserNote(note);
        
        boolean titleChanged = false;
        boolean descriptionChanged = false;
        boolean reminderChanged = false;
        boolean noteChanged = false;
        
        AssignmentDataSource db = new AssignmentDataSource(c);
        
        // The current values are read on a plain open and closed again before the comparison, so
        // the write transaction below is opened only once the differences are known.
        db.open();
        AssignmentModel current = db.getLocalAssignment(internalAssignmentId);
        db.close();
        
        // equals is called on the stored value, so the local assignment must exist and its name,
        // description, reminder and note must be non-null, or a NullPointerException stops the
        // update before anything is written.
        if(!current.getName().equals(title)){
        	titleChanged = true;
        	current.setName(title);
        }
        if(!current.getDescription().equals(description)){
        	descriptionChanged = true;
        	current.setDescription(description);
        }
        if(!current.getReminder().equals(reminder)){
        	reminderChanged = true;
        	current.setReminder(reminder);
        }
        if(!current.getUserNote().equals(note)){
        	noteChanged = true;
        	current.setUserNote(note);
        }
        
        // All queued commands and local updates for this edit share one transaction, so the stored
        // model and its commands are committed together.
        db.openWrite();
        db.begin();
        if(titleChanged){
        	// The command stores the encoded value, so a title "Fix roof & gutter" is queued as
        	// "Fix+roof+%26+gutter".
        	db.addCommand(internalAssignmentId, 
        			AssignmentChangeType.Updated, 
        			AssignmentFieldType.Title, 
        			enc(title));
            // current already carries every changed field, so each of these calls writes the same
            // complete model; the result is the same as a single write.
            db.updateLocalAssignment(current);
        }
        if(descriptionChanged){
        	db.addCommand(internalAssignmentId, 
        			AssignmentChangeType.Updated,
        			AssignmentFieldType.Description, 
        			enc(description));
        	db.updateLocalAssignment(current);
        }
        if(reminderChanged){
        	db.addCommand(internalAssignmentId, 
        			AssignmentChangeType.Updated, 
        			AssignmentFieldType.Reminder, 
        			enc(reminder));
            db.updateLocalAssignment(current);
        }
        if(noteChanged){
        	db.addCommand(internalAssignmentId, 
        			AssignmentChangeType.Updated, 
        			AssignmentFieldType.Note, 
        			enc(note));
            db.updateLocalAssignment(current);
        }
        // success is called before end, as in every write block in this class; closing follows the
        // end of the transaction.
        db.success();
        db.end();
        db.close();
        
        return r;
    }

    /**
     * Submits a rating for a supplier on an assignment and maps the reply to a RateSupplierModel,
     * or returns null when no JSON came back.
     */
    public static RateSupplierModel rateSupplier(String userGuid, int supplierId, int assignmentId, RateSupplierActivity.RatingProxy r) throws Exception{
        JSONParser jParser = new JSONParser();
        RateSupplierModel result;
        // Only userGuid and the rating proxy's comment are encoded; the numeric ids, the rating
        // and the jobDone value are appended through string concatenation.
        String url = RATING_SERVICE + "RateSupplier?userGuid=" + enc(userGuid)
                + "&supplierId=" + supplierId + "&assignmentId=" + assignmentId
                + "&rating=" + r.rating + "&comment=" + enc(r.comment) + "&jobDone=" + r.jobDone;

        JSONObject jsonResponse = jParser.getJSONFromUrl(url);
        if (jsonResponse != null) {
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
            Gson gson = builder.create();
            result = gson.fromJson(jsonResponse.toString(), RateSupplierModel.class);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Fetches the full profile of one supplier and maps it to a CompleteSupplierModel, or returns
     * null when no JSON came back.
     */
    public static CompleteSupplierModel getSupplierFull(String userGuid,int supplierId) throws Exception{
        JSONParser jParser = new JSONParser();
        CompleteSupplierModel result;
        String url = USER_SERVICE + "GetSupplierFull?userGuid=" + enc(userGuid)
                + "&supplierId=" + supplierId;
        JSONObject jsonResponse = jParser.getJSONFromUrl(url);
        if (jsonResponse != null) {
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
            Gson gson = builder.create();
            result = gson.fromJson(jsonResponse.toString(), CompleteSupplierModel.class);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Fetches a supplier's terms and returns them with any HTML markup reduced to plain text, or
     * null when no JSON came back.
     */
    public static ConditionModel getSupplierConditions(String supplierId) {
        JSONParser jParser = new JSONParser();
        ConditionModel conditions;
        // This endpoint takes no userGuid, and supplierId is appended unencoded.
        String url = USER_SERVICE + "GetSupplierConditions" + "?supplierId=" + supplierId;

        JSONObject jsonResponse = jParser.getJSONFromUrl(url);
        if (jsonResponse != null) {
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
            Gson gson = builder.create();
            // A TypeToken is used here although the target is not generic; passing
            // ConditionModel.class would give the same result.
            Type type = new TypeToken<ConditionModel>() {
            }.getType();
            conditions = gson.fromJson(jsonResponse.toString(), type);
            // Jsoup parses the text as HTML and text() keeps only the readable content, so "<p>Pay
            // <b>within 8 days</b></p>" becomes "Pay within 8 days". Empty or null text is left as
            // it is.
            if (!Strings.isNullOrEmpty(conditions.getConditionText())) {
                conditions.setConditionText(Jsoup.parse(conditions.getConditionText()).text());
            }
        } else {
            conditions = null;
        }
        return conditions;
    }

    /**
     * Fetches a supplier's top ratings as a JSON array and maps it to a list, or returns null when
     * no array came back.
     */
    public static ArrayList<RatingViewModel> getSupplierTopRatings(String userGuid,int supplierId) throws Exception {
        JSONParser jParser = new JSONParser();
        ArrayList<RatingViewModel> ratings;
        String url = RATING_SERVICE + "GetSupplierTopRatings?userGuid=" + enc(userGuid)
                + "&supplierId=" + supplierId;
        JSONArray jsonResponse = jParser.getJSONArrayFromUrl(url);
        if (jsonResponse != null) {
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
            Gson gson = builder.create();
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // RatingViewModel objects instead of untyped maps.
            Type type = new TypeToken<ArrayList<RatingViewModel>>() {
            }
                    .getType();
            ratings = gson.fromJson(jsonResponse.toString(), type);
        } else {
            ratings = null;
        }
        return ratings;
    }

    /**
     * Fetches the status summary of one assignment as an AssignmentStatusModel, or null when no
     * JSON came back.
     */
    public static AssignmentStatusModel getAssignmentStatus(String userGuid, int assignmentId) throws Exception{
        JSONParser jParser = new JSONParser();
        AssignmentStatusModel result;
        String url = ASSIGNMENT_SERVICE + "GetAssignmentStatus?userGuid="
                + enc(userGuid) + "&assignmentId=" + assignmentId;

        JSONObject jsonResponse = jParser.getJSONFromUrl(url);
        if (jsonResponse != null) {
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
            Gson gson = builder.create();
            result = gson.fromJson(jsonResponse.toString(), AssignmentStatusModel.class);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Fetches the per-supplier status rows of an assignment as a list, or null when no array came
     * back.
     */
    public static ArrayList<StatusSupplierModel> getAssignmentStatusSuppliers(String userGuid, int assignmentId) throws Exception {
        JSONParser jParser = new JSONParser();
        ArrayList<StatusSupplierModel> suppliers;
        String url = ASSIGNMENT_SERVICE + "GetAssignmentStatusSuppliers?userGuid="
                + enc(userGuid) + "&assignmentId=" + assignmentId;
        JSONArray jsonResponse = jParser.getJSONArrayFromUrl(url);
        if (jsonResponse != null) {
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
            Gson gson = builder.create();
            Type type = new TypeToken<ArrayList<StatusSupplierModel>>() {
            }.getType();
            suppliers = gson.fromJson(jsonResponse.toString(), type);
        } else {
            suppliers = null;
        }
        return suppliers;
    }

    /**
     * Fetches the suppliers assigned to an assignment. There is no separate null branch: the null
     * string passed to Gson on a missing array also yields null.
     */
    public static ArrayList<AssignedSupplierModel> getAssignedSuppliers(String userGuid, int assignmentId) throws Exception {
        JSONParser jParser = new JSONParser();
        ArrayList<AssignedSupplierModel> suppliers;
        String url = ASSIGNMENT_SERVICE + "GetAssignedSuppliers?userGuid="
                + enc(userGuid) + "&assignmentId=" + assignmentId;
        JSONArray jsonResponse = jParser.getJSONArrayFromUrl(url);

        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
        Gson gson = builder.create();
        Type type = new TypeToken<ArrayList<AssignedSupplierModel>>() {
        }.getType();
        // Gson returns null for a null input string, so a failed fetch ends as a null list rather
        // than an exception.
        suppliers = gson.fromJson(jsonResponse != null ? jsonResponse.toString() : null, type);

        return suppliers;
    }

    /**
     * Posts a chat message on an assignment, optionally copied to carbonCopyId, and returns the
     * stored message from the reply. When offline, no request is made and null is returned.
     */
    public static MessageModel addMessage(String userGuid, int assignmentId, String text, int carbonCopyId, Context c) throws Exception {
        MessageModel result = null;
        JSONParser jParser = new JSONParser();
        // The URL is built only after the connectivity check, so offline calls never reach enc and
        // cannot fail on a null text.
        if (ConnectivityHelper.hasNetworkConnection(c)) {
            String url = ASSIGNMENT_SERVICE + "AddMessage?userGuid="
                    + enc(userGuid) + "&assignmentId=" + assignmentId + "&message=" + enc(text) + "&carbonCopyId=" + carbonCopyId;
            JSONObject jsonResponse = jParser.getJSONFromUrl(url);
            if (jsonResponse != null) {
                GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
                Gson gson = builder.create();
                result = gson.fromJson(jsonResponse.toString(), MessageModel.class);
            }
        }
        return result;
    }

    /**
     * Fetches the messages exchanged with one supplier on an assignment. Returns null when offline
     * or when no array came back.
     */
    public static ArrayList<MessageModel> getMessages(String userGuid,
                                                      int assignmentId, int supplierId, Context c) throws Exception {

        ArrayList<MessageModel> result = null;
        JSONParser jParser = new JSONParser();
        // Unlike addMessage, the URL is built before the connectivity check, so a null userGuid
        // throws even when the device is offline.
        String url = ASSIGNMENT_SERVICE + "GetMessages?userGuid="
                + enc(userGuid) + "&assignmentId=" + assignmentId + "&supplierId="
                + supplierId;

        if (ConnectivityHelper.hasNetworkConnection(c)) {

            JSONArray jsonResponse = jParser.getJSONArrayFromUrl(url);

            if (jsonResponse != null) {
                GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
                Gson gson = builder.create();
                Type type = new TypeToken<ArrayList<MessageModel>>() {
                }.getType();

                result = gson.fromJson(jsonResponse.toString(), type);

            }
        }
        return result;
    }

    /**
     * Uploads a bitmap to an assignment as a multipart POST sent directly with HttpClient, not
     * through JSONParser, and maps the JSON reply to a PictureModel. Network and stream errors
     * from execute and getContent propagate as IOException; a body that is not JSON gives a null
     * result.
     */
    public static PictureModel addPicture(String userGuid, int assignmentId, Bitmap bitmap) throws IOException {
        String url = ASSIGNMENT_SERVICE + "AddPicture?userGuid=" + enc(userGuid) + "&assignmentId=" +
                assignmentId;
        InputStream is = null;
        String json = "";
        JSONObject jObj = null;

        // Making HTTP request
        HttpClient httpClient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(url);

        // Browser-compatible mode writes part headers the way a web form upload would, with the
        // picture under the part name "picture".
        MultipartEntity entity = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The bitmap is re-encoded as JPEG at quality 40 out of 100, which trades image detail for
        // a much smaller upload.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bos);
        byte[] data = bos.toByteArray();
        // The file name is built from the current time in epoch milliseconds, so two uploads in
        // the same millisecond get the same name.
        String fileName = String.format("File_%d.png", new Date().getTime());
        ByteArrayBody bab = new ByteArrayBody(data, fileName);
        entity.addPart("picture", bab);
        httpPost.setEntity(entity);
        // The request runs on the calling thread and blocks until the server replies, so this must
        // not be called from the UI thread.
        HttpResponse response = httpClient.execute(httpPost, localContext);
        HttpEntity httpEntity = response.getEntity();
        is = httpEntity.getContent();

        try {
            // readLine drops line breaks, so the body is joined into one line; this leaves valid
            // JSON intact because JSON strings cannot contain raw newlines.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            json = sb.toString();
        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result " + e.toString());
        } finally {
            // The stream is closed in finally even when reading failed, so the connection's
            // content is released on every path that reached this point.
            is.close();
        }

        // try parse the string to a JSON object
        try {
            // If reading failed, json is still empty and the constructor throws; that is logged
            // and jObj stays null, which makes the method return null.
            jObj = new JSONObject(json);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }

        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
        Gson gson = builder.create();
        // Converting back to a string lets Gson apply the shared date format; null input yields a
        // null PictureModel.
        PictureModel result = gson.fromJson(jObj != null ? jObj.toString()
                : null, PictureModel.class);
        return result;
    }

    /**
     * Asks the server to delete a picture by its server id and returns the parsed
     * SynchronizationResult, or null when no JSON came back. The local database is not touched.
     */
    public static SynchronizationResult RemovePicture(int pictureId, String userGuid) throws UnsupportedEncodingException {
        JSONParser jParser = new JSONParser();
        SynchronizationResult result;

        String url = ASSIGNMENT_SERVICE + "RemovePicture?userGuid="
                + enc(userGuid) + "&id=" + pictureId;

        JSONObject jsonResponse = jParser.getJSONFromUrl(url);
        if (jsonResponse != null) {
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
            Gson gson = builder.create();
            result = gson.fromJson(jsonResponse.toString(), SynchronizationResult.class);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Registers a standby period on the server, with both dates sent month first and the status
     * sent as its string form in the cause parameter, and returns the created period or null.
     */
    public static StandbyPeriodModel addStandbyPeriode(String userGuid, Calendar start, Calendar end, StandbyPeriodStatus status) throws Exception{
        JSONParser jParser = new JSONParser();
        // Only the date part of each Calendar is sent; the time of day is dropped by the pattern.
        SimpleDateFormat curFormater = new SimpleDateFormat("MM-dd-yyyy");
        String url = USER_SERVICE + "AddStandbyPeriod?userGuid=" + enc(userGuid) +
                "&startDate=" + enc(curFormater.format(start.getTime())) +
                "&endDate=" + enc(curFormater.format(end.getTime())) +
                "&cause=" + enc(status.toString());

        JSONObject jsonResponse = jParser.getJSONFromUrl(url);
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
        Gson gson = builder.create();
        // Gson turns a null string into a null model, so a failed fetch returns null instead of
        // throwing.
        StandbyPeriodModel currentFeriePeriode = gson.fromJson(jsonResponse != null ? jsonResponse.toString() : null, StandbyPeriodModel.class);
        return currentFeriePeriode;
    }
    
    /**
     * Queues a Status command for an assignment and writes the given model locally in the same
     * transaction.
     */
    public static void changeAssignmentStatus(
    		Context c, int internalAssignmentId, 
    		AssignmentStatus status, AssignmentModel a) throws Exception{
    	AssignmentDataSource db = new AssignmentDataSource(c);
    	db.openWrite();
        db.begin();
        db.addCommand(
        		internalAssignmentId, 
        		AssignmentChangeType.Updated, 
        		AssignmentFieldType.Status, 
        		enc(status.toString()));
        // The model is written as passed; this method does not put the new status on it, so the
        // caller must set it first for the local copy to match the queued command.
        db.updateLocalAssignment(a);
        db.success();
        db.end();
        db.close();
    }
    
    /**
     * Stores a new assignment locally and queues a Created command so the server learns about it
     * later; returns the same model instance.
     */
    public static AssignmentModel addAssignment(Context c, AssignmentModel a) throws Exception {
    	AssignmentDataSource db = new AssignmentDataSource(c);
    	db.openWrite();
        db.begin();
        db.addAssignment(a);
        // The command reads the internal id after addAssignment has run and uses it both as the
        // target assignment and as the command value.
        db.addCommand(
        		a.getInternalId(),
        		AssignmentChangeType.Created, 
        		AssignmentFieldType.NewAssignment, 
        		String.valueOf(a.getInternalId()));
        db.success();
        db.end();
        db.close();
        return a;
    }
    
    /**
     * Encodes for query strings with UTF-8, turning spaces into plus signs and escaping reserved
     * characters, so "a b&c" becomes "a+b%26c". A null argument throws a NullPointerException.
     */
    private static final String enc(String str) throws UnsupportedEncodingException {
        return URLEncoder.encode(str, "UTF-8");
    }
    
    /**
     * Fetches the account details for a user id as a UserModel; a missing reply yields null
     * through Gson's null handling.
     */
    public static UserModel getAccountInfo(String userID) throws Exception {

        // Building Parameters
        JSONParser jParser = new JSONParser();
        String url = USER_SERVICE + "GetAccountInfo" + "?userGuid="
                + enc(userID);

        JSONObject jsonResponse = jParser.getJSONFromUrl(url);
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
        Gson gson = builder.create();
        UserModel currentUser = gson.fromJson(jsonResponse != null ? jsonResponse.toString() : null, UserModel.class);

        return currentUser;

    }
    
    /**
     * Reads one assignment from the local database only; no network request is made.
     */
    public static AssignmentModel getAssignment(Context c, String userID, int assignmentId) throws Exception {
        AssignmentDataSource ads = new AssignmentDataSource(c);
        AssignmentModel assignment;

        ads.open();
        assignment = ads.getAssignment(assignmentId);
        ads.close();

        return assignment;
    }
    
    /**
     * Asks the server which pictures of an assignment the device does not yet have, by sending the
     * server ids of the pictures stored locally. Returns null when offline or when no array came
     * back.
     */
    public static ArrayList<PictureModel> getExternalPicturesDelta(
    		Context c, String userID, 
    		int assignmentId, int internalId) throws Exception {
    	
    	ArrayList<PictureModel> result = null;
    	
    	if (ConnectivityHelper.hasNetworkConnection(c)) {

            AssignmentDataSource ads = new AssignmentDataSource(c);
            ads.open();
            ArrayList<PictureModel> pictureIds = ads.getPicturesForAssignment(internalId);
            ads.close();

            String pictureList = "";

            // Each id is followed by a comma, so local pictures with server ids 12 and 15 give
            // "12,15," with a trailing comma, and no local pictures give an empty parameter.
            if(pictureIds != null && pictureIds.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for(PictureModel picId : pictureIds) {
                    sb.append(picId.getExternalId());
                    sb.append(",");
                }
                pictureList = sb.toString();
            }
            
            JSONParser jParser = new JSONParser();
            // The picture id list is appended unencoded; it holds only digits and commas.
            String url = SYNC_SERVICE + "GetAssignmentPictureDelta" + "?userGuid="
                    + enc(userID) + "&assignmentId=" + assignmentId + "&pictureIdList=" + pictureList;
            JSONArray jsonResponse = jParser.getJSONArrayFromUrl(url);

            if (jsonResponse != null) {
                GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
                Gson gson = builder.create();
                Type type = new TypeToken<ArrayList<PictureModel>>(){}.getType();
                result = gson.fromJson(jsonResponse.toString(), type);
            }
        }
    	
    	return result;
    }
    
    /**
     * Fetches the full assignment from the server just to take its picture list. Returns null when
     * offline, when no JSON came back or when the assignment could not be mapped.
     */
    public static ArrayList<PictureModel> getExternalAssignmentPictures(Context c, String userID, int assignmentId) throws Exception {
        
    	ArrayList<PictureModel> list = null;
    	
    	if (ConnectivityHelper.hasNetworkConnection(c)) {

            JSONParser jParser = new JSONParser();
            String url = ASSIGNMENT_SERVICE + "GetAssignment" + "?userGuid="
                    + enc(userID) + "&assignmentId=" + assignmentId;
            JSONObject jsonResponse = jParser.getJSONFromUrl(url);

            if (jsonResponse != null) {
                GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
                Gson gson = builder.create();
                AssignmentModel assignment = gson.fromJson(jsonResponse.toString(), AssignmentModel.class);
                if(assignment != null) {
                	// The list is whatever the parsed assignment holds, so it may be null if the
                	// reply had no pictures field.
                	list = assignment.getPictures();
                }
            }
        }

        return list;
    }
    
    /**
     * Serves assignments from the local database once it holds any; only an empty database
     * triggers a fetch from the server, whose result is stored and returned.
     */
    public static ArrayList<AssignmentModel> getAssignments(
    		Context c, String userID) throws Exception {

        ArrayList<AssignmentModel> assignments = null;
        AssignmentDataSource ads = new AssignmentDataSource(c);

        ads.open();
        int assignmentCount = ads.getAssignmentCount();
        ads.close();

        // With one or more local rows, the server is not asked, so server-side changes reach this
        // list only through the refresh or delta methods.
        if (assignmentCount < 1) {

            JSONParser jParser = new JSONParser();

            String url = ASSIGNMENT_SERVICE + "GetAssignments"
                    + "?userGuid=" + enc(userID);
            JSONArray jsonResponse = jParser.getJSONArrayFromUrl(url);

            if (jsonResponse != null) {
                GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
                Gson gson = builder.create();
                Type type = new TypeToken<ArrayList<AssignmentModel>>() {
                }.getType();

                assignments = gson.fromJson(jsonResponse.toString(), type);

                // Every fetched assignment is inserted in one transaction. An empty or failed
                // fetch writes nothing and returns the empty list or null.
                if (assignments != null && assignments.size() > 0) {
                    // Update persistence
                    ads.openWrite();
                    ads.begin();
                    for (AssignmentModel a : assignments) {
                    	ads.addAssignment(a);
                    }
                    ads.success();
                    ads.end();
                    ads.close();
                }
            }
        } else {
            // A second open is needed because the first connection was closed right after
            // counting.
            ads.open();
            assignments = ads.getAllAssignments();
            ads.close();
        }

        return assignments;

    }
    
    /**
     * Always fetches the full assignment list from the server and writes each one over its local
     * copy, then returns the fetched list, or null when no array came back.
     */
    public static ArrayList<AssignmentModel> refreshAssignments(Context c, String userID) throws Exception{
        ArrayList<AssignmentModel> assignments = null;
        AssignmentDataSource ads = new AssignmentDataSource(c);

        JSONParser jParser = new JSONParser();

        String url = ASSIGNMENT_SERVICE + "GetAssignments"
                + "?userGuid=" + enc(userID);
        JSONArray jsonResponse = jParser.getJSONArrayFromUrl(url);

        if (jsonResponse != null) {
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
            Gson gson = builder.create();
            Type type = new TypeToken<ArrayList<AssignmentModel>>() {
            }.getType();

            assignments = gson.fromJson(jsonResponse.toString(), type);

            if (assignments != null && assignments.size() > 0) {
                // Update persistence
                ads.openWrite();
                ads.begin();

                for (AssignmentModel a : assignments) {
                	// Updates rather than inserts, so assignments that exist only on the server
                	// are not added here; syncNewExternAssignment handles that case.
                	ads.updateLocalAssignment(a);
                }

                ads.success();
                ads.end();
                ads.close();
            }
        }
       return assignments;
    }
    
    /**
     * Asks the server to start password recovery for a username and returns the server's Error
     * text, which callers can test for emptiness.
     */
    public static String getForgottenPassword(String username) throws Exception {

        // Building Parameters
        JSONParser jParser = new JSONParser();
        String url = USER_SERVICE + "GetForgottenPassword" + "?username="
                + enc(username);

        JSONObject jsonFromUrl = jParser.getJSONFromUrl(url);

        try {
            // A reply without an Error key is rethrown as a generic exception with the
            // JSONException as cause; a null reply fails here with a NullPointerException instead.
            return jsonFromUrl.getString("Error");
        } catch (JSONException e) {
            throw new Exception("Problem calling API: ForgottenPassword", e);
        }
    }
    
    /**
     * Fetches the account details of a requester user as a UserModel, or null when no JSON came
     * back.
     */
    public static UserModel getRequesterAccountInfo(String userID) throws Exception {
        // Building Parameters
        JSONParser jParser = new JSONParser();
        String url = USER_SERVICE + "GetRequesterAccountInfo" + "?userGuid="
                + enc(userID);

        JSONObject jsonResponse = jParser.getJSONFromUrl(url);
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
        Gson gson = builder.create();
        UserModel currentUser = gson.fromJson(jsonResponse != null ? jsonResponse.toString() : null, UserModel.class);

        return currentUser;
    }
    
    /**
     * Fetches a user's vacation periods as a list of StandbyPeriodModel, or null when no array
     * came back.
     */
    public static ArrayList<StandbyPeriodModel> getVacationPeriods(String userID) throws Exception {

        JSONParser jParser = new JSONParser();
        ArrayList<StandbyPeriodModel> vacation = null;

        String url = USER_SERVICE + "GetVacationPeriods"
                + "?userGuid=" + enc(userID);
        JSONArray jsonResponse = jParser.getJSONArrayFromUrl(url);

        if (jsonResponse != null) {
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
            Gson gson = builder.create();
            Type type = new TypeToken<ArrayList<StandbyPeriodModel>>() {
            }.getType();
            vacation = gson.fromJson(jsonResponse.toString(), type);
        }
        return vacation;
    }
    
    /**
     * Authenticates a user for a given device and returns the user id and type on success, or
     * LoginResult.Invalid when the server reports an error.
     */
    public static LoginResult loginUser(String username, String password,
            String deviceId, int deviceType) throws Exception {

        JSONParser jParser = new JSONParser();

        String url = AUTHENTICATION_SERVICE + "Authenticate";

        // The credentials go in the POST body, so that no URL carries the password.
        JSONObject jsonResponse = jParser.postJSONToUrl(url, Arrays.<NameValuePair>asList(
                new BasicNameValuePair("username", username), new BasicNameValuePair("password", password),
                new BasicNameValuePair("deviceId", deviceId), new BasicNameValuePair("deviceType", String.valueOf(deviceType))));
        // No reply at all is an exception, so callers can tell a failed call apart from rejected
        // credentials.
        if (jsonResponse == null) {
            throw new Exception("Problem calling API: LogInValidation");
        }
        String userId;
        String userType;
        String error;
        try {
            // All three keys must be present; if any is missing, the JSONException is wrapped in
            // the same generic exception.
            userId = jsonResponse.getString("UserGuid");
            userType = jsonResponse.getString("UserType");
            error = jsonResponse.getString("Error");
        } catch (JSONException e) {
            throw new Exception("Problem calling API: LogInValidation", e);
        }
        // Any non-empty Error text means invalid credentials, even if a user id was also sent
        // back.
        return error != null && error.length() > 0 ?
                LoginResult.Invalid : new LoginResult(userId, userType);

    }
    
    /**
     * Reports to the server that the customer of an assignment did not answer, and returns the
     * server's Error text; a reply without that key becomes a generic exception.
     */
    public static String noAnswerFromRequesterReport(String userGuid, int opgaveId) throws Exception {
        // Building Parameters
        JSONParser jParser = new JSONParser();
        String url = REPORTING_SERVICE + "ReportNoAnswerFromCustomer"
                + "?userGuid=" + enc(userGuid) + "&assignmentId=" + opgaveId;

        JSONObject jsonFromUrl = jParser.getJSONFromUrl(url);

        try {
            return jsonFromUrl.getString("Error");
        } catch (JSONException e) {
            throw new Exception("Problem calling API: NoAnswerFromKundeReport", e);
        }
    }
    
    /**
     * Reports that the user pressed the ring action for an assignment and returns the server's
     * Error text, with the same exception rule as the other report calls.
     */
    public static String reportUserPushedRingReport(String userGuid, int assignmentId) throws Exception {
        // Building Parameters
        JSONParser jParser = new JSONParser();
        String url = REPORTING_SERVICE + "ReportUserPushedRing"
                + "?userGuid=" + enc(userGuid) + "&assignmentId=" + assignmentId;

        JSONObject jsonFromUrl = jParser.getJSONFromUrl(url);

        try {
            return jsonFromUrl.getString("Error");
        } catch (JSONException e) {
            throw new Exception("Problem calling API: reportUserPushedRingReport", e);
        }
    }
    
    /**
     * Removes a picture from the assignment's local state. A picture the server knows is only
     * queued for deletion, while a picture that exists only on the device is deleted right away.
     */
    public static void removeLocalPicture(Context c, PictureModel pic) throws Exception {
        AssignmentDataSource db = new AssignmentDataSource(c);
        db.openWrite();
        db.begin();

        // An external id above zero means the server has the picture, so a Deleted command
        // carrying that id is queued and the local row is kept for now.
        if (pic.getExternalId() > 0) {
            PictureModel stored = db.getPicture(pic.getExternalId());
            // The assignment id comes from the stored copy when one exists, falling back to the id
            // on the passed model.
            db.addCommand(
            		stored != null ? stored.getInternalAssignmentId() : pic.getInternalAssignmentId(),
            		AssignmentChangeType.Deleted, 
            		AssignmentFieldType.Picture, 
            		String.valueOf(pic.getExternalId()));
        } else {
            // No command is queued for a purely local picture, so a Created command queued for it
            // earlier remains in the queue.
            db.deletePicture(pic.getInternalId());
        }

        db.success();
        db.end();
        db.close();
    }
    
    /**
     * Asks the server to delete a standby period by id and returns the server's Error text; a
     * reply without that key becomes a generic exception.
     */
    public static String removeStandbyPeriode(String userGuid, int standbyId) throws Exception {
        // Building Parameters
        JSONParser jParser = new JSONParser();
        String url = USER_SERVICE + "RemoveStandbyPeriod"
                + "?userGuid=" + enc(userGuid) + "&periodId=" + standbyId;

        JSONObject jsonFromUrl = jParser.getJSONFromUrl(url);

        try {
                return jsonFromUrl.getString("Error");
        } catch (JSONException e) {
            throw new Exception("Problem calling API: RemoveStandbyPeriode", e);
        }

    }
    
    /**
     * Stores pictures for an assignment in one transaction and queues uploads only for those the
     * server does not have yet.
     */
    public static void addLocalPictures(
    		Context c, 
    		ArrayList<PictureModel> pictures, 
    		int internalAssignmentId) throws Exception{
    	
    	AssignmentDataSource db = new AssignmentDataSource(c);
        db.openWrite();
        db.begin();

        for (PictureModel rpm : pictures) {
        	long internalId = db.addPicture(internalAssignmentId, rpm);
            // An external id of zero marks a picture not yet uploaded; its command value is the
            // new local row id. Two pictures with external ids 42 and 0 give two inserts and one
            // Created command.
            if (rpm.getExternalId() == 0) {
                db.addCommand(
                		internalAssignmentId, 
                		AssignmentChangeType.Created, 
                		AssignmentFieldType.Picture, 
                		String.valueOf(internalId));
            }
        }

        db.success();
        db.end();

        db.close();
    }
    
    /**
     * Builds the thumbnail address from the picture's server id; the user id is appended
     * unencoded, so it must already be URL-safe.
     */
    public static String getThumbnailUrl(String userId, PictureModel pm) {

        String url = ASSIGNMENT_SERVICE + "GetThumbnail?userGuid=" + userId + "&id=" + pm.getExternalId();
        return url;
    }
    
    /**
     * Builds the full-size picture address the same way as the thumbnail address, with the user id
     * appended unencoded.
     */
    public static String getPictureUrl(String userId, PictureModel pm) {
        String url = ASSIGNMENT_SERVICE + "GetPicture?userGuid=" + userId + "&id=" + pm.getExternalId();
        return url;
    }
    
    /**
     * Fills the picture's thumbnail and returns the same model. Online it downloads the image;
     * offline it uses the stored copy. Any failure, including a missing local row, ends with the
     * placeholder drawable.
     */
    public static PictureModel getThumbnail(Context c, String userId, PictureModel pm) {
        try {
            AssignmentDataSource ads = new AssignmentDataSource(c);

            if (ConnectivityHelper.hasNetworkConnection(c)) {
                // A stored URL is kept; only an empty one is rebuilt from the picture's server id.
                if(Strings.isNullOrEmpty(pm.getUrlThumbnail())) {
                    pm.setUrlThumbnail(getThumbnailUrl(userId, pm));
                }

                HttpGet httpRequest = null;
                try {
                    // If the URL cannot be parsed, the error is only printed and the request stays
                    // null, so execute fails and the outer catch sets the placeholder.
                    URI website = new URI(pm.getUrlThumbnail());
                    httpRequest = new HttpGet(website);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                HttpClient httpclient = new DefaultHttpClient();
                // The request blocks the calling thread until the image arrives.
                HttpResponse response = httpclient.execute(httpRequest);
                HttpEntity entity = response.getEntity();
                BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                InputStream instream = bufHttpEntity.getContent();

                // BufferedHttpEntity has read the whole body into memory, so decoding works on a
                // complete stream. A body that is not an image decodes to null, which is set as
                // the thumbnail without falling back to the placeholder.
                Bitmap bmp = BitmapFactory.decodeStream(instream);

                pm.setThumbnail(bmp);
            } else {
                ads.open();
                // Offline lookup is by server id; if no row matches, pmTemp is null and the
                // NullPointerException lands in the catch, giving the placeholder.
                PictureModel pmTemp = ads.getPicture(pm.getExternalId());
                ads.close();

                if (pmTemp.getThumbnail() != null) {
                    pm.setThumbnail(pmTemp.getThumbnail());
                } else {
                    pm.setThumbnail(BitmapFactory.decodeResource(c.getResources(), R.drawable.image_placeholder));
                }
            }
        } catch (Throwable e) {
            // Catching Throwable also covers errors such as running out of memory while decoding,
            // so a thumbnail is always set before returning.
            e.printStackTrace();
            pm.setThumbnail(BitmapFactory.decodeResource(c.getResources(), R.drawable.image_placeholder));
        }
        return pm;
    }
    
    /**
     * Fetches a supplier's offers for an assignment as a list, or null when no array came back.
     */
    public static ArrayList<SupplierOfferModel> getOffers(String userGuid, int assignmentId, int supplierId) throws Exception {
        JSONParser jParser = new JSONParser();
        ArrayList<SupplierOfferModel> offers;
        String url = OFFERS_SERVICE + "Get?userGuid="
                + enc(userGuid) + "&assignmentId=" + assignmentId + "&supplierId=" + supplierId;

        JSONArray jsonResponse = jParser.getJSONArrayFromUrl(url);

        if (jsonResponse != null) {
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
            Gson gson = builder.create();
            Type type = new TypeToken<ArrayList<SupplierOfferModel>>() {
            }
            .getType();
            offers = gson.fromJson(jsonResponse.toString(), type);
        } else {
            offers = null;
        }
        return offers;
    }
    
    /**
     * Creates an offer with an encoded description and a price sent as text, and returns the
     * server's Success flag; a missing flag or a null reply ends in an exception.
     */
    public static boolean createOffer(String userGuid, int assignmentId, String description, String price) throws Exception{
        JSONParser jParser = new JSONParser();
        String url = OFFERS_SERVICE + "Create?userGuid="
                + enc(userGuid) + "&assignmentId="
                + assignmentId + "&description=" + enc(description)
                + "&price=" + enc(price);

        JSONObject jsonFromUrl = jParser.getJSONFromUrl(url);

        try {
            // A false flag is returned as is, so only a missing or malformed field is treated as
            // an error.
            boolean success = jsonFromUrl.getBoolean("Success");
            return success;
        } catch (JSONException e) {
            throw new Exception("Problem calling API: createOffer", e);
        }
    }
    
    /**
     * Accepts or rejects an offer by id and returns the Success flag. isAccepted is appended
     * unencoded, and an empty or null note is sent as an empty actionNote.
     */
    public static boolean setOfferAcepted(int offerId, String isAccepted, String note) throws Exception{
        JSONParser jParser = new JSONParser();
        String url = OFFERS_SERVICE + "Action?offerId="
                + offerId + "&isAccepted=" + isAccepted + "&actionNote=" + (Strings.isNullOrEmpty(note) ? "" : enc(note));

        JSONObject jsonFromUrl = jParser.getJSONFromUrl(url);

        try {
            return jsonFromUrl.getBoolean("Success");
        } catch (JSONException e) {
            throw new Exception("Problem calling API: setOffer", e);
        }
    }
    
    /**
     * Builds a download address that sends the given id as binaryId; no request is made here.
     */
    public static String getAttatchmentUrl(int offerId){
        String url = OFFERS_SERVICE + "GetAttachment?binaryId="
                + offerId;
        return url;
    }

    /**
     * Marks an offer as read and returns the Success flag; the offer id is appended unencoded.
     */
    public static boolean readOffer(String offerId) throws Exception {
        JSONParser jParser = new JSONParser();
        String url = OFFERS_SERVICE + "Read?offerId="
                + offerId;
        JSONObject jsonFromUrl = jParser.getJSONFromUrl(url);

        try {
            return jsonFromUrl.getBoolean("Success");
        } catch (JSONException e) {
            throw new Exception("Problem calling API: setOffer", e);
        }
    }
    
    /**
     * Fetches pending push changes for a user from the Changes array of the reply. Returns null
     * when offline or when no JSON came back.
     */
    public static ArrayList<PushModel> getPushChanges(String userGuid, Context c) throws Exception{
        ArrayList<PushModel> changes = null;
        String url = PUSH_SERVICE + "GetPUSHChanges?userGuid="
                + enc(userGuid);
        
        if (ConnectivityHelper.hasNetworkConnection(c)) {
            JSONParser jParser = new JSONParser();
            JSONObject jsonResponse = jParser.getJSONFromUrl(url);
            if (jsonResponse != null) {

                // getJSONArray throws a JSONException when the key is missing or not an array, and
                // that exception leaves this method; the null check after it does not cover that
                // case.
                JSONArray allSuppliers = jsonResponse.getJSONArray("Changes");
                if (allSuppliers != null) {
                    GsonBuilder builder = new GsonBuilder();
                    builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
                    Gson gson = builder.create();
                    Type type = new TypeToken<ArrayList<PushModel>>() {
                    }.getType();
                    changes = gson.fromJson(allSuppliers.toString(), type);
                }
            }
        }
        return changes;
    }
    
    /**
     * Tells the server that a push change has been handled and returns its success flag. Offline
     * or with no reply, false is returned without further detail.
     */
    public static boolean updatePushChanges(String userGuid, String assignmentId, String type, String supplierId, Context c) throws UnsupportedEncodingException{
    	 JSONParser jParser = new JSONParser();
    	 boolean updateSucsess = false;
    	 
         if(!ConnectivityHelper.hasNetworkConnection(c)){
        	 updateSucsess = false;
         }else{
	         String url = PUSH_SERVICE + "UpdatePUSHChanges?userGuid="
	                 + enc(userGuid) + "&assignmentId=" + assignmentId + "&type=" + enc(type) + 
	                 "&supplierId=" + supplierId;	
	
	         JSONObject jsonResponse = jParser.getJSONFromUrl(url);
	         
	         if (jsonResponse != null) {
	             GsonBuilder builder = new GsonBuilder();
	             builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
	             Gson gson = builder.create();
	             SynchronizationResult r = gson.fromJson(jsonResponse.toString(), SynchronizationResult.class);
	             // The reply must map to a non-null result, or reading the flag throws a
	             // NullPointerException.
	             updateSucsess = r.getIsSuccess();
	         }
         }
         return updateSucsess;
    }
    
    /**
     * Runs the data source's own synchronize inside one write transaction and returns its success
     * value.
     */
    public static boolean syncNewLocalAssignment(Context c, String userId) throws Exception{
    	AssignmentDataSource db = new AssignmentDataSource(c);
    	db.openWrite();
        db.begin();
        boolean updateSucsess = db.synchronize(userId);
        db.success();
        db.end();
        db.close();

        return updateSucsess;
    }
    
    /**
     * Fetches assignments changed on the server since lastChangeDate and inserts or updates them
     * locally. Returns true once a non-empty list was parsed, and false when offline or when
     * nothing changed.
     */
    public static boolean syncNewExternAssignment(Context c, String userId, String lastChangeDate) throws Exception{
    	JSONParser jParser = new JSONParser();
    	boolean updateSucsess = false;
    	
        String url = SYNC_SERVICE + "GetAssignmentsDelta?userGuid="
                + enc(userId) + "&lastChangeDate=" + enc(lastChangeDate);
        
        // The URL is built before this check, so a null userId or lastChangeDate throws even when
        // offline.
        if(!ConnectivityHelper.hasNetworkConnection(c)){
       	 	updateSucsess = false;
        }else{
	        JSONArray jsonResponse = jParser.getJSONArrayFromUrl(url);
	        // An empty array counts as no change and leaves the result false.
	        if (jsonResponse != null && jsonResponse.length() > 0) {
	            GsonBuilder builder = new GsonBuilder();
	            builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
	            Gson gson = builder.create();
	            Type type = new TypeToken<ArrayList<AssignmentModel>>() {
	            }.getType();
	
	            ArrayList<AssignmentModel> Assignments = gson.fromJson(jsonResponse.toString(), type);
	
	            if (Assignments != null && Assignments.size() > 0) {
	
	                AssignmentDataSource db = new AssignmentDataSource(c);
	                for (AssignmentModel a : Assignments) {
	                    if (a != null) {

	                    	// Each assignment gets its own transaction, so a failure part way
	                    	// through keeps the assignments already written.
	                    	db.openWrite();
	                        db.begin();
	                        
	                        // The lookup by server id decides between update and insert, so a
	                        // repeated delta updates rows instead of creating duplicates.
	                        AssignmentModel asTemp = db.getAssignment(a.getExternalId());
	                        if (asTemp != null) {
	                            db.updateLocalAssignment(a);
	                        } else {
	                            db.addAssignment(a);
	                        }
	
	                        db.success();
	                        db.end();
	                        db.close();
	                    }
	                }
	                // Set even when every element was null and skipped, since only the list size
	                // is checked.
	                updateSucsess = true;
	            }
	        }
        }
        
        return updateSucsess;
    }
    
    /**
     * Erases all locally stored data inside one write transaction; the server is not contacted.
     */
    public static void wipeAllDbData(Context c){
    	AssignmentDataSource db = new AssignmentDataSource(c);
    	db.openWrite();
        db.begin();
        db.wipeData();
        db.success();
        db.end();
        db.close();
    }
}
