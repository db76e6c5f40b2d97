/*
 * Tracks one taxi ride live and lists recent rides, using updates from the SerDispatch service.
 * The ride to watch is stored as "corridaId" in the "SerDisp" shared preferences before the
 * service starts. Once the service is bound, each ClsRide it sends through onDispatch goes to
 * loadInfoDispatch. That method fills the detail texts and map markers, then controlScreen turns
 * the ride's status flag into a ClsDispatchLayout, which refreshDataLayout and refreshDataView
 * apply. Actions such as cancel, renew and rating go through CtrDispatch, and their results come
 * back through the IneDispatch listener. Screen state is saved in onSaveInstanceState and rebuilt
 * in restoreActivity.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.AdpHistory;
import br.com.telletec.taxion.adapter.AdpMenuRide;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsCustomRelativeLayout;
import br.com.telletec.taxion.model.ClsDestiny;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsDispatchLayout;
import br.com.telletec.taxion.model.ClsHistory;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.ClsRoute;
import br.com.telletec.taxion.model.ClsStatusDispatch;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.model.IneHistory;
import br.com.telletec.taxion.util.ClsUtil;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActDispatch extends FragmentActivity implements 
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        OnMapReadyCallback {

	/**
	 * Log tag used for the trace line written when the service delivers a ride update.
	 */
	private final String TAG = ActDispatch.class.getSimpleName();

    // GOOGLE MAPS
    private GoogleApiClient mGoogleApiClient;
    /**
     * Map fragment from the layout. Its getMapAsync call hands the GoogleMap to onMapReady later,
     * so gMap stays null until that callback has run.
     */
    private SupportMapFragment mapFragment;
    private GoogleMap gMap;
    /**
     * Marker on the passenger's pickup point. viewMarkerMaps adds it once per ride, and
     * clearActivity is the only place that removes it.
     */
    private Marker markerUser;
    /**
     * Driver marker. viewMarkerMaps replaces, slides or removes it, and clearActivity removes it
     * together with the user marker.
     */
    private Marker markerTaxi;
    /**
     * Kept as a field, but fitMapToMarkers assigns a new builder on every run, so no fit reuses
     * points from an earlier one.
     */
    private LatLngBounds.Builder builder;

    // SERVER
    private SerDispatch mServ;
    /**
     * Set when bindService is called, so doUnbindService in onDestroy calls unbindService at most
     * once per binding.
     */
    private boolean mIsBound = false;
    /**
     * Every use is a null-checked interrupt, made before monitoring switches ride, opens rating,
     * restarts after payment or closes.
     */
    private Thread thrMonitorDispatch;
    /**
     * Driver data built in onDispatch from the last point of the ride's route. On the next update
     * it becomes taxiOld.
     */
    private ClsMarkerTaxi taxi;
	/**
	 * Driver data from the previous update. viewMarkerMaps compares its latitude with the new one
	 * to decide between sliding, keeping or replacing the marker. Set to null by loadListeners and
	 * clearActivity.
	 */
	private ClsMarkerTaxi taxiOld;

    // COMPONENT UI
    private ActDialog loadingDialog;

    /**
     * The layers below are shown and hidden as a group by viewLayoutNew, viewLayout and
     * viewDetails. lytMaps is a custom layout that reports size changes, which loadListeners uses
     * to refit the map.
     */
    private RelativeLayout lytFooter;
    private ClsCustomRelativeLayout lytMaps;
    private RelativeLayout lytHistory;
    private RelativeLayout lytDetails;
    private RelativeLayout lytAwaitingDispatch;
    private LinearLayout lytAction;
    private RelativeLayout lytStatus;
    private RelativeLayout btnMap;
    /**
     * Footer action buttons. refreshDataView sets their visibility from the flags of the current
     * ClsDispatchLayout.
     */
    private Button btnTripulado;
    private Button btnCancel;
    private Button btnDetails;
    private Button btnOngoing;
    private Button btnHistory;
    private Button btnConfirmPayment;
    private Button btnRating;

    /**
     * Unread-message badge, the footer status label, and the countdown label of the
     * awaiting-dispatch screen.
     */
    private TextView lblCountMessageNotRead, txtStatus, txtTimer;
    private ImageView btnMessage;
    private ImageView ivLoading, ivStatus, ivScheduled;
    private TextView txtScheduledTime;
    private TextView txtScheduledDate;
    private TextView txtInfoDispatch, txtOs, txtPlaca, txtViatura, txtCooperado, txtCooperadoPhone;
    private TextView txtCoop, txtCoopPhone;
    private TextView txtDestination, txtValor, txtMarca, txtModelo, txtPrevision, txtOrigin;
    private ImageView ivPhoto, btnMenu;

    /**
     * Frame animations read from the backgrounds of ivLoading and ivStatus. They are kept so the
     * running one can be stopped before another starts and when the screen closes.
     */
    private AnimationDrawable frameAniLoading;
    private AnimationDrawable frameAniDispatch;

    // OBJECTS LOGIC
    private CtrDispatch ctrDisp;
    /**
     * Map centre for a fresh start, read from the intent's latitude and longitude extras. It is
     * saved as the text "lat|lng" and parsed back on restore.
     */
    private LatLng addressConfig;
    /**
     * Latest ride received from the service, or restored from the bundle. Button and dialog
     * handlers read its id and status.
     */
    private ClsRide ride;
    /**
     * True when onCreate received a saved bundle. onMapReady uses it to centre either on
     * addressConfig or on the ride's pickup point.
     */
    private boolean savedInstanceState;
    private ImageButton btnBack;
    /**
     * Countdown timer of the awaiting-dispatch screen. It is cancelled before a new one is
     * scheduled, and also by clearActivity, the scheduled animation and closeObjectMemory.
     */
    private Timer tmTimer;

    // LIST VIEW
    private ListView lst;
    /**
     * History adapter. loadDataHistory builds a new one on every call and re-adds its rating and
     * menu callbacks each time.
     */
    private AdpHistory adpHistory;

    /**
     * Seconds left in the dispatch countdown. It is loaded from the client's getTimeViatura
     * setting, and each timer tick that displays it lowers it by one.
     */
    private int countTimer;

    // STATUS DISPATCH
	private enum TypeAniDispatch {DISPATCH, LOADING, SCHEDULED}

    /**
     * Current state of each screen part. Each view method stores the value it applies here, so
     * other view methods can read it and onSaveInstanceState can keep it.
     */
    private ClsDispatchLayout.TypeLayout typeLayout = ClsDispatchLayout.TypeLayout.LOADING;
    private ClsDispatchLayout.TypeFoot typeFoot = ClsDispatchLayout.TypeFoot.GONE;
    private ClsDispatchLayout.TypeDetails typeDetails = ClsDispatchLayout.TypeDetails.GONE;
    /**
     * Selected tab. ONGOING shows the live ride, HISTORY shows the list. Several view methods only
     * touch the ride layers while ONGOING is selected.
     */
    private ClsDispatchLayout.TypeMenu typeMenu = ClsDispatchLayout.TypeMenu.ONGOING;

    /**
     * Set to true by closeObjectMemory. While it is true, getLastCorridaControl sends no request.
     * Every path that reopens a ride from history sets it back to false first.
     */
    private boolean cancelMonitor = false;
    /**
     * Saved, restored and reset to FIRST_ACCESS by clearActivity. The decisions in controlScreen
     * read statusDispatchNew instead.
     */
    private ClsDispatchLayout.TypeStatusDipatch statusDispatch = ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS;

    /**
     * Last flag applied by controlScreen, plus whether the next one counts as a first access.
     * Setting the status to "-1" with NONE before restarting the service makes the next flag
     * differ. controlScreen then treats it as a first access and runs its one-time steps: the
     * start animation, the default pane and the timeout dialog.
     */
    private ClsStatusDispatch statusDispatchNew = new ClsStatusDispatch();

    // VAR
    private ArrayList<ClsHistory> hisTemp;
    /**
     * Id of the ride on screen. It comes from the intent at start, from each update in
     * loadInfoDispatch, or from a reopened history entry. It is used for messages, rating lookups
     * and the timeout dialog.
     */
    private String corridaId = null;
	/**
	 * Screen mode from the intent. The value "A" makes the next successful onGetLastCorrida open
	 * the rating screen once; the field is then cleared.
	 */
	private String typeScreen = null;
    /**
     * Becomes true when the countdown runs out and starts over. From then on the dispatch text
     * shows msg_dispatch_8 instead of msg_dispatch_2. The MAPS case of viewLayout sets it back to
     * false.
     */
    private boolean countTimerLoop = false;

    /**
     * Layout built by the latest controlScreen call. It is reapplied when the ongoing tab is
     * pressed and is saved across recreation.
     */
    private ClsDispatchLayout statusDisp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on and lets the activity appear over the lock screen and dismiss it, so
        // ride updates can be seen without unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Slide-in transition on entry. closeActivity and callHistory play the matching slide-out.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        ClsUtil.setLanguage();

        setContentView(R.layout.lyt_act_dispatch_new);

        // Order matters here. Views are looked up first, and restoreActivity then creates
        // loadingDialog and ctrDisp. Only after that can dialogListeners and dispListeners attach
        // to them. Attaching earlier would dereference null objects.
        initializeObjects();
        loadListeners();
        restoreActivity(savedInstanceState);
        dialogListeners();
        dispListeners();
    }
    
    // INITIALIZE COMPONENTS UI
    private void initializeObjects(){
        // One exception from any lookup or cast ends this block silently, leaving the later fields
        // null.
        try{
            btnBack = (ImageButton) findViewById(R.id.imgBack);
            lblCountMessageNotRead = (TextView) findViewById(R.id.lblCountMessageNotRead);
            btnMessage = (ImageView) findViewById(R.id.btnMessage);
            btnOngoing = (Button) findViewById(R.id.btnOngoing);
            btnHistory = (Button) findViewById(R.id.btnHistory);
            lytMaps = (ClsCustomRelativeLayout) findViewById(R.id.lytMaps);
            lytHistory = (RelativeLayout) findViewById(R.id.lytHistory);
            lytAwaitingDispatch = (RelativeLayout) findViewById(R.id.lytAwaitingDispatch);
            lytDetails = (RelativeLayout) findViewById(R.id.lytDetails);
            lytFooter = (RelativeLayout) findViewById(R.id.lytFooter);
            lytAction = (LinearLayout) findViewById(R.id.lytAction);
            lytStatus = (RelativeLayout) findViewById(R.id.lytStatus);

            txtStatus = (TextView) findViewById(R.id.txtStatus);
            txtTimer = (TextView) findViewById(R.id.txtTimer);
            ivLoading = (ImageView) findViewById(R.id.ivLoading);
            // Backgrounds are set here because animationDispatch later casts each background to
            // AnimationDrawable and starts it.
            ivLoading.setBackgroundResource(R.drawable.list_image_loading);
            ivStatus = (ImageView) findViewById(R.id.ivStatus);
            ivStatus.setBackgroundResource(R.drawable.list_image_awaiting_dispatch);
            ivScheduled = (ImageView) findViewById(R.id.ivScheduled);
            txtScheduledTime = (TextView) findViewById(R.id.txtScheduledTime);
            txtScheduledDate = (TextView) findViewById(R.id.txtScheduledDate);
            txtInfoDispatch = (TextView) findViewById(R.id.txtInfoDispatch);
            btnMap = (RelativeLayout) findViewById(R.id.btnMap);
            btnDetails = (Button) findViewById(R.id.btnDetails);
            btnTripulado = (Button) findViewById(R.id.btnTripulado);
            btnCancel = (Button) findViewById(R.id.btnCancel);
            btnConfirmPayment = (Button) findViewById(R.id.btnConfirmPayment);
            btnRating = (Button) findViewById(R.id.btnRating);

            lst = (ListView) findViewById(R.id.lvHistory);
            ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
            txtOs = (TextView) findViewById(R.id.txtOs);
            txtPlaca = (TextView) findViewById(R.id.txtPlaca);
            txtViatura = (TextView) findViewById(R.id.txtViatura);
            txtCooperado = (TextView) findViewById(R.id.txtCooperado);
            txtCooperadoPhone = (TextView) findViewById(R.id.txtCooperadoPhone);
            txtCoop = (TextView) findViewById(R.id.txtCoop);
            txtCoopPhone = (TextView) findViewById(R.id.txtCoopPhone);

            txtOrigin = (TextView) findViewById(R.id.txtOrigin);
            txtDestination = (TextView) findViewById(R.id.txtDestination);
            txtPrevision = (TextView) findViewById(R.id.txtPrevision);
            txtValor = (TextView) findViewById(R.id.txtValor);
            txtMarca = (TextView) findViewById(R.id.txtMarca);
            txtModelo = (TextView) findViewById(R.id.txtModelo);

            btnMenu = (ImageView) findViewById(R.id.btnMenu);
        }catch (Exception ignored){ }
    }

    // LOAD EVENTS COMPONENTS UI
    private void loadListeners() {
        // All listeners share one try block. An exception while registering one skips every
        // registration after it.
        try {
            // BACK
            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The back arrow closes with RESULT_CANCELED and stops the service. The
                    // hardware back key does the same when the map is not visible.
                    closeActivity(1);
                }
            });

            // CALL DRIVER
            txtCooperadoPhone.setFocusableInTouchMode(false);
            txtCooperadoPhone.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!txtCooperadoPhone.getText().toString().equals("")) {
                        dialogCall(getString(R.string.msg_dispatch_6), 5);
                    }
                }
            });

            // CALL COOP
            txtCoopPhone.setFocusableInTouchMode(false);
            // Screen id 2 makes onButton1 dial the number shown in txtCoopPhone.
            txtCoopPhone.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!txtCoopPhone.getText().toString().equals("")) {
                        dialogCall(getString(R.string.msg_dispatch_3), 2);
                    }
                }
            });

            // BUTTON ONGOING
            btnOngoing.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Reapplies the stored layout with animate false, which leaves the typeDetails
                    // field unchanged. The map or detail pane picked before switching tabs
                    // therefore comes back. With no layout built yet, the loading layer shows
                    // instead.
                    viewTypeMenu(ClsDispatchLayout.TypeMenu.ONGOING);

                    if (statusDisp != null) {
                        refreshDataLayout(statusDisp, false);
                        refreshDataView(statusDisp);
                    } else {
                        viewLayoutNew(ClsDispatchLayout.TypeLayout.LOADING);
                    }

                    // Refills texts and markers from the last ride. Passing false keeps the driver
                    // marker from sliding.
                    if (ride != null) {
                        loadInfoDispatch(ride, false);
                    }
                }
            });

            // BUTTON HISTORY
            btnHistory.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the footer and both panes for the history tab. Passing false to
                    // viewDetails keeps typeDetails, so returning to the ongoing tab can restore
                    // the same pane.
                    viewTypeMenu(ClsDispatchLayout.TypeMenu.HISTORY);
                    viewLayoutNew(ClsDispatchLayout.TypeLayout.HISTORY);
                    viewDetails(ClsDispatchLayout.TypeDetails.GONE, false);
                    viewLayoutFoot(ClsDispatchLayout.TypeFoot.GONE);
                }
            });

            // BUTTON TRIPULADO
            btnTripulado.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Needs a ride with a non-empty id. Otherwise an alert appears and closes
                    // itself after 3000 ms.
                    if (ride != null && !ride.getCorridaId().equals("")) {
                        setDispatchTripuladoControl(ride.getCorridaId());
                    } else {
                        loadingDialog.show(R.drawable.ic_alert, false, false);
                        loadingDialog.dismissTime(getString(R.string.lbl_no_os_found), 1, 3000, null);
                    }
                }
            });

            // Clears the previous driver data. The first update after setup then places the taxi
            // marker directly instead of sliding it.
            taxiOld = null;
            // BUTTON CANCEL
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ride != null && !ride.getCorridaId().equals("")) {
                        // Opens the confirmation prompt with screen id 3. Its yes button sends the
                        // cancel request for ride's id.
                        dialogCancelDispatch();
                    } else {
                        loadingDialog.show(R.drawable.ic_alert, false, false);
                        loadingDialog.dismissTime(getString(R.string.lbl_no_os_found), 1, 3000, null);
                    }
                }
            });

            // LIST VIEW HISTORY
            lst.setTextFilterEnabled(true);
            // A transparent cache colour hint keeps the list background visible while scrolling.
            lst.setCacheColorHint(0);
            lst.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long arg3) {
                    // Reopening a ride takes three steps. clearActivity drops the old ride's
                    // markers and texts. cancelMonitor is cleared so getLastCorridaControl works
                    // again. callDispatchSelect then points the service at the chosen id.
                    clearActivity();
                    cancelMonitor = false;
                    callDispatchSelect(adpHistory.getItemOs(position));
                }
            });

            // LIST VIEW HISTORY LONG CLICK
            lst.setOnItemLongClickListener(new OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                               int position, long arg3) {
                    // Entries without a latitude are reopened directly. The menu is offered only
                    // when a latitude exists, because its view-request entry parses it in
                    // callHistory.
                    if (adpHistory.getItemOs(position).getLat() == null) {
                        clearActivity();
                        cancelMonitor = false;
                        callDispatchSelect(adpHistory.getItemOs(position));
                    } else {
                        menuHistory(adpHistory.getItemOs(position), 0);
                    }

                    // Returns false, so the long click is reported as not consumed.
                    return false;
                }
            });

            /* *******************************************
                * LYT MAPS *
                ******************************************* */
            lytMaps.setEventChangedListener(new ClsCustomRelativeLayout.EventChangeListener() {
                @Override
                public void onSizeChanged() {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            fitMapToMarkers(null, 0);
                        }
                    }, 500);
                }

                @Override
                public void onActionUp() {
                }

                @Override
                public void onActionMove() {

                }

                @Override
                public void onActionDown() {

                }

            });
            /* **************************************************
                * EVENTS MENU DISPATCH *
                *************************************************** */
            // MENU HISTORY
            btnMenu.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flags P and ZR open mode 1, whose handler offers viewing the request and
                    // messaging. Every other flag opens mode 2, which also offers rating and
                    // cancelling. The entry is looked up by the current corridaId.
                    if (ride.getFlgStatus().equals("P") || ride.getFlgStatus().equals("ZR")) {
                        menuHistory(getRideHistory(corridaId), 1);
                    } else {
                        menuHistory(getRideHistory(corridaId), 2);
                    }
                }
            });

            // CLICK MESSAGE
            btnMessage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a ride id, a waiting dialog with screen id 7 appears. onScan for
                    // screen 7 opens the message screen once corridaId is known.
                    if (corridaId != null) {
                        callActMessage(corridaId, ride != null ? ride.getFlgStatus() : "", ride != null ? ride.getPhoto() : null);
                    } else {
                        dialogNotCorridaID();
                    }
                }
            });

            // CLICK CONFIRM PAYMENT
            btnConfirmPayment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens payment with request code 12. A RESULT_OK answer makes
                    // onActivityResult restart monitoring of the same ride.
                    callActPayment(ride);
                }
            });

            // CLICK RATING
            btnRating.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rating from the footer button uses mode 1, while the history menus and
                    // adapter use mode 0. ActRating receives the mode unchanged.
                    ClsHistory his = getRideHistory(corridaId);
                    callActRating(his, 1);
                }
            });

            // CLICK MAP
            btnMap.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows the map pane and records MAP in typeDetails. The refit waits 500 ms so
                    // it runs after the map layer has become visible and has a size.
                    viewDetails(ClsDispatchLayout.TypeDetails.MAP, true);
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            fitMapToMarkers(null, 0);
                        }
                    }, 500);
                }
            });

            // CLICK DETAILS
            btnDetails.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows the detail pane and records DETAILS. The back key comes here when it
                    // leaves the map.
                    viewDetails(ClsDispatchLayout.TypeDetails.DETAILS, true);
                }
            });
        } catch (Exception ignored){ }
    }

    private void dispListeners() {
        // Handles results of CtrDispatch requests. Only SUCCESS results, plus OS_NOT_FOUND for the
        // last-request query, lead to any action; the remaining callbacks are empty.
        ctrDisp.addListener(new IneDispatch() {
            @Override
            public void onDownloadPhotoDispatch(TypeRespInfoDispatch typeResp) {
                if (typeResp == TypeRespInfoDispatch.SUCCESS) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rebuilds the history list from the stored rides, so photos
                            // downloaded in the meantime show up in the list.
                            loadDataHistory();
                            adpHistory.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void onSetRemoveDispatch(TypeRespInfoDispatch typeResp) {
                if (typeResp == TypeRespInfoDispatch.SUCCESS) {
                    // After a history entry is removed, the last-ride data is requested again. Its
                    // success callback then reloads the list.
                    getLastCorridaControl();
                }
            }

            @Override
            public void onSetRating(TypeRespInfoDispatch typeResp, Object obj) {

            }

            @Override
            public void onGetTaxiPost(String taxiId) {

            }

            @Override
            public void onGetVtrsPerimeter(TypeRespInfoDispatch typeResp, List<ClsMarkerTaxi> makers) {
            }

            @Override
            public void onGetInfoLastDispatch(TypeRespInfoDispatch typeResp) {
            }

            @Override
            public void onGetLastOS(TypeRespInfoDispatch typeResp, String osId, String msg) {
                if (typeResp == TypeRespInfoDispatch.OS_NOT_FOUND) {
                    // With no request found for the client, the screen closes with RESULT_OK and
                    // stops the service.
                    closeActivity(0);
                }
            }

            @Override
            public void onGetLastCorrida(TypeRespInfoDispatch typeResp) {
                if (typeResp == TypeRespInfoDispatch.SUCCESS) {
                    // Reloads the history. When the screen was opened with typeScreen "A", the
                    // rating screen opens once for the current ride in mode 0. typeScreen is
                    // cleared before that, so later reloads do not open it again.
                    loadDataHistory();

                    if(typeScreen != null && typeScreen.equals("A")) {
                        typeScreen = null;
                        ClsHistory his = getRideHistory(corridaId);
                        callActRating(his, 0);
                    }
                }
            }

            @Override
            public void onGetLstMessage(TypeRespInfoDispatch typeResp, boolean audio) {

            }

            @Override
            public void onSetCancelDispatch(TypeRespInfoDispatch typeResp) {
                if (typeResp == TypeRespInfoDispatch.SUCCESS) {
                    // A confirmed cancel closes the screen with RESULT_OK and stops the service.
                    closeActivity(0);
                }
            }

            @Override
            public void onSetDispatchTripulado(TypeRespInfoDispatch typeResp) {
                if (typeResp == TypeRespInfoDispatch.SUCCESS) {
                    // After the tripulado request succeeds, monitoring of the same ride restarts.
                    // The loading animation shows, and statusDispatchNew is reset so the next flag
                    // runs the first-access steps in controlScreen.
                    viewDetails(ClsDispatchLayout.TypeDetails.GONE, true);
                    animationDispatch(TypeAniDispatch.LOADING);
                    Intent intent = new Intent(ActDispatch.this, SerDispatch.class);
                    statusDispatchNew.setStatus("-1");
                    statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);
                    startService(intent);
                }
            }

            @Override
            public void onSetDispatchStatusRenew(TypeRespInfoDispatch typeResp) {
                if (typeResp == TypeRespInfoDispatch.SUCCESS) {
                    viewDetails(ClsDispatchLayout.TypeDetails.GONE, true);
                    animationDispatch(TypeAniDispatch.LOADING);

                    // Unlike the tripulado case, renewal clears the stored ride id first.
                    // SharedPreferences treats putString with null as removing the key, and
                    // commit() stores that before the service is started again.
                    SharedPreferences sharedPreferences = getSharedPreferences("SerDisp", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("corridaId", null);
                    editor.commit();

                    Intent intent = new Intent(ActDispatch.this, SerDispatch.class);
                    statusDispatchNew.setStatus("-1");
                    statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);
                    startService(intent);
                }
            }

            @Override
            public void onGetListBusinessName(TypeRespInfoDispatch typeResp, Object lst) {

            }

            @Override
            public void onGetBusinessName(TypeRespInfoDispatch typeResp, String businessName) {

            }

            @Override
            public void onGetInfoDispatch(TypeRespInfoDispatch typeResp, String corridaId) {

            }

            @Override
            public void onSetPayment(TypeRespInfoDispatch typeResp, Object obj) {

            }
        });
    }

    // CONTROL ACTIVITY
    private void restoreActivity(Bundle savedInstanceState) {
        try {
            // Stores whether a bundle exists. onMapReady, which may run later, reads this flag to
            // pick its starting camera.
            this.savedInstanceState = savedInstanceState != null;

            // The dialog and the map request are created on both paths. On the restore path,
            // restoreDialog may replace this dialog with one rebuilt from saved state.
            loadingDialog = new ActDialog(this, this);
            loadMaps();

            // START SERVER
            if (savedInstanceState == null) {
                // Fresh start. The controller is created and the intent extras are read before
                // anything is written to the preferences.
                ctrDisp = new CtrDispatch(this);
                loadData();

				// The ride id, and the token when the crypto data has a salt, are written with
				// commit(). This stores them before startService asks the service to run.
				SharedPreferences sharedPreferences = getSharedPreferences("SerDisp", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if(App.getAppStatus().getCrypto() != null && App.getAppStatus().getCrypto().getTokenSalt() != null) {
                    editor.putString("token", App.getAppStatus().getCrypto().getTokenSalt());
                }

                editor.putString("corridaId", corridaId);
                editor.commit();

                // The service is both started and bound. Starting keeps it running independently
                // of the binding, and binding delivers mServ so serListerners can receive ride
                // updates.
                Intent intent = new Intent(this, SerDispatch.class);
                animationDispatch(TypeAniDispatch.LOADING);
                startService(intent);
                doBindService(intent);
                loadDataHistory();
                // Requests the last ride. Its success callback reloads the history and may open
                // the rating screen.
                getLastCorridaControl();
            } else {
                // The app status is restored first, because later steps read App.getAppStatus().
                // The controller is then deserialized and reattached to this activity together
                // with its own dialog state.
                App.setAppStatus((ClsAppStatus) savedInstanceState.getSerializable("appStatus"));
                restoreDialog((ClsDialog) savedInstanceState.getSerializable("dialogMain"));
                ctrDisp = (CtrDispatch) savedInstanceState.getSerializable("ctrDisp");
                ctrDisp.restoreClass(this, this, (ClsDialog) savedInstanceState.getSerializable("dialog"));
                // addressConfig comes back from the "lat|lng" text. The pipe is escaped because
                // split takes a regular expression. For example, "-23.5|-46.6" yields -23.5 and
                // -46.6.
                String[] value = savedInstanceState.getString("addressConfig").split("\\|");
                addressConfig = new LatLng(Double.parseDouble(value[0]), Double.parseDouble(value[1]));
                ride = (ClsRide) savedInstanceState.getSerializable("ride");

                corridaId = savedInstanceState.getString("corridaId");
                typeScreen = savedInstanceState.getString("typeScreen");
                countTimerLoop = savedInstanceState.getBoolean("countTimerLoop");
                statusDispatch = (ClsDispatchLayout.TypeStatusDipatch) savedInstanceState.getSerializable("statusDispatch");
                cancelMonitor = savedInstanceState.getBoolean("cancelMonitor");
                // Restored as one less than the saved value: a saved 12 comes back as 11.
                countTimer = savedInstanceState.getInt("countTimer") - 1;
                // The history comes from the saved list here instead of being reloaded from the
                // controller.
                loadDataHistory((ArrayList<ClsHistory>) savedInstanceState.getSerializable("hisTemp"));
                // viewDetails runs first, so the MAPS case of viewLayoutNew reads the restored
                // typeDetails when it picks between the map and the detail pane.
                viewDetails((ClsDispatchLayout.TypeDetails) savedInstanceState.getSerializable("typeDetails"), true);
                viewLayoutNew((ClsDispatchLayout.TypeLayout) savedInstanceState.getSerializable("typeLayout"));
                viewTypeMenu((ClsDispatchLayout.TypeMenu) savedInstanceState.getSerializable("typeMenu"));

                statusDisp = (ClsDispatchLayout) savedInstanceState.getSerializable("statusDisp");

                if (statusDisp != null) {
                    refreshDataView(statusDisp);
                }

                // The branch depends on mServ, which only onServiceConnected sets. The last branch
                // starts and binds the service again.
                if (mServ != null && mServ.isRunning() && typeMenu == ClsDispatchLayout.TypeMenu.ONGOING) {
                    viewLayoutFoot((ClsDispatchLayout.TypeFoot) savedInstanceState.getSerializable("typeFoot"));
                    animationDispatch(TypeAniDispatch.LOADING);
                } else {
                    // With a saved ride, texts and markers are refilled. The saved panes and
                    // footer are applied afterwards, overriding the layout that loadInfoDispatch
                    // set.
                    if (ride != null && mServ != null) {
                        loadInfoDispatch(ride, false);

                        viewDetails((ClsDispatchLayout.TypeDetails) savedInstanceState.getSerializable("typeDetails"), true);
                        viewLayoutNew((ClsDispatchLayout.TypeLayout) savedInstanceState.getSerializable("typeLayout"));
                        viewLayoutFoot((ClsDispatchLayout.TypeFoot) savedInstanceState.getSerializable("typeFoot"));
                    } else {
                        // Otherwise the panes and footer are cleared and the service is started
                        // and bound again. The loading animation shows only when the ongoing tab
                        // is selected.
                        Intent intent = new Intent(this, SerDispatch.class);
                        viewDetails(ClsDispatchLayout.TypeDetails.GONE, false);
                        viewLayoutFoot(ClsDispatchLayout.TypeFoot.GONE);

                        if (typeMenu == ClsDispatchLayout.TypeMenu.ONGOING) {
                            animationDispatch(TypeAniDispatch.LOADING);
                        }

                        startService(intent);
                        doBindService(intent);
                    }
                }
            }

            // Runs on both paths. It reloads countTimer from the client setting and shows the chat
            // views when messaging is enabled on the ongoing tab.
            loadDataView();
        } catch (Exception e) {
            // Any failure during setup or restore is only logged, so the screen may stay partly
            // initialised.
            Log.e("ActMain", "restoreActivity: " + e.getMessage());
        }
    }

    private void serListerners(){
        // Registered each time the service binds. Photo downloads reload the list, OS messages
        // show a timed dialog, and ride updates go to loadInfoDispatch.
        mServ.addListener(new SerDispatch.IneDispatchServer(){
            @Override
            public void onDownloadPhotoDispatch() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the UI thread, because the list and its adapter must be
                        // changed there.
                        loadDataHistory();
                        adpHistory.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onGetLastOSMessage(final String message, final boolean close) {
                callGetLastOSMessage(message, close);
            }

            @Override
            public void onDispatch(final ClsRide rid) {
                Log.i(TAG, "onDispatch: " + (rid != null ? rid.toString() : null));

                // taxiOld takes the previous driver data before the null check. A null update
                // therefore still shifts it, while ride and taxi keep their values.
                taxiOld = taxi;
                if (rid != null) {
                    ride = rid;

                    // The driver position is the last point of the route. A ride without a route
                    // keeps the previous taxi object.
                    if (ride.getRoute() != null) {
                        taxi = new ClsMarkerTaxi();
                        taxi.setIco(R.drawable.marker_taxi);
                        taxi.setTitulo("TAXI");
                        taxi.setPosition(new LatLng(ride.getRoute().get(ride.getRoute().size() - 1).getLat(), ride.getRoute().get(ride.getRoute().size() - 1).getLng()));
                    }

                    // Passes true so a change in driver position slides the marker instead of
                    // jumping.
                    loadInfoDispatch(ride, true);
                }
            }
        });
    }

    private void callGetLastOSMessage(final String message, final boolean close) {
        // Posted to the UI thread and then delayed 500 ms before the info dialog shows.
        // dismissTime closes it after 3000 ms and passes screen id 10 and the close flag.
        // onDismiss for screen 10 closes the activity when the result is true and the ongoing tab
        // is selected.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.show(R.drawable.ic_info, false, false);
                        loadingDialog.dismissTime(message, 10, 3000, close);
                    }
                },500);
            }
        });
    }

    // ACTIVITY ON SAVE DATA
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones read in restoreActivity. addressConfig is read field by
        // field, so it must be set before the state is saved.
        savedInstanceState.putSerializable("appStatus", App.getAppStatus());
        savedInstanceState.putSerializable("dialogMain", loadingDialog.getDlg());
        savedInstanceState.putSerializable("dialog", ctrDisp.getStateBoxDialog());
        savedInstanceState.putSerializable("ctrDisp", ctrDisp);
        savedInstanceState.putString("addressConfig", String.valueOf(addressConfig.latitude) + "|" + String.valueOf(addressConfig.longitude));
        savedInstanceState.putSerializable("ride", ride);
        savedInstanceState.putSerializable("statusDispatch", statusDispatch);
        savedInstanceState.putSerializable("statusDisp", statusDisp);
        savedInstanceState.putBoolean("cancelMonitor", cancelMonitor);
        savedInstanceState.putSerializable("hisTemp", hisTemp);
        savedInstanceState.putSerializable("typeDetails", typeDetails);
        savedInstanceState.putSerializable("typeLayout", typeLayout);
        savedInstanceState.putSerializable("typeFoot", typeFoot);
        savedInstanceState.putSerializable("typeMenu", typeMenu);
        savedInstanceState.putInt("countTimer", countTimer);
        savedInstanceState.putString("corridaId", corridaId);
        savedInstanceState.putString("typeScreen", typeScreen);
        savedInstanceState.putBoolean("countTimerLoop", countTimerLoop);
    }

    // RESTORE DIALOG
    private void restoreDialog(ClsDialog stateDialog) {
        // Only a dialog that was visible when the state was saved is restored.
        if (stateDialog != null && stateDialog.isVisible()) {
            if (stateDialog.getStatusDialog() == ClsDialog.TypeStatusDialog.CLOSING) {
                // A dialog that was already closing is dismissed instead of shown again.
                loadingDialog.dismiss();
            } else {
                // Otherwise a new ActDialog is shown with the saved icon, progress and cancel
                // settings and given the saved state. It replaces loadingDialog before onCreate
                // calls dialogListeners, so the listeners attach to this new instance.
                loadingDialog = new ActDialog(this, this);
                loadingDialog.show(stateDialog.getIco(), stateDialog.isVisibleProgress(), stateDialog.isAtiveCancel());
                loadingDialog.setDlg(stateDialog);
            }
        }
    }

    // SELECTED DISPATCH
    private void callDispatchSelect(ClsHistory his) {
        // Switches monitoring to another ride. It shows the loading layer, then stores the new id
        // with commit() before the service is started. It also selects the ongoing tab and resets
        // statusDispatchNew, so the first flag for the new ride counts as a first access.
        if (thrMonitorDispatch != null)
            thrMonitorDispatch.interrupt();
        viewDetails(ClsDispatchLayout.TypeDetails.GONE, true);
        viewLayoutNew(ClsDispatchLayout.TypeLayout.LOADING);
        animationDispatch(TypeAniDispatch.LOADING);
        SharedPreferences sharedPreferences = getSharedPreferences("SerDisp", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("corridaId", his.getCorridaId());
        editor.commit();
        corridaId = his.getCorridaId();

        Intent intent = new Intent(this, SerDispatch.class);
        viewTypeMenu(ClsDispatchLayout.TypeMenu.ONGOING);
        statusDispatchNew.setStatus("-1");
        statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);
        startService(intent);
    }

    // CALL RATING
    private void callActRating(ClsHistory his, int mode) {
        // Opens rating with request code 10. A RESULT_OK answer makes onActivityResult request the
        // last ride again.
        if (thrMonitorDispatch != null) {
            thrMonitorDispatch.interrupt();
        }

        Intent intent = new Intent(ActDispatch.this, ActRating.class);
        intent.putExtra("his", his);
        intent.putExtra("mode", mode);
        startActivityForResult(intent, 10);
    }

    //CALL MESSAGE
    private void callActMessage(String corridaId, String status, byte[] photo) {
        // Marks the ride's messages read and clears the badge before opening the screen, so the
        // badge is already reset on return. onResume recounts through controlMessage.
        ctrDisp.setReadMessage(corridaId);
        lblCountMessageNotRead.setVisibility(View.GONE);
        btnMessage.setImageResource(R.drawable.ic_balloon_blue);

        Intent intent = new Intent(ActDispatch.this, ActMessage.class);
        intent.putExtra("corridaId", corridaId);
        intent.putExtra("status", status);
        intent.putExtra("photo", photo);
        startActivityForResult(intent, 11);
    }

    // CALL PAYMENT
    private void callActPayment(ClsRide ride) {
        // Request code 12 is what onActivityResult uses to restart monitoring after a confirmed
        // payment.
        Intent intent = new Intent(this, ActPayment.class);
        intent.putExtra("ride", ride);
        startActivityForResult(intent, 12);
    }

    // MENU HISTORY
    private void menuHistory(final ClsHistory his, final int modo) {
        // modo picks both the string array and the switch below, so each array's order must match
        // its case numbers. Mode 0 handles five entries, mode 1 two and mode 2 four.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ListAdapter adp;

        if (modo == 0)
            adp = new AdpMenuRide(this, AppSingleton
                    .getContext().getResources().getStringArray(R.array.menu_History));
        else if (modo == 1)
            adp = new AdpMenuRide(this, AppSingleton
                    .getContext().getResources().getStringArray(R.array.menu_History_1));
        else
            adp = new AdpMenuRide(this, AppSingleton
                    .getContext().getResources().getStringArray(R.array.menu_History_2));

        builder.setAdapter(adp, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (modo == 0) {
                    switch (which) {
                        case 0: // AVALIAR
                            callActRating(his, 0);
                            break;
                        case 1: // CANCELAR
                            // Removes the ride from the stored history. The success callback
                            // requests the last ride again, and that reloads the list.
                            setRemoveDispatchControl(his.getCorridaId());
                            break;
                        case 2: // REABRIR
                            clearActivity();
                            cancelMonitor = false;
                            callDispatchSelect(his);
                            break;
                        case 3: // VISUALIZAR PEDIDO
                            callHistory(his);
                            break;
                        case 4: // ENVIAR MENSAGEM
                            // Messaging can be disabled for the client, in which case an alert
                            // replaces the message screen. Mode 1 opens messages without this
                            // check.
                            if (App.getAppStatus().getCli().isViewMessage()) {
                                callActMessage(his.getCorridaId(), his.getFlgStatus(), his.getPhoto());
                            } else {
                                showDialogDisabledMessage();
                            }
                            break;
                    }
                    /* ************************************** */
                } else if (modo == 1) {
                    switch (which) {
                        case 0: // VISUALIZAR PEDIDO
                            callHistory(his);
                            break;
                        case 1: // ENVIAR MENSAGEM
                            callActMessage(his.getCorridaId(), his.getFlgStatus(), his.getPhoto());
                            break;
                    }
                } else {
                    switch (which) {
                        case 0: //AVALIAR
                            callActRating(his, 0);
                            break;
                        case 1: //CANCELAR
                            setRemoveDispatchControl(his.getCorridaId());
                            // Cancelling in mode 2 also moves to another ride. The history is
                            // copied, this entry removed, and the first remaining one reopened.
                            // For example, with three rides listed, cancelling one reopens the
                            // first of the other two. When it was the only one, the screen closes
                            // with RESULT_CANCELED.
                            ArrayList<ClsHistory> others = new ArrayList<>(hisTemp);
                            others.remove(his);

                            if (others.size() > 0) {
                                clearActivity();
                                cancelMonitor = false;
                                callDispatchSelect(others.get(0));
                            } else {
                                closeActivity(1);
                            }
                            break;
                        case 2: // VISUALIZAR PEDIDO
                            callHistory(his);
                            break;
                        case 3: // ENVIAR MENSAGEM
                            if (App.getAppStatus().getCli().isViewMessage()) {
                                callActMessage(his.getCorridaId(), his.getFlgStatus(), his.getPhoto());
                            } else {
                                showDialogDisabledMessage();
                            }
                            break;
                    }
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // DIALOG LISTENER
    private void dialogListeners() {
        // Screen ids link each dialog to its buttons: 2 and 5 are call prompts, 3 is the cancel
        // prompt, 4 is the timeout prompt, 7 is the waiting dialog, and 10 is the id passed by the
        // timeout and OS-message dialogs.
        loadingDialog.addListener(new IneDialog() {
            @Override
            public void onScan(int screenID, Object result) {
                // The waiting dialog gives way to the message screen once a ride id exists.
                if (screenID == 7 && corridaId != null) {
                    loadingDialog.dismiss();
                    callActMessage(corridaId, ride != null ? ride.getFlgStatus() : "", ride != null ? ride.getPhoto() : null);
                }
            }

            @Override
            public void onActionCode(int code) {

            }

            @Override
            public void onDismiss(int screenID, Object result) {
                // Screen 0 opens ActMain before closing with RESULT_OK. Screen 10 closes the
                // activity only when its result is true and the ongoing tab is selected.
                if (screenID == 0) {
                    startActivity(new Intent(ActDispatch.this, ActMain.class));
                    closeActivity(0);
                } else if (screenID == 10 && (Boolean) result && typeMenu == ClsDispatchLayout.TypeMenu.ONGOING) {
                    closeActivity(0);
                }
            }

            @Override
            public void onCancel(int screenID){
            }

            @Override
            public void onButton1(int screenID, Object result) {
                switch (screenID) {
                    case 2:
                        // Dials the number from the label that loadInfoDispatch filled, then
                        // dismisses the dialog. The cleanup in callPhone produces the tel: URI.
                        callPhone(txtCoopPhone.getText().toString());
                        loadingDialog.dismiss();
                        break;
                    case 3:
                        loadingDialog.dismiss();
                        // Cancels the current ride. Only the cancel button opens this prompt, and
                        // it checks ride and its id first.
                        setCancelDispatchControl(ride.getCorridaId());
                        break;
                    case 4:
                        loadingDialog.dismiss();
                        // Timeout prompt: yes renews the ride whose id dialogTimeOutDispatch
                        // attached to the buttons, and no cancels that same ride.
                        setDispatchStatusRenewControl((String) result);
                        break;
                    case 5:
                        callPhone(txtCooperadoPhone.getText().toString());
                        loadingDialog.dismiss();
                        break;
                }
            }

            @Override
            public void onButton2(int screenID, Object result) {
                switch (screenID) {
                    case 7:
                        // Cancelling the waiting dialog marks its close result as RESULT_OK before
                        // dismissing it.
                        loadingDialog.setResultClose(Activity.RESULT_OK);
                        loadingDialog.dismiss();
                        break;
                    case 4:
                        loadingDialog.dismiss();
                        setCancelDispatchControl((String) result);
                        break;
                    default:
                        loadingDialog.dismiss();
                        break;
                }
            }

            @Override
            public void onDismiss(Object result, Object typeResp, Object typeAction, String msg) {
            }
        });
    }

    // LOAD DATA
    private void loadData() {
        Intent intent = getIntent();
        // Without extras nothing is read, and corridaId and typeScreen stay null. getDouble
        // returns 0.0 for a missing coordinate.
        if (intent.getExtras() != null) {
            corridaId = intent.getExtras().getString("corridaId");
			typeScreen = intent.getExtras().getString("typeScreen");
            addressConfig = new LatLng(intent.getExtras().getDouble("latitude"), intent.getExtras().getDouble("longitude"));
        }

        // Shows "--" until the countdown writes its first number.
        txtTimer.setText("--");
    }

    // LOAD DATA VISUAL
    private void loadDataView() {
        // Reloads the countdown start from the client setting each time this runs.
        countTimer = App.getAppStatus().getCli().getTimeViatura();

        // Chat views are shown only when messaging is enabled for the client and the ongoing tab
        // is selected.
        if (App.getAppStatus().getCli().isViewMessage()) {
            if (typeMenu == ClsDispatchLayout.TypeMenu.ONGOING) {
                findViewById(R.id.lblChat).setVisibility(View.VISIBLE);
                findViewById(R.id.lytMessage).setVisibility(View.VISIBLE);
            }
        }
    }

    // LOADING MAPS
    private void loadMaps() {
        // The location client connects in onStart and disconnects in onStop. The map arrives
        // separately through onMapReady, and code that touches gMap relies on that callback having
        // run.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);
    }

    // CLEAR
    private void clearActivity() {
        // Resets the screen to an empty ride before another is selected. It stops the countdown,
        // removes both markers and blanks the detail texts.
        if (tmTimer != null)
            tmTimer.cancel();

        if (markerTaxi != null) {
            markerTaxi.remove();
            markerTaxi = null;
        }

        if (markerUser != null) {
            markerUser.remove();
            markerUser = null;
        }

        ivPhoto.setImageResource(R.drawable.ic_fotocooperado_medium);
        txtOs.setText("");
        txtPlaca.setText("");
        txtViatura.setText("");
        txtCooperado.setText("");
        txtCooperadoPhone.setText("");
        txtCoop.setText("");
        txtCoopPhone.setText("");

        txtOrigin.setText("");
        txtDestination.setText("");
        txtPrevision.setText("");
        txtValor.setText("");
        txtMarca.setText("");
        txtModelo.setText("");

        // Clearing both driver records makes the next update place the taxi marker directly, with
        // no slide from the previous ride.
        taxiOld = null;
        taxi = null;
        // Zooms out to level 13. The next ride's pickup point is then framed by fitMapToMarkers
        // when its user marker is added.
        gMap.animateCamera(CameraUpdateFactory.zoomTo(13));
        viewDetails(ClsDispatchLayout.TypeDetails.GONE, true);
        // Uses viewLayout rather than viewLayoutNew. Its MAPS case also resets countTimer and
        // countTimerLoop for the next ride.
        viewLayout(ClsDispatchLayout.TypeLayout.MAPS);

        viewLayoutFoot(ClsDispatchLayout.TypeFoot.GONE);
        statusDispatch = ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS;
    }

    // ANIMATION DISPATCH
    private void animationDispatch(TypeAniDispatch type) {
        // Only the ongoing tab switches to the awaiting layer. On the history tab, the texts and
        // animations change out of view.
        if (typeMenu == ClsDispatchLayout.TypeMenu.ONGOING) {
            viewLayoutNew(ClsDispatchLayout.TypeLayout.AWAITING_DISPATCH);
        }

        switch (type) {
            case LOADING:
                txtInfoDispatch.setText(getString(R.string.lbl_loading));
                txtTimer.setText(getString(R.string.lbl_pause));
                ivLoading.setVisibility(View.VISIBLE);
                txtTimer.setVisibility(View.VISIBLE);
                ivStatus.setVisibility(View.GONE);
                ivScheduled.setVisibility(View.GONE);
                txtScheduledTime.setVisibility(View.GONE);
                txtScheduledDate.setVisibility(View.GONE);

                // Posted to the view so it runs after the current UI work. Any previous animation
                // is stopped, and the loading frames restart from ivLoading's background.
                ivLoading.post(new Runnable() {
                    @Override
                    public void run() {
                        if (frameAniDispatch != null) {
                            frameAniDispatch.stop();
                            frameAniDispatch = null;
                        }
                        if (frameAniLoading != null) {
                            frameAniLoading.stop();
                            frameAniLoading = null;
                        }

                        frameAniLoading = (AnimationDrawable) ivLoading.getBackground();
                        frameAniLoading.start();
                    }
                });
                break;

            case DISPATCH:
                // After the countdown has wrapped once, the text reads msg_dispatch_8 instead of
                // msg_dispatch_2.
                if (countTimerLoop)
                    txtInfoDispatch.setText(getString(R.string.msg_dispatch_8));
                else
                    txtInfoDispatch.setText(getString(R.string.msg_dispatch_2));

                txtTimer.setText(getString(R.string.lbl_pause));

                ivLoading.setVisibility(View.VISIBLE);
                txtTimer.setVisibility(View.VISIBLE);
                ivStatus.setVisibility(View.VISIBLE);
                ivScheduled.setVisibility(View.GONE);
                txtScheduledTime.setVisibility(View.GONE);
                txtScheduledDate.setVisibility(View.GONE);

                if (tmTimer != null)
                    tmTimer.cancel();

                // Both the loading frames and the status frames run while waiting for a driver.
                // The older animations are stopped first, so each AnimationDrawable is started
                // from a known state.
                ivStatus.post(new Runnable() {
                    @Override
                    public void run() {
                        if (frameAniLoading != null) {
                            frameAniLoading.stop();
                            frameAniLoading = null;
                        }
                        if (frameAniDispatch != null) {
                            frameAniDispatch.stop();
                            frameAniDispatch = null;
                        }

                        frameAniLoading = (AnimationDrawable) ivLoading.getBackground();
                        frameAniLoading.start();

                        frameAniDispatch = (AnimationDrawable) ivStatus.getBackground();
                        frameAniDispatch.start();
                    }
                });

                if (tmTimer != null)
                    tmTimer.cancel();

                // Ticks every 1000 ms, starting at once, on the Timer thread. Each tick posts to
                // txtTimer so the label changes on the UI thread. Example with getTimeViatura 3:
                // the label shows 3, 2, 1, 0, after which countTimer is -1. The next tick reloads
                // 3, sets countTimerLoop and shows the wrap text without decrementing, so 3
                // appears again before 2.
                tmTimer = new Timer();
                tmTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        txtTimer.post(new Runnable() {

                            @Override
                            public void run() {
                                if (countTimer >= 0) {
                                    txtTimer.setText(String.valueOf(countTimer));
                                    countTimer -= 1;
                                } else if (countTimer == -1) {
                                    countTimerLoop = true;
                                    countTimer = App.getAppStatus().getCli().getTimeViatura();
                                    txtTimer.setText(String.valueOf(countTimer));
                                    txtInfoDispatch.setText(getString(R.string.msg_dispatch_8));
                                }
                            }
                        });
                    }
                }, 0, 1000);
                break;

            case SCHEDULED:
                // Scheduled rides show a time and date, which loadInfoDispatch fills when prog is
                // "S". The countdown and both animations are stopped.
                txtInfoDispatch.setText(getString(R.string.msg_dispatch_7));
                txtTimer.setText(getString(R.string.lbl_pause));

                ivLoading.setVisibility(View.GONE);
                txtTimer.setVisibility(View.VISIBLE);
                ivStatus.setVisibility(View.GONE);
                ivScheduled.setVisibility(View.VISIBLE);

                txtScheduledTime.setVisibility(View.VISIBLE);
                txtScheduledDate.setVisibility(View.VISIBLE);

                if (tmTimer != null)
                    tmTimer.cancel();

                if (frameAniDispatch != null) {
                    frameAniDispatch.stop();
                    frameAniDispatch = null;
                }
                if (frameAniLoading != null) {
                    frameAniLoading.stop();
                    frameAniLoading = null;
                }
                break;
        }
    }

    // CALL SERVER SET CANCEL DISPATCH
    private void setCancelDispatchControl(final String corridaId) {
        // These request wrappers all post the controller call to the UI thread and drop any
        // exception. Results arrive through the IneDispatch listener added in dispListeners.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ctrDisp.setCancelDispatch(0, corridaId, true);
                } catch (Exception ignored){ }
            }
        });
    }

    // CALL SERVER GET LAST ID
    private void getLastCorridaControl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Skipped once closeObjectMemory has set cancelMonitor, so no request is sent
                    // while the screen is closing.
                    if (!cancelMonitor)
                        ctrDisp.getLastCorrida(0, false);
                } catch (Exception ignored){ }
            }
        });
    }

    // CALL SERVER SET TRIPULADO
    private void setDispatchTripuladoControl(final String corridaId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ctrDisp.setDispatchTripulado(0, corridaId, true);
                } catch (Exception ignored){ }
            }
        });
    }

    // CALL SERVER SET DISPATCH RENEW
    private void setDispatchStatusRenewControl(final String corridaId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ctrDisp.setDispatchStatusRenew(0, corridaId, true);
                } catch (Exception ignored){ }
            }
        });
    }

    // SET REMOVE ID HISTORY
    private void setRemoveDispatchControl(final String corridaId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ctrDisp.setRemoveDispatch(0, corridaId, true);
                } catch (Exception ignored){ }
            }
        });
    }

    // ADD MARKER MAPS
    private Marker addMakerMap(LatLng local, String tit, int ico) {
        // Markers are drawn from a drawable resource. The caller keeps the returned Marker so it
        // can later move or remove it.
        return gMap.addMarker(new MarkerOptions()
                .position(local)
                .title(tit)
                .icon(BitmapDescriptorFactory.fromResource(ico)));
    }

    // CENTRALIZE MARKERS
    public void fitMapToMarkers(final LatLng positionEnd, long timerStart) {
        // Waits timerStart ms on a new Timer thread, then moves the camera on the UI thread. With
        // both markers, it frames the user marker plus either positionEnd or the taxi marker, with
        // 75 dp padding. With only the user marker, it zooms to level 15 on it.
        Timer tm = new Timer();
        tm.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (markerUser != null && markerTaxi != null) {
                                builder = new LatLngBounds.Builder();
                                builder.include(markerUser.getPosition());
                                builder.include(positionEnd == null ? markerTaxi.getPosition() : positionEnd);

                                gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), ClsUtil.convertDpToPixel(75, ActDispatch.this)));
                            } else if (markerUser != null) {
                                gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerUser.getPosition(), 15));
                            }
                        } catch (Exception e) {
                            // newLatLngBounds throws when the map view has not been laid out yet.
                            // The fallback then centres at zoom 15 on the taxi marker, or else on
                            // the user marker.
                            System.out.println(e.getMessage());

                            if (markerTaxi != null) {
                                gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerTaxi.getPosition(), 15));
                            } else if (markerUser != null) {
                                gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerUser.getPosition(), 15));
                            }
                        }
                    }
                });
            }
        }, timerStart);
    }

    // CALL ACT HISTORY CORRIDA
    private void callHistory(ClsHistory his) {
        // Returns the chosen ride's address to the caller as a ClsAddress under "address" with
        // RESULT_OK, then finishes. Coordinates stored with a decimal comma are converted, e.g.
        // "-23,55" becomes -23.55.
        Intent i = new Intent();
        Bundle b = new Bundle();

        ClsAddress address = new ClsAddress();
        address.setAddress(his.getAddress());
        address.setNumber(his.getAddressNumber());
        address.setComplement(his.getComplement());
        address.setNeighborhood(his.getNeighborhood());
        address.setCity(his.getCity());
        address.setState(his.getState());
        address.setPassenger(his.getPassenger());
        address.setDestiny(new ClsDestiny(his.getDestination()));
        address.setReference(his.getReference());
        address.setFormaPgto(his.getFormaPGTO());
        address.setLat(Double.parseDouble(his.getLat().replaceAll(",", ".")));
        address.setLng(Double.parseDouble(his.getLng().replaceAll(",", ".")));

        b.putSerializable("address", address);
        i.putExtras(b);

        setResult(RESULT_OK, i);
        closeObjectMemory();

        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    // DIALOG CALL
    private void dialogCall(String message, int screenID) {
        // Yes/no prompt. Both buttons carry screenID, so onButton1 knows which number to dial
        // while onButton2 only dismisses.
        loadingDialog.show(R.drawable.ic_notice, false, true);
        loadingDialog.setText(message);
        loadingDialog.setPositiveButton1(screenID, getString(R.string.lbl_yes));
        loadingDialog.setPositiveButton2(screenID, getString(R.string.lbl_no));
    }

    // DIALOG TIMEOUT DISPATCH
    private void dialogTimeOutDispatch(String corridaId) {
        // Both buttons carry screen id 4 and the ride id. onButton1 renews that ride and onButton2
        // cancels it.
        loadingDialog.show(false, 10);
        loadingDialog.setText(getString(R.string.msg_dispatch_4));
        loadingDialog.setPositiveButton1(4, getString(R.string.lbl_yes), corridaId);
        loadingDialog.setPositiveButton2(4, getString(R.string.lbl_no), corridaId);
    }

    // DIALOG MESSAGE
    private void dialogNotCorridaID() {
        // Waiting dialog with screen id 7. Its only button cancels, and onScan swaps it for the
        // message screen once a ride id exists.
        loadingDialog.show(R.drawable.ic_info, false, false, 60000L, 7, null, 2000L);
        loadingDialog.setText(getString(R.string.lbl_waiting));
        loadingDialog.setPositiveButton2(7, getString(R.string.lbl_cancel));
    }

    // DIALOG MESSAGE
    private void dialogCancelDispatch() {
        // Screen id 3 routes the yes button to the cancel request for the current ride.
        loadingDialog.show(R.drawable.ic_notice, false, true);
        loadingDialog.setText(getString(R.string.msg_dispatch_5));
        loadingDialog.setPositiveButton1(3, getString(R.string.lbl_yes));
        loadingDialog.setPositiveButton2(3, getString(R.string.lbl_no));
    }

    // CALL PHONE
    private void callPhone(String num) {
        // Strips brackets, dashes and spaces, e.g. "(12) 3456-7890" becomes "tel:1234567890".
        // ACTION_CALL dials without showing the dialer and needs the CALL_PHONE permission.
        String dial = "tel:" + num.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("-", "").replaceAll(" ", "");
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(dial));
        startActivity(intent);
    }

    /**
     * Desenha a camada correspondente do rodapé (lower). Somente uma camada
     * pode ser visualizada.
     */
    private void viewLayoutFoot(ClsDispatchLayout.TypeFoot typeFoot) {
        // The footer type is stored first, so onSaveInstanceState saves it and the N branch of
        // controlScreen can keep the footer already on screen.
        this.typeFoot = typeFoot;

        switch (typeFoot) {
            case GONE:
                lytAction.setVisibility(View.GONE);
                lytStatus.setVisibility(View.GONE);
                btnConfirmPayment.setVisibility(View.GONE);
                btnRating.setVisibility(View.GONE);
                break;
            case STATUS:
                lytAction.setVisibility(View.GONE);
                lytStatus.setVisibility(View.VISIBLE);
                btnConfirmPayment.setVisibility(View.GONE);
                btnRating.setVisibility(View.GONE);
                break;
            case ACTION:
                lytAction.setVisibility(View.VISIBLE);
                lytStatus.setVisibility(View.GONE);
                btnConfirmPayment.setVisibility(View.GONE);
                btnRating.setVisibility(View.GONE);
                break;
            case PAYPAL:
                lytAction.setVisibility(View.GONE);
                lytStatus.setVisibility(View.GONE);
                btnConfirmPayment.setVisibility(View.VISIBLE);
                btnRating.setVisibility(View.GONE);
                break;
            case RATING:
                lytAction.setVisibility(View.GONE);
                lytStatus.setVisibility(View.GONE);
                btnConfirmPayment.setVisibility(View.GONE);
                btnRating.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Desenha a camada correspondente de acordo com o parammetro type (lower).
     * Somente uma camada pode ser visualizada.
     */
    private void viewLayout(ClsDispatchLayout.TypeLayout type) {
        // Called only from clearActivity. Any type other than AWAITING_DISPATCH and MAPS is drawn
        // as the history screen, with the tab colours set to match.
        this.typeLayout = type;

        if (type == ClsDispatchLayout.TypeLayout.AWAITING_DISPATCH) {
            btnOngoing.setBackgroundResource(R.color.blue_btn);
            btnHistory.setBackgroundResource(R.color.gray_dark);
            lytFooter.setVisibility(View.VISIBLE);
            lytMaps.setVisibility(View.GONE);
            lytDetails.setVisibility(View.GONE);
            lytHistory.setVisibility(View.GONE);
            lytAwaitingDispatch.setVisibility(View.VISIBLE);
        } else if (type == ClsDispatchLayout.TypeLayout.MAPS) {
            countTimerLoop = false;
            countTimer = App.getAppStatus().getCli().getTimeViatura();
            btnOngoing.setBackgroundResource(R.color.blue_btn);
            btnHistory.setBackgroundResource(R.color.gray_dark);
            lytFooter.setVisibility(View.VISIBLE);
            // The pane is chosen from typeDetails. Only the chosen pane's visibility is set; the
            // other pane keeps its current state.
            if (typeDetails == ClsDispatchLayout.TypeDetails.MAP) {
                lytMaps.setVisibility(View.VISIBLE);
            } else {
                if (typeMenu == ClsDispatchLayout.TypeMenu.ONGOING) {
                    lytDetails.setVisibility(View.VISIBLE);
                } else {
                    lytDetails.setVisibility(View.GONE);
                }
            }
            lytHistory.setVisibility(View.GONE);
            lytAwaitingDispatch.setVisibility(View.GONE);
        } else {
            btnOngoing.setBackgroundResource(R.color.gray_dark);
            btnHistory.setBackgroundResource(R.color.blue_btn);
            lytFooter.setVisibility(View.GONE);
            if (typeDetails == ClsDispatchLayout.TypeDetails.MAP) {
                lytMaps.setVisibility(View.VISIBLE);
            } else {
                lytDetails.setVisibility(View.GONE);
            }

            lytHistory.setVisibility(View.VISIBLE);
            lytAwaitingDispatch.setVisibility(View.GONE);
        }
    }

    /**
     * Desenha a camada correspondente de acordo com o parammetro type (lower).
     * Somente uma camada pode ser visualizada.
     */
    private void viewLayoutNew(ClsDispatchLayout.TypeLayout typeLayout) {
        // AWAITING_DISPATCH and LOADING share one case, and SCHEDULED draws the same layers. When
        // messaging is enabled, the chat views become INVISIBLE, keeping their space, everywhere
        // except MAPS.
        this.typeLayout = typeLayout;

        switch (this.typeLayout) {
            case AWAITING_DISPATCH:
            case LOADING:
                lytFooter.setVisibility(View.VISIBLE);
                lytMaps.setVisibility(View.GONE);
                lytDetails.setVisibility(View.GONE);
                lytHistory.setVisibility(View.GONE);
                lytAwaitingDispatch.setVisibility(View.VISIBLE);

                if (App.getAppStatus().getCli().isViewMessage()) {
                    findViewById(R.id.lblChat).setVisibility(View.INVISIBLE);
                    findViewById(R.id.lytMessage).setVisibility(View.INVISIBLE);
                }
                break;

            case SCHEDULED:
                lytFooter.setVisibility(View.VISIBLE);
                lytMaps.setVisibility(View.GONE);
                lytDetails.setVisibility(View.GONE);
                lytHistory.setVisibility(View.GONE);
                lytAwaitingDispatch.setVisibility(View.VISIBLE);

                if (App.getAppStatus().getCli().isViewMessage()) {
                    findViewById(R.id.lblChat).setVisibility(View.INVISIBLE);
                    findViewById(R.id.lytMessage).setVisibility(View.INVISIBLE);
                }
                break;

            case MAPS:
                lytFooter.setVisibility(View.VISIBLE);
                // Reads the typeDetails field as it stands now. refreshDataLayout calls this
                // before viewDetails, so there the previously chosen pane decides.
                if (typeDetails == ClsDispatchLayout.TypeDetails.MAP) {
                    lytMaps.setVisibility(View.VISIBLE);
                } else {
                    lytDetails.setVisibility(View.VISIBLE);
                }

                lytHistory.setVisibility(View.GONE);
                lytAwaitingDispatch.setVisibility(View.GONE);

                if (App.getAppStatus().getCli().isViewMessage()) {
                    findViewById(R.id.lblChat).setVisibility(View.VISIBLE);
                    findViewById(R.id.lytMessage).setVisibility(View.VISIBLE);
                }
                break;

            case HISTORY:
                lytFooter.setVisibility(View.GONE);
                lytMaps.setVisibility(View.GONE);
                lytDetails.setVisibility(View.GONE);
                lytHistory.setVisibility(View.VISIBLE);
                lytAwaitingDispatch.setVisibility(View.GONE);

                if (App.getAppStatus().getCli().isViewMessage()) {
                    findViewById(R.id.lblChat).setVisibility(View.INVISIBLE);
                    findViewById(R.id.lytMessage).setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    // VIEW DETAILS
    private void viewDetails(ClsDispatchLayout.TypeDetails typeDetails, boolean animate) {
        // With animate false the field keeps its old value and only the views change. The GONE
        // case then decides from that old value. For example, when the map was showing, the
        // ongoing tab gets the detail pane back, while the history tab hides both panes.
        if (animate)
            this.typeDetails = typeDetails;

        switch (typeDetails) {
            case GONE:
                if (this.typeDetails == ClsDispatchLayout.TypeDetails.MAP) {
                    if(typeMenu == ClsDispatchLayout.TypeMenu.ONGOING) {
                        lytDetails.setVisibility(View.VISIBLE);
                        lytMaps.setVisibility(View.GONE);
                    }else {
                        lytDetails.setVisibility(View.GONE);
                        lytMaps.setVisibility(View.GONE);
                    }
                } else {
                    lytDetails.setVisibility(View.GONE);
                    lytMaps.setVisibility(View.GONE);
                }
                break;
            case MAP:
                lytDetails.setVisibility(View.GONE);
                lytMaps.setVisibility(View.VISIBLE);
                break;
            case DETAILS:
                lytDetails.setVisibility(View.VISIBLE);
                lytMaps.setVisibility(View.GONE);
                break;
        }
    }

    // LOAD DATA HISTORY
    private void loadDataHistory() {
        if (ctrDisp == null) {
            // A controller is created if none exists, for instance after closeObjectMemory has
            // cleared it.
            ctrDisp = new CtrDispatch(this);
        }

        // Each stored ride from getRideLimit becomes a ClsHistory with status 0. A null result
        // gives an empty list.
        ArrayList<ClsRide> lstObj = ctrDisp.getRideLimit();
        ArrayList<ClsHistory> obj = new ArrayList<>();

        if (lstObj != null) {
            ClsHistory his;
            for (int i = 0; i < lstObj.size(); i++) {
                his = new ClsHistory();
                his.setCorridaId(lstObj.get(i).getCorridaId());
                his.setOs(lstObj.get(i).getOs());
                his.setDate(lstObj.get(i).getSolicityDate());
                his.setAddress(lstObj.get(i).getAddress());
                his.setAddressNumber(lstObj.get(i).getAddressNumber());
                his.setNeighborhood(lstObj.get(i).getNeighborhood());
                his.setCity(lstObj.get(i).getCity());
                his.setState(lstObj.get(i).getState());
                his.setPassenger(lstObj.get(i).getPassenger());
                his.setComplement(lstObj.get(i).getAddressComplement());
                his.setReference(lstObj.get(i).getReference());
                his.setDestination(lstObj.get(i).getDestiny().getDestiny());
                his.setProg(lstObj.get(i).getProg());
                his.setPrevisionDate(lstObj.get(i).getPrevisionDate());
                his.setLat(lstObj.get(i).getLat());
                his.setLng(lstObj.get(i).getLng());
                his.setRating(lstObj.get(i).getRating());
                his.setDriverProfile(lstObj.get(i).getDriverProfile());
                his.setFlgStatus(lstObj.get(i).getFlgStatus());
                his.setPhoto(lstObj.get(i).getPhoto());
                his.setFormaPGTO(lstObj.get(i).getFormaPgto());
                his.setStatus(0);

                obj.add(his);
            }
        }

        loadDataHistory(obj);
    }

    // LOAD DATA HISTORY
    private void loadDataHistory(ArrayList<ClsHistory> his) {
        // Replaces hisTemp and builds a new adapter on every call. The adapter's rating and menu
        // callbacks both use mode 0.
        hisTemp = his;

        adpHistory = new AdpHistory(getApplicationContext(), hisTemp);
        adpHistory.addHisListener(new IneHistory() {
            @Override
            public void onSetRating(ClsHistory his) {
                callActRating(his, 0);
            }

            @Override
            public void onGetHistory(ClsHistory his) {
                menuHistory(his, 0);
            }
        });

        lst.setAdapter(adpHistory);
    }

    // RETURN OBJ HISTORY
    private ClsHistory getRideHistory(String corr) {
        // Linear search of hisTemp by ride id. Returns null when no entry matches.
        for (ClsHistory history : hisTemp) {
            if (history.getCorridaId().equals(corr))
                return history;
        }

        return null;
    }

    // ON KEY LISTENER
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back while the map is visible returns to the detail pane instead of leaving.
            // Otherwise the screen closes like the back arrow. Every handled back press returns
            // false.
            if (lytMaps.getVisibility() == View.VISIBLE) {
                viewDetails(ClsDispatchLayout.TypeDetails.DETAILS, true);
            } else {
                closeActivity(1);
            }
        } else
            return super.onKeyDown(keyCode, event);

        return false;
    }

    // CLOSE ACTIVITY
    private void closeActivity(int typeResult) {

        // 0 means RESULT_OK and any other value RESULT_CANCELED. Timers and the controller are
        // released before SerDispatch is stopped.
        if (typeResult == 0) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }

        closeObjectMemory();

        Intent intent = new Intent(this, SerDispatch.class);
        stopService(intent);

        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    private void closeObjectMemory() {
        // cancelMonitor is set first so getLastCorridaControl sends nothing more. The controller
        // is then told to cancel its commands and dropped. controlMessage checks for that null.
        cancelMonitor = true;

        if (frameAniLoading != null)
            frameAniLoading.stop();
        if (frameAniDispatch != null)
            frameAniDispatch.stop();

        if (tmTimer != null)
            tmTimer.cancel();

        if (ctrDisp != null) {
            ctrDisp.setCancelCommand(true);
        }
        ctrDisp = null;

        if (thrMonitorDispatch != null)
            thrMonitorDispatch.interrupt();

    }

    // BIND SERVER
    void doBindService(Intent it) {
        // BIND_AUTO_CREATE creates the service if it is not already running. mIsBound is set at
        // once, before onServiceConnected reports the binder.
        bindService(it, mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    // UNBIND SERVER
    void doUnbindService() {
        if (mIsBound) {
            // Unbinding does not stop a service started with startService. closeActivity stops it
            // separately.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    // LOAD INFO DISPATCH
    private void loadInfoDispatch(final ClsRide ride, final boolean animate) {
        // Runs on the UI thread. It fills the texts, places the markers, updates the badge, and
        // builds the layout through controlScreen. The layout is applied only while the ongoing
        // tab is selected.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // corridaId follows whichever ride is being shown, so message and rating actions
                // target it.
                corridaId = ride.getCorridaId();

                txtViatura.setText(ride.getVtr());
                txtPlaca.setText(ride.getPlaca());
                txtPrevision.setText(ride.getTime());

                if (ride.getPhoto() == null) ivPhoto.setImageResource(R.drawable.ic_fotocooperado_medium);
                else ivPhoto.setImageBitmap(ClsUtil.convertBytesToBitmap(ride.getPhoto()));
                txtOs.setText(ride.getOs());
                txtCooperado.setText(ride.getDriversName());
                txtCooperadoPhone.setText(ClsUtil.formatPhone(ride.getM_phone_1()));
                txtCoop.setText(ride.getCoopName());
                txtCoopPhone.setText(ClsUtil.formatPhone(ride.getCoopPhone()));

                txtOrigin.setText(ride.getAddress() + ", " + ride.getAddressNumber() + " - " + ride.getNeighborhood());
                txtDestination.setText(ride.getDestiny().getDestiny());
                txtValor.setText(ride.getPrice());
                txtMarca.setText(ride.getMark().toString());
                txtModelo.setText(ride.getModel().toString());

                // Scheduled rides carry previsionDate as dd/MM/yyyy HH:mm:ss. It is split into an
                // HH:mm time label and a dd/MM/yyyy date label. A parse failure leaves both labels
                // as they were.
                if (ride.getProg() != null && ride.getProg().equals("S") ) {
                    try {
                        Date date = ClsUtil.convertStringToDateTime(ride.getPrevisionDate(), "dd/MM/yyyy HH:mm:ss");
                        txtScheduledTime.setText(ClsUtil.convertDateTimeToString(date, "HH:mm"));
                        txtScheduledDate.setText(ClsUtil.convertDateTimeToString(date, "dd/MM/yyyy"));
                    } catch (Exception ignored) {
                    }
                }

                // A driver position is passed only for flag T, taken from the first route point.
                // Other flags pass 0, which viewMarkerMaps treats as no driver, so it removes the
                // taxi marker.
                if (ride.getRoute() != null) {
                    if (ride.getFlgStatus().equals("T")) {
                        viewMarkerMaps(Double.parseDouble(ride.getLat().replaceAll(",", ".")), Double.parseDouble(ride.getLng().replaceAll(",", ".")), ride.getRoute().get(0).getLat(), ride.getRoute().get(0).getLng(), animate);
                    } else {
                        viewMarkerMaps(Double.parseDouble(ride.getLat().replaceAll(",", ".")), Double.parseDouble(ride.getLng().replaceAll(",", ".")), 0, 0, animate);
                    }
                } else {
                    viewMarkerMaps(Double.parseDouble(ride.getLat().replaceAll(",", ".")), Double.parseDouble(ride.getLng().replaceAll(",", ".")), 0, 0, animate);
                }

                // controlScreen assigns statusDisp, so the refresh below applies the layout built
                // for this update.
                controlMessage();
                controlScreen(ride.getFlgStatus());

                if (statusDisp != null) {
                    if (typeMenu == ClsDispatchLayout.TypeMenu.ONGOING) {
                        refreshDataLayout(statusDisp, true);
                        refreshDataView(statusDisp);
                    }
                }
            }
        });
    }

    // VIEW MARKER MAPS
    private void viewMarkerMaps(double latUser, double lngUser, double latDriver, double lngDriver, boolean animate) {
        LatLng localUser;

        // The user marker is added once per ride. When there is no driver position, the camera
        // frames the pickup point right away.
        if (markerUser == null) {
            localUser = new LatLng(latUser, lngUser);
            markerUser = addMakerMap(localUser, getString(R.string.lbl_you), R.drawable.marker_user);

            if (latDriver == 0) {
                fitMapToMarkers(new LatLng(latUser, lngUser), 0);
            }
        }

        // latDriver 0 means no driver. Any other value places, slides or keeps the taxi marker.
        if (latDriver != 0) {
            double oldDistancia = 0;
            double curDistancia = 0;
            // Slides the marker only when the update asks for animation, a previous driver
            // position exists, and the latitude changed. The marker is recreated at the old
            // position and moved to the new one over 5000 ms.
            if (animate && taxiOld != null && taxiOld.getPosition().latitude != latDriver) {

                if (markerTaxi != null) {
                    markerTaxi.remove();
                }

                final LatLng localTaxi = new LatLng(latDriver, lngDriver);

                markerTaxi = addMakerMap(taxiOld.getPosition(), getString(R.string.lbl_cabe), R.drawable.marker_taxi);

                // Links the new marker to the current taxi record, so it becomes taxiOld's marker
                // on the next update.
                taxi.setMarker(markerTaxi);
                boolean flAnimateCam = false;


                Location locUser = new Location("");
                locUser.setLatitude(latUser);
                locUser.setLongitude(lngUser);

                if (taxiOld != null) {

                    Location locTaxiOld = new Location("");
                    locTaxiOld.setLatitude(taxiOld.getPosition().latitude);
                    locTaxiOld.setLongitude(taxiOld.getPosition().longitude);

                    Location locTaxi = new Location("");
                    locTaxi.setLatitude(localTaxi.latitude);
                    locTaxi.setLongitude(localTaxi.longitude);

                    // distanceTo returns metres. If the taxi moved away from the user, e.g. from
                    // 800 m to 950 m, the camera fits the new position first and animateMarker
                    // skips its own refit. Otherwise animateMarker refits when the slide ends.
                    oldDistancia = locUser.distanceTo(locTaxiOld);
                    curDistancia = locUser.distanceTo(locTaxi);

                    if (oldDistancia < curDistancia)
                        flAnimateCam = true;
                }

                if (flAnimateCam)
                    fitMapToMarkers(localTaxi, 0);
                animateMarker(markerTaxi, localTaxi, false, 5000L, flAnimateCam);
            } else if (animate || taxiOld == null || taxiOld.getPosition().latitude == latDriver) {
                if (taxiOld != null && taxiOld.getPosition().latitude == latDriver) {
                    if (markerTaxi == null) {
                        final LatLng localTaxi = new LatLng(latDriver, lngDriver);
                        markerTaxi = addMakerMap(localTaxi, getString(R.string.lbl_cabe), R.drawable.marker_taxi);
                    }
                } else {
                    if (markerTaxi != null) {
                        markerTaxi.remove();
                    }

                    final LatLng localTaxi = new LatLng(latDriver, lngDriver);
                    markerTaxi = addMakerMap(localTaxi, getString(R.string.lbl_cabe), R.drawable.marker_taxi);

                }
            }
        } else {
            // Without a driver position, the taxi marker is removed and the field cleared, so a
            // later position creates a new marker.
            if (markerTaxi != null) {
                markerTaxi.remove();
                markerTaxi = null;
            }
        }
    }

    // VIEW TYPE MENU
    private void viewTypeMenu(ClsDispatchLayout.TypeMenu typeMenu) {
        // The tab is stored first, because other view methods read typeMenu. NONE greys out both
        // tab buttons.
        this.typeMenu = typeMenu;

        switch (this.typeMenu) {
            case ONGOING:
                btnOngoing.setBackgroundResource(R.color.blue_btn);
                btnHistory.setBackgroundResource(R.color.gray_dark);
                break;
            case HISTORY:
                btnOngoing.setBackgroundResource(R.color.gray_dark);
                btnHistory.setBackgroundResource(R.color.blue_btn);
                break;
            case NONE:
                btnOngoing.setBackgroundResource(R.color.gray_dark);
                btnHistory.setBackgroundResource(R.color.gray_dark);
                break;
        }
    }

    // CONTROL MESSAGE
    private void controlMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing once ctrDisp has been cleared by closing. Zero unread messages
                // hides the badge and shows the blue balloon; otherwise the count appears with the
                // gray balloon.
                if (ctrDisp != null) {
                    int countMessageNotRead = 0;

                    if (corridaId != null)
                        countMessageNotRead = ctrDisp.getCountMessageNotRead(corridaId);

                    if (countMessageNotRead == 0) {
                        lblCountMessageNotRead.setVisibility(View.GONE);
                        btnMessage.setImageResource(R.drawable.ic_balloon_blue);
                    } else {
                        lblCountMessageNotRead.setText(String.valueOf(countMessageNotRead));
                        lblCountMessageNotRead.setVisibility(View.VISIBLE);
                        btnMessage.setImageResource(R.drawable.ic_balloon_gray);
                    }
                }
            }
        });
    }

    // CONTROL SCREEN
    private void controlScreen(String flgStatus) {
        // Builds a new layout for a status flag and stores it in statusDisp. The layers, panes and
        // buttons change later through refreshDataLayout and refreshDataView, but the awaiting,
        // dispatch and scheduled animations start here directly.
        ClsDispatchLayout obj = new ClsDispatchLayout();
        // A flag different from the last applied one counts as a first access. For example, last S
        // and now T is a first access, so the detail pane opens. A second T update keeps whatever
        // pane the user has picked.
        if (!flgStatus.equals(statusDispatchNew.getStatus()))
            statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS);

        // The dialog with screen id 10 stays open only while the flag remains N. Any other flag
        // dismisses it.
        if (loadingDialog != null && loadingDialog.getScreenID() == 10 && loadingDialog.isShowing() && !flgStatus.equals("N"))
            loadingDialog.dismiss();

        if (flgStatus.equals("") || flgStatus.equals("A") || flgStatus.equals("B")) {// AWAITING_DISPATCH
            // For these flags, the layout type is set only on first access. Repeated updates leave
            // it as a new ClsDispatchLayout sets it, and the animation keeps running.
            if (statusDispatchNew.getTypeStatusDipatch() == ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS) {
                if (ride.getProg() != null && ride.getProg().equals("S")) {
                    animationDispatch(TypeAniDispatch.SCHEDULED);
                    obj.setTypeLayout(ClsDispatchLayout.TypeLayout.SCHEDULED);
                } else {
                    animationDispatch(TypeAniDispatch.DISPATCH);
                    obj.setTypeLayout(ClsDispatchLayout.TypeLayout.AWAITING_DISPATCH);
                }
            }

            obj.setTypeDetails(ClsDispatchLayout.TypeDetails.GONE);
            obj.setTypeFoot(ClsDispatchLayout.TypeFoot.ACTION);
            obj.setTripuladoEnabled(false);
            obj.setCancelEnabled(true);
            obj.setStatusEnabled(false);
            obj.setMenuEnabled(false);
            obj.setConfirmPaymentEnabled(false);
            obj.setRatingEnabled(false);
            obj.setStatusText("");

            statusDispatchNew.setStatus(flgStatus);
            statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);

        } else if (flgStatus.equals("S")) {// DISPATCH
            // Runs on every S update, without the first-access test. The timer is rescheduled, but
            // countTimer keeps its value, so the count continues rather than restarting.
            animationDispatch(TypeAniDispatch.DISPATCH);
            obj.setTypeDetails(ClsDispatchLayout.TypeDetails.GONE);
            obj.setTypeFoot(ClsDispatchLayout.TypeFoot.ACTION);
            obj.setTripuladoEnabled(false);
            obj.setCancelEnabled(true);
            obj.setStatusEnabled(false);
            obj.setMenuEnabled(false);
            obj.setConfirmPaymentEnabled(false);
            obj.setRatingEnabled(false);
            obj.setStatusText("");

            statusDispatchNew.setStatus(flgStatus);
            statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);

        } else if (flgStatus.equals("T")) {
            // Driver assigned: the map layer with details on first access, and the tripulado
            // button enabled next to cancel.
            obj.setTypeLayout(ClsDispatchLayout.TypeLayout.MAPS);
            if (statusDispatchNew.getTypeStatusDipatch() == ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS)
                obj.setTypeDetails(ClsDispatchLayout.TypeDetails.DETAILS);
            else
                obj.setTypeDetails(typeDetails);
            obj.setTypeFoot(ClsDispatchLayout.TypeFoot.ACTION);
            obj.setTripuladoEnabled(true);
            obj.setCancelEnabled(true);
            obj.setStatusEnabled(false);
            obj.setMenuEnabled(false);
            obj.setConfirmPaymentEnabled(false);
            obj.setRatingEnabled(false);
            obj.setStatusText("");

            statusDispatchNew.setStatus(flgStatus);
            statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);

        } else if (flgStatus.equals("P")) {// TRIPULADO
            // Status footer with the tripulado label. Cancelling is no longer offered.
            obj.setTypeLayout(ClsDispatchLayout.TypeLayout.MAPS);
            if (statusDispatchNew.getTypeStatusDipatch() == ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS)
                obj.setTypeDetails(ClsDispatchLayout.TypeDetails.DETAILS);
            else
                obj.setTypeDetails(typeDetails);
            obj.setTypeFoot(ClsDispatchLayout.TypeFoot.STATUS);
            obj.setTripuladoEnabled(false);
            obj.setCancelEnabled(false);
            obj.setStatusEnabled(true);
            obj.setMenuEnabled(false);
            obj.setConfirmPaymentEnabled(false);
            obj.setRatingEnabled(false);
            obj.setStatusText(getString(R.string.lbl_tripulado));

            statusDispatchNew.setStatus(flgStatus);
            statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);

        } else if (flgStatus.equals("Q") || flgStatus.equals("C")) {// CANCELADO
            // Cancelled rides open the map pane on first access and enable the history menu
            // button.
            obj.setTypeLayout(ClsDispatchLayout.TypeLayout.MAPS);
            if (statusDispatchNew.getTypeStatusDipatch() == ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS)
                obj.setTypeDetails(ClsDispatchLayout.TypeDetails.MAP);
            else
                obj.setTypeDetails(typeDetails);
            obj.setTypeFoot(ClsDispatchLayout.TypeFoot.STATUS);
            obj.setTripuladoEnabled(false);
            obj.setCancelEnabled(false);
            obj.setStatusEnabled(true);
            obj.setMenuEnabled(true);
            obj.setConfirmPaymentEnabled(false);
            obj.setStatusText(getString(R.string.lbl_cancelled));
            obj.setRatingEnabled(false);

            statusDispatchNew.setStatus(flgStatus);
            statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);

        } else if (flgStatus.equals("N")) { // NENHUM TAXISTA
            // No driver found: the current layout, pane and footer are kept. On first access, the
            // timeout prompt asks whether to renew or cancel.
            obj.setTypeLayout(typeLayout);
            obj.setTypeDetails(typeDetails);
            obj.setTypeFoot(typeFoot);

            if (statusDispatchNew.getTypeStatusDipatch() == ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS) {
                dialogTimeOutDispatch(corridaId);
            }

            statusDispatchNew.setStatus(flgStatus);
            statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);

        } else if (flgStatus.equals("Z")) { // TERMINADO
            // Finished ride: the status footer with the terminate label and the history menu
            // button.
            obj.setTypeLayout(ClsDispatchLayout.TypeLayout.MAPS);
            if (statusDispatchNew.getTypeStatusDipatch() == ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS)
                obj.setTypeDetails(ClsDispatchLayout.TypeDetails.DETAILS);
            else
                obj.setTypeDetails(typeDetails);
            obj.setTypeFoot(ClsDispatchLayout.TypeFoot.STATUS);
            obj.setTripuladoEnabled(false);
            obj.setCancelEnabled(false);
            obj.setStatusEnabled(true);
            obj.setMenuEnabled(true);
            obj.setConfirmPaymentEnabled(false);
            obj.setRatingEnabled(false);
            obj.setStatusText(getString(R.string.lbl_terminate));

            statusDispatchNew.setStatus(flgStatus);
            statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);

        } else if (flgStatus.equals("ZP")) { // CONFIRMAR PAGAMENTO
            // The payment footer shows the confirm-payment button. Pressing it opens ActPayment
            // with request code 12.
            obj.setTypeLayout(ClsDispatchLayout.TypeLayout.MAPS);
            if (statusDispatchNew.getTypeStatusDipatch() == ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS)
                obj.setTypeDetails(ClsDispatchLayout.TypeDetails.DETAILS);
            else
                obj.setTypeDetails(typeDetails);
            obj.setTypeFoot(ClsDispatchLayout.TypeFoot.PAYPAL);
            obj.setTripuladoEnabled(false);
            obj.setCancelEnabled(false);
            obj.setStatusEnabled(false);
            obj.setMenuEnabled(false);
            obj.setConfirmPaymentEnabled(true);
            obj.setRatingEnabled(false);
            obj.setStatusText("");

            statusDispatchNew.setStatus(flgStatus);
            statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);

        } else if (flgStatus.equals("ZR")) { // AGUARDANDO AVALIAÇÃO
            // Awaiting review: status footer only. The menu button stays hidden.
            obj.setTypeLayout(ClsDispatchLayout.TypeLayout.MAPS);
            if (statusDispatchNew.getTypeStatusDipatch() == ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS)
                obj.setTypeDetails(ClsDispatchLayout.TypeDetails.DETAILS);
            else
                obj.setTypeDetails(typeDetails);
            obj.setTypeFoot(ClsDispatchLayout.TypeFoot.STATUS);
            obj.setTripuladoEnabled(false);
            obj.setCancelEnabled(false);
            obj.setStatusEnabled(true);
            obj.setMenuEnabled(false);
            obj.setConfirmPaymentEnabled(false);
            obj.setRatingEnabled(false);
            obj.setStatusText(getString(R.string.lbl_awaiting_review));

            statusDispatchNew.setStatus(flgStatus);
            statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);

        } else if (flgStatus.equals("ZA")) { // AVALIAR
            // The rating footer shows the rating button, which opens ActRating in mode 1 for the
            // current ride.
            obj.setTypeLayout(ClsDispatchLayout.TypeLayout.MAPS);
            if (statusDispatchNew.getTypeStatusDipatch() == ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS)
                obj.setTypeDetails(ClsDispatchLayout.TypeDetails.DETAILS);
            else
                obj.setTypeDetails(typeDetails);
            obj.setTypeFoot(ClsDispatchLayout.TypeFoot.RATING);
            obj.setTripuladoEnabled(false);
            obj.setCancelEnabled(false);
            obj.setStatusEnabled(false);
            obj.setMenuEnabled(false);
            obj.setConfirmPaymentEnabled(false);
            obj.setRatingEnabled(true);
            obj.setStatusText("");

            statusDispatchNew.setStatus(flgStatus);
            statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);

        } else { // OUTROS STATUS
            // Unknown flags fall back to the awaiting layer with cancel enabled, without starting
            // any animation.
            obj.setTypeLayout(ClsDispatchLayout.TypeLayout.AWAITING_DISPATCH);
            obj.setTypeDetails(ClsDispatchLayout.TypeDetails.GONE);
            obj.setTypeFoot(ClsDispatchLayout.TypeFoot.ACTION);
            obj.setTripuladoEnabled(false);
            obj.setCancelEnabled(true);
            obj.setStatusEnabled(false);
            obj.setMenuEnabled(false);
            obj.setConfirmPaymentEnabled(false);
            obj.setRatingEnabled(false);
            obj.setStatusText("");

            statusDispatchNew.setStatus(flgStatus);
            statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);
        }

        statusDisp = obj;
    }

    // REFRESH DATA LAYOUT
    private void refreshDataLayout(ClsDispatchLayout obj, boolean animete) {
        // Order: layer first, then pane, then footer. viewLayoutNew reads typeDetails before
        // viewDetails may change it.
        viewLayoutNew(obj.getTypeLayout());
        viewDetails(obj.getTypeDetails(), animete);
        viewLayoutFoot(obj.getTypeFoot());
    }

    // REFRESH DATA VIEW
    private void refreshDataView(ClsDispatchLayout obj) {
        // Tripulado, cancel and status become INVISIBLE and keep their space. The menu, payment
        // and rating controls become GONE.
        if (obj.isTripuladoEnabled())
            btnTripulado.setVisibility(View.VISIBLE);
        else
            btnTripulado.setVisibility(View.INVISIBLE);

        if (obj.isCancelEnabled())
            btnCancel.setVisibility(View.VISIBLE);
        else
            btnCancel.setVisibility(View.INVISIBLE);

        if (obj.isStatusEnabled())
            txtStatus.setVisibility(View.VISIBLE);
        else
            txtStatus.setVisibility(View.INVISIBLE);

        if (obj.isMenuEnabled())
            findViewById(R.id.lytBtnMenu).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.lytBtnMenu).setVisibility(View.GONE);

        if (obj.isConfirmPaymentEnabled())
            btnConfirmPayment.setVisibility(View.VISIBLE);
        else
            btnConfirmPayment.setVisibility(View.GONE);

        if (obj.isRatingEnabled())
            btnRating.setVisibility(View.VISIBLE);
        else
            btnRating.setVisibility(View.GONE);

        txtStatus.setText(obj.getStatusText());
    }

    //DIALOG MESSAGE
    private void showDialogDisabledMessage() {
        // Alert shown when messaging is disabled for the client. It closes itself after 3000 ms.
        loadingDialog.show(R.drawable.ic_alert, false, false);
        loadingDialog.dismissTime(getString(R.string.lbl_msg_not_message), -1, 3000, null);
    }

    /**
     * Slides marker from its current position to toPosition by linear interpolation, reposting
     * itself every 16 ms on a Handler of the calling thread. With a 5000 ms duration, at 2500 ms t
     * is 0.5 and the marker sits midway. At the end, the marker is shown or hidden according to
     * hideMarker. Unless camera is true, the map then refits to include toPosition. The start
     * point goes through a screen-projection round trip.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker, final long duration, final boolean camera) {
        try {
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            Projection proj = gMap.getProjection();
            Point startPoint = proj.toScreenLocation(marker.getPosition());
            final LatLng startLatLng = proj.fromScreenLocation(startPoint);
            final Interpolator interpolator = new LinearInterpolator();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation((float) elapsed / duration);
                    double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                    double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                    marker.setPosition(new LatLng(lat, lng));

                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    } else {
                        if (hideMarker) {
                            marker.setVisible(false);
                        } else {
                            marker.setVisible(true);
                        }

                        if (!camera)
                            fitMapToMarkers(toPosition, 0);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("", e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recounts unread messages on every return, for example after the message screen has been
        // closed.
        controlMessage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 10 (rating) reloads the last ride on RESULT_OK, and request 11 (messages) needs
        // no action. Request 12 (payment) restarts monitoring of the same ride, as
        // callDispatchSelect does, but without changing the stored id.
        switch (requestCode) {
            case 10:
                if (resultCode == Activity.RESULT_OK) {
                    getLastCorridaControl();
                }
                break;
            case 12:
                if (resultCode == Activity.RESULT_OK) {
                    if (thrMonitorDispatch != null)
                        thrMonitorDispatch.interrupt();
                    viewDetails(ClsDispatchLayout.TypeDetails.GONE, true);
                    viewLayoutNew(ClsDispatchLayout.TypeLayout.LOADING);
                    animationDispatch(TypeAniDispatch.LOADING);
                    Intent intent = new Intent(this, SerDispatch.class);
                    viewTypeMenu(ClsDispatchLayout.TypeMenu.ONGOING);
                    statusDispatchNew.setStatus("-1");
                    statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);
                    startService(intent);
                }
                break;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map controls are hidden. The camera then moves without animation, because the screen
        // is still being set up.
        gMap = googleMap;
        gMap.getUiSettings().setCompassEnabled(false);
        gMap.getUiSettings().setZoomControlsEnabled(false);
        gMap.getUiSettings().setMapToolbarEnabled(false);

        // On a fresh start the camera centres on addressConfig at zoom 13. After recreation it
        // centres on the ride's pickup point at zoom 15 when the latitude is non-zero, with commas
        // turned into dots first.
        if(!savedInstanceState) {
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(addressConfig, 13));
        } else {
            if(ride != null) {
                LatLng local = new LatLng(Double.parseDouble(ride.getLat().replaceAll(",", ".")), Double.parseDouble(ride.getLng().replaceAll(",", ".")));
                if(local.latitude != 0) {
                    gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(local, 15));
                }
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The location client follows the visible lifecycle: it connects here and disconnects in
        // onStop.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * mServ is set, and listeners added, only when a bind completes. After an unexpected
     * disconnect mServ becomes null, and serListerners runs again on the next bind.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mServ = ((SerDispatch.ServiceBinder) binder).getService();
            serListerners();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mServ = null;
        }
    };

    // UNBIND ON DESTROY
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only if bound. A visible dialog is force-dismissed so it does not outlive its
        // activity window.
        doUnbindService();

        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismissForce();
    }
}
