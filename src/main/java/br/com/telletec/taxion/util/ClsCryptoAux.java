/*
 * Encrypts and decrypts strings with Triple-DES in CBC mode with PKCS5 padding, carrying
 * ciphertext as Base64 text. The key comes from a string padded or cut to 24 bytes, and the IV
 * from the first 8 bytes of another string. The Cipher and IV are transient. Java deserialization
 * rebuilds them through readResolve, and Parcel unmarshalling rebuilds them through the string
 * constructor.
 */
package br.com.telletec.taxion.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ClsCryptoAux implements Serializable, Parcelable
{
	//*****************************************************************************
	private static final long serialVersionUID = 324543L;
	private int mData;
	private String chaveEnc;
	private String textoIv;
	/**
	 * Transient, so plain serialization leaves it null. readResolve supplies a fresh instance with
	 * it rebuilt.
	 */
	transient Cipher cifrador;
	SecretKeySpec chave;
	transient IvParameterSpec iv;

	//*****************************************************************************
	public int describeContents(){
		return 0;
	}

	//*****************************************************************************
	public void writeToParcel(Parcel out, int flags){
		out.writeString(chaveEnc);
		out.writeString(textoIv);
		out.writeInt(mData);
	}

	//*****************************************************************************
	public static final Parcelable.Creator<ClsCryptoAux> CREATOR = new Parcelable.Creator<ClsCryptoAux>(){
		public ClsCryptoAux createFromParcel(Parcel in){
			return new ClsCryptoAux(in);
		}

		public ClsCryptoAux[] newArray(int size)
		{
			return new ClsCryptoAux[size];
		}

	};

	//*****************************************************************************
	private ClsCryptoAux(Parcel in){
		// Reads must follow the order writeToParcel writes: key, IV, then mData.
		this(in.readString(), in.readString());
		mData = in.readInt();
	}

	//*****************************************************************************
	private Object readResolve(){
		// Replaces the deserialized object with one built from the stored key and IV strings, so
		// the transient cipher and IV exist again.
		return new ClsCryptoAux(chaveEnc, textoIv);
	}

	//*****************************************************************************
	public ClsCryptoAux(String chaveEnc, String iv){
		this.chaveEnc = chaveEnc;
		this.textoIv = iv;
		try{
			cifrador = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			chave = new SecretKeySpec(GetKeyAsBytes(chaveEnc), "DESede");
			// Uses the first 8 bytes of the IV string, the DESede block size. A shorter string
			// throws here, and the empty catch swallows it.
			this.iv = new IvParameterSpec(iv.getBytes(), 0, 8);
		}catch(Exception e)	{
		}		
	}

	//*****************************************************************************
	public String cript(String texto){
		try	{
			if (texto == null)
				return null;
			// Armazena o texto a ser cifrado em um array de bytes
            byte[] plaintext = texto.getBytes("UTF8");
            // Re-initialised on every call with the same key and IV, so identical plaintexts
            // always give identical ciphertexts.
            cifrador.init(Cipher.ENCRYPT_MODE, chave, iv);
            byte[] cipherText = cifrador.doFinal(plaintext);
            texto = new String(ClsBase64Coder.encode(cipherText));
		}catch(Exception e){
			texto = null;
		}		
		return texto;
	}

	//*****************************************************************************
	public byte[] GetKeyAsBytes(String sUserKey){
		// DESede needs 24 key bytes. Each char keeps only its low 8 bits, extra chars are ignored,
		// and missing ones stay zero; "abc" gives 0x61, 0x62, 0x63 followed by 21 zeros.
		byte[] cKey = new byte[24];
		int nLen = sUserKey.length();
		for (int i = 0; i < nLen && i < cKey.length; i++){
			cKey[i] = (byte)sUserKey.charAt(i);
		}
		return cKey;		
	}	

	//*****************************************************************************
	public String decript(String texto){
		if (texto == null){
			return null;
		}
		// Any decryption or Base64 failure returns "Error", not null; null comes back only for
		// null input.
		String s = "Error";
		try{					
			byte[] hiddentext = ClsBase64Coder.decode(texto.toCharArray());
			cifrador.init(Cipher.DECRYPT_MODE, chave, iv);
			byte[] originalText = cifrador.doFinal(hiddentext);
			// Decoded with the default charset, whereas cript encodes the plaintext as UTF-8.
			s = new String(originalText);
		}catch(Exception e){
		}		
		return s;
	}
}
