/*
 * Checks that Shape's default points give an eye mid point equal to the average of the two eye
 * coordinates, that ScaleXY then Translate map x to 2x+10 and y to 3y-5, and that readDataFromFile
 * loads 68 points from raw resource ff.
 */
package org.callatia.FunnyFace;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShapeTest {
	@Test
	public void defaultShapeScaledAndTranslated() {
		Shape s = new Shape(true);
		PointF mid = s.getEyeMidPoint();
		assertEquals((25.27033 + 75.35715) / 2, mid.x, 0.001);
		assertEquals((50.490982 + 49.769054) / 2, mid.y, 0.001);
		assertEquals(50, s.getDistance(31, 36));

		s.ScaleXY(2, 3);
		s.Translate(10, -5);
		assertEquals(2 * mid.x + 10, s.getEyeMidPoint().x, 0.001);
		assertEquals(3 * mid.y - 5, s.getEyeMidPoint().y, 0.001);
		// The distance between points 31 and 36 doubles from 50 to 100 under this scaling.
		assertEquals(100, s.getDistance(31, 36));
	}

	@Test
	public void readDataFromFileReadsThe68Points() {
		Shape s = new Shape(false);
		// The context field is set by hand because Shape(false) is constructed without one.
		s.context = RuntimeEnvironment.getApplication();
		s.readDataFromFile(R.raw.ff);
		assertEquals(17.1f, s.m_vPoint[0].x, 0.001);
		assertEquals(96.1f, s.m_vPoint[0].y, 0.001);
		assertEquals(81.7f, s.m_vPoint[67].x, 0.001);
		assertEquals(122.8f, s.m_vPoint[67].y, 0.001);
	}
}
