/*
 * Static helpers that turn loosely typed values (strings, numbers, booleans) into specific types,
 * read and write JavaBean properties by reflection, and run predicate, transformer and task
 * callbacks over iterables. The property helpers form a chain: getBeanProperties finds matching
 * get/set pairs, the copy methods read each one with getPropertyValue and write it with
 * setPropertyValue, and setPropertyValue coerces through convertValue, which calls the getXxxValue
 * converters. Dotted paths such as "a.b" are resolved one segment at a time, and a Map is treated
 * as a bean whose properties are its keys. No method changes the static fields, so calls share no
 * mutable state and need no particular order.
 */
package ma.util.tools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ma.util.io.FastByteArrayOutputStream;
import ma.util.tools.collections.Predicate;
import ma.util.tools.collections.Task;
import ma.util.tools.collections.Transformer;

public class ValueTool {
		
	/**
	 * Removed by getBigDecimalValue before parsing; replaceAll reads this one-character string as
	 * a regex that matches only that character.
	 */
	private static final String EMPTY_1 = String.valueOf(Character.toChars(160));
	private static final String EMPTY_2 = String.valueOf(Character.toChars(65533));
	
	private static char SPACE = 0x20; //32
	
	/**
	 * replaceWrongSpaces swaps this character for SPACE.
	 */
	private static char WRONG_SPACE = 0x00A0; //160
	
	protected ValueTool() {
	}
	
	/**
	 * Splits on commas, trims each piece and drops blank ones, so "a, ,b " gives [a, b]; a null
	 * argument throws NullPointerException.
	 */
	public static List createList(String csl) {
		List lst = new ArrayList();
		String[] list = csl.split(",");
		for (int i = 0 ; i < list.length ; i++) {
			if (list[i].trim().length() != 0)
				lst.add(list[i].trim());
		}
		return lst;
	}

	/**
	 * Same parsing as createList, but duplicates collapse and order is lost.
	 */
	public static Set createSet(String csl) {
		Set set = new HashSet();
		set.addAll(createList(csl));
		return set;
	}
	
	
	/**
	 * Converts any object to Boolean object.
	 * @param value object
	 * @return null if value is null, boolean value otherwise
	 */
	public static Boolean getBooleanOrNullValue(Object value) {
		return value == null ? null : getBooleanValue(value);
	}
	
	/**
	 * Converts any object to boolean value.
	 * Accepted true,y,yes,on,1 (and number 1) as true, others as false
	 */
	public static boolean getBooleanValue(Object value) {
		boolean result = false;
		if(value != null) {
			if(value instanceof Boolean) {
				result = ((Boolean)value).booleanValue();
			} else if(value instanceof Number) {
				// Only an integer part of exactly 1 counts as true; intValue truncates, so 1.7 is
				// also true and 2 is false.
				result = ( ((Number)value).intValue() == 1);
			} else {
				// Lower-casing makes the text match case-insensitive, so "YES" and "On" are true;
				// any other text, including "0" and "", is false.
				String strVal = value.toString().toLowerCase();
				if("true".equals(strVal) || "y".equals(strVal) || "yes".equals(strVal) || "on".equals(strVal)  || "1".equals(strVal)) {
					result = true;
				}
			}
		}
		return result;
	}
	
	public static Integer getIntegerValue(Object value) {
		// The empty string maps to null, and other text is parsed, so "12" becomes 12 while "abc"
		// throws NumberFormatException; a Number such as 2.9 is truncated to 2.
		return value == null ? null : value instanceof Integer  ? (Integer) value : value instanceof Number  ? new Integer(((Number) value).intValue()) : "".equals(value) ? null : new Integer(String.valueOf(value));
	}
	
	public static Long getLongValue(Object value) {
		// Same rules as getIntegerValue but widened to long, so values above the int range keep
		// their digits.
		return value == null ? null : value instanceof Long  ? (Long) value : value instanceof Number  ? new Long(((Number) value).longValue()) : "".equals(value) ? null : new Long(String.valueOf(value));
	}

