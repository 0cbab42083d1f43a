package ma.util.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bitmask version of a dependency graph for a fixed number of nodes numbered from 0: rows[i] holds
 * bit j when node i depends on node j. removeNode clears the node's row and its bit in every row,
 * and records it in removedNodes so later queries skip it. getNodesWithoutDependency returns
 * remaining nodes with an empty row, in index order.
 */
public class FastDependencyGraph {
    /**
     * Keeps every column bit inside a positive int.
     */
    private static final int MAX_NODES_COUNT = 30;

    private int[] rows;
    /**
     * Bit i is set once node i has been removed; its emptied row must not make it look
     * dependency-free.
     */
    private int removedNodes = 0;
    private int nodeCount;
    private int currNodeCount;

    public FastDependencyGraph(int nodeCount) {
        if (nodeCount > MAX_NODES_COUNT)
            throw new IllegalArgumentException("max nodes count is " + MAX_NODES_COUNT);
        if (nodeCount < 1)
            throw new IllegalArgumentException("nodeCount must be greater then 0");

        this.nodeCount = nodeCount;
        currNodeCount = nodeCount;
        rows = new int[nodeCount];
        Arrays.fill(rows, 0);
    }

    public void addDependency(int fromNode, int toNode) {
        rows[fromNode] |= columnMask(toNode);
    }

    public void removeNode(int node) {
        rows[node] = 0;
        int mask = columnMask(node);
        removedNodes |= mask;
        int invMask = ~mask;
        for (int i = 0; i < rows.length; i++) {
            rows[i] &= invMask;
        }
        // Drives isEmpty, which reports true after nodeCount removals.
        currNodeCount--;
    }

    public List<Integer> getNodesWithoutDependency() {
        List<Integer> toReturn = new ArrayList<Integer>(nodeCount);
        int nodeMask = 1;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == 0 && ((removedNodes & nodeMask) == 0)) {
                toReturn.add(i);
            }
            nodeMask <<= 1;
        }
        return toReturn;
    }

    public boolean isEmpty() {
        return currNodeCount == 0;
    }

    private int columnMask(int toNode) {
        return 1 << toNode;
    }
}
