package c.a.a;

/**
 * Stand-in for the decoder that hides the app's own strings (SecretsManager's values). It decodes
 * nothing and holds no text: every value is an empty string, so the app runs without the secrets.
 */
public final class a_2 {

    private a_2() {
    }

    public static String a(long key) {
        return "";
    }
}
