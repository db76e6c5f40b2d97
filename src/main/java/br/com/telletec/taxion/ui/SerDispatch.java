/*
 * Runs a bound and started service that follows one taxi ride in the background and passes its
 * updates to one registered listener. Each start command reads the token, ride id and last chat
 * message id from the "SerDisp" preferences. It then cancels any earlier worker and starts a new
 * WorkerDispatch whose callbacks are routed back through the service to its listener. The worker
 * makes one CtrDispatch request when it runs: ride info if a ride id is stored, otherwise the last
 * OS. From then on each IneDispatch callback sends the next request, so polling continues until a
 * final status, cancellation or stopSelf ends it. Status changes and new chat messages are also
 * sent as broadcasts.
 */
package br.com.telletec.taxion.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.IneDispatch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SerDispatch extends Service {
    /**
     * This is evaluated once, when the class is initialized, so AppSingleton's context must
     * already exist when SerDispatch is first loaded.
     */
    public final static String BROADCAST_ACTION_SEND = "br.com.telletec.taxion."+ AppSingleton.getContext().getString(R.string.code_business)+".send";
    private final String TAG = SerDispatch.class.getSimpleName();
    /**
     * A copy-on-write list lets the worker thread loop over listeners while addListener swaps them
     * on another thread; each loop sees a fixed snapshot.
     */
    private List<IneDispatchServer> dispListeners = new CopyOnWriteArrayList<>();
    private final IBinder mBinder = new ServiceBinder();
    /**
     * Set in onCreate and cleared in onDestroy, so bound clients can ask isRunning whether the
     * service instance is live.
     */
    private boolean running = false;
    /**
     * After each onStartCommand this holds exactly one worker, because clearThread empties it
     * before the new worker is added.
     */
    private List<WorkerDispatch> work = new ArrayList<>();
    private String token;
    private String corridaId;
    private long messageId;

    public enum TypeSend {
        MESSAGE
    }

    public SerDispatch(){
        super();
    }

    public boolean isRunning(){
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        Log.i(TAG, "onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // to the still-running service.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // A stored ride id makes the worker poll that ride directly; a null ride id makes it ask
        // for the last OS first. A missing messageId reads as 0.
        final SharedPreferences sharedPreferences = getSharedPreferences("SerDisp", Context.MODE_PRIVATE);
        token = sharedPreferences.getString("token", null);
        corridaId = sharedPreferences.getString("corridaId", null);
        messageId = sharedPreferences.getInt("messageId", 0);
        // The previous worker is cancelled first so that repeated start commands never leave two
        // pollers running. The old worker's next callback finds ative false.
        clearThread();
        WorkerDispatch workDisp = new WorkerDispatch(getApplicationContext(), token, corridaId, messageId);
        work.add(workDisp);
        workDisp.start();
        // This must come after work.add, because workListeners attaches to the last element of the
        // list.
        workListeners();
        // For a plain Service this default result asks the system to restart the service after it
        // is killed. The intent is never read, so a null restart intent is harmless.
        return super.onStartCommand(intent, flags, startId);
    }

    private void workListeners(){
        // The anonymous listener only forwards each worker event to the service's own listener
        // list.
        work.get(work.size()-1).addListener(new IneDispatchServer() {
            @Override
            public void onDispatch(ClsRide _ride) {
                SerDispatch.this.onDispatch(_ride);
            }

            @Override
            public void onGetLastOSMessage(String _msg, boolean _reason_expired) {
                SerDispatch.this.onGetLastOSMessage(_msg, _reason_expired);
            }

            @Override
            public void onDownloadPhotoDispatch() {
                SerDispatch.this.onDownloadPhotoDispatch();
            }
        });
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Cancelling alone does not stop the thread. Its next callback sees ative false and, with
        // the list now empty, calls stopSelf.
        clearThread();
        running = false;
        super.onDestroy();
    }

    /**
     * cancel does not interrupt the thread. A worker that is sleeping between polls wakes up and
     * sends one more request before its callback finds it cancelled.
     */
    private void clearThread(){
        for (WorkerDispatch obj : work) {
            obj.cancel();
        }
        work.clear();
    }

    private void onDispatch(ClsRide _ride){
        for (IneDispatchServer obj : dispListeners) {
            obj.onDispatch(_ride);
        }
    }

    private void onGetLastOSMessage(String _msg, boolean _reason_expired) {
        for (IneDispatchServer obj : dispListeners) {
            obj.onGetLastOSMessage(_msg, _reason_expired);
        }
    }

    private void onDownloadPhotoDispatch(){
        for (IneDispatchServer obj : dispListeners) {
            obj.onDownloadPhotoDispatch();
        }
    }

    /**
     * Only one listener is kept at a time; registering a new one drops the previous one.
     */
    public void addListener(IneDispatchServer listener){
        dispListeners.clear();
        dispListeners.add(listener);
    }

    /**
     * Thread whose run method sends only the first request. All later requests are sent from
     * inside the IneDispatch callbacks, which also set its state.
     */
    class WorkerDispatch extends Thread{
        private List<IneDispatchServer> dispListeners = new ArrayList<>();
        private CtrDispatch ctrDisp;
        private String corridaId;
        private long messageId;
        /**
         * The ride status from the previous poll. It is used to spot a change into "T", and it
         * stays null until the first successful poll.
         */
        private String status;
        /**
         * Makes sure the driver photo download is requested at most once for each worker.
         */
        private boolean photo;
        /**
         * Cleared by cancel and checked at the start of every ride and last-OS callback.
         */
        private boolean ative = true;

        public WorkerDispatch(Context ctx, String token, String corridaID, long messageId){
            // The thread name carries the ride id, so it reads "WorkerDispatch-null" when no ride
            // is stored yet.
            super("WorkerDispatch-"+corridaID);
            this.corridaId = corridaID;
            this.messageId = messageId;
            this.photo = false;
            ctrDisp = new CtrDispatch(ctx);
            ctrDisp.setToken(token);
            // The CtrDispatch listener is registered in the constructor, so it is already in place
            // when start makes the first request.
            dispListeners();
        }

        @Override
        public void run() {
            if (corridaId != null)
                ctrDisp.getInfoDispatch(-1, corridaId, messageId, false);
            else
                ctrDisp.getLastOS(-1, false);
        }

        public void cancel(){
            ctrDisp.setCancelCommand(true);
            ative = false;
        }

        private void dispListeners(){
            ctrDisp.addListener(new IneDispatch() {
                @Override
                public void onSetCancelDispatch(TypeRespInfoDispatch _statusRequest) {

                }

                @Override
                public void onGetTaxiPost(String _corridaId) {

                }

                @Override
                public void onGetInfoDispatch(TypeRespInfoDispatch _statusRequest, String _corridaId) {
                    Log.i(TAG, "onGetInfoDispatch: "+_corridaId+"|"+_statusRequest);
                    // A cancelled worker stops the service only if no worker is left. When
                    // onStartCommand has already added a replacement, the old worker simply stops
                    // polling.
                    if (!ative) {
                        if (work.isEmpty())
                            SerDispatch.this.stopSelf();
                    } else
                        switch (_statusRequest){
                            case SUCCESS:
                                ClsRide _ride = ctrDisp.getRide(_corridaId);
                                Log.i(TAG, "onGetInfoDispatch: "+(_ride != null ? _ride.getFlgStatus() : null)+"|"+status);
                                // The ride is passed on even when it is null.
                                WorkerDispatch.this.onDispatch(_ride);
                                // The alert fires only when the status changes from a known
                                // non-"T" value to "T". For example, "A" then "T" broadcasts, "T"
                                // then "T" does not, and the first poll (status null) never does.
                                if (_ride != null && _ride.getFlgStatus().equals("T") && status != null && !status.equals("T")){
                                    SerDispatch.this.sendBroadcast(new Intent("ALERT_DISPATCH"));
                                }
                                // A null ride is stored as "", so a later "T" still counts as a
                                // change.
                                status = _ride != null ? _ride.getFlgStatus() : "";
                                // The photo is fetched once, and only when the ride has no photo,
                                // a base URL is set and the driver profile is not the literal
                                // string "null".
                                if (_ride != null && _ride.getPhoto() == null && App.getAppStatus().getCli().getUrlBase() != null && !_ride.getDriverProfile().equals("null") && photo == false){
                                    photo = true;
                                    ctrDisp.downloadPhotoDispatch(_ride.getCorridaId(), _ride.getDriverProfile());
                                }
                                // Statuses Q, C and Z end the service; every other status keeps
                                // the polling going.
                                if (_ride != null && (_ride.getFlgStatus().equals("Q") || _ride.getFlgStatus().equals("C") || _ride.getFlgStatus().equals("Z"))) {
                                    SerDispatch.this.stopSelf();
                                }else
                                    // Wait before polling the ride again
                                    try {
                                        // A non-null ride whose status is neither "A" nor "T"
                                        // waits 10 s. A ride in "A" or "T", or a null ride, waits
                                        // 5 s before the next poll.
                                        if (_ride != null && !_ride.getFlgStatus().equals("A") && !_ride.getFlgStatus().equals("T")) {
                                            Thread.sleep(10000);
                                        } else
                                            Thread.sleep(5000);
                                        // The next request carries the newest chat message id that
                                        // CtrDispatch holds for this ride.
                                        messageId = ctrDisp.getLastMessageIDChat(_corridaId);
                                        ctrDisp.getInfoDispatch(-1, _corridaId, messageId, false);
                                    }catch (Exception e){}
                                break;
                            case SESSION_EXPIRED:
                                SerDispatch.this.stopSelf();
                                break;
                            case OS_NOT_FOUND:
                                SerDispatch.this.stopSelf();
                                break;
                            // NEW_FIND polls again straight away, with no wait.
                            case NEW_FIND:
                                messageId = ctrDisp.getLastMessageIDChat(_corridaId);
                                ctrDisp.getInfoDispatch(-1, _corridaId, messageId, false);
                                break;
                            default:
                                SerDispatch.this.stopSelf();
                                break;
                        }
                }

                @Override
                public void onGetLastOS(TypeRespInfoDispatch _statusRequest, String _corridaId, String _message) {
                    Log.i(TAG, "onGetLastOS: "+_corridaId+"|"+_statusRequest);
                    if (!ative) {
                        if (work.isEmpty())
                            SerDispatch.this.stopSelf();
                    } else
                        switch (_statusRequest){
                            case SUCCESS:
                                // The ride id found here is stored so that onGetLstMessage can
                                // later look up its chat message id.
                                corridaId = _corridaId;
                                messageId = ctrDisp.getLastMessageIDChat(_corridaId);
                                ctrDisp.getInfoDispatch(-1, _corridaId, messageId, false);
                                break;
                            // Session expiry and a missing OS both report the message with the
                            // expired flag set to true; any other failure reports it with false.
                            // All of them stop the service.
                            case SESSION_EXPIRED:
                                if (_message != null)
                                    WorkerDispatch.this.onGetLastOSMessage(_message, true);
                                SerDispatch.this.stopSelf();
                                break;
                            case OS_NOT_FOUND:
                                if (_message != null)
                                    WorkerDispatch.this.onGetLastOSMessage(_message, true);
                                SerDispatch.this.stopSelf();
                                break;
                            default:
                                if (_message != null)
                                    WorkerDispatch.this.onGetLastOSMessage(_message, false);
                                SerDispatch.this.stopSelf();
                                break;
                        }
                }

                @Override
                public void onGetInfoLastDispatch(TypeRespInfoDispatch _statusRequest) {

                }

                @Override
                public void onSetDispatchStatusRenew(TypeRespInfoDispatch _statusRequest) {

                }

                @Override
                public void onSetDispatchTripulado(TypeRespInfoDispatch _statusRequest) {

                }

                @Override
                public void onGetLastCorrida(TypeRespInfoDispatch _statusRequest) {

                }

                @Override
                public void onGetListBusinessName(TypeRespInfoDispatch _statusRequest, Object _data) {
                }

                @Override
                public void onGetBusinessName(TypeRespInfoDispatch _statusRequest, String _psk_filial) {

                }

                @Override
                public void onSetRemoveDispatch(TypeRespInfoDispatch _statusRequest) {

                }

                @Override
                public void onGetVtrsPerimeter(TypeRespInfoDispatch _statusRequest, List<ClsMarkerTaxi> _makerTaxis) {

                }

                @Override
                public void onSetRating(TypeRespInfoDispatch _statusRequest, Object _obj) {

                }

                @Override
                public void onGetLstMessage(TypeRespInfoDispatch _statusRequest, boolean _new_messages) {
                    // The alert broadcast is sent only for new messages while the message screen
                    // is closed. The message id update and the MESSAGE broadcast happen every
                    // time.
                    if(!App.isOpenActMessage())
                        if (_new_messages)
                            SerDispatch.this.sendBroadcast(new Intent("ALERT_DISPATCH"));
                    messageId = ctrDisp.getLastMessageIDChat(corridaId);
                    onMessage();
                }

                @Override
                public void onDownloadPhotoDispatch(TypeRespInfoDispatch _statusRequest) {
                    // The service listeners are told only when the download succeeds.
                    if (_statusRequest == TypeRespInfoDispatch.SUCCESS)
                        SerDispatch.this.onDownloadPhotoDispatch();
                }

                @Override
                public void onSetPayment(TypeRespInfoDispatch _statusRequest, Object _value) {

                }
            });
        }

        private void onDispatch(ClsRide _ride){
            for (IneDispatchServer obj : dispListeners) {
                obj.onDispatch(_ride);
            }
        }

        private void onGetLastOSMessage(String _msg, boolean _reason_expired) {
            for (IneDispatchServer obj : dispListeners) {
                obj.onGetLastOSMessage(_msg, _reason_expired);
            }
        }

        private void onDownloadPhotoDispatch(){
            for (IneDispatchServer obj : dispListeners) {
                obj.onDownloadPhotoDispatch();
            }
        }

        /**
         * Replaces any earlier listener; SerDispatch calls it once for each worker.
         */
        public void addListener(IneDispatchServer listener){
            dispListeners.clear();
            dispListeners.add(listener);
        }

        private void onMessage(){
            // Receivers of BROADCAST_ACTION_SEND read the "type" extra as a serializable TypeSend
            // value.
            Intent i = new Intent(BROADCAST_ACTION_SEND);
            i.putExtra("type", TypeSend.MESSAGE);
            SerDispatch.this.sendBroadcast(i);
        }
    }

    public interface IneDispatchServer{
        void onDispatch(ClsRide _ride);
        void onGetLastOSMessage(String _msg, boolean _reason_expired);
        void onDownloadPhotoDispatch();
    }

    public class ServiceBinder extends Binder {
        /**
         * Package-private, so only clients in this package can get the service instance from the
         * binder returned by onBind.
         */
        SerDispatch getService() {
            return SerDispatch.this;
        }
    }
}
