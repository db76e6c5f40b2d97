package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrUser;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsCustomScrollView;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.model.IneAuthentication;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneUser;
import br.com.telletec.taxion.util.ClsCryptoAux;
import br.com.telletec.taxion.util.ClsUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Profile screen. It shows the signed-in user's data, edits name and cellphone, and logs out. mode
 * 0 is view mode and mode 1 is edit mode; the Edit and Disconnect buttons change role with it.
 */
public class ActPerfil extends Activity {

    // Elementos da interface de usuário
    private RelativeLayout lytTopBar;
    private ImageButton btnBack;
    private TextView lblName;
    private Button btnEdit;
    private Button btnDisconnect;
    private EditText txtName;
    private EditText txtEmail;
    private EditText txtCellphone;

    // Componentes personalizados
    private ActDialog loadingDialog;

    // Objetos e classes auxiliares
    private CtrUser ctrUser;
    private ClsCryptoAux cryptoAux;

    // Controle de estado da atividade
    private int mode = 0;

    // Eventos agendados
    private Timer timerAniMenu;

    // Elementos de interface com o usuário
    private ClsCustomScrollView svSolicitation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Aplica animação de transição ao iniciar a atividade
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        // Define o idioma da aplicação
        ClsUtil.setLanguage();
        // Define o layout da atividade a ser exibida
        setContentView(R.layout.lyt_act_perfil_new);
        // Inicializa os componentes da interface e da lógica
        initializeObjects();
        loadListeners();
        // restoreActivity creates loadingDialog and ctrUser, so it must run before dialogListeners
        // and userListeners, which attach listeners to them. It also fills views, so it must come
        // after initializeObjects.
        restoreActivity(savedInstanceState);
        dialogListeners();
        userListeners();
    }

    private void initializeObjects()
    {
        try {
            // Inicialização dos componentes da interface
            lytTopBar = findViewById(R.id.lytTopBar);
            svSolicitation = findViewById(R.id.svSolicitation);
            btnBack = findViewById(R.id.imgBack);
            lblName = findViewById(R.id.lblNameUser);
            txtName = findViewById(R.id.txtName);
            txtEmail = findViewById(R.id.txtEmail);
            txtCellphone = findViewById(R.id.txtCellphone);
            btnEdit = findViewById(R.id.btnEdit);
            btnDisconnect = findViewById(R.id.btnDisconnect);
        }catch (Exception e){}
    }

    private void loadListeners(){
        try {
            // Configuração do listener de eventos do ScrollView personalizado
            svSolicitation.setEventChangedListener(new ClsCustomScrollView.EventScrollChangeListener() {
                @Override
                public void onSize() {
                    AniMenu(600); // Chama um método para animação de menu após um intervalo
                }
            });

            // Configuração do listener para o botão de voltar
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeActivity(1); // Fecha a atividade atual
                }
            });
            // Configuração do listener para o botão de edição
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entering edit mode enables the fields and puts the cursor at the end of the
                    // name. The mode switches only after the view is updated.
                    if (mode == 0) { // Modo de edição inativo
                        lockButtonEdit(false);
                        modeViewEdit(true); // Ativa o modo de edição na interface
                        txtName.requestFocus();
                        txtName.setSelection(txtName.getText().toString().length());
                        mode = 1; // Altera o modo para edição ativa
                    } else { // Modo de edição ativo
                        if (validateOperation()) {
                            // Cria um objeto de usuário com as informações editadas
                            ClsUser user = new ClsUser();
                            user.setName(txtName.getText().toString().trim());
                            // Stores digits only. For example, "(11) 9999-9999" becomes
                            // "1199999999". The object sent holds only name and cellphone.
                            user.setCellphone(txtCellphone.getText().toString().replace("(", "").replace(")", "").replace(" ", "").replace("-", ""));
                            updateUserControl(user); // Chama um método para atualizar o usuário
                        }
                    }
                }
            });

            // Configuração do listener para o campo de texto de nome
            txtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        customLayoutSelected(R.id.lytNome, R.id.txtName, R.drawable.mol_top_cornes_select, R.color.black);
                    } else {
                        // When focus is lost, the style depends on the mode: "enabled" drawables
                        // in view mode, plain ones while editing.
                        if (mode == 0) {
                            customLayoutSelected(R.id.lytNome, R.id.txtName, R.drawable.mol_top_cornes_enabled, R.color.gray_dark);
                        } else {
                            customLayoutSelected(R.id.lytNome, R.id.txtName, R.drawable.mol_top_cornes, R.color.gray_dark);
                        }
                    }
                }
            });
            // Configuração do listener para o campo de texto de telefone
            txtCellphone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        customLayoutSelected(R.id.lytCellphone, R.id.txtCellphone, R.drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        if (mode == 0) {
                            customLayoutSelected(R.id.lytCellphone, R.id.txtCellphone, R.drawable.mol_middle_cornes_enabled, R.color.gray_dark);
                        } else {
                            customLayoutSelected(R.id.lytCellphone, R.id.txtCellphone, R.drawable.mol_middle_cornes, R.color.gray_dark);
                        }
                    }
                }
            });

            // Configuração do listener para o botão de desconexão
            btnDisconnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In edit mode this button acts as Cancel. It discards typed values by
                    // reloading them from the stored user.
                    if (mode == 0) { // Modo não editável
                        logoutControl(IneAuthentication.typeAction.LOGOUT); // Chama um método para realizar logout
                    } else { // Modo editável
                        // Restaura os dados do usuário exibidos anteriormente
                        txtName.setText(App.getAppStatus().getUser().getName());
                        txtCellphone.setText(App.getAppStatus().getUser().getCellphone());
                        lockButtonEdit(true); // Desativa edição nos campos de texto
                        modeViewEdit(false); // Desativa modo de edição na interface
                        mode = 0; // Altera o modo para não editável
                    }
                }
            });
            // Aplica formatação ao campo de texto de telefone
            ClsUtil.setPhoneTextWatcher(txtCellphone);
        }catch (Exception e){}
    }

    private void dialogListeners() {
        loadingDialog.addListener(new IneDialog() {

            @Override
            public void onButton1(int code, Object value) {
                // Fecha o diálogo quando o botão 1 é pressionado
                loadingDialog.dismiss();

                // Se o código for '1', realiza o logout
                if (code == 1) {
                    ctrUser.logoutDevice();
                    loadingDialog.setLytButtonVisible(false);
                    // Code 0 means the later dismiss closes the screen with RESULT_OK.
                    loadingDialog.dismissTime(getString(R.string.lbl_logout_done), 0, 2000, null);
                }
            }

            @Override
            public void onButton2(int code, Object value) {
                // Fecha o diálogo quando o botão 2 é pressionado
                loadingDialog.dismiss();
            }

            // Code 10 comes from the SMS confirmation and carries the user to validate. Every
            // other code closes the screen: 0 with RESULT_OK, anything else with RESULT_CANCELED.
            @Override
            public void onDismiss(int value, Object result) {
                switch (value) {
                    case 10:
                        // Chama a validação com um objeto de usuário como resultado
                        callValidation((ClsUser) result);
                        break;
                    default:
                        closeActivity(value);
                        break;
                }
            }

            @Override
            public void onActionCode(int code) {
                // Ação associada a um código não implementada neste caso
            }

            @Override
            public void onCancel(int screenID) {
                // Ação associada ao cancelamento do diálogo não implementada neste caso
            }

            @Override
            public void onScan(int value, Object result) {
                // Ação associada a uma leitura não implementada neste caso
            }

            @Override
            public void onDismiss(Object result, Object typeResp, Object typeAction, String message) {
                // Ação associada ao fechamento do diálogo não implementada neste caso
            }
        });
    }

    private void userListeners(){
        ctrUser.addListener(new IneUser() {
            @Override
            public void onLoginWithName(IneUser.TypeRespLogin typeResp, IneUser.TypeAction typeAction, String pendency, String message) {
                // Listener não utilizado neste contexto
            }

            @Override
            public void onAuthentication(boolean value) {
                // Listener não utilizado neste contexto
            }

            @Override
            public void onLogoutSessionPost(IneUser.TypeRespLogout typeResp) {
                switch (typeResp) {
                    case SUCESS:
                        closeActivity(0);
                        break;
                    case FORCE_LOGOUT:
                        loadingDialog.show(R.drawable.ic_notice, false, false);
                        loadingDialog.setCancelable(false);
                        loadingDialog.setText(getString(R.string.lbl_force_logout));
                        loadingDialog.setProgressVisible(false);
                        loadingDialog.setPositiveButton1(1, getString(R.string.lbl_yes));
                        loadingDialog.setPositiveButton2(1, getString(R.string.lbl_cancel));
                        break;
                }
            }

            @Override
            public void onOther(IneUser.TypeRespOther typeResp, Object value) {
                switch (typeResp) {
                    case UPDATE_ACCOUNT:
                        // Non-String values are ignored. An empty code means the update needs no
                        // confirmation and the screen closes with RESULT_OK. Any other code starts
                        // SMS confirmation.
                        if (value instanceof String) {
                            String messageCode = (String) value;
                            if (messageCode.equals("")) {
                                closeActivity(0);
                            } else {
                                showDialogConfirmSMS(App.getAppStatus().getUser());
                            }
                        }
                        break;
                }
            }
        });
    }

    private void loadDataActivity(){
        // Fields are filled only for an authorized login; otherwise the views keep their layout
        // defaults.
        if(App.getAppStatus().getStatusAuthorizationLogin() == ClsAppStatus.typeStatusAuthorization.AUTHORIZED) {
            //Preenche os dados do usuario
            lblName.setText(App.getAppStatus().getUser().getName().toString());
            txtName.setText(App.getAppStatus().getUser().getName().toString());
            txtEmail.setText(App.getAppStatus().getUser().getEmail().toString());
            txtCellphone.setText(App.getAppStatus().getUser().getCellphone().toString());
            txtEmail.setEnabled(false);

            // Reapplies the current mode, so edit mode survives a restore or rotation.
            if(mode == 0) {
                //Bloqueia os campos de edicao
                lockButtonEdit(true);

                //Seta view da acitivity para o modo de espera
                modeViewEdit(false);
            }else{
                //Desbloqueia os campos de edicao
                lockButtonEdit(false);

                //Seta view da acitivity para o modo de edicao
                modeViewEdit(true);
            }
        }
    }

    /*
    * Método para restaurar o estado da atividade após pausa
    * Parâmetros:
            savedInstanceState - Bundle contendo o estado da atividade salvo
            TODO: Checar qual a tratativa correta com relação aos errors abaixo (quase um destroyer)
    * */
    private void restoreActivity(Bundle savedInstanceState)
    {
        // Created before any restore so restoreDialog always has an instance to dismiss.
        // restoreDialog may replace it, which is why the dialog listener is attached only
        // afterwards.
        loadingDialog = new ActDialog(this, this);
        try {
            if(savedInstanceState == null){
                cryptoAux = new ClsCryptoAux(App.getAppStatus().getConf().getImei(), App.getAppStatus().getConf().getInitialization());
                ctrUser = new CtrUser(this, this, cryptoAux);
            }else{
                // Inicializa o estado da aplicação
                ClsAppStatus appStatus = (ClsAppStatus) savedInstanceState.getSerializable("appStatus");
                if(App.getAppStatus() == null) {
                    App.setAppStatus(appStatus);
                }else {
                    // The saved status replaces the live one only when it is newer by
                    // getTimeRestore, so a fresher in-memory state is not overwritten by an older
                    // bundle.
                    if(appStatus.getTimeRestore() > App.getAppStatus().getTimeRestore()){
                        App.setAppStatus(appStatus);
                    }
                }
                restoreDialog((ClsDialog) savedInstanceState.getSerializable("dialogMain"));
                // Built after App status is resolved because it reads its configuration from that
                // status.
                cryptoAux = new ClsCryptoAux(App.getAppStatus().getConf().getImei(), App.getAppStatus().getConf().getInitialization());

                // Restaura o controle de usuario
                ctrUser = (CtrUser) savedInstanceState.getSerializable("ctrUser");
                // Stored with putSerializable as a boxed Integer; getInt still reads it under the
                // same key.
                mode = savedInstanceState.getInt("mode");
                ctrUser.restoreClass(this, this, cryptoAux, (ClsDialog) savedInstanceState.getSerializable("dialog"));
            }

            //Preenche os dados
            loadDataActivity();

            //Agenda a verificacao de visibilidade da barra superior
            AniMenu(2000);
        }catch (Exception e){
            Log.e("ActMain", "restoreActivity: " + e.getMessage());
        }
    }

    private void restoreDialog(ClsDialog stateDialog) {
        if (stateDialog != null && stateDialog.isVisible()) {
            // A dialog that was closing is not shown again. Otherwise a fresh dialog is rebuilt
            // from the saved icon, progress and cancel flags, then given the saved state.
            if(stateDialog.getStatusDialog() == ClsDialog.TypeStatusDialog.CLOSING)
            {
                loadingDialog.dismiss();
            }else {
                loadingDialog = new ActDialog(this, this);
                loadingDialog.show(stateDialog.getIco(), stateDialog.isVisibleProgress(), stateDialog.isAtiveCancel());
                loadingDialog.setDlg(stateDialog);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //Salva o estado atual da app
        super.onSaveInstanceState(outState);
        // Keys must match those read in restoreActivity: appStatus, dialogMain, dialog, ctrUser
        // and mode.
        outState.putSerializable("appStatus", App.getAppStatus());
        outState.putSerializable("dialogMain", loadingDialog.getDlg());
        outState.putSerializable("dialog", ctrUser.getStateBoxDialog());
        outState.putSerializable("ctrUser", ctrUser);
        outState.putSerializable("mode", mode);
    }

    /*
    * Bloqueia os campos de nome e telefone
    * Parâmetros:
            locked - Status do bloqueio
    * */
    private void lockButtonEdit(boolean locked)
    {
        txtName.setEnabled(!locked);
        txtCellphone.setEnabled(!locked);
    }

    /*
    * Controle de tela de edicao
    * Parâmetros:
            mode - True para tela de edição
    * */
    private void modeViewEdit(boolean mode)
    {
        if(mode){
            btnEdit.setText(getString(R.string.lbl_save));
            btnDisconnect.setText(getString(R.string.lbl_cancel2));
            customLayoutSelected(R.id.lytNome, R.id.txtName, R.drawable.mol_top_cornes_select, R.color.black);
        }else {
            btnEdit.setText(getString(R.string.lbl_edit2));
            btnDisconnect.setText(getString(R.string.lbl_disconnect));
            customLayoutSelected(R.id.lytNome, R.id.txtName, R.drawable.mol_top_cornes_enabled, R.color.gray_dark);
            customLayoutSelected(R.id.lytCellphone, R.id.txtCellphone, R.drawable.mol_middle_cornes_enabled, R.color.gray_dark);
        }
    }

    /**
     * Aplica um estilo personalizado a um layout selecionado.
     * Parâmetros:
     * @param layout     Identificador do layout a ser personalizado.
     * @param editView   Identificador do elemento EditText associado ao layout.
     * @param colorBackground   Identificador do recurso de fundo.
     * @param colorFont         Identificador do recurso de cor da fonte.
     */
    @SuppressLint("NewApi")
    private void customLayoutSelected(int layout, int editView, int colorBackground, int colorFont)
    {
        // A background id of 0 clears the background instead of loading a resource.
        if(colorBackground == 0){
            findViewById(layout).setBackground(null);
        }else {
            findViewById(layout).setBackgroundResource(colorBackground);
        }
        ((EditText) findViewById(editView)).setTextColor(getResources().getColor(colorFont));
    }

    /*
    * Realiza o processo de deslogar usuário
    * Parâmetros:
            typeSolicitation - Tipo de action que chamou este metodo
    * */
    private void logoutControl(IneAuthentication.typeAction typeSolicitation)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ctrUser.logoutPost(0, IneUser.TypeAction.PERFIL, true, true);
            }
        });
    }

    /*
    * Realiza o processo de fazer update nos dados do usuario
    * Parâmetros:
            user - Dados do usuario que serão alterados
    * */
    private void updateUserControl(ClsUser user)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ctrUser.setUserUpdate(0, IneUser.TypeAction.UPDATE_USER, user, true);
            }
        });
    }

    private void closeActivity(int value) {
        // 0 reports RESULT_OK to the caller; any other value reports RESULT_CANCELED.
        if (value == 0) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
        // Called after finish so the exit uses the slide-down animation instead of the default
        // one.
        overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode){
            // Back always closes as cancelled, the same as the back button in the bar.
            case KeyEvent.KEYCODE_BACK:
                closeActivity(1);
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Each call cancels the pending timer, so only the latest request decides the top bar. onSize
     * reschedules it at 600 ms and the restore path at 2000 ms.
     */
    private void AniMenu(long time)
    {
        //Deleta o timer caso exista e cria um novo a cada chamada desse método
        if(timerAniMenu != null)
        {
            timerAniMenu.cancel();
        }
        timerAniMenu = new Timer();
        timerAniMenu.schedule(new TimerTask() {
            @Override
            public void run() {
                //Seta o tempo da ultima modificacao
                svSolicitation.setTimeLastModification(System.currentTimeMillis());

                //Exibe a barra superior somente se a area de rolagem tiver altura suficiente
                if(svSolicitation.getHeight() > 200)
                {
                    // This runs on the Timer thread, so the visibility change is posted to the
                    // view.
                    setVisibleMenu(View.VISIBLE);
                }else {
                    setVisibleMenu(View.GONE);
                }
            }
        }, time);
    }

    private void setVisibleMenu(int visible)
    {
        lytTopBar.post(new Runnable() {
            @Override
            public void run() {
                lytTopBar.setVisibility(visible);
            }
        });
    }

    private void showDialogConfirmSMS(ClsUser user) {
        loadingDialog.show(R.drawable.ic_info, false, false);
        // Code 10 routes the dismiss to callValidation with this user as the result.
        loadingDialog.dismissTime(getString(R.string.lbl_sms_confirm_cellphone), 10, 3000, user);
    }

    private void callValidation(ClsUser user)
    {
        Intent i = new Intent(this, ActValidation.class);
        i.putExtra("email", user.getEmail());
        i.putExtra("password", user.getPassword());
        i.putExtra("screen", 1);
        startActivityForResult(i, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Any result from the validation screen closes the profile with RESULT_OK, whatever
            // resultCode it returned.
            case 100:
                closeActivity(0);
                break;
        }
    }

    private boolean validateOperation()
    {
        boolean vldt = false;

        // All three name failures show the same message. Trimmed length must exceed 3, so "Ana" is
        // rejected and "Anna" passes. The name must also pass ClsUtil.checkTextRepeated.
        if(txtName.getText().toString().equals(""))
        {
            loadingDialog.show(R.drawable.ic_alert, false, false);
            loadingDialog.dismissTime(getString(R.string.msg_perfil_1), -1, 3000, null);
            txtName.requestFocus();
        }else if(txtName.getText().toString().trim().length() <= 3)
            {
                loadingDialog.show(R.drawable.ic_alert, false, false);
                loadingDialog.dismissTime(getString(R.string.msg_perfil_1), -1, 3000, null);
                txtName.requestFocus();
            }else if(!ClsUtil.checkTextRepeated(txtName.getText().toString().trim()))
            {
                loadingDialog.show(R.drawable.ic_alert, false, false);
                loadingDialog.dismissTime(getString(R.string.msg_perfil_1), -1, 3000, null);
                txtName.requestFocus();
            }else if(txtCellphone.getText().toString().trim().replace("(", "").replace(")", "").replace("-", "").replace(" ", "").length() < 8)
            {
                loadingDialog.show(R.drawable.ic_alert, false, false);
                loadingDialog.dismissTime(getString(R.string.msg_solicitation_3), -1, 3000, null);
                txtCellphone.requestFocus();
        }else {
                vldt = true;
        }

        return vldt;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending top-bar task from touching views after the activity is gone.
        if (timerAniMenu != null) timerAniMenu.cancel();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // A dialog still showing is closed here so its window does not outlive the activity.
            loadingDialog.dismissForce();
        }
    }

    /**
     * Método chamado quando a configuração da atividade é alterada, como rotação da tela.
     *
     * Parâmetros:
     * - newConfig: A nova configuração.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Atualiza a configuração da atividade com a nova configuração fornecida.
        getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());

        // Define o conteúdo da atividade com base no layout desejado.
        setContentView(R.layout.lyt_act_perfil_new);
        initializeObjects();
        loadListeners();
        // Refills from the stored user. Text typed but not yet saved is replaced, while the
        // current mode is kept.
        loadDataActivity();
    }

}
