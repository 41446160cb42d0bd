package merlin;

/** Internationalization of user text. Pathfinder ships in English only, so a text is its own translation. */
public class Intl {

    public static String intl(String text) {
        return text;
    }
}
