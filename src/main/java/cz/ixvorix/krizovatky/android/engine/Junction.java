package cz.ixvorix.krizovatky.android.engine;

import cz.ixvorix.krizovatky.android.Config;
import cz.ixvorix.krizovatky.android.engine.rule.BroadwayRule;
import cz.ixvorix.krizovatky.android.engine.rule.LeftTurnRule;
import cz.ixvorix.krizovatky.android.engine.rule.MissRule;
import cz.ixvorix.krizovatky.android.engine.rule.NoBroadwayToBroadwayRule;
import cz.ixvorix.krizovatky.android.engine.rule.RightVehicleRule;
import cz.ixvorix.krizovatky.android.engine.rule.Rule;
import cz.ixvorix.krizovatky.android.engine.rule.TramRule;
import cz.ixvorix.krizovatky.android.util.Common;
import cz.ixvorix.krizovatky.android.util.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ma.util.tools.FastDependencyGraph;

public class Junction implements Serializable {

	private static final long serialVersionUID = -3751964233818418749L;
	private static final String TAG = Junction.class.getSimpleName();
	
	private List<Car> cars = new ArrayList<Car>(8);
	private Tram tram;
	private int[] broadway = {};
	private int baseDifficulty;
	/** definice vozovky */
	private int roadsDef;
	private int railsDef;
	
	private Positions roads;
	private Positions rails;

	private boolean hFlip;
	private boolean vFlip;
	private int rotateAngle;
	private List<Decoration> decors = new ArrayList<Decoration>(8);
	private List<Sign> signs = new ArrayList<Sign>(8);
	
	/**
	 * Order matters: the first rule that returns a non-null answer decides whether one vehicle
	 * waits for another, and later rules are not asked. Reordering this list changes right-of-way
	 * results.
	 */
	private static final List<Rule> rules = new ArrayList<Rule>(Arrays.asList( 
		new MissRule(),
		new TramRule(),
		new NoBroadwayToBroadwayRule(),
		new BroadwayRule(),
		new LeftTurnRule(),
		new RightVehicleRule()
	));
		
	public Junction(int baseDifficulty, int roadsDef, int railsDef) {
		super();
		this.baseDifficulty = baseDifficulty;

		this.roadsDef = roadsDef;
		this.railsDef = railsDef;
		this.roads = new Positions(roadsDef);
		this.rails = new Positions(railsDef);
	}
	
	public Junction(int roadsDef, int railsDef) {
		this(0, roadsDef, railsDef);
	}

	/**
	 * Otoci, nebo zrcadli aktualni objekt Junction
	 * @param transform
	 * @param i pocet opakovani
	 */
	public void transform(Positions.Transform transform, int i) {
		// The work is done on copies, and the fields are assigned only after all repetitions
		// finish. For example, ROTATE_RIGHT with i = 3 adds 270 degrees, and flipping twice
		// cancels out.
		Positions tRoads = new Positions(roads);
		Positions tRails = new Positions(rails);
		for (int j = 0; j < i; ++j) {
			tRoads = tRoads.transform(transform);
			tRails = tRails.transform(transform);
			
			// nastavim priznak zrcadleni, nebo otoceni
			switch (transform) {
			case FLIP_HORIZONTAL:
				this.hFlip = !hFlip;
				break;
			case FLIP_VERTICAL:
				vFlip = !vFlip;
				break;
			case ROTATE_RIGHT:
				// The angle stays in 0..270. For example, 270 + 90 wraps to 0.
				rotateAngle = (rotateAngle + 90) % 360;
				break;
			default:
				break;
			}
				
		}
		roads = tRoads;
		rails = tRails;
	}

