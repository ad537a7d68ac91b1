/*
 * Maps seat ids, which index NAMES, onto a three-row grid and steps between neighbouring seats,
 * stopping at the grid edges.
 */
package tv.veldedor;

/** Theater seat names and their grid of rows, navigable by direction. */
final class TheaterSeats {
    static final String[] NAMES = {
        "Middle · center", "Front · center", "Middle · far left", "Middle · far right", "Rear · center",
        "Front · far left", "Front · left", "Front · right", "Front · far right",
        "Middle · left", "Middle · right",
        "Rear · far left", "Rear · left", "Rear · right", "Rear · far right"
    };

    /**
     * Rows run front, middle, rear and columns far left to far right, so each row holds 5 ids and
     * all 15 ids appear once; move() relies on this for its column bound of 4.
     */
    static final int[][] ROWS = {
        {5, 6, 1, 7, 8},
        {2, 9, 0, 10, 3},
        {11, 12, 4, 13, 14}
    };

    static int clamp(int id) {
        return Math.max(0, Math.min(NAMES.length - 1, id));
    }

    /**
     * Example: move(0, -1, 0) finds id 0 at row 1, column 2 and returns ROWS[0][2] = 1, front
     * center; move(8, 0, 1) clamps the column at 4 and returns 8.
     */
    static int move(int id, int rowDirection, int columnDirection) {
        id = clamp(id);
        for (int row = 0; row < ROWS.length; row++) {
            for (int column = 0; column < ROWS[row].length; column++) {
                if (ROWS[row][column] == id) {
                    int nextRow = Math.max(0, Math.min(ROWS.length - 1, row + rowDirection));
                    int nextColumn = Math.max(0, Math.min(4, column + columnDirection));
                    return ROWS[nextRow][nextColumn];
                }
            }
        }
        return 0;
    }
}
