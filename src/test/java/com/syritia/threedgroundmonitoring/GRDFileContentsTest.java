/*
 * Tests GRDFileContents on small grids. It covers header and body parsing from text files, a save
 * and reopen round trip, and interpolation that grows n rows to 2n - 1 along both axes up to a
 * limit. It also covers the mean and depth formulas. Files are written into a temporary folder
 * that the rule removes after each test.
 */
package com.syritia.threedgroundmonitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;

public class GRDFileContentsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private GRDFileContents open(String contents) throws Exception {
		File file = folder.newFile();
		FileWriter writer = new FileWriter(file);
		writer.write(contents);
		writer.close();
		return new GRDFileContents(file.getPath());
	}

	@Test
	public void headerIsChecked() throws Exception {
		assertTrue(open("DSAA\n2 3\n  0.0  2.0\n0 1\n1 9\n1 2\n3 4\n5 6\n").isOpen());
		// Each later case changes one thing in the valid file above: the tag, the 2.0 on the third
		// line changed to 3, a row with three values, missing rows, or a non-number.
		GRDFileContents wrongTag = open("DSAB\n2 3\n0 2\n0 1\n1 9\n1 2\n3 4\n5 6\n");
		assertFalse(wrongTag.isOpen());
		assertEquals(GRDFileContents.ERRORCODE_INVALID_FILE, wrongTag.getErrorCode());
		assertFalse(open("DSAA\n2 3\n0 3\n0 1\n1 9\n1 2\n3 4\n5 6\n").isOpen());
		assertFalse(open("DSAA\n2 3\n0 2\n0 1\n1 9\n1 2\n3 4 5\n5 6\n").isOpen());
		// Only two of the three rows are present, which is reported as an unexpected end rather
		// than as an invalid file.
		assertEquals(GRDFileContents.ERRORCODE_UNEXPECTED_END_OF_FILE, open("DSAA\n2 3\n0 2\n0 1\n1 9\n1 2\n").getErrorCode());
		assertEquals(GRDFileContents.ERRORCODE_INVALID_FILE, open("DSAA\n2 3\n0 2\n0 1\n1 9\n1 2\n3 x\n5 6\n").getErrorCode());
	}

	@Test
	public void savedGridOpensAgainAsItWas() throws Exception {
		GRDFileContents grid = new GRDFileContents(2, 3);
		grid.setRowItem(0, 0, 5);
		grid.setRowItem(1, 2, 7.5f);
		File file = new File(folder.getRoot(), "saved.grd");
		assertTrue(grid.saveFile(file.getPath()));

		GRDFileContents read = new GRDFileContents(file.getPath());
		assertTrue(read.isOpen());
		assertEquals(2, read.getImpactCount());
		assertEquals(3, read.getScanLineOrder());
		assertEquals(7.5, read.getRowItem(1, 2), 0);
		// A cell that was never set reads back as Float.MIN_VALUE, so unset cells survive the
		// round trip as that marker.
		assertEquals(Float.MIN_VALUE, read.getRowItem(0, 1), 0);
	}

	@Test
	public void interpolationDoublesTheGridUpToTheLimit() {
		GRDFileContents grid = new GRDFileContents(3, 4);
		grid.setRowItem(0, 0, 2);
		grid.setRowItem(0, 1, 6);
		grid.setRowItem(1, 0, 10);
		// A 3 x 4 grid becomes 5 x 7. The old values move to even indices and the new cells take
		// midpoints: (0,1) lies between 2 and 6, giving 4, and (1,0) lies between 2 and 10, giving
		// 6. The intact count keeps the original 3.
		assertTrue(grid.interpolateResult());
		assertEquals(5, grid.getImpactCount());
		assertEquals(7, grid.getScanLineOrder());
		assertEquals(4, grid.getRowItem(0, 1), 0);
		assertEquals(6, grid.getRowItem(1, 0), 0);
		assertEquals(3, grid.getImpactCountIntact());

		// 128 still interpolates. 129 is refused and the grid is left unchanged.
		assertTrue(new GRDFileContents(128, 128).interpolateResult());
		GRDFileContents tooLarge = new GRDFileContents(129, 129);
		assertFalse(tooLarge.interpolateResult());
		assertEquals(129, tooLarge.getImpactCount());
	}

	@Test
	public void meanIsFlooredOverMeasuredCellsAndDepthsUseIt() {
		GRDFileContents grid = new GRDFileContents(1, 3);
		grid.setRowItem(0, 0, 3);
		grid.setRowItem(0, 1, 4);
		// The mean of 3 and 4 over the two measured cells is 3.5, which floors to 3. The unset
		// third cell is not counted.
		assertEquals(3, grid.getFormulaValue(false), 0);

		GRDFileContents depths = new GRDFileContents(1, 2);
		depths.setRowItem(0, 0, 90);
		depths.setRowItem(0, 1, 110);
		depths.setGroundType(GRDFileContents.GROUNDTYPE_SANDY);
		depths.interpolateResult();
		depths.calculateDepthValues();
		// Interpolation turns two cells into three, so (0,1) is the new midpoint of 90 and 110,
		// that is 100. The expected depth and z values fix the formula's output for sandy ground.
		assertEquals(1.5, depths.getDepthValue(0, 1), 0.0001);
		assertEquals(0.2, depths.getZValue(0, 0, false), 0.0001);
	}
}
