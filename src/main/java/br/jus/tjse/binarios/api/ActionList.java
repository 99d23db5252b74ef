/*
 * Codes for Packet.action; stream codes travel in the URL's action parameter, others inside the
 * serialized Packet.
 */
package br.jus.tjse.binarios.api;

public final class ActionList {
	public static final int SAVE 			= 1;
	public static final int SAVE_STREAM		= 2;
	public static final int RETRIEVE 		= 3;
	public static final int RETRIEVE_STREAM = 4;
	public static final int QUERY 			= 5;
	
}
