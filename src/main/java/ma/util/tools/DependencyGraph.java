/*
 * Keeps an adjacency matrix of Boolean rows, one row and one column per registered node; row i,
 * column j is true when node i depends on node j. Nodes are matched with equals through the nodes
 * list, whose positions line up with the rows. getNodesWithoutDependency returns nodes whose row
 * holds no true column. Removing a node drops its row and its column, so nodes that depended only
 * on it appear in the next query.
 */
package ma.util.tools;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper class to work with node dependencies. Each node is associated with exactly one object, in order to compare
 * nodes.
 */
public class DependencyGraph<T> {

    private LinkedList<Row> rows = new LinkedList<Row>();
    private LinkedList<T> nodes = new LinkedList<T>();

    /**
     * Returns a node's position, first registering an unknown node by widening every existing row
     * by one column and appending a new square row.
     */
    private int nodeIdx(T node) {
        int idx = nodes.indexOf(node);
        if (idx < 0) {
            idx = nodes.size();
            nodes.add(node);
            for (Row row : rows) {
                row.addColumn();
            }
            // The new row needs idx + 1 columns, one for each node now registered, itself
            // included.
            rows.add(new Row(idx + 1));
        }
        return idx;
    }

    /**
     * Registers a node that may have no dependency at all.
     */
    public void addNode(T node) {
        nodeIdx(node);
    }

    public void addDependency(T fromNode, T toNode) {
        int idxFrom = nodeIdx(fromNode);
        int idxTo = nodeIdx(toNode);
        // Registers either node if needed, then marks fromNode's row at toNode's column; repeating
        // a dependency changes nothing.
        rows.get(idxFrom).set(idxTo);
    }

    public void removeNode(T node) {
        // An unregistered node is registered first and then removed at once, so the graph ends
        // unchanged.
        int idx = nodeIdx(node);
        rows.remove(idx);
        nodes.remove(idx);
        for (Row row : rows) {
            row.removeColumn(idx);
        }
    }

    public List<T> getNodesWithoutDependency() {
        List<T> toReturn = new ArrayList<T>();
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (row.isEmpty()) {
                toReturn.add(nodes.get(i));
            }
        }
        return toReturn;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    private int columnMask(int toNode) {
        return 1 << toNode;
    }

    /**
     * One node's dependencies, with column i for the node at position i in nodes.
     */
    private static class Row {
        LinkedList<Boolean> columns = new LinkedList<Boolean>();

        private Row(int c) {
            while (c-- > 0) {
                columns.add(false);
            }
        }

        private void addColumn() {
            columns.add(false);
        }

        private void removeColumn(int idx) {
            columns.remove(idx);
        }

        private void set(int idx) {
            columns.set(idx, true);
        }

        private void clear(int idx) {
            columns.set(idx, false);
        }

        private boolean isEmpty() {
            for (Boolean column : columns) {
                if (column) return false;
            }
            return true;
        }
    }
}