	public void addCar(final Car car) {
		// kontrola smyslu pozic auta
		if (!isRoad(car.getIncomingPosition())) {
			throw new IllegalArgumentException("car's incoming position " + car.getIncomingPosition() + " isn't on road");
		}
		if (!isRoad(car.getOutgoingPosition())) {
			throw new IllegalArgumentException("car's outgoing position " + car.getOutgoingPosition() + " isn't on road");
		}
		
		// na jedne vstupni pozici muze byt jen jedno auto
		for (Car carCurrent : cars) {
			if (carCurrent.getIncomingPosition() == car.getIncomingPosition()) {
				throw new IllegalArgumentException("there is another car on car's incoming position " + car.getIncomingPosition());
			}
		}
		cars.add(car);
	}
	
	public void removeLastCar() {
		// Does nothing on an empty list.
		if (cars.size() > 0) {
			cars.remove(cars.size() - 1);
		}
	}
	
	/**
	 * Vlozi dekoraci, pokud na jeji pozici jeste zadna neni, a seradi dekorace podle pozic.
	 */
	public boolean addDecoration(Decoration decor) {
		// nemuze byt jina dekorace na te same pozici
		for(Decoration decorCurrent: decors) {
			if (decorCurrent.getTileIndex() == decor.getTileIndex()) {
				return false;
			}
		}
		decors.add(decor);
		// Sorting is by group only: tiles 1-3 first, then 4 and 8, then the rest. Tiles in the
		// same group compare equal, and Collections.sort is stable, so they keep their insertion
		// order.
		Collections.sort(decors,
				new Comparator<Decoration>() {

					/**
					 * Odstupnovalo by se dle pozic priority:
					 * 
					 * 1 - 3
					 * 4, 8
					 * 5 - 7
					 */
					@Override
					public int compare(Decoration object1, Decoration object2) {
						int t1 = object1.getTileIndex();
						int t2 = object2.getTileIndex();
						switch (t1) {
						case 1:
						case 2:
						case 3:
							return t2 <= 3 ? 0 : -1;
						case 4:
						case 8:
							return t2 <= 3 ? 1 : t2 == 4 || t2 == 8 ? 0 : -1;
						default:	// 5-7
							return t2 < 5 || t2 > 7 ? 1 : 0;
						}
					}
					
				}
		);
		return true;
	}
	
	public boolean addSign(Sign sign) {
		signs.add(sign);
		return true;
	}
	
	public boolean removeCar(Car car) {
		return cars.remove(car);
	}

	public List<Car> getCars() {
		// The view is read-only. Cars must go through addCar so their positions are checked.
		return Collections.unmodifiableList(cars);
	}

	/**
	 * 
	 * @return returns each Car and also one Tram (if any)
	 */
	public List<Vehicle> getVehicles() {
		List<Vehicle> vehicles = new ArrayList<Vehicle>();
		vehicles.addAll(cars);
		if (tram != null) {
			vehicles.add(tram);
		}
		return vehicles;
	}

	/**
	 * Returns exactly 0 or 1 Tram made by function addTram(tram).
	 * Function addCar(car) has no meaning for Tram objects.
	 * @return
	 */
	public Tram getTram() {
		return tram;
	}
	
	/**
	 * Adds Tram to Junction (just one allowed, a previous one is replaced)
	 */
	public void addTram(Tram tram) {
		// kontrola smyslu pozic tramvaje
		if (!isRail(tram.getIncomingPosition())) {
			throw new IllegalArgumentException("tram's incoming position " + tram.getIncomingPosition() + " isn't on rail");
		}
		if (!isRail(tram.getOutgoingPosition())) {
			throw new IllegalArgumentException("car's outgoing position " + tram.getOutgoingPosition() + " isn't on rail");
		}
		
		this.tram = tram;		
	}

	/**
	 * @return <code>null</code> if there is no broadway, otherwise copy of broadway array
	 */
	public int[] getBroadway() {
		int[] toReturn;
		if (!hasBroadway()) {
			toReturn = null;
		} else {
			// A copy is returned so callers cannot change the stored positions.
			toReturn = new int[broadway.length];
			System.arraycopy(broadway, 0, toReturn, 0, broadway.length);
		}
		return toReturn;
	}

