/*
 * Exercises ValueTool conversions and access to bean properties by name, MapTool key
 * normalization, DependencyGraph and FastDependencyGraph ordering, and small checks of DataHolder,
 * ArrayTool and GeoTool. Junction is the bean for the property calls, map population and deepCopy.
 */
package ma.util.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ma.util.holder.DataHolder;

import org.junit.Test;

public class ValueToolTest {

    public static class Junction implements java.io.Serializable {
        private String city;
        private int accidents;

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public int getAccidents() {
            return accidents;
        }

        public void setAccidents(int accidents) {
            this.accidents = accidents;
        }
    }

    @Test
    public void conversions() {
        // The text comparison ignores case ("Yes"), and the number 1 counts as true.
        assertTrue(ValueTool.getBooleanValue("Yes"));
        assertTrue(ValueTool.getBooleanValue(1L));
        assertFalse(ValueTool.getBooleanValue("no"));
        assertNull(ValueTool.getBooleanOrNullValue(null));
        // 2.9 is cut down to 2, not rounded to 3.
        assertEquals(Integer.valueOf(2), ValueTool.getIntegerValue(2.9));
        assertNull(ValueTool.getIntegerValue(""));
        // A comma is accepted as the decimal separator.
        assertEquals(3.5, ValueTool.getDoubleValue("3,5"), 0);
        assertEquals(Long.valueOf(7), ValueTool.convertValue("7", Long.class));
        assertTrue(ValueTool.isEmpty(new ArrayList<String>()));
        // A blank string is not empty; only zero length counts for strings.
        assertFalse(ValueTool.isEmpty(" "));
        // Empty pieces between commas are kept as "" and the others are trimmed.
        assertEquals(Arrays.asList("a", "", "b"), Arrays.asList(ValueTool.splitAndTrim(" a ,, b")));
        // The sign picks the hemisphere letter, here S, and false selects N/S where true selects
        // E/W. 0.5 degree × 60 = 30 minutes.
        assertEquals("12°30'0\"S", ValueTool.convertDecimalToDegrees(-12.5, false));
        // seconds that round to 60 carry into the minutes, and 60 minutes into the degrees
        assertEquals("2°24'0\"N", ValueTool.convertDecimalToDegrees(2.4, false));
        // For 2.4, the fraction in double is a hair under 0.4, giving 23 minutes and 59.99…
        // seconds; those round to 60 and carry into 24 minutes. Here 0.9999999999 gives 59 minutes
        // and 59.99… seconds, which carry into 60 minutes and then 1 degree.
        assertEquals("1°0'0\"E", ValueTool.convertDecimalToDegrees(0.9999999999, true));
    }

    @Test(expected = NumberFormatException.class)
    public void aNumberWithBlanksIsRefused() {
        ValueTool.getIntegerValue(" 5");
    }

    @Test
    public void beanProperties() {
        Junction junction = new Junction();
        ValueTool.setPropertyValue(junction, "city", "Brno");
        ValueTool.setPropertyValue(junction, "accidents", 4);
        assertEquals("Brno", ValueTool.getPropertyValue(junction, "city"));
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("city", "Praha");
        ValueTool.populateMapToBean(data, junction);
        assertEquals("Praha", junction.getCity());
        // deepCopy returns Object and needs a cast. Both the String and the int fields must come
        // through.
        Junction copy = (Junction) ValueTool.deepCopy(junction);
        assertEquals("Praha", copy.getCity());
        assertEquals(4, copy.getAccidents());
    }

    @Test(expected = IllegalStateException.class)
    public void anUnknownPropertyIsRefused() {
        // A property name the bean lacks throws IllegalStateException rather than returning null.
        ValueTool.getPropertyValue(new Junction(), "street");
    }

    @Test
    public void mapKeysTurnIntoJavaNames() {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("USER_ID", 1);
        row.put("name", "Jan");
        // The upper-case underscore key USER_ID becomes userId.
        Map<String, Object> normalized = MapTool.normalize(row);
        assertEquals(1, normalized.get("userId"));
        // a key already in Java form stays
        assertEquals("Jan", normalized.get("name"));
        // A size of 2 shows the original keys are not kept beside the converted ones.
        assertEquals(2, normalized.size());
    }

    @Test
    public void dependencyGraphsGiveTheOrder() {
        DependencyGraph<String> graph = new DependencyGraph<String>();
        // addDependency(x, y) makes x wait for y, so this chain resolves a, then b, then c.
        graph.addDependency("b", "a");
        graph.addDependency("c", "b");
        // FastDependencyGraph numbers its nodes 0 to n-1 and is given n up front. The same chain
        // is built as 2 → 1 → 0.
        FastDependencyGraph fast = new FastDependencyGraph(3);
        fast.addDependency(1, 0);
        fast.addDependency(2, 1);
        List<String> order = new ArrayList<String>();
        List<Integer> fastOrder = new ArrayList<Integer>();
        // The loop repeatedly takes the nodes with no dependency and removes them, which is a
        // topological order. Since the chain frees exactly one node per round, both graphs advance
        // in step.
        while (!graph.isEmpty()) {
            List<String> free = graph.getNodesWithoutDependency();
            List<Integer> fastFree = fast.getNodesWithoutDependency();
            assertEquals(1, free.size());
            order.addAll(free);
            fastOrder.addAll(fastFree);
            graph.removeNode(free.get(0));
            fast.removeNode(fastFree.get(0));
        }
        assertEquals(Arrays.asList("a", "b", "c"), order);
        assertEquals(Arrays.asList(0, 1, 2), fastOrder);
        assertTrue(fast.isEmpty());
    }

    @Test
    public void aCycleLeavesNoFreeNode() {
        FastDependencyGraph fast = new FastDependencyGraph(2);
        fast.addDependency(0, 1);
        fast.addDependency(1, 0);
        // With a cycle no node is ever free, so a loop like the one above would never end unless
        // the caller stops on an empty list.
        assertTrue(fast.getNodesWithoutDependency().isEmpty());
    }

    @Test
    public void holdersArraysAndDistances() {
        DataHolder holder = new DataHolder("a", 2);
        assertEquals(2, holder.getLast());
        // An index past the held data gives null rather than an exception.
        assertNull(holder.getData(5));
        // addFirstNull returns an array with null at index 0 followed by the original elements.
        assertEquals(Arrays.asList(null, "x"), Arrays.asList(ArrayTool.addFirstNull(new Object[] {"x"})));
        // Praha - Brno, about 185 km
        float distance = GeoTool.computeDistance(50.0755, 14.4378, 49.1951, 16.6068);
        // computeDistance works in metres and is allowed 2000 m either way.
        assertEquals(185000, distance, 2000);
    }
}