	public static int getIntValue(Object value) {
		if (value == null) return 0;
		// Unlike getIntegerValue, null and "" both yield 0 rather than null.
		return value instanceof Number ? ((Number) value).intValue() : "".equals(value) ? 0 : Integer.parseInt(String.valueOf(value));
	}
		
	public static double getDoubleValue(Object value) {
		if (value == null) return 0;
		// A comma is treated as the decimal separator, so "1,5" parses as 1.5.
		return value instanceof Number ? ((Number) value).doubleValue() : "".equals(value) ? 0 : Double.parseDouble(String.valueOf(value).replace(',', '.'));
	}
	
	public static float getFloatValue(Object value) {
		if (value == null) return 0;
		return value instanceof Number ? ((Number) value).floatValue() : "".equals(value) ? 0 : Float.parseFloat(String.valueOf(value));
	}

	/**
	 * Returns the decapitalised names of properties that have both a no-argument getXxx and a
	 * one-argument setXxx; isXxx getters are not considered, and getClass drops out because it has
	 * no setter.
	 */
	public static List<String> getBeanProperties(Object bean) {
		List<String> properties = new ArrayList<String>();
		Method[] methods = bean.getClass().getMethods();
		Set<String> setMethods = new HashSet<String>();
		List<String> getMethods = new ArrayList<String>();
		for (Method method : methods) {
			if ((method.getModifiers() & Modifier.PUBLIC) != 0) {
				String name = method.getName();
				// Names no longer than the prefix itself, such as "get" or "set", have no property
				// part and are skipped.
				if (name.length() <= 3) {
					continue;
				}
				if (name.startsWith("get")) {
					if (method.getParameterTypes().length == 0) {
						getMethods.add(name.substring(3));
					}
				} else if (name.startsWith("set")) {
					if (method.getParameterTypes().length == 1) {
						setMethods.add(name.substring(3));
					}
				}
			}
		}
		for (String name : getMethods) {
			if (setMethods.contains(name)) {
				// Only the first letter is lowered, so a getter/setter pair for "URL" yields
				// "uRL", the form getPropertyValue and setPropertyValue turn back into the same
				// method names.
				properties.add(name.length() == 1 ? name.substring(0, 1).toLowerCase() : name.substring(0, 1).toLowerCase() + name.substring(1));
			}
		}
		return properties;
	}
	
		
	/**
	 * Copies every readable and writable property of the source onto the destination by name;
	 * values are passed as they are, so mutable ones end up shared by both beans.
	 */
	public static void copyBeanProperies(Object dstBean, Object srcBean) {
		List<String> beanProperties = getBeanProperties(srcBean);
		for (String property : beanProperties) {
			Object value = getPropertyValue(srcBean, property);			
			setPropertyValue(dstBean, property, value);
		}
	}
	public static void copyBeanProperiesExt(Object dstBean, Object srcBean) {
		copyBeanProperiesExt(dstBean, srcBean, null);
	}
	
	/*
	 * kopiruje vlastnosti, seznamy, mnoziny a mapy kopiruje do novych instanci, aby nedoslo k provazanosti
	 */
	
	public static void copyBeanProperiesExt(Object dstBean, Object srcBean, String[] notCopy) {
		Set<String> notCopySet = new HashSet<String>();
		if (notCopy != null) {
			for (int i = 0; i < notCopy.length; i++) {
				notCopySet.add(notCopy[i]);
			}			
		}
		List<String> beanProperties = getBeanProperties(srcBean);
		for (String property : beanProperties) {
			if (notCopySet.contains(property)) continue;
			Object value = getPropertyValue(srcBean, property);
			// The new container holds the same element objects, and its concrete type becomes
			// ArrayList, HashSet or HashMap whatever the source used.
			if (value instanceof List) {
				value = new ArrayList((List)value);
			} else if (value instanceof Set){
				value = new HashSet((Set)value);
			} else if (value instanceof Map) {
				value = new HashMap((Map)value);
			}
			setPropertyValue(dstBean, property, value);
		}
	}

