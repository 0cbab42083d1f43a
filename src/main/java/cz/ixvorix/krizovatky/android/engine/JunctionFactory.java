/*
 * Builds a random Junction for a difficulty level from layouts, vehicles, decorations and signs
 * supplied by Config. buildJunction picks a layout by score, flips and rotates it, may mark a main
 * road, then adds vehicles, decorations and signs in a fixed order. Cars come from one ApplyCar
 * instance that keeps the free entry roads and used colors across its calls. A car after the first
 * is kept only if junct.getResult() is non-null afterwards. The Random is created on first use and
 * shared by every helper.
 */
package cz.ixvorix.krizovatky.android.engine;

import android.content.Context;

import cz.ixvorix.krizovatky.android.Config;
import cz.ixvorix.krizovatky.android.engine.rule.MissRule;
import cz.ixvorix.krizovatky.android.util.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class JunctionFactory {

	private static final String TAG = JunctionFactory.class.getSimpleName();
	private Config config;
	private Random random;

	/**
	 * Probabilities are percentages for yes(int), which draws 0..99; for example 80 is true on
	 * draws 0..79.
	 */
	public static final int PROBABILITY_ADD_DECOR = 80;
	public static final int PROBABILITY_HOUSE = 50;
	public static final int PROBABILITY_ADD_TRAM = 20;
	public static final int PROBABILITY_REMOVE_BROADWAY = 50;
	public static final int PROBABILITY_STOP_SIGN = 20;
	public static final int PROBABILITY_THREE_HOUSES = 50;

	public static final int MAX_DIFFICULTY = 15;

	private static int junctionCounter = 2;

	public JunctionFactory(Config config) {
		this.config = config;
	}

	/**
	 * Steps depend on order: addSigns needs the broadway set earlier, and the second car needs the
	 * first car at getVehicles().get(0).
	 */
	public Junction buildJunction(Context ctx, int difficulty) {

		// generate desired difficulty
		int desiredDifficulty = genDifficulty(difficulty);

		// generate junction roads (based on desired difficulty = min and max difficulty in range)
		int junctIndex = randJunctIndex(desiredDifficulty - 2, desiredDifficulty);
		// Only reached when every layout score is above the window's upper bound.
		if (junctIndex < 0) throw new IllegalStateException("no junction found for difficulty " + desiredDifficulty);

		Junction junct = new Junction(config.getJunctScore(junctIndex), config.getJunctTiles(junctIndex), config.getJunctRails(junctIndex));

		// post-build transform
		if (randInt(0, 1) == 0) junct.transform(randInt(0, 1) == 0 ? Positions.Transform.FLIP_HORIZONTAL : Positions.Transform.FLIP_VERTICAL, 1);
		// A flip happens with 50% chance, then 0 to 3 right rotations are applied.
		junct.transform(Positions.Transform.ROTATE_RIGHT, randInt(0, 3));

		// main road
		if (yes(genBroadwayProbability(difficulty))) {
			addBroadway(junct);
		}

		// generate vehicles (based on desired difficulty = based on number of vehicles)
		int numberOfCars = genNumberOfCars(difficulty);
		// Each car uses its own entry road, so the count is capped at the number of roads.
		if (numberOfCars > junct.getRoads().toArray().length)
			numberOfCars = junct.getRoads().toArray().length;  // just in case
		// One applicator serves all car placements so that used entry roads and colors carry over
		// between calls.
		ApplyCar appCar = buildCarApplicator(ctx, junct);

		// first vehicle
		appCar.apply(ctx, junct);

		// second vehicle - crosses the path of the first
		appCar.apply(ctx, junct, false, junct.getVehicles().get(0));

		// force is true because the probability has already been drawn here, so
		// PROBABILITY_ADD_TRAM is not applied a second time.
		if (junct.hasRails() && yes(genTramProbability(difficulty))) new ApplyTram().apply(ctx, junct, true);

		// next generated vehicles
		for (int i = 2; i < numberOfCars; i++)
			appCar.apply(ctx, junct);

		// decorate
		new ApplyThreeHousesDecor().apply(ctx, junct);
		// Runs after the three-houses block, so it only fills positions that are still free.
		new ApplyDecor().apply(ctx, junct);
		addSigns(ctx, junct);

		return junct;
	}


	private ApplyCar buildCarApplicator(Context ctx, Junction junct) {
		Positions freeRoads = new Positions(junct.getRoads());
		List<Config.ObjectInfo> carInfos = new ArrayList<Config.ObjectInfo>(Arrays.asList(config.listObjects(ctx, Config.ObjectType.CAR)));
		// Shuffling makes the car at the front of the list, and so its color, random.
		Collections.shuffle(carInfos);
		return new ApplyCar(carInfos, freeRoads);
	}


	private int genDifficulty(int index) {
		// For example index 3 gives 8, so layouts scored 6..8 are searched; index 12 and above
		// gives 15.
		return Math.min(MAX_DIFFICULTY, index + 5);
	}


	private double genBroadwayProbability(int index) {
		// Index 1 gives 1.0, index 5 gives 0.6, index 9 and above gives 0.2; index 0 gives 1.1,
		// which yes always accepts.
		return (10 - Math.min(index - 1, 8)) / 10.0;
	}


	/**
	 * Index up to 3 gives 2 cars and 4..9 gives 3. For index 14, five cars have chance 2/20 = 0.1;
	 * otherwise four cars have chance 9/20 = 0.45; otherwise three.
	 */
	private int genNumberOfCars(int index) {

		int d;
		if (index <= 3) d = 2;
		else if (index <= 9) d = 3;
		else {
			if (yes(Math.min(Math.max(0, index - 12), 6) / 20.0))
				d = 5;
			else if (yes(Math.min(index - 5, 18) / 20.0))
				d = 4;
			else
				d = 3;
		}
		return d;
	}

	private double genTramProbability(int index) {
		// Index 2 or less gives 0, index 5 gives 0.3, index 9 and above gives 0.7.
		return Math.min(Math.max(0, index - 2), 7) / 10.0;
	}


	/**
	 * Picks a random index whose score lies in [fromScore, toScore]. Otherwise it picks among all
	 * indices that share the highest score below fromScore. For example, scores [3,5,5,9] with
	 * window 6..8 give index 1 or 2. Returns -1 if neither set has an entry.
	 */
	private int randJunctIndex(int fromScore, int toScore) {
		List<Integer> validCandidates = new ArrayList<Integer>();
		List<Integer> fallbackCandidates = new ArrayList<Integer>();

		int maxJunctScore = -1;
		Integer[] junctScores = config.listJunctScores();
		for (int i = 0; i < junctScores.length; i++) {

			if (junctScores[i] >= fromScore && junctScores[i] <= toScore) {
				validCandidates.add(i);

			} else if (junctScores[i] < fromScore && junctScores[i] > maxJunctScore) {
				fallbackCandidates.clear();
				fallbackCandidates.add(i);
				maxJunctScore = junctScores[i];

			} else if (junctScores[i] == maxJunctScore) {
				fallbackCandidates.add(i);
			}
		}

		if (validCandidates.size() == 0) {
			if (fallbackCandidates.isEmpty()) return -1;
			return fallbackCandidates.get(randInt(0, fallbackCandidates.size() - 1));
		}

		return validCandidates.get(randInt(0, validCandidates.size() - 1));
	}


	private void addBroadway(Junction junct) {

		Positions roads = new Positions(junct.getRoads());

		int left = roads.random();
		if (left < 0) throw new IllegalStateException("junction without roads: " + roads);
		roads.clear(left);

		// left was cleared, so right is a different road; a junction with a single road fails
		// here.
		int right = roads.random();
		if (right < 0) throw new IllegalStateException("junction without 2 roads: " + roads);

		junct.setBroadway(left, right);
	}

	/**
	 * Adds one sign per road: broadway ends get a broadway sign, and other roads get a stop sign
	 * with 20% chance or a right-of-way sign otherwise. Rail roads use the BROAD sign position. A
	 * null sign info means no sign is added.
	 */
	private void addSigns(Context ctx, Junction junct) {

		if (!junct.hasBroadway()) return;

		for (int i = Positions.MIN_POSITION; i <= Positions.MAX_POSITION; i++) {
			if (!junct.isRoad(i)) continue;

			Config.RoadType rt = junct.isRail(i) ? Config.RoadType.BROAD : Config.RoadType.NARROW;
			Point pos = config.getSignPosition(i, rt);
			Config.SignInfo type;
			if (junct.isBroadway(i)) {
				type = config.getSign(ctx, Sign.Type.BROADWAY, junct.isRail(i));
			} else if (yes(PROBABILITY_STOP_SIGN)) {
				type = config.getSign(ctx, Sign.Type.STOP, junct.isRail(i));
			} else {
				type = config.getSign(ctx, Sign.Type.RIGHT_ON_WAY, junct.isRail(i));
			}

			if (type != null) junct.addSign(new Sign(type, i, pos));
		}
	}

	/**
	 * Both ends are inclusive, so randInt(0, 3) calls nextInt(4) and returns 0..3.
	 */
	private int randInt(int from, int to) {
		if (random == null) {
			random = new Random();
		}
		return from + random.nextInt(to - from + 1);
	}

	private boolean yes(int probability) {
		return randInt(0, 99) < probability;
	}

	private boolean yes(double probability) {
		// The probability is scaled to a percentage: 0.45 becomes 45 and matches draws 0..44.
		// Values of 1.0 or more are always true, and 0 or less are never true.
		return randInt(0, 99) < Math.round(100 * probability);
	}


	private abstract class Apply {

		boolean apply(Context ctx, Junction junct) {
			return apply(ctx, junct, false);
		}

		/**
		 * force lets a caller skip the helper's own random chance; the two-argument apply passes
		 * false.
		 */
		abstract boolean apply(Context ctx, Junction junct, boolean force);
	}


	private class ApplyCar extends Apply {

		private List<Config.ObjectInfo> cars;
		private Positions inRoads;  // from
		private Positions outRoads; // to
		/**
		 * Colors stay here after placement so that no two cars share a color.
		 */
		private Set<String> usedColors = new HashSet<String>(); // colors which are already used on some vehicle

		ApplyCar(List<Config.ObjectInfo> cars, Positions freeRoads) {
			this.cars = cars;
			inRoads = freeRoads;
			outRoads = new Positions(freeRoads);
		}

		boolean apply(Context ctx, Junction junct, boolean force) {
			return apply(ctx, junct, force, null);
		}

		/**
		 * With crossedVehicle set, the new car's path is chosen to cross that vehicle's path where
		 * possible.
		 */
		boolean apply(Context ctx, Junction junct, boolean force, Vehicle crossedVehicle) {

			// remove cars with same color
			while (!cars.isEmpty() && usedColors.contains(cars.get(0).color)) cars.remove(0);

			if (cars.isEmpty()) return false;

			// q runs from 8 down, so at most 8 attempts are made; the method returns false when q
			// reaches 0 or no entry road is left.
			for (int q = 8;; q--) { // max 8 attempts
				int from = inRoads.random();
				if (from == -1 || q <= 0) return false;

				Positions ps = new Positions(outRoads);
				ps.clear(from);


				// keep only destinations whose path crosses the path of crossedVehicle
				if (crossedVehicle != null) {

					// Tries free entries in shuffled order and keeps only the exits that
					// MissRule.isCrossed reports as crossing the other vehicle's entry and exit.
					// The first entry with any such exit replaces from.
					List<Integer> froms = new ArrayList<Integer>();
					for (int f : inRoads.toArray()) froms.add(f);
					Collections.shuffle(froms);

					// Tries entries in random order and uses the first one with an exit whose path
					// crosses crossedVehicle.
					for (Integer candidateFrom : froms) {
						ps = new Positions(outRoads);
						ps.clear(candidateFrom);
						for (int candidateTo : ps.toArray()) {
							if (!MissRule.isCrossed(candidateFrom, crossedVehicle.getIncomingPosition(), false, crossedVehicle instanceof Tram, candidateTo, crossedVehicle.getOutgoingPosition())) {
								ps.clear(candidateTo);
							}
						}
						if (!ps.isEmpty()) {
							from = candidateFrom;
							break;
						}
					}

					// If no entry has a crossing exit, every exit except the random from is
					// allowed again.
					if (ps.isEmpty()) {
						ps = new Positions(outRoads);
						ps.clear(from);
					}
				}

				int to = ps.random();

				// on the last attempt fall back to any road other than the start
				if (q == 1 && to == -1) {
					ps = new Positions(outRoads);
					ps.clear(from);
					to = ps.random();
				}

				if (to == -1) continue;

				Config.ObjectInfo oi = cars.get(0);
				Car v = new Car(oi, from, to);

				junct.addCar(v);
				JunctionResult res = junct.getResult();

				// keep the car only if it is the first one or the junction still has a solution
				if (junct.getVehiclesCount() != 1 && res == null) {
					junct.removeCar(v);
					continue;
				}

				// Only the entry is used up; outRoads is never cleared, so several cars may share
				// an exit.
				inRoads.clear(from);
				cars.remove(oi);

				usedColors.add(oi.color);
				return true;
			}
		}
	}


	private class ApplyTram extends Apply {
		boolean apply(Context ctx, Junction junct, boolean force) {

			// Only one tram is allowed per junction.
			if (junct.getTram() != null) return false;

			if (!force && !yes(PROBABILITY_ADD_TRAM)) return false;

			List<Integer> tmpRails = new LinkedList<Integer>();
			for (int i : junct.getRails().toArray()) tmpRails.add(i);
			Collections.shuffle(tmpRails);
			Config.ObjectInfo info = config.listObjects(ctx, Config.ObjectType.TRAM)[0];
			// The entry and exit are the first two shuffled rail positions, so they differ; at
			// least two rail positions are needed.
			Tram v = new Tram(info, tmpRails.remove(0), tmpRails.get(0));
			junct.addTram(v);
			// The tram is taken off again if the junction has no result with it.
			if (junct.getResult() == null) junct.removeTram(v);
			return true;
		}
	}


	/**
	 * Adds at most one decoration, and only when none exists yet. It tries random free positions
	 * and removes each position that has no decoration of the drawn category.
	 */
	private class ApplyOneDecor extends Apply {
		boolean apply(Context ctx, Junction junct, boolean force) {

			Positions freeDecor = junct.getFreePositionsForDecorations();
			while (true) {
				if (junct.getDecors().size() != 0) return false;
				int pos = freeDecor.random();
				if (pos == -1) break;
				Config.DecorInfo[] decors = config.listDecors(ctx, pos, yes(PROBABILITY_HOUSE) ? Decoration.Category.HOUSE : Decoration.Category.OTHER);
				if (decors.length > 0) {
					Config.DecorInfo decorInfo = decors[randInt(0, decors.length - 1)];
					Decoration d = new Decoration(decorInfo, pos, config.getDecorPosition(pos, decorInfo.name));
					junct.addDecoration(d);
					return true;
				} else {
					freeDecor.clear(pos);
				}
			}
			return false;
		}
	}


	private class ApplyThreeHousesDecor extends Apply {
		boolean apply(Context ctx, Junction junct, boolean force) {

			Positions freeDecorPositions = junct.getFreePositionsForDecorations();

			// Applies only to the two road definitions listed here.
			if (junct.getRoadsDef() != 468 && junct.getRoadsDef() != 478) return false;
			if (!force && !yes(PROBABILITY_THREE_HOUSES)) return false;

			List<Integer> houseBlockPositions = new ArrayList<Integer>(3);
			// A block needs positions i-1, i and i+1 free, wrapping 8 to 1; for example i=8 checks
			// 7, 8 and 1. The block is anchored at i-1.
			for (int i = 2; i <= 8; i += 2) {
				if (freeDecorPositions.isSet(i) && freeDecorPositions.isSet(i - 1) && (i == 8 ? freeDecorPositions.isSet(1) : freeDecorPositions.isSet(i + 1))) {
					Config.DecorInfo[] houseBlocks = JunctionFactory.this.config.listDecors(ctx, i-1, Decoration.Category.HOUSE_BLOCK);
					if (houseBlocks.length > 0) houseBlockPositions.add(i-1);
				}
			}

			if (houseBlockPositions.size() > 0) {
				int selectedPosition = houseBlockPositions.get(randInt(0, houseBlockPositions.size() - 1));
				Config.DecorInfo[] houseBlocks = JunctionFactory.this.config.listDecors(ctx, selectedPosition, Decoration.Category.HOUSE_BLOCK);
				Config.DecorInfo decor = houseBlocks[randInt(0, houseBlocks.length - 1)];
				Decoration d = new Decoration(decor, selectedPosition, JunctionFactory.this.config.getDecorPosition(selectedPosition, decor.name));
				junct.addDecoration(d);
				return true;
			}

			return false;
		}
	}


	private class ApplyDecor extends Apply {

		/**
		 * Only OTHER decorations are flipped: 1 gives horizontal, 2 vertical, 3 both, 4 none, each
		 * with 25% chance.
		 */
		private Decoration randFlip(Decoration d) {
			if (d.getCategory() != Decoration.Category.OTHER) return d;
			switch (randInt(1, 4)) {
				case 1:
					d.setFlip(Positions.Transform.FLIP_HORIZONTAL);
					break;
				case 2:
					d.setFlip(Positions.Transform.FLIP_VERTICAL);
					break;
				case 3:
					d.setFlip(Positions.Transform.FLIP_HORIZONTAL);
					d.setFlip(Positions.Transform.FLIP_VERTICAL);
					break;
				default:
					break;
			}
			return d;
		}

		boolean apply(Context ctx, Junction junct, boolean force) {

			// Used at the end to report whether any decoration was added.
			int decorSize = junct.getDecors().size();

			Positions freeDecor = junct.getFreePositionsForDecorations();
			if (freeDecor.random() == -1) return false;

			// odd positions: houses and others

			for (int i = 1; i <= 7; i += 2)
				if (freeDecor.isSet(i)) {

					Config.DecorInfo[] decors;
					// An odd position gets a decoration with 80% chance, as a house or other item
					// at 50/50. If the drawn category is empty there is no fallback.
					if (yes(PROBABILITY_ADD_DECOR))
						decors = JunctionFactory.this.config.listDecors(ctx, i, yes(PROBABILITY_HOUSE) ? Decoration.Category.HOUSE : Decoration.Category.OTHER);
					else
						decors = new Config.DecorInfo[0];

					if (decors.length > 0) {
						Config.DecorInfo decor = decors[randInt(0, decors.length - 1)];
						Decoration d = new Decoration(decor, i, JunctionFactory.this.config.getDecorPosition(i, decor.name));
						junct.addDecoration(randFlip(d));
					}
				}

			// Reread because the odd-position pass may have taken positions that also cover even
			// ones.
			freeDecor = junct.getFreePositionsForDecorations();

			// even positions

			for (int i = 2; i <= 8; i += 2) {
				if (freeDecor.isSet(i)) {
					Config.DecorInfo[] decors;
					// Even positions try the drawn category first and fall back to the other one.
					if (yes(PROBABILITY_HOUSE)) { // on even positions occasionally houses
						decors = JunctionFactory.this.config.listDecors(ctx, i, Decoration.Category.HOUSE);
						if (decors.length == 0) // use any decor when there is no house
							decors = JunctionFactory.this.config.listDecors(ctx, i, Decoration.Category.OTHER);
					} else {
						decors = JunctionFactory.this.config.listDecors(ctx, i, Decoration.Category.OTHER);
						if (decors.length == 0) // use any decor when there is no decor of this type available
							decors = JunctionFactory.this.config.listDecors(ctx, i, Decoration.Category.HOUSE);
					}
					if (decors.length > 0) {
						Config.DecorInfo decor = decors[randInt(0, decors.length - 1)];
						Decoration d = new Decoration(decor, i, JunctionFactory.this.config.getDecorPosition(i, decor.name));
						junct.addDecoration(randFlip(d));
					}
				}
			}

			return junct.getDecors().size() != decorSize;
		}
	}
}
