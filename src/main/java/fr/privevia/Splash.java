/*
 * Shows a borderless, transparent 800 by 472 window with a splash image scaled to 500 pixels wide
 * while Main checks and downloads the launcher.
 */
package fr.privevia;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class Splash extends Application {

    /**
     * Starts true; Main.launch sets it false just before starting the launcher.
     */
    public static final AtomicBoolean isDownloading = new AtomicBoolean(true);

    private final StackPane pane = new StackPane();

    @Override
    public void start(Stage stage) {
        Scene scene = new Scene(pane, 800, 472);
        stage.setTitle("Tytalia");
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.setScene(scene);

        // requireNonNull makes a missing image resource fail at once with a NullPointerException.
        ImageView splashImage = new ImageView(Objects.requireNonNull(this.getClass().getResource("/fr/privevia/images/splash.png")).toExternalForm());
        splashImage.setPreserveRatio(true);
        splashImage.setFitWidth(500);
        stage.getIcons().add(new ImageView(Objects.requireNonNull(this.getClass().getResource("/fr/privevia/images/icon.png")).toExternalForm()).getImage());
        pane.getChildren().add(splashImage);

        // With the transparent stage style, only the image remains visible.
        scene.setFill(Color.TRANSPARENT);
        stage.show();
    }
}
