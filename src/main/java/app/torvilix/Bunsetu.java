package app.torvilix;

import java.util.ArrayList;

/**
 * One phrase of a search request: its independent word, the attached word, the original forms and
 * the end form.
 */
public final class Bunsetu {
    private final String jiritugo;
    private final String fuzokugo;
    private final ArrayList original;
    private final String shuusi;

    public Bunsetu(String jiritugo, String fuzokugo, ArrayList original, String shuusi) {
        this.jiritugo = jiritugo;
        this.fuzokugo = fuzokugo;
        this.original = original;
        this.shuusi = shuusi;
    }

    public String getJiritugo() { return jiritugo; }
    public String getFuzokugo() { return fuzokugo; }
    public ArrayList getOriginal() { return original; }
    public String getShuusi() { return shuusi; }
}
