package com.miberen.mapapp.labels;

import android.graphics.PointF;

import com.miberen.mapapp.model.Vector2;

import java.util.ArrayList;

/**
 * Calculates the position (of the anchor) for the label compared to the
 * item the label belongs to.
 *
 */
public class LabelPlacer extends PlacementBase {

	private Vector2 scratchPoint = new Vector2();
	/**
	 * The order of this list decides which side firstFreeSide picks when several are free: 2, then
	 * 4, then 8, then 16.
	 */
	private static final ArrayList<Integer> SIDES = new ArrayList<Integer>();

	static {
		SIDES.add(2);
		SIDES.add(4);
		SIDES.add(8);
		SIDES.add(16);
	}

	/**
	 * Returns the side opposite to the given side.
	 */
	private int oppositeSide(int side) {
		// Sides pair up as 2 and 8, and 4 and 16. Any other value falls back to 2.
		switch (side) {
		case 2:
			return 8;

		case 4:
			return 16;

		case 8:
			return 2;

		case 16:
			return 4;
		}
		return 2;
	}

	/**
	 * Calculates the best direction based upon the angle of the passed offset.
	 */
	private int sideForAngle(Vector2 otherLabelOffset) {
		// Bearings in (45, 135] give 8, (135, 225] give 16 and (225, 315] give 2. Everything else,
		// including exactly 45 and anything above 315, gives 4. For example, a bearing of 90 gives
		// 8.
		final float angle = otherLabelOffset.bearingDegrees();
		int result;
		if (angle > 45 && angle <= 135)
			result = 8;
		else if (angle > 135 && angle <= 225)
			result = 16;
		else if (angle > 225 && angle <= 315)
			result = 2;
		else
			result = 4;
		return result;
	}

	/**
	 * Falls back to 8 only when all four sides are already taken.
	 */
	private int firstFreeSide(ArrayList<Integer> usedSides) {
		for (Integer side : SIDES) {
			if (!usedSides.contains(side))
				return side;
		}
		return 8;
	}

	/**
	 * Calculate the labeloffset on the closest direction depending on the passed
	 * angles of two previous labels. If only one is given use the opposite angle
	 * if both are given us the free angle between those two.
	 * 
	 * @return the label side the labelcenter should be oriented to.
	 */
	public int getLabelSide(PointF pt, Vector2 aHeadingDegr, Vector2 bHeadingDegr) {
		if (pt == null) {
			throw new IllegalArgumentException();
		}

		// no other angles given to keep default
		if (aHeadingDegr == null && bHeadingDegr == null) {
			return 8;
		}

		scratchPoint.set(pt.x, pt.y);

		ArrayList<Integer> usedSides = new ArrayList<Integer>();
		// falls aHeadingOffset angezeigt wird, überprüfe, wie das Label angelegt werden soll
		if (aHeadingDegr != null) {
			aHeadingDegr.subtract(scratchPoint); //ptOnScreen
			usedSides.add(sideForAngle(aHeadingDegr));
		}
		// falls bHeadingOffset angezeigt wird, überprüfe, wie das Label angelegt werden soll
		if (bHeadingDegr != null) {
			bHeadingDegr.subtract(scratchPoint);
			usedSides.add(sideForAngle(bHeadingDegr));
		}

		final int len = usedSides.size();
		// One neighbour puts the label on the opposite side. Two neighbours take the first side
		// neither uses, e.g. usedSides [8, 16] give 2.
		if (len == 1) {
			return oppositeSide(usedSides.get(0));
		} else if (len > 1) {
			return firstFreeSide(usedSides);
		} else {
			return 8;
		}
	}
}
