/*
 * Draws a page-turn animation from two bitmaps. The current page is shown with one corner folded
 * along a curve, the next page shows under the fold, and the back of the turned flap is a
 * mirrored, tinted copy of the current page, with gradient shadows along the edges. handleTouch
 * moves the finger point and picks the nearest corner on touch down. onDraw then runs calcPoints,
 * which derives all fold points from finger and corner, and the draw steps read those shared
 * points and reuse the shared paths. On release, either a Scroller carries finger off the page
 * through computeScroll, or finger is put back at the corner. Both bitmaps set by setBitmaps are
 * drawn on every frame.
 */
package com.evdario.module;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.evdario.ads.Navigator;

public class PageCurlView extends View
{
	/**
	 * Created once in initShadowDrawables and reused on every frame; only their bounds and the
	 * canvas rotation change per draw.
	 */
	GradientDrawable 	topShadowDown, 
	bottomShadowUp,
	
	cornerShadowLeft,
	cornerShadowRight,
	backShadowRight,
	backShadowLeft;
	
	/**
	 * Midpoint between finger and the active corner; the fold line is the perpendicular bisector
	 * of that segment, passing through this point.
	 */
	float	midX, midY;
	/**
	 * Fold angle in degrees, set in drawNextPageAndShadow and read again by drawBackPage, so that
	 * call order matters.
	 */
	float 	foldAngle;
    /**
     * Finger-to-corner distance from the latest calcPoints; shouldFlip and the front shadow width
     * both use it.
     */
    float   touchDistance;

	int[] frontColors;
	
	GradientDrawable frontShadowLeft;
	GradientDrawable frontShadowRight;

	/**
	 * Switches which mirrored drawable and which sign are used in all three shadow-drawing
	 * methods.
	 */
	boolean isTopRightOrBottomLeft;

    private Activity activity;
    
   Bitmap currentBitmap = null;
   Bitmap nextBitmap = null;

   PointF finger = new PointF();

	/**
	 * Control points are where the fold line meets the horizontal and vertical edges through the
	 * corner; the start points lie a further half of the corner-to-control distance beyond them.
	 */
	PointF  mBezierControl1 = new PointF();
	PointF  mBezierStart1 = new PointF();
	PointF  mBezierControl2 = new PointF();
	PointF  mBezierStart2 = new PointF();
	/**
	 * Vertex points are where the lines from finger to each control point cross the start1-start2
	 * line; A and F are the t=0.5 points of the two curves.
	 */
	PointF  mBezierVertex1 = new PointF();
	PointF  mBezierVertex2 = new PointF();
	PointF  A = new PointF();
	PointF  F = new PointF();
	
	private Path mFolderPath;
	private Path mShadowPath;
	
	/**
	 * The last row stays 0,0,1 and the translate entries stay 0, so drawBackPage only fills the
	 * 2x2 linear part.
	 */
	float[] matrixValues = new float[] { 0,0,0,0,0,0,0,0,1 };

	private int mViewHeight = 800;
	private int mViewWidth = 480;

    Scroller scroller;
	private int     mCornerX = 0;
    private int     mCornerY = 0;

	/**
	 * Field initializers run before the constructor body, so this uses the defaults 480 and 800
	 * (about 933), not the width and height passed in; it sets the length of every shadow strip.
	 */
	float maxLength = (float) Math.hypot(mViewWidth, mViewHeight);// 屏幕尺寸

	Paint paint ;
	/**
	 * Tints the mirrored back page in drawBackPage.
	 */
	ColorMatrixColorFilter colorFilter;
	Matrix matrix;
	
	public	PageCurlView(Activity act, int width, int height){
		
		super(act);
		this.activity = act;
		mViewWidth = width;
		mViewHeight = height;
		
		mFolderPath = new Path();
		mShadowPath = new Path();
		
		initShadowDrawables();
		
		paint = new android.graphics.Paint();
		paint.setStyle(Paint.Style.FILL);
		
		
		ColorMatrix cm = new ColorMatrix(); //我们想要改变图片，因此使用的是颜色矩阵
		// Each colour channel becomes 0.55*c+80 and alpha becomes 0.2*a, so black 0 turns into 80
		// and white 255 into about 220, drawn mostly transparent.
		float array[] = {
		0.55f, 0, 0, 0, 80.0f,
		0, 0.55f, 0, 0, 80.0f,
		0, 0, 0.55f, 0, 80.0f,
		0, 0, 0, 0.2f, 0 };

		cm.set(array); //给颜色矩阵赋值
		colorFilter = new ColorMatrixColorFilter(cm);
		
		matrix = new Matrix();
		
		scroller = new Scroller(getContext());
		
		// Starting a hair off the initial (0,0) corner keeps calcPoints' differences nonzero and
		// makes the first fold too small to see.
		finger.x = 0.01f;
		finger.y = 0.01f;

	}
	
