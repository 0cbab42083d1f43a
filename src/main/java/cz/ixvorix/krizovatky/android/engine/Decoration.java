/*
 * Describes a scenery item (house, house block or other) placed on one tile. It is built from a
 * DecorInfo, records its size, image name, flips and rotation, and computes where it is drawn.
 * getRenderPosition shifts a copy of the stored position by an amount that depends on the tile
 * index and category, so the item sits against a chosen edge. The stored position itself is never
 * changed.
 */
package cz.ixvorix.krizovatky.android.engine;

import cz.ixvorix.krizovatky.android.Config;
import cz.ixvorix.krizovatky.android.util.Point;
import cz.ixvorix.krizovatky.android.util.RenderPosition;

import java.io.Serializable;

public class Decoration implements Serializable {
	
	public enum Category {
		HOUSE("house"),
		OTHER("other"),
		HOUSE_BLOCK("house_block");
		
		private String type;
		
		private Category(String type) {
			this.type = type;
		}
		
		/**
		 * Matches the upper-cased input against the constant names, not the lowercase type
		 * strings; "house_block" becomes "HOUSE_BLOCK" and maps to HOUSE_BLOCK. Unknown names
		 * throw IllegalArgumentException.
		 */
		public static Category fromString(String string) {
			String s = string.toUpperCase();
			Category tc;
			if (HOUSE.toString().equals(s)) {
				tc = HOUSE;
			} else if (OTHER.toString().equals(s)) {
				tc = OTHER;
			} else if (HOUSE_BLOCK.toString().equals(s)) {
				tc = HOUSE_BLOCK;
			} else {
				throw new IllegalArgumentException("unknown category: " + s);
			}
			return tc;
		}
	}
	
	private int tileIndex;
	private Category category;
	private String image;
	private double length;
	private double width;
	/**
	 * Both flags can only be turned on; nothing shown clears them.
	 */
	private boolean hFlip, vFlip;
	private int rotationAngle;
	private Point position;

	/**
	 * This constructor leaves category and position null, so getRenderPosition needs an instance
	 * built with the DecorInfo constructor.
	 */
	public Decoration(int tileIndex) {
		this.tileIndex = tileIndex;
	}

	public Decoration(Config.DecorInfo decorInfo, int tileIndex, Point position) {
		this(tileIndex);
		this.category = decorInfo.category;
		this.image = decorInfo.name;
		this.length = decorInfo.length;
		this.width = decorInfo.width;
		this.position = position;
	}

	public int getTileIndex() {
		return tileIndex;
	}

	public Category getCategory() {
		return category;
	}

	public int getRotationAngle() {
		return rotationAngle;
	}

	public void setRotationAngle(int rotationAngle) {
		this.rotationAngle = rotationAngle;
	}

	/**
	 * Transform values other than the two flips are ignored.
	 */
	public void setFlip(Positions.Transform flipped) {
		if (flipped.equals(Positions.Transform.FLIP_HORIZONTAL)) {
			hFlip = true;
		} else if (flipped.equals(Positions.Transform.FLIP_VERTICAL)) {
			vFlip = true;
		}
	}

	public boolean isFlipped(Positions.Transform flipped) {
		if (flipped.equals(Positions.Transform.FLIP_HORIZONTAL)) {
			return hFlip;
		} else if (flipped.equals(Positions.Transform.FLIP_VERTICAL)) {
			return vFlip;
		}
		return false;
	}

	public boolean isFlipped() {
		return hFlip || vFlip;
	}

	public String getImage() {
		return image;
	}

	public RenderPosition getRenderPosition() {
		RenderPosition pos = new RenderPosition();
		pos.length = length;
		pos.width = width;
		// Copied so the offsets below do not move the stored position.
		pos.position = new Point(position);
		// House blocks move only on tiles 1, 3, 5 and 7; other indices keep the stored position.
		if (category.equals(Category.HOUSE_BLOCK)) {
			switch (tileIndex) {
				case 1 : pos.position.y += (1 / 3d) - width;
					break;
				case 3: pos.position.x += (1 / 3d) - length;
					break;
				// On tiles 5 and 7 a coordinate is set outright to 0 rather than shifted.
				case 5: pos.position.x = 0.0; 
					break;
				case 7: pos.position.y = 0.0; 
					pos.position.x += (1 / 3d) - length;
					break;
			}
		} else {
			// For other items on tiles 0 to 3, the y offset is a third minus the width. For
			// example, with width 0.1 on tile 1, y grows by about 0.233, and a length of 0.2 also
			// adds about 0.133 to x.
			if (tileIndex <= 3) {
				pos.position.y += (1 / 3d) - width;
			}
			if (tileIndex == 1 || tileIndex == 8 || tileIndex == 7) {
				pos.position.x += (1 / 3d) - length;
			}
		}
		// The pivot sits at the origin corner.
		pos.pivot = new Point(0.0, 0.0);
		return pos;
	}

	public double getLength() {
		return length;
	}

	public double getWidth() {
		return width;
	}
}
