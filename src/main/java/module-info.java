/**
 * Declares the JavaFX, desktop and JSON dependencies and exports the package.
 */
module fr.privevia {
    requires javafx.graphics;
    requires java.desktop;
    requires org.json;
    exports fr.privevia;
}
