/*
 * Holds a traffic sign's image and size, copied from its sign info, with the tile index and point
 * where it is placed, and turns these into a render position rotated by tile index.
 */
package cz.ixvorix.krizovatky.android.engine;

import cz.ixvorix.krizovatky.android.Config;
import cz.ixvorix.krizovatky.android.util.Point;
import cz.ixvorix.krizovatky.android.util.RenderPosition;

import java.io.Serializable;

/**
 * Traffic sign
 */
public class Sign implements Serializable {

    private String image;
    private double length;
    private double width;
    /**
     * Picks the rotation in getRenderPosition; indexes 1 to 8 are handled.
     */
    private int tileIndex;
    private Point position;

    public enum Type {
        RIGHT_ON_WAY, BROADWAY, STOP
    }

    public Sign(Config.SignInfo signInfo, int tileIndex, Point position) {
        this.image = signInfo.image;
        this.length = signInfo.length;
        this.width = signInfo.width;
        this.position = position;
        this.tileIndex = tileIndex;
    }

    public String getImage() {
        return image;
    }

    /**
     * Each call builds a new RenderPosition that shares this sign's position point.
     */
    public RenderPosition getRenderPosition() {
        RenderPosition pos = new RenderPosition();
        pos.position = position;
        pos.pivot = new Point(1.0, 0.5);
        // The angle is (tileIndex - 4) * 45 degrees, so tile 2 gives -90 and tile 8 gives 180;
        // tile 4 or any other value leaves the angle unset here.
        switch (tileIndex) {
        case 1:
           pos.rotationAngle = -135;
         break;
        case 2:
            pos.rotationAngle = -90;
          break;
        case 3:
            pos.rotationAngle = -45;
         break;
        case 5:
            pos.rotationAngle = 45;
         break;
        case 6:
            pos.rotationAngle = 90;
          break;
        case 7:
            pos.rotationAngle = 135;
         break;
        case 8:
            pos.rotationAngle = 180;
          break;
        default:
          break;
        }

        return pos;
    }

    public double getLength() {
        return length;
    }

    public double getWidth() {
        return width;
    }
}
