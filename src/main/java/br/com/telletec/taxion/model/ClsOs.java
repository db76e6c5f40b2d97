/*
 * Declares an empty class with no fields or methods.
 */
package br.com.telletec.taxion.model;

public class ClsOs {
}