	/**
	 * Just two positions allowed - the one which used by cars have right of way over another cars
	 * @param position1
	 * @param position2
	 */
	public void setBroadway(int position1, int position2) {
		if (!isRoad(position1)) {
			throw new IllegalArgumentException("no road on position " + position1);
		}
		if (!isRoad(position2)) {
			throw new IllegalArgumentException("no road on position " + position2);
		}
		this.broadway = new int[]{position1, position2};
	}

	public boolean hasBroadway() {
		return broadway.length > 0;
	}
	
	/**
	 * Return true if this position is the same as positions returned by getBroadway() method
	 * @param position
	 * @return
	 */
	public boolean isBroadway(int position) {
		// Reading indexes 0 and 1 is valid because setBroadway always stores exactly two
		// positions.
		return hasBroadway() && (position == broadway[0] || position == broadway[1]);
	}

	public void removeBroadway() {
		this.broadway = new int[0];
		// signs are related to broadway
		signs.clear();
	}
	
	public boolean hasRails() {
		return rails != null && rails.toArray().length > 0;
	}

	/**
	 * 
	 * @return null kdyz je tam dopravni zacpa
	 */
	public JunctionResult getResult() {
		// Vehicles are ordered by repeatedly removing every node with no outstanding dependency.
		// Each pass becomes one order group, so vehicles in the same group move together. If nodes
		// remain but none is free, the waits form a cycle and the result is null.
		JunctionResult result = new JunctionResult();
		
		List<Vehicle> vehicles = new ArrayList<Vehicle>(cars);
		if (tram != null) {
			vehicles.add(tram);
		}

		FastDependencyGraph dependencyGraph = new FastDependencyGraph(vehicles.size());
		Rule[][] ruleMatrix = new Rule[vehicles.size()][vehicles.size()];
		for (int i = 0; i < vehicles.size(); ++i) {
			Arrays.fill(ruleMatrix[i], null);
		}
		for (int i = 0; i < vehicles.size(); ++i) {
			Vehicle vi = vehicles.get(i);
			// vozidlo bez pozice se do pravidel nezapocitava
			if (vi.getPosition() == -1) {
				// continue with next vehicle
				continue;
			}
			
			for (int j = 0; j < vehicles.size(); ++j) {
				Vehicle vj = vehicles.get(j);
				if (vj.getPosition() == -1 || vi.equals(vj)) {
					// continue with next vehicle
					continue;
				}
				Rule rule = isVehicleWaiting(vi, vj);
				if (rule != null) {
					// Edge i to j means vehicle i waits for vehicle j. The matching rule is kept
					// in the matrix so it can be reported later.
					dependencyGraph.addDependency(i, j);
					ruleMatrix[i][j] = rule;
				}
			}
		}
		
		int order = 0;
		Map<Vehicle, Integer> vehicleOrderMap = new HashMap<Vehicle, Integer>(); // pomocna mapa pro trideni poradi
		while (!dependencyGraph.isEmpty()) {
			List<Integer> nodesWithoutDependency = dependencyGraph.getNodesWithoutDependency();
			if (nodesWithoutDependency.isEmpty()) {
				// dopravni zacpa
				return null;
			}
			Set<Vehicle> sameOrder = new HashSet<Vehicle>(); // pomocna mnozina vozidel se stejnym poradim
			order += 1;
			for (Integer i : nodesWithoutDependency) {
				Vehicle vi = vehicles.get(i);
				
				// vozidla z prvni skupiny na nikoho necekaji
				if (order > 1) {
					ArrayList<JunctionResult.RuleInfo> rulesInfo = new ArrayList<JunctionResult.RuleInfo>(); 
					for (int j = 0; j < vehicles.size(); ++j) {
						Rule rule = ruleMatrix[i][j];
						if (rule != null) {
							rulesInfo.add(new JunctionResult.RuleInfo(rule, vehicles.get(j)));
						}
					}
					if (rulesInfo.isEmpty()) {
						throw new IllegalStateException("nepodarilo se najit pravidlo pre cekani auta " + vi + "");
					}
					result.getRuleInfoMap().put(vi, rulesInfo);
				}
				
				vehicleOrderMap.put(vi, order);	// vehicles of this order move after vehicles of previous orders
				sameOrder.add(vi);
				
				dependencyGraph.removeNode(i);
			}
			result.addNextOrderGroup(sameOrder);
		}

		// serazeni pravidel sestupne podle poradi vozidla, ktere ma prednost
		for (List<JunctionResult.RuleInfo> ruleInfos : result.getRuleInfoMap().values()) {
			// The parameters are deliberately swapped. This sorts each list descending by the
			// order of the vehicle with precedence, so the most recently moved blocker comes
			// first. For example, orders 1, 3, 2 sort to 3, 2, 1.
			Collections.sort(ruleInfos, new Comparator<JunctionResult.RuleInfo>() {

				@Override
				public int compare(JunctionResult.RuleInfo ruleInfo2, JunctionResult.RuleInfo ruleInfo1) {
					return vehicleOrderMap.get(ruleInfo1.getVehicleWithPrecedence()).compareTo(vehicleOrderMap.get(ruleInfo2.getVehicleWithPrecedence()));
				}
				
			});
		}
		return result;
	}