	/**
	 * Returns null for a null bean; any reflection failure, including a missing getter, is
	 * rethrown as IllegalStateException whose message includes the original exception text.
	 */
	public static Object getPropertyValue(Object bean, String property) {
		Object o = null;
		if (bean != null) {
			try {
				if (property.indexOf('.') != -1) {
					String currentName = property.substring(0, property.indexOf('.'));
					String rest = property.substring(property.indexOf('.') + 1);
					Object value = getPropertyValue(bean, currentName);
					// When the first segment is missing and the bean is a Map, the whole dotted
					// string is tried as one key, so {"a.b": 1} answers "a.b" with 1.
					if (value == null) {						
						if (bean instanceof Map) {
							o = ((Map)bean).get(property);
						}
					} else {
						o = getPropertyValue(value, rest);
					}					
				} else if (bean instanceof Map) {
					o = ((Map)bean).get(property);
				} else {
					// Capitalises only the first letter, so "name" calls getName and "x" calls
					// getX.
					String getterMethodName = "get" + property.substring(0, 1).toUpperCase() + (property.length() == 1 ? "" : property.substring(1));
					Method getterMethod = bean.getClass().getMethod(getterMethodName); 
					o = getterMethod.invoke(bean, (Object[])null);
				}
			} catch (Exception e) {
				throw new IllegalStateException("Cannot get property '" + property + "' from object '" + bean + ": " + e);
			}
		}
		return o;
	}

	/**
	 * The property is written through a setter, or through put when the bean is a Map; when no
	 * one-argument setter of that name exists, the call silently does nothing.
	 */
	public static void setPropertyValue(Object bean, String property, Object value) {
		if (bean == null) {
			throw new IllegalArgumentException("Null bean to set to");
		}
		try {
			if (property.indexOf('.') != -1) {
				String currentName = property.substring(0, property.indexOf('.'));
				String rest = property.substring(property.indexOf('.') + 1);
				Object newBean = getPropertyValue(bean, currentName);
				if (newBean == null) {
					// This exception is thrown inside the try block, so the catch below rewraps it
					// as an IllegalStateException.
					throw new IllegalArgumentException("Null inner bean to set to for expresion " + property);
				}
				setPropertyValue(newBean, rest, value);
			} else if (bean instanceof Map) {
				((Map)bean).put(property, value);
			} else {
				String setterMethodName = "set" + property.substring(0, 1).toUpperCase() + (property.length() == 1 ? "" : property.substring(1));
				Method setterMethod = null;
				// Takes the first public one-argument method with the setter's name in getMethods
				// order, which matters when the setter is overloaded.
				for (int i = 0; i < bean.getClass().getMethods().length; i++) {
					if (setterMethodName.equals(bean.getClass().getMethods()[i].getName())) {
						if (bean.getClass().getMethods()[i].getParameterTypes().length == 1) {
							setterMethod = bean.getClass().getMethods()[i];
							break;
						}
					}
				}
				if (setterMethod != null) {
					if (value == null) {
						// An array holding one null passes null as the single argument; a
						// primitive parameter rejects it, and the resulting exception is rewrapped
						// below.
						setterMethod.invoke(bean, new Object[1]);
					} else {
						// The argument is coerced only for Integer, Long, Boolean and String
						// parameters; any other value is passed unchanged and must already fit.
						setterMethod.invoke(bean, convertValue(value, setterMethod.getParameterTypes()[0]));
					}
				}
			}
		} catch (Exception e) {			
			throw new IllegalStateException("Cannot set property '" + property + "' to object '" + bean, e);
		}
	}
	
	/**
	 * Writes each map entry to the bean through setPropertyValue; keys containing an underscore
	 * are skipped, and dotted keys reach into nested beans.
	 */
	public static void populateMapToBean(Map<String, Object> data, Object bean)
			throws IllegalStateException {
		Iterator it = data.keySet().iterator();
		String property = null;
		Object value = null;
		while (it.hasNext()) {
			property = (String) it.next();
			value = data.get(property);
			if(!property.contains("_")) {
				setPropertyValue(bean, property, value);
			}					 				
		}
	}
	
