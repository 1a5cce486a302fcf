/*
 * Runs one REST call off the UI thread and passes the parsed reply to the calling activity. The
 * constructor turns the body pairs into a JSON string up front. onPreExecute can show a loading
 * dialog. doInBackground picks the HTTP verb from Common.getServiceMethod(service), sends the
 * request to Common.getServiceUrl()+service, and returns the body text while recording statusCode.
 * onPostExecute parses that text with Gson into clazz, dismisses the dialog and calls
 * activity.activityCallback. statusCode is written on the worker thread and read in onPostExecute,
 * which AsyncTask runs only after doInBackground returns.
 */
package de.quabefen.taxee.utils.task;

import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import de.quabefen.taxee.activity.BaseActivity;
import de.quabefen.taxee.backend.result.driver.GetProfile;
import de.quabefen.taxee.backend.result.driver.subclasses.Vehicle;
import de.quabefen.taxee.utils.Common;
import de.quabefen.taxeedriver.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncBaseServiceTask extends AsyncTask {

	/**
	 * HTTP status of the response; 0 means no response arrived or the call threw, and
	 * onPostExecute relies on that to skip the empty-object fallback.
	 */
	private int statusCode;
	BaseActivity activity;
	int callbackIdentifier;
	Dialog progressDialog;
	String title;
	String message;
	/**
	 * Each pair is set as a request header on every verb after the fixed headers, so a pair named
	 * Content-Type or Accept replaces them.
	 */
	List<NameValuePair> paramsHeader;
	/**
	 * Kept raw for GET and DELETE, which send the pairs in the query string; POST and PUT use the
	 * JSON form in paramsBody instead.
	 */
	List<NameValuePair> paramsBodyList;
	String paramsBody;
	String service;
	/**
	 * Target type for Gson and for the fallback instance, which needs a public no-argument
	 * constructor.
	 */
	Class clazz;
	boolean useProgressDialog;
	
	/**
	 * Body pairs become a flat JSON object of string values; a repeated name keeps the last value,
	 * e.g. [("a","1"),("a","2")] gives {"a":"2"}, and a null list gives {}.
	 */
	public AsyncBaseServiceTask(BaseActivity activity, int callbackIdentifier, String title, String message, String service, List<NameValuePair> paramsHeader, List<NameValuePair> paramsBody, Class clazz, boolean useProgressDialog){
		this.activity = activity;
		this.callbackIdentifier = callbackIdentifier;
		this.title = title;
		this.message = message;
		this.service = service;
		this.paramsHeader = paramsHeader;
		this.paramsBodyList = paramsBody;
		
		JSONObject jsonObj = new JSONObject();
		if(paramsBody!=null){
			try {
				for (NameValuePair nvp : paramsBody) {
					jsonObj.put(nvp.getName(), nvp.getValue());
				}
			} catch (JSONException e) {
				// JSONObject.put throws on a null name; the pairs after it are then dropped and
				// the body keeps only those put so far.
				e.printStackTrace();
			}			
		}
		
		this.paramsBody = jsonObj.toString();
		this.clazz = clazz;
		this.useProgressDialog = useProgressDialog;
	}
	
	 
    /**
     * An empty string, or a reply that is no JSON, yields null rather than an instance, which
     * onPostExecute handles.
     */
    public static <T> T parseResult(Class<T> clazz, String json) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }

	@Override 
	protected void onPreExecute() {		
		super.onPreExecute();
		
		// The same flag guards both dismiss calls, so the dialog exists exactly when they touch
		// it.
		if(useProgressDialog){
			progressDialog = new Dialog(activity);
			if(title!=null && !title.isEmpty()){
				progressDialog.setTitle(title);
			}else{
				// Android requires requestWindowFeature before setContentView, so this choice has
				// to come before the layout is set.
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			progressDialog.setContentView(R.layout.dialog_loading);
			progressDialog.show();
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {

		// Stays "" when no method matched or the call threw, so onPostExecute always receives a
		// non-null String. statusCode then stays 0.
		String res = "";
        Log.e("TaxeeDriver", "starting service call - "+service);

		// A fresh client per call; the finally block shuts its connection manager down whether or
		// not the request succeeded.
		HttpClient httpclient = getNewHttpClient();
		try{

			HttpResponse response = null;

			// A method other than these four leaves response null, so res stays "" and statusCode
			// 0.
			if(Common.getServiceMethod(service).equalsIgnoreCase("POST")){

				HttpPost httpPost = new HttpPost(Common.getServiceUrl()+service);
				httpPost.setHeader(HTTP.CONTENT_TYPE, "application/json");
				httpPost.setHeader("Accept", "application/json");
				StringEntity se = new StringEntity(paramsBody, HTTP.UTF_8);      
				se.setContentType("application/json");      
				httpPost.setEntity(se);
				
				if(paramsHeader!=null)
					for (NameValuePair nvp : paramsHeader) {
						httpPost.setHeader(nvp.getName(), nvp.getValue());
					}
				
				response = httpclient.execute(httpPost);			

			}else if(Common.getServiceMethod(service).equalsIgnoreCase("GET")){
				
				// Pairs are URL-encoded into the query, e.g. [("id","7"),("q","a b")] gives
				// id=7&q=a+b; with no pairs the URL ends in a bare "?".
				String paramStr = paramsBodyList!=null ? URLEncodedUtils.format(paramsBodyList, HTTP.UTF_8):"";
				
				HttpGet httpGet = new HttpGet(Common.getServiceUrl()+service+"?"+paramStr); 
				if(paramsHeader!=null)
					for (NameValuePair nvp : paramsHeader) {
						httpGet.setHeader(nvp.getName(), nvp.getValue());
					}
				
				response = httpclient.execute(httpGet);	
				
			}else if(Common.getServiceMethod(service).equalsIgnoreCase("PUT")){

				HttpPut httpPut = new HttpPut(Common.getServiceUrl()+service);
				httpPut.setHeader(HTTP.CONTENT_TYPE, "application/json");
				httpPut.setHeader("Accept", "application/json");
				StringEntity se = new StringEntity(paramsBody, HTTP.UTF_8);      
				se.setContentType("application/json");
				httpPut.setEntity(se);
				
				if(paramsHeader!=null)
					for (NameValuePair nvp : paramsHeader) {
						httpPut.setHeader(nvp.getName(), nvp.getValue());
					}
				
				response = httpclient.execute(httpPut);			

			}
			else if(Common.getServiceMethod(service).equalsIgnoreCase("DELETE")){

				String paramStr = paramsBodyList!=null ? URLEncodedUtils.format(paramsBodyList, HTTP.UTF_8):"";

				HttpDelete httpDelete = new HttpDelete(Common.getServiceUrl()+service+"?"+paramStr);

				if(paramsHeader!=null)
					for (NameValuePair nvp : paramsHeader) {
						httpDelete.setHeader(nvp.getName(), nvp.getValue());
					}
				
				response = httpclient.execute(httpDelete);			

			}

			
								
			if(response!=null){
				InputStream inputStream = response.getEntity().getContent();
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				StringBuilder stringBuilder = new StringBuilder();
	
				String bufferedStrChunk = null;
	
				// readLine drops line terminators, so a multi-line reply is joined without
				// newlines, which JSON parsing tolerates.
				while((bufferedStrChunk = bufferedReader.readLine()) != null){
					stringBuilder.append(bufferedStrChunk);
				}
	
				res = stringBuilder.toString();
				// Any status is kept, so the body of a 4xx or 5xx reply is still returned and
				// parsed.
				statusCode = response.getStatusLine().getStatusCode();
			}
		}catch (Exception e) {
			// Any failure, network or reading, ends here with res still "" and statusCode
			// unchanged.
			Log.e("TaxeeDriver", "service call failed - "+service, e);
		}finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		return res;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// AsyncTask calls onCancelled instead of onPostExecute, so a cancelled task never reaches
		// activityCallback.
		if(useProgressDialog)progressDialog.dismiss();
	}

	@Override
	protected void onPostExecute(Object o) {
		super.onPostExecute(o);
        Log.e("TaxeeDriver", "Result from service ("+service+"):");
        // The cast holds because doInBackground returns a String on every path.
        Log.e("TaxeeDriver", "status "+statusCode+", "+((String)o).length()+" characters");
        
        Object resObj = parseResult(clazz, (String)o);
        
        if(clazz.equals(GetProfile.class) && resObj!=null){
	        	GetProfile p = ((GetProfile)resObj);
	        	for (Vehicle vehicle : p.getVehicles()) {
	        	}
        }
        
		if(useProgressDialog)progressDialog.dismiss();

		// fall back to an empty result object when the server answered below 400 and nothing
		// could be parsed; a failed call (statusCode 0) or an error status passes on null
		if(statusCode>0 && statusCode<400 && resObj==null){
			
			try {
				// Only a public no-argument constructor is found; if it is missing or throws,
				// resObj stays null. Example: status 204 with an empty body parses to null, so an
				// empty instance is passed on.
				Constructor ctor = clazz.getConstructor();
				resObj = ctor.newInstance( );
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

        Log.e("TaxeeDriver", "resObj created: "+resObj);

        // The identifier lets one activity tell apart the replies of several tasks; resObj may be
        // null.
        activity.activityCallback(resObj, callbackIdentifier);

	}
	
	/**
	 * Builds an HTTP/1.1 client with UTF-8 content charset and a thread-safe connection manager
	 * for http on 80 and https on 443; if setup throws, a default client is returned instead.
	 */
	private HttpClient getNewHttpClient() {
	    try {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));

	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	        return new DefaultHttpClient(ccm, params);
	    } catch (Exception e) {
	        return new DefaultHttpClient();
	    }
	}

	/**
	 * Does nothing for null or for objects other than GetProfile.
	 */
	private void storeVehicleInformation(Object resObj){
		// stores model and licence plate of the profile's current vehicle
		
		if(resObj!=null){
			if (resObj instanceof GetProfile) {
				GetProfile profile = (GetProfile) resObj;
				Vehicle v = profile.getCurrentVehicle();
				Common.storeVehicleInformation(v.getVehicle_model(), v.getLicense_plate());
			}
		}
		
	}
	
}
