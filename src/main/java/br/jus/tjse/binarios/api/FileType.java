/*
 * Size classes the proxy sets: SMALL below 10485760 bytes, otherwise LARGE.
 */
package br.jus.tjse.binarios.api;

public final class FileType {
	public static final int SMALL	= 1;
	public static final int LARGE	= 2;
	
}
