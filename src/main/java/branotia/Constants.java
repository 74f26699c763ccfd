package branotia;

import java.util.Locale;

/**
 * Locale.US keeps timestamp digits the same whatever the device's locale.
 */
public final class Constants {

    /**
     * One fixed locale for every text the SDK signs or sends, whatever the device's locale.
     */
    public static final Locale APP_LOCALE = Locale.US;
}
