package br.com.telletec.taxion.util;

import java.util.Base64;

// Base64 padrao (A-Z a-z 0-9 + /, com "="), sem quebra de linha
public class ClsBase64Coder {

	//*****************************************************************************
	public static char[] encode(byte[] in){
		return Base64.getEncoder().encodeToString(in).toCharArray();
	}

	//*****************************************************************************
	// Lanca IllegalArgumentException quando o texto nao e Base64
	public static byte[] decode(char[] in){
		return Base64.getDecoder().decode(new String(in));
	}

	//*****************************************************************************
	public static String decodeString(String s){
		return new String(decode(s.toCharArray()));
	}
}
