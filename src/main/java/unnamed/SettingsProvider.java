/*
 * Static access point that hands back the Settings2 singleton.
 */
package unnamed;

public class SettingsProvider
{
    public static Settings2 getSettings()
    {
        return Settings2.getInstance();
    }
}