	/**
	 * Picks the page corner in the same quadrant as the touch; a point exactly on the half line
	 * counts as the low side. isTopRightOrBottomLeft is true only for the bottom-left and top-right corners.
	 */
	public void setCornerPosition(float x, float y) {
        // Integer halving: for width 481 the cut is 240, so x=240.5 already picks the right
        // corner.
        if (x <= mViewWidth / 2) {

        	mCornerX = 0;
        } else {
            mCornerX = mViewWidth;
        }
        if (y <= mViewHeight / 2) {
            mCornerY = 0;
        } else {
            mCornerY = mViewHeight;
        }
        if ((mCornerX == 0 && mCornerY == mViewHeight)
            || (mCornerX == mViewWidth && mCornerY == 0)) {
            isTopRightOrBottomLeft = true;
        } else {
        	isTopRightOrBottomLeft = false;
        }
	}
	
    /**
     * The corner is fixed on touch down; move events only move finger. Returns true for every
     * event so the whole gesture keeps arriving here.
     */
    public boolean handleTouch(MotionEvent event) {
   	
    	if (event.getAction() == MotionEvent.ACTION_MOVE) {
    		
    		finger.x = event.getX();
    		finger.y = event.getY();
    			postInvalidate();
    	}

    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
    		
    		finger.x = event.getX();
    		finger.y = event.getY();
    		setCornerPosition(finger.x, finger.y);
   			postInvalidate();
   		}
    	
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // shouldFlip reads touchDistance from the last drawn frame, not from the release
            // position.
            if (shouldFlip()) {
               
            	startAnimation(1200);
            	
             } else {
				 // Parking finger 0.09 px from the corner on both axes collapses the fold, so the
				 // page looks flat again.
				 finger.x = mCornerX - 0.09f;
				 finger.y = mCornerY - 0.09f;
	        }
            
           postInvalidate();
           
