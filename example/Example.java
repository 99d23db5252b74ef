/*
 * Exemplo: grava cada arquivo no DataStore, mostra o UUID e confere o que volta.
 *
 * java -cp "target/classes:target/lib/*" example/Example.java PORT FILE...
 */
import br.jus.tjse.binarios.api.DataStoreRemoteProxy;
import br.jus.tjse.binarios.api.EndpointList;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class Example {
	public static void main(String[] args) throws Exception {
		DataStoreRemoteProxy proxy = new DataStoreRemoteProxy("example", EndpointList.LOCAL, Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			byte[] data = Files.readAllBytes(Paths.get(args[i]));
			String uuid = proxy.save(data);
			boolean equal = Arrays.equals(data, proxy.retrieve(uuid));
			System.out.println(args[i] + " (" + data.length + " bytes): " + uuid + (equal ? " equal" : " DIFFERENT"));
		}
	}
}
