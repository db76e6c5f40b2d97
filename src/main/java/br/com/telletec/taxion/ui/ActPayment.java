package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.util.ClsUtil;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import de.hdodenhof.circleimageview.CircleImageView;

import java.math.BigDecimal;
import java.util.List;

public class ActPayment extends Activity
{
    //region Attributes
    private CtrDispatch ctrDisp;
    private ImageButton btnBack;
    private Button btnValueReview;
    private Button btnConfirmPayment;
    private ActDialog loadingDialog;

    private CircleImageView ivPhoto;
    private TextView txtNome;
    private TextView txtPlaca;
    private TextView txtCoop;
    private TextView txtViatura;
    private TextView txtTelefone;
    private TextView txtValor;

    private ClsRide ride;
    //endregion

    //region PayPal
    private static PayPalConfiguration config = new PayPalConfiguration()
            .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
            .clientId(AppSingleton.getContext().getString(R.string.paypal_id_production));
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Define a animação de entrada.
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);

        // The language is applied before the layout is inflated, so the layout's texts are loaded
        // after the change.
        ClsUtil.setLanguage();//Definir o idioma.
        setContentView(R.layout.lyt_act_payment);//Definir o layout para o activity.
        initializeObjects();//Inicializar objetos do layout.
        loadListeners();//Iniciar captadores de eventos.
        restoreActivity(savedInstanceState);//Restaurar dados do activity.
        // This must run after restoreActivity, because restoreDialog may replace loadingDialog and
        // the listener has to be attached to the instance that is actually showing.
        dialogListeners();//Iniciar captadores de eventos do diálogo padrão.
        // ctrDisp exists only after restoreActivity has created or deserialized it, so this
        // registration has to come after that call.
        dispatchListeners();//Iniciar captadores de eventos de despacho.
    }

    //region Instances
    /** Inicializar objetos */
    private void initializeObjects()
    {
        // Any exception here is ignored, so a view that fails to bind stays null until it is used.
        try
        {
            //Instanciar objetos da classe.
            btnBack = (ImageButton)findViewById(R.id.imgBack);
            ivPhoto = (CircleImageView)findViewById(R.id.ivPhoto);
            txtNome = (TextView)findViewById(R.id.txtNome);
            txtPlaca = (TextView)findViewById(R.id.txtPlaca);
            txtCoop = (TextView)findViewById(R.id.txtCoop);
            txtViatura = (TextView)findViewById(R.id.txtViatura);
            txtTelefone = (TextView)findViewById(R.id.txtTelefone);
            txtValor = (TextView)findViewById(R.id.txtValor);
            btnValueReview = (Button)findViewById(R.id.btnValueReview);
            btnConfirmPayment = (Button)findViewById(R.id.btnConfirmPayment);
        }
        catch (Exception ex) { }
    }
    //endregion

    //region Listeners
    /** Iniciar o captador de teclas pressionadas dos botões de ação. */
    private void loadListeners()
    {
        // Only the registration of the listeners is guarded here. Exceptions thrown later inside
        // onClick are not caught.
        try
        {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeActivity(-1);
                }
            });

            btnValueReview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialogAwaitingReview();
                }
            });

            btnConfirmPayment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The ride price is stored with a comma as the decimal separator, but
                    // BigDecimal only accepts a dot, so "12,50" becomes "12.50" before it reaches
                    // PayPal. A price that still fails to parse throws from inside this click
                    // handler.
                    callActPayPal(ride.getPrice().replace(",", "."));
                }
            });
        }
        catch (Exception ex) { }
    }

    /** Iniciar o captador de eventos de despacho da central. */
    private void dispatchListeners()
    {
        ctrDisp.addListener(new IneDispatch() {
            @Override
            public void onGetLstMessage(TypeRespInfoDispatch typeResp, boolean update) {}

            @Override
            public void onSetCancelDispatch(TypeRespInfoDispatch typeResp) {}

            @Override
            public void onGetInfoDispatch(TypeRespInfoDispatch typeResp, String corridaId) {}

            @Override
            public void onSetRating(TypeRespInfoDispatch typeResp, Object valor) {}

            @Override
            public void onGetInfoLastDispatch(TypeRespInfoDispatch typeResp) {}

            @Override
            public void onSetDispatchStatusRenew(TypeRespInfoDispatch typeResp) {}

            @Override
            public void onSetDispatchTripulado(TypeRespInfoDispatch typeResp) {}

            @Override
            public void onGetListBusinessName(TypeRespInfoDispatch typeResp, Object values) {}

            @Override
            public void onGetBusinessName(TypeRespInfoDispatch typeResp, String info) {}

            @Override
            public void onSetRemoveDispatch(TypeRespInfoDispatch typeResp) {}

            @Override
            public void onGetVtrsPerimeter(TypeRespInfoDispatch typeResp, List<ClsMarkerTaxi> markers) {}

            @Override
            public void onDownloadPhotoDispatch(TypeRespInfoDispatch typeResp) {}

            @Override
            public void onGetTaxiPost(String corridaId) {}

            @Override
            public void onGetLastCorrida(TypeRespInfoDispatch typeResp) {}

            @Override
            public void onSetPayment(TypeRespInfoDispatch typeResp, Object values)
            {
                // The screen closes with RESULT_OK only when the dispatch center reports SUCCESS.
                // Any other response leaves the user on this screen.
                if (typeResp == TypeRespInfoDispatch.SUCCESS)
                    closeActivity(0);
            }

            @Override
            public void onGetLastOS(TypeRespInfoDispatch typeResp, String opSistId, String description) {}
        });
    }

    /** Iniciar o captador de eventos do diálogo padrão. */
    private void dialogListeners()
    {
        loadingDialog.addListener(new IneDialog() {
            @Override
            public void onScan(int resultScan, Object value) {}

            @Override
            public void onButton1(int actionCode, Object values)
            {
                loadingDialog.dismiss();
                switch (actionCode)
                {
                    case 1:
                        // Answering yes in the review dialog sends type "ZR" with value "-1" and
                        // "ZR" as the authentication, without going through PayPal.
                        setPayment(ride.getCorridaId(), "ZR", "-1", "ZR");
                        break;
                }
            }

            @Override
            public void onButton2(int actionCode, Object values) {
                loadingDialog.dismiss();
            }

            @Override
            public void onCancel(int actionCode) {}

            @Override
            public void onActionCode(int actionCode) {}

            @Override
            public void onDismiss(int dismissCode, Object values) {}

            @Override
            public void onDismiss(Object valDismiss, Object valCommand, Object valOriginal, String message) {}
        });
    }

    /** Restaurar dados do aplicativo. */
    private void restoreActivity(Bundle state)
    {
        // The saved status replaces the one held by App only when App has none, or when the saved
        // restore time is later than App's.
        ClsAppStatus appStatus;//Reservar espaço para o estado da aplicação.

        // A dialog is created before any restore so that restoreDialog and dialogListeners always
        // have an instance, even when no state was saved.
        loadingDialog = new ActDialog(this, this);//Instaciar dialogo de carregamento.
        try
        {
            //Verifica se tem algum estado salvo.
            if (state == null)
            {
                // On a fresh start the ride comes from the launching intent. After recreation, the
                // ride and the dispatcher come from the saved bundle.
                ctrDisp = new CtrDispatch(this);//Instanciar centro de despacho.
                loadData();//Carrega dados do despacho.
            }
            else
            {
                //Restaurar estado da aplicação.
                appStatus = (ClsAppStatus)state.getSerializable("appStatus");
                //Restaurar diálogo principal da tela.
                restoreDialog((ClsDialog)state.getSerializable("dialogMain"));
                //Restaurar o despacho do chamado.
                ride = (ClsRide)state.getSerializable("ride");
                //Restaurar o centro de despacho.
                ctrDisp = (CtrDispatch)state.getSerializable("ctrDisp");
                //Restaurar a classe com outra instância.
                ctrDisp.restoreClass(this, this, (ClsDialog)state.getSerializable("dialog"));

                //Verificar se agora é a ultima edição.
                if (App.getAppStatus() == null || appStatus.getTimeRestore() > App.getAppStatus().getTimeRestore())
                    App.setAppStatus(appStatus);//Atualizar a última data de utilização.
            }

            loadDataView();//Carregar os dados na visualização.
        }
        catch (Exception ex)
        {
            Log.e("ActRating", "restoreActivity: " + ex.getMessage());
        }
    }
    //endregion

    //region Methods Basic
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // These keys must match the ones read back in restoreActivity: "appStatus", "ride",
        // "dialogMain", "dialog" and "ctrDisp".
        super.onSaveInstanceState(outState);

        //Salvar estado da aplicação.
        outState.putSerializable("appStatus", App.getAppStatus());
        //Salvar o despacho do chamado.
        outState.putSerializable("ride", ride);
        //Salvar o estado do diálogo.
        outState.putSerializable("dialogMain", loadingDialog.getDlg());

        //Salvar o estado do diálogo do despatcher.
        outState.putSerializable("dialog", ctrDisp.getStateBoxDialog());
        //Salvar a classe dispatcher com outra instância.
        outState.putSerializable("ctrDisp", ctrDisp);
    }

    /** Restaurar o estado do diálogo.
     * @param dlg ClsDialog: Diálogo com o estado a ser restaurado.
     */
    private void restoreDialog(ClsDialog dlg)
    {
        // Only a dialog that was visible is brought back. One that was closing is dismissed, and
        // any other is rebuilt on a new instance with its saved icon, progress and cancel flags
        // before its state is applied.
        if (dlg != null && dlg.isVisible())
        {
            //Caso o diálogo tenha sido fechado.
            if (dlg.getStatusDialog() == ClsDialog.TypeStatusDialog.CLOSING)
                loadingDialog.dismiss();
            else
            {
                //Iniciar uma instância para restaurar.
                loadingDialog = new ActDialog(this, this);
                //Chamar o diálogo.
                loadingDialog.show(dlg.getIco(), dlg.isVisibleProgress(), dlg.isAtiveCancel());
                //Restaurar o estado do diálogo.
                loadingDialog.setDlg(dlg);
            }
        }
    }

    /** Carregar dados para as viisualizações. */
    private void loadData()
    {
        Intent intent = getIntent();//Recuperar a intenção.
        // The intent must carry extras with a "ride" entry. Otherwise this throws, and the
        // exception is only logged by restoreActivity.
        ride = (ClsRide) intent.getExtras().getSerializable("ride");//Recuperar o despacho do chamado.

        // The PayPal service is started only on a fresh creation, not when state is restored.
        startPayPal();//Iniciar o PayPal.
    }

    /** Iniciar o PayPal. */
    private void startPayPal()
    {
        Intent intent = new Intent(this, PayPalService.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        startService(intent);
    }

    /** Carregar dados na interface. */
    private void loadDataView()
    {
        if (ride != null)
        {
            if (ride.getPhoto() != null)
                //Carregar foto.
                ivPhoto.setImageBitmap(ClsUtil.convertBytesToBitmap(ride.getPhoto()));
            txtNome.setText(ride.getDriversName());//Carregar nome do motorista.
            txtPlaca.setText(ride.getPlaca());//Carregar  número da placa.
            txtCoop.setText(ride.getCoopName());//Carregar o nome da cooperatica.
            txtViatura.setText(ride.getVtr());//Carregar o númerod a viatura.
            txtTelefone.setText(ClsUtil.formatPhone(ride.getM_phone_1()));//Carregar o telefone do motorista.
            // The price is shown exactly as stored, comma included, after an "R$ " prefix.
            txtValor.setText("R$ " + ride.getPrice());//Carregar o valor do percurso.
        }
    }
    //endregion

    //region Methods
    /** Enviar informação do pagamento da corrida para a central de despacho.
     * @param corridaID String: Identificador da corrida.
     * @param type String: Identificação do tipo.
     * @param valor String: Valor do pagamento.
     * @param authentication String: Identificador da autenticação.
     */
    private void setPayment(String corridaID, String type, String valor, String authentication)
    {
        // Any exception from sending the payment is dropped here without a message, so the screen
        // simply stays open.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    //Enviar informação do pagamento.
                    ctrDisp.setPayment(0, corridaID, type, valor, authentication, true);
                }
                catch (Exception ex) { }
            }
        });
    }

    /** Iniciar o PayPal para a confirmação do pagamento.
     * @param valor String: Valor a ser confirmado.
     */
    private void callActPayPal(String valor)
    {
        // The amount is charged in BRL with a sale intent. The description shown to the payer
        // comes from a string resource.
        PayPalPayment thingToBuy = new PayPalPayment(
                new BigDecimal(valor),
                "BRL",
                getString(R.string.lbl_msg_ride_play_taxi),
                PayPalPayment.PAYMENT_INTENT_SALE);
        // The same configuration given to the service is passed again to the payment screen.
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        // Request code 10 identifies the PayPal result in onActivityResult, and the two values
        // must stay equal.
        startActivityForResult(intent, 10);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results carrying any other request code, or any result code not handled below, are
        // ignored.
        if (requestCode == 10)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null)
                    //Informar a central de despacho sobre o pagamento.
                    setPayment(ride.getCorridaId(), "PP", ride.getPrice(), confirm.getProofOfPayment().getPaymentId());
            }
            else if (resultCode == Activity.RESULT_CANCELED)
                //Mostrar mensagem de cancelamento.
                showDialogCancelPayPal();
            else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID)
                //Mostrar mensagem de falha.
                showDialogFailurePayPal();
        }

    }

    /** Mostrar a mensagem de cancelamento do pagamento PayPal. */
    private void showDialogCancelPayPal()
    {
        //Mostrar mensagem na tela.
        loadingDialog.show(R.drawable.ic_info, false, false);
        //Mostar o texto.
        loadingDialog.dismissTime(getString(R.string.lbl_msg_cancel_paypal), -1, 3000, null);//Mostrar mensagem.
    }

    /** Mostrar a mensagem de falha do pagamento PayPal. */
    private void showDialogFailurePayPal()
    {
        //Mostrar mensagem na tela.
        loadingDialog.show(R.drawable.ic_info, false, false);
        //Mostar o texto.
        loadingDialog.dismissTime(getString(R.string.lbl_msg_failure_paypal), -1, 5000, null);//Mostrar mensagem.
    }

    /** Mostrar diálogo de revisão do valor da corrida. */
    private void showDialogAwaitingReview()
    {
        //Mostrar mensagem na tela.
        loadingDialog.show(R.drawable.ic_notice, false, false);
        //Mostar o texto.
        loadingDialog.setText(getString(R.string.lbl_msg_awaiting_review_price));
        //Mostrar a opção sim.
        loadingDialog.setPositiveButton1(1, getString(R.string.lbl_yes), null);
        //Mostar a opção não.
        loadingDialog.setPositiveButton2(1, getString(R.string.lbl_no), null);
    }

    /** Fechar a tela de pagamento.
     * @param BtOK 0 quando o pagamento foi concluído.
     */
    private void closeActivity(int BtOK)
    {
        // Only 0 means the payment is complete. The back button passes -1, and every value other
        // than 0 reports RESULT_CANCELED.
        if (BtOK == 0)
            //Define o resultado da tela.
            setResult(Activity.RESULT_OK);
        else
            //Define o resultado da tela.
            setResult(Activity.RESULT_CANCELED);

        // The exit animation is set right after finish so that it applies to this closing
        // transition.
        finish();//Fechar o activity.
        //Define a animação da saída.
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }
    //endregion

    @Override
    protected void onDestroy()
    {
        //Stop service when done
        stopService(new Intent(this, PayPalService.class));
        // The dialog is force-closed only while it is showing, so a destroyed activity does not
        // keep a window attached.
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismissForce();
    }
}