	/**
	 * Zjisti, zda vozidlo <code>vi</code> ceka na vozidlo <code>vj</code>
	 *  
	 * @param vi
	 * @param vj
	 * @return <code>null</code> pokud vi nemusi cekat na vj, nebo Rule pokud ceka
	 */
	private Rule isVehicleWaiting(Vehicle vi, Vehicle vj) {
		// projdeme seznam pravidel, jestli nemusi cekat
		for (Rule rule : rules) {
			Boolean ruleResult = rule.isWaiting(this, vi, vj);
			if (ruleResult == null) {
				// pocitame dal, pravidlo nemohlo rozhodnout
				continue;
			}
			return ruleResult ? rule : null;
		}
		// defaultne vozidlo nemusi cekat
		return null;
	}

	public Car getCar(int position) {
		for (Car car : cars) {
			if (car.getIncomingPosition() == position) {
				return car;
			}
		}
		return null;
	}
	
	public Tram getTram(int position) {
		if (tram != null && tram.getIncomingPosition() == position) {
			return tram;
		} else {
			return null;
		}
	}

	public boolean isRoad(int position) {
		return roads.contains(position);
	}
	
	public boolean isRail(int position) {
		return rails.contains(position);
	}
	
	public Positions getFreePositionsForDecorations() {
		Positions positions = new Positions(roads);
		positions.setAll();
		// vyloucim stred a pozici 0
		positions.clear(9);
		positions.clear(0);
		// vylouceni cest
		for (int i = 1; i <= 8; ++i) {
			if (isRoad(i)) {
				positions.clear(i);
				// A road on a corner tile also blocks both neighbouring tiles around the ring
				// 1..8. For i = 1 that is 2 and 8; for i = 7 it is 8 and 6.
				if (Positions.isCorner(i)) {
					positions.clear(i % 8 + 1);
					positions.clear((i + 6) % 8 + 1);
				}
			}
			if (isRail(i)) {
				positions.clear(i);
			}			
		}
		// vylouceni obsazenych pozic
		for (Decoration decor : decors) {
			positions.clear(decor.getTileIndex());
			// A house block spans three consecutive tiles. Tile 7 wraps its third tile to 1, so 7
			// covers 7, 8 and 1, and 5 covers 5, 6 and 7.
			if (decor.getCategory().equals(Decoration.Category.HOUSE_BLOCK)) {
				positions.clear(decor.getTileIndex() + 1);
				positions.clear(decor.getTileIndex() == 7 ? 1 : decor.getTileIndex() + 2);
			}
		}
		return positions;
	}
	
