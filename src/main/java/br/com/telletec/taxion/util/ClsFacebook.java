/*
 * Drives Facebook login, the profile lookup that follows it, avatar download and app invites,
 * reporting each outcome to the IneFacebook listeners added with addListener. facebookLogin
 * registers a login callback and then starts the login. On success a Graph "me" request fills the
 * shared objUser, and setDataFromFbGraphUserNew chooses between onComplete, onFailure and
 * onNotInternet. downloadAvatar fetches the profile picture off the main thread and hands the
 * bitmap to listeners. Listeners must be registered before these callbacks fire, or they miss the
 * event. The CallbackManager passed in must receive the Activity's results for the login callback
 * to run.
 */
package br.com.telletec.taxion.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.model.IneFacebook;
import br.com.telletec.taxion.model.IneUser;
import br.com.telletec.taxion.ui.AppSingleton;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

//*****************************************************************************
public class ClsFacebook
{
	//******************************************************************************
	private List<IneFacebook> facebookListeners = new ArrayList<IneFacebook>();
	/**
	 * Replaced with a new ClsUser on each facebookLogin call, then filled from the Graph response
	 * before being passed to listeners.
	 */
	private ClsUser objUser;

	//******************************************************************************
	public void facebookLogin(final Activity act, final CallbackManager callbackManager, final IneUser.TypeAction typeAction)
	{
		objUser = new ClsUser();

		// LoginManager is a singleton, so each facebookLogin call registers this callback again on
		// the given CallbackManager.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				// Uses the token from this login to ask the Graph API for the current user's own
				// profile.
				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback()
				{
					@Override
					public void onCompleted(JSONObject me, GraphResponse response)
					{
						setDataFromFbGraphUserNew(typeAction, me, response);
					}
				});

				// Request Graph API
				Bundle parameters = new Bundle();
				// Limits the response to these fields. Only id, email and name are read
				// afterwards.
				parameters.putString("fields", "id, first_name, last_name, email,gender, birthday, name");
				request.setParameters(parameters);
				request.executeAsync();
			}

			@Override
			public void onCancel()
			{
                onFailure(typeAction, "Login com Facebook cancelado!");
			}

			@Override
			public void onError(FacebookException exception)
			{
				// Logs out after an SDK error so the next attempt starts without a leftover
				// session.
				LoginManager.getInstance().logOut();
                onFailure(typeAction, "Erro ao fazer Login com Facebook!");

			}
		});

		// Email permission is requested because setDataFromFbGraphUserNew rejects profiles without
		// an email.
		LoginManager.getInstance().logInWithReadPermissions(act, Arrays.asList("public_profile", "email"));
	}

	//******************************************************************************
	public void profileChangeFacebook()
	{
		// A ProfileTracker starts tracking when it is constructed, and this one only logs the old
		// and new profile.
		ProfileTracker profileTracker = new ProfileTracker()
		{
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile)
			{
				Log.e("FACEBOOK", "profileChangeFacebook -> " + oldProfile + " - " + currentProfile);
			}
		};
	}

	//******************************************************************************
	public void loginFacebook()
	{
		AccessTokenTracker accessTokenTracker = new AccessTokenTracker()
		{
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
			{
				Log.e("FACEBOOK", "loginFacebook -> " + oldAccessToken + " - " + currentAccessToken);
			}
		};

		AccessToken accessToken = AccessToken.getCurrentAccessToken();
	}

	//******************************************************************************
	void setDataFromFbGraphUserNew(IneUser.TypeAction typeAction, JSONObject me, GraphResponse response)
	{
        // Decision order: a Graph error gives a generic failure. A profile with an email completes
        // the login. A profile without one fails with the email message. No profile at all fails
        // when online, or reports no internet otherwise.
        if (response.getError() == null)
        {
            // optString returns "" for a missing key, so an absent email and an empty one both
            // take the second branch.
            if ((me != null) && !me.optString("email").equals(""))
            {
                objUser.setFbID(me.optString("id"));
                objUser.setEmail(me.optString("email"));
                objUser.setName(me.optString("name"));

                onComplete(typeAction, objUser);
            }
            else if ((me != null) && me.optString("email").equals(""))
            {
                onFailure(typeAction, "Login com Facebook não autorizado, verifique se seu e-mail já foi autorizado no Facebook!");
            }
            else if (ClsUtil.isOnline())
            {
                onFailure(typeAction, "Login com Facebook não autorizado!");
            }
            else
            {
                onNotInternet(typeAction);
            }
        }
        else
        {
            onFailure(typeAction, "Erro ao fazer Login com Facebook!");
        }
	}

	//*****************************************************************************
	public synchronized void downloadAvatar(String facebookID)
	{
		// doInBackground runs on a worker thread; onPostExecute delivers the bitmap on the UI
		// thread, null if the picture could not be opened.
		AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>()
		{
			@Override
			public Bitmap doInBackground(String... urls)
			{
				Bitmap img = null;
				InputStream is;
				try
				{
					is = new URL(AppSingleton.getContext().getString(R.string.facebook_graph_url) + urls[0] + "/picture").openStream();
				}
				catch (Exception e)
				{
					return img;
				}

				img = ClsUtil.convertDrawableToBitmap(Drawable.createFromStream(is, "facebook-pictures"));
				try
				{
					is.close();
				}
				catch (Exception e)
				{
				}

				return img;
			}

			@Override
			protected void onPostExecute(Bitmap result)
			{
				onAvatar(result);
			}
		};

		// The single ID becomes urls[0] in doInBackground.
		task.execute(new String[] {facebookID});
	}

	//******************************************************************************
	private void onComplete(IneUser.TypeAction typeAction, ClsUser obj)
	{
		// Listeners are notified in the order they were added.
		for (IneFacebook listener : facebookListeners)
			listener.onComplete(typeAction, obj);
	}

	//******************************************************************************
	private void onFailure(IneUser.TypeAction typeAction, final String msg)
	{
		for (IneFacebook listener : facebookListeners)
			listener.onFailure(typeAction, msg);
	}

	//******************************************************************************
	private void onAvatar(Bitmap img)
	{
		for (IneFacebook listener : facebookListeners)
			listener.onAvatar(img);
	}

	//******************************************************************************
	private void onNotInternet(IneUser.TypeAction typeAction)
	{
		for (IneFacebook listener : facebookListeners)
			listener.onNotInternet(typeAction);
	}

	//******************************************************************************
	public void addListener(IneFacebook listener)
	{
		// No duplicate check: a listener added twice is notified twice per event.
		facebookListeners.add(listener);
	}

	//******************************************************************************
	public void facebookSendInvite(final Activity act)
	{
		String appLinkUrl = act.getString(R.string.facebook_url_download);
		String previewImageUrl = "https://www.mydomain.com/my_invite_image.jpg";

		// When the dialog cannot be shown, nothing happens and no listener is told.
		if (AppInviteDialog.canShow())
		{
			AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(appLinkUrl).setPreviewImageUrl(previewImageUrl).build();
			AppInviteDialog.show(act, content);
		}
	}
}
