package cz.ixvorix.krizovatky.android.animation;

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
import java.util.concurrent.atomic.AtomicInteger;

import ma.util.tools.DependencyGraph;

/**
 * Runs child animators as a queue of groups. Every animator in a group starts together, and the
 * next group starts once all of them have ended or been canceled.
 */
public class AnimatorSet extends Animator {

	/**
	 * Stays -1 until setDuration() is called; that value is then copied onto every known child.
	 */
	private long duration = -1;

	private final LinkedList<Set<Animator>> animatorGroups = new LinkedList<Set<Animator>>();
	private Set<Animator> animators = new HashSet<Animator>();

	// -----------------------------------------------------------------------

	private AtomicInteger startedAnimationCounter;

	/**
	 * Listens to the set itself. When the set starts, after any start delay, it resets the counter
	 * and launches the first group.
	 */
	private AnimatorListener selfListener = new AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
			synchronized (animatorGroups) {
				startedAnimationCounter = new AtomicInteger(0);
				startNextGroup();
			}
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};

	private AnimatorListener childListener = new AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			finish(animation);
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			finish(animation);
		}

		// The counter holds how many children of the current group are still running. The last one
		// to end or cancel starts the next group, while the set itself still runs.
		private void finish(Animator animation) {
			synchronized (animatorGroups) {
				if (startedAnimationCounter.decrementAndGet() == 0 && started) {
					startNextGroup();
				}
			}
		}

	};

	/**
	 * Removes the head group from the queue, so each group runs once. An empty queue ends the set.
	 */
	protected synchronized void startNextGroup() {
		if (animatorGroups.isEmpty()) {
			end();
		} else {
			Set<Animator> animators = animatorGroups.removeFirst();
			for (Animator animation : animators) {
				startedAnimationCounter.incrementAndGet();
				animation.addListener(childListener);
				animation.start();
			}
		}
	}

	public AnimatorSet() {
		addListener(selfListener);
	}

	/**
	 * selfListener must stay registered, or starting the set would never launch its groups.
	 */
	@Override
	public synchronized void removeAllListeners() {
		super.removeAllListeners();
		addListener(selfListener);
	}

	public long getDuration() {
		return duration;
	}

	public synchronized Animator setDuration(long duration) {
		this.duration = duration;
		for (Animator animator : animators) {
			animator.setDuration(duration);
		}
		return this;
	}

	public synchronized void setInterpolator(TimeInterpolator interpolator) {
		for (Animator animator : animators) {
			animator.setInterpolator(interpolator);
		}
	}

	public synchronized void start() {
		// Groups must be queued before super.start(). Without a delay it fires onAnimationStart at
		// once, and that immediately starts the first group.
		applyBuilders();
		super.start();
	}

	private Set<Builder> builders = new HashSet<AnimatorSet.Builder>();

	/**
	 * Merges play()/with() animators into groups, orders the groups by after()/before() rules, and
	 * appends them to the queue.
	 */
	private synchronized void applyBuilders() {

		// find groups of animators defined by some builders
		List<Set<Animator>> animatorGroups = new ArrayList<Set<Animator>>();
		Map<Animator, Set<Animator>> animatorGroupsMap = new HashMap<Animator, Set<Animator>>();
		for (Builder builder : builders) {
			Set<Animator> group = animatorGroupsMap.get(builder.animator);
			if (group == null) {
				group = new HashSet<Animator>();
				group.add(builder.animator);
				animatorGroupsMap.put(builder.animator, group);
			}
			// If an animator already belongs to a group, that whole group is folded into this
			// one. Every member maps to the group it is in.
			for (Animator withAnimator : builder.withSet) {
				Set<Animator> withGroup = animatorGroupsMap.get(withAnimator);
				if (withGroup == null) {
					group.add(withAnimator);
					animatorGroupsMap.put(withAnimator, group);
				} else {
					group.addAll(withGroup);
					for (Animator mergedAnimator : withGroup)
						animatorGroupsMap.put(mergedAnimator, group);
				}
			}
		}
		// An animator named only in after() or before() plays in a group of its own.
		for (Builder builder : builders) {
			List<Animator> ruled = new ArrayList<Animator>(builder.afterSet);
			ruled.addAll(builder.beforeSet);
			for (Animator animator : ruled)
				if (!animatorGroupsMap.containsKey(animator))
					animatorGroupsMap.put(animator, new HashSet<Animator>(Collections.singleton(animator)));
		}
		animatorGroups.addAll(new HashSet<Set<Animator>>(animatorGroupsMap.values()));

		// map each animator to the index of its group
		Map<Animator, Integer> animatorGroupIdxMap = new HashMap<Animator, Integer>();
		for (int i = 0; i < animatorGroups.size(); i++) {
			Set<Animator> animatorSet = animatorGroups.get(i);
			for (Animator animator : animatorSet)
				animatorGroupIdxMap.put(animator, i);
		}

		// build dependency graph based on before/after rules specified on
		// builders
		DependencyGraph<Integer> dependencyGraph = new DependencyGraph<Integer>();
		// Every group is a node, so a group without before/after rules is queued too.
		for (int i = 0; i < animatorGroups.size(); i++)
			dependencyGraph.addNode(i);
		// Each builder is removed as it is read, so a later start() does not apply it again.
		for (Iterator<Builder> iterator = builders.iterator(); iterator
				.hasNext();) {
			Builder builder = iterator.next();
			iterator.remove();
			// after(x) makes this group depend on x's group. before(x) makes x's group depend on
			// this one.
			Integer idx = animatorGroupIdxMap.get(builder.animator);
			for (Animator animator : builder.afterSet)
				dependencyGraph.addDependency(idx,
						animatorGroupIdxMap.get(animator));
			for (Animator animator : builder.beforeSet)
				dependencyGraph.addDependency(
						animatorGroupIdxMap.get(animator), idx);
		}

		// degenerate the graph to single linked list of groups
		while (!dependencyGraph.isEmpty()) {
			// The rules must form a single chain. For example, a before b and b before c queues a,
			// b, c. Two free groups, or none because of a cycle, are rejected.
			List<Integer> noDepIndexes = dependencyGraph
					.getNodesWithoutDependency();
			if (noDepIndexes.size() > 1)
				throw new IllegalStateException(
						"Several animation groups without dependences");
			else if (noDepIndexes.isEmpty())
				throw new IllegalStateException("Circular animation dependences");
			for (Integer noDepIndex : noDepIndexes) {
				dependencyGraph.removeNode(noDepIndex);
				Set<Animator> animatorSet = animatorGroups.get(noDepIndex);
				this.animatorGroups.add(animatorSet);
				animators.addAll(animatorSet);
			}
		}

	}

	/**
	 * Listeners are notified first, then every known child is canceled.
	 */
	public synchronized void cancel() {
		super.cancel();
		for (Animator animator : animators)
			animator.cancel();
	}

	public synchronized void end() {
		// Children end before the set's own end callbacks fire. The set stops running first, so
		// their ends start no queued group.
		started = false;
		for (Animator animator : animators)
			animator.end();
		super.end();
	}

	public void playSequentially(Animator... animations) {
		playSequentially(asList(animations));
	}

	/**
	 * Each animation becomes its own one-element group, appended after any groups already queued.
	 */
	public synchronized void playSequentially(List<Animator> animations) {
		for (Animator animator : animations) {
			Set<Animator> animatorSet = new HashSet<Animator>();
			animatorSet.add(animator);
			animatorGroups.add(animatorSet);
		}
		animators.addAll(animations);
	}

	public synchronized void playTogether(Collection<Animator> items) {
		// All items form one group; a duplicate item collapses in the set.
		Set<Animator> animatorSet = new HashSet<Animator>(items);
		// An empty group would start nothing, and the queue would never move on.
		if (!animatorSet.isEmpty())
			animatorGroups.add(animatorSet);
		animators.addAll(items);
	}

	public void playTogether(Animator... items) {
		playTogether(asList(items));
	}

	private ArrayList<Animator> asList(Animator... animations) {
		ArrayList<Animator> list = new ArrayList<Animator>(
				animations.length);
		Collections.addAll(list, animations);
		return list;
	}

	// x.play(a).with(b).before(c)

	public class Builder {

		/**
		 * Rules for one played animator. Nothing takes effect until the set's start().
		 */
		private Animator animator;
		private Set<Animator> beforeSet = new HashSet<Animator>();
		private Set<Animator> afterSet = new HashSet<Animator>();
		private Set<Animator> withSet = new HashSet<Animator>();

		private Builder(Animator animator) {
			this.animator = animator;
		}

		public Builder after(Animator animator) {
			afterSet.add(animator);
			return this;
		}

		/**
		 * Takes milliseconds and sets the played animator's start delay; no ordering rule is
		 * added.
		 */
		public Builder after(long delay) {
			animator.setStartDelay(delay);
			return this;
		}

		public Builder before(Animator animator) {
			beforeSet.add(animator);
			return this;
		}

		public Builder with(Animator animator) {
			withSet.add(animator);
			return this;
		}
	}

	public Builder play(Animator animator) {
		Builder builder = new Builder(animator);
		builders.add(builder);
		return builder;
	}

}
