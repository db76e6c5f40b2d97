package br.com.telletec.taxion.model;

import java.util.List;

/**
 * Callbacks for dispatch requests. Each one reports its outcome through TypeRespInfoDispatch,
 * except onGetTaxiPost, and several pass extra data alongside it.
 */
public interface IneDispatch {

    /**
     * No callback in this interface takes this type; they all use TypeRespInfoDispatch.
     */
    enum TypeRespDispatch {FAILURE, GET_TAXI_POST, SET_CANCEL_DISPATCH, GET_INFO_DISPATCH, GET_LAST_OS, GET_INFO_LAST_DISPATCH, SET_DISPATCH_STATUS_RENEW, SET_DISPATCH_TRIPULADO, GET_LAST_CORRIDA, GET_LIST_BUSINESS, SET_REMOVE_DISPATCH, SET_RATING, SET_DISPATCH_MESSAGE, SET_PAYMENT}

    /**
     * Failures such as SESSION_EXPIRED or OS_NOT_FOUND arrive here as values, not exceptions, so
     * each callback has to handle every value it can receive.
     */
    enum TypeRespInfoDispatch {FAILURE, SUCCESS, CANCELED, OS_NOT_FOUND, SESSION_EXPIRED, NEW_FIND}

    /**
     * Retorno de chamada de esperar o taxi.
     */
    void onGetTaxiPost(String message);

    /**
     * Retorno das informações do Dispatch.
     */
    void onGetInfoDispatch(TypeRespInfoDispatch typeRespInfoDispatch, final String message);

    /**
     * Retorno das informações do último Dispatch.
     */
    void onGetInfoLastDispatch(TypeRespInfoDispatch typeRespInfoDispatch);

    /**
     * Retorno da chamada do último número da OS.
     */
    void onGetLastOS(TypeRespInfoDispatch typeRespInfoDispatch, final String NrOS, final String nrEmpresaOrigem);

    /**
     * Cancelar o dispatch.
     */
    void onSetCancelDispatch(TypeRespInfoDispatch typeRespInfoDispatch);

    /**
     * Remove o dispatch.
     */
    void onSetRemoveDispatch(TypeRespInfoDispatch typeRespInfoDispatch);

    /**
     * Seta o status do dispatch no servidor web.
     */
    void onSetDispatchStatusRenew(TypeRespInfoDispatch typeRespInfoDispatch);

    /**
     * Retorno das informação dos veículos no perímetro.
     *
     * @param listMarkerTaxi Gera um vetor com as informações do veículo.
     */
    void onGetVtrsPerimeter(TypeRespInfoDispatch typeRespInfoDispatch, List<ClsMarkerTaxi> listMarkerTaxi);

    /**
     * Faz o download da foto do dispatch.
     */
    void onDownloadPhotoDispatch(TypeRespInfoDispatch typeRespInfoDispatch);

    /**
     * Seta set dispatch tripulado
     */
    void onSetDispatchTripulado(TypeRespInfoDispatch typeRespInfoDispatch);

    /**
     * Obtem a ultima corrida
     */
    void onGetLastCorrida(TypeRespInfoDispatch typeRespInfoDispatch);

    /**
     * Obtem do servidor a lista de mensagens
     */
    void onGetLstMessage(TypeRespInfoDispatch typeRespInfoDispatch, boolean starChatListenMessage);

    /**
     * Obtem lista do servidor nome das bandeiras cadastradas em sua empresa
     */
    void onGetListBusinessName(TypeRespInfoDispatch typeRespInfoDispatch, Object objectNrCorrida);


    /**
     * Unlike onGetListBusinessName, the payload here is a String, not an Object.
     */
    void onGetBusinessName(TypeRespInfoDispatch typeRespInfoDispatch, final String message);

    /**
     * Obtem confirmação de recebimemto da avaliação do companheiro pelo cliente
     */
    void onSetRating(TypeRespInfoDispatch typeRespInfoDispatch, Object object);

    /**
     * Obtem confirmação de recebimemto do pagamento do cliente pela corrida
     */
    void onSetPayment(TypeRespInfoDispatch typeRespInfoDispatch, Object object);
}
