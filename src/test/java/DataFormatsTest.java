/*
 * Loads fixture resources through the shared GameDataLoader in its cwa, 2d, 3d and txt formats,
 * and checks the cells and grids that result. It also covers DataSource's string table, %s
 * filling, CSV split and grouping by first value, and the rounding of MathUtil.isqrt. The loader
 * is a single shared instance, so each load is followed by reset before the next one.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The data formats of GameDataLoader and DataSource's string and array rules. */
@RunWith(MidletRunner.class)
public class DataFormatsTest
{
    @Test
    public void cwaCellsAreNumbersOrStringsWithinRowsAndColumns()
    {
        GameDataLoader loader = GameDataLoader.getInstance();
        assertTrue(loader.load("/Data/script/t_cells", "cwa"));
        Object[][] cells = loader.getCells();
        // The cells are read before reset.
        loader.reset();
        assertEquals(3, cells.length);
        assertEquals(new Integer(1), cells[0][0]);
        assertEquals("abc", cells[0][1]);
        assertEquals("x", cells[1][0]);
        assertEquals(new Integer(5), cells[1][1]);
        // Rows can be shorter than others, as row 2 holds two cells.
        assertEquals(2, cells[2].length);
        assertEquals("z", cells[2][1]);
    }

    @Test
    public void cwaWithMoreCellsThanColumnsFails()
    {
        GameDataLoader loader = GameDataLoader.getInstance();
        // Returns false both for a row with too many cells and for a resource that does not exist.
        assertFalse(loader.load("/Data/script/t_bad", "cwa"));
        loader.reset();
        assertFalse(loader.load("/Data/script/missing", "cwa"));
        loader.reset();
    }

    @Test
    public void gridsOf2dAnd3dFiles()
    {
        GameDataLoader loader = GameDataLoader.getInstance();
        assertTrue(loader.load("/Data/script/t_grid", "2d"));
        assertEquals(2, loader.grid2d.length);
        assertArrayEquals(new short[] { 1, 2, 3 }, loader.grid2d[0]);
        assertArrayEquals(new short[] { -5 }, loader.grid2d[1]);
        loader.reset();
        // Read as 3d, the same resource gives one block of two rows, and the second row is empty.
        assertTrue(loader.load("/Data/script/t_grid", "3d"));
        assertEquals(1, loader.grid3d.length);
        assertArrayEquals(new short[] { 4, 5 }, loader.grid3d[0][0]);
        assertEquals(0, loader.grid3d[0][1].length);
        loader.reset();
        // This resource is rejected in the 3d format.
        assertFalse(loader.load("/Data/script/t_short", "3d"));
        loader.reset();
        assertTrue(loader.load("/Data/script/t_rows", "txt"));    // text grids, a row with spaces at its start
        assertArrayEquals(new short[] { 1, 2 }, loader.grid2d[0]);
        loader.reset();
        assertTrue(loader.load("/Data/script/t_box", "txt"));
        assertArrayEquals(new short[] { 1, 2 }, loader.grid3d[0][0]);
        assertArrayEquals(new short[] { 3, 4 }, loader.grid3d[0][1]);
        loader.reset();
    }

    @Test
    public void stringTableFillsPercentS()
    {
        assertTrue(DataSource.loadStrings("t_str"));
        // Entry 0 of the table is the empty string.
        assertEquals("", DataSource.getString(0));
        // The same %s takes either a number or a string.
        assertEquals("金币12枚", DataSource.formatStringWithInt(1, 12));
        assertEquals("金币多枚", DataSource.formatStringWithString(1, "多"));
        // Several %s are filled in order from the array.
        assertEquals("3胜4负", DataSource.formatStringWithInts(2, new int[] { 3, 4 }));
        assertEquals("甲胜乙负", DataSource.formatStringWithStrings(2, new String[] { "甲", "乙" }));
    }

    @Test
    public void splitCsvAndSplitByFirstValue()
    {
        // An empty field between two commas is kept as "".
        assertArrayEquals(new String[] { "1", "22", "", "3" }, DataSource.splitCsv("1,22,,3"));
        // Records of five values that share a first value are joined: both records starting with 7
        // form one group of 10, and the record starting with 3 stands alone.
        short[][] groups = DataSource.splitByFirstValue(new short[] {
                7, 1, 1, 1, 1,  7, 2, 2, 2, 2,  3, 9, 9, 9, 9 });
        assertEquals(2, groups.length);
        assertEquals(10, groups[0].length);
        assertEquals(2, groups[0][6]);
        assertArrayEquals(new short[] { 3, 9, 9, 9, 9 }, groups[1]);
    }

    @Test
    public void isqrtRoundsDown()
    {
        assertEquals(0, MathUtil.isqrt(0));
        assertEquals(9, MathUtil.isqrt(99));
        assertEquals(10, MathUtil.isqrt(100));
        // 32 squared is 1024, so 1023 rounds down to 31.
        assertEquals(31, MathUtil.isqrt(1023));
        assertEquals(1000, MathUtil.isqrt(1000000));
        // 46340 squared is exactly 2147395600, close to the top of the int range.
        assertEquals(46340, MathUtil.isqrt(2147395600));
    }
}
