// Stand-in for the game launcher, which cannot be had here: prints one line and exits
// with the status in the environment variable LAUNCHER_EXIT (0 when unset).
public class Launcher {

    public static void main(String[] args) {
        System.out.println("Launcher stand-in started");
        System.exit(Integer.parseInt(System.getenv().getOrDefault("LAUNCHER_EXIT", "0")));
    }
}
