/*
 * Checked exception whose only constructor takes the detail message.
 */
package br.jus.tjse.binarios.api.exceptions;

public class DataStoreException extends Exception {
	private static final long serialVersionUID = 4986663938099846695L;

	public DataStoreException(String e) {
		super(e);
	}
	
}
