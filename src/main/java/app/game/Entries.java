package app.game;

/**
 * The pages that map commands of type 1 open, by page number.
 */
public final class Entries {
	private Entries() {
	}

	public static PageScreen get( final int id ) {
		return new PageScreen( id );
	}
}
