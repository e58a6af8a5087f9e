/*
 * Keeps a fixed pool of bodies in which visibility marks a slot as in use. findFreeSprite hands
 * out an invisible one, and updateSprites advances the visible ones, hiding any that reach the
 * bounds or stand on a cell for which the tile layer's collisionAt returns nonzero. paintSprites
 * draws what is still visible.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteManager {
	public Body[] sprites;
	public int minX, minY;
	/**
	 * With the default bounds, only positions at or below zero hide a sprite.
	 */
	public int maxX = Integer.MAX_VALUE;
	public int maxY = Integer.MAX_VALUE;
	public TileLayer tileLayer;
	
	public SpriteManager (Body[] sprites) {
		this.sprites = sprites;
	}
	public Body findFreeSprite () {
		for (int i = sprites.length - 1; i >= 0; i--) {
			Body sprite = sprites[i];
			if (!sprite.visible) return sprite;
		}
		return null;
	}
	public Body[] getSprites() {
		return sprites;
	}
	public void paintSprites (Graphics g, int scrollX, int scrollY) {
		for (int i = sprites.length - 1; i >= 0; i--) if (sprites[i].visible) sprites[i].draw(g, scrollX, scrollY);
	}
	public void updateSprites () {
		Body sprite;
		for (int i = sprites.length - 1; i >= 0; i--) {
			sprite = sprites[i];
			if (sprite.visible) {
				if (sprite.posX <= minX || sprite.posX >= maxX || sprite.posY <= minY || sprite.posY >= maxY) {
					sprite.setVisible(false);
					sprite.update();
				} else if (tileLayer != null && tileLayer.collisionAt(sprite) != 0) {
					sprite.setVisible(false);
					sprite.update();
				} else {
					sprite.update();
				}
			}
		}
	}	
}
