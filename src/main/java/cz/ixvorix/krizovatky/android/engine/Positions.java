package cz.ixvorix.krizovatky.android.engine;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Random;

/**
 * Wrapper for position definition. It keeps an array boolean values for each
 * allowed position. It can construct this array from one integer value and
 * provides some basic functionality on these definitions.
 */
public class Positions implements Serializable {

    /**
     * Fixed so that instances serialized earlier stay readable; change it only when the serialized
     * form changes incompatibly.
     */
    private static final long serialVersionUID = -6875063888903772637L;

    public static final int MIN_POSITION = 1;
    public static final int MAX_POSITION = 8;

    /**
     * Side of the crossing.
     */
    public static enum Direction {
        LEFT, STRAIGHT, RIGHT
    }

    /**
     * Kind of transformation.
     */
    public static enum Transform {
        FLIP_VERTICAL, FLIP_HORIZONTAL, ROTATE_RIGHT
    }

    /**
     * The index is the source position and the value is where it goes. Entries 0 and 9 map to
     * themselves so each table spans the whole ten-slot array.
     */
    private static final int[] MAP_HORIZONTAL_FLIP
            = { 0, 3, 2, 1, 8, 7, 6, 5, 4, 9 };

    private static final int[] MAP_VERTICAL_FLIP
            = { 0, 7, 6, 5, 4, 3, 2, 1, 8, 9 };

    /**
     * Moves every position on by two, wrapping 7 to 1 and 8 to 2.
     */
    private static final int[] MAP_ROTATE_RIGHT
            = { 0, 3, 4, 5, 6, 7, 8, 1, 2, 9 };


    /**
     * Ten slots indexed 0 to 9. Only 1 to 8 are real positions, but digits 0 and 9 of a packed
     * value also land here.
     */
    private boolean[] positions;


    /**
     * Each decimal digit of <code>packedDef</code> marks a set position.
     */
    public Positions(int packedDef) {
        // For example, 135 sets 1, 3 and 5. Zero or a negative value leaves every slot clear.
        this.positions = unpackPositions(packedDef);
    }


    public Positions(final Positions positions) {
        // getPositions returns a fresh array, so the two objects never share state.
        this.positions = positions.getPositions();
    }


    public boolean contains(int pos) {
        // Unlike isSet, out-of-range values give false instead of an array index exception.
        return (pos >= 0) && (pos < positions.length) && positions[pos];
    }


    /**
     * Clears all positions in the object.
     */
    public void clearAll() {
        for (int i = 0; i < positions.length; i++) {
            positions[i] = false;
        }
    }


    /**
     * Sets all positions in the object.
     */
    public void setAll() {
        for (int i = 0; i < positions.length; i++) {
            positions[i] = true;
        }
    }


    /**
     * Sets the value for a position.
     */
    public void set(int pos) {
        positions[pos] = true;
    }


    /**
     * Throws for pos outside 0 to 9; use contains when the range is not known.
     */
    public boolean isSet(int pos) {
        return positions[pos];
    }


    /**
     * Clears the value for a position.
     */
    public void clear(int pos) {
        positions[pos] = false;
    }


    public boolean isEmpty() {
        for (boolean pos : positions) {
            if (pos) {
                return false;
            }
        }
        return true;
    }


    /**
     * Returns a randomly picked position from allowed ones.
     * Returns -1 when no allowed position exists.
     */
    public int random() {
        // Each set slot, including 0 or 9 if set, is picked with equal chance. A new Random is
        // made on every call.
        int[] array = toArray();
        return (array.length > 0 ?
                array[new Random().nextInt(array.length)] : -1);
    }


    /**
     * Returns new array with the same content.
     */
    public boolean[] getPositions() {
        boolean[] toReturn = new boolean[positions.length];
        System.arraycopy(positions, 0, toReturn, 0, positions.length);
        return toReturn;
    }


    /**
     * Digits are read from the least significant end, and a repeated digit just sets the same slot
     * again.
     */
    private boolean[] unpackPositions(int packedPositions) {
        boolean[] data = new boolean[MAX_POSITION + 2];
        Arrays.fill(data, false);

        while (packedPositions > 0) {
            data[packedPositions % 10] = true;
            packedPositions /= 10;
        }

        return data;
    }


    public int[] toArray() {
        // Sized for every slot being set. buffIdx stays -1 when nothing is set, which gives an
        // empty result in ascending order otherwise.
        int[] buff = new int[positions.length];
        int buffIdx = -1;
        for (int i = 0; i < buff.length; i++) {
            if (contains(i)) {
                buff[++buffIdx] = i;
            }
        }
        int[] positions = new int[buffIdx + 1];
        if (buffIdx > -1) {
            System.arraycopy(buff, 0, positions, 0, positions.length);
        }
        return positions;
    }


    public static boolean isCorner(int pos) {
        // Odd positions are corners. Negative odd values give -1 in Java and so count as
        // non-corner.
        return pos % 2 == 1;
    }


    /**
     * @param positionSrc
     * non-zero
     * @param positionDst
     * non-zero
     * @return direction of path from positionSrc to positionDst
     */
    public static Direction getDirection(int positionSrc, int positionDst) {
        // Measures the destination against the straight line from the source. The opposite of the
        // source is STRAIGHT, and the source itself yields null.
        return getDirection(
                positionDst,
                positionSrc,
                Positions.getStraitPosition(positionSrc));
    }


