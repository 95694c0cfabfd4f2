package battle;

/**
 * One shot in flight during a battle; MapScreen moves it, tests its hit and removes it.
 */
public final class Projectile {
	public float posX, posY, height;
	public float speedX, speedY, heightSpeed;
	public int typeIndex, frame, damage, delay, side, target, phase;

	public Projectile() {
		typeIndex = 0;
		target = -1;
	}
}
