/*
 * Holds one game's state across rounds: a difficulty that rises and a time limit that shrinks each
 * round, the current junction with its expected result, the vehicles the player has sent out, and
 * a queue of bonuses whose points are moved into the score gradually. A round is built by
 * initRound and enters ANSWER through setState, which stamps the start time. It reaches
 * ANSWER_FINISH once every vehicle is gone or outgoing, and ROUND_FINISH then tallies the bonuses.
 * Round and vehicle data are guarded by LOCK and bonus data by the bonusQueue monitor. Pause and
 * resume shift the round start so that suspended time is not charged against the limit.
 */
package cz.ixvorix.krizovatky.android;

import android.content.Context;

import cz.ixvorix.krizovatky.android.engine.Junction;
import cz.ixvorix.krizovatky.android.engine.JunctionFactory;
import cz.ixvorix.krizovatky.android.engine.JunctionResult;
import cz.ixvorix.krizovatky.android.engine.Vehicle;
import cz.ixvorix.krizovatky.android.util.Analytics;
import cz.ixvorix.krizovatky.android.util.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class GameContext implements Serializable {
	private static final long serialVersionUID = -2135714999228930231L;
	private static final String TAG = GameContext.class.getSimpleName();

	public enum State { ROUND_STARTED, ANSWER, ANSWER_FINISH, FAIL_CRASH_TRANSITION,
			FAIL_PASS_TRANSITION, FAIL_PASS_REPLY_TRANSITION, FAIL_TIMEOUT_TRANSITION,
			FAIL_CRASH, FAIL_PASS, FAIL_PASS_REPLY, FAIL_TIMEOUT, ROUND_FINISH, GAME_OVER }
	
	// state config
	private State state;
	/**
	 * Not serialized, so it is null after deserialization until setConfig is called, and every
	 * method that reads config needs it set.
	 */
	private transient Config config;
	private int round;
	private int points;
	private long gameStartTime;
	private long gameEndTime;
	private double difficulty;
	private double timeLimit;
	private int successTramJunctions;
	private int successBusJunctions;
	private int successNoBroadwayJunctions;
	private int speedBonusCounter;
	private float junctionRotation;
	/**
	 * Computed in initRound from the junction score divided by the vehicle count, and paid as a
	 * CAR bonus for each vehicle accepted by the result.
	 */
	private int pointsPerCar;
	
	// synchronized round data
	private final static Object LOCK = new Object();
	/**
	 * Consumed by removeNext as vehicles leave; fullJunctionResult keeps an untouched deep copy
	 * for showing the whole solution.
	 */
	private JunctionResult junctionResult;
	private JunctionResult fullJunctionResult;
	private Junction junction;
	private long roundStartTime;
	/**
	 * Zero means running; isPaused tests for a value above zero.
	 */
	private long suspendTime = 0;
	private long answerFinishTime = 0;
	private final LinkedList<Vehicle> outgoingVehicles = new LinkedList<Vehicle>();
	private double lastRemainingTime;
	/**
	 * Bonuses whose points are still being counted into points, handled head first; bonuses keeps
	 * every bonus queued during the whole game.
	 */
	private final Queue<Bonus> bonusQueue = new LinkedList<Bonus>();
	private final List<Bonus> bonuses = new ArrayList<Bonus>();
	private boolean saved = false;
	
	public GameContext(Context context, Config config) {
		this.config = config;
		
		this.round = 0;
		this.points = 0;
		this.gameStartTime = System.currentTimeMillis();
		this.gameEndTime = 0;
		this.difficulty = this.config.getDifficultyMin();
		this.timeLimit = this.config.getMaxTimeLimit();
		this.successTramJunctions = 0;
		this.successBusJunctions = 0;
		this.successNoBroadwayJunctions = 0;
		this.speedBonusCounter = 0;
		
		// Builds the first junction with round 0 and then raises round to 1.
		initRound(context);
	}
	
	public void setConfig(Config config) {
		this.config = config;
	}
	
	public int getRound() {
		return this.round;
	}
	
	public int getPoints() {
		return this.points;
	}
	
	public void setPoints(int points) {
		this.points = points;
	}
	
	public int getDifficulty() {
		// Floors the fractional difficulty, so 2.7 is reported as 2.
		return (int)Math.floor(this.difficulty);
	}
	
	public float getTimeLimit() {
		// Rounds to one decimal place, e.g. 7.46 becomes 7.5.
		return Math.round(this.timeLimit * 10) / 10.0F;
	}
	
	public void nextRound(Context context) {
		this.difficulty += config.getDifficultyInc();
		// Geometric decay with a floor: a limit of 10 and a factor of 0.9 give 9, 8.1 and so on,
		// never below getMinTimeLimit.
		this.timeLimit = Math.max(
				this.timeLimit * config.getTimeLimitFactor(), config.getMinTimeLimit());
		
		initRound(context);
	}
	
	private void initRound(Context context) {
		Common.logI(TAG, "initRound: difficulty=" + this.difficulty);
		
		JunctionFactory junctionFactory = new JunctionFactory(config);
		this.junction = junctionFactory.buildJunction(context, this.round);
		if ((this.junctionResult = this.junction.getResult()) == null) {
			Common.logE(TAG, "no junction result", null);
			throw new IllegalStateException("junction without result");
		} else if (this.junction.getVehiclesCount() != this.junctionResult.getVehiclesCount()) {
			Common.logE(TAG, "result hasn't same vehicles count as junction", null);
			throw new IllegalStateException(
					"result hasn't same vehicles count as junction");
		} else this.fullJunctionResult = this.junctionResult.deepClone();
		// Integer share of the junction score, e.g. a score of 100 over 3 vehicles gives 33.
		this.pointsPerCar = Math.round((float)this.junction.computeScore()
				/ this.junction.getVehiclesCount());
		
		this.state = State.ROUND_STARTED;
		// Stays 0 until the first setState(ANSWER) stamps it.
		this.roundStartTime = 0;
		this.lastRemainingTime = this.timeLimit;
		this.round++;
		
		final int maximalJunctionRotation = this.getConfig().getMaximalJunctionRotation();
		// Uniform in the range -max to +max; with max 10 and a random 0.25 the result is 10 - 5 =
		// 5.
		this.junctionRotation = (float)(maximalJunctionRotation -
				Math.random() * maximalJunctionRotation * 2);
		
		this.outgoingVehicles.clear();
	}
	
	public double getRoundRemainingTime() {
		synchronized(LOCK) {
			if (this.state == State.ANSWER) {
				// Recomputed only during ANSWER, so the clock freezes at its last value once the
				// answer ends. With a limit of 8.0 and 3500 ms elapsed, the result is 4.5.
				this.lastRemainingTime = Math.max(0,
						this.getTimeLimit() - (System.currentTimeMillis() -
								this.getCorrectedRoundStartTime()) / 1000.0);
			}
			return this.lastRemainingTime;
		}
	}
	
	public Junction getJunction() {
		return this.junction;
	}
	
	public Config getConfig() {
		return this.config;
	}
	
	public State getState() {
		return this.state;
	}
	
	public void setState(State state) {
		switch (state) {
			// Only the first entry into ANSWER stamps the start time, so a repeated
			// setState(ANSWER) does not restart the clock.
			case ANSWER: if (this.state != State.ANSWER) {
				this.roundStartTime = System.currentTimeMillis();
			} break;
			case GAME_OVER: if (this.gameEndTime == 0) {
				this.gameEndTime = System.currentTimeMillis();
			} break;
			case ROUND_FINISH: if (!this.isPaused()) {
				this.countRoundBonuses();
			} break;
			case FAIL_PASS_TRANSITION: if (!this.isPaused()) {
				this.queueBonus(new Bonus(Bonus.Type.FAIL, this.config.getExtraBonusFail(), this.round));
			} break;
			default:
		}
		// The side effects above run first, so their checks see the previous state.
		this.state = state;
	}
	
	private void countRoundBonuses() {
		synchronized (this.bonusQueue) {
			// Each of these bonuses is queued once, on exactly the 5th (or 10th) qualifying round.
			if (this.junction.hasTram()) {
				this.successTramJunctions++;
				if (this.successTramJunctions == 5) {
					this.queueBonus(new Bonus(Bonus.Type.TRAM, this.config.getExtraBonusTram(), this.round));
				}
			}
			if (this.junction.hasBus()) {
				this.successBusJunctions++;
				if (this.successBusJunctions == 5) {
					this.queueBonus(new Bonus(Bonus.Type.BUS, this.config.getExtraBonusBus(), this.round));
				}
			}
			if (!this.junction.hasBroadway()) {
				this.successNoBroadwayJunctions++;
				if (this.successNoBroadwayJunctions == 10) {
					this.queueBonus(new Bonus(Bonus.Type.NO_MAIN, this.config.getExtraBonusNomain(), this.round));
				}
			}
			
			// The fraction of the limit that was used: 4000 ms against an 8 s limit gives 0.5.
			final double timeSpend = (this.answerFinishTime - this.roundStartTime) /
					(this.timeLimit * 1000);
			
			Analytics.sendEvent(R.string.category_game, R.string.action_level_time, R.string.label_LEVEL_NO, timeSpend);
			
			Bonus timeBonus = null;
			// The first entry whose factor is at least timeSpend wins, so the order of
			// getTimeBonuses decides which bonus applies.
			for (Config.TimeBonus timeBonusParams : this.config.getTimeBonuses()) {
				if (timeSpend <= timeBonusParams.factor) {
					timeBonus = new Bonus(Bonus.Type.TIME, timeBonusParams.bonus, this.round);
					break;
				}
			}
			if (timeBonus != null) {
				this.queueBonus(timeBonus);
				this.speedBonusCounter++;
			} else {
				this.speedBonusCounter = 0;
			}
			
			// Because of >=, every fast round after the third in a streak queues another SPEED
			// bonus.
			if (this.speedBonusCounter >= 3) {
				this.queueBonus(new Bonus(Bonus.Type.SPEED, this.config.getExtraBonusSpeed(), this.round));
			}
		}
	}
	
	public float getJunctionRotation() {
		return this.junctionRotation;
	}
	
	/**
	 * Adds the points still uncounted in queued bonuses, giving the final score before the gradual
	 * counting catches up.
	 */
	public int getTotalPoints() {
		synchronized (this.bonusQueue) {
			int points = this.points;
			for (Bonus bonus : this.bonusQueue) {
				points += bonus.getUncountedPoints();
			}
			return points;
		}
	}
	
	public boolean isSaved() {
		return this.saved;
	}
	
	public void setSaved(boolean saved) {
		this.saved = saved;
	}
	
	public boolean addOutgoingVehicle(Vehicle vehicle) {
		synchronized (LOCK) {
			// Rejects a vehicle outside ANSWER, one that is already gone, and a duplicate.
			if (this.state == State.ANSWER && !vehicle.isGone() && !outgoingVehicles.contains(vehicle)) {
				outgoingVehicles.add(vehicle);
				// May move the state to ANSWER_FINISH when this was the last remaining vehicle.
				this.testAnswerFinish();
				return true;
			}
		}
		return false;
	}
	
	public int getOutgoingIndex(Vehicle vehicle) {
		synchronized (LOCK) {
			return outgoingVehicles.indexOf(vehicle);
		}
	}
	
	public Vehicle getNextOutgoingVehicle(Set<Vehicle> exclude) {
		synchronized(LOCK) {
			for (Vehicle vehicle : outgoingVehicles) {
				if (exclude.contains(vehicle)) continue;
				return vehicle;
			}
			return null;
		}
	}
	
	public Vehicle getNextOutgoingVehicle(Vehicle vehicle) {
		synchronized (LOCK) {
			// A vehicle not in the list gives -1 + 1 = 0, which index > 0 turns into null; a
			// successor that is already gone also yields null.
			int index = outgoingVehicles.indexOf(vehicle) + 1;
			return index > 0 && index < outgoingVehicles.size() &&
					!((vehicle = outgoingVehicles.get(index)).isGone()) ? vehicle : null;
		}
	}
	
	public boolean areAllVehiclesGone() {
		synchronized (LOCK) {
			for (Vehicle vehicle : junction.getVehicles()) {
				if (!vehicle.isGone()) {
					return false;
				}
			}
			return true;
		}
	}
	
	public Set<Vehicle> getRemainVehicles() {
		synchronized (LOCK) {
			Set<Vehicle> remains = new HashSet<Vehicle>();
			for (Vehicle vehicle : junction.getVehicles()) {
				if (vehicle.isGone() || outgoingVehicles.contains(vehicle)) continue;
				remains.add(vehicle);
			}
			return remains;
		}
	}
	
	public void removeOutgoingVehicle(Vehicle vehicle) {
		synchronized (LOCK) {
			this.outgoingVehicles.remove(vehicle);
			// Takes the bonusQueue monitor while holding LOCK, since queueBonus locks it.
			if (this.junctionResult.removeNext(vehicle)) {
				this.queueBonus(new Bonus(Bonus.Type.CAR, this.pointsPerCar, this.round));
			}
		}
	}
	
	private void queueBonus(Bonus bonus) {
		synchronized (this.bonusQueue) {
			this.bonusQueue.add(bonus);
			this.bonuses.add(bonus);
		}
	}
	
	public JunctionResult getJunctionResult() {
		// Returns a copy, so callers cannot consume the live result.
		return this.junctionResult == null ? null : this.junctionResult.deepClone();
	}
	
	public JunctionResult getFullJunctionResult() {
		return this.fullJunctionResult;
	}
	
	private void testAnswerFinish() {
		synchronized (LOCK) {
			// addOutgoingVehicle checks for ANSWER before calling, so this guards against other
			// callers.
			if (this.state != State.ANSWER) {
				throw new IllegalStateException();
			} else {
				for (Vehicle vehicle : junction.getVehicles()) {
					if (!vehicle.isGone() && !outgoingVehicles.contains(vehicle)) {
						return;
					}
				}
			}
			// Assigned directly rather than through setState, so none of setState's side effects
			// run here.
			this.state = State.ANSWER_FINISH;
			this.answerFinishTime = System.currentTimeMillis();
		}
	}
	
	public void pause() {
		synchronized (LOCK) {
			if (!isPaused()) {
				this.suspendTime = System.currentTimeMillis();
			}
		}
	}
	
	public long getGameDuration() {
		// Before GAME_OVER, gameEndTime is 0, which makes the difference negative and the result
		// 0.
		return Math.max(0, this.gameEndTime - this.gameStartTime);
	}
	
	public void resume() {
		synchronized (LOCK) {
			if (isPaused()) {
				// Folds the paused span into the start time; min keeps the start from moving past
				// the current time.
				this.roundStartTime = Math.min(this.getCorrectedRoundStartTime(), System.currentTimeMillis());
				this.suspendTime = 0;
			}
		}
	}
	
	private long getCorrectedRoundStartTime() {
		synchronized (LOCK) {
			final long realtimeNow = System.currentTimeMillis();
			// A suspend time later than now is ignored, so no correction is applied in that case.
			if (this.suspendTime != 0 && this.suspendTime <= realtimeNow) {
				final long suspendDuration = realtimeNow - this.suspendTime;
				Common.logD(TAG, "roundStartTime correction = " + suspendDuration);
				return this.roundStartTime + suspendDuration;
			}
			return this.roundStartTime;
		}
	}
	
	public List<Bonus> getBonusQueue() {
		synchronized (this.bonusQueue) {
			return new ArrayList<Bonus>(this.bonusQueue);
		}
	}
	
	public void clearBonusQueue() {
		synchronized (this.bonusQueue) {
			this.bonusQueue.clear();
		}
	}
	
	public List<Bonus> getBonuses() {
		// Returns the live list, not a copy, and reads it without taking the bonusQueue lock.
		return this.bonuses;
	}
	
	public void countBonusQueuePoint(int value) {
		// A step of zero would change nothing, so the method returns before locking.
		if (value == 0) return;
		synchronized (this.bonusQueue) {
			final Bonus bonus = this.bonusQueue.peek();
			if (bonus != null) {
				// A positive bonus is capped at its uncounted rest (a step of 10 with 7 left adds
				// 7); a negative bonus is limited with max so that it never overshoots downward.
				if (bonus.getPoints() > 0) {
					value = Math.min(value, bonus.getUncountedPoints());
				} else {
					value = Math.max(value, bonus.getUncountedPoints());
				}
				this.points += value;
				bonus.addCountedPoints(value);
			}
		}
	}
	
	public boolean removeEmptyBonus() {
		synchronized (this.bonusQueue) {
			final Bonus bonus = this.bonusQueue.peek();
			// The head is dropped only once fully counted, so countBonusQueuePoint keeps feeding
			// one bonus until this call advances the queue.
			if (bonus != null && bonus.isAllPointsCounted()) {
				this.bonusQueue.poll();
				return true;
			}
			return false;
		}
	}
	
	public boolean isPaused() {
		return this.suspendTime > 0;
	}
}