    private static void checkPosition(int pos) {
        if (pos < MIN_POSITION || pos > MAX_POSITION) {
            throw new IllegalArgumentException("wrong position " + pos);
        }
    }

    /**
     * @param pos
     * non-zero
     * @param posPathSrc
     * non-zero
     * @param posPathDst
     * non-zero
     * @return direction of pos from path
     */
    public static Direction getDirection(
            final int pos, final int posPathSrc, final int posPathDst) {

        checkPosition(pos);
        checkPosition(posPathSrc);
        checkPosition(posPathDst);

        Direction direction;

        // Zero-based indices; stepping up from the source index is the LEFT side. Path 1 to 5 puts
        // 2, 3, 4 on LEFT and 6, 7, 8 on RIGHT; path 5 to 1 puts 6, 7, 8 on LEFT.
        int index = pos - MIN_POSITION;
        int srcIndex = posPathSrc - MIN_POSITION;
        int dstIndex = posPathDst - MIN_POSITION;

        // Null rather than an exception when pos is the path's own start.
        if (pos == posPathSrc) {
            direction = null;
        } else if (pos == posPathDst) {
            direction = Direction.STRAIGHT;
        } else if (srcIndex < dstIndex) {
            if (index > srcIndex && index < dstIndex) {
                direction = Direction.LEFT;
            } else {
                direction = Direction.RIGHT;
            }
        } else {
            if (index < srcIndex && index > dstIndex) {
                direction = Direction.RIGHT;
            } else {
                direction = Direction.LEFT;
            }
        }

        return direction;
    }


    /**
     * @param position
     * non-zero
     * @return position to a direction of strait path
     */
    public static int getStraitPosition(int position) {
        // Opposite position, four steps round the ring of eight: 1 gives 5 and 6 gives 2. The
        // argument is not range-checked here.
        return (position - MIN_POSITION + (MAX_POSITION / 2)) % MAX_POSITION +
                MIN_POSITION;
    }


    /**
     * Returns transformed (flipped or rotated) positions.
     */
    public Positions transform(Transform direction) {
        Positions result = new Positions(0);
        int[] map;

        switch (direction) {
        case FLIP_HORIZONTAL:
            map = MAP_HORIZONTAL_FLIP;
            break;
        case FLIP_VERTICAL:
            map = MAP_VERTICAL_FLIP;
            break;
        case ROTATE_RIGHT:
            map = MAP_ROTATE_RIGHT;
            break;
        default:
            return result;
        }

        // Only 1 to 8 are mapped, so slots 0 and 9 are dropped from the result.
        for (int i = MIN_POSITION; i <= MAX_POSITION; i++) {
            if (positions[i]) {
                result.set(map[i]);
            }
        }

        return result;
    }


    public String toString() {
        final StringBuilder sb = new StringBuilder("Positions{");
        // Lists set positions 1 to 8 with no separator. {1,3,5} prints as Positions{135}, the same
        // digits as its packed form.
        for (int i = MIN_POSITION; i <= MAX_POSITION; i++) {
            if (positions[i]) {
                sb.append(i);
            }
        }
        sb.append("}");
        return sb.toString();
    }


    /**
     * @param position
     * non-zero
     * @return right position of the given <code>position</code>
     */
    public int getRightPosition(final int position) {
        checkPosition(position);
        // One step back round the ring: 1 gives 8 and 3 gives 2. Uses no instance state.
        return (position + MAX_POSITION - 2) % MAX_POSITION + MIN_POSITION;
    }


    /**
     * @param position
     * non-zero
     * @return left position of the given <code>position</code>
     */
    public int getLeftPosition(final int position) {
        checkPosition(position);
        // One step forward round the ring: 8 gives 1 and 3 gives 4.
        return position % MAX_POSITION + MIN_POSITION;
    }


    /**
     * @param srcPosition
     * non-zero
     * @param direction
     * @return outgoing positions from <code>srcPosition</code> and
     * <code>direction</code>
     */
    public Positions getOutgoingPositions(
            final int srcPosition, final Direction direction) {

        // Holds only positions set in this object on the chosen side of the source. LEFT and RIGHT
        // exclude the straight position itself.
        Positions outgoingPositions = new Positions(0);

        int straightPosition = Positions.getStraitPosition(srcPosition);

        switch (direction) {
        case STRAIGHT:
            if (isSet(straightPosition)) {
                outgoingPositions.set(straightPosition);
            }
            break;

        case LEFT:
            // Single steps reach the straight position after three moves, so the loop always ends.
            for (int pos = getLeftPosition(srcPosition);
                    pos != straightPosition; pos = getLeftPosition(pos)) {

                if (isSet(pos)) {
                    outgoingPositions.set(pos);
                }
            }
            break;

        case RIGHT:
            for (int pos = getRightPosition(srcPosition);
                    pos != straightPosition; pos = getRightPosition(pos)) {

                if (isSet(pos)) {
                    outgoingPositions.set(pos);
                }
            }
            break;

        default:
            throw new IllegalStateException("wrong direction " + direction);
        }

        return outgoingPositions;
    }


    /**
     * @return count of set positions
     */
    public int size() {
        // Slots 0 and 9 are counted too, so this can exceed what toString lists.
        int size = 0;
        for (boolean pos : positions) {
            if (pos) {
                size++;
            }
        }
        return size;
    }
}
