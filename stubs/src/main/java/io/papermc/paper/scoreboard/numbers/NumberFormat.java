// Stand-in for the Paper API (stubs/): how an objective shows its score numbers; only "blank" (none shown).
package io.papermc.paper.scoreboard.numbers;

public final class NumberFormat {
    private static final NumberFormat BLANK = new NumberFormat();

    private NumberFormat() {
    }

    public static NumberFormat blank() {
        return BLANK;
    }
}
