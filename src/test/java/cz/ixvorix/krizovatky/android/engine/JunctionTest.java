/*
 * Tests of the order that Junction.getResult computes for cars and a tram on a four-way junction.
 * getOrder is read as a list of groups, where group 0 goes first and the vehicles in one group go
 * together. getRuleInfoMap is read per waiting vehicle, and the rule in its first entry explains
 * why it yields. A null result marks a junction with no possible order, and adding a car from a
 * position that is not a road throws.
 */
package cz.ixvorix.krizovatky.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.ixvorix.krizovatky.android.engine.rule.LeftTurnRule;
import cz.ixvorix.krizovatky.android.engine.rule.NoBroadwayToBroadwayRule;
import cz.ixvorix.krizovatky.android.engine.rule.RightVehicleRule;
import cz.ixvorix.krizovatky.android.engine.rule.Rule;
import cz.ixvorix.krizovatky.android.engine.rule.TramRule;

import java.util.Set;

import org.junit.Test;

/**
 * Right of way on a four-way junction: positions run clockwise from the top left corner, so a car
 * from the top (2) has the left road (8) on its right.
 */
public class JunctionTest {

    /**
     * Takes the identifier first, unlike the Car constructor, which takes it last.
     */
    private static Car car(String id, int from, int to) {
        return new Car(from, to, id);
    }

    /**
     * Index 0 is the group that goes first, and index 1 the group after it.
     */
    private static Set<Vehicle> group(JunctionResult result, int index) {
        return result.getOrder().get(index);
    }

    /**
     * Only the first recorded rule for the waiting vehicle is checked.
     */
    private static Rule ruleOf(JunctionResult result, Vehicle waiting) {
        return result.getRuleInfoMap().get(waiting).get(0).getRule();
    }

    @Test
    public void withoutMainRoadTheCarFromTheRightGoesFirst() {
        Junction junction = new Junction(2468, 0);
        Car fromTop = car("top", 2, 6);
        // Going from 8 to 4, this car comes from the top car's right, so without signs it goes
        // first.
        Car fromLeft = car("left", 8, 4);
        junction.addCar(fromTop);
        junction.addCar(fromLeft);
        JunctionResult result = junction.getResult();
        assertTrue(group(result, 0).contains(fromLeft));
        assertTrue(group(result, 1).contains(fromTop));
        assertTrue(ruleOf(result, fromTop) instanceof RightVehicleRule);
    }

    @Test
    public void theMainRoadGoesBeforeTheCarFromTheRight() {
        Junction junction = new Junction(2468, 0);
        // With road 2–6 made the main road, the car from 8 must yield even though it comes from
        // the right.
        junction.setBroadway(2, 6);
        Car fromTop = car("top", 2, 6);
        Car fromLeft = car("left", 8, 4);
        junction.addCar(fromTop);
        junction.addCar(fromLeft);
        JunctionResult result = junction.getResult();
        assertTrue(group(result, 0).contains(fromTop));
        assertTrue(ruleOf(result, fromLeft) instanceof NoBroadwayToBroadwayRule);
    }

    @Test
    public void aLeftTurnWaitsForTheOncomingCar() {
        Junction junction = new Junction(2468, 0);
        // From 2 to 4 is a left turn, and the car from 6 to 2 meets it head-on going straight.
        Car turningLeft = car("left-turn", 2, 4);
        Car oncoming = car("oncoming", 6, 2);
        junction.addCar(turningLeft);
        junction.addCar(oncoming);
        JunctionResult result = junction.getResult();
        assertEquals(Positions.Direction.LEFT, turningLeft.getDirection());
        assertTrue(group(result, 0).contains(oncoming));
        assertTrue(ruleOf(result, turningLeft) instanceof LeftTurnRule);
    }

    @Test
    public void aCarBesideTheTramWaitsForIt() {
        // The second argument is non-zero only in this test, the one with a tram, which runs from
        // 2 to 6 on the same road as the car.
        Junction junction = new Junction(2468, 26);
        Tram tram = new Tram(2, 6, "tram");
        Car car = car("car", 2, 4);
        junction.addCar(car);
        // The tram is added after the car, yet it still goes first.
        junction.addTram(tram);
        JunctionResult result = junction.getResult();
        assertTrue(group(result, 0).contains(tram));
        assertTrue(ruleOf(result, car) instanceof TramRule);
    }

    @Test
    public void carsWhosePathsDoNotCrossGoTogether() {
        Junction junction = new Junction(2468, 0);
        // Both cars turn right (2 to 8 and 6 to 4), so their paths do not cross and a single group
        // holds both.
        junction.addCar(car("top", 2, 8));
        junction.addCar(car("bottom", 6, 4));
        assertEquals(1, junction.getResult().getOrder().size());
    }

    @Test
    public void fourCarsGoingStraightWithoutMainRoadHaveNoOrder() {
        // Each straight-going car has another car on its right, so every car waits for another, no
        // order exists and the result is null.
        Junction junction = new Junction(2468, 0);
        junction.addCar(car("a", 2, 6));
        junction.addCar(car("b", 4, 8));
        junction.addCar(car("c", 6, 2));
        junction.addCar(car("d", 8, 4));
        assertNull(junction.getResult());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aCarMayNotComeFromWhereThereIsNoRoad() {
        // Roads 2, 4 and 6 do not include 8, so this car's entry is refused with
        // IllegalArgumentException.
        new Junction(246, 0).addCar(car("a", 8, 4));
    }
}
