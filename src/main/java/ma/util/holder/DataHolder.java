/*
 * Wraps a variable list of values and returns them by position; the five fixed getters all go
 * through getData.
 */
package ma.util.holder;


public class DataHolder {


	private Object[] myData;

	public DataHolder(Object... data) {
		myData = data;
	}


	public Object getData0() {
		return getData(0);
	}

	public Object getData1() {
		return getData(1);
	}

	public Object getData2() {
		return getData(2);
	}

	public Object getData3() {
		return getData(3);
	}

	public Object getData4() {
		return getData(4);
	}


	public int dataLength() {
		return myData.length;
	}

	public Object getData(int i) {
		// An index at or past the end, or a null array, gives null instead of throwing. For
		// example, with three values getData4 returns null.
		return (myData == null || i >= myData.length) ? null : myData[i];
	}

	public Object getLast() {
		return getData(myData.length - 1);
	}

}
