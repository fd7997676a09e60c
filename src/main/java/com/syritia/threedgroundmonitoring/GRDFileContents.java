/*
 * Holds a rectangular grid of float values read from or written to a text file whose first line is
 * "DSAA", with row count impactCount and column count scanlineOrder. openFile parses the header
 * and rows and records min, max and total, while the int constructor starts a grid of
 * Float.MIN_VALUE cells, the marker for an unmeasured cell that the "Real" getters and
 * getFormulaValue skip. interpolateResult keeps a first snapshot in rowsIntact and replaces rows
 * with a denser grid of 2n-1 by 2m-1 cells; saveFile and calculateDepthValues read that snapshot
 * once it exists. getFormulaValue and getTotalValue cache their results, and calculateDepthValues
 * only fills depths after interpolateResult has run.
 */
package com.syritia.threedgroundmonitoring;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class GRDFileContents {
	/**
	 * impactCount is the row count and scanlineOrder the column count of rows; both describe the
	 * current grid, which is the interpolated one after interpolateResult.
	 */
	private int impactCount = 0;
	private int scanlineOrder = 0;
	private float minValue = 0;
	private float maxValue = 0;
	private float totalValue = 0;
	private float[][] rows;
	
	/**
	 * Copy of the grid taken by the first interpolateResult call, together with its size below;
	 * null and 0 until then.
	 */
	private float[][] rowsIntact;
	/**
	 * Filled by calculateDepthValues from the snapshot.
	 */
	private float[][] depthValues;
	private int impactCountIntact = 0;
	private int scanlineOrderIntact = 0;
	
	private int groundType = 0;
	public static final int GROUNDTYPE_NEUTRAL = 0;
	public static final int GROUNDTYPE_CONCRETE = 1;
	public static final int GROUNDTYPE_SILT = 2;
	public static final int GROUNDTYPE_SANDY = 3;
	public static final int GROUNDTYPE_CLAY = 4;
	public static final int GROUNDTYPE_LIGHT_MINERAL = 5;
	public static final int GROUNDTYPE_DENSE_MINERAL = 6;
	public static final int GROUNDTYPE_ROCKY = 7;
	public static final int GROUNDTYPE_FRESH_WATER = 8;
	public static final int GROUNDTYPE_SALT_WATER = 9;
	public static final int GROUNDTYPE_SNOW = 10;
	public static final int GROUNDTYPE_FROZEN_SOIL = 11;
	public static final int GROUNDTYPE_COAL = 12;
	public static final int GROUNDTYPE_GRANITE = 13;
	public static final int GROUNDTYPE_SALT = 14;
	
	public static final int ERRORCODE_NONE = 0;
	public static final int ERRORCODE_INVALID_FILE = 1;
	public static final int ERRORCODE_UNEXPECTED_END_OF_FILE = 99;
	public static final int ERRORCODE_COULD_NOT_WRITE_TO_FILE = 98;
	
	private boolean isOpen = false;
	private int errorCode;
	private boolean interpolated = false;
	/**
	 * -1 means not yet computed, so a genuine result of -1 is recomputed on every call.
	 */
	private float precalculatedFormulaValue = -1;
	private float precalculatedTotal = -1;
	
	public boolean isInterpolated() {
		return interpolated;
	}
	
	public boolean isOpen() {
		return isOpen;
	}
	
	public GRDFileContents(String fileName) {
		precalculatedTotal = -1;
		precalculatedFormulaValue = -1;
		// errorCode is set only when openFile fails, so callers should check isOpen before reading
		// it.
		isOpen = openFile(fileName);
	}
	
	/**
	 * Only upper bounds are checked: indices at or past the grid size give 0.
	 */
	public double getRowItem(int row, int item) {
		if ((impactCount > row) && (scanlineOrder > item))
			return rows[row][item];
		
		return 0;
	}
	
	public void setRowItem(int row, int item, float data) {
		// Negative indices pass this check; the catch below turns the resulting array error into a
		// silent return that leaves the statistics alone.
		if ((impactCount > row) && (scanlineOrder > item)) {
			try {
				rows[row][item] = data;
			} catch (Exception ex) {
				return;
			}
			// Recomputes total, min and max over every cell, counting Float.MIN_VALUE cells as 0;
			// minValue starts at 255, so a grid whose cells are all 300 ends with minValue 255.
			// The cached results of getFormulaValue and getTotalValue are left as they are.
			totalValue = 0;
			maxValue = 0;
			minValue = 255;
			for (int x=0 ; x<impactCount;x++) {
				for (int y=0; y<scanlineOrder; y++) {
					float rowValue = rows[x][y];
					
					if (rowValue == Float.MIN_VALUE)
						rowValue = 0;
					
					if (rowValue > maxValue) {
						maxValue = rowValue;
					}
					if (rowValue < minValue) {
						minValue = rowValue;
					}
					totalValue += rowValue;
				}
			}
		}
	}
	
	public void setGroundType(int type) {
		groundType = type;
	}
	
	public int getGroundType() {
		return groundType;
	}
	
	/**
	 * Multiplier used by calculateDepthValues; any groundType outside 0 to 14 also falls to the
	 * default 25.
	 */
	public float getCoefficient() {
		float coefficient = 5f;
		
		// GROUNDTYPE_SILT keeps the starting 5. GROUNDTYPE_ROCKY has no case and gets the default
		// 25.
		switch (groundType) {
		case GRDFileContents.GROUNDTYPE_NEUTRAL: coefficient = 25f; break;
		case GRDFileContents.GROUNDTYPE_CONCRETE: coefficient = 2f; break;
		case GRDFileContents.GROUNDTYPE_SILT: break;
		case GRDFileContents.GROUNDTYPE_SANDY: coefficient = 3f; break;
		case GRDFileContents.GROUNDTYPE_CLAY: coefficient = 4f; break;
		case GRDFileContents.GROUNDTYPE_LIGHT_MINERAL: coefficient = 3f; break;
		case GRDFileContents.GROUNDTYPE_DENSE_MINERAL: coefficient = 1f; break;
		case GRDFileContents.GROUNDTYPE_FRESH_WATER: coefficient = 10f; break;
		case GRDFileContents.GROUNDTYPE_SALT_WATER: coefficient = 15f; break;
		case GRDFileContents.GROUNDTYPE_SNOW: coefficient = 8f; break;
		case GRDFileContents.GROUNDTYPE_FROZEN_SOIL: coefficient = 6.5f; break;
		case GRDFileContents.GROUNDTYPE_COAL: coefficient = 2.5f; break;
		case GRDFileContents.GROUNDTYPE_GRANITE: coefficient = 6f; break;
		case GRDFileContents.GROUNDTYPE_SALT: coefficient = 7.5f; break;
		default: coefficient = 25f; break;
		}
		
		return coefficient;
	}
	
	public float getZValue(int row, int item, boolean accurate) {
		if ((impactCount > row) && (scanlineOrder > item)) {
			// Distance of the cell from the grid's floored mean, divided by 50: a cell of 120 with
			// mean 100 gives 0.4.
			return Math.abs(rows[row][item] - getFormulaValue(accurate)) / 50.0f;
		}
		
		return 0;
	}
	
	/**
	 * Reads the current grid, which is the interpolated one after interpolateResult;
	 * getZIntactFromSource reads the snapshot instead.
	 */
	public float getZIntact(int row, int item) {
		if ((impactCount > row) && (scanlineOrder > item)) {
			return rows[row][item];
		}
		
		return 0;
	}
	
	public float getZIntactFromSource(int row, int item) {
		if ((impactCountIntact > row) && (scanlineOrderIntact > item)) {
			return rowsIntact[row][item];
		}
		
		return 0;
	}
	
	public float getDepthValue(int row, int item) {
		// Bounds come from the intact size, which stays 0 until interpolateResult runs, so this
		// returns 0 before then.
		if ((impactCountIntact > row) && (scanlineOrderIntact > item)) {
			return depthValues[row][item];
		}
		
		return 0;
	}
	
	public float getFormulaValue(boolean accurate) {
		// With accurate true a cached mean is reused; with false it is recomputed from the current
		// grid and the cache is refreshed.
		if (accurate && (precalculatedFormulaValue != -1)) {
			return precalculatedFormulaValue;
		}
		
		float total = 0;
		int cntTotal = 0;
		
		for (int x=0 ; x<impactCount;x++) {
			for (int y=0; y<scanlineOrder; y++) {
				float rowValue = rows[x][y];
				
				// Cells still holding the Float.MIN_VALUE marker are left out of both the sum and
				// the count.
				if (rowValue != Float.MIN_VALUE) {
					total += rowValue;
					cntTotal++;
				}
			}
		}
		
		// Floor of the mean of measured cells: values 3, 4 and 6 give 13/3 = 4.33, stored as 4.
		// With no measured cells this is 0/0, which yields NaN.
		precalculatedFormulaValue = (float) Math.floor(total / cntTotal);
		
		return precalculatedFormulaValue;
	}
	
	public float getTotalValue(Boolean accurate) {
		if (accurate && (precalculatedTotal != -1)) {
			return precalculatedTotal;
		}
		
		// Also overwrites the totalValue field that openFile and setRowItem maintain.
		totalValue = 0;
		for (int x=0 ; x<impactCount;x++) {
			for (int y=0; y<scanlineOrder; y++) {
				float rowValue = rows[x][y];
				
				// Where setRowItem counts a marker cell as 0, this total counts each one as 101.
				if (rowValue == Float.MIN_VALUE)
					rowValue = 101.0f;
				
				totalValue += rowValue;
			}
		}
		
		precalculatedTotal = totalValue; 
		return precalculatedTotal;
	}
	
	public int getErrorCode() {
		return this.errorCode;
	}
	
	/**
	 * Protected so a subclass can supply lines from another source. Throws EOFException at the end
	 * of the stream.
	 */
	protected String getNextLine(BufferedReader br) throws IOException {
		String line = br.readLine();
		if (line == null)
			throw new EOFException();
		return line;
	}

	/**
	 * Returns false and sets errorCode on the first mismatch; fields assigned before the failure
	 * keep their partial values.
	 */
	public boolean openFile(String fileName) {
		impactCount = 0;
		scanlineOrder = 0;
		totalValue = 0;
		
		File file = new File(fileName);

		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;

			line = getNextLine(br);
			// Must be exactly "DSAA", with no surrounding spaces.
			if (!line.equals("DSAA")) { // Invalid file
				errorCode = ERRORCODE_INVALID_FILE;
				return false;
			}
			
			line = getNextLine(br);
			String[] parts = line.split(" ");
			if (parts.length != 2) {
				errorCode = ERRORCODE_INVALID_FILE;
				return false;
			}
			
			// The second line lists the column count first, then the row count.
			impactCount = Integer.parseInt(parts[1]);
			scanlineOrder = Integer.parseInt(parts[0]);
			
			line = getNextLine(br);
			// Each range line must read 0 and count minus 1. A single-space split of "0  9" gives
			// three parts, one empty, so the check retries with a double-space separator, giving
			// "0" and "9".
			parts = line.trim().replaceAll("\t", "").split(" ");
			if ((parts.length != 2) || (Double.parseDouble(parts[0]) != 0) || (Double.parseDouble(parts[1]) != impactCount-1)) {
				parts = line.trim().replaceAll("\t", "").split("  ");
				if ((parts.length != 2) || (Double.parseDouble(parts[0]) != 0) || (Double.parseDouble(parts[1]) != impactCount-1)) {
					errorCode = ERRORCODE_INVALID_FILE;
					return false;
				}
			}
			line = getNextLine(br);
			parts = line.trim().replaceAll("\t", "").split(" ");
			if ((parts.length != 2) || (Double.parseDouble(parts[0]) != 0) || (Double.parseDouble(parts[1]) != scanlineOrder-1)) {
				parts = line.trim().replaceAll("\t", "").split("  ");
				if ((parts.length != 2) || (Double.parseDouble(parts[0]) != 0) || (Double.parseDouble(parts[1]) != scanlineOrder-1)) {
					errorCode = ERRORCODE_INVALID_FILE;
					return false;
				}
			}
			
			// Only the number of values on this line is checked; min and max are recomputed from
			// the data rows below.
			line = getNextLine(br);
			parts = line.trim().split(" ");
			if ((parts.length != 2)) {
				parts = line.trim().split("  ");
				if (parts.length != 2) {
					errorCode = ERRORCODE_INVALID_FILE;
					return false;
				}
			}
			
			// maxValue starts at 0, so a grid of only negative values leaves it at 0.
			minValue = Float.MAX_VALUE;
			maxValue = 0;
			rows = new float[impactCount][scanlineOrder];
			
			for (int i=0; i<impactCount; i++) {
				line = getNextLine(br);
				// Each data line must hold exactly scanlineOrder values split by single or double
				// spaces; lines after the last expected row are not read.
				parts = line.trim().split(" ");
				if (parts.length != scanlineOrder) {
					parts = line.trim().split("  ");
					if (parts.length != scanlineOrder) {
						errorCode = ERRORCODE_INVALID_FILE;
						return false;
					}
				}
				
				for (int j=0; j<scanlineOrder; j++) {
					rows[i][j] = Float.parseFloat(parts[j]);
					totalValue += rows[i][j];
					
					if (rows[i][j] < minValue)
						minValue = rows[i][j];
					
					if (rows[i][j] > maxValue)
						maxValue = rows[i][j];
				}
			}
			
		} catch (NumberFormatException e) {
			errorCode = ERRORCODE_INVALID_FILE;
			return false;
		} catch (IOException e) {
			errorCode = ERRORCODE_UNEXPECTED_END_OF_FILE;
			return false;
		}
		
		return true;
	}

	public boolean saveFile(String fileName) {
		File file = new File(fileName);
		BufferedWriter bw;

		try {
			String line;
			
			int impactCount = this.impactCount;
			int scanlineOrder =  this.scanlineOrder;
			
			// After interpolation the file gets the snapshot taken before the first interpolation
			// and its size, not the denser grid; minValue and maxValue are written as they stand.
			if (interpolated) {
				impactCount = impactCountIntact;
				scanlineOrder = scanlineOrderIntact;
			}
			
			bw = new BufferedWriter(new FileWriter(file));

			bw.write("DSAA");
			bw.newLine();
			bw.write(Integer.toString(scanlineOrder) + " " + Integer.toString(impactCount));
			bw.newLine();
			// The leading spaces are removed again by the trim in openFile, so a saved file can be
			// reopened.
			bw.write(" 0" + " " + Integer.toString(impactCount-1));
			bw.newLine();
			bw.write(" 0" + " " + Integer.toString(scanlineOrder-1));
			bw.newLine();
			bw.write(" " + Double.toString(minValue) + " " + Double.toString(maxValue));
			bw.newLine();
			
			for (int x=0 ; x<impactCount; x++) {
				line = "";
				for (int j=0; j<scanlineOrder; j++) {
					if (interpolated)
						line += Double.toString(rowsIntact[x][j]) + " ";
					else
						line += Double.toString(rows[x][j]) + " ";
				}
				bw.write(line.trim());
				bw.newLine();
			}
			
			bw.flush();
			bw.close();
			
		} catch (IOException e) {
			errorCode = ERRORCODE_COULD_NOT_WRITE_TO_FILE;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Starts an empty grid: every cell holds the Float.MIN_VALUE marker, maxValue is set to
	 * Integer.MAX_VALUE and minValue stays 0 until setRowItem recomputes them.
	 */
	public GRDFileContents(int impactCount, int scanlineOrder) {
		precalculatedTotal = -1;
		precalculatedFormulaValue = -1;
		this.impactCount = impactCount;
		this.scanlineOrder = scanlineOrder;
		totalValue = 0;
		maxValue = Integer.MAX_VALUE;
		
		rows = new float[impactCount][scanlineOrder];
		
		// Float.MIN_VALUE marks a cell without a measured value
		for (int i=0; i<impactCount; i++) {
			for (int j=0; j<scanlineOrder; j++) {
				rows[i][j] = Float.MIN_VALUE;
			}
		}
	}
	
	/**
	 * Returns the row count before interpolation; without interpolation that is simply the current
	 * count.
	 */
	public int getImpactCountIntact() {
		if (!isInterpolated())
			return impactCount;
		else
			return impactCountIntact;
	}

	public int getImpactCount() {
		return impactCount;
	}

	public int getScanLineOrderIntact() {
		if (!isInterpolated())
			return scanlineOrder;
		else
			return scanlineOrderIntact;
	}

	public int getScanLineOrder() {
		return scanlineOrder;
	}

	public float getMinValue() {
		return minValue;
	}

	public float getMaxValue() {
		return maxValue;
	}

	/**
	 * Counts cells that hold a measured value, returned as a float.
	 */
	public float getRealTotalItems() {
		float total = 0;
		
		for (int x=0; x<impactCount; x++) {
			for (int y=0; y<scanlineOrder; y++) {
				if (rows[x][y] != Float.MIN_VALUE)
					total++;
			}
		}
		
		return total;
	}
	
	public float getRealMaxValue() {
		// Starts at 0, so if every measured cell is negative, or none exists, the result is 0.
		float max = 0;
		
		for (int x=0; x<impactCount; x++) {
			for (int y=0; y<scanlineOrder; y++) {
				if ((rows[x][y] != Float.MIN_VALUE) && (rows[x][y] > max))
					max = rows[x][y];
			}
		}
		
		return max;
	}

	public float getRealTotalValue() {
		float total = 0;
		
		for (int x=0; x<impactCount; x++) {
			for (int y=0; y<scanlineOrder; y++) {
				if (rows[x][y] != Float.MIN_VALUE)
					total += rows[x][y];
			}
		}
		
		return total;
	}
	
	public float getRealMinValue() {
		float min = Float.MAX_VALUE;
		
		for (int x=0; x<impactCount; x++) {
			for (int y=0; y<scanlineOrder; y++) {
				if ((rows[x][y] != Float.MIN_VALUE) && (rows[x][y] < min))
					min = rows[x][y];
			}
		}
		
		if (min == Float.MAX_VALUE) // in case there is no value in this file
			return 0;
		
		return min;
	}
	
	/**
	 * Needs at least one row, since rows[0] is read. Depths are written only when rowsIntact
	 * exists, that is after interpolateResult; otherwise the array stays all zeros. The array
	 * takes the current grid's size, but only the top-left block matching the snapshot is filled.
	 */
	public void calculateDepthValues() {
		depthValues = new float[rows.length][rows[0].length];
		float factor = getMaxValue() - getMinValue();
		
		float total = 0;
		if (rowsIntact != null) {
			for (int x=0; x<rowsIntact.length; x++) {
				for (int y=0; y<rowsIntact[0].length; y++) {
					total += rowsIntact[x][y];
				}
			}
			
			// Floor of the snapshot mean, marker cells included.
			total = (float)Math.floor(total / (rowsIntact.length*rowsIntact[0].length));
			
			for (int x=0; x<rowsIntact.length; x++) {
				for (int y=0; y<rowsIntact[0].length; y++) {
					// Example: a snapshot mean of 10.4 floors to 10; a cell of 14 on silt
					// (coefficient 5) with max minus min of 20 gives 4 * 5 / 20 = 1. If max equals
					// min the division is by zero.
					depthValues[x][y] = Math.abs(rowsIntact[x][y] - total) * getCoefficient() / factor;
				}
			}
		}
	}
	
	/**
	 * Spreads the source onto the even rows and columns of the destination, which must be at least
	 * 2n-1 by 2m-1; odd positions are left for interpolation.
	 */
	void copyMatrix(float[][] sourceArray, float[][] destinationArray) {
		for (int i=0; i<sourceArray.length; i++) {
			for (int j=0; j<sourceArray[0].length; j++) {
				destinationArray[i*2][j*2] = sourceArray[i][j];
			}
		}
	}

	public Boolean interpolateResult() {
		// Only the first call snapshots the grid, so later calls refine the current dense grid
		// again while rowsIntact keeps the original.
		if (!interpolated) {
			impactCountIntact = impactCount;
			scanlineOrderIntact = scanlineOrder;
			
			rowsIntact = new float[rows.length][rows[0].length];
			for (int i=0; i<rowsIntact.length; i++) {
				for (int j=0; j<rowsIntact[0].length; j++) {
					rowsIntact[i][j] = rows[i][j];
				}
			}
		}
		
		float[][] newMatrix;
		
		// Refuses grids over 65536 cells before touching rows: 100 by 100 becomes 199 by 199 =
		// 39601 and is allowed, while 200 by 200 would become 159201 and returns false. On a first
		// call the snapshot is already taken, but interpolated stays false.
		if (((rows.length*2-1) * (rows[0].length*2-1)) > 65536) {
			return false;
		}
		
		newMatrix = new float[rows.length*2-1][rows[0].length*2-1];
		copyMatrix(rows, newMatrix);

		int indexRow = 0;
		
		// First pass: on each even row, every odd column gets the midpoint of its left and right
		// neighbours.
		for (int x=0; x < newMatrix.length; x+=2) {
			for (int y=0 ; y < rows[0].length-1; y++) {
				indexRow = (int)Math.floor(x / 2f);
				newMatrix[x][y * 2 + 1] = interpolateTwoPoints (
						(y * 2 + 1),
						y * 2,
						y * 2 + 2,
						rows[indexRow][y],
						rows[indexRow][y + 1]
						);
			}
		}

		// Second pass: each odd row takes the midpoint of the rows above and below across all
		// columns, so odd-odd cells average the midpoints from the first pass. Example:
		// [[0,4],[8,12]] becomes [[0,2,4],[4,6,8],[8,10,12]].
		for (int i = 0; i < rows.length-1; i++) {
			for (int j = 0; j < newMatrix[0].length; j++) {
				newMatrix[i * 2 + 1][j] = interpolateTwoPoints (
						(i * 2 + 1), 
						i * 2, 
						i * 2 + 2,
						newMatrix[i * 2][j], newMatrix[i * 2 + 2][j]);
			}
		}
		
		// From here the counts describe the dense grid; min, max and total are not recomputed.
		impactCount = rows.length * 2 - 1;
		scanlineOrder = rows[0].length * 2 - 1;
		
		rows = newMatrix;
		interpolated = true;
		
		return true;
	}

	/**
	 * Linear interpolation at x between (x1, y1) and (x2, y2); with x halfway it returns the mean
	 * of y1 and y2. Marker cells are averaged like any other value.
	 */
	private float interpolateTwoPoints(float x, float x1, float x2, float y1, float y2) {
		return y1 + (x - x1) * (y2 - y1) / (x2 - x1);
	}
}
