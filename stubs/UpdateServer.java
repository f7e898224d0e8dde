// Stand-in for the update server, which cannot be had here: HTTPS on localhost with a self-signed certificate.
// GET /bootstrap answers one line {"crc32":"<hex>"} with the CRC32 of the given jar, as Main.getCRC32 writes it;
// GET /bootstrap?download answers the jar's bytes. The jar is read again at each request.
// Usage: java stubs/UpdateServer.java <port> <jar> <PKCS12 keystore> <password>
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.zip.CRC32;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        char[] password = args[3].toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(args[2]), password), password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/bootstrap", exchange -> {
            byte[] body = Files.readAllBytes(Path.of(args[1]));
            if (!"download".equals(exchange.getRequestURI().getQuery())) {
                CRC32 checksum = new CRC32();
                checksum.update(body);
                body = ("{\"crc32\":\"" + Long.toHexString(checksum.getValue()) + "\"}\n").getBytes();
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
