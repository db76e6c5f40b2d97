/*
 * Wraps the user-account endpoints of a remote API. Each public request method serializes its JSON
 * argument, posts it to a path appended to a base URL read from resources, and turns the reply
 * into a ClsMessageHttpClient. That message goes to every registered IneUserHttp listener, along
 * with the caller's context arguments echoed back unchanged. Requests go through one of two shared
 * static loopj clients, picked per call by whether the calling thread has a Looper. An instance
 * must be constructed before any request, because the constructor is what sets the shared base
 * URL. Listeners should be added before a request is sent.
 */
package br.com.telletec.taxion.http;

import android.content.Context;
import android.os.Looper;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrUser.TypeConnectionLogin;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsMessageHttpClient;
import br.com.telletec.taxion.model.ClsMessageHttpClient.TypeMessage;
import br.com.telletec.taxion.model.ClsMessageHttpClient.TypeResponse;
import br.com.telletec.taxion.model.ClsParameterServer;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.model.IneUser.TypeAction;
import br.com.telletec.taxion.ui.App;

import com.facebook.CallbackManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Subclasses AsyncHttpClient, but every request is sent through one of the two static clients
 * returned by getWcf rather than through this instance. The message codes written here follow a
 * fixed pattern across the request methods. 80 marks an exception raised while reading a success
 * body or while running a listener. 97 marks a failure whose body came as plain text, and 99 marks
 * a failure whose body came as a JSON object.
 */
public class ClsUserAsyncHttpClient extends AsyncHttpClient {

	/**
	 * A SyncHttpClient performs the request and runs its handler callbacks on the calling thread,
	 * so listeners have already been notified when the post call returns.
	 */
	public static AsyncHttpClient syncHttpClient = new SyncHttpClient();   // synchronous request
    /**
     * An AsyncHttpClient runs the request on a background thread and posts the handler callbacks
     * back to the calling thread's Looper.
     */
    public static AsyncHttpClient asyncHttpClient = new AsyncHttpClient(); // asynchronous request
	/**
	 * Static and shared by every instance; it stays null until the first constructor runs, and
	 * each later construction overwrites it.
	 */
	private static String API_URL = null; 

	/**
	 * Used to read the base URL resource and passed to the entity post overloads of the library.
	 */
	private Context ctx;

    public ClsUserAsyncHttpClient(Context ctx) {
		this.ctx = ctx;
        // The most recently constructed instance decides the base URL for every instance, since
        // the field is static.
        API_URL = this.ctx.getString(R.string.api_url);
        // Sets a 22000 ms timeout on this instance's own client settings.
        super.setTimeout(22000);
	}

    /**
     * Plain concatenation with no separator added: a base ending in "/" plus "getToken" gives
     * base/getToken, so the base resource must carry any trailing slash.
     */
    private String getAbsoluteUrl(String relativeUrl) {
        return API_URL + relativeUrl;
    }

    /**
     * A null params object selects the overload without query parameters; otherwise params are
     * encoded into the query string.
     */
    public void get(String url, RequestParams params, AsyncHttpResponseHandler res) {

        if (null != params)
        	getWcf().get(getAbsoluteUrl(url), params, res);
        else
        	getWcf().get(getAbsoluteUrl(url), res);

    }

    /**
     * Sends params as a form-encoded body.
     */
    public void post(String url, RequestParams params, AsyncHttpResponseHandler res) {
        getWcf().post(getAbsoluteUrl(url), params, res);
    }

    /**
     * Sends the entity as the body with an application/json content type; the request methods
     * below that use StringEntity come through here.
     */
    public void post(String url, StringEntity params, AsyncHttpResponseHandler res) {
        getWcf().post(ctx, getAbsoluteUrl(url), params, "application/json", res);
    }

    /**
     * Byte-array bodies come through here; callers fill them with the UTF-8 bytes of a JSON
     * object.
     */
    public void post(String url, ByteArrayEntity params, AsyncHttpResponseHandler res) {
        getWcf().post(ctx, getAbsoluteUrl(url), params, "application/json", res);
    }

