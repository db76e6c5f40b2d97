/*
 * Main map screen of a taxi-calling app. The user picks a pickup address by dragging the map:
 * releasing it reverse-geocodes the camera centre, a GPS fix can replace that centre, and the
 * result is stored in the shared App address and shown in a panel the user can edit. Side-menu and
 * screen buttons go through CtrUser authentication, whose listener callback opens the login,
 * profile, favorites, dispatch, config or solicitation screens. A repeating timer asks CtrDispatch
 * for nearby taxis, and their markers are animated between refreshes. onCreate must build the
 * controllers in restoreActivity before listeners are attached to them, while the map itself
 * arrives later through onMapReady.
 */
package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrConfig;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.control.CtrFavorite;
import br.com.telletec.taxion.control.CtrGMaps;
import br.com.telletec.taxion.control.CtrSync;
import br.com.telletec.taxion.control.CtrUser;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsClient;
import br.com.telletec.taxion.model.ClsCustomRelativeLayout;
import br.com.telletec.taxion.model.ClsDestiny;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsFavorite;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneDialogDemo;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.model.IneGMaps;
import br.com.telletec.taxion.model.IneUser;
import br.com.telletec.taxion.util.ClsCryptoAux;
import br.com.telletec.taxion.util.ClsGeocodeParser;
import br.com.telletec.taxion.util.ClsMyLocation;
import br.com.telletec.taxion.util.ClsUtil;

import com.facebook.CallbackManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.Serializable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection callbacks below are empty; the GoogleApiClient is only connected in onStart and
 * disconnected in onStop. Map work starts from onMapReady, so gMap stays null until the map
 * fragment delivers it.
 */
