package br.jus.tjse.binarios.api;

import br.jus.tjse.binarios.api.exceptions.DataStoreServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public final class DataStoreRemoteProxy implements Cloneable {
	@Override
	public Object clone() throws CloneNotSupportedException {
		DataStoreRemoteProxy copy = (DataStoreRemoteProxy) super.clone();
		copy.payload = new Packet();
		copy.payload.application = this.payload.application;
		copy.payload.year = this.payload.year;
		return copy;
	}

	private Packet payload = new Packet();
	private String endpoint;
	private int port = 80;
	private int timeout = 60000;
	private int smallBinarySize = 10485760;
	 
	
	/**
	 * DataStore em Cluster
	 * 
	 * @param application
	 *            Identificacao do sistema
	 * @param endpoint
	 *            Endereco do cluster
	 */
	public DataStoreRemoteProxy(String application, String endpoint) {
		this.payload.application = application;
		this.endpoint = endpoint;
	}

	/**
	 * DataStore em single server
	 * 
	 * @param application
	 *            Identificacao do sistema
	 * @param endpoint
	 *            Endereco da funcao webserver
	 */
	public DataStoreRemoteProxy(String application, String endpoint, int port) {
		this.payload.application = application;
		this.endpoint = endpoint;
		this.port = port;
	}

	/**
	 * Ano dos arquivos. Opcional.
	 * 
	 * @param year
	 *            AAAA
	 */
	public void setYear(int year) {
		this.payload.year = year;
	}

	/**
	 * Tempo limite (em milisegundos) para conectar e transferir.
	 * 
	 * @param miliseconds
	 *            Tempo de timeout. Padrao: 60000
	 */
	public void setTimeOut(int miliseconds) {
		this.timeout = miliseconds;
	}

	/**
	 * Salva arquivo no DataStore. O proprio proxy identifica se deve usar
	 * transferencia direta ou via stream.
	 * 
	 * @param data
	 *            Conteudo do arquivo para gravacao
	 * @return UUID do arquivo gravado
	 * @throws DataStoreServiceException
	 *             In case of problems
	 */
	public String save(byte[] data) throws DataStoreServiceException {
		this.payload.uuid = UUID.nameUUIDFromBytes(data);

		if (fileExists())
			return this.payload.uuid.toString();

		this.payload.data = data;

		this.payload.fileType = getFileType();
		if (this.payload.fileType == FileType.SMALL) {
			this.payload.action = ActionList.SAVE;
			smallRequest();
		} else {
			this.payload.action = ActionList.SAVE_STREAM;
			largeRequest();
		}

		return payload.uuid.toString();
	}

	/**
	 * Recupera arquivo do DataStore.<br>
	 * O proprio proxy identifica se deve usar transferencia direta ou via
	 * stream.
	 * 
	 * @param uuid
	 *            UUID do arquivo
	 * @return conteudo do arquivo
	 * @throws DataStoreServiceException
	 *             In case of problems
	 */
	public byte[] retrieve(String uuid) throws DataStoreServiceException {
		this.payload.uuid = UUID.fromString(uuid);

		if (!fileExists())
			throw new DataStoreServiceException("Binary not found.");

		this.payload.data = null;

		if (this.payload.fileType == FileType.SMALL) {
			this.payload.action = ActionList.RETRIEVE;
			this.smallRequest();
		} else {
			this.payload.action = ActionList.RETRIEVE_STREAM;
			this.largeResponse();
		}

		return payload.data;
	}

	/**
	 * Consulta no DataStore para verificar se o binario existe
	 * 
	 * @return Existente: true; Inexistente: false
	 * @throws DataStoreServiceException
	 *             In case of problems
	 */
	private boolean fileExists() throws DataStoreServiceException {
		this.payload.action = ActionList.QUERY;
		smallRequest();
		return this.payload.exist;
	}

	/**
	 * Verifica o tamanho do arquivo a ser enviado
	 * 
	 * @return tipo do arquivo - pequeno 1 / grande 2
	 */
	private int getFileType() {
		return (this.payload.data.length < this.smallBinarySize) ? FileType.SMALL : FileType.LARGE;
	}

	/**
	 * Transferencia simples
	 * 
	 * @return Pacote de dados proxy remoto
	 * @throws DataStoreServiceException
	 *             In case of problems
	 */
	private Packet smallRequest() throws DataStoreServiceException {
		ObjectOutputStream oos = null;
		ObjectInputStream ois = null;
		try {
			String href = "";
			if ((this.payload.action == ActionList.SAVE) || (this.payload.action == ActionList.RETRIEVE)) {
				href = "DataStoreService";
			} else if (this.payload.action == ActionList.QUERY) {
				href = "DataQueryService";
			}
			URL url = new URL("http://" + this.endpoint + ":" + this.port + "/DataStore/" + href);
			URLConnection con = url.openConnection();
			if (con instanceof HttpURLConnection) {
				HttpURLConnection httpCon = (HttpURLConnection) con;
				httpCon.setInstanceFollowRedirects(false);
				httpCon.setRequestMethod("PUT");
				con.setConnectTimeout(this.timeout);
				con.setReadTimeout(this.timeout);
			}
			con.setDoOutput(true);
			con.setDoInput(true);

			oos = new ObjectOutputStream(con.getOutputStream());
			oos.writeObject(this.payload);
			oos.flush();

			ois = new ObjectInputStream(con.getInputStream());
			this.payload = (Packet) ois.readObject();
		} catch (SocketTimeoutException ste) {
			throw new DataStoreServiceException("Timeout (" + (this.timeout / 1000) + " seconds).");
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new DataStoreServiceException("Service unavaliable or invalid endpoint configuration.");
		} catch (ClassNotFoundException cnfe) {
			throw new DataStoreServiceException("The server return a invalid packet.");
		} catch (Exception e) {
			throw new DataStoreServiceException("Unexpected error.");
		} finally {
			IOUtils.closeQuietly(oos);
			IOUtils.closeQuietly(ois);
		}

		if (this.payload.error == null)
			return this.payload;

		throw new DataStoreServiceException(this.payload.error);
	}

	/**
	 * Transfere um arquivo em stream, sem serializar o objeto
	 * 
	 * @return Pacote de dados proxy remoto
	 * @throws DataStoreServiceException
	 *             In case of problems
	 */
	private Packet largeRequest() throws DataStoreServiceException {
		ObjectInputStream ois = null;
		try {
			String href = "http://" + this.endpoint + ":" + this.port + "/DataStore/DataStoreStreamService?";
			href = href.concat("key=" + this.payload.application);
			href = href.concat("&action=" + this.payload.action);
			if (this.payload.year != null)
				href = href.concat("&year=" + this.payload.year);
			href = href.concat("&uuid=" + this.payload.uuid);

			URL url = new URL(href);
			URLConnection con = url.openConnection();
			if (con instanceof HttpURLConnection) {
				HttpURLConnection httpCon = (HttpURLConnection) con;
				httpCon.setInstanceFollowRedirects(false);
				httpCon.setRequestMethod("PUT");
				con.setConnectTimeout(this.timeout);
				con.setReadTimeout(this.timeout);
			}
			con.setDoOutput(true);
			con.setDoInput(true);
			con.getOutputStream().write(this.payload.data);
			con.getOutputStream().flush();

			ois = new ObjectInputStream(con.getInputStream());
			this.payload = (Packet) ois.readObject();
		} catch (SocketTimeoutException ste) {
			throw new DataStoreServiceException("Timeout (" + (this.timeout / 1000) + " seconds).");
		} catch (IOException ioe) {
			throw new DataStoreServiceException("Service unavaliable or invalid endpoint configuration.");
		} catch (ClassNotFoundException cnfe) {
			throw new DataStoreServiceException("The server return a invalid packet.");
		} catch (Exception e) {
			throw new DataStoreServiceException("Unexpected error.");
		} finally {
			IOUtils.closeQuietly(ois);
		}

		if (this.payload.error == null)
			return this.payload;

		throw new DataStoreServiceException(this.payload.error);
	}

	/**
	 * Recebe arquivo em stream, sem serializar objeto
	 * 
	 * @return Pacote de dados proxy remoto
	 * @throws DataStoreServiceException
	 *             In case of problems
	 */
	private Packet largeResponse() throws DataStoreServiceException {
		InputStream is = null;
		try {
			String href = "http://" + this.endpoint + ":" + this.port + "/DataStore/DataStoreStreamService?";
			href = href.concat("key=" + this.payload.application);
			href = href.concat("&action=" + this.payload.action);
			if (this.payload.year != null)
				href = href.concat("&year=" + this.payload.year);
			href = href.concat("&uuid=" + this.payload.uuid);

			URL url = new URL(href);
			URLConnection con = url.openConnection();
			if (con instanceof HttpURLConnection) {
				HttpURLConnection httpCon = (HttpURLConnection) con;
				httpCon.setInstanceFollowRedirects(false);
				httpCon.setRequestMethod("PUT");
				con.setConnectTimeout(this.timeout);
				con.setReadTimeout(this.timeout);
			}
			con.setDoOutput(true);

			is = con.getInputStream();
			this.payload.data = IOUtils.toByteArray(is);

		} catch (SocketTimeoutException ste) {
			throw new DataStoreServiceException("Timeout (" + (this.timeout / 1000) + " seconds).");
		} catch (IOException ioe) {
			throw new DataStoreServiceException("Service unavaliable or invalid endpoint configuration.");
		} catch (Exception e) {
			throw new DataStoreServiceException("Unexpected error.");
		} finally {
			IOUtils.closeQuietly(is);
		}

		if (this.payload.error == null)
			return this.payload;

		throw new DataStoreServiceException(this.payload.error);
	}

}