    /**
     * Looper.myLooper() is null on threads that never prepared a Looper, such as plain worker
     * threads. The async client needs a Looper to deliver callbacks, so those threads get the
     * synchronous client instead.
     */
    private static com.loopj.android.http.AsyncHttpClient getWcf() {
        return Looper.myLooper() == null
                ? syncHttpClient
                : asyncHttpClient;
    }

    /**
     * Packs the five outcome fields into one message object. The typeResponse argument separates
     * replies that reached onSuccess (SUCCESS) from transport or HTTP failures (FALILURE).
     */
    private ClsMessageHttpClient msgHttpClient(int code, Object oValue, TypeMessage typeMessage, TypeResponse typeResponse, String description){

    	ClsMessageHttpClient resp = new ClsMessageHttpClient();

    	resp.setCode          (code)          ;
    	resp.setValue         (oValue)        ;
    	resp.setTypeMessage   (typeMessage)   ;
    	resp.setTypeReponde   (typeResponse)  ;
    	resp.setDescription   (description)   ;

    	return resp;
    }

	/**
	 * Asks the server for a token and reports through onAuthenticationHttp. The session
	 * authorization status is set to AUTHORIZING before posting, and the shown code does not reset
	 * it, so listeners receive the result with the status still AUTHORIZING.
	 */
	public void getToken(

			final int           numberCalls     ,
			final TypeAction    typeAction      ,
			final ClsUser       user            ,
			final CallbackManager callbackManager){

		// Stays null, so the request is posted with no body.
		StringEntity entity = null;

		//set Authorization in process with Token
		App.getAppStatus().setStatusAuthorizationSession(ClsAppStatus.typeStatusAuthorization.AUTHORIZING);

		post("getToken", entity, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
				super.onSuccess(statusCode, headers, res);

				try {

					// Android's JSONObject.getString renders a JSON null as the text "null", so
					// this test rejects a null "V" as well as the text "-1". Example: {"V":"abc"}
					// gives code 0 with value "abc", while {"V":-1,"D":"x"} gives code -1 with
					// description "x".
					if(!res.getString("V").equals("null") && !res.getString("V").equals("-1"))
						onAuthenticationHttp(numberCalls, typeAction, user, callbackManager, msgHttpClient(0, res.getString("V"), TypeMessage.OK, TypeResponse.SUCCESS, "OK"));
					else
						onAuthenticationHttp(numberCalls, typeAction, user, callbackManager, msgHttpClient(-1, null, TypeMessage.ERROR, TypeResponse.SUCCESS, res.getString("D")));

				} catch (Exception e) {
					// Also reached when "V" or "D" is missing, or when a listener throws inside
					// the try; in that last case the listeners are called a second time with code
					// 80.
					onAuthenticationHttp(numberCalls, typeAction, user, callbackManager, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);

				onAuthenticationHttp(numberCalls, typeAction, user, callbackManager, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, throwable.getMessage()));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

				onAuthenticationHttp(numberCalls, typeAction, user, callbackManager, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, throwable.getMessage()));
			}
		});
	}

	/**
	 * Logs in with the given JSON credentials and reports through onLoginWithNameHttp, marking the
	 * login authorization status as AUTHORIZING first.
	 */
	public void loginWithName(

			final JSONObject           jsonParams	,
			final int			       numberCalls	,
			final TypeAction	   	   typeAction	,
			final TypeConnectionLogin  typeConnection,
			final ClsUser			   user			
			){

		ByteArrayEntity entity = null;
		try {
			// If the conversion throws, the exception is swallowed and the entity stays null, so
			// the request still goes out with no body.
			entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
		} catch (Exception e) { }

		App.getAppStatus().setStatusAuthorizationLogin(ClsAppStatus.typeStatusAuthorization.AUTHORIZING);
		
		post("loginWithName", entity, new JsonHttpResponseHandler(){
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
				super.onSuccess(statusCode, headers, res);

				try {

					int code = res.getInt("C");
					String description = res.getString("D");

					// Code 1 is the only case that reads profile and parameter fields, and the
					// only case that passes a newly built user object to listeners instead of the
					// caller's user.
					if(code == 1){

						final ClsUser obj = new ClsUser();

						obj.setName(res.getString("Name"));
						obj.setEmail(res.getString("Email"));
						// The password and the FbID are taken from the caller's user, not from the
						// response.
						obj.setPassword(user.getPassword());
						obj.setCellphone(res.getString("Cellphone"));
						obj.setFbID(user.getFbID());

						final ClsParameterServer par = new ClsParameterServer();

						// Every field read from "CP" is required. A missing key or a wrong type
						// throws, skips the success dispatch and produces code 80 instead.
						final JSONObject cp = res.getJSONObject("CP");

						par.setApiKey(cp.getString("apiKey"));
						par.setObrigaAtualizacao(cp.getInt("obrigaAtualizacao"));
						par.setParametros(cp.getString("parametros"));
						par.setTempoViatura(cp.getInt("tempoViatura"));
						par.setValorKm(cp.getDouble("valorKm"));
						par.setFormulaKm(cp.getDouble("formulaKM"));
						par.setBandeirada(cp.getDouble("bandeirada"));
						par.setValorMin(cp.getDouble("valorMin"));
						par.setVersaoAndroid(cp.getString("versaoAndroid"));
						// Parsed from the string form of "P", so a numeric or numeric-string value
						// both work; a non-numeric value throws NumberFormatException and ends as
						// code 80.
						par.setPendency(Integer.parseInt(res.getString("P")));
						par.setPayPal(res.getInt("PP"));
                        par.setFileServer(res.getString("B"));

						// The message value is the ClsParameterServer built above, not the user;
						// the user travels in its own argument.
						onLoginWithNameHttp(numberCalls, typeAction, typeConnection, obj, msgHttpClient(code, par, TypeMessage.OK, TypeResponse.SUCCESS, "OK"));

					} else {

						if(code == 10){

							// For code 10 the value is the server's "E" string and the message
							// type is OK, not ERROR.
							onLoginWithNameHttp(numberCalls, typeAction, typeConnection, user, msgHttpClient(code, res.getString("E"), TypeMessage.OK, TypeResponse.SUCCESS, "OK"));

						} else {

							// The value is Integer 1 only when the server code is 0 and the
							// caller's user has a FbID; otherwise it is null. Example: code 0 with
							// FbID set gives an ERROR message with value 1 and the server's "D"
							// text.
							onLoginWithNameHttp(numberCalls, typeAction, typeConnection, user, msgHttpClient(code, (code == 0 && user.getFbID() != null) ? Integer.valueOf(1) : null, TypeMessage.ERROR, TypeResponse.SUCCESS, description));
						}
					}

				} catch (Exception e) {

					onLoginWithNameHttp(numberCalls, typeAction, typeConnection, user, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);

				onLoginWithNameHttp(numberCalls, typeAction, typeConnection, user, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, throwable.getMessage()));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

				onLoginWithNameHttp(numberCalls, typeAction, typeConnection, user, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, throwable.getMessage()));
			}
		});
	}

	/**
	 * Passes the server's "C" and "D" through unchanged in an OK-typed message whatever the code
	 * value, and echoes oValue back to listeners.
	 */
	public void accountValidatePost(

			final int  	  numberCalls	,
			final TypeAction typeAction		,
			final Object 			  oValue	,
			final JSONObject jsonParams    
			){

		StringEntity entity = null;
		try {
			// Unlike the byte-array methods, this uses StringEntity with the library's default
			// charset instead of explicit UTF-8 bytes. An UnsupportedEncodingException is
			// swallowed and leaves the entity null.
			entity = new StringEntity(jsonParams.toString());
		} catch (UnsupportedEncodingException e) { }

		post("accountValidatePost", entity, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
				super.onSuccess(statusCode, headers, res);

				try {

					int code = res.getInt("C");
					String description = res.getString("D");

					onOtherHttp(numberCalls, typeAction, oValue, msgHttpClient(code, null, TypeMessage.OK, TypeResponse.SUCCESS, description));

				} catch (Exception e) {
					onOtherHttp(numberCalls, typeAction, oValue, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);

				onOtherHttp(numberCalls, typeAction, oValue, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, throwable.getMessage()));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

				onOtherHttp(numberCalls, typeAction, oValue, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, throwable.getMessage()));
			}
		});
	}

	/**
	 * Same request and response handling as accountValidatePost, sent to a different endpoint.
	 */
	public void setValidateUserUpdate(

			final int  		   numberCalls		,
			final TypeAction   typeAction		,
			final Object       oValue			,
			final JSONObject   jsonParams		
			){

		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonParams.toString());
		} catch (UnsupportedEncodingException e) { }

		post("setValidateUserUpdate", entity, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
				super.onSuccess(statusCode, headers, res);

				try {

					int code = res.getInt("C");
					String description = res.getString("D");

					onOtherHttp(numberCalls, typeAction, oValue, msgHttpClient(code, null, TypeMessage.OK, TypeResponse.SUCCESS, description));

				} catch (Exception e) {
					onOtherHttp(numberCalls, typeAction, oValue, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);

				onOtherHttp(numberCalls, typeAction, oValue, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, throwable.getMessage()));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

				onOtherHttp(numberCalls, typeAction, oValue, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, throwable.getMessage()));
			}
		});
	}

	/**
	 * When callback is false, the logout is sent with a bare handler and no listener is ever
	 * notified. When it is true, listeners receive onLogoutSessionPostHttp.
	 */
	public void logoutSessionPost(

			final JSONObject  jsonParams	,
			boolean callback				,
			final int 			numberCalls	,
			final TypeAction 		typeAction
			){

		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonParams.toString());
		} catch (UnsupportedEncodingException e) { }

		if(!callback)
			post("logoutSessionPost", entity, new JsonHttpResponseHandler());
		else
			post("logoutSessionPost", entity, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
					super.onSuccess(statusCode, headers, res);

					try {

						// Any JSON object reply counts as success with code 0; the body's contents
						// are not inspected.
						onLogoutSessionPostHttp(numberCalls, typeAction, msgHttpClient(0, null, TypeMessage.OK, TypeResponse.SUCCESS, "OK"));

					} catch (Exception e) {
						// Can only be reached by an exception thrown from a listener during the
						// success dispatch, which then triggers a second dispatch with code 80.
						onLogoutSessionPostHttp(numberCalls, typeAction, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);

					onLogoutSessionPostHttp(numberCalls, typeAction, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, throwable.getMessage()));
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);

					onLogoutSessionPostHttp(numberCalls, typeAction, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, throwable.getMessage()));
				}
			});
	}

	/**
	 * Registers a new user at the "newUserPost2" endpoint and echoes the caller's user as oValue.
	 * The server's code and description are passed through in an OK-typed message.
	 */
	public void newUserPost(

			final int 		   numberCalls	,
			final TypeAction   typeAction	,
			final ClsUser 		user		,
			final JSONObject   jsonParams	
			){

		ByteArrayEntity entity = null;
		try {
			entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
		} catch (Exception e) { }

		post("newUserPost2", entity, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
				super.onSuccess(statusCode, headers, res);

				try {

					int code = res.getInt("C");
					String description = res.getString("D");

					onOtherHttp(numberCalls, typeAction, user, msgHttpClient(code, null, TypeMessage.OK, TypeResponse.SUCCESS, description));

				} catch (Exception e) {
					onOtherHttp(numberCalls, typeAction, user, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);

				onOtherHttp(numberCalls, typeAction, user, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, throwable.getMessage()));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

				onOtherHttp(numberCalls, typeAction, user, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, throwable.getMessage()));
			}
		});
	}

	/**
	 * Unlike the similar methods, the reply must also contain "V"; if it is missing, the whole
	 * reply is reported as code 80, even when "C" and "D" are present.
	 */
	public void setUserUpdate(

			final int  		  numberCalls	,
			final TypeAction  typeAction	,
			final ClsUser 	   user			,
			final JSONObject  jsonParams    
			){

		ByteArrayEntity entity = null;
		try {
			entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
		} catch (Exception e) { }

		post("setUserUpdate", entity, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
				super.onSuccess(statusCode, headers, res);

				try {

					int code = res.getInt("C");
					String description = res.getString("D");

					// Carries the server's "V" string as the message value.
					onOtherHttp(numberCalls, typeAction, user, msgHttpClient(code, res.getString("V"), TypeMessage.OK, TypeResponse.SUCCESS, description));

				} catch (Exception e) {
					onOtherHttp(numberCalls, typeAction, user, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);

				onOtherHttp(numberCalls, typeAction, user, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, throwable.getMessage()));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

				onOtherHttp(numberCalls, typeAction, user, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, throwable.getMessage()));
			}
		});
	}

	/**
	 * Requests a new access code; the email is used only as the value echoed to listeners, while
	 * the body comes entirely from jsonParams.
	 */
	public void getNewAccessCode(

			final int 			numberCalls	,
			final TypeAction 	typeAction	,
			final String 		email		,
			final JSONObject    jsonParams  
			){

		ByteArrayEntity entity = null;
		try {
			entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
		} catch (Exception e) { }

		post("getNewAccessCode", entity, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
				super.onSuccess(statusCode, headers, res);

				try {

					int code = res.getInt("C");
					String description = res.getString("D");

					onOtherHttp(numberCalls, typeAction, email, msgHttpClient(code, null, TypeMessage.OK, TypeResponse.SUCCESS, description));

				} catch (Exception e) {
					onOtherHttp(numberCalls, typeAction, email, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);

				onOtherHttp(numberCalls, typeAction, email, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, throwable.getMessage()));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

				onOtherHttp(numberCalls, typeAction, email, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, throwable.getMessage()));
			}
		});
	}

	/**
	 * Requests password recovery for the given email; the reply shape is the same as in
	 * getNewAccessCode.
	 */
	public void recoveryUserPasswordPost(

			final int 			numberCalls	,
			final TypeAction 	typeAction	,
			final String 		email		,
			final JSONObject    jsonParams  
			){

		ByteArrayEntity entity = null;
		try {
			entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
		} catch (Exception e) { }

		post("recoveryUserPasswordPost", entity, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
				super.onSuccess(statusCode, headers, res);

				try {

					int code = res.getInt("C");
					String description = res.getString("D");

					// Code 1 replaces the server's description with "OK"; every other code keeps
					// "D". Both branches stay OK-typed, so listeners must check the code.
					if(code == 1) 
						onOtherHttp(numberCalls, typeAction, email, msgHttpClient(1, null, TypeMessage.OK, TypeResponse.SUCCESS, "OK"));
					else
						onOtherHttp(numberCalls, typeAction, email, msgHttpClient(code, null, TypeMessage.OK, TypeResponse.SUCCESS, description));

				} catch (Exception e) {
					onOtherHttp(numberCalls, typeAction, email, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);

				onOtherHttp(numberCalls, typeAction, email, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, throwable.getMessage()));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

				onOtherHttp(numberCalls, typeAction, email, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, throwable.getMessage()));
			}
		});
	}

	/**
	 * Uses a raw byte handler because the server answers with a bare boolean instead of a JSON
	 * object. Listeners receive a null oValue, and on success the token is returned as the message
	 * value.
	 */
	public void setUpdateDeviceToken(

			final int 			numberCalls	,
			final TypeAction 	typeAction	,
			final String 		token		,
			final JSONObject    jsonParams  
			){

		ByteArrayEntity entity = null;
		try {
			entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
		} catch (Exception e) { }

		post("setUpdateDeviceToken", entity, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				try{

					// Double quotes are stripped first, so both true and "true" match. new String
					// decodes with the platform default charset, and a null body throws, which is
					// caught and reported as code 80.
					if(new String(responseBody).replace("\"", "").equals("true")) 
						onOtherHttp(numberCalls, typeAction, null, msgHttpClient(1, token, TypeMessage.OK, TypeResponse.SUCCESS, "OK"));
					else
						onOtherHttp(numberCalls, typeAction, null, msgHttpClient(0, null, TypeMessage.ERROR, TypeResponse.SUCCESS, "Falha"));

				} catch (Exception e) {
					onOtherHttp(numberCalls, typeAction, null, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

				onOtherHttp(numberCalls, typeAction, null, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, error.getMessage()));
			}
		});
	}

    /**
     * Fetches startup parameters and hands back the reply text; there is no typeAction, and only
     * numberCalls is echoed to listeners.
     */
    public void getStartupParameters(

            final int numberCalls,
            final JSONObject jsonParams
            ){

        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception e) { }

        post("GetStartupParameters", entity, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                // Every double quote is removed, not only the enclosing pair: a JSON string reply
                // of "a\"b" becomes a\b. The code is always 1 and the description is empty. There
                // is no try here, so an exception thrown by a listener reaches the library's
                // handler.
                getStartupParametersHttp(numberCalls, msgHttpClient(1, responseString.replace("\"", ""), TypeMessage.OK, TypeResponse.SUCCESS, ""));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                // Any failure reported by the text handler becomes code 99.
                getStartupParametersHttp(numberCalls, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, throwable.getMessage()));
            }
        });
    }

	/**
	 * The private dispatchers call listeners in registration order on the thread that runs the
	 * handler callback, which is the caller's thread for the synchronous client.
	 */
	private void onAuthenticationHttp(int            numberCalls    ,
            						  TypeAction     typeAction      ,
			                          ClsUser        user            ,
			                          CallbackManager callbackManager,
			                          ClsMessageHttpClient    message 		){

		for (IneUserHttp listener : userHttpListeners) {
			listener.onAuthenticationHttp(numberCalls, typeAction, user, callbackManager, message);
		}
	}

	/**
	 * The whichCalledAPI value is the numberCalls given to the request method, passed through
	 * unchanged so listeners can match a reply to its call.
	 */
	private void onLoginWithNameHttp(int 			whichCalledAPI	,
			                         TypeAction 	typeAction		,
			                         TypeConnectionLogin typeConnection	,
			                         ClsUser     	user			,
			                         ClsMessageHttpClient message 			){

		for (IneUserHttp listener : userHttpListeners) {
			listener.onLoginWithNameHttp(whichCalledAPI, typeAction, typeConnection, user, message);
		}
	}

	private void onLogoutSessionPostHttp(int 			whichCalledAPI	,
			                             TypeAction 	typeAction	 	,
			                             ClsMessageHttpClient    message 		){

		for (IneUserHttp listener : userHttpListeners) {
			listener.onLogoutSessionPostHttp(whichCalledAPI, typeAction, message);
		}
	}

	private void onOtherHttp(int 			whichCalledAPI	,
			                 TypeAction 	typeAction		,
			                 Object	  		oValue			,
			                 ClsMessageHttpClient   message 		){

		for (IneUserHttp listener : userHttpListeners) {
			listener.onOtherHttp(whichCalledAPI, typeAction, oValue, message);
		}
	}

    private void getStartupParametersHttp(int numberCalls, ClsMessageHttpClient message){

        for (IneUserHttp listener : userHttpListeners) {
            listener.getStartupParametersHttp(numberCalls, message);
        }
    }

    /**
     * Duplicates are not checked, so adding the same listener twice means it is notified twice per
     * reply.
     */
    public void addListener(IneUserHttp listener){
		userHttpListeners.add(listener);
	}

	/**
	 * Instance initializers run before the constructor body, so the list exists even though it is
	 * declared after the methods that use it.
	 */
	private List<IneUserHttp> userHttpListeners = new ArrayList<IneUserHttp>();

	/**
	 * Callbacks a caller implements to receive results. Every method receives the request's echoed
	 * context arguments plus the outcome message, and whichCalledAPI carries the caller's
	 * numberCalls.
	 */
	public interface IneUserHttp {

		public void onAuthenticationHttp          (int 			  whichCalledAPI	, 
				                                   TypeAction 	  typeAction		, 
				                                   ClsUser 	  	  user 		       , 
				                                   CallbackManager callbackManager, 
				                                   ClsMessageHttpClient  message 		); 

		public void onLoginWithNameHttp           (int 			   whichCalledAPI	, 
				                                   TypeAction 	   typeAction		,
				                                   TypeConnectionLogin typeConnection	,
				                                   ClsUser     	   user			    ,
				                                   ClsMessageHttpClient  message 			); 

		public void onLogoutSessionPostHttp       (int 			whichCalledAPI		,  
				                                   TypeAction 	typeAction	 		,
				                                   ClsMessageHttpClient message			); 

		public void onOtherHttp                   (int 			whichCalledAPI	    ,  
				                                   TypeAction 	typeAction		    , 
				                                   Object	  	oValue			    ,
				                                   ClsMessageHttpClient message			);

        /**
         * Receives only the numberCalls value and the message, whose value is the unquoted reply
         * text.
         */
        public void getStartupParametersHttp      (int numberCalls, ClsMessageHttpClient message);
	}
}
