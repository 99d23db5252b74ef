/*
 * Checked exception with no message, so getMessage() returns null for it.
 */
package br.jus.tjse.binarios.api.exceptions;

public class DataStoreSecurityException extends Exception {
	private static final long serialVersionUID = 7070449228043585807L;

	public DataStoreSecurityException() {
		super();
	}

}
