/*
 * Drives the screen where a passenger confirms pickup details, destination and payment, then sends
 * a taxi request. onCreate reads the screen type, picks a layout, builds the Places client, binds
 * views and listeners, and then either loads the address passed in the intent or rebuilds
 * everything from the saved bundle. Destination text feeds Places autocomplete and CtrGMaps
 * directions, whose reply fills in distance, duration and an estimated fare. Confirming runs
 * validateOperation and shows a yes/no dialog; on yes it builds a ClsDispatch and sends it through
 * CtrDispatch. The reply either opens ActDispatch or shows a scheduled notice, and both paths
 * finish this activity.
 */
package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.AdpMenu;
import br.com.telletec.taxion.adapter.AdpMenuPGTO;
import br.com.telletec.taxion.adapter.PlacesAutoCompleteAdapter;
import br.com.telletec.taxion.control.CtrConfig;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.control.CtrGMaps;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsBusiness;
import br.com.telletec.taxion.model.ClsCustomScrollView;
import br.com.telletec.taxion.model.ClsDestiny;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsDispatch;
import br.com.telletec.taxion.model.ClsFormaPGTO;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneDialogDemo;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.model.IneGMaps;
import br.com.telletec.taxion.util.ClsCustomAutoCompleteTextView;
import br.com.telletec.taxion.util.ClsUtil;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Form state lives mostly in the views plus a few fields, and some handlers talk through view
 * tags. txtFormaPGTO's tag holds the selected ClsFormaPGTO. txtDestination's tag holds 0 for a
 * typed destination and 1 for one picked from the autocomplete list.
 */
public class ActSolicitation extends Activity {

    // Components
    private ActDialog loadingDialog;
    /**
     * Help overlay, created only by callDemo while the saved flag getDemoSolicitation is "0";
     * otherwise it stays null, so demoListeners must run only right after it is built.
     */
    private ActDialogDemo demo;
    /**
     * Last payment or destination menu shown, kept so onDestroy can dismiss it if it is still
     * open; each new menu overwrites it.
     */
    private AlertDialog alert;

    private PlacePicker.IntentBuilder builder;
    /**
     * Rectangle passed to PlacesAutoCompleteAdapter as the bounds for predictions. LatLngBounds
     * expects the southwest corner first. Here -31.1 is south of -6.2 and -53.1 is west of -35.4,
     * so the order holds.
     */
    private static final LatLngBounds BOUNDS_BRAZIL = new LatLngBounds(
            new LatLng(-31.148732, -53.131634),
            new LatLng(-6.208093, -35.421673)
    );

    // Model
    private PlacesAutoCompleteAdapter mPlacesAdapter;
    /**
     * Pickup address plus destination. It comes from the intent extra "obj" on a fresh start or
     * from the bundle on restore, and is read by dispatch building, directions requests and
     * saving. Destination edits replace its ClsDestiny instead of changing it, except
     * onDirections, which writes coordinates into the current one.
     */
    private ClsAddress address;
    private ClsCustomScrollView svSolicitation;
    private RelativeLayout lytTopBar, lytCodeName, lytCode;
    private EditText txtAddress, txtNumber, txtComplement, txtScheduled, txtNeighborhood, txtCity, txtPassenger, txtCellphone, txtReference;
    private EditText txtDestinationCustom, txtFormaPGTO, txtETicket, txtEVoucher, txtPasswordETicket, txtPasswordEVoucher, txtCode, txtPromotionalCode;
    private TextView txtAdvanced, txtCodeName;
    private ClsCustomAutoCompleteTextView txtDestination;
    private ImageView ivClearDestination;
    private ImageButton imgSearch, btnBack;
    private Button btnConfirm;

    // Data and Variables
    private String passenger, cellphone;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Created in restoreActivity, either new or deserialized from the bundle. dispListeners,
     * closeActivity and onSaveInstanceState all depend on restoreActivity having run first.
     */
    private CtrDispatch ctrDisp;
    /**
     * Holds the single pending top-bar check; AniMenu cancels it before scheduling another, so
     * only the latest request fires.
     */
    private Timer timerAniMenu;
    private CtrGMaps ctrMaps;
    private CtrConfig ctrConf;
    /**
     * OLD selects lyt_act_solicitation, while BASIC and FULL share the newer layout. Only FULL
     * enables the simple/advanced toggle, and BASIC changes several drawables chosen in focus
     * handlers.
     */
    public enum TypeScreen { OLD, BASIC, FULL }
    /**
     * Starts as OLD but is overwritten in loadDataScreen from the intent before any layout is
     * inflated.
     */
    private TypeScreen typeScreen = TypeScreen.OLD;
    /**
     * True once the help overlay was tapped or callDemo found it already turned off; saved and
     * restored so a rotation does not show the overlay again.
     */
    private boolean viewDemo = false;
    /**
     * modoLayout 0 hides the passenger, cellphone and neighbourhood/city rows, and 1 shows them;
     * validateOperation forces 1 when one of those fields fails. desconto comes from the intent,
     * is handed to the payment menu adapter and is sent as the dispatch's SoffType.
     */
    private int modoLayout = 0, desconto = 0;

    /**
     * Connects the Places client each time the activity starts; the client is built in onCreate
     * through loadGeoAddress, which always runs before onStart.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    /**
     * Disconnects before the superclass call; autocomplete and place lookups fail until onStart
     * connects again.
     */
    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Order matters. The screen type must be known before setContentView. The Places client must
     * exist before loadListeners hands it to the autocomplete adapter. restoreActivity creates
     * loadingDialog and ctrDisp, and may replace the dialog during restore, before dialogListeners
     * and dispListeners attach to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preparar a Actity
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Entry animation; closeActivity plays the slide_right pair when leaving.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

        // Carregar Data
        loadDataScreen();
        ClsUtil.setLanguage();

        // Tipo de Layout
        if (typeScreen == TypeScreen.OLD) {
            // OLD uses the original layout; BASIC and FULL both inflate lyt_act_solicitation_new
            // and are told apart only in code.
            setContentView(R.layout.lyt_act_solicitation);
        } else {
            setContentView(R.layout.lyt_act_solicitation_new);
        }

