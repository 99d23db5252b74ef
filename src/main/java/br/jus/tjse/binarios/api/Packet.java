package br.jus.tjse.binarios.api;

import java.io.Serializable;
import java.util.UUID;

public class Packet implements Serializable {
	private static final long serialVersionUID = 479378577674744419L;
	
	public byte[]	data = null; // dados do arquivo transferido
	public UUID 	uuid = null; // uuid do arquivo a ser manipulado
	public int action; // acao a ser efetuada
	public Integer year; // Ano referente ao arquivo
	public String application = null; // Nome do sistema
	public String error = null; // Mensagem em caso de erro
	public boolean exist = false; // Usado em fileExists() - Verificacao se arquivo existe ou nao
	public int fileType = FileType.SMALL; // O limite prefixado para transferencia serializada e 10 MB

}
