/*
 * Sends the app's dispatch requests to the server and reports each outcome to the registered
 * IneDispHttp listeners. The server base comes from the api_url resource, and most calls are JSON
 * POSTs; the driver photo is a GET. Each public request method encodes its JSONObject as UTF-8
 * bytes and posts it through a shared client that getWcf picks by whether the calling thread has a
 * Looper. It then parses the reply in an anonymous JSON handler. Every handler path, whether
 * parsed data, an unparsable body or a failed exchange, ends in one call to the matching private
 * fan-out method, carrying a ClsMessageHttpClient built by msgHttpClient. Listeners see only
 * replies delivered after they were added with addListener.
 */
package br.com.telletec.taxion.http;

import android.content.Context;
import android.os.Looper;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsBusiness;
import br.com.telletec.taxion.model.ClsDestiny;
import br.com.telletec.taxion.model.ClsDispatch;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.ClsMessage;
import br.com.telletec.taxion.model.ClsMessageHttpClient;
import br.com.telletec.taxion.model.ClsMessageRide;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.ClsRoute;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.util.ClsUtil;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request methods send through the two static clients returned by getWcf, not through this
 * inherited instance. Each instance keeps its own Context and listener list. API_URL and both
 * clients are static, so every instance shares them.
 */
public class ClsDispatchAsyncHttpClient extends AsyncHttpClient {

    /**
     * Static and shared. Each constructor call overwrites it with the api_url resource, and
     * getAbsoluteUrl reads whichever value was written last. It is null until the first instance
     * has been constructed.
     */
    private static String API_URL = null;
    /**
     * Shared by all instances. getWcf uses it on threads without a Looper; there the response
     * handler runs on the calling thread, so the listener callbacks have fired by the time the
     * request method returns.
     */
    public static AsyncHttpClient syncHttpClient = new SyncHttpClient();        //this is synchronous
    /**
     * Shared by all instances. getWcf uses it on threads that have a Looper, so the handler's
     * callbacks are delivered back through that thread's Looper after the request method has
     * already returned.
     */
    public static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();      //this is asynchronous
    /**
     * Listeners of this instance, kept in the order they were added. Duplicates are kept, so a
     * listener added twice receives every callback twice. Nothing in this class removes entries,
     * and every fan-out method iterates this list directly.
     */
    private List<IneDispHttp> dispHttpListeners = new ArrayList<IneDispHttp>();
    /**
     * Passed as the request context for the entity posts and used once to read the api_url string.
     */
    private Context ctx;

    /**
     * Must run before any request method, since it sets the static base URL. The timeout given
     * here is 1000 * 22 = 22 000 milliseconds and is set on this inherited client instance.
     */
    public ClsDispatchAsyncHttpClient(Context context) {
        ctx = context;
        API_URL = ctx.getString(R.string.api_url);
        super.setTimeout(1000 * 22);
    }

    /**
     * Plain concatenation with no separator added. Any slash between the base and an endpoint name
     * such as getLastOS must therefore already be part of the api_url resource.
     */
    private String getAbsoluteUrl(String relativeUrl) {
        return API_URL + relativeUrl;
    }

