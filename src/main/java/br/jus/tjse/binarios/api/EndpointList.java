package br.jus.tjse.binarios.api;

public final class EndpointList {
	public static final String LOCAL 			= "localhost";
	/**
	 * DESENVOLVIMENTO and HOMOLOGACAO hold the same host.
	 */
	public static final String DESENVOLVIMENTO 	= "172.17.1.72";
	public static final String HOMOLOGACAO 		= "172.17.1.72";
	public static final String PRODUCAO 		= "172.17.1.79";
	
}
