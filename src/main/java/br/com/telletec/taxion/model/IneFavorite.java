package br.com.telletec.taxion.model;

public interface IneFavorite {
    /**
     * All three callbacks return only this status. The favorites themselves are not passed back.
     */
    enum TypeRespInfoFavorite {FAILURE, SUCCESS, CANCELED}

    /**
     * Retorna os locais favoritos do usuario no servidor.
     */
    void onGetFavorits(TypeRespInfoFavorite typeRespInfoFavorite);

    /**
     * Retorna a inclusão da lista de locais favoritos no servidor.
     */
    void onSetInsertListFavorits(TypeRespInfoFavorite typeRespInfoFavorite);

    /**
     * Retorna a exclusão do local favorito no servidor.
     */
    void onSetDeleteFavorits(TypeRespInfoFavorite typeRespInfoFavorite);
}
