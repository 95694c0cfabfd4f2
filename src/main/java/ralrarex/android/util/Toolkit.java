package ralrarex.android.util;

/**
 * MapScreen keeps one as its helper; no member of it is used.
 */
public final class Toolkit {
}
