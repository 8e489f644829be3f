/*
 * Custom ImageView that paints a black background, a bitmap centred horizontally at the top, an
 * optional line between two points and a status text; in debug mode it also overlays a face
 * rectangle and the outline of a Shape's landmarks. Callers supply state through setBM, setPoints,
 * setShape and setStatus, and onDraw reads those fields on each repaint. setBM clears the points
 * and the status, so points meant for a new image must be set after it.
 */
package org.callatia.FunnyFace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SampleView extends ImageView {
	private Bitmap bm = null;
	private Rect rect = null;
	private Shape fShape = null;
    private Paint mPaint;
    private Paint bPaint;
    private Paint rPaint;
    private Point pointFrom = null;
    private Point pointTo = null;
    private boolean debug= false;
    private String status="";

    public SampleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);

        // Paint for the status text: white serif at size 18, centred on the x passed to drawText.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(18);
        mPaint.setColor(Color.WHITE);
        mPaint.setTypeface(Typeface.SERIF);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        
        // Blue stroke for the point-to-point line and for the debug landmark outline.
        rPaint = new Paint();
        rPaint.setColor(Color.BLUE);
        rPaint.setStyle(Paint.Style.STROKE);
        
        
        // Red stroke for the debug face rectangle.
        bPaint = new Paint();
        bPaint.setColor(Color.RED);
        bPaint.setStyle(Paint.Style.STROKE);
    }
    
    public void setStatus(String st) {
    	status= st;
    }
    
    public void setShape(Shape s,Rect faceRec) {
        fShape = s;
        rect = faceRec;
    }
    
    /**
     * Clearing the points and status here keeps a line or message from the previous image from
     * being painted over the new one.
     */
    public void setBM(Bitmap bmImg) {
    	bm= bmImg;
        pointFrom = null;
        pointTo   = null;
        status="";
    }
    
    public void setPoints(Point from, Point to) {
        pointFrom = from;
        pointTo   = to;
    	
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);

    	int posX, posY;
    	posY = 0;
    	if (bm!=null && !bm.isRecycled()) {
        	// Centres the bitmap horizontally, e.g. canvas width 480 and bitmap width 320 give
        	// posX = 80; posY stays 0, so the bitmap sits at the top edge.
        	posX = (canvas.getWidth() - bm.getWidth()) /2;
        	canvas.drawBitmap(bm, posX, posY, null);
    	}


    	// The line is drawn only when both ends are set.
    	if (pointFrom!=null && pointTo!=null) {
            DrawPointLine(canvas);    		
    	}
    	
    	if (debug && rect!=null ) DrawFaceRec(canvas);
        if (debug && fShape!=null ) DrawOutline(canvas);
    	
    	if (status!="") {
    		// The text is drawn at y = 360, with x at half the bitmap width, or half the canvas
    		// width when there is no bitmap.
    		canvas.drawText(status, (bm != null ? bm.getWidth() : canvas.getWidth())/2, 360, mPaint);
    	}
    }
    
    void DrawPointLine(Canvas canvas) {
    	canvas.drawLine(pointFrom.x, pointFrom.y, pointTo.x, pointTo.y, rPaint);
    }
    
    void DrawFaceRec(Canvas canvas) {
    	canvas.drawRect(rect, bPaint);
    }
    
    void DrawPoints(Canvas canvas) {
    	int x, y, n;
    	int x1,x2,y1,y2;
    	// Each landmark is drawn as a small cross spanning one pixel either side, with its ends
    	// clamped to x 0..319 and y 0..479, e.g. x = -4 gives a span of 0..1.
    	int w= 319;
    	int h= 479;
    	
    	for (n= 0; n< Shape.N_POINTS; n++) {
    		x= (int) fShape.m_vPoint[n].x;
    		y= (int) fShape.m_vPoint[n].y;
    		x1= x-1; x2=x+1; y1= y-1; y2= y+1;
    		if (x<0) {x1= 0; x2= 1;}
    		if (y<0) {y1= 0; y2= 1;}
    		if (x>w) {x1= w-1; x2= w;}
    		if (y>h) {y1= h-1; y2= h;}
    		
    		canvas.drawLine(x1, y, x2, y, rPaint);
    		canvas.drawLine(x, y1, x, y2, rPaint);
    	}
    }
    void DrawLine(Canvas canvas, int p1, int p2) {
    	int w= 319;
    	int h= 479;
    	int x1,y1,x2,y2;
    	
    	// Coordinates are truncated to int and then clamped to x 0..319 and y 0..479 before the
    	// segment is drawn.
    	x1=(int)fShape.m_vPoint[p1].x;
    	y1=(int)fShape.m_vPoint[p1].y;
    	x2=(int)fShape.m_vPoint[p2].x;
    	y2=(int)fShape.m_vPoint[p2].y;
    	
    	if (x1<0) x1=0; if (x2<0) x2=0;
		if (y1<0) y1=0; if (y2<0) y2=0;
		if (x1>w) x1=w; if (x2>w) x2=w;
		if (y1>h) y1=h; if (y2>h) y2=h;
    	canvas.drawLine(x1,y1, x2,y2, rPaint);
    }
    
    void DrawOutline(Canvas canvas) {
    	int i;
    	
    	// Joins landmarks 0..14 into an open chain; the loops that follow close back on their
    	// first index, e.g. 15..20 then 20 to 15.
    	for (i=0; i<14; i++) DrawLine(canvas, i, i+1);
    	for (i=15; i<=20; i++) DrawLine(canvas, i, (i==20)?15:i+1);
    	for (i=21; i<=26; i++) DrawLine(canvas, i, (i==26)?21:i+1);
    	for (i=27; i<=30; i++) DrawLine(canvas, i, (i==30)?27:i+1);
    	for (i=32; i<=35; i++) DrawLine(canvas, i, (i==35)?32:i+1);
    	// Landmarks 37..45 form an open chain, while 46, 47 and 67 form a closed triangle.
    	for (i=37; i<45; i++) DrawLine(canvas, i, i+1);
    	DrawLine(canvas, 46, 47);
    	DrawLine(canvas, 47, 67);
    	DrawLine(canvas, 67, 46);
    	for (i=48; i<=59; i++) DrawLine(canvas, i, (i==59)?48:i+1);
    	// Links 48 and 54 through two extra paths, 60-61-62 and 63-64-65, in addition to the
    	// closed 48..59 loop.
    	DrawLine(canvas, 48, 60); DrawLine(canvas, 60, 61); DrawLine(canvas, 61, 62); DrawLine(canvas, 62, 54);
    	DrawLine(canvas, 54, 63); DrawLine(canvas, 63, 64); DrawLine(canvas, 64, 65); DrawLine(canvas, 65, 48);
    	
    	DrawPoints(canvas);
    }
}
