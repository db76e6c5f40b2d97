/*
 * Sends ride requests to the dispatch server and mirrors the results in local ride, route and
 * message storage. Each public request method can show a progress dialog and clears cancelCommand
 * on a first attempt (numberCalls 0). It then has a private builder put the session token and
 * fields into a JSON body for the async HTTP client. The client answers through one handler per
 * request in dispHttpListener. Each handler uses the response code to schedule a retry after
 * timeSleepFailure milliseconds, write ride, route and message rows through the three adapters, or
 * finish. Results reach the single registered IneDispatch either directly or through
 * dismissTimeCustom plus a TypeRespDispatch action, which the dialog listener's onDismiss switch
 * turns back into the matching notifier.
 */
package br.com.telletec.taxion.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.dao.ClsDispatchAdapter;
import br.com.telletec.taxion.dao.ClsMessageAdapter;
import br.com.telletec.taxion.dao.ClsRouterAdapter;
import br.com.telletec.taxion.http.ClsDispatchAsyncHttpClient;
import br.com.telletec.taxion.model.ClsBusiness;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsDispatch;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.ClsMessage;
import br.com.telletec.taxion.model.ClsMessageHttpClient;
import br.com.telletec.taxion.model.ClsMessageRide;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.ClsRoute;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.model.IneDispatch.TypeRespDispatch;
import br.com.telletec.taxion.model.IneDispatch.TypeRespInfoDispatch;
import br.com.telletec.taxion.ui.ActDialog;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.AppSingleton;
import br.com.telletec.taxion.util.ClsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static br.com.telletec.taxion.model.IneDispatch.TypeRespInfoDispatch.CANCELED;
import static br.com.telletec.taxion.model.IneDispatch.TypeRespInfoDispatch.FAILURE;
import static br.com.telletec.taxion.model.IneDispatch.TypeRespInfoDispatch.SUCCESS;

/**
 * An instance made from a Parcel holds only mData, and every context, adapter, client and dialog
 * field is null. restoreClass must run before such an instance sends requests or reads storage.
 * getStateBoxDialog and restoreClass together carry a visible dialog across a rebuilt Activity.
 */
public class CtrDispatch implements Serializable, Parcelable {
    private static final long serialVersionUID = 456221L;
    private final String TAG = CtrDispatch.class.getSimpleName();
    private Activity act;
    private Context ctx;
    private String token;
    /**
     * Delay in milliseconds between a retryable failure and the next attempt: 1500 ms. Most
     * handlers use it with Handler.postDelayed. The info and last-OS handlers pass it to
     * Thread.sleep instead.
     */
    private int timeSleepFailure = 1500;
    /**
     * One flag shared by all request types. The Cancel buttons (dialog codes 1 to 10) and
     * setCancelCommand set it. Any public request method called with numberCalls 0 clears it,
     * except getVtrsPerimeter and downloadPhotoDispatch. So starting a fresh request also lifts a
     * cancel that a pending retry of another request would have obeyed.
     */
    private boolean cancelCommand = false;
    /**
     * Holds at most one listener, because addListener clears the list before adding. Every on*
     * notifier loops over it, so with no listener registered, results are dropped.
     */
    private List<IneDispatch> dispListeners = new ArrayList<>();
    private ClsDispatchAdapter daoDisp;
    private ClsRouterAdapter daoRoute;
    private ClsMessageAdapter daoMessage;
    /**
     * Created only by the Activity constructor or restoreClass. The Context constructor leaves it
     * and act null, so the request methods that set dialog text, and the handlers that test
     * isShowing, need an instance built one of those two ways.
     */
    private ActDialog boxDialog;

    /**
     * Registered with a single listener by dispHttpListener, and every request in this class goes
     * out through it.
     */
    ClsDispatchAsyncHttpClient dispApi;
    /**
     * The dialog is built before boxDialogListener attaches to it, and the HTTP listener goes last
     * so that responses already have the dialog and adapters in place. The token is read once here
     * from the app's crypto helper; setToken can replace it later.
     */
    public CtrDispatch(Activity act) {
        this.act = act;
        this.ctx = act.getApplicationContext();
        this.token = App.getAppStatus().getCrypto().getTokenSalt();
        dispApi = new ClsDispatchAsyncHttpClient(this.act);
        this.boxDialog = new ActDialog(this.act, this.act);
        this.daoDisp = new ClsDispatchAdapter(this.act);
        this.daoRoute = new ClsRouterAdapter(this.act);
        this.daoMessage = new ClsMessageAdapter(ctx);
        boxDialogListener();
        dispHttpListener();
    }
    /**
     * Builds a dialog-less instance. There is no Activity and no boxDialog, and only the HTTP
     * listener is attached, so dialog events and the Cancel and OK codes never reach this
     * instance.
     */
    public CtrDispatch(Context ctx) {
        this.ctx = ctx;
        this.token = App.getAppStatus().getCrypto().getTokenSalt();
        dispApi = new ClsDispatchAsyncHttpClient(this.ctx);
        this.daoDisp = new ClsDispatchAdapter(this.ctx);
        this.daoRoute = new ClsRouterAdapter(this.ctx);
        this.daoMessage = new ClsMessageAdapter(this.ctx);
        dispHttpListener();
    }
    private int mData;
    /**
     * Reads back only the int that writeToParcel wrote. Field initializers still run here, so
     * dispListeners and timeSleepFailure get their defaults, while everything else stays null
     * until restoreClass.
     */
    private CtrDispatch(Parcel in) {
        mData = in.readInt();
    }

    public boolean isCancelCommand() { return cancelCommand; }
    /**
     * cancelRequests on the HTTP client runs for either value passed, so even
     * setCancelCommand(false) drops this context's in-flight requests.
     */
    public void setCancelCommand(boolean cancelCommand) { this.cancelCommand = cancelCommand; dispApi.cancelRequests(ctx, true); }

    public void setToken(String token){ this.token = token; }

