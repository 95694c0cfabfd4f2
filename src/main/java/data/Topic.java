package data;

/**
 * A topic that missions raise: its level, the level cap and the cooldown before it can rise again.
 */
public final class Topic {
	public int level;
	public int maxLevel;
	public int cooldown;
}
