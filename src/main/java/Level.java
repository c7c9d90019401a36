/**
 * Told about the shots that it fired.
 */
public interface Level {
	void onSpriteHit(Projectile sprite);

	void onSpriteDone(Projectile sprite);
}