        // Load Inits
        loadGeoAddress();
        // Views must be bound before loadListeners and restoreActivity use them, so this call must
        // stay ahead of both.
        initializeObjects();
        loadListeners();
        restoreActivity(savedInstanceState);
        dialogListeners();
        dispListeners();
    }

    /**
     * Binds each field to its view id. An exception, such as a cast failure when a view's type
     * does not match its field, is swallowed. That exception leaves that field and every later one
     * unassigned, and the failure shows up at first use.
     */
    private void initializeObjects() {
        // Inicializar os componentes
        try {

            // EditText and TextView
            lytTopBar = findViewById(R.id.lytTopBar);
            btnBack = findViewById(R.id.imgBack);
            svSolicitation = findViewById(R.id.svSolicitation);
            txtAdvanced = findViewById(R.id.txtAdvance);
            txtAddress = findViewById(R.id.txtAddress);
            txtNumber = findViewById(R.id.txtNumber);
            txtComplement = findViewById(R.id.txtComplement);
            txtNeighborhood = findViewById(R.id.txtNeighborhood);
            txtCity = findViewById(R.id.txtCity);
            txtPassenger = findViewById(R.id.txtPassenger);
            txtCellphone = findViewById(R.id.txtCellphone);
            txtDestination = findViewById(R.id.txtDestination);
            ivClearDestination = findViewById(R.id.ivClearDestination);
            txtDestinationCustom = findViewById(R.id.txtDestinationCustom);
            txtScheduled = findViewById(R.id.txtScheduled);
            txtReference = findViewById(R.id.txtReference);
            txtFormaPGTO = findViewById(R.id.txtFormaPGTO);
            lytCodeName  = findViewById(R.id.lytCodeName);
            lytCode = findViewById(R.id.lytCode);
            txtCode = findViewById(R.id.txtCode);
            txtCodeName = findViewById(R.id.lblCodeName);
            imgSearch = findViewById(R.id.imgSearch);
            txtETicket = findViewById(R.id.txtETicket);
            txtPasswordETicket = findViewById(R.id.txtPasswordETicket);
            txtEVoucher = findViewById(R.id.txtEVoucher);
            txtPasswordEVoucher = findViewById(R.id.txtPasswordEVoucher);
            txtPromotionalCode = findViewById(R.id.txtPromotionalCode);
            btnConfirm = findViewById(R.id.btnConfirm);

        } catch (Exception e) {}
    }

    /**
     * Attaches every UI handler. Handlers read address, ctrDisp and loadingDialog only when they
     * fire, and restoreActivity fills these fields later in onCreate, before any event can arrive.
     * The catch means a failure part-way leaves the later handlers unregistered.
     */
    private void loadListeners() {
        try {

            // Evento que alterna o modo de layout entre simples e avancado
            if (typeScreen == TypeScreen.FULL) {
                // Only FULL screens get the toggle. Each tap flips modoLayout between 0 and 1 and
                // applies it. From 0, a tap shows the passenger, cellphone and neighbourhood/city
                // rows and relabels the link with the simple label.
                txtAdvanced.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (modoLayout == 0) {
                            modoLayout = 1;
                        } else {
                            modoLayout = 0;
                        }

                        // Layout Completo
                        setLayoutComplete(modoLayout);
                    }
                });
            }

            // Reagenda a exibicao do menu ao alterar o tamanho da rolagem
            svSolicitation.setEventChangedListener(new ClsCustomScrollView.EventScrollChangeListener() {
                @Override
                public void onSize() {
                    // Size changes of the scroll view restart the 600 ms countdown that decides
                    // whether the top bar is shown, so repeated resizes keep postponing it.
                    AniMenu(600);
                }
            });

            // Evento para voltar a tela anterior
            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back arrow closes with ID 1, which closeActivity turns into
                    // RESULT_CANCELED, the same as the hardware back key.
                    closeActivity(1);
                }
            });

            // Evento que ira efetuar a solicitacao
            btnConfirm.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callSolicitation();
                }
            });

            // EVENTO PARA TIRAR DO FOCUS O NUMERO
            txtNumber.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        customLayoutSelected(R.id.lytNumber, R.id.txtNumber, R.drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytNumber, R.id.txtNumber, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    }
                }
            });

            // EVENTO PARA TIRAR DO FOCUS O COMPLEMENTO
            txtComplement.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        customLayoutSelected(R.id.lytComplement, R.id.txtComplement, R.drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytComplement, R.id.txtComplement, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    }
                }
            });

            // EVENTO PARA TIRAR DO FOCUS O BAIRRO
            txtNeighborhood.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        customLayoutSelected(R.id.lytNeighborhood, R.id.txtNeighborhood, R.drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytNeighborhood, R.id.txtNeighborhood, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    }
                }
            });

            // EVENTO PARA TIRAR DO FOCUS O NOME DO PASSAGEIRO
            txtPassenger.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        customLayoutSelected(R.id.lytPassenger, R.id.txtPassenger, R.drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytPassenger, R.id.txtPassenger, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    }
                }
            });

            // EVENTO PARA TIRAR DO FOCUS O NUMERO DE TELEFONE
            txtCellphone.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        customLayoutSelected(R.id.lytCellphone, R.id.txtCellphone, R.drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytCellphone, R.id.txtCellphone, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    }
                }
            });

            // EVENTO PARA TIRAR DO FOCUS O CAMPO PROGRAMADO
            txtScheduled.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // BASIC uses the middle-corner drawables for this field; every other
                        // screen type uses the bottom-corner ones.
                        if (typeScreen == TypeScreen.BASIC) {
                            customLayoutSelected(R.id.lytScheduled, R.id.txtScheduled, R.drawable.mol_middle_cornes_select, R.color.black);
                        } else {
                            customLayoutSelected(R.id.lytScheduled, R.id.txtScheduled, R.drawable.mol_bottom_cornes_select, R.color.black);
                        }
                    } else {
                        if (typeScreen == TypeScreen.BASIC) {
                            customLayoutSelected(R.id.lytScheduled, R.id.txtScheduled, R.drawable.mol_middle_cornes, R.color.gray_dark);
                        } else {
                            customLayoutSelected(R.id.lytScheduled, R.id.txtScheduled, R.drawable.mol_bottom_cornes, R.color.gray_dark);
                        }
                    }
                }
            });

            // Evento para Proximo passo quando ja efetuou a connsulta da pesquisa
            txtDestination.setOnEditTextImeBackListener(new ClsCustomAutoCompleteTextView.EditTextImeBackListener() {
                @Override
                public void onImeBack(ClsCustomAutoCompleteTextView ctrl, String text) {
                    // When the keyboard is closed with back and a destination was entered, focus
                    // jumps to the promotional code. txtDestination then loses focus and runs
                    // setDestination.
                    if (! txtDestination.getText().toString().equals("")) {
                        txtPromotionalCode.requestFocus();
                    }
                }
            });

            // EVENTO PARA TIRAR DO FOCUS O DESTINO
            txtDestination.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // With estimates enabled, gaining focus discards the previous destination. The
                    // labels show the null placeholder, address gets an empty ClsDestiny, the tag
                    // returns to 0, and the estimate block switches to its loading state. Losing
                    // focus restores the plain drawables and commits the text through
                    // setDestination.
                    if (hasFocus) {
                        if (typeScreen == TypeScreen.BASIC) {
                            ivClearDestination.setVisibility(View.VISIBLE);
                            customLayoutSelected(R.id.lytDestination, R.id.txtDestination, R.drawable.mol_middle_cornes_select, R.color.black);
                        } else {
                            ivClearDestination.setVisibility(View.VISIBLE);
                            customLayoutSelected(R.id.lytDestination, R.id.txtDestination, R.drawable.mol_login_select, R.color.black);
                        }

                        // Distance and Duration
                        if (App.getAppStatus().getCli().isViewValueEstimated()) {
                            ((TextView) findViewById(R.id.txtDistance)).setText(getString(R.string.lbl_null));
                            ((TextView) findViewById(R.id.txtDuration)).setText(getString(R.string.lbl_null));
                            ((TextView) findViewById(R.id.txtValueEstimated)).setText("R$ " + getString(R.string.lbl_null));
                            // Because of this reset, a destination keeps coordinates only if a
                            // suggestion is picked again after the field is re-entered.
                            address.setDestiny(new ClsDestiny());
                            txtDestination.setTag(0);
                            setViewLytDistanceDuration(false, false, true);
                        }
                    } else {
                        if (typeScreen == TypeScreen.BASIC) {
                            ivClearDestination.setVisibility(View.GONE);
                            customLayoutSelected(R.id.lytDestination, R.id.txtDestination, R.drawable.mol_middle_cornes, R.color.gray_dark);
                        } else {
                            ivClearDestination.setVisibility(View.GONE);
                            customLayoutSelected(R.id.lytDestination, R.id.txtDestination, R.drawable.mol_login, R.color.gray_dark);
                        }

                        // Set Destino
                        setDestination();
                    }
                }
            });

            // Evento para efetuar a limpeza do AutoCompleteTextView
            ivClearDestination.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // Clears both the stored destination and the text, marks the field as typed
                    // (tag 0) and focuses it again for new input.
                    address.setDestiny(new ClsDestiny());
                    txtDestination.setText("");
                    txtDestination.setTag(0);
                    txtDestination.requestFocus();
                }
            });

            /* EVENTO PARA TIRAR DO FOCUS O DESTINO BASE -------------------- B5 ----------------- */
            txtDestinationCustom.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (typeScreen == TypeScreen.BASIC) {
                            customLayoutSelected(R.id.lytDestination, R.id.txtDestinationCustom, R.drawable.mol_middle_cornes_select, R.color.black);
                        } else {
                            customLayoutSelected(R.id.lytDestination, R.id.txtDestinationCustom, R.drawable.mol_login_select, R.color.black);
                        }
                    } else {
                        if (typeScreen == TypeScreen.BASIC) {
                            customLayoutSelected(R.id.lytDestination, R.id.txtDestinationCustom, R.drawable.mol_middle_cornes, R.color.gray_dark);
                        } else {
                            customLayoutSelected(R.id.lytDestination, R.id.txtDestinationCustom, R.drawable.mol_login, R.color.gray_dark);
                        }
                    }
                }
            });

            // EVENTO PARA TIRAR DO FOCUS O CODIGO PROMOCIONAL
            txtPromotionalCode.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        customLayoutSelected(R.id.lytPromotionalCode, R.id.txtPromotionalCode, R.drawable.mol_login_promo_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytPromotionalCode, R.id.txtPromotionalCode, R.drawable.mol_login_promo, R.color.gray_dark);
                    }
                }
            });

            // EVENTO PARA TIRAR DO FOCUS A REFERENCIA
            txtReference.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        customLayoutSelected(R.id.lytReference, R.id.txtReference, R.drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytReference, R.id.txtReference, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    }
                }
            });

            /// Mascara para cellphone
            ClsUtil.setPhoneTextWatcher(txtCellphone);

            // Evento para abrir a tela de agendar um corrida
            txtScheduled.setFocusableInTouchMode(false);
            // The field is not focusable by touch, so a tap only fires this click. The picker
            // opens unless the client disallows scheduling through isNaoProgramar, in which case
            // the value stays as it is.
            txtScheduled.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!App.getAppStatus().getCli().isNaoProgramar()) {
                        callActDateTimePicker();
                    }
                }
            });

            // Evento para abrir o menu de formas de pagamento
            txtFormaPGTO.setFocusableInTouchMode(false);
            txtFormaPGTO.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuFormaPGTO();
                }
            });

            // MENU DE DESTINOS BASE --------------------- B5 ----------------
            txtDestinationCustom.setFocusableInTouchMode(false);
            txtDestinationCustom.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuDestination();
                }
            });

            // Botao para pesquisar o codigo ou nome do estabelecimento
            imgSearch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If a code is typed and the company-name row is still hidden, the button only
                    // hides the keyboard and moves focus to the top bar. txtCode losing focus then
                    // starts the company-name lookup. Otherwise the company search screen opens.
                    if (txtCode.getText().toString().trim().length() > 0 && lytCodeName.getVisibility() == View.GONE) {
                        ClsUtil.hideKeyboard(ActSolicitation.this, txtCode);
                        lytTopBar.requestFocusFromTouch();
                    } else {
                        Intent i = new Intent(v.getContext(), ActSearchBusiness.class);

                        // When ClsUtil.isNumeric accepts the entry, the search screen starts with
                        // an empty query; otherwise the typed text becomes the query.
                        if (ClsUtil.isNumeric(txtCode.getText().toString())) {
                            i.putExtra("search", "");
                        } else {
                            i.putExtra("search", txtCode.getText().toString());
                        }

                        // Request 101 is matched in onActivityResult, which copies the returned
                        // ClsBusiness code and name into the fields.
                        startActivityForResult(i, 101);
                    }
                }
            });

            // Evento de digitacao do teclado virtual
            txtPromotionalCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Done or Next on the promotional code opens the payment menu; returning true
                    // stops the default editor action.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        menuFormaPGTO();
                        handled = true;
                    }
                    return handled;
                }
            });

            // ---------------- EVENTOS DE PAGAMENTO VOUCHER E E-VOUCHER ----------------- //
            txtCode.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            // Gaining focus wipes the code and company name, so each code is looked up from
            // scratch. Losing focus with text starts the lookup through ctrDisp and shows the name
            // row with a spinner; the name stays hidden until onGetBusinessName succeeds.
            // E-VOUCHER puts more rows under the code, so the code then uses middle corners
            // instead of bottom ones.
            txtCode.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("E-VOUCHER")) {
                            customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_middle_cornes_select, R.color.black);
                        } else {
                            customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_bottom_cornes_select, R.color.black);
                        }

                        // Limpar o codigo e o nome da empresa
                        txtCode.setText("");
                        txtCodeName.setText("");
                        lytCodeName.setVisibility(View.GONE);
                    } else {
                        customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_middle_cornes, R.color.gray_dark);

                        // Carregar o nome da empresa digitada --------- Load Company Name -----------------
                        if (!txtCode.getText().toString().equals("")) {
                            getBusinessNameControl(txtCode.getText().toString());
                            lytCodeName.setVisibility(View.VISIBLE);
                            if (txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("E-VOUCHER")) {
                                findViewById(R.id.lytCodeName).setBackgroundResource(R.drawable.mol_middle_cornes);
                            } else {
                                findViewById(R.id.lytCodeName).setBackgroundResource(R.drawable.mol_bottom_cornes);
                            }
                            txtCodeName.setVisibility(View.GONE);
                            findViewById(R.id.pbProgress).setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            txtCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Capture Event Done
                    boolean handled = false;
                    // Only Done is handled: it hides the keyboard and moves focus away, which
                    // triggers the focus-loss lookup above.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        ClsUtil.hideKeyboard(ActSolicitation.this, txtCode);
                        lytTopBar.requestFocusFromTouch();
                        handled = true;
                    }
                    return handled;
                }
            });
            txtCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (! s.equals("")) {
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count,int after) {
                }

                public void afterTextChanged(Editable s) {
                    // Typing the sixth character ends entry automatically. Focus leaves the field
                    // just as with Done, so the company lookup starts with no key press. Codes of
                    // other lengths need Done or a tap elsewhere.
                    if(txtCode.getText().length() == 6) {
                        ClsUtil.hideKeyboard(ActSolicitation.this, txtCode);
                        lytTopBar.requestFocusFromTouch();
                    }
                }
            });

            // EVENTO PARA TIRAR DO FOCUS A ETICKET
            txtETicket.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        customLayoutSelected(R.id.lytETicket, R.id.txtETicket, R.drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytETicket, R.id.txtETicket, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    }
                }
            });

            // EVENTO PARA TIRAR DO FOCUS A SENHA
            txtPasswordETicket.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            txtPasswordETicket.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        customLayoutSelected(R.id.lytPasswordETicket, R.id.txtPasswordETicket, R.drawable.mol_bottom_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytPasswordETicket, R.id.txtPasswordETicket, R.drawable.mol_bottom_cornes, R.color.gray_dark);
                    }
                }
            });

            // EVENTO PARA TIRAR DO FOCUS A EVOUCHER
            txtEVoucher.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        customLayoutSelected(R.id.lytEVoucher, R.id.txtEVoucher, R.drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytEVoucher, R.id.txtEVoucher, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    }
                }
            });

            // EVENTO PARA TIRAR DO FOCUS A SENHA
            txtPasswordEVoucher.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            txtPasswordEVoucher.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        customLayoutSelected(R.id.lytPasswordEVoucher, R.id.txtPasswordEVoucher, R.drawable.mol_bottom_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytPasswordEVoucher, R.id.txtPasswordEVoucher, R.drawable.mol_bottom_cornes, R.color.gray_dark);
                    }
                }
            });
            // The adapter gets the Places client and BOUNDS_BRAZIL; a selected suggestion goes
            // through mAutocompleteClickListener, which fetches its coordinates.
            mPlacesAdapter = new PlacesAutoCompleteAdapter(ActSolicitation.this, mGoogleApiClient, BOUNDS_BRAZIL, null);
            txtDestination.setOnItemClickListener(mAutocompleteClickListener);
            txtDestination.setAdapter(mPlacesAdapter);

        } catch (Exception e) {}
    }

    // ************************************ Click no item do listview de Destinos
    private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
        // A suggestion click looks up its place ID through the Places Geo Data API; the reply
        // arrives later in mUpdatePlaceDetailsCallback.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            /*
              Retrieve the place ID of the selected item from the Adapter.
             */
            final PlacesAutoCompleteAdapter.PlaceAutocomplete item = mPlacesAdapter.getItem(position);
            // The prediction ID from the adapter item is turned into the string that getPlaceById
            // expects.
            final String placeId = String.valueOf(item.placeId);

            /*
             Issue a request to the Places Geo Data API to retrieve a Place object with additional
             details about the place.
             */
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId);
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
        }
    };

    // ********************************* Retorno Latitude e Longitude do Google Maps ****************************
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
        // Handles the place-details reply. A failed status releases the buffer and keeps whatever
        // destination was stored. On success the tag becomes 1 and the destination is stored with
        // coordinates, or as text only when the place is null. The buffer is released in finally
        // on every path that gets past the status check.
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                places.release();
                return;
            }
            try {
                // Tag 1 tells setDestination that address already holds a destination with
                // coordinates. The focus change set off by setScrollViewFinal below then neither
                // overwrites it with a text-only destination nor sends a second directions
                // request.
                txtDestination.setTag(1);
                final Place place = places.get(0);

                // Check if it has lat longitude, so calcule the distance
                address.setDestiny(place == null ? new ClsDestiny(txtDestination.getText().toString()) : new ClsDestiny(txtDestination.getText().toString(), String.valueOf(place.getLatLng().latitude), String.valueOf(place.getLatLng().longitude)));
                // With estimates on, the block switches to loading and focus moves to the
                // promotional code at once, which makes the destination field lose focus.
                if (App.getAppStatus().getCli().isViewValueEstimated()) {
                    setViewLytDistanceDuration(false, true, true);
                    setScrollViewFinal(R.id.txtPromotionalCode, 0);

                    // The origin is the pickup latitude and longitude, each passed through
                    // ClsUtil.limitedNumber with 6 and joined as "lat,lng". The destination is the
                    // typed text when the place is null, or else the place's own "lat,lng".
                    if (place == null) {
                        ctrMaps.getDirectionsGMaps(0, String.valueOf(ClsUtil.limitedNumber(address.getLat(), 6)) + "," + String.valueOf(ClsUtil.limitedNumber(address.getLng(), 6)), txtDestination.getText().toString());
                    } else {
                        ctrMaps.getDirectionsGMaps(0, String.valueOf(ClsUtil.limitedNumber(address.getLat(), 6)) + "," + String.valueOf(ClsUtil.limitedNumber(address.getLng(), 6)), place.getLatLng().latitude + "," + place.getLatLng().longitude);
                    }
                }
            } catch (Exception e) {
            } finally {
                // Destroy Variables
                places.release();
            }
        }
    };

    // Controler para definir o Destino
    private void setDestination() {
        // Runs when txtDestination loses focus. With tag 0, a typed destination replaces the
        // stored one as a text-only ClsDestiny. With estimates enabled, non-empty typed text also
        // starts a text-based directions request and shows the loading block. Trace for a picked
        // suggestion: tag 1 keeps the coordinate destination and skips the request, then the tag
        // goes back to 0.
        txtDestination.setSelection(0);
        if ((int) txtDestination.getTag() == 0) {
            address.setDestiny(new ClsDestiny(txtDestination.getText().toString()));
        }

        // Verificar se tem Destino para Consultar
        if (App.getAppStatus().getCli().isViewValueEstimated()) {
            // Empty text sends no request and leaves the estimate block as it was.
            if ((int) txtDestination.getTag() == 0 && ! txtDestination.getText().toString().equals("")) {
                ctrMaps.getDirectionsGMaps(0, String.valueOf(ClsUtil.limitedNumber(address.getLat(), 6)) + "," + String.valueOf(ClsUtil.limitedNumber(address.getLng(), 6)), txtDestination.getText().toString());
                setViewLytDistanceDuration(false, true, true);
                setScrollViewFinal(R.id.txtPromotionalCode, 500);
            }
            // Resetting here makes the next focus loss treat the field as typed again unless
            // another suggestion is picked first; the reset happens only when estimates are
            // enabled.
            txtDestination.setTag(0);
        }
    }

    // Carregar o Bean de GeoDados
    private void loadGeoAddress() {
        // Builds the client with the Places geo-data and place-detection APIs; onStart connects it
        // and onStop disconnects it.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();

        // Builder
        builder = new PlacePicker.IntentBuilder();
    }

    // Carregar Layout Completo
    private void setLayoutComplete(int modo) {
        // 1 shows the advanced rows and the simple label; any other value hides them and shows the
        // advanced label.
        if (modo == 1) {
            txtAdvanced.setText(getString(R.string.lbl_simple));
            findViewById(R.id.lytPassenger).setVisibility(View.VISIBLE);
            findViewById(R.id.lytCellphone).setVisibility(View.VISIBLE);
            findViewById(R.id.lytNeighborhoodCity).setVisibility(View.VISIBLE);
        } else {
            txtAdvanced.setText(getString(R.string.lbl_advanced));
            findViewById(R.id.lytPassenger).setVisibility(View.GONE);
            findViewById(R.id.lytCellphone).setVisibility(View.GONE);
            findViewById(R.id.lytNeighborhoodCity).setVisibility(View.GONE);
        }
    }

    // Define a visibilidade da barra superior
    private void setVisibleMenu(final int visible) {
        // Posts to the top bar's queue because AniMenu calls this from a Timer thread, and views
        // must be changed on the UI thread.
        lytTopBar.post(new Runnable() {
            public void run() {
                lytTopBar.setVisibility(visible);
            }
        });
    }

    /**
     * Routes the shared dialog's buttons by dialog ID. 1 is the request confirmation, 2 the
     * scheduled notice, 3 the missing-number prompt and 4 the registration offer. Both handlers
     * dismiss first, so an ID without a case just closes the dialog.
     */
    private void dialogListeners() {
        // Evento dos botoes do dialogo
        loadingDialog.addListener(new IneDialog() {
            @Override
            public void onScan(int ID, Object result) {
            }

            @Override
            public void onButton1(int ID, Object result) {
                loadingDialog.dismiss();

                // Validar o Resultado da Mensagem
                switch (ID) {
                    // Yes on the confirmation builds the request from the current fields. Phone 1,
                    // phone 2, CodClienteVoucher, CC, Registration and CodCoop are always sent as
                    // null.
                    case 1: // Solicitar
                        ClsDispatch dis = new ClsDispatch();
                        // The tag holds the ClsFormaPGTO picked in the menu or preset by
                        // loadDataActivity. Its code becomes the letter code sent to the server,
                        // e.g. 4 → "E" and 8 → "R".
                        String formaPgto = getCodeFormaPGTO(((ClsFormaPGTO) txtFormaPGTO.getTag()).getCode());
                        dis.setPassenger(txtPassenger.getText().toString());
                        dis.setAddress(txtAddress.getText().toString());
                        dis.setAddressNumber(txtNumber.getText().toString());
                        dis.setComplement(txtComplement.getText().toString());
                        dis.setNeighborhood(txtNeighborhood.getText().toString());
                        dis.setCity(txtCity.getText().toString());
                        dis.setState(address.getState().toString());
                        dis.setReference(txtReference.getText().toString());
                        dis.setPhone1(null);
                        dis.setPhone2(null);
                        // Removes the mask characters, e.g. "(31) 98888-7777" becomes
                        // "31988887777".
                        dis.setCellphone(txtCellphone.getText().toString().trim().replace("(", "").replace(")", "").replace("-", "").replace(" ", ""));

                        // Destiny and Promotional Code
                        if (App.getContext().getString(R.string.code_business).toUpperCase().equals("B5")) {
                            // B5 builds send only the fixed-list destination text. Other builds
                            // send the stored destination with coordinates written with a decimal
                            // comma, e.g. "-19.5" becomes "-19,5".
                            dis.setDestiny(new ClsDestiny(txtDestinationCustom.getText().toString()));
                        } else {
                            dis.setDestiny(new ClsDestiny(address.getDestiny().getDestiny(), address.getDestiny().getLat().replace(".", ","), address.getDestiny().getLng().replace(".", ",")));
                        }

                        // Set CodClienteVoucher //
                        dis.setCodClienteVoucher(null);

                        // Set Payment
                        dis.setPayment(formaPgto);

                        // Set CC
                        dis.setcC(null);

                        // Set Registration
                        dis.setRegistration(null);

                        // Scheduled
                        if (txtScheduled.getText().toString().trim().equals("IMEDIATO") || txtScheduled.getText().toString().trim().equals("IMMEDIATE") || txtScheduled.getText().toString().trim().equals("INMEDIATO")) {
                            // All three localized immediate labels send the same current timestamp
                            // as both DatePrev and qTRSolic, formatted dd/MM/yyyy HH:mm:ss.
                            Date date = new Date();
                            dis.setDatePrev(ClsUtil.convertDateTimeToString(date, "dd/MM/yyyy HH:mm:ss"));
                            dis.setqTRSolic(ClsUtil.convertDateTimeToString(date, "dd/MM/yyyy HH:mm:ss"));
                        } else {
                            // A scheduled value keeps the picker's text and adds seconds, so
                            // "dd/MM/yyyy HH:mm" becomes "dd/MM/yyyy HH:mm:00"; the request time
                            // is the current time.
                            dis.setDatePrev(txtScheduled.getText().toString() + ":00");
                            dis.setqTRSolic(ClsUtil.dateTime("dd/MM/yyyy HH:mm:ss"));
                        }

                        // Set Latitude
                        dis.setLat(String.valueOf(ClsUtil.limitedNumber(address.getLat(), 6)).replace(".", ","));

                        // Set Longitude
                        dis.setLng(String.valueOf(ClsUtil.limitedNumber(address.getLng(), 6)).replace(".", ","));

                        // Set CodCoop
                        dis.setCodCoop(null);

                        // Set Code Company
                        dis.setCompanyID(txtCode.getText().toString());

                        // Set Token
                        dis.setToken(App.getAppStatus().getCrypto().getTokenSalt());

                        // Set Password
                        if (formaPgto.equals("E")) {
                            // Only e-ticket ("E") and e-voucher ("R") carry a password, each from
                            // its own field; every other payment sends null. The voucher number
                            // below follows the same split.
                            dis.setPassword(txtPasswordETicket.getText().toString());
                        } else if (formaPgto.equals("R")) {
                            dis.setPassword(txtPasswordEVoucher.getText().toString());
                        } else {
                            dis.setPassword(null);
                        }

                        // Set E-Ticket
                        if (formaPgto.equals("E")) {
                            dis.setVoucher(txtETicket.getText().toString());
                        } else if (formaPgto.equals("R")) {
                            // E-voucher numbers lose dots and hyphens, e.g. "12.345-6" becomes
                            // "123456"; e-ticket numbers are sent as typed.
                            dis.setVoucher(txtEVoucher.getText().toString().replace(".", "").replace("-", ""));
                        } else {
                            dis.setVoucher(null);
                        }

                        // Set Promotional Code
                        dis.setPromotionalCode(txtPromotionalCode.getText().toString().trim());

                        // Set Desconto
                        dis.setSoffType(desconto);

                        // Control para Solicitar
                        dispatchControl(dis);

                        break;
                    // On the missing-number prompt, the first button (labelled no) takes the user
                    // back to the number field.
                    case 3: // Voltar para informar o numero
                        txtNumber.requestFocus();
                        break;
                    // The registration offer's first button opens the sign-up page in a browser
                    // through callRegisterPayPal.
                    case 4: // Criar Conta PayPal
                        callRegisterPayPal();
                        break;
                }
            }

            @Override
            public void onButton2(int ID, Object result) {
                loadingDialog.dismiss();

                // Validar se o botao e Ok
                switch (ID) {
                    // OK on the scheduled notice, which appears only after a successful request,
                    // closes with RESULT_OK.
                    case 2:   // Fechar tela
                        closeActivity(0);
                        break;
                    // The second button (labelled yes) on the missing-number prompt accepts a
                    // request without a number. It shows the normal confirmation, whose ID 1 leads
                    // to the dispatch above.
                    case 3: // Numero nao veio, deseja prosseguir
                        loadingDialog.show(R.drawable.ic_notice, false, false);
                        loadingDialog.setText(getString(R.string.msg_solicitation_1));
                        loadingDialog.setPositiveButton1(1, getString(R.string.lbl_yes));
                        loadingDialog.setPositiveButton2(1, getString(R.string.lbl_no));
                        break;
                }

            }

            @Override
            public void onActionCode(int ID) {
            }

            @Override
            public void onDismiss(int ID, Object result) {
                // Any dismissal event closes the activity: ID 0 gives RESULT_OK and any other ID
                // gives RESULT_CANCELED.
                closeActivity(ID);
            }

            @Override
            public void onCancel(int ID) {
            }

            @Override
            public void onDismiss(Object result, Object typeResp, Object obj, String message) {
            }
        });
    }

    /**
     * Only onDirections matters here; it answers the getDirectionsGMaps calls made by this screen.
     * The work is posted to the UI thread because it changes views.
     */
    private void mapsListeners() {
        ctrMaps.addListener(new IneGMaps() {
            @Override
            public void onGeocode(TypeRespGMaps typeResp, LatLng latLngOri, String latLng) {
            }

            @Override
            public void onDirections(TypeRespGMaps typeResp, final int ID, final String distance, final String duration, final ClsDestiny destiny) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // Calculate de Value Estimated
                            boolean orMoreView = true;

                            // Distance
                            if (!distance.equals("")) {
                                ((TextView) findViewById(R.id.txtDistance)).setText(ClsUtil.formatDistance(Double.valueOf(distance)));

                                // Simular o Valor Estimado
                                DecimalFormat f = new DecimalFormat("0.00");
                                // Fare estimate: the distance divided by 1000, times getValorKm.
                                // Formulas 0 and 1 stop there; formula 2 adds getBandeirada and
                                // raises the result to getValorMin. Example for formula 2 with
                                // distance "12500", rate 2.0, bandeirada 5.0 and minimum 35.0: 5 +
                                // 12.5 × 2 = 30, raised to 35. Any other formula number leaves 0,
                                // which shows the null placeholder.
                                double value = 0;

                                // Verificar a Formula de Calculo
                                switch ((int) App.getAppStatus().getCli().getFormulaKm()) {
                                    case 0: // Formula 0
                                    case 1: // Formula 1
                                        value = ((Double.valueOf(distance) / 1000) * App.getAppStatus().getCli().getValorKm());
                                        break;
                                    case 2: // Formula 2
                                        value = App.getAppStatus().getCli().getBandeirada() + ((Double.valueOf(distance) / 1000) * App.getAppStatus().getCli().getValorKm());
                                        if (value < App.getAppStatus().getCli().getValorMin()) {
                                            value = App.getAppStatus().getCli().getValorMin();
                                        }
                                        break;
                                }

                                // Carregar o Valor Estimado
                                if (value > 0) {
                                    ((TextView) findViewById(R.id.txtValueEstimated)).setText("R$ " + f.format(value));
                                } else {
                                    ((TextView) findViewById(R.id.txtValueEstimated)).setText("R$ " + getString(R.string.lbl_null));
                                }

                                // Definir o OR MAIS
                                if (value == App.getAppStatus().getCli().getValorMin()) {
                                    // A fare exactly equal to the minimum hides "or more". In the
                                    // example above, 35 equals the minimum, so the label
                                    // disappears; 30 with a minimum of 20 would keep it. The check
                                    // applies to all formulas.
                                    orMoreView = false;
                                }

                            } else {
                                ((TextView) findViewById(R.id.txtDistance)).setText(getString(R.string.lbl_null));
                                ((TextView) findViewById(R.id.txtValueEstimated)).setText("R$ " + getString(R.string.lbl_null));
                            }

                            // Duration
                            if (!duration.equals("")) {
                                ((TextView) findViewById(R.id.txtDuration)).setText(ClsUtil.formatDuration(Double.valueOf(duration)));
                            } else {
                                ((TextView) findViewById(R.id.txtDuration)).setText(getString(R.string.lbl_null));
                            }

                            // Cleanig the items, to recovery text
                            if (distance.equals("") && duration.equals("")) {
                                // When both values are empty, the block's text is shown but the
                                // whole block is hidden and a toast explains that no estimate is
                                // available; otherwise the block is shown with the values.
                                setViewLytDistanceDuration(true, false, orMoreView);
                                Toast.makeText(ActSolicitation.this, getString(R.string.msg_not_estimate_value_destination), Toast.LENGTH_LONG).show();
                            } else {
                                setViewLytDistanceDuration(true, true, orMoreView);
                            }

                            // Atualizar a latitude e Longitude do Destiny
                            if (address.getDestiny() != null) {
                                // The destination coordinates returned with the reply are copied
                                // into the stored destination, so a destination typed as text
                                // reaches the dispatch with coordinates.
                                address.getDestiny().setLat(destiny.getLat());
                                address.getDestiny().setLng(destiny.getLng());
                            }
                        } catch (Exception e) {}
                    }
                });
            }
        });
    }

    /**
     * Of the dispatch callbacks, only the request reply and the company-name lookup are handled.
     */
    private void dispListeners() {
        // Eventos de retorno do controle de dispatch
        ctrDisp.addListener(new IneDispatch() {
            @Override
            public void onGetTaxiPost(final String result) {
                // A null reply or "LIMIT_EXCEEDED" leaves the screen as it is. Otherwise a
                // scheduled request shows the notice dialog (ID 2), and an immediate one opens
                // ActDispatch with the returned ID.
                if (result != null && !result.equals("LIMIT_EXCEEDED")) {
                    if (!txtScheduled.getText().toString().equals("IMEDIATO")  && ! txtScheduled.getText().toString().trim().equals("IMMEDIATE") && ! txtScheduled.getText().toString().trim().equals("INMEDIATO")) {
                        showDialogScheduled();
                    } else {
                        callActDispatch(result);
                    }
                }
            }

            @Override
            public void onGetInfoDispatch(TypeRespInfoDispatch typeRespInfoDispatch, String result) { }

            @Override
            public void onGetListBusinessName(TypeRespInfoDispatch typeRespInfoDispatch, Object result) { }

            @Override
            public void onGetVtrsPerimeter(TypeRespInfoDispatch typeRespInfoDispatch, List<ClsMarkerTaxi> result) { }

            @Override
            public void onGetLastOS(TypeRespInfoDispatch typeRespInfoDispatch, String result, String value) { }

            @Override
            public void onSetRating(TypeRespInfoDispatch typeRespInfoDispatch, Object result) { }

            @Override
            public void onDownloadPhotoDispatch(TypeRespInfoDispatch typeRespInfoDispatch) { }

            @Override
            public void onSetCancelDispatch(TypeRespInfoDispatch typeRespInfoDispatch) { }

            @Override
            public void onGetLstMessage(TypeRespInfoDispatch typeRespInfoDispatch, boolean getMsg) { }

            @Override
            public void onGetInfoLastDispatch(TypeRespInfoDispatch typeRespInfoDispatch) { }

            @Override
            public void onGetBusinessName(TypeRespInfoDispatch typeRespInfoDispatch, final String result) {
                // Only a successful lookup replaces the spinner with the company name. One second
                // later, focus moves to the e-voucher field when that payment is chosen, or to
                // txtFocus otherwise.
                if (typeRespInfoDispatch == TypeRespInfoDispatch.SUCCESS) {
                    txtCodeName.setVisibility(View.VISIBLE);
                    findViewById(R.id.pbProgress).setVisibility(View.GONE);
                    txtCodeName.setText(result);

                    // Verificar o Tipo de Pagamento
                    if (txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("E-VOUCHER")) {
                        setScrollViewFinal(R.id.txtEVoucher, 1000);
                    } else {
                        setScrollViewFinal(R.id.txtFocus, 1000);
                    }
                }
            }

            @Override
            public void onSetDispatchTripulado(TypeRespInfoDispatch typeRespInfoDispatch) { }

            @Override
            public void onGetLastCorrida(TypeRespInfoDispatch typeRespInfoDispatch) { }

            @Override
            public void onSetPayment(TypeRespInfoDispatch typeRespInfoDispatch, Object result) { }

            @Override
            public void onSetRemoveDispatch(TypeRespInfoDispatch typeRespInfoDispatch) {

            }

            @Override
            public void onSetDispatchStatusRenew(TypeRespInfoDispatch typeRespInfoDispatch) {

            }
        });
    }

    /**
     * A tap anywhere on the overlay marks the demo as seen. The checkbox stores "1" or "0" both in
     * the in-memory config and in preferences under the overlay's key; callDemo shows the overlay
     * only while that value is "0".
     */
    private void demoListeners() {
        // Evento que identifica o press da tela
        demo.addListener(new IneDialogDemo() {
            @Override
            public void onClickLayout(String key, int type) {
                viewDemo = true;
            }

            @Override
            public void onClickCheck(String key, boolean value) {
                if (value) {
                    App.getAppStatus().getConf().setDemoSolicitation("1");
                    ctrConf.savePreferences(key, "1");
                } else {
                    App.getAppStatus().getConf().setDemoSolicitation("0");
                    ctrConf.savePreferences(key, "0");
                }
            }
        });
    }

    /**
     * Applies a focus style. A background of 0 removes the background. OLD screens use the given
     * text colour; the other screen types always use black, whatever the argument.
     */
    @SuppressLint("NewApi")
    private void customLayoutSelected(int layout, int editView, int colorBackground, int colorFont) {
        // Setar a Cor dos componentes
        if (colorBackground == 0) {
            // setBackground needs API 16, which is why the method suppresses the NewApi lint
            // check.
            findViewById(layout).setBackground(null);
        } else {
            findViewById(layout).setBackgroundResource(colorBackground);
        }

        // Cor da Fonte
        if (typeScreen == TypeScreen.OLD) {
            ((EditText) findViewById(editView)).setTextColor(getResources().getColor(colorFont));
        } else {
            ((EditText) findViewById(editView)).setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * First creates the dialog and the map controller, wires the maps listener and resets the
     * destination tag, then branches. A fresh start loads the intent data, creates the dispatcher,
     * may show help and fills the form. A restore rebuilds state from the keys written in
     * onSaveInstanceState. Both paths then set the destination hint and the B5 field swap. Any
     * exception ends the method quietly and skips the remaining steps.
     */
    private void restoreActivity(Bundle savedInstanceState) {
        // Inicializar dialogo e controladores
        loadingDialog = new ActDialog(this, this);
        ctrConf = new CtrConfig(this);
        ctrMaps = new CtrGMaps();
        mapsListeners();
        txtDestination.setTag(0);

        try {
            if (savedInstanceState == null) {
                loadData();

                // Inicializar o Dispatcher
                ctrDisp = new CtrDispatch(this);

                // Menu de Ajuda
                if (App.getAppStatus().getCli().isViewMenuHelp()) {
                    // callDemo returns true when the overlay is already turned off, so viewDemo
                    // tells a later restore whether help still needs showing.
                    viewDemo = callDemo();
                }

                // Solicitacao
                loadDataActivity();
            } else {
                // Carregar AppStatus
                ClsAppStatus appStatus = (ClsAppStatus) savedInstanceState.getSerializable("appStatus");
                // The saved status replaces the global one only if none exists or the saved one
                // has a later restore time. For example, a saved 5000 against a current 4000
                // replaces it, while 3000 does not.
                if (App.getAppStatus() == null || appStatus.getTimeRestore() > App.getAppStatus().getTimeRestore()) {
                    App.setAppStatus(appStatus);
                }

                // Carregar o Dialogo Controlado Manualmente
                restoreDialog((ClsDialog) savedInstanceState.getSerializable("dialogMain"));

                // Carregar o Dispatcher
                ctrDisp = (CtrDispatch) savedInstanceState.getSerializable("ctrDisp");
                // The deserialized controller is reattached to this new activity instance with its
                // saved dialog state before dispListeners adds a listener to it.
                ctrDisp.restoreClass(ActSolicitation.this, this, (ClsDialog) savedInstanceState.getSerializable("dialog"));

                // Carregar os Componentes
                address = (ClsAddress) savedInstanceState.getSerializable("address");
                passenger = savedInstanceState.getString("passenger");
                cellphone = savedInstanceState.getString("cellphone");
                desconto = savedInstanceState.getInt("desconto");
                ClsFormaPGTO pgto = (ClsFormaPGTO) savedInstanceState.getSerializable("payment");
                // The tag is set even when null, so a restore without a chosen payment keeps no
                // selection. With a payment, the matching rows are shown without moving focus.
                txtFormaPGTO.setTag(pgto);
                if (pgto != null) {
                    txtFormaPGTO.setText(pgto.getFormaPgto().toString());
                    layoutFormaPGTO(pgto.getCode(), false);
                }
                txtCode.setText(savedInstanceState.getString("codeBusiness"));
                txtCodeName.setText(savedInstanceState.getString("nameBusiness"));
                txtETicket.setText(savedInstanceState.getString("eTicket"));
                txtPasswordETicket.setText(savedInstanceState.getString("passwordETicket"));
                txtEVoucher.setText(savedInstanceState.getString("eVoucher"));
                txtPasswordEVoucher.setText(savedInstanceState.getString("passwordEVoucher"));
                txtPromotionalCode.setText(savedInstanceState.getString("promotionalCode"));

                // Carregar Componentes
                if (!savedInstanceState.getString("nameBusiness").equals("")) {
                    // A non-empty saved company name means the lookup had finished, so the code
                    // field gets its idle style and the name row is shown.
                    customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    lytCodeName.setVisibility(View.VISIBLE);
                }

                // Carregar NUmero
                if (txtNumber.isFocused()) {
                    customLayoutSelected(R.id.lytNumber, R.id.txtNumber, R.drawable.mol_middle_cornes_select, R.color.black);
                }

                // Verificar o Tipo de Tela
                if (typeScreen == TypeScreen.FULL) {
                    // modoLayout is saved only for FULL screens and read back only for them; other
                    // types keep 0.
                    modoLayout = savedInstanceState.getInt("modoLayout");
                    setLayoutComplete(modoLayout);
                }

                viewDemo = savedInstanceState.getBoolean("viewDemo");
                // The fresh path schedules this through directControl; the restore path does not
                // call it, so the top-bar check is scheduled here.
                AniMenu(2000);

                // Menu de Ajuda
                if (App.getAppStatus().getCli().isViewMenuHelp()) {
                    if (! viewDemo) {
                        callDemo();
                    }
                }

                // Distance and Duration
                txtDestination.setText(address.getDestiny().getDestiny());
                // The shown distance, duration and fare are not saved. If the estimate block was
                // visible, the request is sent again from the destination text.
                if (App.getAppStatus().getCli().isViewValueEstimated()) {
                    if (savedInstanceState.getBoolean("distanceDuration") && address != null) {
                        setViewLytDistanceDuration(false, true, true);
                        ctrMaps.getDirectionsGMaps(0, String.valueOf(ClsUtil.limitedNumber(address.getLat(), 6)) + "," + String.valueOf(ClsUtil.limitedNumber(address.getLng(), 6)), txtDestination.getText().toString());
                    }
                }
            }

            // Definir o Hint pois pode ser fixo
            if (App.getAppStatus().getCli() != null) {
                // Clients with isDestinoFindGoogle get the other destination hint; the null check
                // covers states without client data.
                if (App.getAppStatus().getCli().isDestinoFindGoogle()) {
                    txtDestination.setHint(R.string.lbl_hint_address2);
                }
            }

            // Definir Campo Destino
            if (App.getContext().getString(R.string.code_business).toUpperCase().equals("B5")) {
                // B5 builds replace the autocomplete field with the fixed-choice destination
                // field.
                txtDestination.setVisibility(View.GONE);
                txtDestinationCustom.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {}
    }

    /**
     * viewData true shows the distance, duration and fare text, hides both progress bars and sets
     * "or more" from orMoreView. false does the reverse and always hides "or more". viewLayout
     * shows or hides the whole block on its own. Requests use (false, true, _) for a loading
     * block, and replies use (true, _, orMoreView).
     */
    private void setViewLytDistanceDuration(boolean viewData, boolean viewLayout, boolean orMoreView) {

        // Layout Or More
        if (viewData) {

            // Visible false for ProgressBar
            findViewById(R.id.pbEstimated).setVisibility(View.GONE);
            findViewById(R.id.pbValueEstimated).setVisibility(View.GONE);

            // Visible true for TextView
            findViewById(R.id.txtDistance).setVisibility(View.VISIBLE);
            findViewById(R.id.txtDuration).setVisibility(View.VISIBLE);
            findViewById(R.id.txtValueEstimated).setVisibility(View.VISIBLE);

            // Visible for Or More
            if (orMoreView) {
                findViewById(R.id.lblOrMore).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.lblOrMore).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.pbEstimated).setVisibility(View.VISIBLE);
            findViewById(R.id.pbValueEstimated).setVisibility(View.VISIBLE);

            // Visible false for TextView
            findViewById(R.id.txtDistance).setVisibility(View.GONE);
            findViewById(R.id.txtDuration).setVisibility(View.GONE);
            findViewById(R.id.txtValueEstimated).setVisibility(View.GONE);

            // Visible for Or More
            findViewById(R.id.lblOrMore).setVisibility(View.GONE);
        }

        // Visible Layout
        if (viewLayout) {
            findViewById(R.id.lytDistanceDuration).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.lytDistanceDuration).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the help overlay only while the saved flag is "0", and then returns false (not yet
     * seen); any other value skips the overlay and returns true.
     */
    private boolean callDemo() {
        boolean result = false;
        if (App.getAppStatus().getConf().getDemoSolicitation().equals("0")) {
            demo = new ActDialogDemo(this, R.layout.lyt_demo_solicitation, "demoSolicitation");
            demoListeners();
            demo.show();
        } else {
            result = true;
        }
        return result;
    }

    // Nomes das formas de pagamento ordenadas
    public static String[] getFormaPGTO() {
        // Sorts the client's payment list in place with ClsFormaPGTO as comparator. It then copies
        // each name, in list order, into an array sized from that list.
        int i = 0;
        List<ClsFormaPGTO> lstPgto = App.getAppStatus().getCli().getFormaPGTO();
        Collections.sort(lstPgto, new ClsFormaPGTO());
        String[] names = new String[lstPgto.size()];
        for (ClsFormaPGTO value : App.getAppStatus().getCli().getFormaPGTO()) {
            names[i] = value.getFormaPgto().toString();
            i++;
        }
        return names;
    }

    // Buscar a forma de pagamento pelo codigo
    public static ClsFormaPGTO getFormaPGTO(int code) {
        // Linear search by code over the client's payment list; returns the first match, or null
        // when the code is not offered.
        Iterator<ClsFormaPGTO> iterator = App.getAppStatus().getCli().getFormaPGTO().iterator();
        ClsFormaPGTO pgto;
        while (iterator.hasNext()) {
            pgto = iterator.next();
            if (pgto.getCode() == code) {
                return pgto;
            }
        }
        return null;
    }

    // Lista ordenada das formas de pagamento
    public static ArrayList<ClsFormaPGTO> getLstFormaPGTO() {
        // Sorts the client's list in place and returns a new ArrayList with the same elements for
        // the menu adapter.
        List<ClsFormaPGTO> lstPgto = App.getAppStatus().getCli().getFormaPGTO();
        Collections.sort(lstPgto, new ClsFormaPGTO());
        return new ArrayList<>(lstPgto);
    }

    // Restaurar o dialogo salvo
    private void restoreDialog(ClsDialog stateDialog) {
        // Rebuilds only a dialog that was visible when saved. One that was closing is dismissed.
        // Otherwise a new ActDialog replaces loadingDialog, is shown with the saved icon and
        // flags, and gets the saved data. This runs before dialogListeners, so the listener lands
        // on the replacement.
        if (stateDialog != null && stateDialog.isVisible()) {
            if (stateDialog.getStatusDialog() == ClsDialog.TypeStatusDialog.CLOSING) {
                loadingDialog.dismiss();
            } else {
                loadingDialog = new ActDialog(this, this);
                loadingDialog.show(stateDialog.getIco(), stateDialog.isVisibleProgress(), stateDialog.isAtiveCancel());
                loadingDialog.setDlg(stateDialog);
            }
        }
    }

    // ----------------------------------------------------------------------------------------- //
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes every key that restoreActivity reads, so a key added here must be read there with
        // the same name and type. The global app status is saved too, so the newer copy wins on
        // restore.
        super.onSaveInstanceState(outState);

        // app status
        outState.putSerializable("appStatus", App.getAppStatus());

        // Dialog
        outState.putSerializable("dialogMain", loadingDialog.getDlg());

        // Controller Dispatch
        outState.putSerializable("dialog", ctrDisp.getStateBoxDialog());
        // The dispatcher's dialog state is saved under its own key because restoreClass takes it
        // as a separate argument.
        outState.putSerializable("ctrDisp", ctrDisp);

        // Object Address
        outState.putSerializable("address", address);
        outState.putString("passenger", passenger);
        outState.putString("cellphone", cellphone);
        outState.putInt("desconto", desconto);

        // Components
        outState.putSerializable("payment", (ClsFormaPGTO) txtFormaPGTO.getTag());
        outState.putString("codeBusiness", txtCode.getText().toString());
        outState.putString("nameBusiness", txtCodeName.getText().toString());
        outState.putString("eTicket", txtETicket.getText().toString());
        outState.putString("passwordETicket", txtPasswordETicket.getText().toString());
        outState.putString("eVoucher", txtEVoucher.getText().toString());
        outState.putString("passwordEVoucher", txtPasswordEVoucher.getText().toString());
        outState.putString("promotionalCode", txtPromotionalCode.getText().toString());

        // Recriar Menu Distance e Duration
        outState.putBoolean("distanceDuration", findViewById(R.id.lytDistanceDuration).getVisibility() == View.VISIBLE);

        // Save Layout Complete
        if (typeScreen == TypeScreen.FULL) {
            // Guarded by the same FULL check that reads it back in restoreActivity.
            outState.putInt("modoLayout", modoLayout);
        }

        // View Demo
        outState.putBoolean("viewDemo", viewDemo);
    }

    /**
     * Debounced top-bar check: each call cancels the previous timer and runs one task after time
     * ms. The task stamps the scroll view with the current time, then shows the top bar when the
     * scroll view is taller than 200 px and hides it otherwise. For example, a 150 px scroll view
     * hides the bar.
     */
    private void AniMenu(long time) {
        // Cancelling drops the pending task, so during a burst of calls only the last delay
        // counts.
        if (timerAniMenu != null) timerAniMenu.cancel();

        // Definir o Scheduled
        timerAniMenu = new Timer();
        TimerTask taskAniMenu = new TimerTask() {
            public void run() {
                svSolicitation.setTimeLastModification(System.currentTimeMillis());
                if (svSolicitation.getHeight() > 200) {
                    setVisibleMenu(View.VISIBLE);
                } else {
                    setVisibleMenu(View.GONE);
                }
            }
        };
        timerAniMenu.schedule(taskAniMenu, time);
    }

    /**
     * Fills the form from address and the intent values, with the intent's passenger used when the
     * address has none. Payment defaults to DINHEIRO (code 0) when choosing one is not required,
     * and a payment carried by the address overrides that default. With estimates enabled and a
     * destination present, a directions request starts at once; directControl then sets focus.
     */
    private void loadDataActivity() {
        // Numero e Complemento do Objeto POJO
        txtAddress.setText(address.getAddress());
        txtNumber.setText(address.getNumber());
        txtComplement.setText(address.getComplement());
        txtNeighborhood.setText(address.getNeighborhood());
        txtCity.setText(address.getCity());
        txtPassenger.setText(address.getPassenger().equals("") ? passenger : address.getPassenger());
        txtCellphone.setText(cellphone);

        // Verificar se existe Forma PGTO
        if (! App.getAppStatus().getCli().isObrigarFormaPGTO()) {
            txtFormaPGTO.setTag(new ClsFormaPGTO(0, 0, ClsFormaPGTO.TypeFormaPgto.DINHEIRO));
            txtFormaPGTO.setText(ClsFormaPGTO.namesTypeFormaPGTO[0]);
        }

        // Verificar se o endereco traz a forma de pagamento
        if (address.getFormaPgto() != null) {
            // The address carries the letter code. It is turned back into a number, e.g. "R" gives
            // 8, and looked up in the offered list; unknown letters map to 0. The label is taken
            // from namesTypeFormaPGTO at that code.
            int code = getFormaPGTOCode(address.getFormaPgto());
            ClsFormaPGTO pgto = getFormaPGTO(code);
            txtFormaPGTO.setTag(pgto);
            txtFormaPGTO.setText(ClsFormaPGTO.namesTypeFormaPGTO[pgto.getCode()]);
        }

        // Carregar Destino
        txtDestination.setText(address.getDestiny().getDestiny());
        txtReference.setText(address.getReference());

        // Verificar se exite Destino para consultar
        if (App.getAppStatus().getCli().isViewValueEstimated()) {
            if (! txtDestination.getText().toString().equals("")) {
                setViewLytDistanceDuration(false, true, true);
                ctrMaps.getDirectionsGMaps(0, String.valueOf(ClsUtil.limitedNumber(address.getLat(), 6)) + "," + String.valueOf(ClsUtil.limitedNumber(address.getLng(), 6)), txtDestination.getText().toString());
            }
        }

        // Direcionar Cursor
        directControl();
    }

    private void loadDataScreen() {
        // Carregar o Tipo de Tela
        Intent intent  = getIntent();
        // Must run before setContentView because the layout depends on the type; the extras must
        // contain "typeScreen".
        typeScreen = (TypeScreen) intent.getExtras().getSerializable("typeScreen");
    }

    private void loadData() {
        // Carregar Objeto Address
        Intent intent  = getIntent();
        // Reads the pickup address from "obj". When the client has isNumeroNull set, the number is
        // blanked, and directControl then focuses the empty number field.
        address = (ClsAddress) intent.getExtras().getSerializable("obj");
        if (address != null && App.getAppStatus().getCli().isNumeroNull()) {
            address.setNumber("");
        }
        passenger = intent.getExtras().getString("passenger");
        cellphone = intent.getExtras().getString("cellphone");
        desconto = intent.getExtras().getInt("desconto");
    }

    private void getBusinessNameControl(final String code) {
        // Executar a Solicitacao
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread with ID 0; the name arrives later in onGetBusinessName.
                ctrDisp.getBusinessName(0, code, false);
            }
        });
    }

    /**
     * Schedules a one-off task after timer ms. On the UI thread it scrolls to the bottom, focuses
     * idView and hides the keyboard for it. Each call uses its own Timer, so calls do not cancel
     * one another. Moving focus can fire focus-loss handlers such as setDestination.
     */
    private void setScrollViewFinal(final int idView, long timer) {
        Timer timerScrollView = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                svSolicitation.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            svSolicitation.fullScroll(ScrollView.FOCUS_DOWN);
                            findViewById(idView).requestFocus();
                            ClsUtil.hideKeyboard(ActSolicitation.this, findViewById(idView));
                        } catch (Exception e) {}
                    }
                });
            }
        };
        timerScrollView.schedule(task, timer);
    }

    // Carregar Forma de Pgto
    @SuppressLint("DefaultLocale")
    private String getCodeFormaPGTO(int formaPGTO) {
        // Maps payment codes 0 to 14 to server strings, e.g. 0 → "D", 8 → "R", 12 → "PP"; any
        // other code gives "". getFormaPGTOCode must map the same pairs back.
        return formaPGTO == 0 ? "D" :
                formaPGTO == 3 ? "V" :
                        formaPGTO == 2 ? "M" :
                                formaPGTO == 1 ? "I" :
                                        formaPGTO == 4 ? "E" :
                                                formaPGTO == 5 ? "W" :
                                                        formaPGTO == 6 ? "A" :
                                                                formaPGTO == 7 ? "X" :
                                                                        formaPGTO == 8 ? "R" :
                                                                                formaPGTO == 9 ? "VA" :
                                                                                        formaPGTO == 10 ? "CH" :
                                                                                                formaPGTO == 11 ? "11" :
                                                                                                        formaPGTO == 12 ? "PP" :
                                                                                                                formaPGTO == 13 ? "L" :
                                                                                                                        formaPGTO == 14 ? "D3" : "";
    }

    @SuppressLint("DefaultLocale")
    private int getFormaPGTOCode(String formaPGTO) {
        // Reverse of getCodeFormaPGTO, e.g. "D3" → 14. Unknown strings fall back to 0, the same as
        // "D", and a null argument throws.
        return  formaPGTO.equals("D") ? 0 :
                formaPGTO.equals("V") ? 3 :
                        formaPGTO.equals("M") ? 2 :
                                formaPGTO.equals("I") ? 1 :
                                        formaPGTO.equals("E") ? 4 :
                                                formaPGTO.equals("W") ? 5 :
                                                        formaPGTO.equals("A") ? 6 :
                                                                formaPGTO.equals("X") ? 7 :
                                                                        formaPGTO.equals("R") ? 8 :
                                                                                formaPGTO.equals("VA") ? 9 :
                                                                                        formaPGTO.equals("CH") ? 10 :
                                                                                                formaPGTO.equals("11") ? 11 :
                                                                                                        formaPGTO.equals("PP") ? 12 :
                                                                                                                formaPGTO.equals("L") ? 13 :
                                                                                                                        formaPGTO.equals("D3") ? 14 : 0;
    }

    /**
     * Puts each cursor at the end of its text, then focuses the first field that needs input. The
     * order is: empty number, number containing "-" (selected whole so typing replaces it), empty
     * complement, empty neighbourhood, then empty destination outside B5. The number field gets a
     * numeric keyboard. Ends by scheduling the top-bar check.
     */
    private void directControl() {
        // Posicionar o cursor no fim dos campos
        txtAddress.setSelection(txtAddress.length());
        txtNumber.setSelection(txtNumber.length());
        txtComplement.setSelection(txtComplement.length());
        txtNeighborhood.setSelection(txtNeighborhood.length());
        txtCity.setSelection(txtCity.length());
        txtPassenger.setSelection(txtPassenger.length());
        txtCellphone.setSelection(txtCellphone.length());

        // Destiny
        if (! App.getContext().getString(R.string.code_business).toUpperCase().equals("B5")) {
            txtDestination.setSelection(txtDestination.length());
        }

        txtReference.setSelection(txtReference.length());

        if (txtNumber.getText().toString().equals("")) {
            txtNumber.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            ClsUtil.showKeyboard(this, txtNumber);
            txtNumber.requestFocus();
            customLayoutSelected(R.id.lytNumber, R.id.txtNumber, R.drawable.mol_middle_cornes_select, R.color.black);
        } else if (txtNumber.getText().toString().contains("-")) {
            txtNumber.selectAll();
            txtNumber.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            ClsUtil.showKeyboard(this, txtNumber);
            txtNumber.requestFocus();
            customLayoutSelected(R.id.lytNumber, R.id.txtNumber, R.drawable.mol_middle_cornes_select, R.color.black);
        } else if (txtComplement.getText().toString().equals("")) {
            txtComplement.requestFocus();
            ClsUtil.showKeyboard(this, txtComplement);
        } else if (txtNeighborhood.getText().toString().equals("")) {
            txtNeighborhood.requestFocus();
            ClsUtil.showKeyboard(this, txtNeighborhood);
        } else if (! App.getContext().getString(R.string.code_business).toUpperCase().equals("B5")) {
            if (txtDestination.getText().toString().equals("")) {
                txtDestination.requestFocus();
                ClsUtil.showKeyboard(this, txtDestination);
            }
        }

        // Ativar o menu
        AniMenu(2000);
    }

    // Tela de progresso para solicitacao
    private void callActDispatch(String id) {
        // Passes the request ID and zero coordinates, then closes this screen with RESULT_OK
        // straight away.
        Intent intent = new Intent(this, ActDispatch.class);
        intent.putExtra("corridaId", id);
        intent.putExtra("latitude", 0);
        intent.putExtra("longitude", 0);
        startActivityForResult(intent, 310);
        closeActivity(0);
    }

    // Registrar no PayPal
    private void callRegisterPayPal() {
        // Opens the external account sign-up page through ACTION_VIEW.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/signup/account?country.x=BR&locale.x=pt_BR"));
        startActivity(intent);
    }

    // Click no botao de solicitar corrida
    private void dispatchControl(final ClsDispatch dip) {
        // Executar a Solicitacao
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sends the request through the dispatcher; the reply arrives in onGetTaxiPost.
                ctrDisp.getTaxiPost(0, dip, true);
            }
        });
    }

    /**
     * Hides the keyboard and lists the sorted payments through AdpMenuPGTO with desconto. Choosing
     * one stores its label and object on txtFormaPGTO, then sets up the rows and focuses the first
     * new input.
     */
    @SuppressLint("DefaultLocale")
    private void menuFormaPGTO() {
        // Esconder o Teclado
        ClsUtil.hideKeyboard(this, txtFormaPGTO);

        // Criar o Dialogo
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Definir o Adapter
        final ListAdapter adapter = new AdpMenuPGTO(this, getLstFormaPGTO(), desconto);

        // Menu Items
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Forma de Pgto
                ClsFormaPGTO value = (ClsFormaPGTO) adapter.getItem(which);
                txtFormaPGTO.setText(value.getFormaPgto().toString());
                // The dispatch later reads the payment code from this tag, not from the label.
                txtFormaPGTO.setTag(value);

                // DEFINIR O COMPONENTE SELECIONADO DE FORMA PGTO
                layoutFormaPGTO(value.getCode(), true);
            }
        });

        // Chamar o Alert Dialog
        alert = builder.create();
        alert.show();
    }

    /**
     * Fixed two-entry destination list for the custom field; choosing one fills the field and
     * opens the payment menu next.
     */
    private void menuDestination() {
        // Esconder o Teclado
        ClsUtil.hideKeyboard(this, txtDestinationCustom);

        // Criar o Dialogo
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Definir o Adapter
        final ListAdapter adapter = new AdpMenu(this, new String[] { "Aeroporto Confins", "Aeroporto Pampulha" } );

        // Menu Items
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Selecionar o Item
                String value = (String) adapter.getItem(which);
                txtDestinationCustom.setText(value);

                // Abrir o Menu de Forma Pgto
                menuFormaPGTO();
            }
        });

        // Chamar o Alert Dialog
        alert = builder.create();
        alert.show();
    }

    /**
     * Shows the input rows a payment needs and clears the rest. Codes 3, 9 and 6 need a company
     * code. Code 4 needs an e-ticket number and password. Code 8 needs a company code plus an
     * e-voucher number and password. All other codes hide everything. With setFocusCode true, the
     * first new field gets focus and the keyboard. Switching from 4 to 8, for example, empties and
     * hides both e-ticket fields.
     */
    private void layoutFormaPGTO(int value, boolean setFocusCode) {
        // --------------------------------------------------------------------------------------
        if (value == 3 || value == 9 || value == 6) {
            findViewById(R.id.lytETicket).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordETicket).setVisibility(View.GONE);
            txtETicket.setText("");
            txtPasswordETicket.setText("");
            findViewById(R.id.lytEVoucher).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordEVoucher).setVisibility(View.GONE);
            txtEVoucher.setText("");
            txtPasswordEVoucher.setText("");

            // Ajusta o fundo do campo Forma PGTO
            if (typeScreen == TypeScreen.BASIC) {
                customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes, R.color.gray_dark);
            } else {
                customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_top_cornes, R.color.gray_dark);
            }

            // Ativar o Code
            lytCode.setVisibility(View.VISIBLE);
            if (setFocusCode) {
                txtCode.requestFocus();
                ClsUtil.showKeyboard(this, txtCode);
            }
        } else if (value == 4) {    // E-TICKET -------------------------------------------------

            // Esconder
            lytCode.setVisibility(View.GONE);
            lytCodeName.setVisibility(View.GONE);
            txtCode.setText("");
            txtCodeName.setText("");
            findViewById(R.id.lytEVoucher).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordEVoucher).setVisibility(View.GONE);
            txtEVoucher.setText("");
            txtPasswordEVoucher.setText("");

            // Ajusta o fundo do campo Forma PGTO
            if (typeScreen == TypeScreen.BASIC) {
                customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes, R.color.gray_dark);
            } else {
                customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_top_cornes, R.color.gray_dark);
            }

            // Ativar o E-Ticket
            findViewById(R.id.lytETicket).setVisibility(View.VISIBLE);
            findViewById(R.id.lytPasswordETicket).setVisibility(View.VISIBLE);
            if (setFocusCode) {
                txtETicket.requestFocus();
                ClsUtil.showKeyboard(this, txtETicket);
            }
        } else if (value == 8) {    // E-VOUCHER -------------------------------------------------

            // Esconder
            txtCode.setText("");
            txtCodeName.setText("");
            findViewById(R.id.lytETicket).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordETicket).setVisibility(View.GONE);
            txtETicket.setText("");
            txtPasswordETicket.setText("");

            // Ajusta o fundo do campo Forma PGTO
            if (typeScreen == TypeScreen.BASIC) {
                customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes, R.color.gray_dark);
            } else {
                customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_top_cornes, R.color.gray_dark);
            }

            // Ativar o Code
            lytCode.setVisibility(View.VISIBLE);
            // E-voucher adds rows under the code field, so the code and name rows switch to
            // middle-corner backgrounds.
            findViewById(R.id.lytEVoucher).setVisibility(View.VISIBLE);
            findViewById(R.id.lytPasswordEVoucher).setVisibility(View.VISIBLE);
            customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_middle_cornes, R.color.gray_dark);
            findViewById(R.id.lytCodeName).setBackgroundResource(R.drawable.mol_middle_cornes);
            if (setFocusCode) {
                txtCode.requestFocus();
                ClsUtil.showKeyboard(this, txtCode);
            }
        } else {
            // Ajusta o Top do TXTFormas PGTO
            if (typeScreen == TypeScreen.BASIC) {
                // With no extra rows, non-BASIC screens give the payment field mol_login instead
                // of the top-corner drawable used when rows follow.
                customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes, R.color.gray_dark);
            } else {
                customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_login, R.color.gray_dark);
            }

            // Esconder tudo
            lytCode.setVisibility(View.GONE);
            lytCodeName.setVisibility(View.GONE);
            findViewById(R.id.lytETicket).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordETicket).setVisibility(View.GONE);
            findViewById(R.id.lytEVoucher).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordEVoucher).setVisibility(View.GONE);
            txtCode.setText("");
            txtCodeName.setText("");
            txtETicket.setText("");
            txtPasswordETicket.setText("");
            txtEVoucher.setText("");
            txtPasswordEVoucher.setText("");

            // Verificar se Exibe Dialog
            if (App.getAppStatus().getCli().getViewUserPayPal() == 0) {
                // Code 12 offers registration only while getViewUserPayPal is 0.
                if (value == 12) {
                    showDialogRegisterPayPal();
                }
            }
        }
    }

    /**
     * Only a fully valid form reaches the confirmation dialog; its yes button (ID 1) builds and
     * sends the request.
     */
    private void callSolicitation() {
        // Validar as informacoes insseridas para solicitacao
        if (validateOperation()) {
            loadingDialog.show(R.drawable.ic_notice, false, false);
            loadingDialog.setText(getString(R.string.msg_solicitation_1));
            loadingDialog.setPositiveButton1(1, getString(R.string.lbl_yes));
            loadingDialog.setPositiveButton2(1, getString(R.string.lbl_no));
        }
    }

    /**
     * Dialog ID 4: the first button opens sign-up, and the second only dismisses.
     */
    private void showDialogRegisterPayPal() {
        loadingDialog.show(R.drawable.ic_notice, false, false);
        loadingDialog.setText(getString(R.string.msg_register_paypal));
        loadingDialog.setPositiveButton1(4, getString(R.string.lbl_come_on));
        loadingDialog.setPositiveButton2(4, getString(R.string.lbl_have_joined));
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows a timed alert and
     * usually focuses the field. true is returned only when every check passes. Failures in the
     * neighbourhood, passenger and cellphone checks also switch to the advanced layout so the
     * field is visible.
     */
    private boolean validateOperation() {
        // Obrigar o numero
        boolean result = false;
        if (App.getAppStatus().getCli() != null) {
            if (! App.getAppStatus().getCli().isNaoValidaNumero()) {
                // Unless the client turns off number checking through isNaoValidaNumero, a number
                // containing "-" is refused; directControl selects such numbers so they can be
                // replaced.
                if (txtNumber.getText().toString().contains("-")) {
                    loadingDialog.show(R.drawable.ic_alert, false, false);
                    loadingDialog.dismissTime(getString(R.string.msg_solicitation_2), -1, 3000, null);
                    txtNumber.requestFocus();
                    return result;
                }
            }
        }
        // An empty number is refused outright when the complement is empty too. With a complement,
        // dialog ID 3 asks whether to go on without a number, and validation returns false
        // meanwhile.
        if (txtNumber.getText().toString().trim().length() == 0) {
            if (txtComplement.getText().toString().trim().length() == 0) {
                loadingDialog.show(R.drawable.ic_alert, false, false);
                loadingDialog.dismissTime(getString(R.string.msg_solicitation_2), -1, 3000, null);
                txtNumber.requestFocus();
                return result;
            } else {
                loadingDialog.show(R.drawable.ic_notice, false, false);
                loadingDialog.setText(getString(R.string.msg_solicitation_13));
                loadingDialog.setPositiveButton1(3, getString(R.string.lbl_no));
                loadingDialog.setPositiveButton2(3, getString(R.string.lbl_yes));
                return result;
            }
        }

        // Obrigar o Bairro
        if (txtNeighborhood.getText().toString().trim().equals("")) {
            loadingDialog.show(R.drawable.ic_alert, false, false);
            loadingDialog.dismissTime(getString(R.string.msg_solicitation_9), -1, 3000, null);
            if (modoLayout == 0) {
                modoLayout = 1;
                setLayoutComplete(modoLayout);
            }
            txtNeighborhood.requestFocus();
            return result;
        }

        // Bairro Obrigatorio
        if (txtNeighborhood.getText().toString().trim().length() < 3) {
            // Fewer than three characters, or text that ClsUtil.checkTextRepeated does not accept,
            // gives the same message; e.g. "Ce" fails on length.
            loadingDialog.show(R.drawable.ic_alert, false, false);
            loadingDialog.dismissTime(getString(R.string.msg_solicitation_8), -1, 3000, null);
            if (modoLayout == 0) {
                modoLayout = 1;
                setLayoutComplete(modoLayout);
            }
            txtNeighborhood.requestFocus();
            return result;
        } else if (! ClsUtil.checkTextRepeated(txtNeighborhood.getText().toString().trim())) {
            loadingDialog.show(R.drawable.ic_alert, false, false);
            loadingDialog.dismissTime(getString(R.string.msg_solicitation_8), -1, 3000, null);
            if (modoLayout == 0) {
                modoLayout = 1;
                setLayoutComplete(modoLayout);
            }
            txtNeighborhood.requestFocus();
            return result;
        }

        // Obrigar o passageiro
        if (txtPassenger.getText().toString().trim().equals("")) {
            loadingDialog.show(R.drawable.ic_alert, false, false);
            loadingDialog.dismissTime(getString(R.string.msg_solicitation_14), -1, 3000, null);
            if (modoLayout == 0) {
                modoLayout = 1;
                setLayoutComplete(modoLayout);
            }
            txtPassenger.requestFocus();
            return result;
        }

        // Obrigar o Celular
        if (txtCellphone.getText().toString().trim().replace("(", "").replace(")", "").replace("-", "").replace(" ", "").equals("") || txtCellphone.getText().toString().trim().replace("(", "").replace(")", "").replace("-", "").replace(" ", "").length() < 8) {
            // The phone is checked after the mask characters are removed, and fewer than 8 digits
            // fails; e.g. "(31) 9999" leaves "319999", which is 6 digits.
            loadingDialog.show(R.drawable.ic_alert, false, false);
            loadingDialog.dismissTime(getString(R.string.msg_solicitation_3), -1, 3000, null);
            if (modoLayout == 0) {
                modoLayout = 1;
                setLayoutComplete(modoLayout);
            }
            txtCellphone.requestFocus();
            return result;
        }

        // Obrigar o destino
        if (App.getAppStatus().getCli().isObrigarDestino()) {
            // When a destination is required, B5 builds need a fixed choice and reopen its menu.
            // Other builds need at least 3 characters that also pass checkTextRepeated.
            if (App.getContext().getString(R.string.code_business).toUpperCase().equals("B5")) {   // CUSTOM COMPANY: B5
                if (txtDestinationCustom.getText().toString().trim().equals("")) {
                    menuDestination();
                    loadingDialog.show(R.drawable.ic_alert, false, false);
                    loadingDialog.dismissTime(getString(R.string.msg_solicitation_6), -1, 3000, null);
                    return result;
                }
            } else {
                // Destino Obrigatorio
                if (txtDestination.getText().toString().trim().equals("")) {
                    loadingDialog.show(R.drawable.ic_alert, false, false);
                    loadingDialog.dismissTime(getString(R.string.msg_solicitation_4), -1, 3000, null);
                    txtDestination.requestFocus();
                    return result;
                } else if (txtDestination.getText().toString().trim().length() < 3) {
                    loadingDialog.show(R.drawable.ic_alert, false, false);
                    loadingDialog.dismissTime(getString(R.string.msg_solicitation_6), -1, 3000, null);
                    txtDestination.requestFocus();
                    return result;
                } else if (! ClsUtil.checkTextRepeated(txtDestination.getText().toString().trim())) {
                    loadingDialog.show(R.drawable.ic_alert, false, false);
                    loadingDialog.dismissTime(getString(R.string.msg_solicitation_6), -1, 3000, null);
                    txtDestination.requestFocus();
                    return result;
                }
            }
        }

        // Verificar destino basico
        if (txtDestination.getText().toString().trim().equals("")) {
            // Even when a destination is optional, an empty one is refused for payment codes 3, 4
            // and 8 if the client has isObrigarDestinoFaturado; the tag is expected to hold a
            // ClsFormaPGTO here.
            ClsFormaPGTO pgto = (ClsFormaPGTO) txtFormaPGTO.getTag();
            if (App.getAppStatus().getCli().isObrigarDestinoFaturado()) {
                if (pgto.getCode() == 3 || pgto.getCode() == 4 || pgto.getCode() == 8) {
                    loadingDialog.show(R.drawable.ic_alert, false, false);
                    loadingDialog.dismissTime(getString(R.string.msg_solicitation_6), -1, 3000, null);
                    return result;
                }
            }
        }

        // Obrigar Forma de Pagamento
        if (txtFormaPGTO.getText().toString().equals("")) {
            // With no payment chosen, the menu opens along with the alert, and the result stays
            // false.
            menuFormaPGTO();
            loadingDialog.show(R.drawable.ic_alert, false, false);
            loadingDialog.dismissTime(getString(R.string.msg_solicitation_7), -1, 3000, null);
        } else if ((txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("VOUCHER") || txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("VOUCHER AVULSO") || txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("COOPATAXI CARD")) && txtCode.getText().toString().trim().equals("")) {
            // Voucher-style payments are recognised by their upper-cased label and need a company
            // code.
            loadingDialog.show(R.drawable.ic_alert, false, false);
            loadingDialog.dismissTime(getString(R.string.msg_solicitation_10), -1, 3000, null);
            txtCode.requestFocus();
        } else {
            // E-Voucher
            if (txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("E-VOUCHER")) {

                // Verificar o Codigo digitado
                if (txtCode.getText().toString().trim().equals("")) {
                    loadingDialog.show(R.drawable.ic_alert, false, false);
                    loadingDialog.dismissTime(getString(R.string.msg_solicitation_10), -1, 3000, null);
                    txtCode.requestFocus();
                    return result;
                } else if (txtEVoucher.getText().toString().trim().equals("")) {
                    loadingDialog.show(R.drawable.ic_alert, false, false);
                    loadingDialog.dismissTime(getString(R.string.msg_solicitation_11), -1, 3000, null);
                    txtEVoucher.requestFocus();
                    return result;
                } else if (txtPasswordEVoucher.getText().toString().trim().equals("")) {
                    loadingDialog.show(R.drawable.ic_alert, false, false);
                    loadingDialog.dismissTime(getString(R.string.msg_solicitation_12), -1, 3000, null);
                    txtPasswordEVoucher.requestFocus();
                    return result;
                }
            }

            // Retornar se Esta OK
            result = true;
        }

        return result;
    }

    /**
     * Dialog ID 2; its OK button closes the screen with RESULT_OK.
     */
    private void showDialogScheduled() {
        loadingDialog.show(R.drawable.ic_info, false, false);
        loadingDialog.setText(getString(R.string.msg_solicitation_5));
        loadingDialog.setPositiveButton2(2, "OK");
    }

    /**
     * ID 0 returns RESULT_OK and any other ID RESULT_CANCELED. The dispatcher's cancel flag is set
     * before finishing, and the exit animation is the slide_right pair. B5 builds skip hiding the
     * keyboard from txtDestination, since that field is hidden there.
     */
    private void closeActivity(int ID) {
        if (! App.getContext().getString(R.string.code_business).toUpperCase().equals("B5")) {
            ClsUtil.hideKeyboard(this, txtDestination);
        }
        ctrDisp.setCancelCommand(true);
        if (ID == 0) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    /* ---------------------------------------- INTER ACTIVITY --------------------------------- */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 101 is the company search and 102 the date-time picker; a result that is not OK
        // changes nothing.
        super.onActivityResult(requestCode, resultCode, data);

        // Verificar o Retorno do Activity de Busca de Empresas
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                // Dados Retornados pela Activity
                ClsBusiness bus = (ClsBusiness) data.getExtras().getSerializable("business");
                txtCode.setText(bus.getCode());
                txtCodeName.setText(bus.getName());
                customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_middle_cornes, R.color.gray_dark);
                setScrollViewFinal(R.id.txtFocus, 1000);
            }
        } else if (requestCode == 102) { // ActDateTimePicker Scheduled
            // The picker's text later becomes the scheduled date on dispatch, with ":00" added.
            if (resultCode == RESULT_OK) {
                // Carregar os dados
                txtScheduled.setText(data.getExtras().getString("dateTime"));
            }
        }
    }

    // --------------------------------- Eventos de Click -------------------------------------- //
    private void callActDateTimePicker() {
        Intent intent = new Intent(this, ActDateTimePicker.class);
        // Passes the current text so the picker can start from it; REORDER_TO_FRONT brings an
        // existing picker to the front instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("dateTime", txtScheduled.getText().toString());
        startActivityForResult(intent, 102);
    }

    // Evento de clique em tecla do aparelho
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back closes with RESULT_CANCELED and consumes the key; every other key gets the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity(1);
        } else {
            return super.onKeyDown(keyCode, keyEvent);
        }
        return true;
    }

    /**
     * Dismisses any open menu and dialog before destruction so their windows are not left attached
     * to a finished activity.
     */
    @Override
    protected void onDestroy() {
        // Dipensar o Menu de opcoes se estiver aberto
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }

        // Dispensar o dialogo se estiver aberto
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissForce();
        }

        super.onDestroy();
    }
}
