/*
 * Declares an empty public class with no fields or methods.
 */
package br.com.telletec.taxion.dao;

public class Mdl {
	
}
