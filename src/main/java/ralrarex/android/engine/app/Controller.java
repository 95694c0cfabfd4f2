package ralrarex.android.engine.app;

/**
 * The type of MapScreen's controller field; no member of it is used.
 */
public final class Controller {
}