public class ActMain extends SlidingFragmentActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    /**
     * Request code passed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * tmMaker repeats the taxi query every 20 s; geocodeTimer is the one-shot delayed geocode from
     * findAddressMaps; geocodeGPSTimer polls for a GPS fix every 4 s; alphaLayoutTimer restores
     * the panel opacity after 1 s. Each scheduling method cancels the previous timer before
     * replacing it, except findAddressMaps.
     */
    private Timer tmMaker, geocodeTimer, geocodeGPSTimer, alphaLayoutTimer;
    private ClsCustomRelativeLayout lytMaps;
    private RelativeLayout lytLocation, lytBoxAddressComplement;
    private GoogleApiClient mGoogleApiClient;
    private SupportMapFragment mapFragment;
    private RelativeLayout btnLogin, btnDispatch, btnFavorite, btnInvite,
            btnRate, btnConfig;
    private TextView lblLogin, txtTitNameUser, txtlocating, txtAddress, txtCity;
    private EditText txtBoxAddress, txtBoxCity, txtBoxNameFavorite,
            txtBoxNumberAddress, txtBoxNeighborhood, txtBoxComplement;
    private ImageView imgPicture, imgLogo, ivFavorite;
    private ImageButton imgMenu, imgLocation, imgEdit, imgValid;
    private GoogleMap gMap;
    private CtrUser ctrUser;
    private ClsCryptoAux cryptoAux;
    private CtrGMaps ctrGMaps;
    private CtrDispatch ctrDisp;
    private CtrConfig ctrConf;
    private CtrSync ctrSync;
    private CtrFavorite ctrFav;
    private ActDialog loadingDialog;
    /**
     * Centre last sent for geocoding or returned by it; findAddressMaps compares against it to
     * avoid repeating a geocode, and centerMap measures movement from it.
     */
    private LatLng lastMapCenter;
    /**
     * Text of the last resolved address; null forces a new geocode in findAddressMaps and a camera
     * recentre in centerMap, which is why the GPS paths reset it.
     */
    private String addressOld = null;
    /**
     * visibleLookEditAddress is true while the address edit box is open (set by lookEditAddress)
     * and blocks the map touch handlers; viewDemo and viewDemoEdit record whether each help
     * overlay has been shown.
     */
    private boolean visibleLookEditAddress, viewDemo, viewDemoEdit;
    /**
     * Epoch millis; a restored instance reads the save time here, and onMapReady relocates only
     * when more than 3 whole seconds have passed since then.
     */
    private long lastOrientation;
    private ActDialogDemo demo;
    /**
     * True when onCreate received a bundle; onMapReady uses it to choose between the first-start
     * path and the restore path.
     */
    private boolean savedInstanceState;
    /**
     * Intent extras "typeScreen" and "corridaID"; after a successful login, values "C" or "A"
     * route straight to the dispatch screen.
     */
    private String typeReturn, corridaIDReturn;
    /**
     * Facebook callback manager created in restoreActivity; unlisted request codes are forwarded
     * to it in onActivityResult.
     */
    CallbackManager callbackManager;
    /**
     * Current taxi list and the one before it; loadMarkerTaxi2 finds each taxi's previous position
     * in lstMakersOld to animate it.
     */
    List<ClsMarkerTaxi> lstMakers, lstMakersOld;

    @Override
    public void onCreate(Bundle savedInstanceStateDlg) {

        // The rest of onCreate relies on this order: views are found before listeners are set on
        // them, and restoreActivity creates loadingDialog and the controllers before
        // dialogListeners, userListeners, gMapsListeners and dispListeners register on them.
        super.onCreate(savedInstanceStateDlg);

        // Lets the screen show over the lock screen, dismisses the keyguard and keeps the display
        // on while this activity is visible.
        getWindow()
                .addFlags(
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Process-wide flag that marks this screen as open; onDestroy clears it.
        App.setOpenActMain(true);
        ClsUtil.setLanguage();
        setContentView(R.layout.lyt_act_main);
        setBehindContentView(R.layout.lyt_act_left);
        initializeObjects();
        loadListeners();
        setLogo();
        initializeMenu();

        // Intent extras are read before restoreActivity starts authentication, so typeReturn and
        // corridaIDReturn are ready when the login callback routes.
        loadData();
        restoreActivity(savedInstanceStateDlg);
        dialogListeners();
        userListeners();
        gMapsListeners();
        dispListeners();

    }

    /**
     * Moves a marker on the map with linear interpolation from its current position to toPosition
     * over duration ms, re-posting itself every 16 ms on the calling thread's Handler, so it must
     * be called on a Looper thread such as the UI thread. For example, with duration 20000, after
     * 5000 ms t is 0.25 and the position is 0.25 of the target plus 0.75 of the start. When t
     * reaches 1, hideMarker decides the final visibility. Any exception, such as a null map, ends
     * the animation without notice.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker, final long duration) {
        try {
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            // The start point goes through the projection to screen pixels and back, so the
            // animation begins at the on-screen pixel position of the marker.
            Projection proj = gMap.getProjection();
            Point startPoint = proj.toScreenLocation(marker.getPosition());
            final LatLng startLatLng = proj.fromScreenLocation(startPoint);
            final Interpolator interpolator = new LinearInterpolator();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Elapsed time since the first frame; because the interpolator is linear, t is
                    // just the elapsed fraction of duration.
                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation((float) elapsed
                            / duration);
                    double lng = t * toPosition.longitude + (1 - t)
                            * startLatLng.longitude;
                    double lat = t * toPosition.latitude + (1 - t)
                            * startLatLng.latitude;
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
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Looks up every view used later. Two separate try blocks mean a failed cast among the
     * main-screen views still lets the side-menu views be found; a failed lookup leaves its field
     * null. The side-menu views are found through the activity because setBehindContentView
     * attached them in onCreate.
     */
    private void initializeObjects() {

        try {
            imgLogo = (ImageView) findViewById(R.id.imgLogo);
            imgMenu = (ImageButton) findViewById(R.id.imgMenu);

            imgLocation = (ImageButton) findViewById(R.id.imgLocation);
            lytMaps = (ClsCustomRelativeLayout) findViewById(R.id.lytMaps);

            //-----CAMPOS EDIÇÃO---------------------------------------------
            lytLocation = (RelativeLayout) findViewById(R.id.lytLocation);

            lytBoxAddressComplement = (RelativeLayout) findViewById(R.id.lytBoxAddressComplement);

            txtlocating = (TextView) findViewById(R.id.txtlocating);
            txtAddress = (TextView) findViewById(R.id.txtAddress);
            txtCity = (TextView) findViewById(R.id.txtCity);

            //-----BOX COMPLEMENTO-------------------------------------------
            txtBoxAddress = (EditText) findViewById(R.id.txtBoxAddress);
            txtBoxNumberAddress = (EditText) findViewById(R.id.txtBoxNumberAddress);
            txtBoxCity = (EditText) findViewById(R.id.txtBoxCity);
            txtBoxComplement = (EditText) findViewById(R.id.txtBoxComplement);

            txtBoxNameFavorite = (EditText) findViewById(R.id.txtBoxNameFavorite);
            txtBoxNeighborhood = (EditText) findViewById(R.id.txtBoxNeighborhood);

            imgEdit = (ImageButton) findViewById(R.id.imgEdit);
            imgValid = (ImageButton) findViewById(R.id.imgValid);

            ivFavorite = (ImageView) findViewById(R.id.ivFavorite);


            // Both button fields are declared at the end of the class; the discount button stays
            // hidden unless loadDataView shows it.
            btnCallDesconto =  (Button) findViewById(R.id.btnCallDesconto);
            btnCallTaxi = (Button) findViewById(R.id.btnCallTaxi);
        } catch (Exception e) {
        }


        //-----MENU LATERAL------------------------------------------------
        try {
            imgPicture = (ImageView) findViewById(R.id.imgPicture);

            txtTitNameUser = (TextView) findViewById(R.id.txtTitNameUser);

            lblLogin = (TextView) findViewById(R.id.lblLogin);

            btnLogin = (RelativeLayout) findViewById(R.id.btnLogin);
            btnDispatch = (RelativeLayout) findViewById(R.id.btnDispatch);
            btnFavorite = (RelativeLayout) findViewById(R.id.btnFavorite);
            btnInvite = (RelativeLayout) findViewById(R.id.btnInvite);
            btnRate = (RelativeLayout) findViewById(R.id.btnRate);
            btnConfig = (RelativeLayout) findViewById(R.id.btnConfig);
        } catch (Exception e) {
        }

    }

    /**
     * Wires every click handler, grouped into main-screen buttons, side-menu entries and map touch
     * events. Most actions go through authenticationControl with a TypeAction, and the login
     * listener later picks the screen to open. Each group sits in its own try block, so a null
     * view skips only the rest of its group.
     */
    private void loadListeners() {


        // /-----BOTOES DA TELA PRINCIPAL---------------------------------
        try {
            imgMenu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Login info is refreshed before the menu opens, so it shows the current name
                    // and avatar.
                    updateInfoLogin();
                    getSlidingMenu().toggle();
                    ClsUtil.hideKeyboard(v.getContext(), v);
                }
            });

            imgLocation.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {

                        // Clearing the shared address first makes the screen show the "locating"
                        // state until a new geocode result arrives.
                        App.setAddress(null);
                        setMessageLocation(getString(R.string.lbl_locating));
                        viewLytMessageLocation(true);
                        // getMyLocation returns null until the my-location layer has a fix; in
                        // that case the panel is only redrawn, and with the address cleared it
                        // shows the not-found message.
                        Location lastLocation = gMap.getMyLocation();
                        if (lastLocation != null) {
                            LatLng local = new LatLng(
                                    lastLocation.getLatitude(), lastLocation
                                    .getLongitude());
                            updateLocation(local);
                        } else {
                            thrGeocodeNoGPSCallback();
                        }
                    } catch (Exception e) {
                    }

                }
            });

            // -----alteração do endereço-------------------------------------------
            imgEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    callLytEditAddress();
                }
            });

            //-----valida o endereço digitado e busca sua geolocalização---
            imgValid.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closes the edit box before geocoding the typed text. The query is "street,
                    // number - city", e.g. "Main St, 120 - Springfield", and the result comes back
                    // through the onGeocode listener like any reverse geocode.
                    lookEditAddress(true);
                    String address = txtBoxAddress.getText().toString() + ", "
                            + txtBoxNumberAddress.getText().toString() + " - "
                            + txtBoxCity.getText().toString();
                    geocodeControl(address);
                }
            });
            //-----adiciona novo favorito-----
            ivFavorite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // A favorite can only be saved while the typed street still matches the
                    // resolved address (ignoring case and outer spaces); otherwise msg_main_7 is
                    // shown for 3 s. The save itself runs from the login callback, then
                    // validateFavorite, then dialogAddFavorite, then dialog code 5.
                    if (txtBoxAddress
                            .getText()
                            .toString()
                            .trim()
                            .toUpperCase()
                            .equals(App.getAddress().getAddress().trim()
                                    .toUpperCase())) {
                        authenticationControl(IneUser.TypeAction.SAVE_FAVORITE);
                    } else {
                        loadingDialog.show(R.drawable.ic_alert, false, false);
                        loadingDialog.dismissTime(getString(R.string.msg_main_7),
                                -1, 3000, null);
                    }
                }
            });

            //--------chama solicitação do tipo corrida---------------------
            btnCallTaxi.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (App.getAddress() == null) {
                        dialogAddressNotFound();
                    } else {
                        // desconto is stored so that dialog code 8 opens the solicitation screen
                        // with the same discount; 0 means a normal call.
                        desconto = 0;
                        authenticationControl(IneUser.TypeAction.SOLICITATION);
                    }
                }
            });
            //-----chama solicitação do tipo corrida com desconto-------------------------
            btnCallDesconto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (App.getAddress() == null) {
                        dialogAddressNotFound();
                    } else {
                        // 30 marks the discounted call; the SOLICITATION_OFF login branch passes
                        // the same 30 directly.
                        desconto = 30;
                        authenticationControl(IneUser.TypeAction.SOLICITATION_OFF);
                    }
                }
            });


            //--------------------convida amigos pelo facebook------------------------------
            btnInvite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    facebookSendInvite();
                }
            });

        } catch (Exception e) {
        }

        //---------------BOTOES DO MENU LATERAL---
        try {
            // A long press clears the avatar and re-downloads it from the user's Facebook ID;
            // returning false leaves the event unconsumed.
            imgPicture.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    updateAvatarControl();
                    return false;
                }
            });

            //------LOGIN----------------
            btnLogin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    authenticationControl(IneUser.TypeAction.LOGIN);
                }
            });
            // -------FAVORITOS----------------
            btnFavorite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    authenticationControl(IneUser.TypeAction.FAVORITE);
                }
            });
            //--------LIGAÇÕES----------------------
            btnDispatch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    authenticationControl(IneUser.TypeAction.DISPATCH);
                }
            });
            //----AVALIAÇÃO----------------------
            btnRate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens this app's store page, built from the runtime package name.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    startActivity(intent);
                }
            });
            //-----CONFIGURAÇÃO------------------
            btnConfig.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    callActConfig();
                }
            });

        } catch (Exception e) {
        }

        //----------------------EVENTOS GMAPS-----------
        // Ao soltar o mapa, geolocaliza pelo centro da câmera (gMap.getCameraPosition().target)
        lytMaps.setEventChangedListener(new ClsCustomRelativeLayout.EventChangeListener() {

            @Override
            public void onSizeChanged() {

            }

            @Override
            public void onActionUp() {
                if (!visibleLookEditAddress) {
                    // A drag, or a missing address, schedules a reverse geocode of the camera
                    // centre after 1500 ms. A plain tap with an address only restores opacity and
                    // redraws it. A tap without an address geocodes at once with a 0 ms delay.
                    if (gMap != null && (moveMaps || App.getAddress() == null)) {
                        controlLytTransparency();

                        findAddressMaps(gMap.getCameraPosition().target,
                                gMap.getCameraPosition().target, false, 1500, false);

                    } else {
                        if (App.getAddress() != null) {
                            thrSetAlphaLayout(1.0f);
                            callEditAddress(null);
                        } else {
                            controlLytTransparency();
                            if (gMap != null) {
                                findAddressMaps(gMap.getCameraPosition().target,
                                        gMap.getCameraPosition().target, false, 0, false);
                            }
                        }
                    }
                }
                // Reset so the next gesture starts as a tap until onActionMove reports movement.
                moveMaps = false;
            }

            @Override
            public void onActionMove() {
                moveMaps = true;
            }

            @Override
            public void onActionDown() {
                // Clearing the flag on down is what lets onActionUp tell a tap (down then up) from
                // a drag.
                moveMaps = false;
                if (!visibleLookEditAddress) {
                    // Pending timers are cancelled so a geocode of the old centre cannot overwrite
                    // the panel while the user is dragging; geocodeTimer and geocodeGPSTimer are
                    // also nulled, which onRestart checks.
                    if (alphaLayoutTimer != null) {
                        alphaLayoutTimer.cancel();
                    }
                    if (geocodeTimer != null) {
                        geocodeTimer.cancel();
                        geocodeTimer = null;
                    }
                    if (geocodeGPSTimer != null) {
                        geocodeGPSTimer.cancel();
                        geocodeGPSTimer = null;
                    }
                    // Dims the address panel to 40% until controlLytTransparency or a result
                    // restores it.
                    setAlphaLayoutNew(lytLocation, 0.4f);
                    setMessageLocation(getString(R.string.lbl_waiting));
                    viewLytMessageLocation(true);
                }
            }
        });

    }

    /**
     * Zoom for the first camera animation in centerMap; after that animation it becomes 0, so
     * later recentres keep the user's zoom.
     */
    private float zoomGmap = 16;
    /**
     * Starts true so the very first release of the map geocodes its centre.
     */
    private boolean moveMaps = true;
    /**
     * RESTART_LOCATION lets onRestart and the restore path of onMapReady relocate; callAct* and
     * onActivityResult set NONE so coming back from another screen does not move the pickup point.
     */
    private typeActionReturn action = typeActionReturn.RESTART_LOCATION;

    /**
     * loadingDialog is shared by every prompt. Each dialog method tags both buttons with a code,
     * and the handlers switch on it: 1 GPS, 2 exit, 3 no internet, 4 connection type, 5 add
     * favorite, 6 new version, 7 expired version, 8 solicitation type.
     */
    private void dialogListeners() {
        loadingDialog.addListener(new IneDialog() {

            @Override
            public void onCancel(int screenID) {
                // Screen ID 1 is set only by dialogExitTaxiON, so cancelling the exit dialog also
                // closes the app.
                switch (screenID) {
                    case 1:// ao sair
                        loadingDialog.dismiss();
                        closeApp();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onDismiss(int value, Object objt) {
                // The value is the code given to dismissTime: 50 comes from the invalid-user
                // message and opens the login screen, and 110 comes from the Play Services failure
                // and ends the process. -1 and the other values do nothing.
                if (value == 10) {
                } else if (value == 25) {
                } else if (value == 50) {// login invalido
                    callActLogin();
                } else if (value == 110) {
                    System.exit(0);
                }
            }

            @Override
            public void onDismiss(Object userObj, Object typeResponseUser,
                                  Object typeAction, String photoUrl) {
            }

            @Override
            public void onButton1(int code, Object objt) {
                switch (code) {
                    case 1:// check gps - ignora
                        loadingDialog.dismiss();
                        break;
                    case 2:// ao sair - SIM -> FECHA
                        loadingDialog.dismiss();
                        closeApp();
                        break;
                    case 3:// dialog internet - ignora
                        loadingDialog.dismiss();
                        break;
                    case 4:// dialog tipo de internet - config wifi
                        loadingDialog.dismiss();
                        startActivityForResult(new Intent(
                                android.provider.Settings.ACTION_WIFI_SETTINGS), 0);
                        break;
                    case 5://dialogAddFavorite
                        loadingDialog.dismiss();
                        // The favorite takes street, number, complement, neighborhood and name
                        // from the edit fields, but city, state and coordinates from the resolved
                        // address rather than the typed city.
                        ClsFavorite fav = new ClsFavorite();
                        fav.setName(txtBoxNameFavorite.getText().toString());
                        fav.setAddress(txtBoxAddress.getText().toString());
                        fav.setAddressNumber(txtBoxNumberAddress.getText()
                                .toString());
                        fav.setComplement(txtBoxComplement.getText().toString());
                        fav.setNeighborhood(txtBoxNeighborhood.getText()
                                .toString());
                        fav.setCity(App.getAddress().getCity());
                        fav.setState(App.getAddress().getState());
                        fav.setLat(String.valueOf(App.getAddress().getLat()));
                        fav.setLng(String.valueOf(App.getAddress().getLng()));
                        fav.setActive(1);
                        // The star icon, the closing of the edit box and the favorites sync only
                        // happen when saveFavorite reports success.
                        if (ctrFav.saveFavorite(fav)) {
                            ivFavorite
                                    .setImageResource(R.drawable.ic_favorite);
                            lookEditAddress(true);
                            ctrSync.startSyncFavorits();
                        }
                        break;
                    case 6://dialogAlertNewApp() - depois
                        loadingDialog.dismiss();
                        break;
                    case 7://dialogExpired() - sair
                        loadingDialog.dismiss();
                        closeApp();
                        break;
                    case 8://chama solicitação básica
                        loadingDialog.dismiss();
                        // Uses the discount chosen by the last call button.
                        callActSolicition(App.getAddress(),
                                ActSolicitation.TypeScreen.BASIC, desconto);
                        break;
                    default:
                        break;

                }
            }

            @Override
            public void onButton2(int code, Object objt) {
                switch (code) {
                    case 1:// gps - configuração
                        loadingDialog.dismiss();
                        // Request code 0 also goes to onActivityResult, where it sets action to
                        // NONE.
                        startActivityForResult(new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                0);
                        break;
                    case 2:// ao sair - NAO
                        loadingDialog.dismiss();
                        break;
                    case 3:// dialog internet - configuração -> tipo de internet
                        loadingDialog.dismiss();
                        dialogTypeConnection();
                        break;
                    case 4:// dialog tipo de internet - config rede móvel
                        loadingDialog.dismiss();
                        startActivityForResult(new Intent(
                                android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
                        break;
                    case 5://dialogAddFavorite
                        loadingDialog.dismiss();
                        break;

                    case 6://dialogAlertNewApp() - atualizar
                        loadingDialog.dismiss();
                        callGooglePlay();
                        break;
                    case 7://dialogExpired() - atualizar
                        loadingDialog.dismiss();
                        // Opens the store and then ends the process, so an expired version cannot
                        // keep running.
                        callGooglePlay();
                        closeApp();
                        break;
                    case 8://chama solicitação completa
                        loadingDialog.dismiss();
                        callActSolicition(App.getAddress(),
                                ActSolicitation.TypeScreen.FULL, desconto);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScan(int value, Object objt) {
            }

            @Override
            public void onActionCode(int code) {
            }

        });

    }

    /**
     * Builds the location client, which onStart connects, and requests the map asynchronously;
     * onMapReady later supplies gMap. It runs on both fresh and restored starts, because the new
     * activity must register itself for the map callback.
     */
    private void loadMaps() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        lytLocation.setVisibility(View.VISIBLE);
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

    }

    /**
     * Handles the outcome of authenticationAut. On success, every requested action other than NONE
     * first checks the login authorization and opens the login screen when it is missing.
     * Afterwards, intent extras are re-read and pending dispatch routing is applied.
     */
    private void userListeners() {
        ctrUser.addListener(new IneUser() {

            @Override
            public void onAuthentication(boolean hasAuthentication) {
            }

            @Override
            public void onLoginWithName(TypeRespLogin typeResponse, TypeAction typeAction,
                                        String pendency, String message) {
                switch (typeResponse) {
                    case SUCESS:
                        switch (typeAction) {
                            case NONE:
                                // NONE is the silent authentication at start-up: it only refreshes
                                // the menu and syncs favorites.
                                updateInfoLogin();
                                ctrSync.startSyncFavorits();
                                break;
                            case LOGIN:
                                if (App.getAppStatus()
                                        .getStatusAuthorizationLogin() == ClsAppStatus.typeStatusAuthorization.AUTHORIZED) {
                                    callActPerfil();
                                } else {
                                    callActLogin();
                                }
                                break;
                            case FAVORITE:
                                if (App.getAppStatus()
                                        .getStatusAuthorizationLogin() == ClsAppStatus.typeStatusAuthorization.AUTHORIZED) {
                                    callActFavorite();
                                } else {
                                    callActLogin();
                                }
                                break;
                            case DISPATCH:
                                if (App.getAppStatus()
                                        .getStatusAuthorizationLogin() == ClsAppStatus.typeStatusAuthorization.AUTHORIZED) {
                                    callActDispatch(null, null);
                                } else {
                                    callActLogin();
                                }
                                break;
                            case SOLICITATION:
                                if (App.getAppStatus()
                                        .getStatusAuthorizationLogin() == ClsAppStatus.typeStatusAuthorization.AUTHORIZED) {
                                    // The full solicitation screen opens with a 0 discount here
                                    // and 30 for SOLICITATION_OFF, whatever desconto holds.
                                    callActSolicition(App.getAddress(),
                                            ActSolicitation.TypeScreen.FULL, 0);
                                } else {
                                    callActLogin();
                                }
                                break;
                            case SOLICITATION_OFF:
                                if (App.getAppStatus()
                                        .getStatusAuthorizationLogin() == ClsAppStatus.typeStatusAuthorization.AUTHORIZED) {
                                    callActSolicition(App.getAddress(),
                                            ActSolicitation.TypeScreen.FULL, 30);
                                } else {
                                    callActLogin();
                                }
                                break;
                            case SAVE_FAVORITE:
                                if (App.getAppStatus()
                                        .getStatusAuthorizationLogin() == ClsAppStatus.typeStatusAuthorization.AUTHORIZED) {
                                    // With an empty favorite name, validateFavorite shows an alert
                                    // instead of the confirmation dialog.
                                    if (validateFavorite()) {
                                        dialogAddFavorite();
                                    }
                                } else {
                                    callActLogin();
                                }
                                break;
                            case CONFIG:
                                if (App.getAppStatus()
                                        .getStatusAuthorizationLogin() == ClsAppStatus.typeStatusAuthorization.AUTHORIZED) {
                                    callActConfig();
                                } else {
                                    callActLogin();
                                }
                                break;
                            default:
                                break;
                        }
                        loadData();
                        // A pendency of "1" opens the dispatch screen unless the action already
                        // opened it. Otherwise a launch extra "C" opens it with the ride ID when
                        // there is one, and "A" opens it with the ride ID even if that ID is null.
                        if (pendency != null
                                && typeAction != TypeAction.DISPATCH
                                && pendency.equals("1")) {
                            callActDispatch(null, null);
                        } else if (typeReturn != null
                                && typeReturn.equals("C")) {
                            if (corridaIDReturn != null) {
                                callActDispatch(corridaIDReturn,
                                        typeReturn);
                            } else {
                                callActDispatch(null, null);
                            }
                        } else if (typeReturn != null
                                && typeReturn.equals("A")) {
                            callActDispatch(corridaIDReturn, typeReturn);
                        }
                        break;
                    case INVALID_USER:
                        // Shows the message for 3 s, then dismiss code 50 sends the user to the
                        // login screen via onDismiss.
                        loadingDialog.show(R.drawable.ic_info, false, false);
                        loadingDialog.dismissTime(
                                getString(R.string.lbl_directing_login), 50,
                                3000, null);
                        break;
                    case PASSWORD_CHANGED:
                        // After a password change the device session is dropped, the menu shows
                        // the logged-out state, and login is requested again.
                        ctrUser.logoutDevice();
                        updateInfoLogin();
                        callActLogin();
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onLogoutSessionPost(TypeRespLogout typeRespLogout) {
            }

            @Override
            public void onOther(IneUser.TypeRespOther typeResp, Object objt) {
                if (typeResp == IneUser.TypeRespOther.AVATAR) {
                    if (objt != null) {
                        // A null bitmap is ignored, so a failed download keeps the current
                        // picture.
                        setAvatar((Bitmap) objt);
                    }
                } else if (typeResp == IneUser.TypeRespOther.NEW_VERSION_APP) {

                    // 1 means an expired version (exit or update), 2 an optional update; other
                    // values are ignored.
                    Integer val = (Integer) objt;
                    if (val == 1) {// versão expirada
                        dialogExpired();
                    } else if (val == 2) {
                        dialogAlertNewApp();
                    }

                }

            }

        });
    }

    /**
     * Posts to the UI thread because controller callbacks may arrive on other threads. A null
     * image shows the default icon and hides the picture frame.
     */
    private void setAvatar(final Bitmap img) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (img == null) {
                    imgPicture.setImageResource(R.drawable.ic_user_sidemenu);
                    findViewById(R.id.linePicture).setVisibility(View.GONE);
                } else {
                    imgPicture.setImageBitmap(img);
                    findViewById(R.id.linePicture).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Each geocode result restarts the taxi refresh, with the first query after 1500 ms, and hands
     * the raw result to geocodeCallback on the UI thread. The response type is not checked; a null
     * address string is the failure case handled there.
     */
    private void gMapsListeners() {
        ctrGMaps.addListener(new IneGMaps() {

            @Override
            public void onGeocode(TypeRespGMaps typeResponse,
                                  LatLng localOri, String address) {
                refreshMakerTaxiAut(1500);
                thrGeocodeCallback(localOri, address);
            }

            @Override
            public void onDirections(TypeRespGMaps typeResponse, int respCode,
                                     String distance, String duration, ClsDestiny destiny) {
            }
        });
    }

    /**
     * Attached to each new demo dialog. Tapping the main demo marks it viewed and then runs the
     * internet and GPS checks; onMapReady only checks GPS itself when the main demo is disabled.
     */
    private void demoListeners() {
        demo.addListener(new IneDialogDemo() {

            @Override
            public void onClickLayout(String value, int layout) {
                if (value.equals("demoMain")) {
                    viewDemo = true;
                    checkIsOnline();
                    checkIsGPS();
                } else {
                    viewDemoEdit = true;
                }
            }

            @Override
            public void onClickCheck(String value, boolean check) {
                // The checkbox is written both to the in-memory config and to preferences; "1"
                // stops callDemo or callDemoEdit from showing that overlay again.
                if (value.equals("demoMain")) {
                    if (check) {
                        App.getAppStatus().getConf().setDemoMain("1");
                        ctrConf.savePreferences(value, "1");
                    } else {
                        App.getAppStatus().getConf().setDemoMain("0");
                        ctrConf.savePreferences(value, "0");
                    }
                } else if (value.equals("demoEdit")) {
                    if (check) {
                        App.getAppStatus().getConf().setDemoEdit("1");
                        ctrConf.savePreferences(value, "1");
                    } else {
                        App.getAppStatus().getConf().setDemoEdit("0");
                        ctrConf.savePreferences(value, "0");
                    }
                }
            }
        });

    }

    /**
     * Only the taxi-perimeter result is used: the current list becomes the old one before the new
     * list is drawn, so known taxis can animate from their previous positions.
     */
    private void dispListeners() {
        ctrDisp.addListener(new IneDispatch() {

            @Override
            public void onGetInfoDispatch(TypeRespInfoDispatch typeResp, String corridaId) {
            }

            @Override
            public void onSetCancelDispatch(TypeRespInfoDispatch typeResp) {
            }

            @Override
            public void onGetInfoLastDispatch(TypeRespInfoDispatch typeResp) {
            }

            @Override
            public void onSetDispatchStatusRenew(TypeRespInfoDispatch typeResp) {
            }

            @Override
            public void onSetDispatchTripulado(TypeRespInfoDispatch typeResp) {

            }

            @Override
            public void onGetLastOS(TypeRespInfoDispatch typeResp,
                                    String lastOS, String msg) {

            }

            @Override
            public void onGetLastCorrida(TypeRespInfoDispatch typeResp) {

            }

            @Override
            public void onGetTaxiPost(String info) {
            }

            @Override
            public void onGetListBusinessName(TypeRespInfoDispatch infoDispatch,
                                              Object objt) {

            }

            @Override
            public void onGetBusinessName(TypeRespInfoDispatch infoDispatch,
                                          String businessName) {

            }

            @Override
            public void onSetRemoveDispatch(TypeRespInfoDispatch infoDispatch) {

            }

            @Override
            public void onGetVtrsPerimeter(TypeRespInfoDispatch typeResp, List<ClsMarkerTaxi> markers) {
                lstMakersOld = lstMakers;
                lstMakers = markers;
                loadMarkerTaxi2(lstMakers);
            }

            @Override
            public void onSetRating(TypeRespInfoDispatch typeResp, Object value) {

            }


            @Override
            public void onGetLstMessage(TypeRespInfoDispatch typeResp, boolean audio) {

            }

            @Override
            public void onDownloadPhotoDispatch(TypeRespInfoDispatch typeResp) {

            }

            @Override
            public void onSetPayment(TypeRespInfoDispatch typeResp, Object value) {

            }
        });
    }

    /**
     * Builds the dialog, the controllers and the map in two ways. A fresh start checks Play
     * Services, creates the user, dispatch and sync controllers, fills in client info and starts
     * silent authentication. A recreated activity deserializes those controllers and the screen
     * state from the bundle and hands them this activity through restoreClass. Both paths end in
     * loadDataView. An exception is only logged, and fields after the failure point stay null.
     */
    private void restoreActivity(Bundle savedInstanceStateDlg) {

        // Kept for onMapReady, which runs later and no longer sees the bundle.
        this.savedInstanceState = savedInstanceStateDlg != null;
        try {
            callbackManager = CallbackManager.Factory.create();
            loadingDialog = new ActDialog(this, this);
            ctrConf = new CtrConfig(this);
            ctrFav = new CtrFavorite(this);
            ctrGMaps = new CtrGMaps();
            loadMaps();
            if (savedInstanceStateDlg == null) {
                checkPlayServices();
                lastOrientation = System.currentTimeMillis();
                // The crypto helper is keyed from the configured IMEI and initialization values
                // and passed into CtrUser.
                cryptoAux = new ClsCryptoAux(App.getAppStatus().getConf()
                        .getImei(), App.getAppStatus().getConf()
                        .getInitialization());
                ctrUser = new CtrUser(this, this, cryptoAux);
                ctrDisp = new CtrDispatch(this);
                ctrSync = new CtrSync(this);
                App.getAppStatus().setUser(ctrUser.getUser());
                // Client info is created only when the shared status has none, from the
                // business-code string and the installed versionName.
                if (App.getAppStatus().getCli() == null) {
                    App.getAppStatus().setCli(
                            new ClsClient(getText(R.string.code_business)
                                    .toString(), getPackageManager()
                                    .getPackageInfo(getPackageName(), 0).versionName));
                }
                // Timestamp that a later restore compares to decide whether the bundled status is
                // newer.
                App.getAppStatus().setTimeRestore(System.currentTimeMillis());
                // -----CHAMADA AO DEMO
                if (App.getAppStatus().getCli()
                        .isViewMenuHelp()) {
                    // callDemo returns true when the demo was already dismissed and false while it
                    // is being shown now.
                    viewDemo = callDemo();
                }
                authentication(IneUser.TypeAction.NONE);
            } else {
                action = (typeActionReturn) savedInstanceStateDlg
                        .getSerializable("action");
                visibleLookEditAddress = savedInstanceStateDlg
                        .getBoolean("visibleLookEditAddress");
                App.setAddress(
                        (ClsAddress) savedInstanceStateDlg.getSerializable("address")
                );
                ClsAppStatus savedAppStatus = (ClsAppStatus) savedInstanceStateDlg
                        .getSerializable("appStatus");
                // The saved status replaces the in-memory one only when the process lost it or the
                // saved stamp is newer; for example, a saved 2000 beats an in-memory 1000.
                if (App.getAppStatus() == null
                        || savedAppStatus.getTimeRestore() > App.getAppStatus()
                        .getTimeRestore()) {
                    App.setAppStatus(savedAppStatus);
                    // Any session or login state other than AUTHORIZED is reset to NONE, so an
                    // unfinished authorization does not survive recreation.
                    if (App.getAppStatus().getStatusAuthorizationSession() != ClsAppStatus.typeStatusAuthorization.AUTHORIZED) {
                        App.getAppStatus()
                                .setStatusAuthorizationSession(
                                        ClsAppStatus.typeStatusAuthorization.NONE);
                    }
                    if (App.getAppStatus()
                            .getStatusAuthorizationLogin() != ClsAppStatus.typeStatusAuthorization.AUTHORIZED) {
                        App.getAppStatus()
                                .setStatusAuthorizationLogin(
                                        ClsAppStatus.typeStatusAuthorization.NONE);
                    }
                }

                ClsDialog stateDialog = (ClsDialog) savedInstanceStateDlg
                        .getSerializable("dialogMain");
                // Runs before dialogListeners in onCreate, so the listener attaches to the
                // replacement dialog if restoreDialog builds one.
                restoreDialog(stateDialog);

                cryptoAux = new ClsCryptoAux(App.getAppStatus().getConf()
                        .getImei(), App.getAppStatus().getConf()
                        .getInitialization());
                ctrUser = (CtrUser) savedInstanceStateDlg
                        .getSerializable("ctrUser");
                // The deserialized controller is given this activity, the new crypto helper and
                // its own saved dialog state.
                ctrUser.restoreClass(
                        this,
                        this,
                        cryptoAux,
                        (ClsDialog) savedInstanceStateDlg
                                .getSerializable("dialog")
                );
                ctrDisp = (CtrDispatch) savedInstanceStateDlg
                        .getSerializable("ctrDisp");
                ctrDisp.restoreClass(this, this, null);
                ctrSync = (CtrSync) savedInstanceStateDlg
                        .getSerializable("sync");
                ctrSync.restoreClass(this);
                lastOrientation = savedInstanceStateDlg.getLong("lastOrientation");
                lstMakers = (List<ClsMarkerTaxi>) savedInstanceStateDlg.getSerializable("lstMakers");
                viewDemo = savedInstanceStateDlg.getBoolean("viewDemo");
                viewDemoEdit = savedInstanceStateDlg
                        .getBoolean("viewDemoEdit");
                // The discount is restored so dialog code 8 still uses the button the user chose.
                desconto = savedInstanceStateDlg.getInt("desconto");

                updateInfoLogin();
                // Shows the main help overlay again if it was never viewed before recreation.
                if (App.getAppStatus().getCli()
                        .isViewMenuHelp() && !viewDemo) {
                    callDemo();
                }
                // With the edit box open, the edit help is shown if still pending, and the
                // keyboard is hidden once that help has been viewed.
                if (visibleLookEditAddress) {
                    if (App.getAppStatus().getCli()
                            .isViewMenuHelp() && !viewDemoEdit) {
                        callDemoEdit();
                    }
                    if (viewDemoEdit) {
                        ClsUtil.hideKeyboard(this, lytBoxAddressComplement);
                    }

                }
            }
            loadDataView();
        } catch (Exception e) {
            Log.e("ActMain", "restoreActivity: " + e.getMessage());
        }
    }

    /**
     * Business code "AW" relabels the call button; the discount button is shown only when the
     * client enables it, and otherwise keeps its layout visibility.
     */
    private void loadDataView() {

        if (App.getContext().getString(R.string.code_business)
                .toUpperCase().equals("AW")) {
            ((Button) findViewById(R.id.btnCallTaxi)).setText(getString(R.string.lbl_call_car));
        }
        if (App.getAppStatus().getCli().isCallTaxiDesconto()) {
            findViewById(R.id.btnCallDesconto).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a saved dialog that was visible is brought back. One that was closing is dismissed,
     * while others are recreated with their icon, progress and cancel settings, and setDlg
     * restores the rest of their content.
     */
    private void restoreDialog(ClsDialog stateDialog) {
        if (stateDialog != null && stateDialog.isVisible()) {
            if (stateDialog.getStatusDialog() == ClsDialog.TypeStatusDialog.CLOSING) {
                loadingDialog.dismiss();
            } else {
                loadingDialog = new ActDialog(this, this);
                loadingDialog.show(stateDialog.getIco(),
                        stateDialog.isVisibleProgress(),
                        stateDialog.isAtiveCancel());
                loadingDialog.setDlg(stateDialog);
            }
        }
    }

    /**
     * Business code "GP" also gets the "master_menu" top-bar background. Codes CO, CS, GP and AW
     * load the drawable "logo_main_" plus the lowercased code (e.g. "CS" gives "logo_main_cs");
     * every other code, or any exception, uses the default logo.
     */
    @SuppressLint("DefaultLocale")
    private void setLogo() {
        try {
            if (getString(R.string.code_business).equals("GP")) {
                String fileName = "master_menu";
                int resID = getResources().getIdentifier(fileName, "drawable", getPackageName());
                findViewById(R.id.lytTopBar).setBackgroundResource(resID);
            }
            if (getString(R.string.code_business).equals("CO")
                    || getString(R.string.code_business).equals("CS")
                    || getString(R.string.code_business).equals("GP")
                    || getString(R.string.code_business).equals("AW")) {
                String fileName = "logo_main_" + getString(R.string.code_business).toLowerCase();
                int resID = getResources().getIdentifier(fileName, "drawable", getPackageName());
                imgLogo.setImageResource(resID);
            } else {
                imgLogo.setImageResource(R.drawable.logo_main);
            }
        } catch (Exception e) {
            imgLogo.setImageResource(R.drawable.logo_main);
        }
    }

    /**
     * Re-read after each successful login callback, so it always reflects the intent the activity
     * currently holds.
     */
    private void loadData() {
        Intent faIntent = getIntent();
        typeReturn = faIntent.getStringExtra("typeScreen");
        corridaIDReturn = faIntent.getStringExtra("corridaID");
    }

    /**
     * Shows the main help overlay when config demoMain is "0" and returns false; returns true,
     * meaning already viewed, otherwise.
     */
    private boolean callDemo() {
        boolean viewDemo = false;
        if (App.getAppStatus().getConf().getDemoMain().equals("0")) {
            demo = new ActDialogDemo(this, R.layout.lyt_demo_main,
                    "demoMain");
            demoListeners();
            demo.show();
        } else {
            viewDemo = true;
        }
        return viewDemo;
    }

    /**
     * Returns true when it shows the edit help now and false when that help is disabled. The
     * callers ignore the result; the field is set by onClickLayout.
     */
    private boolean callDemoEdit() {
        boolean viewDemoEdit = false;
        if (App.getAppStatus().getConf().getDemoEdit().equals("0")) {
            demo = new ActDialogDemo(this, R.layout.lyt_demo_main_edit,
                    "demoEdit");
            demoListeners();
            demo.show();
            viewDemoEdit = true;
        }
        return viewDemoEdit;
    }

    /**
     * Each key must match a read in restoreActivity. lastOrientation is stored as the save time,
     * which is what onMapReady's 3-second test measures. The marker list is cast to Serializable,
     * so the runtime list must be serializable.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("action", action);
        // Stored as an autoboxed Boolean; getBoolean reads it back in restoreActivity.
        savedInstanceState.putSerializable("visibleLookEditAddress",
                visibleLookEditAddress);
        savedInstanceState.putSerializable("dialogMain", loadingDialog.getDlg());
        savedInstanceState
                .putSerializable("appStatus", App.getAppStatus());
        savedInstanceState.putSerializable("address", App.getAddress());
        savedInstanceState.putSerializable("dialog",
                ctrUser.getStateBoxDialog());
        savedInstanceState.putSerializable("ctrUser", ctrUser);
        savedInstanceState.putSerializable("ctrDisp", ctrDisp);
        savedInstanceState.putSerializable("sync", ctrSync);
        savedInstanceState.putSerializable("lstMakers", (Serializable) lstMakers);
        savedInstanceState.putLong("lastOrientation",
                System.currentTimeMillis());
        savedInstanceState.putBoolean("viewDemo", viewDemo);
        savedInstanceState.putBoolean("viewDemoEdit", viewDemoEdit);
        savedInstanceState.putInt("desconto", desconto);


    }

    private void initializeMenu() {
        // customize the SlidingMenu
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
        getSlidingMenu().setShadowDrawable(R.drawable.bg_shadowsidemenu);
        getSlidingMenu().setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
        getSlidingMenu().setMode(SlidingMenu.LEFT);
        getSlidingMenu().setFadeDegree(0.35f);
        getSlidingMenu().setBehindScrollScale(0.25f);
        getSlidingMenu().setBehindOffset(10);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The menu covers half the screen width on tablets and 80% on phones; for example, a 1080
        // px phone gives 864 px.
        if (ClsUtil.isAndroid_3_Tablet(this)) {
            getSlidingMenu().setBehindWidth((int) (dm.widthPixels * 0.5));
        } else {
            getSlidingMenu().setBehindWidth((int) (dm.widthPixels * 0.8));
        }
    }


    /**
     * Same as callLytEditAddress but posted to the UI thread and without the help overlay; used
     * when a restored activity had the edit box open.
     */
    private void restoreCallLytEditAddress() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (App.getAddress() != null) {
                    lookEditAddress(false);
                    callEditAddress(null);
                    directControl();
                }
            }
        });
    }

    /**
     * Opens the edit box only when an address is resolved: it locks the map, fills the fields and
     * focuses the first missing one. The keyboard is hidden when help is off or the edit help has
     * already been shown.
     */
    private void callLytEditAddress() {
        if (App.getAddress() != null) {
            lookEditAddress(false);
            callEditAddress(null);
            directControl();
            if (App.getAppStatus().getCli()
                    .isViewMenuHelp() && !viewDemoEdit) {
                callDemoEdit();
            }
            if(!App.getAppStatus().getCli()
                    .isViewMenuHelp()){
                ClsUtil.hideKeyboard(this, lytBoxAddressComplement);
            } else if (viewDemoEdit) {
                ClsUtil.hideKeyboard(this, lytBoxAddressComplement);
            }
        }
    }


    //PLAYSERVICES------------------------------
    private boolean checkPlayServices() {
        int status;
        boolean devStatusCheck;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        status = googleAPI.isGooglePlayServicesAvailable(ActMain.this);
        if (status != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(status)) {
                googleAPI.getErrorDialog(this, status,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            devStatusCheck = false;
        } else {
            devStatusCheck = true;
        }
        return devStatusCheck;
    }

    //INICIO AUTENTICAÇÃO------------------------------------------
    private void authentication(IneUser.TypeAction typeAction) {
        // Same call as authenticationControl but run on the calling thread with the last flag
        // false; button-driven calls pass true.
        ctrUser.authenticationAut(
                0,
                typeAction,
                App.getAppStatus().getUser(),
                callbackManager, false
        );
    }

    private void authenticationControl(final IneUser.TypeAction typeAction) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ctrUser.authenticationAut(
                        0,
                        typeAction,
                        App.getAppStatus().getUser(),
                        callbackManager, true
                );
            }
        });
    }
    //FIM AUTENTICAÇÃO------------------------------------------


    private void updateAvatarControl() {
        // Clears the picture at once, then asks CtrUser to download it again when the user has a
        // Facebook ID; the new bitmap arrives through onOther with AVATAR.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setAvatar(null);

                if (App.getAppStatus() != null
                        && App.getAppStatus().getUser().getFbID() != null) {
                    ctrUser.updateAvatar(App.getAppStatus().getUser()
                            .getFbID());
                }

            }
        });
    }

    // ------GMAPS-------------------------------------------------------
    private void geocodeControl(LatLng localOri, LatLng local) {
        // Coordinates are formatted with Double.toString, e.g. 1.5 and -2.25 give "1.5,-2.25". The
        // client flag isGeocodeMapLink picks which provider call is used. localOri travels with
        // the request so a failed result can retry it.
        String toLocal = Double.valueOf(local.latitude).toString()
                + ","
                + Double.valueOf(local.longitude).toString();
        if (!App.getAppStatus().getCli()
                .isGeocodeMapLink()) {
            ctrGMaps.getGeocodeGMapsLatLng(localOri,
                    toLocal.toString());
        } else {
            ctrGMaps.getGeocodeMapLinkLatLng(localOri, Double
                    .valueOf(local.latitude).toString(), Double
                    .valueOf(local.longitude).toString());
        }
    }

    private void geocodeControl(String address) {
        // Forward geocode of the typed text; its result comes through the same onGeocode listener.
        ctrGMaps.getGeocodeGMapsAddress(address.toString());
    }


    private void updateLocation(final LatLng localOri, long sleep) {
        // One-shot timer that is not stored, so onPause cannot cancel it.
        Timer tm = new Timer();
        tm.schedule(new TimerTask() {

            @Override
            public void run() {
                updateLocation(localOri);
            }
        }, sleep);
    }

    /**
     * Polls for a GPS fix every 4 s, starting immediately, on the UI thread. The first fix clears
     * addressOld, so centerMap recentres, forces a geocode of that point and stops polling.
     * onActionDown and onDestroy also cancel it.
     */
    private void updateLocationAut() {
        if (geocodeGPSTimer != null) {
            geocodeGPSTimer.cancel();
        }
        geocodeGPSTimer = new Timer();
        geocodeGPSTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (gMap != null) {
                                Location lastLocation = gMap
                                        .getMyLocation();
                                if (lastLocation != null) {
                                    addressOld = null;
                                    LatLng local = new LatLng(
                                            lastLocation.getLatitude(),
                                            lastLocation.getLongitude());
                                    thrGeocodeGPSCallback(local,
                                            local);
                                    geocodeGPSTimer.cancel();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }, 0, 4000);
    }

    //INICIO THREAD REFRESH MARCADOR DE TAXI---------------------------------------------------------
    private void refreshMakerTaxiAut(long timerStart) {
        // Runs only when the client has taxi display enabled. The first query comes after
        // timerStart ms, then one every 20 s. It is skipped while there is no address or its
        // latitude is 0; results arrive in onGetVtrsPerimeter.
        if (App.getAppStatus() != null && App.getAppStatus().getCli().isViewTaxi()) {
            if (tmMaker != null) {
                tmMaker.cancel();
            }
            tmMaker = new Timer();
            tmMaker.schedule(new TimerTask() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (App.getAddress() != null && App.getAddress().getLat() != 0) {
                                ctrDisp.getVtrsPerimeter(String.valueOf(App.getAddress().getLat()), String.valueOf(App.getAddress().getLng()));
                            }
                        }
                    });
                }
            }, timerStart, 20000);
        }
    }
    //FIM THREAD REFRESH MARCADOR DE TAXI---------------------------------------------------------

    private void facebookSendInvite() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ctrUser.facebookSendInvite(ActMain.this);
            }
        });
    }

    //------------------------------------DIALOGOS--------------------------//
    private boolean checkIsGPS() {
        // With no location provider, shows dialog code 1 (ignore, or open location settings) and
        // returns false.
        boolean checkGPS = true;
        ClsMyLocation myLocation = new ClsMyLocation();
        // ============ GPS ================//
        if (!myLocation.isExistGPS(this)) {
            loadingDialog.show(R.drawable.ic_notice, false, true);
            loadingDialog
                    .setText(getString(R.string.lbl_any_location_services));
            loadingDialog.setPositiveButton1(1,
                    getString(R.string.lbl_ignore));
            loadingDialog.setPositiveButton2(1,
                    getString(R.string.lbl_setting));
            checkGPS = false;
        }
        return checkGPS;
    }

    private boolean checkIsOnline() {
        // Offline shows dialog code 3; its second button leads to dialogTypeConnection, code 4.
        boolean checkInternet = false;
        // =========== INTERNET ==============//
        if (!ClsUtil.isOnline()) {
            loadingDialog.show(R.drawable.ic_alert, false, true);
            loadingDialog
                    .setText(getString(R.string.lbl_no_internet_connection));
            loadingDialog.setPositiveButton1(
                    3,
                    getString(R.string.lbl_ignore));
            loadingDialog.setPositiveButton2(
                    3,
                    getString(R.string.lbl_setting));
        } else {
            checkInternet = true;
        }
        return checkInternet;
    }

    private void dialogAddressNotFound() {
        loadingDialog.show(R.drawable.ic_alert, false, true);
        // Code -1 makes onDismiss take no action after the 2 s message.
        loadingDialog.dismissTime(getString(R.string.msg_main_1),
                -1, 2000, null);
    }

    private void dialogTypeConnection() {
        loadingDialog.show(R.drawable.ic_notice, false, true);
        loadingDialog.setText(getString(R.string.msg_main_2));
        loadingDialog.setPositiveButton1(4,
                getString(R.string.lbl_wifi));
        loadingDialog.setPositiveButton2(4,
                getString(R.string.lbl_movel));
    }

    private void dialogExitTaxiON() {
        loadingDialog.show(R.drawable.ic_notice, false, true);
        loadingDialog.setText(getString(R.string.msg_exit_app));
        loadingDialog.setPositiveButton1(2,
                getString(R.string.lbl_yes));
        loadingDialog.setPositiveButton2(2,
                getString(R.string.lbl_no));
        // Screen ID 1 makes cancelling this dialog exit just as "yes" does.
        loadingDialog.setScreenID(1);
    }

    private void dialogAddFavorite() {
        loadingDialog.show(R.drawable.ic_notice, false, false);
        loadingDialog.setText(getString(R.string.msg_main_4));
        loadingDialog.setPositiveButton1(
                5,
                getString(R.string.lbl_yes));
        loadingDialog.setPositiveButton2(
                5,
                getString(R.string.lbl_no));
    }

    private void dialogAlertNewApp() {
        loadingDialog.show(R.drawable.ic_info, false, false);
        loadingDialog.setText(getString(R.string.msg_new_app));
        loadingDialog.setPositiveButton1(6,
                getString(R.string.lbl_after));
        loadingDialog
                .setPositiveButton2(6,
                        getString(R.string.lbl_update));
    }

    private void dialogExpired() {
        loadingDialog.show(R.drawable.ic_info, false, false);
        loadingDialog.setText(getString(R.string.msg_version_expired));
        loadingDialog.setPositiveButton1(7,
                getString(R.string.lbl_exit));
        loadingDialog
                .setPositiveButton2(7,
                        getString(R.string.lbl_update));
    }
    //*****************CHAMA ACTIVITYS******************************//

    private void callActLogin() {
        // Every screen launch sets action to NONE, so the next onRestart does not relocate, and
        // uses REORDER_TO_FRONT so an existing instance is brought forward. Request codes: 210
        // login, 410 profile, 310 dispatch, 610 favorites, 710 config, 510 solicitation.
        clearActionReturn(typeActionReturn.NONE);
        Intent faLogin = new Intent(this, ActLogin.class);
        faLogin.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(faLogin, 210);

    }

    private void callActPerfil() {
        clearActionReturn(typeActionReturn.NONE);
        Intent faPerfil = new Intent(this, ActPerfil.class);
        faPerfil.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(faPerfil, 410);
    }

    private void callActDispatch(String corridaId, String typeScreen) {
        clearActionReturn(typeActionReturn.NONE);
        Intent faLigacoes = new Intent(this, ActDispatch.class);
        faLigacoes.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Ride ID and screen type are added only when present. The coordinates come from the saved
        // config, not from the current address.
        if (corridaId != null) {
            faLigacoes.putExtra("corridaId", corridaId);
        }
        if (typeScreen != null) {
            faLigacoes.putExtra("typeScreen", typeScreen);
        }
        faLigacoes.putExtra("latitude", App.getAppStatus().getConf()
                .getLat());
        faLigacoes.putExtra("longitude", App.getAppStatus().getConf()
                .getLng());
        startActivityForResult(faLigacoes, 310);
    }

    private void callActFavorite() {
        clearActionReturn(typeActionReturn.NONE);
        Intent faFavoritos = new Intent(this, ActFavorite.class);
        faFavoritos.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(faFavoritos, 610);
    }

    private void callActConfig() {
        clearActionReturn(typeActionReturn.NONE);
        Intent faConfigutacoes = new Intent(this, ActConfig.class);
        faConfigutacoes.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(faConfigutacoes, 710);
    }

    private void callActSolicition(ClsAddress address, ActSolicitation.TypeScreen typeScreen, int desconto) {
        // Requires an address with a non-empty street; otherwise it shows the not-found alert. The
        // screen type enum and the address go as serializable extras, together with passenger
        // name, phone and discount.
        if (address != null && !address.getAddress().equals("")) {
            clearActionReturn(typeActionReturn.NONE);
            Intent faSolicitacao = new Intent(this, ActSolicitation.class);
            faSolicitacao.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            faSolicitacao.putExtra("typeScreen", typeScreen);
            faSolicitacao.putExtra("obj", address);
            faSolicitacao.putExtra("passenger", App.getAppStatus().getUser().getName());
            faSolicitacao.putExtra("cellphone", App.getAppStatus().getUser().getCellphone());
            faSolicitacao.putExtra("desconto", desconto);
            startActivityForResult(faSolicitacao, 510);
        } else {
            dialogAddressNotFound();
        }
    }

    private void callGooglePlay() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
        startActivity(i);
    }

    /**
     * NONE also drops the geocodeTimer reference without cancelling it, which lets onRestart's
     * geocodeTimer == null check pass later.
     */
    private void clearActionReturn(typeActionReturn action) {
        this.action = action;
        if (action == typeActionReturn.NONE) {
            geocodeTimer = null;
        }
    }

    /**
     * After 1 s, shows "locating" and restores full opacity. It runs on the timer thread; both
     * helpers post their view changes to the UI thread.
     */
    private void controlLytTransparency() {
        if (alphaLayoutTimer != null) {
            alphaLayoutTimer.cancel();
        }
        alphaLayoutTimer = new Timer();
        alphaLayoutTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                setMessageLocation(getString(R.string.lbl_locating));
                thrSetAlphaLayout(1.0f);
            }
        }, 1000);
    }

    private void setMessageLocation(final String text) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                txtlocating.setText(text);
            }
        });
    }

    /**
     * true shows the status line and hides the two address lines; false does the opposite.
     * viewLytMessageLocation below behaves the same.
     */
    private void viewMessageLocation(final boolean value) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (value) {
                    txtlocating.setVisibility(View.VISIBLE);
                    txtAddress.setVisibility(View.GONE);
                    txtCity.setVisibility(View.GONE);
                } else {
                    txtlocating.setVisibility(View.GONE);
                    txtAddress.setVisibility(View.VISIBLE);
                    txtCity.setVisibility(View.VISIBLE);

                }
            }
        });
    }

    private void viewLytMessageLocation(final boolean value) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (value) {
                    txtlocating.setVisibility(View.VISIBLE);
                    txtAddress.setVisibility(View.GONE);
                    txtCity.setVisibility(View.GONE);
                } else {
                    txtlocating.setVisibility(View.GONE);
                    txtAddress.setVisibility(View.VISIBLE);
                    txtCity.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Builds two display lines from the shared address. For example, street "Main St", number
     * "120", neighborhood "Center" and city "Springfield" give "Main St, 120" and "Center,
     * Springfield"; with no neighborhood the second line is just the city. It also fills the edit
     * fields, clears the favorite name and resets the star. Number, neighborhood and city must be
     * non-null. Without a street it shows msg_main_6 and clears the address. localOri is not used.
     */
    private void callEditAddress(LatLng localOri) {
        viewMessageLocation(false);
        String address1 = "";
        String address2 = "";
        if (App.getAddress() != null
                && !App.getAddress().getAddress().equals("")) {
            address1 = App.getAddress().getAddress();
            if (!App.getAddress().getNumber().equals("")) {
                address1 += ", " + App.getAddress().getNumber();
            }
            if (!App.getAddress().getNeighborhood().equals("")) {
                address2 = App.getAddress().getNeighborhood();
            }
            if (App.getAddress().getNeighborhood().equals("")
                    && !App.getAddress().getCity().equals("")) {
                address2 = App.getAddress().getCity();
            } else if (!App.getAddress().getNeighborhood().equals("")
                    && !App.getAddress().getCity().equals("")) {
                address2 += ", " + App.getAddress().getCity();
            }
            txtAddress.setText(address1);
            txtCity.setText(address2);
            txtBoxAddress.setText(App.getAddress().getAddress().toString());
            txtBoxNumberAddress.setText(App.getAddress().getNumber()
                    .toString());
            txtBoxCity.setText(App.getAddress().getCity().toString());
            txtBoxComplement.setText(App.getAddress().getComplement());
            txtBoxNeighborhood.setText(App.getAddress().getNeighborhood());
            txtBoxNameFavorite.setText("");
            ivFavorite.setImageResource(R.drawable.ic_unfavorite);
        } else {
            viewMessageLocation(true);
            txtlocating.setText(getString(R.string.msg_main_6));
            App.setAddress(null);
        }
    }

    private void directControl() {

        // Puts each cursor at the end, then focuses the first empty field in the order street,
        // number, neighborhood, city.
        txtBoxAddress.setSelection(txtBoxAddress.length());
        txtBoxNumberAddress.setSelection(txtBoxNumberAddress.length());
        txtBoxCity.setSelection(txtBoxCity.length());

        if (txtBoxAddress.getText().toString().equals("")) {
            txtBoxAddress.requestFocus();
        } else if (txtBoxNumberAddress.getText().toString().equals("")) {
            txtBoxNumberAddress.requestFocus();
        } else if (txtBoxNumberAddress.getText().toString().contains("-")) {
            txtBoxNumberAddress.requestFocus();
            txtBoxNumberAddress.setSelection(txtBoxNumberAddress.length());
            txtBoxNumberAddress.selectAll();
            txtBoxNumberAddress.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            ClsUtil.showKeyboard(this, txtBoxNumberAddress);
        } else if (txtBoxNeighborhood.getText().toString().equals("")) {
            txtBoxNeighborhood.requestFocus();
        } else if (txtBoxCity.getText().toString().equals("")) {
            txtBoxCity.requestFocus();
        }
    }

    /**
     * A zero-length AlphaAnimation with fillAfter holds the layout at the given opacity without
     * changing the view's own alpha. This version posts to the UI thread; setAlphaLayout must
     * already be on it.
     */
    private void setAlphaLayoutNew(final RelativeLayout lyt, final float nivel) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlphaAnimation alpha = new AlphaAnimation(nivel, nivel);
                    alpha.setDuration(0);
                    alpha.setFillAfter(true);
                    lyt.startAnimation(alpha);
                }
            });
        } catch (Exception e) {

        }
    }

    private void setAlphaLayout(final RelativeLayout lyt, float nivel) {
        try {
            AlphaAnimation alpha = new AlphaAnimation(nivel, nivel);
            alpha.setDuration(0);
            alpha.setFillAfter(true);
            lyt.startAnimation(alpha);
        } catch (Exception e) {

        }
    }
    //-------------------------------------------//

    private void updateInfoLogin() {
        // Shows the name, the "profile" label and the stored photo when login is authorized, or
        // the unknown-user label and default avatar otherwise.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (App.getAppStatus()
                        .getStatusAuthorizationLogin() == ClsAppStatus.typeStatusAuthorization.AUTHORIZED) {
                    txtTitNameUser.setText(App.getAppStatus().getUser()
                            .getName());
                    lblLogin.setText(getString(R.string.lbl_perfil));
                    setAvatar(ClsUtil.convertBytesToBitmap(App
                            .getAppStatus().getUser().getPhoto()));
                } else {
                    txtTitNameUser.setText(getString(R.string.lbl_unknown));
                    lblLogin.setText(getString(R.string.lbl_enter));
                    setAvatar(null);
                }

            }
        });
    }

    private boolean validateFavorite() {
        // An empty or blank favorite name shows msg_main_5 for 4 s and returns false.
        boolean validate = false;
        if (txtBoxNameFavorite.getText().toString().trim().equals("")) {
            loadingDialog.show(R.drawable.ic_alert, false, false);
            loadingDialog.dismissTime(getString(R.string.msg_main_5), -1,
                    4000, null);
        } else {
            validate = true;
        }
        return validate;
    }

    /**
     * true closes the edit box and false opens it, so the flag is the inverse. Map gestures are
     * disabled while editing, which needs gMap to be set.
     */
    private void lookEditAddress(boolean visible) {
        visibleLookEditAddress = !visible;
        if (visible) {
            activateControlMaps(true);
            imgEdit.setVisibility(View.VISIBLE);
            imgValid.setVisibility(View.GONE);
            lytBoxAddressComplement.setVisibility(View.GONE);
        } else {
            activateControlMaps(false);
            imgEdit.setVisibility(View.GONE);
            imgValid.setVisibility(View.VISIBLE);
            lytBoxAddressComplement.setVisibility(View.VISIBLE);
        }
        ClsUtil.hideKeyboard(this, lytBoxAddressComplement);
    }

    private void activateControlMaps(boolean active) {
        gMap.getUiSettings().setScrollGesturesEnabled(active);
        gMap.getUiSettings().setZoomControlsEnabled(active);
        gMap.getUiSettings().setZoomGesturesEnabled(active);
        gMap.getUiSettings().setTiltGesturesEnabled(active);
        gMap.getUiSettings().setRotateGesturesEnabled(active);
    }

    private void logout() {
        try {
            // The logout request is sent only when a server session exists; failures are ignored.
            if (App.getAppStatus().getSessionSever() != null) {
                ctrUser.logoutPost(0, IneUser.TypeAction.LOGOUT_SESSION, false, false);
            }
        } catch (Exception e) {
        }
    }

    // ================ GOOGLE MAPS ==================== //

    private void findAddressMaps(final LatLng localOriOrig, final LatLng local,
                                 final boolean fromAddress, final int timer, final boolean force) {
        // Clears the shared address at once, then after timer ms decides. A forced call or a new
        // centre geocodes; the same centre with no old or current address also geocodes; otherwise
        // the cached address is only redrawn, or an offline message is shown.
        App.setAddress(null);
        // The previous geocodeTimer is replaced here without being cancelled.
        geocodeTimer = new Timer();
        geocodeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (force) {
                    geocodeControl(localOriOrig, local);
                    lastMapCenter = local;
                } else if (!local.equals(lastMapCenter)) {
                    geocodeControl(localOriOrig, local);
                    lastMapCenter = local;
                } else if (addressOld == null || App.getAddress() == null) {
                    geocodeControl(localOriOrig, local);
                    lastMapCenter = local;
                } else {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (!ClsUtil.isOnline()) {
                                txtlocating
                                        .setText(getString(R.string.lbl_no_internet_connection));
                            } else {
                                addressOld = App.getAddress().getAddress();
                                callEditAddress(null);
                            }

                        }
                    });

                }
            }
        }, timer);
    }

    /**
     * localOri is ignored; any redraw exception is swallowed.
     */
    private void updateAddress(LatLng localOri) {


        try {
            callEditAddress(null);

        } catch (Exception e) {
        }

    }

    @SuppressLint("HandlerLeak")
    private void centerMap(JSONObject resJson) {
        try {
            String street = "";
            double latitude, longitude;
            if (resJson.has("results")) {
                JSONObject results = resJson.getJSONArray("results")
                        .getJSONObject(0);
                JSONObject location = results.getJSONObject("geometry")
                        .getJSONObject("location");
                JSONArray addressComp = results.getJSONArray("address_components");
                JSONObject address = ClsGeocodeParser.parse(addressComp);
                JSONObject routeobj = address.optJSONObject("route");
                latitude = location.getDouble("lat");
                longitude = location.getDouble("lng");
                if (routeobj != null) {
                    street = routeobj.getString("short");
                }
            } else {
                JSONObject addressBing = resJson.getJSONObject("address");
                JSONObject pointBing = resJson.getJSONObject("point");

                latitude = Double.parseDouble(pointBing.getString("x"));
                longitude = Double.parseDouble(pointBing.getString("y"));
                if (addressBing.getString("street") != null) {
                    street = addressBing.getString("street");
                }
            }

            LatLng newMapsCenter = new LatLng(latitude, longitude);
            float diffAddressOld = 0;
            if (lastMapCenter != null) {
                diffAddressOld = ClsUtil.distFrom((float) lastMapCenter.latitude,
                        (float) lastMapCenter.longitude,
                        (float) newMapsCenter.latitude,
                        (float) newMapsCenter.longitude);
            }

            LatLng lastAddressMove = lastMapCenter;
            lastMapCenter = newMapsCenter;
            // For example, "Main St" again after a move of 40 keeps the user's pin by restoring
            // lastAddressMove; a move of 150 or a different street recentres the camera.
            if (addressOld != null && addressOld.equals(street)
                    && !(diffAddressOld > 100)) {
                if (diffAddressOld > 0 && gMap != null) {
                    App.getAddress().setLat(lastAddressMove.latitude);
                    App.getAddress().setLng(lastAddressMove.longitude);
                }
            } else {
                // The first animation also applies zoom 16; after that zoomGmap is 0 and only the
                // position changes.
                if (zoomGmap == 0) {
                    gMap.animateCamera(
                            CameraUpdateFactory.newLatLng(new LatLng(latitude,
                                    longitude)), 1000, null);
                } else {
                    gMap.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(new LatLng(
                                    latitude, longitude), zoomGmap),
                            1000, null);
                    zoomGmap = 0;
                }
            }

            // Remembers the resolved street for the next comparison in centerMap and
            // findAddressMaps.
            addressOld = App.getAddress().getAddress();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // ============== FIM GOOGLE MAPS ================= //

    private void thrSetAlphaLayout(final float nivel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setAlphaLayout(lytLocation, nivel);
            }
        });
    }

    private void thrGeocodeNoGPSCallback() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Full opacity and a redraw of whatever address is set; with none, callEditAddress
                // shows the not-found message.
                setAlphaLayout(lytLocation, 1);
                callEditAddress(null);
            }
        });
    }

    private void thrGeocodeGPSCallback(final LatLng localOri, final LatLng local) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Forced and immediate, so a GPS fix is always geocoded even when it equals the
                // last centre.
                findAddressMaps(localOri, local, false, 0, true);
            }
        });
    }

    private void thrGeocodeCallback(final LatLng localOri, final String resStr) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                geocodeCallback(localOri, resStr);
            }
        });
    }

    private void geocodeCallback(LatLng localOri, String resStr) {
        try {
            JSONObject res;
            // A null result shows an offline or not-found message, clears the address and, when
            // the source point is known, retries through newFindGeocode after 3 s.
            if (resStr == null) {
                if (!ClsUtil.isOnline()) {
                    txtlocating
                            .setText(getString(R.string.lbl_no_internet_connection));
                } else {
                    txtlocating.setText(getString(R.string.msg_main_6));
                }
                viewMessageLocation(true);
                App.setAddress(null);
                if (localOri != null) {
                    newFindGeocode(localOri);
                }
            } else {
                res = new JSONObject(resStr);
                // A new result keeps the complement the user typed for the previous address. A
                // JSONException ends processing without feedback.
                if (App.getAddress() == null) {
                    App.setAddress(new ClsAddress(res));
                } else {
                    ClsAddress newAdress = new ClsAddress(res);
                    newAdress.setComplement(App.getAddress()
                            .getComplement());
                    App.setAddress(newAdress);
                }
                updateAddress(localOri);
                if (gMap != null) {
                    centerMap(res);
                }
            }
        } catch (JSONException e) {
        }
    }

    private void newFindGeocode(final LatLng localOri) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Forced retry of the same point after 3 s.
                    findAddressMaps(localOri, localOri, false, 3000, true);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        });
    }

    /**
     * Discount chosen by the last call button: 0 for normal, 30 for the discount button; saved in
     * the bundle.
     */
    private int desconto = 0;

    private void newSolicitationCallback(ClsAddress address) {
        // Leaves a non-null geocodeTimer, which makes a later onRestart skip its relocation
        // branch.
        geocodeTimer = new Timer();
        App.setAddress(address);
        updateAddress(null);
        // Centres on the chosen address at zoom 16 before opening the full solicitation screen.
        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(App
                .getAddress().getLat(), App.getAddress().getLng()), 16));
        callActSolicition(App.getAddress(), ActSolicitation.TypeScreen.FULL, desconto);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes match the callAct* launches; every handled case also resets action to
        // NONE, except 110 and 710.
        switch (requestCode) {
            case 0:
                action = typeActionReturn.NONE;
                break;
            case 110:
                // Shows the location panel, or a message whose dismiss code 110 ends the process.
                if (resultCode == RESULT_OK) {
                    lytLocation.setVisibility(View.VISIBLE);
                } else {
                    loadingDialog.show(R.drawable.ic_alert, false, false);
                    loadingDialog.dismissTime(getString(R.string.msg_sorry_install_google_play,
                                            getString(R.string.app_name)),
                            110, 3000, null);
                }
                break;
            case 210:
                // The user is reloaded from the controller whatever the result; favorites sync
                // only after a successful login.
                App.getAppStatus().setUser(ctrUser.getUser());
                if (resultCode == RESULT_OK) {
                    ctrSync.startSyncFavorits();
                }
                action = typeActionReturn.NONE;
                break;
            case 310:
                action = typeActionReturn.NONE;
                if (resultCode == RESULT_OK && data != null) {
                    // Dispatch and favorites screens can return an address that immediately starts
                    // a new solicitation.
                    ClsAddress address = (ClsAddress) data.getExtras()
                            .getSerializable("address");
                    if (address != null) {
                        newSolicitationCallback(address);
                    }
                }
                break;
            case 410:
                if (resultCode == RESULT_OK) {
                    App.getAppStatus().setUser(ctrUser.getUser());
                    if (App.getAppStatus()
                            .getStatusAuthorizationLogin() == ClsAppStatus.typeStatusAuthorization.NONE) {
                        authentication(IneUser.TypeAction.NONE);
                    }
                }
                action = typeActionReturn.NONE;
                break;
            case 510:
                // After a solicitation the per-trip fields (complement, destination, reference,
                // payment) are cleared, while street and coordinates stay.
                if (App.getAddress() != null) {
                    App.getAddress().setComplement("");
                    App.getAddress().setDestiny(new ClsDestiny());
                    App.getAddress().setReference("");
                    App.getAddress().setFormaPgto(null);
                }
                action = typeActionReturn.NONE;
                break;
            case 610:
                action = typeActionReturn.NONE;
                if (resultCode == RESULT_OK && data != null) {
                    ClsAddress address = (ClsAddress) data.getExtras()
                            .getSerializable("address");
                    // A sync value of 1 means favorites changed on that screen.
                    int sync = data.getExtras().getInt("sync");
                    if (sync == 1) {
                        ctrSync.startSyncFavorits();
                    }
                    if (address != null) {
                        newSolicitationCallback(address);
                    }
                }
                break;
            case 710: //Configurações do APP
                // Saved settings restart the whole app.
                if (resultCode == RESULT_OK) {
                    restartApp();
                }
                break;
            case 900:
                break;
            default: // retorno do login do facebook
                // Any unlisted code goes to the Facebook callback manager; a cancelled result logs
                // the device out.
                callbackManager.onActivityResult(requestCode, resultCode, data);
                if (resultCode == RESULT_CANCELED) {
                    ctrUser.logoutDevice();
                }
                break;
        }
        // After any result the side menu is closed and the login info refreshed.
        if (getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().toggle();
        }
        updateInfoLogin();
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Stops the taxi refresh and any pending geocode; the GPS polling and opacity timers are
        // not stopped here.
        if (tmMaker != null) {
            tmMaker.cancel();
            tmMaker = null;
        }
        if (geocodeTimer != null) {
            geocodeTimer.cancel();
            geocodeTimer = null;
        }

    }

    private void closeApp() {

        // Saves the last coordinates, which onMapReady uses as the start position next launch,
        // then logs out, backs up the database in development, and ends the process.
        if (App.getAddress() != null) {
            ctrConf.saveLastAddress(App.getAddress().getLat(), App
                    .getAddress().getLng());
        }
        logout();
        if (App.getAppStatus().getEnv() == ClsAppStatus.typeEnvironment.DEVELOPMENT) {
            try {
                ClsUtil.BackupDatabase();
            } catch (Exception e) {
            }
        }
        System.exit(0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Taxi refresh resumes 20 s later if onPause stopped it.
        if (tmMaker == null) {
            refreshMakerTaxiAut(20000);
        }

        // Relocates only when a centre exists, action is still RESTART_LOCATION, no geocode is
        // pending and the edit box is closed. Otherwise the flag is re-armed, so returning from a
        // launched screen skips exactly one relocation.
        if (lastMapCenter != null && action == typeActionReturn.RESTART_LOCATION && geocodeTimer == null && !visibleLookEditAddress) {
            App.setAddress(null);
            setMessageLocation(getString(R.string.lbl_correcting_location));
            viewLytMessageLocation(true);
            updateLocationAut();
        } else {
            action = typeActionReturn.RESTART_LOCATION;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        // Back closes the edit box first, then asks before exiting when the menu is closed; with
        // the menu open it goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (lytBoxAddressComplement.getVisibility() == View.VISIBLE) {
                lookEditAddress(true);
            } else if (!getSlidingMenu().isMenuShowing()) {
                dialogExitTaxiON();
            } else {
                ret = super.onKeyDown(keyCode, event);
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void loadMarkerTaxi(List<ClsMarkerTaxi> markers) {
        Marker marker;
        if (gMap != null) {
            // clear() removes every marker before redrawing the saved taxi list.
            gMap.clear();
            if (markers != null) {
                for (int i = 0; i < markers.size(); i++) {
                    marker = gMap.addMarker(new MarkerOptions()
                            .position(markers.get(i).getPosition())
                            .icon(BitmapDescriptorFactory.fromResource(markers.get(i).getIco())));
                    lstMakers.get(i).setMarker(marker);
                }
            }
        }
    }

    /**
     * Taxis are matched to the previous list by title. New ones are placed directly, while known
     * ones start at their old position and animate to the new one over 20000 ms, the same as the
     * refresh period.
     */
    private void loadMarkerTaxi2(List<ClsMarkerTaxi> markers) {
        Marker marker;
        if (gMap != null) {
            gMap.clear();
            if (markers != null) {
                for (int i = 0; i < markers.size(); i++) {
                    if (getMarkerOld(markers.get(i).getTitulo()) == null) {
                        marker = gMap.addMarker(new MarkerOptions()
                                .position(markers.get(i).getPosition())
                                .icon(BitmapDescriptorFactory.fromResource(markers.get(i).getIco())));
                        lstMakers.get(i).setMarker(marker);

                    } else {
                        // parte da posição anterior do táxi e anima até a nova
                        marker = gMap.addMarker(new MarkerOptions()
                                .position(getMarkerOld(markers.get(i).getTitulo()).getPosition())
                                .icon(BitmapDescriptorFactory.fromResource(markers.get(i).getIco())));
                        lstMakers.get(i).setMarker(marker);

                        if (!getMarkerOld(markers.get(i).getTitulo()).getPosition().equals(markers.get(i).getPosition())) {
                            animateMarker(marker, markers.get(i).getPosition(), false, 20000);
                        }
                    }

                }
            }
        }
    }

    /**
     * Linear search by title in the previous list; returns the first match, or null when there is
     * no match or no list.
     */
    private ClsMarkerTaxi getMarkerOld(String titulo) {
        if (lstMakersOld != null) {
            for (ClsMarkerTaxi taxi : lstMakersOld) {
                if (taxi.getTitulo().equals(titulo)) {
                    return taxi;
                }
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // Stops GPS polling; the shared dialog is force-dismissed after super.onDestroy if still
        // showing.
        if (geocodeGPSTimer != null) {
            geocodeGPSTimer.cancel();
        }
        lstMakersOld = null;
        App.setOpenActMain(false);
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissForce();
        }
    }

    void updateLocation(final LatLng localOri) {
        try {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A GPS fix triggers a forced geocode of that point; without one the current
                    // address is redrawn.
                    Location lastLocation = gMap.getMyLocation();
                    if (lastLocation != null) {
                        addressOld = null;
                        LatLng local = new LatLng(lastLocation.getLatitude(),
                                lastLocation.getLongitude());
                        thrGeocodeGPSCallback(localOri, local);
                    } else {
                        thrGeocodeNoGPSCallback();
                    }
                }
            });
        } catch (Exception e) {
        }

    }

    private void restartApp() {
        // Finishes the screen, stops SerDispatch, asks ClsUtil to relaunch after 2500 ms and kills
        // the process.
        finish();
        stopService(new Intent(ActMain.this, SerDispatch.class));
        ClsUtil.restartApp(2500);
        System.exit(0);
    }

    private enum typeActionReturn {
        RESTART_LOCATION, NONE
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        gMap.setMyLocationEnabled(true);
        gMap.getUiSettings().setMyLocationButtonEnabled(false);
        gMap.getUiSettings().setZoomControlsEnabled(true);
        gMap.getUiSettings().setMapToolbarEnabled(false);
        if (gMap != null) {
            gMap.getUiSettings().setCompassEnabled(false);
        }
        gMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // true: consome o evento, a câmera não centraliza no marcador
            boolean doNotMoveCameraToCenterMarker = true;

            @Override
            public boolean onMarkerClick(Marker marker) {
                marker.showInfoWindow();
                return doNotMoveCameraToCenterMarker;
            }
        });

        if (!savedInstanceState) {
            if (App.getAppStatus().getConf().getDemoMain().equals("1")) {
                checkIsGPS();

            }
            LatLng localSaved = new LatLng(App.getAppStatus().getConf()
                    .getLat(), App.getAppStatus().getConf().getLng());
            setMessageLocation(getString(R.string.lbl_locating));
            viewLytMessageLocation(true);
            if (localSaved != null && localSaved.latitude != 0) {
                gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                        localSaved.latitude, localSaved.longitude), 14));
                findAddressMaps(null, localSaved, false, 0,
                        false);
            }
            updateLocationAut();

        } else { //estado restaurado
            loadMarkerTaxi(lstMakers);
            refreshMakerTaxiAut(20000);
            if (visibleLookEditAddress) {
                restoreCallLytEditAddress();
            } else if ((((System.currentTimeMillis() - lastOrientation) / 1000) > 3) && action == typeActionReturn.RESTART_LOCATION) {
                setMessageLocation(getString(R.string.lbl_locating));
                viewLytMessageLocation(true);
                updateLocation(null, 4000);
            } else {
                callEditAddress(null);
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
        // Paired with the disconnect in onStop; the client is built in loadMaps.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }
    /**
     * Found in initializeObjects; the click handlers for both buttons set desconto before
     * authenticating.
     */
    private Button btnCallDesconto;
    private Button btnCallTaxi;
}
