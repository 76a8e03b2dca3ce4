/*
 * Bridges native game code to the Facebook SDK for session login, profile, friend list, photo
 * sharing and app events, and reports each result through the native nativeCallback under the
 * caller's callback index. The constructor stores the one shared instance that every static entry
 * point uses. onCreate must run before those entry points, because it builds the session callback,
 * the UiLifecycleHelper and the Handler. login, getFriendList and getMyProfile post messages to
 * that Handler, so their work runs on the thread that called onCreate, while logout and
 * publish_photo run on the caller's thread. A photo post waits in pendingAction while login or
 * publish permission is obtained, and the session callback then resumes it.
 */
package com.fenvaria.gamebaidoithuong;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookInterface {

	/**
	 * Work held back until the session has the needed permission; of these values,
	 * handlePendingAction acts only on POST_PHOTO.
	 */
	private enum PendingAction {
		NONE, POST_PHOTO, GET_FRIENDS, POST_STATUS_UPDATE
	}

	private UiLifecycleHelper uiHelper;
	private Session.StatusCallback callback;
	/**
	 * Set by the latest constructor call; every static method dispatches through it.
	 */
	private static FacebookInterface instance;

	private Handler handler;

	private boolean canPresentShareDialogWithPhotos;

	private Activity activity;
	private PendingAction pendingAction = PendingAction.NONE;

	private static final String PERMISSION = "publish_actions";
	/**
	 * Callback index of the last login or photo publish. While it is -1, the session callback
	 * reports nothing.
	 */
	private int cbIndex = -1;
	/**
	 * File path of the photo to post, decoded in postPhoto.
	 */
	private String data;

	public AppEventsLogger logger;
	
	public FacebookInterface(Activity activity) {
		instance = this;
		this.activity = activity;
		this.logger = AppEventsLogger.newLogger(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
		callback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {

				onSessionStateChange(session, state, exception);
				Log.i("callback ", " " + cbIndex + " " + getStatus() + " state: "
						+ state + " exception: " + exception);
				if (cbIndex != -1) {
					// neu ko phai la do thao tac moi can xu ly thi no se callback ket qua ve day luon
					if (pendingAction == PendingAction.NONE){
						// Reports to the stored index a result such as {"status":"CLOSED"}; the
						// access token is added only in the OPENED state.
						JSONObject obj= new JSONObject();
		            	try {
		            		obj.put("status", FacebookInterface.getStatus());
		            		//neu open session thi tra ve token truy cap
		            		if (FacebookInterface.getStatus().equals("OPENED"))
		            			obj.put("token", session.getAccessToken());
		            		nativeCallback(cbIndex, obj.toString());
		    			} catch (JSONException e) {
		    				e.printStackTrace();
		    			}
					}else{
						//su li post photo
						handlePendingAction();
					}
				}
			}
		};

		uiHelper = new UiLifecycleHelper(activity, callback);
		uiHelper.onCreate(savedInstanceState);
		canPresentShareDialogWithPhotos = FacebookDialog
				.canPresentShareDialog(activity,
						FacebookDialog.ShareDialogFeature.PHOTOS);

		// A Handler made with the no-argument constructor binds to the looper of the thread
		// running onCreate, so message codes 1, 2 and 3 run the friend list, login and profile
		// requests on that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					instance._getFriendList(msg.arg1);
					break;
				case 2:
					instance._login(msg.arg1);
					break;
				case 3:
					instance._getMyProfile(msg.arg1);
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Re-runs onSessionStateChange for a session that is already opened or closed; in the
	 * OPENED_TOKEN_UPDATED state this resumes a waiting photo post.
	 */
	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}
		uiHelper.onResume();
	}

	public void onPause() {
		uiHelper.onPause();
	}

	/**
	 * The result goes to the helper, which handles tracked share dialog calls, and to the active
	 * session, which completes login or permission requests.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		uiHelper.onActivityResult(requestCode, resultCode, data);

		Session.getActiveSession().onActivityResult(activity, requestCode,
				resultCode, data);
	}

	public void onSaveInstanceState(Bundle outState) {
		uiHelper.onSaveInstanceState(outState);
	}

	public void onDestory() {
		uiHelper.onDestroy();
	}

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		Log.i("onSessionStateChange ", "" + getStatus() + " state: " + state
				+ " exception: " + exception);
		// If a login or permission request is cancelled or refused while an action waits, a dialog
		// is shown and the action is dropped; a token update resumes the action instead.
		if (pendingAction != PendingAction.NONE
				&& (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
			new AlertDialog.Builder(activity).setTitle(R.string.cancelled)
					.setMessage(R.string.permission_not_granted)
					.setPositiveButton(R.string.ok, null).show();
			pendingAction = PendingAction.NONE;
		} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
			handlePendingAction();
		}
	}

	private FacebookDialog.PhotoShareDialogBuilder createShareDialogBuilderForPhoto(
			Bitmap... photos) {
		return new FacebookDialog.PhotoShareDialogBuilder(activity)
				.addPhotos(Arrays.asList(photos));
	}

	/**
	 * Typed view used to read the id of a newly created post from the publish response.
	 */
	private interface GraphObjectWithId extends GraphObject {
		String getId();
	}

	/**
	 * Shows a success dialog with the post text and new id when error is null, otherwise a dialog
	 * with the SDK's error message.
	 */
	private void showPublishResult(String message, GraphObject result,
			FacebookRequestError error) {
		String title = null;
		String alertMessage = null;
		if (error == null) {
			title = activity.getString(R.string.success);
			String id = result.cast(GraphObjectWithId.class).getId();
			alertMessage = activity.getString(R.string.successfully_posted_post,
					message, id);
		} else {
			title = activity.getString(R.string.error);
			alertMessage = error.getErrorMessage();
		}

		new AlertDialog.Builder(activity).setTitle(title)
				.setMessage(alertMessage).setPositiveButton(R.string.ok, null)
				.show();
	}

	/**
	 * Posts the photo at data through the share dialog when it can show photos, else by direct
	 * upload when publish permission is held, else leaves POST_PHOTO pending for the next session
	 * callback.
	 */
	private void postPhoto() {
		Bitmap image = BitmapFactory.decodeFile(data);

		if (canPresentShareDialogWithPhotos) {
			FacebookDialog shareDialog = createShareDialogBuilderForPhoto(image)
					.build();
			uiHelper.trackPendingDialogCall(shareDialog.present());
			pendingAction = PendingAction.NONE;
		} else if (hasPublishPermission()) {
			Request request = Request.newUploadPhotoRequest(
					Session.getActiveSession(), image, new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							showPublishResult(
									activity.getString(R.string.photo_post),
									response.getGraphObject(),
									response.getError());
							pendingAction = PendingAction.NONE;
							// On success getError() is null, so the native side receives the text
							// "null"; on failure it receives the error's string form.
							nativeCallback(cbIndex, String.valueOf(response
									.getError()));
						}
					});
			request.executeAsync();
		} else {
			pendingAction = PendingAction.POST_PHOTO;
		}
	}

	/**
	 * Clears pendingAction before dispatching, so postPhoto can set POST_PHOTO again when
	 * permission is still missing.
	 */
	private void handlePendingAction() {
		PendingAction previouslyPendingAction = pendingAction;
		pendingAction = PendingAction.NONE;

		switch (previouslyPendingAction) {
		case POST_PHOTO:
			postPhoto();
			break;
		default:
			break;
		}
	}

	/**
	 * True when the active session lists publish_actions or is in OPENED_TOKEN_UPDATED; false
	 * without a session.
	 */
	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		return session != null
				&& (session.getPermissions().contains("publish_actions") || session
						.getState()
						.equals(SessionState.OPENED_TOKEN_UPDATED));
	}

	/**
	 * Stores action as pending and runs it now if permission is held. An open session without
	 * permission asks for publish_actions, and any other session logs in; the session callback
	 * then resumes the action. With no session at all, the action runs only when allowNoSession is
	 * true.
	 */
	private void performPublish(PendingAction action, boolean allowNoSession) {
		Session session = Session.getActiveSession();
		if (session != null) {
			pendingAction = action;
			if (hasPublishPermission()) {
				// We can do the action right away.
				handlePendingAction();
			} else if (session.isOpened()) {
				// We need to get new permissions, then complete the action when
				// we get called back.
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(
						activity, PERMISSION));
			} else {
				// login only posts a message, so sign-in starts later on the handler thread with
				// pendingAction still set.
				login(cbIndex);
			}
		} else if(allowNoSession) {
			pendingAction = action;
			handlePendingAction();
		}

	}

	/**
	 * Requires an active session; when it is not open, no request is sent and no callback is made.
	 */
	public void _getMyProfile(final int cbIndex) {
		Log.e("facebook", "get profile");
		Bundle params = new Bundle();
		params.putString("fields", "id,name,picture");
		Session activeSession= Session.getActiveSession();
		
		if (activeSession.getState().isOpened()) {
			Request req = Request.newMeRequest(activeSession,
					new Request.GraphUserCallback() {

						@Override
						public void onCompleted(GraphUser user, Response response) {
							Log.e("Facebook response", response.toString());
							if (response.getError() != null) {// failed
								Log.e("Facebook response err", response
										.getError().toString());
								String errCode = Integer
										.toString(response.getError()
												.getErrorCode());
								String params = "{\"errCode\":" + errCode + "}";
								nativeCallback((Integer) (response.getRequest()
										.getTag()), params);
							} else {// success
								// A photo post still waiting for publish permission is kept.
								if (pendingAction != PendingAction.POST_PHOTO)
									pendingAction = PendingAction.NONE;
								// Builds the JSON by hand: id and name are escaped with
								// JSONObject.quote, and picture is inserted as the string form of
								// the property, e.g. {"errCode": 200, "sid":"123", "fbName":"Ann",
								// "picture":...}.
								String errCode = "\"errCode\": " + 200;
								String id = "\"sid\":" + JSONObject.quote(user.getId());
								String name = "\"fbName\":" + JSONObject.quote(user.getName());
								String picture = "\"picture\":" + user.getProperty("picture");
								String params = "{"+errCode + ", " + id + ", " + name + ", " + picture + "}";
								nativeCallback((Integer) (response.getRequest()
										.getTag()), params);
								Log.e("facebook", params);
							}

						}

					});
			req.setParameters(params);
			// The index travels as the request tag and is read back in the callback, so
			// overlapping requests each answer their own caller.
			req.setTag(new Integer(cbIndex));
			req.executeAsync();
			Log.e("facebook", "Test end");
		}

	}

	/**
	 * Stores cbIndex for the session callback. A session that is neither opened nor closed is
	 * opened for read with public_profile; otherwise openActiveSession, with login UI allowed,
	 * starts a new one.
	 */
	public void _login(int cbIndex) {

		this.cbIndex = cbIndex;
		ArrayList<String> permission = new ArrayList<>();
		permission.add("public_profile");
		
		Session session = Session.getActiveSession();
		
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(activity)
					.setCallback(callback).setPermissions(permission));
		} else {
			Session.openActiveSession(activity, true,
					callback);
		}
		Log.i("facebook", "loglgogogog");

	}

	/**
	 * Reports the bare status string, e.g. CLOSED, not JSON.
	 */
	public void _logout(int cbIndex) {
		Session session = Session.getActiveSession();

		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
		}

		nativeCallback(cbIndex, getStatus());
	}

	/**
	 * A post can proceed without a session only when the share dialog can present photos.
	 */
	public void _publish_photo(int cbIndex, String fileName) {
		this.cbIndex = cbIndex;
		this.data = fileName;
		performPublish(PendingAction.POST_PHOTO, canPresentShareDialogWithPhotos);
	}

	public void _getFriendList(final int cbIndex) {

		Bundle params = new Bundle();
		params.putString("fields", "id,name,picture");
		Session activeSession = Session.getActiveSession();

		if (activeSession.getState().isOpened()) {
			Request req = Request.newMyFriendsRequest(activeSession,
					new Request.GraphUserListCallback() {

						@Override
						public void onCompleted(List<GraphUser> users,
								Response response) {
							if (pendingAction != PendingAction.POST_PHOTO)
								pendingAction = PendingAction.NONE;
							Log.e("facebook", "Vao day");
							String params = "";
							if (response.getError() == null) {

								// Each friend becomes an object with sid, fbName and picture; if a
								// put fails, it is logged and the object is still added without
								// that key.
								JSONArray friendsList = new JSONArray();
								for (int i = 0; i < users.size(); i++) {

									JSONObject obj = new JSONObject();
									String id = users.get(i).getId();
									String name = users.get(i).getName();

									try {
										obj.put("sid", id);
									} catch (JSONException e1) {
										e1.printStackTrace();
									}

									try {
										obj.put("fbName", name);
									} catch (JSONException e1) {
										e1.printStackTrace();
									}

									try {
										obj.put("picture",
												users.get(i).getProperty(
														"picture"));
									} catch (JSONException e1) {
										e1.printStackTrace();
									}

									friendsList.put(obj);
								}
								

								// A success result looks like {"errCode":200,"friendsList":[...]};
								// an empty friend list gives an empty array.
								JSONObject objPost = new JSONObject();
								try {
									objPost.put("errCode", 200);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}

								try {
									objPost.put("friendsList", friendsList);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								params = objPost.toString();
								

							} else {// failed
								Log.e("Facebook response err", response
										.getError().toString());
								String errCode = Integer
										.toString(response.getError()
												.getErrorCode());
								// A failure result carries only the SDK error code.
								params = "{\"errCode\": " + errCode + "}";
							}

							nativeCallback((Integer) (response.getRequest()
									.getTag()), params);
							Log.e("facebook", params);
						}

					});
			req.setParameters(params);
			req.setTag(new Integer(cbIndex));
			req.executeAsync();
			Log.e("facebook", "Test end");
		}

	}

	/**
	 * Queues the work on the Handler, so onCreate must have run on the instance.
	 */
	public static void getFriendList(int cbIndex) {
		Message message = Message.obtain();
		message.what = 1;
		message.arg1 = cbIndex;
		instance.handler.sendMessage(message);
	}

	public static void getMyProfile(int cbIndex) {
		Message message = Message.obtain();
		message.what = 3;
		message.arg1 = cbIndex;
		instance.handler.sendMessage(message);
	}

	public static void login(int cbIndex) {
		Message message = Message.obtain();
		message.what = 2;
		message.arg1 = cbIndex;
		instance.handler.sendMessage(message);
	}

	/**
	 * Unlike login, runs directly on the caller's thread.
	 */
	public static void logout(int cbIndex) {
		instance._logout(cbIndex);
	}

	/**
	 * Implemented in native code; receives the caller's index and a result string.
	 */
	public static native void nativeCallback(int cbIndex, String result);

	public static void publish_photo(int cbIndex, String fileName) {
		instance._publish_photo(cbIndex, fileName);
	}

	/**
	 * Maps the active session state to its name, or to an empty string for no session or any
	 * unlisted state.
	 */
	public static String getStatus() {
		return instance._getStatus();
	}
	
	/**
	 * Logs a "Register" app event through the AppEventsLogger created in the constructor.
	 */
	public static void onRegister(){
		instance.logger.logEvent("Register");
		Log.i("facebook", "Register Event");
	}

		public String _getStatus(){
			String returnString = "";
			final Session session = Session.getActiveSession();
			
			if(session == null)
				return "";
			
			
			if(session.getState().equals(SessionState.CREATED)){
				returnString = "CREATED";
			}else if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED)){
				returnString = "CREATED_TOKEN_LOADED";
			}else if(session.getState().equals(SessionState.OPENING)){
				returnString = "OPENING";
			}else if(session.getState().equals(SessionState.OPENED)){
				returnString = "OPENED";
			}else if(session.getState().equals(SessionState.OPENED_TOKEN_UPDATED)){
				returnString = "OPENED_TOKEN_UPDATED";
			}else if(session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)){
				returnString = "CLOSED_LOGIN_FAILED";
			}else if(session.getState().equals(SessionState.CLOSED)){
				returnString = "CLOSED";
			}else{
				returnString = "";
			}
			
			return returnString;
		}
		
	public void openFacebookApp(String facebookUrl) {
		String facebookID = "YOUR_FACEBOOK_PAGE_ID";
		try {
		    int versionCode = activity
		            .getApplicationContext().getPackageManager()
		            .getPackageInfo("com.facebook.katana", 0).versionCode;
		    if (!facebookID.isEmpty()) {
		        Uri uri = Uri.parse("fb://page/" + facebookID);
		        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		    } else if (versionCode >= 3002850 && !facebookUrl.isEmpty()) {
		        Uri uri = Uri.parse("fb://facewebmodal/f?href=" + facebookUrl);
		        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		    } else {
		    	Uri uri = Uri.parse(facebookUrl);
		        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		        
		    }
		} catch (PackageManager.NameNotFoundException e) {
		    // Facebook is not installed. Open the browser
			Uri uri = Uri.parse(facebookUrl);
		    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		
	}
}
