// Stand-in for the theme (skin) library's ThemeSettings (not served by Maven): keeps the current
// theme name and type, saves them, and init restores the saved theme at start.
package theme.manager;

import android.app.Application;
import android.content.SharedPreferences;

public class ThemeSettings {
    private static final ThemeSettings INSTANCE = new ThemeSettings();
    private SharedPreferences prefs;
    // null: the default theme
    private String themeName;
    private int themeType;

    public static ThemeSettings getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Application app) {
        prefs = app.getSharedPreferences("theme_settings", 0);
        themeName = prefs.getString("name", null);
        themeType = prefs.getInt("type", 0);
    }

    public synchronized void applyTheme(String name, int type) {
        themeName = name;
        themeType = type;
        if (prefs != null) prefs.edit().putString("name", name).putInt("type", type).apply();
    }

    public void restoreDefaultTheme() {
        applyTheme(null, 0);
    }

    public synchronized String getThemeName() {
        return themeName;
    }

    public synchronized int getThemeType() {
        return themeType;
    }
}
