/*
 * Runs one sync round off the main thread: it posts every stored user input as JSON, plus any
 * photo files, in a multipart request, then applies the server's JSON reply to local storage. The
 * reply can set the user id and update id, and hand over comments, deals, a message, categories
 * and points of interest; the categories and POIs add to a change count. onPostExecute shows or
 * removes the bottom deal view from the flag that parsing set. When the server says its buffer is
 * full and the round changed something, it chains a fresh Extractor through the app handler.
 * isBusy follows that chain to the newest round.
 */
package nz.co.selvifen;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.db.DataSQLBatchQueryBuilder;
import nz.co.selvifen.deal.Deal;
import nz.co.selvifen.deal.DealDAO;
import nz.co.selvifen.deal.DealManager;
import nz.co.selvifen.deal.VoucherDBConstants;
import nz.co.selvifen.deal.VoucherDataBase;
import nz.co.selvifen.poi.Categories;
import nz.co.selvifen.poi.POIs;
import nz.co.selvifen.preference.SelviFenPreferences;
import nz.co.selvifen.task.TaskCallback;
import nz.co.selvifen.util.ErrorReporter;
import nz.co.selvifen.util.FileWrite;
import nz.co.selvifen.util.JSONFormatter;
import nz.co.selvifen.util.JSONHelper;
import nz.co.selvifen.util.LogSelviFen;
import nz.co.selvifen.util.MultipartRequest;
import nz.co.selvifen.util.SettingsManager;
import nz.co.selvifen.util.SettingsParser;
import nz.co.model.UserInput;
import nz.co.wicked.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Extractor extends AsyncTask<Void, Integer, Boolean> {
	
	public final static String URL_POST = "https://v1.api-host.example/appserver/poll.php";
    public final static String URL_POST_DEV = "http://test.api-host.example/appserver/poll.php";
	private String userAgent = "Android/2.8";
	/**
	 * Set from the reply's "buffer_full" field, and false when it is missing or null;
	 * onPostExecute reads it to decide whether to start another round.
	 */
	boolean bufferFull = false;
    private boolean devMode = false;
    private boolean isBusy = true;

	LinearLayout dealHolder;

    /**
     * Counts from the latest "cat" batch; parseResponsePostUserInputs resets them only when a
     * reply carries categories.
     */
    int newCatAdded = 0;
    int updatedCat = 0;

    int nbNewFound = 0;
    int nbUpdatedFound = 0;

	public static final String TAG = Extractor.class.getName();

	private Context context;

    DealManager dealManager;

    TaskCallback callback;

    // The round that a full buffer chained after this one.
    private Extractor next;


	public enum EnumPostResult {
		HTTP_RESULT, CONTENT
	}


    /**
     * Uses the dev resource flag and the user agent from the app settings; this form takes no
     * callback, so a round built with it reports completion to no one.
     */
    public Extractor(Context context) {
        this.context = context;
        SettingsManager settings = SettingsManager.GetInstance(SelviFenApplication.getAppContext());
        userAgent = settings.getUserAgent();
        devMode = context.getResources().getBoolean(R.bool.dev);
        dealManager = DealManager.GetInstance();
    }

    /**
     * This form does not fetch the DealManager; parseResponsePostUserInputs assigns dealManager
     * before it reads it.
     */
    public Extractor(Context context, TaskCallback callback) {
        this.context = context;
        this.callback = callback;
        SettingsManager settings = SettingsManager.GetInstance(SelviFenApplication.getAppContext());
        userAgent = settings.getUserAgent();
        devMode = context.getResources().getBoolean(R.bool.dev);
    }

    public void setDealLayout(LinearLayout dealView) {
        this.dealHolder = dealView;
    }

    @Override
	protected void onPreExecute() {
		isBusy = true;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

        boolean hasFoundResult = false;

		try {
			 // Every stored input goes into one request, and the same list is later marked as sent
			 // and cleared.
			 List<UserInput> inputs = DataManager.GetInstance().getUserInputs();


			String jsonToSend = JSONFormatter.FormatToPost(SelviFenApplication.getAppContext(),inputs);

            try {

                MultipartRequest multipart = new MultipartRequest(SettingsParser.getAPIPath(), "UTF-8", userAgent);

                // add your data
                multipart.addFormField("jsondata", jsonToSend);

                // Only inputs whose type is exactly "photo" add a file part, read from storage as
                // "image-<id>.jpg"; for example an input with id 42 attaches image-42.jpg under
                // the field name "photo".
                for(UserInput userInput : inputs) {
                    if(userInput.getType().equals("photo")) {
                        File image =  FileWrite.loadFileFromStorage(context,"image-" + userInput.getId() + ".jpg");
                        multipart.addFilePart("photo", image );
                    }
                }
                // When done, just add:
                String response = multipart.finish();

                // A JSONException from parsing skips the next two calls and lands in the outer
                // catch, so the inputs stay unsent and go out again in a later round.
                int updates = parseResponsePostUserInputs(response);
                DataManager.GetInstance().markInputsAsSent(inputs);
                DataManager.GetInstance().clearSentUserInputs();

                // The round counts as having found results only when the parsed change count is
                // non-zero; an IOException from the request leaves it false.
                if(updates != 0) {
                    LogSelviFen.d(TAG, "New changes:" + updates);
                    hasFoundResult = true;
                }

            } catch (IOException ex) {
                System.err.println(ex);
            }


		} catch (Exception e) {

            ErrorReporter.GetInstance().report(e, TAG);

			LogSelviFen.d(TAG, "", e);
		}

		return hasFoundResult;
	}

	private int  parseResponsePostUserInputs(String result) throws JSONException {


		JSONObject response = new JSONObject(result);

        DataSQLBatchQueryBuilder sqlBuilder =new DataSQLBatchQueryBuilder();

        Log.i("", " Extractor message from server parseResponsePostUserInputs "+result);

		int nbChanges = 0;

        boolean success = false;

		// The server's user id is adopted only while the stored id is still "0"; isNull is true
		// both for a missing key and for JSON null.
		if (SelviFenPreferences
				.getUserID(SelviFenApplication.getAppContext()).equals("0")) {
            if(!response.isNull("user_id")){
                String userID = response.getString("user_id");
                SelviFenPreferences.setUserID(SelviFenApplication.getAppContext(), userID);
            }

		}

        // An update id in the reply is saved both in preferences and in DataManager, and marks the
        // reply as successful, which the message step below needs.
        if (!response.isNull("update_id")) {

            long updateID = response.getLong("update_id");

            SelviFenPreferences.setUpdateID(SelviFenApplication.getAppContext(),
                    updateID);

            DataManager.GetInstance().setUpdateId(updateID);

            success = true;
            LogSelviFen.d(TAG, "updateID:" + updateID);
        }

		if (!response.isNull("buffer_full")) {
			bufferFull = response.getBoolean("buffer_full");
		} else {
			bufferFull = false;
		}


        if (!response.isNull("user_comment")) {

            JSONArray  jsonArray = response.getJSONArray("user_comment");

            DataManager.GetInstance().handleComments(jsonArray);

        }



        JSONArray jsonArray;

        // The flag is cleared before the "deal" check so that onPostExecute sees only this reply's
        // state; with no deals the list is replaced by an empty one, clearing earlier deals.
        DealManager.GetInstance().notifyServerResponseContainedDeals(false);
        dealManager = DealManager.GetInstance();

        if (!response.isNull("deal")) {

            jsonArray = response.getJSONArray("deal");

            LogSelviFen.d("Extractor", "DealDB  populating view deal");

            List<Deal> deals = DealDAO.getDeals(jsonArray);


            dealManager.setDeals(deals);

            LogSelviFen.d("Extractor", "DealDB  deals set  " + dealManager.getDeals().size());

            dealManager.notifyServerResponseContainedDeals(true);

            DealManager.setDealRadius(JSONHelper.getIntSafe(response, "deal_radius"));

        } else {
            dealManager.setDeals(new ArrayList<Deal>());
        }

        // A server message is stored in the voucher message table only when the same reply also
        // carried an update id.
        if (success && !response.isNull("message")) {


            String message = response.getString("message");

            ContentValues dataToInsert  = new ContentValues();
            dataToInsert.put(VoucherDBConstants.messageContent,message);
            VoucherDataBase.GetInstance(context)
                    .insert(VoucherDBConstants.message_table_name,dataToInsert);

        }


		// The same "cat" array is read twice, first for rows to insert and then for rows to
		// update, with clear() between so each pass starts empty; the counters are reset first so
		// they describe only this reply.
		if (!response.isNull("cat")) {

            jsonArray = response.getJSONArray("cat");

			Categories categories = new Categories(SelviFenApplication.getAppContext());

            nbUpdatedFound = 0;
            newCatAdded = 0;
            nbNewFound = 0;

            if(categories.extractContentFromJsonToInsert(jsonArray)){
                newCatAdded = DataManager.GetInstance().insert(categories);
                nbChanges += newCatAdded;
                nbNewFound = categories.size();

                LogSelviFen.e(TAG,"Cat__ new: "+newCatAdded+"/"+nbNewFound);

            }else{
                ErrorReporter.GetInstance().report("Cats could not be added to database Line - 173 + JSON :: " +jsonArray.toString());
                LogSelviFen.d(TAG, "EXTRACTOR Something went wrong while creating database");
            }

            categories.clear();

            if (categories.extractContentFromJsonToUpdate(jsonArray)) {
                updatedCat = DataManager.GetInstance()
                        .update(categories);
                // Inserted and updated counts both add to the total; for example 3 new and 2
                // updated categories give 5 changes before the POIs are counted.
                nbChanges += updatedCat;
                nbUpdatedFound  = categories.size();
                LogSelviFen.d(TAG,"update categories!");
                LogSelviFen.e(TAG,"Cat__ update: "+updatedCat+"/"+nbUpdatedFound);
			} else {

                ErrorReporter.GetInstance().report(getClass().getSimpleName() + " an error occured line 189");
				LogSelviFen.d(TAG,"Something went wrong while creating database");
			}


            categories.clear();

		}

		if (!response.isNull("poi")) {

            jsonArray = response.getJSONArray("poi");
			POIs pois = new POIs();
			if (pois.extractContentFromJson(jsonArray)) {
				// The number of POI rows inserted is added to the total; continuing the example, 4
				// new POIs bring the count to 9, the value returned and tested in doInBackground.
				nbChanges += DataManager.GetInstance().insert(pois);


                LogSelviFen.d(TAG, "c " + jsonArray.toString()+" update with "+nbChanges+" changes");

            } else {

				ErrorReporter.GetInstance().report("Something went wrong with  "+jsonArray.toString()+" Class - "+getClass().getSimpleName() + "  Line - 208");
				LogSelviFen.d(TAG,"Something went wrong with  "+jsonArray.toString()+" while creating database");
			}

            pois.clear();

		}

        ErrorReporter.GetInstance().report(sqlBuilder.getBatchQuery());

		return nbChanges;
	}

	protected void onProgressUpdate(Integer values) {
		LogSelviFen.d(TAG,"Progress:" + values);

	}

	@Override
	protected void onPostExecute(Boolean isUpdateDone) {
		// Reads the flag set during parsing; the deal view is shown only when the latest reply
		// held a "deal" array.
		if (DealManager.GetInstance().serverResponseContainedDeals()) {
			DealManager.GetInstance().populateBottomDealView();
		} else {
			DealManager.GetInstance().removeBottomDealView();
		}

        Runnable repoll = new Runnable(){
            @Override
            public void run() {
                Log.i("","Extractor Buffer Runnable repolling ");
                next = new Extractor(context, callback);
                next.execute();
            }
        };

		// On a full buffer that brought changes, a new Extractor with the same context and callback
		// is posted to the app handler. The callback and isBusy=false wait for a round that ends
		// the chain.
		if (bufferFull && isUpdateDone) {
			SelviFenApplication.getAppHandler().removeCallbacks(repoll);
			SelviFenApplication.getAppHandler().post(repoll);
		} else {
			SelviFenApplication.getAppHandler().removeCallbacks(repoll);

            // Runs only for a round that does not chain another, so a chained sequence calls the
            // callback once, from its last round.
            if(callback != null) callback.taskComplete(true);
            isBusy = false;

		}
		if(!isUpdateDone){
			SelviFenApplication.getAppHandler().removeCallbacks(repoll);
		}

	}

	private HashMap<EnumPostResult, Object> postToserver(String jsonToSend)
			throws IOException {

		HashMap<EnumPostResult, Object> result = new HashMap<Extractor.EnumPostResult, Object>();

		DefaultHttpClient client = null;

		String content = null;
		int http_code = -1;

		try {
			
			client = new DefaultHttpClient();

			HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {
				public void process(final HttpRequest request,
						final HttpContext context) throws HttpException,
						IOException {
					AuthState authState = (AuthState) context
							.getAttribute(ClientContext.TARGET_AUTH_STATE);
					CredentialsProvider credsProvider = (CredentialsProvider) context
							.getAttribute(ClientContext.CREDS_PROVIDER);
					HttpHost targetHost = (HttpHost) context
							.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

					if (authState.getAuthScheme() == null) {
						AuthScope authScope = new AuthScope(
								targetHost.getHostName(), targetHost.getPort());
						Credentials creds = credsProvider
								.getCredentials(authScope);

						if (creds != null) {
							authState.setAuthScheme(new BasicScheme());
							authState.setCredentials(creds);
						}
					}
				}
			};

			client.addRequestInterceptor(preemptiveAuth, 0);

			HttpPost post = new HttpPost(devMode ? URL_POST_DEV :URL_POST);

            post.setHeader("User-Agent", userAgent);

            Log.i("","Extractor json to send "+jsonToSend);

            try {
                JSONObject j = new JSONObject(jsonToSend);
                post.setEntity(new StringEntity(j.toString(), "UTF-8"));
            } catch (JSONException e) {
                Log.i("","Extractor json to send failed  "+e.getMessage());
                e.printStackTrace();
            }

			HttpResponse response = client.execute(post);

			// Look at the status
			http_code = response.getStatusLine().getStatusCode();

			// Get hold of the response entity
			HttpEntity entity = response.getEntity();

			// If the response does not enclose an entity, there is no need
			// to bother about connection release
			if (entity != null) {
				InputStream instream = entity.getContent();

				content = convertStreamToString(instream);

				// Closing the input stream will trigger connection release
				instream.close();
			}

		}

		finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}

		result.put(EnumPostResult.CONTENT, content);
		result.put(EnumPostResult.HTTP_RESULT, http_code);

		return result;

	}

	/**
	 * Reads the stream line by line and appends "\n" after each line, so the result always ends
	 * with a newline even if the input did not. The reader uses the platform default charset. The
	 * stream is closed in the finally block, and a failure to close is reported rather than
	 * thrown.
	 */
	public static String convertStreamToString(final InputStream is)
			throws IOException {
		final BufferedReader reader = new BufferedReader(
				new InputStreamReader(is));
		final StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} finally {
			try {
				is.close();
			} catch (final IOException e) {
                ErrorReporter.GetInstance().report(e,TAG);
			}
		}
		return sb.toString();
	}

    /**
     * True from construction until the chain of rounds started here ends.
     */
    public boolean isBusy() {
        // Follows the chain recursively to its newest round. For example, if round A chains B,
        // A.isBusy() returns B.isBusy(), which stays true until B ends without chaining. Between
        // A's onPostExecute and the repoll runnable running, next is still null, but A's own flag
        // was never cleared in the chaining branch, so A still reports busy.
        return next != null ? next.isBusy() : isBusy;
    }
}
