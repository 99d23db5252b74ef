/*
 * Thrown by the proxy for timeouts, I/O failures and server-reported Packet.error messages.
 */
package br.jus.tjse.binarios.api.exceptions;

public class DataStoreServiceException extends Exception {
	private static final long serialVersionUID = 181544323534457296L;

	public DataStoreServiceException(String e) {
		super(e);
	}

}
