/*
 * Robolectric tests check two things. For rounds 0 to 15, JunctionFactory must build a junction
 * that has a result, at least two cars with distinct images on real roads, bus flags that agree
 * with the configured car objects, and signs exactly when there is a main road. On the four-way
 * junction, MissRule.isCrossed must agree, pair by pair, with a physics simulation of the two
 * cars' driven paths. The path and collide helpers read path shapes, car sizes, acceleration and
 * step counts from the config field.
 */
package cz.ixvorix.krizovatky.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cz.ixvorix.krizovatky.android.Config;
import cz.ixvorix.krizovatky.android.engine.rule.MissRule;
import cz.ixvorix.krizovatky.android.util.PhysicsTool;
import cz.ixvorix.krizovatky.android.util.Point;
import cz.ixvorix.krizovatky.android.util.VehiclePosition;

import ma.util.android.tools.CloneTool;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JunctionFactoryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each test instance initialises the configuration from the Robolectric application, and all
     * helpers below read from this one object.
     */
    private final Config config = Config.init(context);

    @Test
    public void everyRoundGetsASolvableJunctionFromTheConfiguration() {
        JunctionFactory factory = new JunctionFactory(config);
        // Holds the images of every CAR object marked as a bus, so each generated car's isBus can
        // be checked against the configuration rather than against itself.
        Set<String> busImages = new HashSet<String>();
        for (Config.ObjectInfo info : config.listObjects(context, Config.ObjectType.CAR)) {
            if (info.isBus) busImages.add(info.image);
        }
        int buses = 0;
        // The bound is inclusive, so sixteen rounds are built, starting with round 0.
        for (int round = 0; round <= 15; round++) {
            Junction junction = factory.buildJunction(context, round);
            // The factory's junction must have a computed order of passage, not a null result.
            assertNotNull(junction.getResult());
            assertTrue(junction.getCars().size() >= 2);
            Set<String> colours = new HashSet<String>();
            for (Car car : junction.getCars()) {
                // Set.add returns false for an image already in the set, so two cars of one
                // junction sharing an image fail here.
                assertTrue(colours.add(car.getImage()));
                // a car built from the configured bus is a bus
                assertEquals(busImages.contains(car.getImage()), car.isBus());
                // Buses are counted over all sixteen rounds, so the later check needs only one bus
                // somewhere, not one per round.
                buses += car.isBus() ? 1 : 0;
                assertTrue(junction.isRoad(car.getIncomingPosition()) && junction.isRoad(car.getOutgoingPosition()));
            }
            // Signs must be present exactly when the junction has a main road, and absent
            // otherwise.
            assertEquals(junction.hasBroadway(), !junction.getSigns().isEmpty());
        }
        assertTrue(buses > 0);
        // a decoration's description can be written out, as it says it can
        Config.DecorInfo decor = config.listDecors(context)[0];
        // The deep clone is compared by its name field only, which shows the description survives
        // the copy.
        assertEquals(decor.name, CloneTool.deepClone(decor).name);
    }

    /** The path that GameView drives a vehicle along. */
    private Point[] path(Junction junction, Vehicle vehicle) {
        // The path type of each end depends on both the junction and the vehicle, so the same
        // position can give different shapes for different vehicles.
        Config.PathType in = junction.getPathType(vehicle.getIncomingPosition(), vehicle);
        Config.PathType out = junction.getPathType(vehicle.getOutgoingPosition(), vehicle);
        Point[] borderIn = config.getVehicleBorderPath(vehicle.getIncomingPosition(), in, Config.PathDirection.IN);
        Point[] centerIn = config.getVehicleCenterPath(vehicle.getIncomingPosition(), in, Config.PathDirection.IN);
        Point[] centerOut = config.getVehicleCenterPath(vehicle.getOutgoingPosition(), out, Config.PathDirection.OUT);
        Point[] borderOut = config.getVehicleBorderPath(vehicle.getOutgoingPosition(), out, Config.PathDirection.OUT);
        // The points go in driving order: two border points on the way in, the centre point in,
        // the centre point out, then two border points on the way out, approximated with the
        // configured number of segments.
        return PhysicsTool.approximatePath(borderIn[0], borderIn[1], centerIn[0], centerOut[0], borderOut[0], borderOut[1], config.getPathSegments());
    }

    /**
     * Both cars get the width and length of the first configured CAR object and the acceleration
     * for argument 1, so only their paths differ. The simulation's boolean result is negated, and
     * a true result from it counts as no collision.
     */
    private boolean collide(Junction junction, Car a, Car b) {
        Config.ObjectInfo car = config.listObjects(context, Config.ObjectType.CAR)[0];
        double acceleration = config.getObjectAcceleration(1);
        int steps = config.getSimulSteps();
        // Two fresh position arrays of the configured step count are handed over, one per vehicle.
        return !PhysicsTool.simulateVehicleMovements(
            path(junction, a), car.width, car.length, acceleration,
            path(junction, b), car.width, car.length, acceleration,
            steps, new VehiclePosition[steps], new VehiclePosition[steps]);
    }

    @Test
    public void onTheFourWayJunctionCarsWhosePathsCrossCollideWhenTheyGoTogether() {
        // The digits of the first argument are the roads, so this is the junction with roads 2, 4,
        // 6 and 8.
        Junction junction = new Junction(2468, 0);
        int[] roads = junction.getRoads().toArray();
        // Four roads in four nested loops give 256 combinations. Skipping U-turns and two cars
        // from the same road leaves 4 × 3 × 3 × 3 = 108 ordered pairs.
        for (int in1 : roads) for (int out1 : roads) for (int in2 : roads) for (int out2 : roads) {
            if (in1 == out1 || in2 == out2 || in1 == in2) continue;
            boolean crossed = MissRule.isCrossed(in1, in2, false, false, out1, out2);
            // The pair text is the assertion message, so a failure names the exact pair of routes.
            String pair = in1 + "->" + out1 + " and " + in2 + "->" + out2;
            assertEquals(pair, crossed, collide(junction, new Car(in1, out1, "a"), new Car(in2, out2, "b")));
        }
    }
}
