/*
 * Holds a 68-point face landmark model as PointF coordinates, which can be copied from the
 * built-in ShapeMap template, set to zero, or loaded from a raw text resource. ScaleXY and
 * Translate change every point in place, so repeated calls compound and their order matters.
 * getEyeMidPoint and getDistance then derive measurements from fixed landmark indices. The public
 * context field must be assigned before readDataFromFile is called.
 */
package org.callatia.FunnyFace;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class Shape
{
	final static int N_POINTS = 68;
	
	/**
	 * Template coordinates with one {x, y} row per landmark; it has 68 rows, matching N_POINTS,
	 * which the constructor relies on.
	 */
	final static double[][] ShapeMap= {
	  {-3.121703, 50.07316}, {-2.06772, 65.29549}, {0.9712638, 78.20595}, {4.886566, 90.87685}, 
	  {11.094257, 100.95472}, {20.26978, 109.22275}, {33.123077, 115.29037}, {51.180496, 117.55737}, 
	  {66.892586, 115.50513}, {78.478294, 110.13811}, {87.6956, 102.53012}, {95.004395, 90.642624}, 
	  {98.650826, 76.652664}, {101.375275, 63.300613}, {101.721985, 49.085045}, {94.87747, 42.862297}, 
	  {85.11401, 36.71086}, {69.637634, 37.915573}, {60.774178, 43.46701}, {72.01648, 42.783806}, 
	  {83.438736, 41.916187}, {3.8639822, 44.976433}, {12.451868, 38.22746}, {28.442581, 38.35922}, 
	  {38.818954, 43.474182}, {26.804947, 43.382378}, {15.026154, 43.192413}, {14.947417, 51.139343}, 
	  {24.99643, 47.586067}, {34.992584, 51.305943}, {24.889286, 54.09959}, {25.27033, 50.490982}, 
	  {85.280495, 50.220085}, {75.30165, 46.85287}, {65.06456, 50.8873}, {75.68736, 53.364143}, 
	  {75.35715, 49.769054}, {42.86978, 50.496315}, {41.01264, 62.748154}, {35.57445, 74.13074}, 
	  {39.168953, 78.28422}, {50.640938, 79.6998}, {62.36566, 77.93156}, {65.507965, 73.71414}, 
	  {59.225, 62.56578}, {56.815933, 50.28258}, {42.695328, 76.19405}, {58.62445, 76.024185}, 
	  {30.123901, 91.30307}, {38.32885, 89.05041}, {46.0228, 87.90758}, {51.15055, 88.974594}, 
	  {56.115112, 87.83504}, {63.304672, 88.75226}, {71.568405, 90.973976}, {64.50302, 93.97664}, 
	  {58.621155, 95.66906}, {51.112915, 96.38832}, {43.249725, 95.813934}, {36.918404, 94.18053}, 
	  {42.056316, 91.55656}, {51.110443, 91.98566}, {59.623352, 91.406555}, {59.660988, 90.89939}, 
	  {51.134895, 91.1711}, {41.96676, 91.02521}, {51.11209, 91.55963}, {50.709064, 72.3127}
	};
	
	public PointF m_vPoint[]= new PointF[N_POINTS];
	public Context context;
    
	////////////////////////////////////
	public Shape(boolean SetDefShape)
	{
		// Each slot gets its own PointF, so later in-place edits never alias the template or other
		// points.
		for (int n= 0; n< N_POINTS; n++)
			if (SetDefShape)
				m_vPoint[n]= new PointF((float)ShapeMap[n][0], (float)ShapeMap[n][1]);
			else
				m_vPoint[n]= new PointF(0,0);
	}
	//////////////////////////////////////
	public void ScaleXY(double x, double y)
	{
		// Multiplies in place, e.g. (50, 100) scaled by (2, 0.5) becomes (100, 50); scaling after
		// a Translate also scales the offset.
		for (int n= 0; n< N_POINTS ; n++)
		{
			m_vPoint[n].x *= x;
			m_vPoint[n].y *= y;
		}
	}
	/////////////////////////////////////
	public void Translate(double x, double y)
	{
		for (int n= 0; n< N_POINTS; n++)
		{
			m_vPoint[n].x += x;
			m_vPoint[n].y += y;
		}
	}
	/////////////////////////////////////
	public void readDataFromFile(int resID) {
    	
    	String[] str;
    	// The resource is read as text: three header lines are skipped, then each of the next 68
    	// lines must hold x and y separated by a single space.
    	DataInputStream fShape = new DataInputStream(context.getResources().openRawResource(resID));
    	
    	try {
    		fShape.readLine();
            fShape.readLine();
            fShape.readLine();
            for (int n= 0; n<N_POINTS; n++) {
         	   // A line shorter than two fields or a non-numeric value throws an unchecked
         	   // exception, which the IOException handler does not catch.
         	   str= fShape.readLine().split(" ");
         	   m_vPoint[n]= new PointF(Float.parseFloat(str[0]), Float.parseFloat(str[1]));
            }
            fShape.close();
    	} catch (IOException e) {
            Log.e("FunnyFace", e.toString());
    	}
	}
	///////////////////////////////////////////
	public void printData() {
		for (int n= 0; n< N_POINTS; n++)
			Log.v("FunnyFace", n + ": " + m_vPoint[n].x + "," + m_vPoint[n].y);
	}
	/////////////////////////////////////////////
	public PointF getEyeMidPoint() {
		PointF p= new PointF();
		// Averages landmarks 31 and 36 component-wise, e.g. (20, 50) and (80, 50) give (50, 50).
		p.x= (float) ((m_vPoint[31].x+m_vPoint[36].x)/2.0);
		p.y= (float) ((m_vPoint[31].y+m_vPoint[36].y)/2.0);
		return p;
	}
  	/////////////////////////////////////////////
	public int getDistance(int i, int j) {
		float dx= m_vPoint[i].x - m_vPoint[j].x;
		float dy= m_vPoint[i].y - m_vPoint[j].y;
		
		// The Euclidean distance is truncated toward zero, e.g. dx = 3, dy = 4 gives 5, and a
		// distance of 7.9 gives 7.
		int dis= (int) Math.sqrt(dx*dx + dy*dy);
		return dis;
	}
}