           // Random value in [0,9) below 1 gives a one-in-nine chance per release.
           if(Math.random() * 9 < 1) Navigator.showInterstitial(activity, Navigator.currentBookId);
           
        }

        return true;
    }
    
    /**
     * Intersects two lines in slope-intercept form, with b = (x1*y2 - x2*y1)/(x1 - x2) for each;
     * zero denominators are replaced with 0.01.
     */
    public PointF getCrossPoint(PointF line1, PointF line2, PointF line3, PointF line4) {
        PointF crossPoint = new PointF(); 

        float k1 = (line2.y - line1.y) / (line2.x - line1.x ==0 ? 0.01f: line2.x - line1.x);
        float b1 = ((line1.x * line2.y - line2.x * line1.y)) / (line1.x - line2.x==0 ? 0.01f: line1.x - line2.x);
        
        float k2 = (line4.y - line3.y) / (line4.x - line3.x);
        // This b2 already holds the second intercept minus b1, so the next line gives x = (b2 -
        // b1)/(k1 - k2).
        float b2 = ((line3.x * line4.y - line4.x * line3.y)) / (line3.x - line4.x==0 ? 0.01f: line3.x - line4.x)-b1;
        crossPoint.x = b2 / (k1 - k2==0 ? 0.01f: k1 - k2); 
        crossPoint.y = k1 * crossPoint.x + b1;
        return crossPoint;
    }
    
	private void calcPoints() {
		midX 		= (finger.x + mCornerX) / 2;
		midY 		= (finger.y + mCornerY) / 2;

		// Example: corner (480,800), finger (280,600) gives mid (380,700), control1.x = 380 -
		// 100*100/100 = 280 and control2.y = 700 - 100*100/100 = 600.
		mBezierControl1.x	= midX -(mCornerY - midY) * (mCornerY - midY) / (mCornerX - midX==0 ? 0.01f: mCornerX - midX);
		mBezierControl1.y	= mCornerY;
		mBezierControl2.x	= mCornerX;
		mBezierControl2.y = midY - (mCornerX - midX) * (mCornerX - midX) / (mCornerY - midY==0 ? 0.01f: mCornerY - midY);

		
		// Continuing the example: start1.x = 280 - 200/2 = 180 and, below, start2.y = 600 - 200/2
		// = 500.
		mBezierStart1.x = mBezierControl1.x - (mCornerX - mBezierControl1.x) / 2;
		mBezierStart1.y = mCornerY;
		
		// keep the fold inside the page when the start point leaves the view
		if (finger.x>0 && finger.x<mViewWidth) if (mBezierStart1.x<0 || mBezierStart1.x>mViewWidth) {
			// A negative start1.x becomes width minus it, so in both cases start1.x exceeds the
			// width and the scale ratio width/start1.x is below 1.
			if (mBezierStart1.x<0) mBezierStart1.x = mViewWidth - mBezierStart1.x;
			float distX = Math.abs(mCornerX - finger.x);
			float newDistX = mViewWidth * distX / (mBezierStart1.x==0 ? 0.01f: mBezierStart1.x);
			// Finger moves toward the corner: its x distance from the corner is scaled by that
			// ratio and its y distance by the same ratio, then every point is recomputed from the
			// new finger.
			finger.x = Math.abs(mCornerX - newDistX);
			float newDistY = Math.abs(mCornerX - finger.x) * Math.abs(mCornerY - finger.y) / (distX!=0 ? distX : 0.01f);
			finger.y = Math.abs(mCornerY - newDistY);
			
			midX            = (finger.x + mCornerX) / 2;
			midY            = (finger.y + mCornerY) / 2;
			
			mBezierControl1.x = midX - (mCornerY - midY) * (mCornerY - midY) / (mCornerX - midX==0 ? 0.01f: mCornerX - midX);
			mBezierControl1.y = mCornerY;
			mBezierControl2.x = mCornerX;
			mBezierControl2.y = midY - (mCornerX - midX) * (mCornerX - midX) / (mCornerY - midY!=0 ? mCornerY - midY : 0.01f);
			mBezierStart1.x   = mBezierControl1.x - (mCornerX - mBezierControl1.x) / 2;
		} 
		
		mBezierStart2.x = mCornerX;
		mBezierStart2.y = mBezierControl2.y - (mCornerY - mBezierControl2.y) / 2;
		// Measured after any clamping above, so it is the distance actually drawn.
		touchDistance = (float) Math.hypot(finger.x - mCornerX, finger.y - mCornerY);
		mBezierVertex1 = getCrossPoint(finger, mBezierControl1, mBezierStart1, mBezierStart2);
		mBezierVertex2 = getCrossPoint(finger, mBezierControl2, mBezierStart1, mBezierStart2);
		A.x = (mBezierStart1.x + 2 * mBezierControl1.x + mBezierVertex1.x) / 4;
		A.y = (2 * mBezierControl1.y + mBezierStart1.y + mBezierVertex1.y) / 4;
		F.x = (mBezierStart2.x + 2 * mBezierControl2.x + mBezierVertex2.x) / 4;
		F.y = (2 * mBezierControl2.y + mBezierStart2.y + mBezierVertex2.y) / 4;
	}
	
	/**
	 * Builds the folded region path and draws the current page outside of it.
	 */
	private void drawCurrentPage(Canvas canvas, Bitmap bitmap, Path dest) {

		// mFolderPath is the turned-up area: along curve 1 to its vertex, to finger, to vertex 2,
		// along curve 2, then back through the corner.
		mFolderPath.reset();
		mFolderPath.moveTo(mBezierStart1.x, mBezierStart1.y);
		mFolderPath.quadTo(mBezierControl1.x, mBezierControl1.y,    mBezierVertex1.x, mBezierVertex1.y);
		mFolderPath.lineTo(finger.x, finger.y);
		mFolderPath.lineTo(mBezierVertex2.x, mBezierVertex2.y);
		mFolderPath.quadTo(mBezierControl2.x, mBezierControl2.y,    mBezierStart2.x, mBezierStart2.y);
		mFolderPath.lineTo(mCornerX, mCornerY);
		mFolderPath.close();

		canvas.save();
		
		// XOR against the full-view clip removes the fold area, so the current page shows
		// everywhere except the turned corner.
		canvas.clipPath(dest, Region.Op.XOR);
		canvas.drawBitmap(bitmap, 0, 0, null);
	
        canvas.restore();
	}
	  
	/**
	 * Draws the uncovered part of the next page and the shadow along the fold.
	 */
	private void drawNextPageAndShadow(Canvas canvas, Bitmap bitmap) {
		
		mShadowPath.reset();
		mShadowPath.moveTo(mBezierStart1.x, mBezierStart1.y);
		mShadowPath.lineTo(A.x, A.y);
		mShadowPath.lineTo(F.x, F.y);
		mShadowPath.lineTo(mBezierStart2.x, mBezierStart2.y);
		mShadowPath.lineTo(mCornerX, mCornerY);
		mShadowPath.close();
		// Example above: atan2(280-480, 600-800) = -135 degrees. The strip drawn downward from
		// start1 is rotated by this about start1.
		foldAngle = (float) Math.toDegrees(Math.atan2(mBezierControl1.x - mCornerX, (mBezierControl2.y - mCornerY)));

		int left;
		int right;
		GradientDrawable shadowDrawable;
		// The front shadow strip is touchDistance/4 wide and lies on one side of start1.x or the
		// other.
		if (isTopRightOrBottomLeft) {
			left = (int) (mBezierStart1.x);
			right = (int) (mBezierStart1.x + touchDistance / 4);
			shadowDrawable = frontShadowLeft;
		} else {
			left = (int) (mBezierStart1.x - touchDistance / 4);
			right = (int) mBezierStart1.x;
			shadowDrawable = frontShadowRight;
		}
		canvas.save();
		canvas.clipPath(mFolderPath);
		// Limits the next page to where the fold area and the start1-A-F-start2-corner polygon
		// overlap.
		canvas.clipPath(mShadowPath,Region.Op.INTERSECT);
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.rotate(foldAngle, mBezierStart1.x, mBezierStart1.y);

		shadowDrawable.setBounds(left, (int) mBezierStart1.y, right,(int) (mBezierStart1.y + maxLength));
		shadowDrawable.draw(canvas);
		
		canvas.restore();
	}

	public void setBitmaps(Bitmap current, Bitmap next) {
		currentBitmap = current;
		nextBitmap = next;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xffaaaaaa);
		
		// calcPoints must run first. drawCurrentPage rebuilds mFolderPath, which the later steps
		// clip against, and each later step resets and reuses mShadowPath.
		calcPoints();
		
		drawCurrentPage(canvas, currentBitmap, mFolderPath);
		drawNextPageAndShadow(canvas, nextBitmap);
		
		drawFoldShadow(canvas);

		drawBackPage(canvas, currentBitmap);
	}

	
	   private void initShadowDrawables() {
        // Colours without an alpha byte, such as 0x333333, are fully transparent, so each gradient
        // fades between a partly opaque dark colour and nothing.
        int[] backShadowColors 	= new int[] { 0x333333, 0xB0333333 };
        
        backShadowRight = new GradientDrawable(Orientation.RIGHT_LEFT, backShadowColors);
        backShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        backShadowLeft = new GradientDrawable(Orientation.LEFT_RIGHT, backShadowColors);
        backShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        
        frontColors = new int[] { 0xFF111111, 0x111111 };
        
        frontShadowRight = new GradientDrawable(Orientation.RIGHT_LEFT, frontColors);
        frontShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        frontShadowLeft = new GradientDrawable(Orientation.LEFT_RIGHT, frontColors);
        frontShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        
        shadowColors = new int[] { 0x80111111, 0x111111 };
        cornerShadowLeft = new GradientDrawable(Orientation.LEFT_RIGHT, shadowColors);
        cornerShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        cornerShadowRight = new GradientDrawable(Orientation.RIGHT_LEFT, shadowColors);
        cornerShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        topShadowDown = new GradientDrawable(Orientation.TOP_BOTTOM, shadowColors);
        topShadowDown.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        bottomShadowUp = new GradientDrawable(Orientation.BOTTOM_TOP, shadowColors);
        bottomShadowUp.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	   }

	    /**
	     * Filled in initShadowDrawables; used by the corner and edge shadow drawables.
	     */
	    int[] shadowColors;
	  
	    /**
	     * Draws the shadows cast by the folded corner along both fold edges.
	     */
	public void drawFoldShadow(Canvas canvas) {
        double degree;
        if (isTopRightOrBottomLeft) {
        	// The angle sign is flipped per corner so the offset point below always lands outside
        	// the flap.
        	degree = (Math.PI / 4 - Math.atan2(mBezierControl1.y - finger.y, finger.x - mBezierControl1.x));
        } else {
        	degree = (Math.PI / 4 - Math.atan2(finger.y	- mBezierControl1.y, finger.x - mBezierControl1.x));
        }
        double d1 = 35.35;
        double d2 = 35.35;
        // (x,y) is finger moved a fixed 35.35 px along that angle and forms the outer vertex of
        // both shadow polygons.
        float x = (float) (finger.x + Math.cos(degree) * d1);
        float y;
        if (isTopRightOrBottomLeft)
        		y = (float) (finger.y + Math.sin(degree) * d2);
        else y = (float) (finger.y - Math.sin(degree) * d2);
        mShadowPath.reset();
        mShadowPath.moveTo(x, y);
        mShadowPath.lineTo(finger.x, finger.y);
        mShadowPath.lineTo(mBezierControl1.x, mBezierControl1.y);
        mShadowPath.lineTo(mBezierStart1.x, mBezierStart1.y);
        mShadowPath.close();
    
        int left;
        int right;      
        // Width in pixels of both edge shadow strips.
        int w2 = 25;
        GradientDrawable shadowDrawable;
        if (isTopRightOrBottomLeft) {
            left = (int) (mBezierControl1.x);
            right = (int) mBezierControl1.x + w2;
            shadowDrawable = cornerShadowLeft;
        } else {
            left = (int) (mBezierControl1.x - w2);
            right = (int) mBezierControl1.x + 1;
            shadowDrawable = cornerShadowRight;
        }
        canvas.save();
        // Shadow shows only outside the fold area and inside the finger-control1-start1 polygon.
        canvas.clipPath(mFolderPath, Region.Op.XOR);
        canvas.clipPath(mShadowPath, Region.Op.INTERSECT);
        
        // Rotates about control1 so the strip, drawn vertically above control1, follows the
        // finger-control1 edge.
        degree = Math.atan2(finger.x - mBezierControl1.x, mBezierControl1.y - finger.y);
        
        float rotateDegrees = (float) Math.toDegrees(degree);
        canvas.rotate(rotateDegrees, mBezierControl1.x, mBezierControl1.y);
        shadowDrawable.setBounds(left, (int) (mBezierControl1.y - maxLength), right, (int) (mBezierControl1.y));
        shadowDrawable.draw(canvas);
        canvas.restore();

        mShadowPath.reset();
        mShadowPath.moveTo(x, y);
        mShadowPath.lineTo(finger.x, finger.y);
        mShadowPath.lineTo(mBezierControl2.x, mBezierControl2.y);
        mShadowPath.lineTo(mBezierStart2.x, mBezierStart2.y);
        mShadowPath.close();

        if (isTopRightOrBottomLeft) {
            left = (int) (mBezierControl2.y);
            right = (int) (mBezierControl2.y + w2);
            shadowDrawable = topShadowDown;
        } else {
            left = (int) (mBezierControl2.y - w2);
            right = (int) (mBezierControl2.y + 1);
            shadowDrawable = bottomShadowUp;
        }
        
        canvas.save();
        canvas.clipPath(mFolderPath, Region.Op.XOR);
        canvas.clipPath(mShadowPath, Region.Op.INTERSECT);

        degree = Math.atan2(mBezierControl2.y - finger.y, mBezierControl2.x - finger.x);
        rotateDegrees = (float) Math.toDegrees(degree);
		canvas.rotate(rotateDegrees, mBezierControl2.x, mBezierControl2.y);

        float temp;
        // When control2 lies above the page, its y is taken relative to the bottom edge. If the
        // resulting distance hmg from the origin exceeds maxLength, the strip's horizontal bounds
        // shift left by hmg.
        if (mBezierControl2.y < 0)  temp = mBezierControl2.y - mViewHeight;
        else  temp = mBezierControl2.y;

        int hmg = (int) Math.hypot(mBezierControl2.x, temp);
        if (hmg > maxLength)
        	shadowDrawable
            .setBounds((int) (mBezierControl2.x - w2) - hmg, left,
                (int) (mBezierControl2.x + maxLength) - hmg,
                right);
        else
        	shadowDrawable.setBounds(
            (int) (mBezierControl2.x - maxLength), left,
            (int) (mBezierControl2.x), right);
        shadowDrawable.draw(canvas);
        canvas.restore();
	}

	private void drawBackPage(Canvas canvas, Bitmap bitmap) {
        // In the example: |(180+280)/2 - 280| = 50 and |(500+600)/2 - 600| = 50, so the back
        // shadow is 50 px wide.
        float w3 = Math.min(Math.abs(((int) (mBezierStart1.x + mBezierControl1.x) / 2) - mBezierControl1.x),
                Math.abs(((int) (mBezierStart2.y + mBezierControl2.y) / 2) - mBezierControl2.y));

           mShadowPath.reset();
        // Polygon F, A, vertex1, finger, vertex2 is the visible back of the flap.
        mShadowPath.moveTo(F.x, F.y);
        mShadowPath.lineTo(A.x, A.y);
        mShadowPath.lineTo(mBezierVertex1.x, mBezierVertex1.y);
        mShadowPath.lineTo(finger.x, finger.y);
        mShadowPath.lineTo(mBezierVertex2.x, mBezierVertex2.y);
        mShadowPath.close();
          int left;
          int right;
          GradientDrawable shadowDrawable;
          
          if (isTopRightOrBottomLeft) {
            left = (int) (mBezierStart1.x - 1);
            right = (int) (mBezierStart1.x + w3 + 1);
        	shadowDrawable = backShadowLeft;
        } else {
            left = (int) (mBezierStart1.x - w3 - 1);
            right = (int) (mBezierStart1.x + 1);
        	shadowDrawable = backShadowRight;
          }
          
          canvas.save();
          canvas.clipPath(mFolderPath);
          canvas.clipPath(mShadowPath, Region.Op.INTERSECT);
      
          paint.setColorFilter(colorFilter);
          
          // (dirX,dirY) is the unit vector from control1 to control2 along the fold line, so the
          // matrix below reflects across that line.
          float dis = (float) Math.hypot(mCornerX - mBezierControl1.x, mBezierControl2.y - mCornerY);
          float dirX = (mCornerX - mBezierControl1.x) / dis;
          float dirY = (mBezierControl2.y - mCornerY) / dis;
          
          /**
           * reflection of the page across the fold line
           */
          matrixValues[Matrix.MSCALE_X] 		= 1 - 2 * dirY * dirY;
          matrixValues[Matrix.MSKEW_Y] 		= 2 * dirY * dirX;
          matrixValues[Matrix.MSKEW_X] 		= matrixValues[Matrix.MSKEW_Y];
          // Example direction (200,-200)/282.8 gives scale 0 and skew -1, mapping (x,y) to (-y,-x)
          // around control1.
          matrixValues[Matrix.MSCALE_Y] 		= 1 - 2 * dirX * dirX;
          
          matrix.reset();
          matrix.setValues(matrixValues);
          // Pre- and post-translation make control1 the fixed point of the reflection.
          matrix.preTranslate(-mBezierControl1.x,-mBezierControl1.y);
	      matrix.postTranslate(mBezierControl1.x, mBezierControl1.y);
	      
          canvas.drawBitmap(bitmap, matrix, paint);
          // Cleared so later uses of paint draw without the tint.
          paint.setColorFilter(null);

          canvas.rotate(foldAngle, mBezierStart1.x, mBezierStart1.y);
          
          shadowDrawable.setBounds(left, (int) mBezierStart1.y, right,
                (int) (mBezierStart1.y + maxLength));
          shadowDrawable.draw(canvas);
          canvas.restore();
      }

	@Override
		 public void computeScroll() {
		   super.computeScroll();
		   // The framework calls this while drawing; finger follows the scroller and another frame
		   // is requested until the scroll ends.
		   if(scroller.computeScrollOffset()) {
		    finger.x = scroller.getCurrX();
		    finger.y = scroller.getCurrY();

		    this.postInvalidate(); 
		   }
		}

	private void startAnimation(int durationMillis) { 
		
		int dx, dy;
		 
		 // End points: a right corner ends at x = -width, a left one at 2*width; a bottom corner
		 // ends at y = height, a top one at y = 1. Example: width 480, finger.x 300, right corner
		 // gives dx = -780.
		 if (mCornerX > 0) dx = (int) -(mViewWidth + finger.x);
		 else dx = (int) (mViewWidth - finger.x + mViewWidth);
		 if (mCornerY > 0) dy = (int) (mViewHeight - finger.y);
		 else dy = (int) (1 - finger.y);
		 
		 scroller.startScroll((int) finger.x, (int) finger.y, dx, dy, durationMillis);
	  }

	  public void stopAnimation() {
	   // finger keeps whatever computeScroll last copied into it.
	   if(!scroller.isFinished())scroller.abortAnimation();
	  }
	  
	  public boolean shouldFlip() {
	        // Integer division: width 480 needs a drag of more than 48 px.
	        return touchDistance > mViewWidth / 10;
	  }
	  
	  public boolean isLeftCorner() {
	        // Depends only on x, unlike isTopRightOrBottomLeft, which also depends on the corner's y.
	        return mCornerX <= 0;
	  }

}
