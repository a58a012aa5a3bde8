// Stand-in for the Bukkit API, which cannot be had here: only what GracePlugin and the stand-in server call.
package org.bukkit;

public enum ChatColor {
    BLUE('9'), DARK_RED('4'), GOLD('6'), GRAY('7'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** Turns altChar followed by a colour or format code into the section-sign form. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        // Keeps the code's case here; Bukkit lowercases it, so &A becomes §a.
        return text.replaceAll(java.util.regex.Pattern.quote(String.valueOf(altChar)) + "([0-9a-fk-orA-FK-OR])", "§$1");
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