	/**
	 * Returns logic value of possible zebra crossings.
	 * A zebra crossing can be placed just on positions: 2,4,6,8
	 * @return
	 */
	public Positions getFreePositionsForZebra() {
		Positions positions = new Positions(roads);
		positions.clearAll();
		// zebra jen na silnici bez koleji
		if (isRoad(2) && !isRail(2)) {
			positions.set(2);
		}
		if (isRoad(4) && !isRail(4)) {
			positions.set(4);
		}
		if (isRoad(6) && !isRail(6)) {
			positions.set(6);
		}
		if (isRoad(8) && !isRail(8)) {
			positions.set(8);
		}
		return positions;
	}
	
	public int computeScore() {
		int score = 0;
		// 1 bod za kazdy prujezd
		score += roads.size();
		// 4 body za odbočku
		for (Car car : cars) {
			// Only a car with more than one possible outgoing position counts as a turn for
			// scoring.
			if (getPossibleVehicleOutgoingPositions(car).size() > 1) {
				score += 4;
			}
		}
		// 2 body za tram
		if (hasTram()) {
			score += 2;
		}
		// body za pocet vozidel
		int vehiclesCount = getVehiclesCount();
		switch (vehiclesCount) {
		case 2:
		case 3:
			score += vehiclesCount;
			break;
		case 4:
			score += 5;
			break;
		case 5:
			score += 8;
			break;
		case 6:
			score += 10;
			break;
		// Counts outside 2..6 are scaled. For example, 7 vehicles give round(7 * 10 / 6) =
		// round(11.67) = 12.
		default:
			Common.logE(TAG, "too much vehicles on junction: " + vehiclesCount, null);
			score += Math.round(vehiclesCount * 10f / 6f);
			break;
		}
		// krizovatka bez hlavni vozovky: navic 2 body za kazde vozidlo
		if (!hasBroadway()) {
			score += 2 * vehiclesCount;
		}

		return score;
	}

	public int computeDifficulty() {
		int result = baseDifficulty;
		
		if (!hasBroadway()) {
			result += 5;
		}

		int houses = 0;
		for (Decoration decor : decors) {
			switch (decor.getCategory()) {
			case HOUSE:
			case HOUSE_BLOCK:
				++houses;
				break;
			default:
				break;
			}
		}
		// Houses and house blocks count alike. Two or three add 1, four or more add 2, and zero or
		// one add nothing.
		if (houses > 3) {
			result += 2;
		}	else if (houses == 2 || houses == 3) {
			result += 1;
		}
		
		if (tram != null) {
			result += 3;
		}
		
		result += cars.size();
				
		return result;
	}

	public Positions getRails() {
		return rails;
	}

	public Positions getRoads() {
		return roads;
	}

	public int getRailsDef() {
		return railsDef;
	}

	public int getRoadsDef() {
		return roadsDef;
	}

	public int getRotateAngle() {
		return rotateAngle;
	}

	public boolean isFlipped() {
		return vFlip || hFlip;
	}

	public boolean ishFlip() {
		return hFlip;
	}

	public boolean isvFlip() {
		return vFlip;
	}
	