    /**
     * Null params select the library overload without parameters, so the URL is requested bare.
     * Otherwise the library adds params to the GET request.
     */
    public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        if (params != null)
            getWcf().get(getAbsoluteUrl(url), params, responseHandler);
        else
            getWcf().get(getAbsoluteUrl(url), responseHandler);
    }

    /**
     * Sends the library's RequestParams body instead of a JSON entity, and sets no content type
     * here.
     */
    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getWcf().post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Posts the prepared entity with the content type application/json and passes ctx as the
     * request's context.
     */
    public void post(String url, StringEntity params, AsyncHttpResponseHandler responseHandler) {
        getWcf().post(ctx, getAbsoluteUrl(url), params, "application/json", responseHandler);
    }

    /**
     * Same as the StringEntity overload but for raw bytes. Every request method in this class
     * posts through this overload with UTF-8 encoded JSON.
     */
    public void post(String url, ByteArrayEntity params, AsyncHttpResponseHandler responseHandler) {
        getWcf().post(ctx, getAbsoluteUrl(url), params, "application/json", responseHandler);
    }

    // Threads without a Looper cannot receive async callbacks, so they use the synchronous client
    private static AsyncHttpClient getWcf() {
        // Looper.myLooper() is per thread, so one instance can use both clients. A call made from
        // a thread with a Looper goes asynchronous, and a call from a plain worker thread goes
        // synchronous.
        return Looper.myLooper() == null ? syncHttpClient : asyncHttpClient;
    }

    /**
     * Packs one result for the listeners. Code holds one of three things: the server's C or
     * errorNumber, 1 for a locally built success, or 80, 81, 97, 98 or 99 for local errors. Value
     * holds the payload, which is a string, a list, a File or null. TypeMessage tells whether the
     * body was parsed into data. TypeResponse tells whether the HTTP exchange itself succeeded.
     */
    private ClsMessageHttpClient msgHttpClient(int code, Object value, ClsMessageHttpClient.TypeMessage typeMsg, ClsMessageHttpClient.TypeResponse typeResp, String description) {
        ClsMessageHttpClient resp = new ClsMessageHttpClient();
        resp.setCode(code);
        resp.setValue(value);
        resp.setTypeMessage(typeMsg);
        resp.setTypeReponde(typeResp);
        resp.setDescription(description);

        return resp;
    }

    /**
     * Posts to getTaxiPost and reports through onGetTaxiPostHttp, with dis handed back unchanged.
     * A parsed reply gives C as the code and V as the value. The description is read from the key
     * chosen by getTypeResponseDescription, so with English configured the body must contain D1.
     */
    public void getTaxiPost(final int numberCalls, final ClsDispatch dis, JSONObject jsonParams) {
        // Starts null and stays null if encoding throws, for example when jsonParams is null. The
        // exception is swallowed, and the null entity is still passed to post. The same pattern
        // opens every JSON request method below.
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }

        // Each callback of this handler ends in exactly one onGetTaxiPostHttp call. numberCalls is
        // passed through untouched on every path, as in all request methods here.
        post("getTaxiPost", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                // A null body, a missing key or a C that is not an integer throws inside this try.
                // That is reported as code 80 with TypeMessage ERROR but TypeResponse SUCCESS,
                // because the HTTP exchange itself worked.
                try {
                    int code = res.getInt("C");
                    String description = res.getString(getTypeResponseDescription());
                    // TypeMessage is OK whenever the body parsed, even when C carries a
                    // server-side error, so listeners must check the code and not only the message
                    // type.
                    onGetTaxiPostHttp(numberCalls, dis, msgHttpClient(code, res.getString("V"), ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, description));
                } catch (Exception ex) {
                    // The exception's message becomes the description, and the server body is not
                    // forwarded.
                    onGetTaxiPostHttp(numberCalls, dis, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            // Reached when the request fails and the body is not handed over as JSON. It is
            // reported as code 97 with TypeResponse FALILURE and the throwable's message.
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                onGetTaxiPostHttp(numberCalls, dis, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }

            // Reached when the failure body parses as a JSON object. It is reported as code 99,
            // and the content of errorResponse itself is not forwarded.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, t, errorResponse);
                onGetTaxiPostHttp(numberCalls, dis, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }
        });
    }

    /**
     * Fetches the full state of one ride and splits the reply into three models for
     * onGetInfoDispatchHttp. A ClsRide gets the ride fields and carInfo, a ClsRoute gets dataGPS,
     * latVtr, lngVtr and flgStatus, and a ClsMessageRide gets corridaMensagemList. corridaId and
     * messageId go back unchanged, and messageId is not read while parsing.
     */
    public void getInfoDispatch(final int numberCalls, final String corridaId, final long messageId, JSONObject jsonParams) {
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }

        post("getInfoDispatch", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                try {
                    // An errorNumber of "1" marks a usable reply. Any other value takes the else
                    // branch, which reports errorNumber as the code and erro as the description. A
                    // null body fails this test, then throws on res.getInt in the else branch and
                    // ends as code 80.
                    if (res != null && res.getString("errorNumber").equals("1")) {
                        ClsRide ride = new ClsRide();
                        ClsRoute route = new ClsRoute();
                        ClsMessageRide messageRide = new ClsMessageRide();
                        // The ride id comes from the caller rather than from the body;
                        // getInfoLastDispatch instead reads corridaId from the reply.
                        ride.setCorridaId(corridaId);
                        // Each getString below throws if its key is absent. One missing field
                        // therefore discards the whole ride, and the listener gets code 80 with a
                        // null ride, route and message list.
                        ride.setOs(res.getString("numCham"));
                        ride.setBusinessName(res.getString("businessName"));
                        ride.setCoopName(res.getString("coopName"));
                        ride.setPassenger(res.getString("passenger"));
                        ride.setAddress(res.getString("address"));
                        ride.setAddressNumber(res.getString("addressNumber"));
                        ride.setAddressComplement(res.getString("addressComplement"));
                        ride.setNeighborhood(res.getString("neighborhood"));
                        ride.setCity(res.getString("city"));
                        ride.setState(res.getString("state"));
                        ride.setReference(res.getString("reference"));
                        ride.setPhone_1(res.getString("phone_1"));
                        ride.setPhone_2(res.getString("phone_2"));
                        ride.setCellphone(res.getString("cellphone"));
                        ride.setUserName(res.getString("userName"));
                        ride.setVoucher(res.getString("voucher"));
                        ride.setPayment(res.getString("payment"));
                        ride.setCc(res.getString("cc"));
                        ride.setRegistration(res.getString("registration"));
                        ride.setFlgStatus(res.getString("flgStatus"));
                        ride.setPrevisionDate(res.getString("previsionDate"));
                        ride.setSolicityDate(res.getString("solicityDate"));
                        ride.setPa(res.getString("pA"));
                        ride.setTime(res.getString("time"));
                        ride.setError(res.getString("erro"));
                        ride.setErrorNumber(res.getString("errorNumber"));
                        // The JSON key names differ from the setter names here, as with numCham,
                        // pA and formapgto; keep both sides in step when renaming.
                        ride.setVtr(res.getString("titulo"));
                        ride.setLat(res.getString("lat"));
                        ride.setLng(res.getString("lng"));
                        ride.setDriversName(res.getString("driversName"));
                        ride.setCoopPhone(res.getString("coopPhone"));
                        ride.setM_phone_1(res.getString("m_phone_1"));
                        ride.setProg(res.getString("prog"));
                        ride.setDriverProfile(res.getString("driverProfile"));
                        ride.setPrice(res.getString("price"));
                        // The raw destiny string is handed to the ClsDestiny constructor as it
                        // stands.
                        ride.setDestiny(new ClsDestiny(res.getString("destiny")));
                        ride.setFormaPgto(res.getString("formapgto"));

                        route.setCorridaId(corridaId);
                        // dataGPS has to match the pattern dd/MM/yyyy HH:mm:ss given to ClsUtil.
                        // The route reads the same flgStatus key as the ride, so both models carry
                        // the same status.
                        route.setDate(ClsUtil.convertStringToDateTime(res.getString("dataGPS"), "dd/MM/yyyy HH:mm:ss"));
                        route.setLat(ClsUtil.correctPosition(res.getString("latVtr")));
                        route.setLng(ClsUtil.correctPosition(res.getString("lngVtr")));
                        route.setStatus(res.getString("flgStatus"));

                        // getJSONArray throws when the key is missing, so the reply must contain
                        // the list, though it may be empty. An empty array leaves messageRide with
                        // no messages.
                        JSONArray messages = res.getJSONArray("corridaMensagemList");
                        if (messages != null) {
                            for (int i = 0; i < messages.length(); i++) {
                                JSONObject msgs = messages.getJSONObject(i);

                                // The keys _mi, _ci, _m, _dh and _mo are passed in that order to
                                // the ClsMessage constructor. _dh uses the same date pattern as
                                // dataGPS.
                                messageRide.getLst().add(new ClsMessage(msgs.getLong("_mi"), msgs.getLong("_ci"), msgs.getString("_m"), ClsUtil.convertStringToDateTime(msgs.getString("_dh"), "dd/MM/yyyy HH:mm:ss"), msgs.getInt("_mo")));
                                // This is overwritten on each pass, so it ends as the _mi of the
                                // last array element, not the largest one. For example, ids 10, 12
                                // and 11 leave 11.
                                messageRide.setLastMessageID(msgs.getLong("_mi"));
                            }
                        }

                        // carInfo must be a nested object containing marca, modelo and placa. It
                        // is read last, so a failure here still throws away all the ride fields
                        // already filled in.
                        JSONObject carInfo = res.getJSONObject("carInfo");
                        ride.setMark(carInfo.getString("marca"));
                        ride.setModel(carInfo.getString("modelo"));
                        ride.setPlaca(carInfo.getString("placa"));

                        // A success always reports code 1, corridaId as the value and the fixed
                        // description OK, whatever erro holds.
                        onGetInfoDispatchHttp(numberCalls, corridaId, messageId, ride, route, messageRide, msgHttpClient(1, corridaId, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, "OK"));
                    } else
                        onGetInfoDispatchHttp(numberCalls, corridaId, messageId, null, null, null, msgHttpClient(res.getInt("errorNumber"), null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, res.getString("erro")));

                } catch (Exception ex) {
                    // Any parse failure above ends here as code 80, and all three models are null.
                    onGetInfoDispatchHttp(numberCalls, corridaId, messageId, null, null, null, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                // Code 97, a body that was not parsed as JSON; all three models are null.
                onGetInfoDispatchHttp(numberCalls, corridaId, messageId, null, null, null, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, t, errorResponse);
                // Code 99, a JSON object failure body; all three models are null.
                onGetInfoDispatchHttp(numberCalls, corridaId, messageId, null, null, null, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }
        });
    }

    /**
     * Parses the same reply shape as getInfoDispatch, but for the latest ride, without a ride id
     * from the caller. On success the value is null instead of an id, and a top-level placa key is
     * required in addition to carInfo.placa.
     */
    public void getInfoLastDispatch(final int numberCalls, JSONObject jsonParams) {
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }

        post("getInfoLastDispatch", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                try {
                    if (res != null && res.getString("errorNumber").equals("1")) {
                        ClsRide ride = new ClsRide();
                        ClsRoute route = new ClsRoute();
                        ClsMessageRide message = new ClsMessageRide();
                        // The ride id is taken from the reply, since the caller supplies none.
                        ride.setCorridaId(res.getString("corridaId"));
                        ride.setOs(res.getString("numCham"));
                        ride.setBusinessName(res.getString("businessName"));
                        ride.setCoopName(res.getString("coopName"));
                        ride.setPassenger(res.getString("passenger"));
                        ride.setAddress(res.getString("address"));
                        ride.setAddressNumber(res.getString("addressNumber"));
                        ride.setAddressComplement(res.getString("addressComplement"));
                        ride.setNeighborhood(res.getString("neighborhood"));
                        ride.setCity(res.getString("city"));
                        ride.setState(res.getString("state"));
                        ride.setReference(res.getString("reference"));
                        ride.setPhone_1(res.getString("phone_1"));
                        ride.setPhone_2(res.getString("phone_2"));
                        ride.setCellphone(res.getString("cellphone"));
                        ride.setUserName(res.getString("userName"));
                        ride.setVoucher(res.getString("voucher"));
                        ride.setPayment(res.getString("payment"));
                        ride.setCc(res.getString("cc"));
                        ride.setRegistration(res.getString("registration"));
                        ride.setFlgStatus(res.getString("flgStatus"));
                        ride.setPrevisionDate(res.getString("previsionDate"));
                        ride.setSolicityDate(res.getString("solicityDate"));
                        ride.setPa(res.getString("pA"));
                        ride.setTime(res.getString("time"));
                        ride.setError(res.getString("erro"));
                        ride.setErrorNumber(res.getString("errorNumber"));
                        ride.setVtr(res.getString("titulo"));
                        ride.setLat(res.getString("lat"));
                        ride.setLng(res.getString("lng"));
                        ride.setDriversName(res.getString("driversName"));
                        // A top-level placa key is required here. Its value is then overwritten by
                        // carInfo.placa below, so the nested value is the one that remains.
                        ride.setPlaca(res.getString("placa"));
                        ride.setCoopPhone(res.getString("coopPhone"));
                        ride.setM_phone_1(res.getString("m_phone_1"));
                        ride.setProg(res.getString("prog"));
                        ride.setDriverProfile(res.getString("driverProfile"));
                        ride.setPrice(res.getString("price"));
                        ride.setDestiny(new ClsDestiny(res.getString("destiny")));
                        ride.setFormaPgto(res.getString("formapgto"));

                        // Reads the id back from the ride, so setCorridaId must run before this
                        // line.
                        route.setCorridaId(ride.getCorridaId());
                        route.setDate(ClsUtil.convertStringToDateTime(res.getString("dataGPS"), "dd/MM/yyyy HH:mm:ss"));
                        route.setLat(ClsUtil.correctPosition(res.getString("latVtr")));
                        route.setLng(ClsUtil.correctPosition(res.getString("lngVtr")));
                        route.setStatus(res.getString("flgStatus"));

                        // Must be present as an array, exactly as in getInfoDispatch, or the whole
                        // reply ends as code 80.
                        JSONArray messages = res.getJSONArray("corridaMensagemList");
                        if (messages != null) {
                            for (int i = 0; i < messages.length(); i++) {
                                JSONObject msgs = messages.getJSONObject(i);
                                message.getLst().add(new ClsMessage(msgs.getLong("_mi"), msgs.getLong("_ci"), msgs.getString("_m"), ClsUtil.convertStringToDateTime(msgs.getString("_dh"), "dd/MM/yyyy HH:mm:ss"), msgs.getInt("_mo")));
                                // As in getInfoDispatch, this ends as the _mi of the last element
                                // in the array.
                                message.setLastMessageID(msgs.getLong("_mi"));
                            }
                        }

                        JSONObject carInfo = res.getJSONObject("carInfo");
                        ride.setMark(carInfo.getString("marca"));
                        ride.setModel(carInfo.getString("modelo"));
                        ride.setPlaca(carInfo.getString("placa"));

                        // On success the code is 1, the value is null and the description is OK.
                        onGetInfoLastDispatchHttp(numberCalls, ride, route, message, msgHttpClient(1, null, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, "OK"));

                    } else
                        onGetInfoLastDispatchHttp(numberCalls, null, null, null, msgHttpClient(res.getInt("errorNumber"), null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, res.getString("erro")));

                } catch (Exception ex) {
                    // A parse failure gives code 80 with null ride, route and messages.
                    onGetInfoLastDispatchHttp(numberCalls, null, null, null, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                // Code 97 for a failure body that was not parsed as JSON.
                onGetInfoLastDispatchHttp(numberCalls, null, null, null, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, t, errorResponse);
                // Code 99 for a JSON object failure body.
                onGetInfoLastDispatchHttp(numberCalls, null, null, null, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));

            }
        });
    }

    /**
     * Posts a cancel request and reports C and D through onSetCancelDispatchHttp, with corridaId
     * handed back. Unlike getTaxiPost it always reads the description from D, whatever language is
     * configured.
     */
    public void setCancelDispatch(final int numberCalls, final String corridaId, JSONObject jsonParams) {
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        post("setCancelDispatch", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                try {
                    int number = res.getInt("C");
                    String description = res.getString("D");
                    // The value is null, so only the code and the description tell the listener
                    // whether the cancel was accepted.
                    onSetCancelDispatchHttp(numberCalls, corridaId, msgHttpClient(number, null, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, description));
                } catch (Exception ex) {
                    // Code 80 when C is missing or not an integer, when D is missing, or when the
                    // body is null.
                    onSetCancelDispatchHttp(numberCalls, corridaId, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                onSetCancelDispatchHttp(numberCalls, corridaId, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, t, errorResponse);
                onSetCancelDispatchHttp(numberCalls, corridaId, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }
        });
    }

    /**
     * Fetches one string V and passes it to onGetLastOSHttp in the argument the interface names
     * corridaId. On every error path that argument is null.
     */
    public void getLastOS(final int numberCalls, JSONObject jsonParams) {
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        post("getLastOS", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                try {
                    int number = res.getInt("C");
                    String description = res.getString("D");
                    // C, D and V are all read before the message is built, so a missing V still
                    // ends as code 80 even when C and D are present.
                    onGetLastOSHttp(numberCalls, res.getString("V"), msgHttpClient(number, null, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, description));
                } catch (Exception ex) {
                    onGetLastOSHttp(numberCalls, null, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                onGetLastOSHttp(numberCalls, null, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, t, errorResponse);
                onGetLastOSHttp(numberCalls, null, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }
        });
    }

    /**
     * Posts a status change for CorridaId and gets C, D and V back. V is put into the message
     * value rather than into a separate listener argument.
     */
    public void setDispatchTripulado(final int numberCalls, final String CorridaId, JSONObject jsonParams) {
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        post("setDispatchTripulado", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                try {
                    int number = res.getInt("C");
                    String description = res.getString("D");
                    // The message type is OK even if C reports a refusal; listeners must check the
                    // number.
                    onSetDispatchTripuladoHttp(numberCalls, CorridaId, msgHttpClient(number, res.getString("V"), ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, description));
                } catch (Exception ex) {
                    onSetDispatchTripuladoHttp(numberCalls, CorridaId, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                onSetDispatchTripuladoHttp(numberCalls, CorridaId, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, t, errorResponse);
                onSetDispatchTripuladoHttp(numberCalls, CorridaId, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }
        });
    }

    /**
     * Same reply shape and error codes as setDispatchTripulado, reported through
     * onSetDispatchStatusRenewHttp with V as the value.
     */
    public void setDispatchStatusRenew(final int numberCalls, final String CorridaId, JSONObject jsonParams) {
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        post("setDispatchStatusRenew", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                try {
                    int number = res.getInt("C");
                    String description = res.getString("D");
                    // The code comes from C, the value from V and the description from D.
                    onSetDispatchStatusRenewHttp(numberCalls, CorridaId, msgHttpClient(number, res.getString("V"), ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, description));
                } catch (Exception ex) {
                    onSetDispatchStatusRenewHttp(numberCalls, CorridaId, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                onSetDispatchStatusRenewHttp(numberCalls, CorridaId, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, t, errorResponse);
                onSetDispatchStatusRenewHttp(numberCalls, CorridaId, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }
        });
    }

    /**
     * Expects a JSON array of rides and builds a list of summary ClsRide objects plus a string of
     * ids, both reported through onGetLastCorridaHttp. Elements whose errorNumber is not "1" are
     * skipped silently. The error codes differ from the object endpoints: 81 for a parse failure
     * and 98 for a JSON array failure body.
     */
    public void getLastCorrida(final int numberCalls, JSONObject jsonParams) {
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        post("getLastCorrida", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray results) {
                super.onSuccess(statusCode, headers, results);
                try {
                    // Each kept ride appends a comma followed by its id, so the string starts with
                    // a comma. For example, ids 7 and 9 give ",7,9", and no kept rides give an
                    // empty string.
                    StringBuilder text = new StringBuilder();
                    ArrayList<ClsRide> lst = new ArrayList<ClsRide>();
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject res = results.getJSONObject(i);
                        // A null element fails this test. Any errorNumber other than "1" drops
                        // that element, and the loop goes on to the next.
                        if (res != null && res.getString("errorNumber").equals("1")) {
                            ClsRide ride = new ClsRide();
                            // -1 is the default status and is replaced only when the element has a
                            // flgStatus key.
                            ride.setFlgStatus("-1");
                            ride.setCorridaId(res.getString("corridaId"));
                            ride.setAddress(res.getString("address"));
                            ride.setAddressNumber(res.getString("addressNumber"));
                            ride.setNeighborhood(res.getString("neighborhood"));
                            ride.setCity(res.getString("city"));
                            ride.setReference(res.getString("reference"));
                            ride.setSolicityDate(res.getString("solicityDate"));
                            ride.setPrevisionDate(res.getString("previsionDate"));
                            ride.setError(res.getString("erro"));
                            ride.setErrorNumber(res.getString("errorNumber"));
                            ride.setProg(res.getString("prog"));
                            // rating is read as an int, so a non-integer value throws and fails
                            // the whole list.
                            ride.setRating(res.getInt("rating"));
                            ride.setFormaPgto(res.getString("formapgto"));
                            ride.setDestiny(new ClsDestiny(res.getString("destiny")));
                            if (res.has("flgStatus"))
                                ride.setFlgStatus(res.getString("flgStatus"));
                            // Only the presence of lat is tested. lng is then read without a check
                            // and must be present too.
                            if (res.has("lat")) {
                                ride.setLat(res.getString("lat"));
                                ride.setLng(res.getString("lng"));
                            }
                            text.append("," + ride.getCorridaId());
                            lst.add(ride);
                        }
                    }
                    // Success is reported even when every element was skipped, as code 1 with an
                    // empty list.
                    onGetLastCorridaHttp(numberCalls, lst, text.toString(), msgHttpClient(1, null, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, "OK"));
                } catch (Exception ex) {
                    // Any exception throws away the partial list, so both the list and the id
                    // string are null, with code 81.
                    onGetLastCorridaHttp(numberCalls, null, null, msgHttpClient(81, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                // Code 97 for a failure body that was not parsed as JSON.
                onGetLastCorridaHttp(numberCalls, null, null, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, t, errorResponse);
                // Code 98 marks a failure body that parsed as a JSON array.
                onGetLastCorridaHttp(numberCalls, null, null, msgHttpClient(98, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }
        });
    }

    /**
     * Fetches the business names that match filter, as an array of C/F pairs. Elements are
     * collected until one has C equal to "0"; that element ends the list, and its F text becomes
     * the message value. Any elements after it are ignored.
     */
    public void getListBusinessName(final int numberCalls, final String filter, JSONObject jsonParams) {
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        post("getListBusinessName", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray results) {
                super.onSuccess(statusCode, headers, results);
                try {
                    ArrayList<ClsBusiness> lst = new ArrayList<ClsBusiness>();

                    for (int i = 0; i < results.length(); i++) {
                        JSONObject res = results.getJSONObject(i);
                        // Code "0" ends the list and carries its text in "F"
                        if (res.getString("C").equals("0")) {
                            // For example, [{C:"12",F:"A"},{C:"0",F:"done"}] gives a one-item list
                            // and the value "done". The return keeps the call after the loop from
                            // firing a second time.
                            onGetListBusinessNameHttp(numberCalls, filter, lst, msgHttpClient(1, res.getString("F"), ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, "OK"));
                            return;
                        }
                        // C becomes the business code and F its name.
                        ClsBusiness bus = new ClsBusiness();
                        bus.setName(res.getString("F"));
                        bus.setCode(res.getString("C"));
                        lst.add(bus);
                    }
                    // When no terminator is found, the whole array is returned and the value is
                    // null.
                    onGetListBusinessNameHttp(numberCalls, filter, lst, msgHttpClient(1, null, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, "OK"));
                } catch (Exception ex) {
                    // Any exception leaves the list null, with code 80.
                    onGetListBusinessNameHttp(numberCalls, filter, null, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                onGetListBusinessNameHttp(numberCalls, filter, null, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, t, errorResponse);
                onGetListBusinessNameHttp(numberCalls, filter, null, msgHttpClient(98, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }
        });
    }

    /**
     * Looks up the name for a single code. Only F is read and any C or D is ignored, so any reply
     * that contains F reports code 1.
     */
    public void getBusinessName(final int numberCalls, final String code, JSONObject jsonParams) {
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        post("getBusinessName", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                try {
                    // code is handed back so the listener can match the name to its request.
                    onGetBusinessNameHttp(numberCalls, code, res.getString("F"), msgHttpClient(1, null, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, "OK"));
                } catch (Exception ex) {
                    onGetBusinessNameHttp(numberCalls, code, null, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                onGetBusinessNameHttp(numberCalls, code, null, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, t, errorResponse);
                onGetBusinessNameHttp(numberCalls, code, null, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }
        });
    }

    /**
     * Same C/D reply shape as setCancelDispatch, reported through setRemoveDispatchHttp with
     * corridaId handed back and a null value.
     */
    public void setRemoveDispatch(final int numberCalls, final String corridaId, JSONObject jsonParams) {
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        post("setRemoveDispatch", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                try {
                    int number = res.getInt("C");
                    String description = res.getString("D");
                    // The code comes from C and the description from D; the value is null.
                    setRemoveDispatchHttp(numberCalls, corridaId, msgHttpClient(number, null, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, description));
                } catch (Exception ex) {
                    setRemoveDispatchHttp(numberCalls, corridaId, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                setRemoveDispatchHttp(numberCalls, corridaId, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, t, errorResponse);
                setRemoveDispatchHttp(numberCalls, corridaId, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }
        });
    }

    /**
     * Fetches the vehicles around a point as an array and turns each one into a ClsMarkerTaxi. lat
     * and lon are only passed back to getVtrsPerimeterHttp; the request body is jsonParams alone.
     */
    public void getVtrsPerimeter(final int numberCalls, final String lat, final String lon, JSONObject jsonParams) {
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        post("getVtrsPerimeter", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray results) {
                super.onSuccess(statusCode, headers, results);
                try {
                    List<ClsMarkerTaxi> lst = new ArrayList<ClsMarkerTaxi>();
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject res = results.getJSONObject(i);
                        ClsMarkerTaxi maker = new ClsMarkerTaxi();
                        maker.setTitulo(res.getString("CodTit"));
                        // Lat and Lng arrive as strings that may use a decimal comma. Every comma
                        // is replaced by a dot before parsing, so "-23,55" becomes -23.55. A value
                        // with more than one comma, or an empty one, throws and fails the whole
                        // list with code 80.
                        maker.setPosition(new LatLng(Double.parseDouble(res.getString("Lat").replaceAll(",", ".")), Double.parseDouble(res.getString("Lng").replaceAll(",", "."))));
                        maker.setStatus(res.getString("Status"));
                        // Only an exact uppercase "S" selects the busy pin. Any other status,
                        // including a lowercase "s" or an empty string, shows the free pin.
                        if (maker.getStatus().equals("S"))
                            maker.setIco(R.drawable.taxi_pin_busy);
                        else
                            maker.setIco(R.drawable.taxi_pin_free);
                        lst.add(maker);
                    }
                    // The marker list is passed as the Object value of the message, with code 1
                    // and a null description.
                    getVtrsPerimeterHttp(numberCalls, lat, lon, msgHttpClient(1, lst, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, null));
                } catch (Exception ex) {
                    getVtrsPerimeterHttp(numberCalls, lat, lon, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                // Code 97 for a failure body that was not parsed as JSON.
                getVtrsPerimeterHttp(numberCalls, lat, lon, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, t, errorResponse);
                // Code 98, since this endpoint expects arrays.
                getVtrsPerimeterHttp(numberCalls, lat, lon, msgHttpClient(98, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }
        });
    }

    /**
     * Posts a rating to the SetAvaliacao endpoint. corridaID, rating and obs are only passed back
     * to onSetRatingHttp; the body sent is jsonParams.
     */
    public void setRating(final int numberCalls, final int corridaID, final float rating, final String obs, JSONObject jsonParams) {
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        post("SetAvaliacao", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                try {
                    int number = res.getInt("C");
                    String description = res.getString("D");
                    // C and D are passed on as they are, with a null value.
                    onSetRatingHttp(numberCalls, corridaID, rating, obs, msgHttpClient(number, null, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, description));
                } catch (Exception ex) {
                    onSetRatingHttp(numberCalls, corridaID, rating, obs, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                onSetRatingHttp(numberCalls, corridaID, rating, obs, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, t, errorResponse);
                onSetRatingHttp(numberCalls, corridaID, rating, obs, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }
        });
    }

    /**
     * Sends one chat message and receives the updated message list in M. M is parsed the same way
     * as corridaMensagemList in getInfoDispatch and passed on as a ClsMessageRide. corridaId,
     * messageId and msg go back unchanged.
     */
    public void setDispatchMessage(final int numberCalls, final String corridaId, final long messageId, final String msg, JSONObject jsonParams) {
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        post("setDispatchMessage", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                try {
                    ClsMessageRide message = new ClsMessageRide();
                    int number = res.getInt("C");
                    String description = res.getString("D");
                    // M must be present, or the call throws and is reported as code 80 with a null
                    // message list.
                    JSONArray messages = res.getJSONArray("M");
                    if (messages != null) {
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject msgs = messages.getJSONObject(i);

                            message.getLst().add(new ClsMessage(msgs.getLong("_mi"), msgs.getLong("_ci"), msgs.getString("_m"), ClsUtil.convertStringToDateTime(msgs.getString("_dh"), "dd/MM/yyyy HH:mm:ss"), msgs.getInt("_mo")));
                            // As elsewhere, this ends as the _mi of the last element in M.
                            message.setLastMessageID(msgs.getLong("_mi"));
                        }
                    }
                    // The code and description come from C and D, so a rejection by the server
                    // still arrives with TypeMessage OK and whatever messages M held.
                    onSetDispatchMessageHttp(numberCalls, corridaId, messageId, msg, message, msgHttpClient(number, null, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, description));
                } catch (Exception ex) {
                    onSetDispatchMessageHttp(numberCalls, corridaId, messageId, msg, null, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                onSetDispatchMessageHttp(numberCalls, corridaId, messageId, msg, null, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, t, errorResponse);
                onSetDispatchMessageHttp(numberCalls, corridaId, messageId, msg, null, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }
        });
    }

    /**
     * Downloads the driver's photo from the client's base URL, not from API_URL, and reports the
     * resulting File through onDownloadPhotoDispatchHttp. When that base URL is null no request is
     * made and no listener is called. There is no numberCalls argument, so listeners can match
     * results only by corridaId.
     */
    public void downloadPhotoDispatch(final String corridaId, String driverProfile) {
        if (App.getAppStatus().getCli().getUrlBase() != null) {
            // The URL is the base, a slash and driverProfile. The handler is built with the
            // application context and gets the body as a File.
            getWcf().get(App.getAppStatus().getCli().getUrlBase() + "/" + driverProfile, new FileAsyncHttpResponseHandler(App.getContext()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    // On success the File is the value and the code is 1. Neither callback calls
                    // super.
                    onDownloadPhotoDispatchHttp(corridaId, msgHttpClient(1, file, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, null));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, File file) {
                    // Every download failure uses code 99, because this handler has only the one
                    // failure overload.
                    onDownloadPhotoDispatchHttp(corridaId, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
                }
            });
        }
    }

    /**
     * Posts a payment for corridaId. type, valor and authentication are only passed back to
     * setPaymentHttp; the body sent is jsonParams alone.
     */
    public void setPayment(final int numberCalls, final String corridaId, final String type, final String valor, final String authentication, JSONObject jsonParams) {
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        post("setPayment", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                try {
                    int number = res.getInt("C");
                    String description = res.getString("D");
                    // C and D are passed on as they are, with a null value.
                    setPaymentHttp(numberCalls, corridaId, type, valor, authentication, msgHttpClient(number, null, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, description));
                } catch (Exception ex) {
                    setPaymentHttp(numberCalls, corridaId, type, valor, authentication, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                setPaymentHttp(numberCalls, corridaId, type, valor, authentication, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, t, errorResponse);
                setPaymentHttp(numberCalls, corridaId, type, valor, authentication, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, t.getMessage()));
            }
        });
    }

    // Picks the response key holding the description in the configured language
    private String getTypeResponseDescription() {
        // D is the default. It is kept when the configuration or its language is null, or when the
        // language is neither en nor es. For example, en reads D1, es reads D2, and any other
        // language reads D. Only getTaxiPost uses this key.
        String language = "D";
        if (App.getAppStatus().getConf() != null && App.getAppStatus().getConf().getLanguage() != null) {
            switch (App.getAppStatus().getConf().getLanguage()) {
                case en:
                    language = "D1";
                    break;
                case es:
                    language = "D2";
                    break;
            }
        }

        return language;
    }

    //<editor-fold desc="Http Client">
    public interface IneDispHttp {
        /**
         * IneDispHttp has one callback per request method. Each gets the request's passed-back
         * arguments and a ClsMessageHttpClient, and any model arguments are null on every error
         * path. Callbacks run on the thread that runs the response handler, in the order listeners
         * were added.
         */
        void onGetTaxiPostHttp(int numberCalls, ClsDispatch dis, ClsMessageHttpClient resp);

        void onSetCancelDispatchHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp);

        /**
         * ride, route and messageRide are either all set, with code 1, or all null.
         */
        void onGetInfoDispatchHttp(int numberCalls, String corridaId, long messageId, ClsRide ride, ClsRoute route, ClsMessageRide messageRide, ClsMessageHttpClient resp);

        /**
         * The second argument receives the V string from getLastOS, not a ride id taken from the
         * request.
         */
        void onGetLastOSHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp);

        void onGetInfoLastDispatchHttp(int numberCalls, ClsRide ride, ClsRoute route, ClsMessageRide msgs, ClsMessageHttpClient resp);

        void onSetDispatchStatusRenewHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp);

        void onSetDispatchTripuladoHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp);

        /**
         * listRideSerie is the comma-prefixed id string built in getLastCorrida, or null after a
         * failure.
         */
        void onGetLastCorridaHttp(int numberCalls, ArrayList<ClsRide> ride, String listRideSerie, ClsMessageHttpClient resp);

        /**
         * bus is null on every error path. On success resp's value holds the terminator's F text,
         * or null when there was no terminator.
         */
        void onGetListBusinessNameHttp(int numberCalls, String filter, ArrayList<ClsBusiness> bus, ClsMessageHttpClient resp);

        void onGetBusinessNameHttp(int numberCalls, String code, String name, ClsMessageHttpClient resp);

        void setRemoveDispatchHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp);

        /**
         * The marker list is in resp's value, not in a separate argument.
         */
        void getVtrsPerimeterHttp(int numberCalls, String lat, String lon, ClsMessageHttpClient resp);

        void onSetRatingHttp(int numberCalls, int corridaID, float rating, String obs, ClsMessageHttpClient resp);

        /**
         * message is null on every error path.
         */
        void onSetDispatchMessageHttp(int numberCalls, String corridaId, long messageId, String msg, ClsMessageRide message, ClsMessageHttpClient resp);

        /**
         * The only callback without numberCalls, and the only one whose success value is a File.
         */
        void onDownloadPhotoDispatchHttp(String corridaId, ClsMessageHttpClient resp);

        void setPaymentHttp(int numberCalls, String corridaId, String type, String valor, String authentication, ClsMessageHttpClient resp);
    }

    /**
     * Each fan-out method walks dispHttpListeners in insertion order and forwards its arguments
     * unchanged. A listener that throws stops the loop, so later listeners are not called for that
     * result.
     */
    private void onGetTaxiPostHttp(int numberCalls, ClsDispatch dis, ClsMessageHttpClient resp) {
        for (IneDispHttp listener : dispHttpListeners) {
            listener.onGetTaxiPostHttp(numberCalls, dis, resp);
        }
    }

    private void onSetCancelDispatchHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp) {
        for (IneDispHttp listener : dispHttpListeners) {
            listener.onSetCancelDispatchHttp(numberCalls, corridaId, resp);
        }
    }

    /**
     * The same ride, route and messageRide objects are shared by all listeners, so a change made
     * by one is seen by those called after it.
     */
    private void onGetInfoDispatchHttp(int numberCalls, String corridaId, long messageId, ClsRide ride, ClsRoute route, ClsMessageRide messageRide, ClsMessageHttpClient resp) {
        for (IneDispHttp listener : dispHttpListeners) {
            listener.onGetInfoDispatchHttp(numberCalls, corridaId, messageId, ride, route, messageRide, resp);
        }
    }

    private void onGetLastOSHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp) {
        for (IneDispHttp listener : dispHttpListeners) {
            listener.onGetLastOSHttp(numberCalls, corridaId, resp);
        }
    }

    private void onGetInfoLastDispatchHttp(int numberCalls, ClsRide ride, ClsRoute route, ClsMessageRide message, ClsMessageHttpClient resp) {
        for (IneDispHttp listener : dispHttpListeners) {
            listener.onGetInfoLastDispatchHttp(numberCalls, ride, route, message, resp);
        }
    }

    private void onSetDispatchStatusRenewHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp) {
        for (IneDispHttp listener : dispHttpListeners) {
            listener.onSetDispatchStatusRenewHttp(numberCalls, corridaId, resp);
        }
    }

    private void onSetDispatchTripuladoHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp) {
        for (IneDispHttp listener : dispHttpListeners) {
            listener.onSetDispatchTripuladoHttp(numberCalls, corridaId, resp);
        }
    }

    /**
     * Every listener receives the same list instance.
     */
    private void onGetLastCorridaHttp(int numberCalls, ArrayList<ClsRide> ride, String listRideSerie, ClsMessageHttpClient resp) {
        for (IneDispHttp listener : dispHttpListeners) {
            listener.onGetLastCorridaHttp(numberCalls, ride, listRideSerie, resp);
        }
    }

    private void onGetListBusinessNameHttp(int numberCalls, String filter, ArrayList<ClsBusiness> bus, ClsMessageHttpClient resp) {
        for (IneDispHttp listener : dispHttpListeners) {
            listener.onGetListBusinessNameHttp(numberCalls, filter, bus, resp);
        }
    }

    private void onGetBusinessNameHttp(int numberCalls, String code, String name, ClsMessageHttpClient resp) {
        for (IneDispHttp listener : dispHttpListeners) {
            listener.onGetBusinessNameHttp(numberCalls, code, name, resp);
        }
    }

    private void setRemoveDispatchHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp) {
        for (IneDispHttp listener : dispHttpListeners) {
            listener.setRemoveDispatchHttp(numberCalls, corridaId, resp);
        }
    }

    private void getVtrsPerimeterHttp(int numberCalls, String lat, String lon, ClsMessageHttpClient resp) {
        for (IneDispHttp listener : dispHttpListeners) {
            listener.getVtrsPerimeterHttp(numberCalls, lat, lon, resp);
        }
    }

    private void onSetRatingHttp(int numberCalls, int corridaID, float rating, String obs, ClsMessageHttpClient resp) {
        for (IneDispHttp listener : dispHttpListeners) {
            listener.onSetRatingHttp(numberCalls, corridaID, rating, obs, resp);
        }
    }

    private void onSetDispatchMessageHttp(int numberCalls, String corridaId, long messageId, String msg, ClsMessageRide message, ClsMessageHttpClient resp) {
        for (IneDispHttp listener : dispHttpListeners) {
            listener.onSetDispatchMessageHttp(numberCalls, corridaId, messageId, msg, message, resp);
        }
    }

    /**
     * Called only when a download request was actually made.
     */
    private void onDownloadPhotoDispatchHttp(String corridaId, ClsMessageHttpClient resp) {
        for (IneDispHttp listener : dispHttpListeners) {
            listener.onDownloadPhotoDispatchHttp(corridaId, resp);
        }
    }

    private void setPaymentHttp(int numberCalls, String corridaId, String type, String valor, String authentication, ClsMessageHttpClient resp) {
        for (IneDispHttp listener : dispHttpListeners) {
            listener.setPaymentHttp(numberCalls, corridaId, type, valor, authentication, resp);
        }
    }

    /**
     * Appends to this instance's list only, with no check for duplicates. Listeners added to
     * another instance do not hear replies to requests made through this one.
     */
    public void addListener(IneDispHttp listener) {
        dispHttpListeners.add(listener);
    }
    //</editor-fold>
}
