package branotia;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The files that every static image bundle must hold.
 */
public final class RequiredImageFiles {

    /**
     * If a static bundle lacks any of these, its version is not recorded.
     */
    public static final List<String> NAMES = Collections.unmodifiableList(Arrays.asList("logo.png", "fingerprint.png", "pin.png"));
}