    /**
     * The adapter is opened for this single read and closed again before the list is returned.
     */
    public ArrayList<ClsRide> getRideLimit() {
        daoDisp.open();
        ArrayList<ClsRide> result = daoDisp.getRideLimit();
        daoDisp.close();
        return result;
    }
    /**
     * Three separate reads with their own open and close. The ride row comes first. Then at most
     * one route, the newest for that id, is attached as a one-element list. Then the stored
     * messages. Any exception is swallowed and the ride built so far is returned, which is null
     * when the ride row is missing.
     */
    public ClsRide getRide(String corridaId) {
        ClsRide result = null;
        try {
            daoDisp.open();
            result = daoDisp.getRide(corridaId);
            daoDisp.close();

            if (result != null)
            {
                daoRoute.open();
                ArrayList<ClsRoute> lstRoute = new ArrayList<>();
                // Only the last route is attached, so a ride with ten saved positions comes back
                // with a route list of size one. If no route is found, the ride keeps whatever
                // route list it already had.
                ClsRoute route = daoRoute.getLastRoute(result.getCorridaId(), null);
                if ( route != null)
                {
                    lstRoute.add(route);
                    result.setRoute(lstRoute);
                }

                daoRoute.close();
            }
            if (result != null)
            {
                daoMessage.open();
                result.setMessage(daoMessage.getMessage(result.getCorridaId()));
                daoMessage.close();
            }
        } catch (Exception e) { }
        return result;
    }
    public ClsMessageRide getChat(String corridaId) {
        ClsMessageRide chat;
        try {
            chat = new ClsMessageRide();
            daoMessage.open();
            chat.setLst(daoMessage.getMessage(corridaId).getLst());
            // The last element's id marks the newest message. For a list of three messages,
            // lastMessageID is the third message's id; for an empty list it stays at the
            // ClsMessageRide default.
            if (chat.getLst() != null && chat.getLst().size() > 0)
                chat.setLastMessageID(chat.getLst().get(chat.getLst().size() - 1).getMessageID());
            daoMessage.close();        } catch (Exception e) { return null; }
        return chat;
    }
    public long getLastMessageIDChat(String corridaId) { return this.daoMessage.getLastMessageIDChat(corridaId); }
    /**
     * Removes one series from rides, routes and messages in that order, opening and closing each
     * adapter in turn. onGetLastCorridaHttp calls the same three delete methods directly with its
     * own series string.
     */
    public void deleteRideSerie(String serie)
    {
        daoDisp.open();
        daoDisp.deleteRideSerie(serie);
        daoDisp.close();

        daoRoute.open();
        daoRoute.deleteRouteSerie(serie);
        daoRoute.close();

        daoMessage.open();
        daoMessage.deleteMessageSerie(serie);
        daoMessage.close();
    }
    public int getCountMessageNotRead(String corridaId) { return daoMessage.getCountMessageNotRead(corridaId); }
    public boolean setReadMessage(String corridaId) { return daoMessage.setReadMessage(corridaId); }
    /**
     * Turns dialog events back into listener calls. onButton2 handles the Cancel codes that the
     * retry branches place on the dialog and the OK code set by a taxi-post success. onDismiss
     * receives the result, status and action handed earlier to dismissTimeCustom.
     */
    private void boxDialogListener()
    {
        boxDialog.addListener(new IneDialog() {
            @Override
            public void onCancel(int screenID) { }
            @Override
            public void onActionCode(int code) { }
            @Override
            public void onButton1(int code, Object value) { }
            @Override
            public void onButton2(int code, Object value) {
                // Codes 1 to 10 all act the same way; each retry branch just tags its Cancel
                // button with its own number (taxi post 1, cancel 2, info 3, last OS 4, last info
                // 5, tripulado 7, last corrida 8, business list 9, and 10 for remove, message and
                // payment).
                switch (code)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        // A retry that has already been posted still runs. Because its numberCalls
                        // is above zero it does not clear the flag, so the next retryable response
                        // stops and reports CANCELED. The four handlers that test the flag first
                        // report CANCELED for any code.
                        cancelCommand = true;
                        setGoneBoxDialog();
                        break;
                    // Code 11 comes from the OK button added after a successful taxi post with a
                    // server description. Its value is the new ride id, forwarded once the user
                    // taps OK.
                    case 11: boxDialog.dismiss(); onGetTaxiPost((String) value); break;
                }
            }
            @Override
            public void onDismiss(Object result, Object typeResp, Object typeAction, String message) {
                if (typeAction instanceof TypeRespDispatch) {
                    switch ((TypeRespDispatch) typeAction) {
                        case GET_TAXI_POST:
                            onGetTaxiPost((String) result);
                            break;
                        case SET_CANCEL_DISPATCH:
                            onSetCancelDispatch((TypeRespInfoDispatch) typeResp);
                            break;
                        case GET_INFO_DISPATCH:
                            onGetInfoDispatch((TypeRespInfoDispatch) typeResp, (String) result);
                            break;
                        case GET_INFO_LAST_DISPATCH:
                            onGetInfoLastDispatch((TypeRespInfoDispatch) typeResp);
                            break;
                        case GET_LAST_OS:
                            onGetLastOS((TypeRespInfoDispatch) typeResp, (String) result, message);
                            break;
                        case SET_DISPATCH_STATUS_RENEW:
                            onSetDispatchStatusRenew((TypeRespInfoDispatch) typeResp);
                            break;
                        case SET_DISPATCH_TRIPULADO:
                            onSetDispatchTripulado((TypeRespInfoDispatch) typeResp);
                            break;
                        case GET_LAST_CORRIDA:
                            onGetLastCorrida((TypeRespInfoDispatch) typeResp);
                            break;
                        case GET_LIST_BUSINESS:
                            onGetListBusinessName((TypeRespInfoDispatch) typeResp, result);
                            break;
                        case SET_REMOVE_DISPATCH:
                            onSetRemoveDispatch((TypeRespInfoDispatch) typeResp);
                            break;
                        case SET_RATING:
                            onSetRating((TypeRespInfoDispatch) typeResp, result);
                            break;
                        case SET_DISPATCH_MESSAGE:
                            onGetLstMessage((TypeRespInfoDispatch) typeResp, false);
                            break;
                        case SET_PAYMENT:
                            onSetPayment((TypeRespInfoDispatch) typeResp, result);
                            break;
                    }
                }
            }
            @Override
            public void onScan(int value, Object result) { }
            @Override
            public void onDismiss(int value, Object result) { }
        });
    }
    /**
     * Installs one listener on the HTTP client. Its handlers share a shape: log the call, then
     * switch on resp.getCode(). The five codes 96, 98, 80, 99 and 97 retry. Code 1 stores data or
     * reports SUCCESS. Other codes report FAILURE, or a specific status such as SESSION_EXPIRED
     * for -1 or OS_NOT_FOUND for 2 where handled.
     */
    private void dispHttpListener() {
        dispApi.addListener(new ClsDispatchAsyncHttpClient.IneDispHttp() {
            @Override
            public void onGetTaxiPostHttp(final int numberCalls, final ClsDispatch dis, ClsMessageHttpClient resp) {
                if (cancelCommand){
                    Log.i(TAG, "onGetTaxiPostHttp: " + resp.getCode() + "|" + (dis != null ? dis.toString(): null) + "|" + resp.getTypeReponde() + "CANCELED");
                    onGetTaxiPost(null);
                    return;
                }

                Log.i(TAG, "onGetTaxiPostHttp: " + resp.getCode() + "|" + (dis != null ? dis.toString(): null) + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());

                switch (resp.getCode()) {
                    // these codes trigger a delayed retry
                    case 96:
                    case 98:
                    case 80:
                    case 99:
                    case 97:
                        // The first attempt has numberCalls 0, so its failure gives nextCalls 1
                        // and the Cancel button is not offered yet. The second failure gives
                        // nextCalls 2, which swaps in Cancel code 1, provided the dialog is
                        // showing and its second button state is not 0.
                        int nextCalls = numberCalls + 1;
                        if (boxDialog.isShowing() && nextCalls > 1 && boxDialog.getVisibleButton2() != 0) { boxDialog.setPositiveButton2(1, act.getString(R.string.lbl_cancel)); }
                        if (!cancelCommand)
                        {
                            final int numberCallsObj = nextCalls; final ClsDispatch disObj = dis;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getTaxiPost(numberCallsObj, disObj, false);
                                }
                            }, timeSleepFailure);
                        }
                        else { onGetTaxiPost(null); }
                        break;
                    // With the dialog showing and no server description, a 3-second "request sent"
                    // message carries the ride id through onDismiss. With a description, the
                    // dialog stays open with an OK button (code 11), and listeners hear nothing
                    // until it is tapped. Without a dialog, listeners get the id straight away.
                    case 1:
                        if (boxDialog.isShowing()) {
                            if (resp.getDescription().equals("")) { boxDialog.dismissTimeCustom(act.getString(R.string.lbl_request_sent), 3000, resp.getValue(), null, TypeRespDispatch.GET_TAXI_POST, null); }
                            else {
                                boxDialog.show(R.drawable.ic_info, false, false);
                                boxDialog.setText(resp.getDescription());
                                boxDialog.setPositiveButton2(11, AppSingleton.getContext().getString(R.string.lbl_ok), resp.getValue());
                            }
                        }
                        else onGetTaxiPost((String) resp.getValue());
                        break;
                    // Code 30 opens the dialog even if it was hidden, shows the server description
                    // for 4 seconds, and then reports a null ride id through onDismiss.
                    case 30:
                        boxDialog.show(R.drawable.ic_info, false, false);
                        boxDialog.dismissTimeCustom(resp.getDescription(), 4000, null, null, TypeRespDispatch.GET_TAXI_POST, null);
                        break;
                    // Unhandled codes leave a visible dialog up for 6 seconds, longer than the 3
                    // seconds used elsewhere, and then report a null ride id.
                    default:
                        if (boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 6000, null, null, TypeRespDispatch.GET_TAXI_POST, null);
                        else onGetTaxiPost(null);
                        break;
                }
            }
            @Override
            public void onSetCancelDispatchHttp(final int numberCalls, final String corridaId, ClsMessageHttpClient resp) {
                if (cancelCommand){
                    Log.i(TAG, "onSetCancelDispatchHttp: " + resp.getCode() + "|" + corridaId + "|" + resp.getTypeReponde() + "|CANCELED");
                    onSetCancelDispatch(TypeRespInfoDispatch.CANCELED);
                    return;
                }

                Log.i(TAG, "onSetCancelDispatchHttp: " + resp.getCode() + "|" + corridaId + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());

                switch (resp.getCode()) {
                    case 96:
                    case 98:
                    case 80:
                    case 99:
                    case 97:
                        int nextCalls = numberCalls + 1;
                        if (boxDialog.isShowing() && nextCalls > 1 && boxDialog.getVisibleButton2() != 0) { boxDialog.setPositiveButton2(2, act.getString(R.string.lbl_cancel)); }
                        if (!cancelCommand)
                        {
                            final int numberCallsObj = nextCalls; final String corridaIdObj = corridaId;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setCancelDispatch(numberCallsObj, corridaIdObj, false);
                                }
                            }, timeSleepFailure);
                        }
                        else { onSetCancelDispatch(CANCELED); }
                        break;
                    case 1:
                        // The local ride row is removed before anyone is told of SUCCESS, so a
                        // listener that reloads rides no longer finds it.
                        daoDisp.deleteRide(corridaId);
                        if (boxDialog.isShowing()) boxDialog.dismissTimeCustom(act.getString(R.string.lbl_ride_canceled), 3000, null, SUCCESS, TypeRespDispatch.SET_CANCEL_DISPATCH, null);
                        else onSetCancelDispatch(SUCCESS);
                        break;
                    default:
                        if (boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespInfoDispatch.FAILURE, TypeRespDispatch.SET_CANCEL_DISPATCH, null);
                        else onSetCancelDispatch(TypeRespInfoDispatch.FAILURE);
                        break;
                }
            }
            @Override
            public void onGetInfoDispatchHttp(final int numberCalls, final String corridaId, final long messageId, ClsRide ride, ClsRoute route, ClsMessageRide message, ClsMessageHttpClient resp) {
                if (cancelCommand){
                    Log.i(TAG, "onGetInfoDispatchHttp: " + resp.getCode() + "|" + corridaId + "|" + resp.getTypeReponde() + "|CANCELED");
                    onGetInfoDispatch(TypeRespInfoDispatch.CANCELED, null);
                    return;
                }

                Log.i(TAG, "onGetInfoDispatchHttp: " + resp.getCode() + "|" + corridaId + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());

                switch (resp.getCode()) {
                    case 96:
                    case 98:
                    case 80:
                    case 99:
                    case 97:
                        int nextCalls = numberCalls;
                        if (numberCalls >= 0) {
                            nextCalls = numberCalls + 1;
                            if (boxDialog.isShowing() && nextCalls > 1 && boxDialog.getVisibleButton2() != 0) { boxDialog.setPositiveButton2(3, act.getString(R.string.lbl_cancel)); }
                        }
                        if (!cancelCommand)
                        {
                            final int numberCallsObj = nextCalls;
                            // Unlike the Handler-based retries, this blocks the thread delivering
                            // the response for timeSleepFailure ms. The next attempt is then
                            // issued from a new thread through the public getInfoDispatch with
                            // viewBoxDialog false.
                            try { Thread.sleep(timeSleepFailure); new Thread(new Runnable() { public void run() { getInfoDispatch(numberCallsObj, corridaId, messageId); } }).start(); }
                            catch ( Exception erro ){ }
                        }
                        else { onGetInfoDispatch(CANCELED, null); }
                        break;
                    // Code -1 maps to SESSION_EXPIRED, shown for 3 seconds when a foreground
                    // dialog is up.
                    case -1:
                        if (numberCalls >= 0 && boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespInfoDispatch.SESSION_EXPIRED, TypeRespDispatch.GET_INFO_DISPATCH, null);
                        else { onGetInfoDispatch(TypeRespInfoDispatch.SESSION_EXPIRED, null); }
                        break;
                    case 1:
                        // The ride is inserted if its id is new, otherwise updated. The route and
                        // message list are saved every time. When saveMessage reports a change,
                        // message listeners are told before the info result, with alert set when
                        // any message has origin 2.
                        if (!daoDisp.existsRide(ride.getCorridaId())) { daoDisp.saveRide(ride); }
                        else { daoDisp.updateRide(ride); }
                        daoRoute.saveRoute(route);
                        Log.i(TAG, "onGetInfoDispatchHttp: Route Taxi - " + (route != null ? ( ClsUtil.convertDateTimeToString(route.getDate(),"HH:mm:ss") + " " + route.getLat() + "," + route.getLng() ) : null));
                        if (daoMessage.saveMessage(message)) { onGetLstMessage(TypeRespInfoDispatch.SUCCESS, isNotification(message.getLst())); }

                        if (numberCalls >= 0 && boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, corridaId, TypeRespInfoDispatch.SUCCESS, TypeRespDispatch.GET_INFO_DISPATCH, null);
                        else { onGetInfoDispatch(TypeRespInfoDispatch.SUCCESS, corridaId); }
                        break;
                    case 2:
                        if (numberCalls >= 0 && boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespInfoDispatch.OS_NOT_FOUND, TypeRespDispatch.GET_INFO_DISPATCH, null);
                        else { onGetInfoDispatch(TypeRespInfoDispatch.OS_NOT_FOUND, null); }
                        break;
                    default:
                        if (numberCalls >= 0 && boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespInfoDispatch.FAILURE, TypeRespDispatch.GET_INFO_DISPATCH, null);
                        else { onGetInfoDispatch(TypeRespInfoDispatch.FAILURE, null); }
                        break;
                }
            }
            @Override
            public void onGetLastOSHttp(final int numberCalls, final String corridaId, ClsMessageHttpClient resp) {
                if (cancelCommand){
                    Log.i(TAG, "onGetLastOSHttp: " + resp.getCode() + "|" + corridaId + "|" + resp.getTypeReponde() + "|CANCELED");
                    onGetLastOS(TypeRespInfoDispatch.CANCELED, null, resp.getDescription());
                    return;
                }

                Log.i(TAG, "onGetLastOSHttp: " + resp.getCode() + "|" + corridaId + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());

                switch (resp.getCode()) {
                    case 96:
                    case 98:
                    case 80:
                    case 99:
                    case 97:
                        int nextCalls = numberCalls;
                        if (numberCalls >= 0) {
                            nextCalls = numberCalls + 1;
                            if (boxDialog.isShowing() && nextCalls > 1 && boxDialog.getVisibleButton2() != 0) { boxDialog.setPositiveButton2(4, act.getString(R.string.lbl_cancel)); }
                        }
                        if (!cancelCommand)
                        {
                            try {
                                Thread.sleep(timeSleepFailure); getLastOS(nextCalls, false);
                            }
                            catch ( Exception erro ){ }
                        }
                        else { onGetLastOS(TypeRespInfoDispatch.CANCELED, null, resp.getDescription()); }
                        break;
                    case -1:
                        if (numberCalls >= 0 && boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespInfoDispatch.SESSION_EXPIRED, TypeRespDispatch.GET_LAST_OS, null);
                        else { onGetLastOS(TypeRespInfoDispatch.SESSION_EXPIRED, null, resp.getDescription()); }
                        break;
                    case 1:
                        // The corridaId reported here is the one this handler was called with.
                        if (numberCalls >= 0 && boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, corridaId, TypeRespInfoDispatch.SUCCESS, TypeRespDispatch.GET_LAST_OS, null);
                        else { onGetLastOS(TypeRespInfoDispatch.SUCCESS, corridaId, resp.getDescription()); }
                        break;
                    case 2:
                        if (numberCalls >= 0 && boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespInfoDispatch.OS_NOT_FOUND, TypeRespDispatch.GET_LAST_OS, null);
                        else { onGetLastOS(TypeRespInfoDispatch.OS_NOT_FOUND, null, resp.getDescription()); }
                        break;
                    default:
                        if (numberCalls >= 0 && boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespInfoDispatch.FAILURE, TypeRespDispatch.GET_LAST_OS, null);
                        else { onGetLastOS(TypeRespInfoDispatch.FAILURE, null, resp.getDescription()); }
                        break;
                }
            }
            @Override
            public void onGetInfoLastDispatchHttp(final int numberCalls, ClsRide ride, ClsRoute route, ClsMessageRide message, ClsMessageHttpClient resp) {
                Log.i(TAG, "onGetInfoLastDispatchHttp: " + resp.getCode() + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());

                switch (resp.getCode()) {
                    case 96:
                    case 98:
                    case 80:
                    case 99:
                    case 97:
                        int nextCalls = numberCalls + 1;
                        if (boxDialog.isShowing() && nextCalls > 1 && boxDialog.getVisibleButton2() != 0) { boxDialog.setPositiveButton2(5, act.getString(R.string.lbl_cancel)); }
                        if (!cancelCommand)
                        {
                            final int numberCallsObj = nextCalls;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getInfoLastDispatch(numberCallsObj, 0, false);
                                }
                            }, timeSleepFailure);
                        }
                        else { onGetInfoLastDispatch(TypeRespInfoDispatch.CANCELED); }
                        break;
                    case -1:
                        if (boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespInfoDispatch.SESSION_EXPIRED, TypeRespDispatch.GET_INFO_LAST_DISPATCH, null);
                        else onGetInfoLastDispatch(TypeRespInfoDispatch.SESSION_EXPIRED);
                        break;
                    case 1:
                        // deleteRideOld runs only when a ride is inserted, not when an existing
                        // one is updated.
                        if (!daoDisp.existsRide(ride.getCorridaId())) {
                            daoDisp.saveRide(ride);
                            daoDisp.deleteRideOld();
                        }
                        else { daoDisp.updateRide(ride); }
                        daoRoute.saveRoute(route);
                        if (daoMessage.saveMessage(message)) onGetLstMessage(TypeRespInfoDispatch.SUCCESS, isNotification(message.getLst()));
                        if (boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespInfoDispatch.SUCCESS, TypeRespDispatch.GET_INFO_LAST_DISPATCH, null);
                        else onGetInfoLastDispatch(TypeRespInfoDispatch.SUCCESS);
                        break;
                    case 2:
                        if (boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespInfoDispatch.OS_NOT_FOUND, TypeRespDispatch.GET_INFO_LAST_DISPATCH, null);
                        else onGetInfoLastDispatch(TypeRespInfoDispatch.OS_NOT_FOUND);
                        break;
                    default:
                        if (boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespInfoDispatch.FAILURE, TypeRespDispatch.GET_INFO_LAST_DISPATCH, null);
                        else onGetInfoLastDispatch(TypeRespInfoDispatch.FAILURE);
                        break;
                }
            }
            @Override
            public void onSetDispatchStatusRenewHttp(final int numberCalls, final String corridaId, ClsMessageHttpClient resp) {
                Log.i(TAG, "onSetDispatchStatusRenewHttp: " + resp.getCode() + "|" + corridaId + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());
                switch (resp.getCode()) {
                    case 96:
                    case 98:
                    case 80:
                    case 99:
                    case 97:
                        int nextCalls = numberCalls + 1;
                        if (!cancelCommand)
                        {
                            final int numberCallsObj = nextCalls; final String corridaIdObj = corridaId;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setDispatchStatusRenew(numberCallsObj, corridaIdObj, false);
                                }
                            }, timeSleepFailure);
                        }
                        else { onSetDispatchStatusRenew(CANCELED); }
                        break;
                    case 1:
                        if (boxDialog.isShowing()) { boxDialog.dismiss(); }
                        onSetDispatchStatusRenew(SUCCESS);
                        break;
                    default:
                        onSetDispatchStatusRenew(FAILURE);
                        break;
                }
            }
            @Override
            public void onSetDispatchTripuladoHttp(final int numberCalls, final String corridaId, ClsMessageHttpClient resp) {
                Log.i(TAG, "onSetDispatchTripuladoHttp: " + resp.getCode() + "|" + corridaId + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());

                switch (resp.getCode()) {
                    case 96:
                    case 98:
                    case 80:
                    case 99:
                    case 97:
                        int nextCalls = numberCalls + 1;
                        if (boxDialog.isShowing() && nextCalls > 1 && boxDialog.getVisibleButton2() != 0) { boxDialog.setPositiveButton2(7, act.getString(R.string.lbl_cancel)); }
                        if (!cancelCommand)
                        {
                            final int numberCallsObj = nextCalls; final String corridaIdObj = corridaId;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setDispatchTripulado(numberCallsObj, corridaIdObj, false);
                                }
                            }, timeSleepFailure);
                        }
                        else { onSetDispatchTripulado(CANCELED); }
                        break;
                    case 1:
                        if (boxDialog.isShowing()) boxDialog.dismissTimeCustom(act.getString(R.string.lbl_you_tripulou), 3000, null, SUCCESS, TypeRespDispatch.SET_DISPATCH_TRIPULADO, null);
                        else onSetDispatchTripulado(SUCCESS);
                        break;
                    default:
                        if (boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, FAILURE, TypeRespDispatch.SET_DISPATCH_TRIPULADO, null);
                        else onSetDispatchTripulado(FAILURE);
                        break;
                }
            }
            @Override
            public void onGetLastCorridaHttp(final int numberCalls, final ArrayList<ClsRide> ride, final String listRideSerie, ClsMessageHttpClient resp) {
                Log.i(TAG, "onGetLastCorridaHttp: " + resp.getCode() + "|" + (ride != null ? ride.size() : null) + "|" + listRideSerie + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage() );
                switch (resp.getCode()) {
                    case 96:
                    case 98:
                    case 80:
                    case 99:
                    case 97:
                        int nextCalls = numberCalls + 1;
                        if (boxDialog.isShowing() && nextCalls > 1 && boxDialog.getVisibleButton2() != 0) { boxDialog.setPositiveButton2(8, act.getString(R.string.lbl_cancel)); }
                        if (!cancelCommand)
                        {
                            final int numberCallsObj = nextCalls;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getLastCorrida(numberCallsObj, false);
                                }
                            }, timeSleepFailure);
                        }
                        else { onGetLastCorrida(CANCELED); }
                        break;
                    case 1:
                        for (ClsRide obj: ride) { daoDisp.registerRide(obj); }
                        if (listRideSerie.length() > 0) {
                            daoDisp.deleteRideSerie(listRideSerie.substring(1));
                            daoRoute.deleteRouteSerie(listRideSerie.substring(1));
                            daoMessage.deleteMessageSerie(listRideSerie.substring(1));
                        }
                        if (boxDialog.isShowing()) boxDialog.dismiss();
                        onGetLastCorrida(SUCCESS);
                        break;
                    default:
                        if (boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespInfoDispatch.FAILURE, TypeRespDispatch.GET_LAST_CORRIDA, null);
                        else onGetLastCorrida(FAILURE);
                        break;
                }
            }
            @Override
            public void onGetListBusinessNameHttp(final int numberCalls, final String filter, ArrayList<ClsBusiness> bus, ClsMessageHttpClient resp) {
                Log.i(TAG, "onGetListBusinessNameHttp: " + resp.getCode() + "|" + filter + "|" + (bus != null ? bus.size() : null) + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());

                switch (resp.getCode()) {
                    case 96:
                    case 98:
                    case 80:
                    case 99:
                    case 97:
                        int nextCalls = numberCalls + 1;
                        if (boxDialog.isShowing() && nextCalls > 1 && boxDialog.getVisibleButton2() != 0) { boxDialog.setPositiveButton2(9, act.getString(R.string.lbl_cancel)); }
                        if (!cancelCommand)
                        {
                            final int numberCallsObj = nextCalls; final String filterObj = filter;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getListBusinessName(numberCallsObj, filterObj, false);
                                }
                            }, timeSleepFailure);
                        }
                        else { onGetListBusinessName(TypeRespInfoDispatch.CANCELED, null); }
                        break;
                    case 1:
                        if (boxDialog.isShowing()) boxDialog.dismiss();
                        if (bus.size() == 0) { onGetListBusinessName(TypeRespInfoDispatch.SUCCESS, (String) resp.getValue()); }
                        else { onGetListBusinessName(TypeRespInfoDispatch.SUCCESS, bus); }
                        break;
                    default:
                        if (boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespInfoDispatch.FAILURE, TypeRespDispatch.GET_LIST_BUSINESS, null);
                        else onGetListBusinessName(TypeRespInfoDispatch.FAILURE, null);
                        break;
                }
            }
            @Override
            public void onGetBusinessNameHttp(int numberCalls, String code, String name, ClsMessageHttpClient resp) {
                Log.i(TAG, "onGetBusinessNameHttp: " + resp.getCode() + "|" + code + "|" + name + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());

                switch (resp.getCode()) {
                    case 96:
                    case 98:
                    case 80:
                    case 99:
                    case 97:
                        int nextCalls = numberCalls + 1;
                        if (nextCalls > 5) { onGetBusinessName(TypeRespInfoDispatch.CANCELED, null); return; }
                        if (!cancelCommand)
                        {
                            final int numberCallsObj = nextCalls; final String codeObj = code;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getBusinessName(numberCallsObj, codeObj, false);
                                }
                            }, timeSleepFailure);
                        }
                        else { onGetBusinessName(TypeRespInfoDispatch.CANCELED, null); }
                        break;
                    case 1:
                        onGetBusinessName(TypeRespInfoDispatch.SUCCESS, name);
                        break;
                    default:
                        onGetBusinessName(TypeRespInfoDispatch.FAILURE, null);
                        break;
                }
            }
            @Override
            public void setRemoveDispatchHttp(final int numberCalls, final String corridaId, ClsMessageHttpClient resp) {
                Log.i(TAG, "setRemoveDispatchHttp: " + resp.getCode() + "|" + corridaId + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());

                switch (resp.getCode()) {
                    case 96:
                    case 98:
                    case 80:
                    case 99:
                    case 97:
                        int nextCalls = numberCalls + 1;
                        if (boxDialog.isShowing() && nextCalls > 1 && boxDialog.getVisibleButton2() != 0) { boxDialog.setPositiveButton2(10, act.getString(R.string.lbl_cancel)); }
                        if (!cancelCommand)
                        {
                            final int numberCallsObj = nextCalls; final String corridaIdObj = corridaId;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setRemoveDispatch(numberCallsObj, corridaIdObj, false);
                                }
                            }, timeSleepFailure);
                        }
                        else { onSetRemoveDispatch(CANCELED); }
                        break;
                    case 1:
                        if (boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespInfoDispatch.SUCCESS, TypeRespDispatch.SET_REMOVE_DISPATCH, null);
                        else onSetRemoveDispatch(SUCCESS);
                        break;
                    default:
                        if (boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespInfoDispatch.FAILURE, TypeRespDispatch.SET_REMOVE_DISPATCH , null);
                        else onSetRemoveDispatch(FAILURE);
                        break;
                }
            }
            @Override
            public void getVtrsPerimeterHttp(int numberCalls, String lat, String lon, ClsMessageHttpClient resp) {
                Log.i(TAG, "getVtrsPerimeterHttp: " + resp.getCode() + "|" + lat + "|" + lon + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());

                switch (resp.getCode()) {
                    case 1:
                        onGetVtrsPerimeter(TypeRespInfoDispatch.SUCCESS, (List<ClsMarkerTaxi>)resp.getValue());
                        break;
                    default:
                        onGetVtrsPerimeter(TypeRespInfoDispatch.FAILURE, null);
                        break;
                }
            }
            @Override
            public void onSetRatingHttp(int numberCalls, int corridaID, float rating, String obs, ClsMessageHttpClient resp) {
                Log.i(TAG, "onSetRatingHttp: " + resp.getCode() + "|" + corridaID + "|" + rating + "|" + obs + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());

                switch (resp.getCode()) {
                    case 1:
                        if (boxDialog.isShowing()) {
                            // A description equal to SUCESSO in any letter case is replaced by the
                            // localized thank-you text; any other description is shown as sent.
                            if (resp.getDescription().toString().toUpperCase().equals("SUCESSO")) boxDialog.dismissTimeCustom(AppSingleton.getContext().getString(R.string.lbl_tank_you_rating), 3000, rating, SUCCESS, TypeRespDispatch.SET_RATING, null);
                            else boxDialog.dismissTimeCustom(resp.getDescription(), 3000, rating, SUCCESS, TypeRespDispatch.SET_RATING, null);
                        }
                        else onSetRating(SUCCESS, rating);
                        break;
                    default:
                        if (boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespInfoDispatch.FAILURE, TypeRespDispatch.SET_RATING, null);
                        else onSetRating(TypeRespInfoDispatch.FAILURE, null);
                        break;
                }
            }

            @Override
            public void onSetDispatchMessageHttp(final int numberCalls, final String corridaId, final long messageId, final String msg, ClsMessageRide message, ClsMessageHttpClient resp) {
                Log.i(TAG, "onSetDispatchMessageHttp: " + resp.getCode() + "|" + corridaId + "|" + messageId + "|" + msg + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());
                switch (resp.getCode()) {
                    case 96:
                    case 98:
                    case 80:
                    case 99:
                    case 97:
                        int nextCalls = numberCalls + 1;
                        if (boxDialog.isShowing() && nextCalls > 1 && boxDialog.getVisibleButton2() != 0) { boxDialog.setPositiveButton2(10, act.getString(R.string.lbl_cancel)); }
                        if (!cancelCommand)
                        {
                            final int numberCallsObj = nextCalls;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The retry calls the private builder directly. It skips the
                                    // public wrapper, so the dialog is not toggled and
                                    // cancelCommand is not reset.
                                    setDispatchMessage(numberCallsObj, corridaId, messageId, msg);
                                }
                            }, timeSleepFailure);
                        }
                        else { onGetLstMessage(TypeRespInfoDispatch.CANCELED, false); }
                        break;
                    case 1:
                        if (daoMessage.saveMessage(message)) onGetLstMessage(TypeRespInfoDispatch.SUCCESS, false);
                        if (boxDialog.isShowing())
                        {
                            if (!resp.getDescription().equals("")) { boxDialog.dismissTimeCustom(resp.getDescription(), 3500, null, TypeRespInfoDispatch.SUCCESS, TypeRespDispatch.SET_DISPATCH_MESSAGE, null); }
                            else { boxDialog.dismiss(); }
                        }
                        else onGetLstMessage(TypeRespInfoDispatch.SUCCESS, false);
                        break;
                    default:
                        if (boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespInfoDispatch.FAILURE, TypeRespDispatch.SET_DISPATCH_MESSAGE , null);
                        else onGetLstMessage(TypeRespInfoDispatch.FAILURE, false);
                        break;
                }
            }
            @Override
            public void onDownloadPhotoDispatchHttp(String corridaId, ClsMessageHttpClient resp) {
                Log.i(TAG, "onDownloadPhotoDispatchHttp: " + resp.getCode() + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());
                switch (resp.getCode()) {
                    case 1:
                        FileInputStream fis = null;
                        try { fis = new FileInputStream(((File)resp.getValue())); } catch (FileNotFoundException e) { }
                        // The downloaded file is decoded to a Bitmap and re-encoded as JPEG at
                        // quality 100. The resulting bytes are stored against the ride with
                        // updatePhoto.
                        Bitmap bm = BitmapFactory.decodeStream(fis);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] b = baos.toByteArray();

                        daoDisp.updatePhoto(corridaId, b);
                        onDownloadPhotoDispatch(TypeRespInfoDispatch.SUCCESS);
                        break;
                }
            }
            @Override
            public void setPaymentHttp(final int numberCalls, final String corridaId, final String type, final String valor, final String authentication, ClsMessageHttpClient resp) {
                Log.i(TAG, "setPaymentHttp: " + resp.getCode() + "|" + corridaId + "|" + type + "|" + valor + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());
                switch (resp.getCode()) {
                    case 96:
                    case 98:
                    case 80:
                    case 99:
                    case 97:
                        int nextCalls = numberCalls + 1;
                        if (boxDialog.isShowing() && nextCalls > 1 && boxDialog.getVisibleButton2() != 0) { boxDialog.setPositiveButton2(10, act.getString(R.string.lbl_cancel)); }
                        if (!cancelCommand)
                        {
                            final int numberCallsObj = nextCalls;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setPayment(numberCallsObj, corridaId, type, valor, authentication);
                                }
                            }, timeSleepFailure);
                        }
                        else { onSetPayment(TypeRespInfoDispatch.CANCELED, null); }
                        break;
                    case 1:
                        if (boxDialog.isShowing())
                        {
                            if ( !resp.getDescription().equals("")) { boxDialog.dismissTimeCustom(resp.getDescription(), 3500, null, TypeRespInfoDispatch.SUCCESS, TypeRespDispatch.SET_PAYMENT, null); }
                            else
                            {
                                boxDialog.dismiss();
                                onSetPayment(TypeRespInfoDispatch.SUCCESS, null);
                            }
                        }
                        else onSetPayment(TypeRespInfoDispatch.SUCCESS, null);
                        break;
                    default:
                        if (boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespInfoDispatch.FAILURE, TypeRespDispatch.SET_PAYMENT , null);
                        else onSetPayment(TypeRespInfoDispatch.FAILURE, null);
                        break;
                }
            }
        });
    }
    /**
     * The private builders below each assemble one JSON body and hand it to the client together
     * with the values the handler needs to repeat the call. A JSONException is swallowed, so
     * nothing is sent and no listener hears about it.
     */
    private void setCancelDispatch(int numberCalls, String corridaId) {
        try {
            Log.i(TAG, "setCancelDispatch: " + numberCalls + "|" + corridaId);
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sCorridaID", corridaId);
            jsonParams.put("sToken", token);
            dispApi.setCancelDispatch(numberCalls, corridaId, jsonParams);
        } catch (JSONException e) { }
    }
    /**
     * Copies the dispatch fields into the request. dis and its destination must be non-null, and
     * getPayment must be non-null; otherwise the resulting exception reaches the public wrapper's
     * catch and is only logged.
     */
    private void getTaxiPost(int numberCalls, ClsDispatch dis) {
        try {
            Log.i(TAG, "getTaxiPost: " + numberCalls + "|" + (dis != null ? dis.toString() : null));
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sPassenger", dis.getPassenger());
            jsonParams.put("sAddress", dis.getAddress());
            jsonParams.put("sAddress_Number", dis.getAddressNumber());
            jsonParams.put("sAddress_Complement", dis.getComplement());
            jsonParams.put("sNeighborhood", dis.getNeighborhood());
            jsonParams.put("sCity", dis.getCity());
            jsonParams.put("sState", dis.getState());
            jsonParams.put("sAddress_Reference", dis.getReference());
            jsonParams.put("sPhone_1", dis.getPhone1());
            jsonParams.put("sPhone_2", dis.getPhone2());
            jsonParams.put("sCellphone", dis.getCellphone());
            jsonParams.put("sVoucher", dis.getVoucher());
            jsonParams.put("sCodClienteVoucher", dis.getCodClienteVoucher());
            jsonParams.put("sPayment", dis.getPayment());
            jsonParams.put("sCC", dis.getcC());
            jsonParams.put("sRegistration", dis.getRegistration());
            jsonParams.put("sDatePrev", dis.getDatePrev());
            jsonParams.put("sQTRsolic", dis.getqTRSolic());
            jsonParams.put("sLat", dis.getLat());
            jsonParams.put("sLng", dis.getLng());
            jsonParams.put("sCodCoop", dis.getCodCoop());
            jsonParams.put("sCompanyID", dis.getCompanyID());
            jsonParams.put("sDestiny", dis.getDestiny().getDestiny());
            jsonParams.put("slatDestiny", dis.getDestiny().getLat());
            jsonParams.put("slngDestiny", dis.getDestiny().getLng());
            jsonParams.put("soffType", dis.getSoffType());
            // sCodCoopSS is sent only when the code_business string resource is not empty. The
            // same rule holds in the other builders, except getVtrsPerimeter.
            if (!ctx.getString(R.string.code_business).equals("")) jsonParams.put("sCodCoopSS", ctx.getString(R.string.code_business));
            // The password field is added only for payment types E and R.
            if (dis.getPayment().equals("E") || dis.getPayment().equals("R")) jsonParams.put("sPwsETicket", dis.getPassword());
            jsonParams.put("sPromoCode", dis.getPromotionalCode());
            jsonParams.put("sToken", token);
            dispApi.getTaxiPost(numberCalls, dis, jsonParams);
        } catch (JSONException e) { }
    }
    /**
     * Sends the app version from the client status along with the ride id and messageId.
     */
    private void getInfoDispatch(int numberCalls, String corridaId, long messageId) {
        try {
            Log.i(TAG, "getInfoDispatch: " + numberCalls + "|" + corridaId);
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sCorridaID", corridaId);
            jsonParams.put("sToken", token);
            jsonParams.put("sVersionAndroid", App.getAppStatus().getCli().getVersionApp());
            jsonParams.put("sMensagemId", messageId);
            dispApi.getInfoDispatch(numberCalls, corridaId, messageId, jsonParams);
        } catch (JSONException e) { }
    }
    /**
     * messageID is sent as sMensagemId. Retries from the handler always pass 0.
     */
    private void getInfoLastDispatch(int numberCalls, int messageID) {
        try {
            Log.i(TAG, "getInfoLastDispatch: " + numberCalls);
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sToken", token);
            jsonParams.put("sVersionAndroid", App.getAppStatus().getCli().getVersionApp());
            if (!ctx.getString(R.string.code_business).equals("")) jsonParams.put("sCodCoopSS", ctx.getString(R.string.code_business));
            jsonParams.put("sMensagemId", messageID);
            dispApi.getInfoLastDispatch(numberCalls, jsonParams);
        } catch (JSONException e) { }
    }
    private void getLastOS(int numberCalls) {
        try {
            Log.i(TAG, "getLastOS: " + numberCalls);
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sToken", token);
            if (!ctx.getString(R.string.code_business).equals("")) jsonParams.put("sCodCoopSS", ctx.getString(R.string.code_business));
            dispApi.getLastOS(numberCalls, jsonParams);
        } catch (JSONException e) { }
    }
    private void setDispatchTripulado(int numberCalls, String corridaId) {
        try {
            Log.i(TAG, "setDispatchTripulado: " + numberCalls + "|" + corridaId);
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sCorridaID", corridaId);
            jsonParams.put("sToken", token);
            dispApi.setDispatchTripulado(numberCalls, corridaId, jsonParams);
        } catch (JSONException e) { }
    }
    private void setDispatchStatusRenew(int numberCalls, String corridaId) {
        try {
            Log.i(TAG, "setDispatchStatusRenew: " + numberCalls + "|" + corridaId);
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sCorridaID", corridaId);
            jsonParams.put("sToken", token);
            dispApi.setDispatchStatusRenew(numberCalls, corridaId, jsonParams);
        } catch (JSONException e) { }
    }
    private void getLastCorrida(int numberCalls) {
        try {
            Log.i(TAG, "getLastCorrida: " + numberCalls);
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sToken", token);
            if (!ctx.getString(R.string.code_business).equals("")) jsonParams.put("sCodCoopSS", ctx.getString(R.string.code_business));
            dispApi.getLastCorrida(numberCalls, jsonParams);
        } catch (JSONException e) { }
    }
    /**
     * Sends no token. The business lookup, the remove call and the perimeter query are the
     * builders that leave it out.
     */
    private void getListBusinessName(int numberCalls, String filter) {
        try {
            Log.i(TAG, "getListBusinessName: " + numberCalls + "|" + filter);
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sFilter", filter);
            if (!ctx.getString(R.string.code_business).equals("")) jsonParams.put("sCodCoopSS", ctx.getString(R.string.code_business));
            dispApi.getListBusinessName(numberCalls, filter, jsonParams);
        } catch (JSONException e) { }
    }
    private void setDispatchMessage(int numberCalls, String corridaId, long messageId, String message){
        try {
            Log.i(TAG, "setDispatchMessage: " + numberCalls + "|" + corridaId + "|" + messageId + "|" + message);
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sToken", token);
            jsonParams.put("sCorridaID", corridaId);
            jsonParams.put("sMensagemId", messageId);
            jsonParams.put("sMessage", message);
            dispApi.setDispatchMessage(numberCalls, corridaId, messageId, message, jsonParams);
        } catch (JSONException e) { }
    }
    /**
     * The wrapper does not show a dialog for this call, and the handler never touches the dialog,
     * so the lookup runs silently.
     */
    private void getBusinessName(int numberCalls, String code){
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sCode", code);
            if (!ctx.getString(R.string.code_business).equals("")) jsonParams.put("sCodCoopSS", ctx.getString(R.string.code_business));
            dispApi.getBusinessName(numberCalls, code, jsonParams);
        } catch (JSONException e) { }
    }
    private void setRemoveDispatch(int numberCalls, String corridaId) {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sCorridaID", corridaId);
            dispApi.setRemoveDispatch(numberCalls, corridaId, jsonParams);
        } catch (JSONException e) { }
    }
    /**
     * Always sends sCodCoopSS, even when the resource is empty, unlike the other builders.
     */
    private void getVtrsPerimeter(int numberCalls, String lat, String lon) {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sLat", lat);
            jsonParams.put("sLng", lon);
            jsonParams.put("sCodCoopSS", ctx.getString(R.string.code_business));
            dispApi.getVtrsPerimeter(numberCalls, lat, lon, jsonParams);
        } catch (JSONException e) { }
    }
    /**
     * The keys here have no s prefix, unlike the other builders' keys.
     */
    private void setRating(int numberCalls, int corridaID, float rating, String obs) {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sToken", token);
            jsonParams.put("CorridaID", corridaID);
            jsonParams.put("Pontuacao", rating);
            jsonParams.put("Observacao", obs);
            dispApi.setRating(numberCalls, corridaID, rating, obs, jsonParams);
        } catch (JSONException e) { }
    }
    /**
     * All four payment values travel unchanged into the JSON body and are handed back to the
     * handler so that a retry can resend them.
     */
    private void setPayment(int numberCalls, String corridaId, String type, String valor, String authentication){
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sToken", token);
            jsonParams.put("sCorridaID", corridaId);
            jsonParams.put("sType", type);
            jsonParams.put("sValue", valor);
            jsonParams.put("sAuthentication", authentication);
            dispApi.setPayment(numberCalls, corridaId, type, valor, authentication, jsonParams);
        } catch (JSONException e) { }
    }
    /**
     * The public request methods share this pattern. viewBoxDialog toggles the dialog through
     * setVisibleBoxDialog. numberCalls 0 marks a fresh user request: it clears cancelCommand and
     * sets the sending text. Retries pass a higher count and false. Exceptions are only logged.
     */
    public void getTaxiPost(int numberCalls, ClsDispatch dis, boolean viewBoxDialog) {
        try {
            // setVisibleBoxDialog toggles, so passing true while the dialog is already showing
            // hides it instead.
            if (viewBoxDialog) setVisibleBoxDialog(R.drawable.ic_info, true, false);
            // A count of 0 is the only value that clears cancelCommand. Negative counts used by
            // the info and last-OS polls leave the flag alone.
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            getTaxiPost(numberCalls, dis);
        } catch (Exception e) { Log.e(TAG, "getTaxiPost: " + numberCalls + "|" + (dis != null ? dis.toString() : null) + "|" + viewBoxDialog + "|Message: " + e.getMessage()); }
    }
    public void setCancelDispatch(int numberCalls, String corridaId, boolean viewBoxDialog) {
        try {
            if (viewBoxDialog) setVisibleBoxDialog(R.drawable.ic_info, true, false);
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            setCancelDispatch(numberCalls, corridaId);
        } catch (Exception e) { Log.e(TAG, "setCancelDispatch: " + numberCalls + "|" + corridaId + "|" + viewBoxDialog + "|Message: " + e.getMessage()); }
    }
    public void getInfoDispatch(int numberCalls, String corridaId, long messageID, boolean viewBoxDialog) {
        try {
            if (viewBoxDialog) setVisibleBoxDialog(R.drawable.ic_info, true, false);
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            getInfoDispatch(numberCalls, corridaId, messageID);
        } catch (Exception e) { Log.e(TAG, "getInfoDispatch: " + numberCalls + "|" + corridaId + "|" + viewBoxDialog + "|Message: " + e.getMessage()); }
    }
    public void getLastOS(int numberCalls, boolean viewBoxDialog) {
        try {
            if (viewBoxDialog) setVisibleBoxDialog(R.drawable.ic_info, true, false);
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            getLastOS(numberCalls);
        } catch (Exception e) { Log.e(TAG, "getLastOS: " + numberCalls + "|" + viewBoxDialog + "|Message: " + e.getMessage()); }
    }
    public void getInfoLastDispatch(int numberCalls, int messageID, boolean viewBoxDialog){
        try {
            if (viewBoxDialog) setVisibleBoxDialog(R.drawable.ic_info, true, false);
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            getInfoLastDispatch(numberCalls, messageID);
        } catch (Exception e) { Log.e(TAG, "getInfoLastDispatch: " + numberCalls + "|" + viewBoxDialog + "|Message: " + e.getMessage()); }
    }
    public void setDispatchStatusRenew(int numberCalls, String corridaId, boolean viewBoxDialog) {
        try {
            if (viewBoxDialog) setVisibleBoxDialog(R.drawable.ic_info, true, false);
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            setDispatchStatusRenew(numberCalls, corridaId);
        } catch (Exception e) { Log.e(TAG, "setDispatchStatusRenew: " + numberCalls + "|" + viewBoxDialog + "|Message: " + e.getMessage()); }
    }
    public void setDispatchTripulado(int numberCalls, String corridaId, boolean viewBoxDialog) {
        try {
            if (viewBoxDialog) setVisibleBoxDialog(R.drawable.ic_info, true, false);
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            setDispatchTripulado(numberCalls, corridaId);
        } catch (Exception e) { Log.e(TAG, "setDispatchTripulado: " + numberCalls + "|" + viewBoxDialog + "|Message: " + e.getMessage()); }
    }
    public void getLastCorrida(int numberCalls, boolean viewBoxDialog) {
        try {
            if (viewBoxDialog) setVisibleBoxDialog(R.drawable.ic_info, true, false);
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            getLastCorrida(numberCalls);
        } catch (Exception e) { Log.e(TAG, "getLastCorrida: " + numberCalls + "|" + viewBoxDialog + "|Message: " + e.getMessage()); }
    }
    /**
     * Same pattern, but a fresh request shows the locating text instead of the sending text.
     */
    public void getListBusinessName(int numberCalls, String filter, boolean viewBoxDialog) {
        try {
            if (viewBoxDialog) setVisibleBoxDialog(R.drawable.ic_info, true, false);
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_locating));
            }
            getListBusinessName(numberCalls, filter);
        } catch (Exception e) { Log.e(TAG, "getListBusinessName: " + numberCalls + "|" + filter + "|" + viewBoxDialog + "|Message: " + e.getMessage()); }
    }
    /**
     * viewBoxDialog is accepted but only logged, and no dialog is shown or changed.
     */
    public void getBusinessName(int numberCalls, String code, boolean viewBoxDialog) {
        try {
            if (numberCalls == 0) {
                cancelCommand = false;
            }
            getBusinessName(numberCalls, code);
        } catch (Exception e) { Log.e(TAG, "getBusinessName: " + numberCalls + "|" + code + "|" + viewBoxDialog + "|Message: " + e.getMessage()); }
    }
    public void setRemoveDispatch(int numberCalls, String corridaId, boolean viewBoxDialog) {
        try {
            if (viewBoxDialog) setVisibleBoxDialog(R.drawable.ic_info, true, false);
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            setRemoveDispatch(numberCalls, corridaId);
        } catch (Exception e) { Log.e(TAG, "setRemoveDispatch: " + numberCalls + "|" + viewBoxDialog + "|Message: " + e.getMessage()); }
    }
    /**
     * Always sends with numberCalls 1 and never touches the dialog or cancelCommand. Its handler
     * does not retry.
     */
    public void getVtrsPerimeter(String lat, String lon) {
        try {
            getVtrsPerimeter(1, lat, lon);
        } catch (Exception e) { Log.e(TAG, "getVtrsPerimeter: " + lat +"|" + lon + "|Message: " + e.getMessage()); }
    }
    public void setRating(int numberCalls, int corridaID, float rating, String obs, boolean viewBoxDialog) {
        try {
            if (viewBoxDialog) setVisibleBoxDialog(R.drawable.ic_info, true, false);
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            setRating(numberCalls, corridaID, rating, obs);
        } catch (Exception e) { Log.e(TAG, "setRating: " + corridaID + "|" + rating + "|" + obs + "|Message: " + e.getMessage()); }
    }
    public void setDispatchMessage(int numberCalls, String corridaId, long messageId, String message, boolean viewBoxDialog){
        try {
            if (viewBoxDialog) setVisibleBoxDialog(R.drawable.ic_info, true, false);
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            setDispatchMessage(numberCalls, corridaId, messageId, message);
        } catch (Exception e) { Log.e(TAG, "setDispatchMessage: " + numberCalls + "|" + corridaId + "|" + messageId + "|" + message + "|" + viewBoxDialog + "|Message: " + e.getMessage()); }
    }
    public void setPayment(int numberCalls, String corridaId, String type, String valor, String authentication, boolean viewBoxDialog){
        try {
            if (viewBoxDialog) setVisibleBoxDialog(R.drawable.ic_info, true, false);
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            setPayment(numberCalls, corridaId, type, valor, authentication);
        } catch (Exception e) { Log.e(TAG, "setPayment: " + numberCalls + "|" + corridaId + "|" + type + "|" + valor + "|" + viewBoxDialog + "|Message: " + e.getMessage()); }
    }
    /**
     * The result comes back through onDownloadPhotoDispatchHttp, which stores the photo on the
     * ride.
     */
    public void downloadPhotoDispatch(String corridaId, String driverProfile) {
        try {
            dispApi.downloadPhotoDispatch(corridaId, driverProfile);
        } catch (Exception e) { Log.e("", e.getMessage()); }
    }

    /**
     * Rebuilds only the fields that are null, so a live instance keeps its adapters and client.
     * The HTTP client is created here from ctx rather than the Activity, and its listener is
     * attached only when the client itself is new.
     */
    public void restoreClass(Activity act, Context ctx, ClsDialog stateDialog) {
        if (this.act == null) this.act = act;
        if (this.ctx == null) this.ctx = ctx;
        if (token == null) this.token = App.getAppStatus().getCrypto().getTokenSalt();
        if (daoDisp == null) this.daoDisp = new ClsDispatchAdapter(this.ctx);
        if (daoRoute == null) this.daoRoute = new ClsRouterAdapter(this.ctx);
        if (daoMessage == null) this.daoMessage = new ClsMessageAdapter(this.ctx);
        if (dispApi == null) {
            dispApi = new ClsDispatchAsyncHttpClient(this.ctx);
            dispHttpListener();
        }
        if (boxDialog == null) {
            this.boxDialog = new ActDialog(this.act, this.ctx);
            boxDialogListener();
        } else {
            // stateDialog comes from getStateBoxDialog, which returns null when no dialog was
            // showing. In that case an existing dialog is left as it is.
            if ( stateDialog != null )
            {
                // A dialog that was closing is dismissed rather than restored.
                if (stateDialog.getStatusDialog() == ClsDialog.TypeStatusDialog.CLOSING) { boxDialog.dismiss(); }
                else {
                    // A new dialog bound to the current Activity replaces the old one. The
                    // listener is reattached first, then show applies the saved icon, progress and
                    // cancel settings, and setDlg restores the rest of the saved state.
                    boxDialog = new ActDialog(this.act, ctx);
                    boxDialogListener();
                    boxDialog.show(stateDialog.getIco(), stateDialog.isVisibleProgress(), stateDialog.isAtiveCancel());
                    boxDialog.setDlg(stateDialog);
                }
            }
        }
        // Covers an instance restored with no listener list, so the on* loops and addListener do
        // not fail.
        if (dispListeners == null) dispListeners = new ArrayList<>();
    }
    /**
     * Returns the dialog state only while the dialog is visible, which tells restoreClass whether
     * to rebuild it.
     */
    public ClsDialog getStateBoxDialog() {
        if (boxDialog != null && boxDialog.isShowing()) return boxDialog.getDlg();
        else return null;
    }
    /**
     * Shows the dialog when it is hidden, hides it when it is visible, and does nothing when there
     * is no dialog.
     */
    private void setVisibleBoxDialog(int ico, boolean progressBarVisible, boolean ativeCancel) { if (boxDialog != null) { if (!boxDialog.isShowing()) boxDialog.show(ico, progressBarVisible, ativeCancel); else boxDialog.hide(); } }
    private void setGoneBoxDialog() { boxDialog.dismiss(); }
    /**
     * Each notifier below forwards one result to the registered listener. Handlers call them
     * directly, and the dialog's onDismiss calls them after a timed message.
     */
    private void onGetTaxiPost(String corridaID) { for (IneDispatch listener : dispListeners) listener.onGetTaxiPost(corridaID); }
    private void onSetCancelDispatch(TypeRespInfoDispatch typeRespInfoDispatch) { for (IneDispatch listener : dispListeners) listener.onSetCancelDispatch(typeRespInfoDispatch); }
    private void onGetInfoDispatch(TypeRespInfoDispatch typeRespInfoDispatch, String corridaId) { for (IneDispatch listener : dispListeners) listener.onGetInfoDispatch(typeRespInfoDispatch, corridaId); }
    private void onGetLastOS(TypeRespInfoDispatch typeRespInfoDispatch, String corridaId, String msg) { for (IneDispatch listener : dispListeners) listener.onGetLastOS(typeRespInfoDispatch, corridaId, msg); }
    private void onGetInfoLastDispatch(TypeRespInfoDispatch typeRespInfoDispatch) { for (IneDispatch listener : dispListeners) listener.onGetInfoLastDispatch(typeRespInfoDispatch);}
    private void onSetDispatchStatusRenew(TypeRespInfoDispatch typeRespInfoDispatch) { for (IneDispatch listener : dispListeners) listener.onSetDispatchStatusRenew(typeRespInfoDispatch); }
    private void onSetDispatchTripulado(TypeRespInfoDispatch typeRespInfoDispatch) {  for (IneDispatch listener : dispListeners) listener.onSetDispatchTripulado(typeRespInfoDispatch); }
    private void onGetLastCorrida(TypeRespInfoDispatch typeRespInfoDispatch) {  for (IneDispatch listener : dispListeners) listener.onGetLastCorrida(typeRespInfoDispatch); }
    private void onGetListBusinessName(TypeRespInfoDispatch typeRespInfoDispatch, Object value) {  for (IneDispatch listener : dispListeners) listener.onGetListBusinessName(typeRespInfoDispatch, value); }
    private void onGetBusinessName(TypeRespInfoDispatch typeRespInfoDispatch, String name) {  for (IneDispatch listener : dispListeners) listener.onGetBusinessName(typeRespInfoDispatch, name); }
    private void onSetRemoveDispatch(TypeRespInfoDispatch typeRespInfoDispatch) {  for (IneDispatch listener : dispListeners) listener.onSetRemoveDispatch(typeRespInfoDispatch); }
    private void onGetVtrsPerimeter(TypeRespInfoDispatch typeRespInfoDispatch, List<ClsMarkerTaxi> makers) {  for (IneDispatch listener : dispListeners) listener.onGetVtrsPerimeter(typeRespInfoDispatch, makers); }
    private void onSetRating(TypeRespInfoDispatch typeRespInfoDispatch, Object value) {  for (IneDispatch listener : dispListeners) listener.onSetRating(typeRespInfoDispatch, value); }
    private void onGetLstMessage(TypeRespInfoDispatch typeRespInfoDispatch, boolean alert) { for (IneDispatch listener : dispListeners) listener.onGetLstMessage(typeRespInfoDispatch, alert); }
    private void onDownloadPhotoDispatch(TypeRespInfoDispatch typeRespInfoDispatch) { for (IneDispatch listener : dispListeners) listener.onDownloadPhotoDispatch(typeRespInfoDispatch); }
    private void onSetPayment(TypeRespInfoDispatch typeRespInfoDispatch, Object value) { for (IneDispatch listener : dispListeners) listener.onSetPayment(typeRespInfoDispatch, value); }
    /**
     * Replaces any existing listener, so registering a second screen silences the first.
     */
    public void addListener(IneDispatch listener){ if ( dispListeners.size() > 0 ){dispListeners.clear();} dispListeners.add(listener); }

    public int describeContents() { return 0; }
    /**
     * Hides a visible dialog before writing, and writes only mData, so the other fields must be
     * rebuilt by restoreClass after the Parcel is read.
     */
    public void writeToParcel(Parcel out, int flags) {
        if (boxDialog != null && boxDialog.isShowing()) { boxDialog.hide(); }
        out.writeInt(mData);
    }
    public static final Parcelable.Creator<CtrDispatch> CREATOR = new Parcelable.Creator<CtrDispatch>() {
        public CtrDispatch createFromParcel(Parcel in) { return new CtrDispatch(in); }
        public CtrDispatch[] newArray(int size) { return new CtrDispatch[size]; }
    };
    /**
     * Returns true as soon as any message has origin 2, and false for a null or empty list. The
     * info handlers pass the result as the alert flag for onGetLstMessage.
     */
    private boolean isNotification(ArrayList<ClsMessage> message){
        if (message != null)
            for (ClsMessage value : message)
                if (value.getOrigin() == 2) return true;
        return false;
    }
}
