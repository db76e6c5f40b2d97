/*
 * Posts JSON bodies to an API base URL taken from the string resources and turns the replies of
 * three favorite-address operations into calls on registered IneFavHttp listeners. A caller
 * creates the client with a Context, registers listeners with addListener, then calls getFavorits,
 * setInsertListFavorits or setDeleteFavorits. Each of these encodes its JSONObject as UTF-8 bytes,
 * posts it to the API path with the same name and parses the reply in an anonymous
 * JsonHttpResponseHandler. The result and a ClsMessageHttpClient status then go to every listener.
 * The base URL is a static field shared by all instances, and requests go through one of two
 * static clients chosen per calling thread.
 */
package br.com.telletec.taxion.http;

import android.content.Context;
import android.os.Looper;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsFavorite;
import br.com.telletec.taxion.model.ClsMessageHttpClient;
import br.com.telletec.taxion.util.ClsUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClsFavoriteAsyncHttpClient extends AsyncHttpClient {

    /**
     * Every constructor overwrites this shared base with the api_url resource, and getAbsoluteUrl
     * appends the method name directly with no separator, so a base B and "getFavorits" give B
     * followed by getFavorits.
     */
    private static String API_URL = null;
    /**
     * Listeners are notified in registration order, and duplicates are kept, so a listener added
     * twice receives each result twice.
     */
    private List<IneFavHttp> favHttpListeners;
    private Context ctx;

    public ClsFavoriteAsyncHttpClient(Context ctx) {
        super();
        favHttpListeners = new ArrayList<>();

        this.ctx = ctx;
        // ctx must be non-null; it is also passed to the entity posts.
        API_URL = this.ctx.getString(R.string.api_url);

        super.setTimeout(22000);
    }

    /**
     * A SyncHttpClient runs the request and its handler callbacks on the calling thread before
     * post returns, which suits threads with no Looper to deliver asynchronous callbacks to.
     */
    public static AsyncHttpClient syncHttpClient = new SyncHttpClient();
    public static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    private String getAbsoluteUrl(String url) {
        return API_URL + url;
    }

    public void post(String methodAPI, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getWcf().post(getAbsoluteUrl(methodAPI), params, responseHandler);
    }

    /**
     * The entity overloads send the body with the application/json content type; all three
     * operations below use the ByteArrayEntity overload.
     */
    public void post(String methodAPI, StringEntity entity, AsyncHttpResponseHandler responseHandler) {
        getWcf().post(ctx, getAbsoluteUrl(methodAPI), entity, RequestParams.APPLICATION_JSON, responseHandler);
    }

    public void post(String methodAPI, ByteArrayEntity entity, AsyncHttpResponseHandler responseHandler) {
        getWcf().post(ctx, getAbsoluteUrl(methodAPI), entity, RequestParams.APPLICATION_JSON, responseHandler);
    }

    // Without a looper on the calling thread the synchronous client is used
    private static AsyncHttpClient getWcf() {
        return Looper.myLooper() == null ? syncHttpClient : asyncHttpClient;
    }

    /**
     * Builds the status handed to listeners. Codes used here: 1 for a parsed getFavorits reply,
     * the server's own C value for the two set methods, 80 when parsing a reply throws, 97 for a
     * failure with a text body and 99 for a failure with a JSON body.
     */
    private ClsMessageHttpClient msgHttpClient(int Code, Object value, ClsMessageHttpClient.TypeMessage msgType, ClsMessageHttpClient.TypeResponse typResp, String description) {
        ClsMessageHttpClient resp = new ClsMessageHttpClient();
        resp.setCode(Code);
        resp.setValue(value);
        resp.setTypeMessage(msgType);
        resp.setTypeReponde(typResp);
        resp.setDescription(description);

        return resp;
    }

    /**
     * Fetches the favorites. numberCalls and dateSyncFavorite are not read here; they only travel
     * unchanged to onGetFavoritsHttp so the listener can tell which call a result answers.
     */
    public void getFavorits(final int numberCalls, final Date dateSyncFavorite, JSONObject jsonParams) {

        String method = "getFavorits";

        ByteArrayEntity nJSONParams = null;
        try {
            // The body is the UTF-8 bytes of the JSON text, so accented characters in addresses go
            // out as multi-byte sequences.
            nJSONParams = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));

        } catch (Exception ex) {

        }
        post(method, nJSONParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                try {

                    // getJSONArray throws if cFavoritosList is missing or is not an array, which
                    // lands in the catch and reports code 80 with no list; an empty array gives an
                    // empty list and a success.
                    JSONArray lstFav = res.getJSONArray("cFavoritosList");
                    ArrayList<ClsFavorite> lst = new ArrayList<ClsFavorite>();

                    if (lstFav != null) {
                        for (int i = 0; i < lstFav.length(); i++) {

                            JSONObject obj = lstFav.getJSONObject(i);
                            ClsFavorite fav = new ClsFavorite();

                            // A missing field in any entry throws and discards the whole reply,
                            // not just that entry; getString turns a JSON null into the text
                            // "null".
                            fav.setFavoriteId(obj.getInt("favoritoID"));
                            fav.setName(obj.getString("titulo"));
                            fav.setAddress(obj.getString("rua"));
                            fav.setAddressNumber(obj.getString("numero"));
                            fav.setComplement(obj.getString("complemento"));
                            fav.setReference(obj.getString("referencia"));
                            fav.setNeighborhood(obj.getString("bairro"));
                            fav.setCity(obj.getString("cidade"));
                            fav.setState(obj.getString("estado"));
                            fav.setLat(obj.getString("latitude"));
                            fav.setLng(obj.getString("longitude"));
                            // Every favorite received from the server is marked active with 1.
                            fav.setActive(1);
                            lst.add(fav);
                        }
                    }

                    Date dateSyncServer = null;

                    // A missing dataSync key makes getString throw and takes the catch path;
                    // otherwise the text is parsed with the dd/MM/yyyy HH:mm:ss pattern.
                    if (res.getString("dataSync") != null)
                        dateSyncServer = ClsUtil.convertStringToDateTime(res.getString("dataSync"), "dd/MM/yyyy HH:mm:ss");

                    String deleteFavoriteDiffSerie = null;
                    // JSON null and the empty string both leave deleteFavoriteDiffSerie null; any
                    // other value is passed on as raw text for the listener to interpret.
                    if (res.get("cFavoritosIDList") != JSONObject.NULL && !res.getString("cFavoritosIDList").equals("")) {
                        deleteFavoriteDiffSerie = res.getString("cFavoritosIDList");
                    }

                    // A parsed reply always reports code 1, whatever the HTTP status.
                    ClsFavoriteAsyncHttpClient.this.onGetFavoritsHttp(numberCalls, dateSyncFavorite, lst, dateSyncServer, deleteFavoriteDiffSerie,
                            msgHttpClient(1, null, ClsMessageHttpClient.TypeMessage.OK,
                                    ClsMessageHttpClient.TypeResponse.SUCCESS, "OK"));

                } catch (Exception ex) {
                    // Code 80 marks a reply that arrived but could not be parsed, so the response
                    // type stays SUCCESS while the message type is ERROR.
                    ClsFavoriteAsyncHttpClient.this.onGetFavoritsHttp(numberCalls, dateSyncFavorite, null, null, null,
                            msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR,
                                    ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // This override handles an error body that is not JSON (code 97), and the next one
                // handles a JSON error body (code 99); both report FALILURE with the throwable's
                // message.
                ClsFavoriteAsyncHttpClient.this.onGetFavoritsHttp(numberCalls, dateSyncFavorite, null, null, null,
                        msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR,
                                ClsMessageHttpClient.TypeResponse.FALILURE, throwable.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ClsFavoriteAsyncHttpClient.this.onGetFavoritsHttp(numberCalls, dateSyncFavorite, null, null, null,
                        msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR,
                                ClsMessageHttpClient.TypeResponse.FALILURE, throwable.getMessage()));
            }
        });

    }

    /**
     * lstFav is not serialized here. It only travels to the listener next to the IDs the server
     * returns, so the listener can pair each local favorite with its new ID.
     */
    public void setInsertListFavorits(final int numberCalls, final ArrayList<ClsFavorite> lstFav, JSONObject jsonParams) {

        String method = "setInsertListFavorits";

        ByteArrayEntity nJSONParams = null;
        try {
            nJSONParams = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));

        } catch (Exception ex) {

        }


        post(method, nJSONParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                try {
                    // The reply envelope carries C as the code, D as the description and V as the
                    // value; a missing key throws and reports code 80.
                    int code = res.getInt("C");
                    String description = res.getString("D");

                    String[] favArray = null;
                    // Only code 1 splits V on commas, so "7,8,9" gives three strings and "" gives
                    // one empty string. Other codes pass a null array but still forward the
                    // server's code and V text in the message.
                    if (code == 1) {
                        favArray = res.getString("V").split(",");
                    }

                    ClsFavoriteAsyncHttpClient.this.onSetInsertListFavoritsHttp(numberCalls, lstFav, favArray,
                            msgHttpClient(code, res.getString("V"), ClsMessageHttpClient.TypeMessage.OK,
                                    ClsMessageHttpClient.TypeResponse.SUCCESS, description));

                } catch (Exception ex) {
                    ClsFavoriteAsyncHttpClient.this.onSetInsertListFavoritsHttp(numberCalls, lstFav, null,
                            msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR,
                                    ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                ClsFavoriteAsyncHttpClient.this.onSetInsertListFavoritsHttp(numberCalls, lstFav, null,
                        msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR,
                                ClsMessageHttpClient.TypeResponse.FALILURE, throwable.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ClsFavoriteAsyncHttpClient.this.onSetInsertListFavoritsHttp(numberCalls, lstFav, null,
                        msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR,
                                ClsMessageHttpClient.TypeResponse.FALILURE, throwable.getMessage()));
            }
        });

    }

    /**
     * Removes favorites on the server; as with insertion, lstFav is echoed to the listener rather
     * than read here.
     */
    public void setDeleteFavorits(final int numberCalls, final ArrayList<ClsFavorite> lstFav, JSONObject jsonParams) {

        String method = "setDeleteFavorits";

        ByteArrayEntity nJSONParams = null;
        try {
            nJSONParams = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));

        } catch (Exception ex) {

        }

        post(method, nJSONParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                try {
                    int code = res.getInt("C");
                    String description = res.getString("D");

                    String deleteFavoriteServie = null;
                    // V must be neither the text "null" (what getString returns for a JSON null)
                    // nor empty. Code 1 with V "3,4" passes "3,4"; code 1 with a null V passes
                    // null; any other code passes null.
                    if (code == 1 && !res.getString("V").equals("null") && !res.getString("V").equals("")) {
                        deleteFavoriteServie = res.getString("V");
                    }

                    // The message still carries the server's code and raw V, so a listener can
                    // read a code other than 1 even though the ID string is null.
                    ClsFavoriteAsyncHttpClient.this.onSetDeleteFavoritsHttp(numberCalls, lstFav, deleteFavoriteServie,
                            msgHttpClient(code, res.getString("V"), ClsMessageHttpClient.TypeMessage.OK,
                                    ClsMessageHttpClient.TypeResponse.SUCCESS, description));


                } catch (Exception ex) {
                    ClsFavoriteAsyncHttpClient.this.onSetDeleteFavoritsHttp(numberCalls, lstFav, null,
                            msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR,
                                    ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                ClsFavoriteAsyncHttpClient.this.onSetDeleteFavoritsHttp(numberCalls, lstFav, null,
                        msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR,
                                ClsMessageHttpClient.TypeResponse.FALILURE, throwable.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ClsFavoriteAsyncHttpClient.this.onSetDeleteFavoritsHttp(numberCalls, lstFav, null,
                        msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR,
                                ClsMessageHttpClient.TypeResponse.FALILURE, throwable.getMessage()));
            }
        });

    }

    /**
     * Results are fanned out synchronously on the thread running the handler callback; with no
     * listeners registered, the result is simply dropped.
     */
    private void onGetFavoritsHttp(int numberCalls, Date dateSyncFavorite, ArrayList<ClsFavorite> lst, Date dateSyncServer, String deleteFavoriteDiffSerie, ClsMessageHttpClient resp) {
        for (IneFavHttp l : favHttpListeners) {
            l.onGetFavoritsHttp(numberCalls, dateSyncFavorite, lst, dateSyncServer, deleteFavoriteDiffSerie, resp);
        }
    }

    private void onSetInsertListFavoritsHttp(int numberCalls, ArrayList<ClsFavorite> lstFav, String[] listId, ClsMessageHttpClient resp) {
        for (IneFavHttp l : favHttpListeners) {
            l.onSetInsertListFavoritsHttp(numberCalls, lstFav, listId, resp);
        }
    }

    private void onSetDeleteFavoritsHttp(int numberCalls, ArrayList<ClsFavorite> lstFav, String strListDeleteFavService, ClsMessageHttpClient resp) {
        for (IneFavHttp l : favHttpListeners) {
            l.onSetDeleteFavoritsHttp(numberCalls, lstFav, strListDeleteFavService, resp);
        }
    }

    /**
     * There is no removal method. Register listeners before starting a request so none of them
     * misses its result.
     */
    public void addListener(IneFavHttp toAdd) {
        favHttpListeners.add(toAdd);
    }

    /**
     * Each callback receives the call arguments echoed back together with the parsed data, which
     * is null on every error path; the status object tells success from failure.
     */
    public interface IneFavHttp {

        void onGetFavoritsHttp(int numberCalls, Date dateSyncFavorite, ArrayList<ClsFavorite> lst, Date dateSyncServer, String deleteFavoriteDiffSerie, ClsMessageHttpClient resp);

        void onSetInsertListFavoritsHttp(int numberCalls, ArrayList<ClsFavorite> lstFav, String[] listId, ClsMessageHttpClient resp);

        void onSetDeleteFavoritsHttp(int numberCalls, ArrayList<ClsFavorite> lstFav, String strListDeleteFavService, ClsMessageHttpClient resp);
    }


}
