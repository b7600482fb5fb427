package game;

/**
 * Debug output of the game, printed to the console.
 */
public final class Logger {

    private Logger() {
    }

    /**
     * Every message goes to standard output, with no level or filter.
     */
    public static void log(String message) {
        System.out.println(message);
    }
}