	/**
	 * Vrati, zda je dana krizovatka zrcadlovana podle osy <code>FLIP_HORIZONTAL</code> nebo <code>FLIP_VERTICAL</code>
	 * @param direction
	 * @return
	 */
	public boolean isFlipped(Positions.Transform direction) {
		boolean result;
		switch (direction) {
		case FLIP_HORIZONTAL:
			result = hFlip;
			break;
		case FLIP_VERTICAL:
			result = vFlip;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return result;
	}

	public List<Decoration> getDecors() {
		return decors;
	}
	
	/**
	 * Vrati vozidlo na danem bode, postupne se zvetsujici toleranci.
	 * 
	 * @return
	 */
	public Vehicle findVehicle(Point eventPoint) {
		Vehicle toReturn = findVehicle(eventPoint, 0.05f);
		if (toReturn == null) {
			toReturn = findVehicle(eventPoint, 0.3f);
		}
		if (toReturn == null) {
			toReturn = findVehicle(eventPoint, 0.5f);
		}
		if (toReturn == null) {
			toReturn = findVehicle(eventPoint, 0.7f);
		}
		return toReturn;
	}

	/**
	 * Vrati vozidlo na danem bode, nebo null, pokud neni zadne nebo jich je vic
	 * 
	 * @return
	 */
	private Vehicle findVehicle(Point eventPoint, float widthRelative) {
		Vehicle toReturn = null;
		for (Vehicle vehicle: getVehicles()) {
			if (vehicle.contains(eventPoint, widthRelative)) {
				// A second hit at the same tolerance makes the result ambiguous, so null is
				// returned instead of picking one vehicle.
				if (toReturn != null) {
					// nejednoznacne; vraci se null
					toReturn = null;
					break;
				}
				toReturn = vehicle; 
			}
		}
		return toReturn;
	}

	/**
	 * Return path type for vehicle on position <code>position</code>.
	 * @param position
	 * @param vehicle
	 * @return <code>null</code> if this type of vehicle cannot drive on position <code>position</code>
	 */
	public Config.PathType getPathType(int position, Vehicle vehicle) {
		Config.PathType toReturn;
		// A tram may only use rail tiles. A car on a road that shares rails gets CAR_BESIDE_TRAM.
		if (vehicle instanceof Tram) {
			toReturn = isRail(position) ? Config.PathType.TRAM : null;
		} else {
			toReturn = getRoadType(position);
		}
		return toReturn;
	}

	public Config.PathType getRoadType(int position) {
		Config.PathType toReturn;
		if (isRoad(position)) {
			toReturn = isRail(position) ? Config.PathType.CAR_BESIDE_TRAM : Config.PathType.CAR;
		} else {
			toReturn = null;
		}
		return toReturn;
	}

	/**
	 * Return count of vehicles on junction, including the tram.
	 */
	public int getVehiclesCount() {
		return tram == null ? cars.size() : cars.size() + 1;
	}

	@Override
	public String toString() {
		return "Junction [roadsDef=" + roadsDef + "(" + roads.toString() + "), railsDef=" + railsDef
				+ "(" + rails.toString() + "), hFlip=" + hFlip + ", vFlip=" + vFlip + ", rotateAngle="
				+ rotateAngle + ", baseDifficulty=" + baseDifficulty + ", tram=" + tram + ", broadway="
				+ Arrays.toString(broadway) + "], cars=" + cars 
				+ ", decors=" + decors.size() + ", signs=" + signs.size() + "]";
	}

	public List<Sign> getSigns() {
		return signs;
	}

	public boolean removeTram(Tram tram) {
		// Only the currently held tram is removed. Any other tram leaves the junction unchanged
		// and returns false.
		if (tram.equals(this.tram)) {
			this.tram = null;
			return true;
		}
		return false;
	}

	/**
	 * Return empty positions if there are no positions for this type of vehicle
	 * @param vehicle
	 * @return
	 */
	public Positions getPossibleVehicleOutgoingPositions(Vehicle vehicle) {
		Positions positions;
		if (vehicle instanceof Tram) {
			positions = rails;
		} else {
			positions = roads;
		}
		// Trams look at rails and everything else at roads. A null set of positions yields an
		// empty Positions instead of null.
		return positions == null ? new Positions(0) : positions.getOutgoingPositions(vehicle.getIncomingPosition(), vehicle.getDirection());
	}

	public boolean hasTram() {
		return getTram() != null;
	}
	
	public boolean hasBus() {
		for (Car car: cars) {
			if (car.isBus()) {
				return true;
			}
		}
		return false;
	}
}
