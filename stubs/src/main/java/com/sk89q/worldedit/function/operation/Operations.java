// Stand-in for the WorldEdit API (stubs/): runs an operation to its end.
package com.sk89q.worldedit.function.operation;

public final class Operations {

    private Operations() {
    }

    public static void complete(Operation operation) {
        operation.apply();
    }
}
