package fr.privevia;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javafx.application.Application;
import javafx.application.Platform;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JOptionPane;

import org.json.JSONException;
import org.json.JSONObject;

public class Main {

    /**
     * Launcher file.
     */
    private final File launcher = getAppDirAccordingToOs();

    /**
     * Base URL of the update server, set by the system property bootstrap.server.
     */
    private static final String SERVER = System.getProperty("bootstrap.server", "https://updates.example");

    public static void main(String[] args) {
        System.setProperty("https.protocols", "TLSv1.2,TLSv1.3");
        new Main();
    }

    public Main() {
        Thread bootstrapThread = new Thread(() -> Application.launch(Splash.class));
        bootstrapThread.start();
        this.run();
    }

    /**
     * Run method is responsive for checking if the launcher is up-to-date and launch the launcher.
     */
    public void run() {
        if (launcher.exists()) {
            try {
                String existCrc32 = getCRC32(launcher.toPath());

                URL url = new URL(SERVER + "/bootstrap");
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                String jsonString;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    jsonString = Objects.requireNonNullElse(reader.readLine(), "");
                }

                JSONObject obj = new JSONObject(jsonString);

                if (!existCrc32.equals(obj.getString("crc32"))) {
                    download();
                }
                launch();
            } catch (IOException | JSONException e) {
                JOptionPane.showMessageDialog(null, "Impossible de récupérer la version du launcher, veuillez vérifier votre connexion internet.\n", "Erreur de connexion (Err-0)", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            try {
                download();
                launch();
            } catch (IOException e) {
                JOptionPane.showMessageDialog(null, "Serveur de téléchargement indisponible ou accès fichier non permise.\n", "Erreur de téléchargement (Err-1)", JOptionPane.ERROR_MESSAGE);
            }
        }
        System.exit(0);
    }

    /**
     * Launch method is responsive for launching the launcher
     */
    private void launch() {
        Splash.isDownloading.set(false);
        try {
            String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            ProcessBuilder processBuilder = new ProcessBuilder(javaBin, "-jar", launcher.toString());
            processBuilder.redirectErrorStream(true); // Rediriger la sortie d'erreur vers la sortie standard

            Process process = processBuilder.start();

            // Thread pour lire et vider la sortie du processus
            Thread logThread = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Vider le flux de sortie (vous pouvez également le journaliser ici si nécessaire)
                        System.out.println(line);
                    }
                } catch (IOException ignored) {}
            });
            logThread.start();

            // Thread pour surveiller la durée de vie du processus
            Thread monitorThread = new Thread(() -> {
                Platform.exit();
                try {
                    int exitCode = process.waitFor();
                    if (exitCode != 0) {
                        JOptionPane.showMessageDialog(null, "Le JAR s'est terminé avec un code de sortie non nul : " + exitCode, "Erreur de processus", JOptionPane.ERROR_MESSAGE);
                    }
                } catch (InterruptedException e) {
                    JOptionPane.showMessageDialog(null, "Une erreur inattendue s'est produite.\n" + e.getMessage(), "Échec d'exécution du JAR", JOptionPane.ERROR_MESSAGE);
                }
            });
            monitorThread.start();

            // Attendre la fin du thread de journalisation
            logThread.join();

            // Attendre la fin du thread de surveillance
            monitorThread.join();

        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, "Une erreur inattendue s'est produite.\n" + e.getMessage(), "Échec d'exécution du JAR", JOptionPane.ERROR_MESSAGE);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Download the launcher from the server
     * @throws IOException due to the download
     */
    private void download() throws IOException {
        URL launcherURL = new URL(SERVER + "/bootstrap?download");
        launcher.getParentFile().mkdirs();
        launcher.delete();
        try (InputStream in = launcherURL.openStream()) {
            Files.copy(in, launcher.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }


    /**
     * Check the os of the machine and return the appropriate launcher file
     * @return the appropriate launcher file
     */
    private File getAppDirAccordingToOs() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            return new File(System.getenv("APPDATA") + "\\.tytalia/Launcher/launcher.jar");
        } else if (os.contains("mac")) {
            return new File(System.getProperty("user.home") + "/Library/Application Support/.tytalia/Launcher/launcher.jar");
        } else {
            return new File(System.getProperty("user.home") + "/.tytalia/Launcher/launcher.jar");
        }
    }

    /**
     * Get the crc32 of a local file
     * @param path the file to checksum
     * @return string hexadecimal crc32
     * @throws IOException if the file can't be read
     */
    public static String getCRC32(Path path) throws IOException {
        Checksum checksum = new CRC32();
        byte[] bytes = Files.readAllBytes(path);
        checksum.update(bytes, 0, bytes.length);
        return Long.toHexString(checksum.getValue());
    }
}