	/**
	 * Finds first bean with required value in property
	 * @param beanList list of beans
	 * @param propertyName property name (bean.<property></property>)
	 * @param requiredValueToString value of property converted to string
	 * @return -1 if not found, index if found
	 */
	public static int findBeanIndex(List beanList, String propertyName, String requiredValueToString  ) {
		if(beanList==null) {
			return -1;
		} else {
			if(requiredValueToString!=null) {
				Iterator it = beanList.iterator();
				int index = 0;
				while(it.hasNext()) {
					Object bean = it.next();
					Object value = getPropertyValue(bean, propertyName );
					// Compares text forms, so a property holding Integer 5 matches the string "5";
					// a null required value never matches and the method returns -1.
					if(value!=null && requiredValueToString.equals(value.toString())  ) {
						return index;
					}
					index++;
				}
			}
		}
		return -1;
	}
	
	
	/**
	 * Only the wrapper classes are matched, so primitive targets such as int.class leave the value
	 * unchanged and rely on reflection to unbox it.
	 */
	public static Object convertValue(Object value, Class targetType) {
		if (value == null) {
			value = null;
		} else if (targetType.equals(Integer.class)) {
			value = getIntegerValue(value);
		} else if (targetType.equals(Long.class)) {
			value = getLongValue(value);
		} else if (targetType.equals(Boolean.class)) {
			value = getBooleanValue(value);
		} else if (targetType.equals(String.class)) {
			value = value.toString();
		}
		return value;
		
	}
	
	
	/**
	 * True when any comma-separated entry trimmed is "*", so "admin, *" gives true.
	 */
	public static boolean getAllPerms(String defaultRole) {
		boolean result = false;
		String[] list = defaultRole.split(",");
		for (int i = 0 ; i < list.length ; i++) {
			if (list[i].trim().equals("*")) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public static Integer databaseBooleanValue(boolean booleanValue) {
		return booleanValue ? new Integer(1) : new Integer(0);
	}
	
	/**
	 * Unlike createList, blank entries are kept, so "a,,b" gives [a, "", b]; String.split still
	 * drops trailing empties, so "a,b," gives [a, b].
	 */
	public static String[] splitAndTrim(String value){
		String[] split;
		if (value == null) {
			split = new String[0];			
		} else {
			split = value.split(",");
			for (int i = 0; i < split.length; i++) {
				split[i] = split[i].trim();
			}
		}
		return split;
	}
	
	/**
	 * Treats null, the empty string, empty collections and maps, and zero-length arrays of any
	 * component type as empty; whitespace-only text is not empty.
	 */
	public static boolean isEmpty(Object value) {
		boolean result = value == null || "".equals(value);
		if (!result) {
			if (value instanceof Collection) {
				result = ((Collection)value).isEmpty();
			} else if (value instanceof Map) {
				result = ((Map)value).isEmpty();
			} else if (value.getClass().isArray()) {
				result = Array.getLength(value) == 0;
			}
		}
		return result;
	}
	
	/**
	 * A null operand counts as zero; any other non-Number operand throws ClassCastException.
	 */
	public static Double add(Object v1, Object v2) {
		Double d;
		if (v1 == null && v2 == null) {
			d = new Double(0);
		} else if (v1 == null) {
			d = new Double(((Number)v2).doubleValue());
		} else if (v2 == null) {
			d = new Double(((Number)v1).doubleValue());
		} else {
			double val1 = ((Number)v1).doubleValue();
			double val2 = ((Number)v2).doubleValue();
			d = new Double(val1 + val2);
		}
		return d;
	}
	
	public static Double getDoubleObjectValue(Object value) {
		return new Double(getDoubleValue(value));
	}
	
	/**
	 * Floor keeps two decimals toward negative infinity: 1.239 gives 1.23, and -1.231 gives -1.24.
	 */
	public static double trunc(double num) {
		return (Math.floor(num * 100d) / 100d);
	}
	
	/**
	 * Returns small as a percentage of big, for example 25 and 200 give 12.5; a missing or zero
	 * value on either side gives 0.
	 */
	public static BigDecimal countPercent(Map managementSum, String small, String big) {
		Number sm = (Number) managementSum.get(small);
		Number bg = (Number) managementSum.get(big);
		BigDecimal decimal = null;
		if (sm != null && bg != null) {
			if (sm.doubleValue() != 0 && bg.doubleValue() != 0) {
				double res = sm.doubleValue() / bg.doubleValue();
				// BigDecimal(double) keeps the exact binary value of the product, so the scale can
				// be long.
				decimal = new BigDecimal(res * 100d);
			} else {
				decimal = new BigDecimal(0);
			}
		} else {
			decimal = new BigDecimal(0);
		}
		return decimal;
	}
	
	public static BigDecimal getBigDecimalValue(Object o) {
		BigDecimal decimal;
		if (o == null) {
			decimal = null;
		} else if (o instanceof BigDecimal) {
			decimal = (BigDecimal)o;
		} else if (o instanceof Number){
			decimal = new BigDecimal(((Number)o).doubleValue());
		} else {
			// Strips spaces, the two characters in EMPTY_1 and EMPTY_2, and turns commas into
			// dots, so "1 234,5" parses as 1234.5; any non-String value that is not a Number fails
			// the cast below.
			if (o instanceof String) {
				o = ((String) o)
					.replaceAll(" ", "")
					.replaceAll(",", ".")
					.replaceAll(EMPTY_1, "")
					.replaceAll(EMPTY_2, "").trim();
				if(((String) o).equals("Infinity")){
					throw new NumberFormatException("The value has to many digits. Infinity was detected.");
				}
			}
			decimal = new BigDecimal((String)o);
		}
		return decimal;
	}
	
	/**
	 * Removes only the ordinary space character, not tabs or other whitespace.
	 */
	public static String removeSpaces(String value) {
		return value.replaceAll(" ", "");
	}
	
	public static String replaceWrongSpaces(String value) {
		String space = String.valueOf(SPACE);
		String wrongSpace = String.valueOf(WRONG_SPACE);
		return value.replaceAll(wrongSpace, space);
	}

	/**
	 * Formats as degrees, minutes and seconds, with the hemisphere taken from the sign; for
	 * example 12.5 as a latitude gives 12°30'0"N and -0.25 as a longitude gives 0°15'0"W.
	 */
	public static String convertDecimalToDegrees(Double degrees, boolean isLongitude) {
		if (degrees == null) {
			throw new IllegalArgumentException("cannot convert null coordinates");
		}
        String hemisphere = isLongitude ? ((degrees >= 0) ? "E" : "W") : ((degrees >= 0) ? "N" : "S");

        Double d = Math.abs(degrees);
        Double integerPart = Math.floor(d);
        Double minutes = Double.valueOf((d - integerPart)) * 60;

        Double minutesIntegerPart = Math.floor(minutes);
        Double seconds = (minutes - minutesIntegerPart) * 60;
        // Seconds that would print as 60 carry into the minutes, and 60 minutes into the degrees.
        if (Math.round(seconds * 100) >= 6000) {
            seconds = 0.0;
            minutesIntegerPart++;
            if (minutesIntegerPart >= 60) {
                minutesIntegerPart = 0.0;
                integerPart++;
            }
        }

        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');

        // Up to two fraction digits, with trailing zeros dropped and the dot forced as separator,
        // so the output does not depend on the default locale.
        DecimalFormat fmt = new DecimalFormat("#.##");
        fmt.setDecimalFormatSymbols(dfs);
        fmt.setGroupingUsed(false);

        StringBuilder result = new StringBuilder();
        result.append(fmt.format(integerPart)).append("\u00b0"); //degrees sign
        result.append(fmt.format(minutesIntegerPart)).append("'");
        result.append(fmt.format(seconds)).append("\"");
        result.append(hemisphere);
        return result.toString();
	}
	
	/**
	 * Removes rejected elements in place through the iterator and returns the same object, so the
	 * iterator must support remove.
	 */
	public static <T, I extends Iterable<T>> I filter(I iterable, Predicate<T> predicate) {
	    if(predicate == null) throw new NullPointerException("Null predicate given!");
	    if(iterable == null) return null;

	    for (Iterator<T> it = iterable.iterator(); it.hasNext(); ) {
	      T t = it.next();
	      if(!predicate.apply(t)) it.remove();
	    }

	    return iterable;
	}
	
	public static <T, I extends Iterable<? extends T>> T findFirst(I iterable, Predicate<T> predicate) {
	    if(predicate == null) throw new NullPointerException("Null predicate given!");
	    if(iterable == null) return null;

	    // A matching null element also returns null, so the result can't tell that apart from no
	    // match.
	    for(T t : iterable) if(predicate.apply(t)) return t;
	    return null;
	}
	
	public static <T, I extends Iterable<? extends T>> boolean exists(I iterable, Predicate<T> predicate) {
	    // Returns false when the only matches are null elements, because findFirst reports them as
	    // null.
	    return findFirst(iterable, predicate) != null;
	}
	
	/**
	 * Applies the transformer in iteration order and returns a new LinkedList, empty when the
	 * input is null or has no elements.
	 */
	public static <T, S> Collection<S> transform(Iterable<T> iterable, Transformer<T, S> transformer) {
	    if (transformer == null) throw new IllegalArgumentException("Transformer can't be null!");

	    final LinkedList<S> result = new LinkedList<S>();
	    if (iterable == null || !iterable.iterator().hasNext()) return result;

	    forEach(iterable, new Task<T>() {
	      @Override
	      public void execute(T t) {
	        S res = transformer.transform(t);
	        result.add(res);
	      }
	    });

	    return result;
	  }
	
	/**
	 * Copies by serialising to memory and reading back, so the whole object graph must be
	 * Serializable; on any IOException or ClassNotFoundException it prints the trace and returns
	 * null.
	 */
	public static Object deepCopy(Object orig) {
		Object obj = null;
		try{
			FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(fbos);
			out.writeObject(orig);
			out.flush();
			out.close();

			ObjectInputStream in = new ObjectInputStream(fbos.getInputStream());

			obj = in.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		}
		return obj;
	}
	
    public static <T, I extends Iterable<T>> void forEach(I iterable, Task<T> task) {
    	// The emptiness check comes first, so a null or empty collection returns without checking
    	// for a null task.
    	if (isEmpty (iterable)) return;

	    if(task == null) throw new NullPointerException("Null task given!");

	    for (Iterator<T> it = iterable.iterator(); it.hasNext(); ) {
	      T t = it.next();
	      task.execute(t);
	    }
	}

    /**
     * Keys are computed per element and each group keeps encounter order; null elements are
     * skipped, and an empty input gives an immutable empty map.
     */
    public static <K, T> Map<K, Collection<T>> groupBy(Collection<T> col, Transformer<T, K> t) {
        Map<K, Collection<T>> res;
        if (isEmpty(col)) {
            res = Collections.emptyMap();
        } else {
        	res = new HashMap<K, Collection<T>>();
            for (Iterator<T> it = col.iterator(); it.hasNext(); ) {
            	T val = it.next();
            	if (val == null) continue;
            	K key = t.transform(val);
            	Collection<T> vals = res.get(key);
            	if (vals == null) {
            		vals = new LinkedList<T>();
            		res.put(key, vals);
            	}
            	vals.add(val);
            }
        }
        return res;
    }
    
    /**
     * Returns true for a null or zero-length array, and otherwise only when every element is empty
     * by isEmpty's rules.
     */
    public static boolean containsOnlyEmpty(Object[] arr) {
    	boolean result = true;
    	if (arr == null) return result;
    	for (Object o : arr) {
			if (!isEmpty(o)) {
				result = false;
				break;
			}
		}
    	return result;
    }
	
    public static String getStringValue(Object value) {
      	return value == null ? null : value.toString();
    }
}
