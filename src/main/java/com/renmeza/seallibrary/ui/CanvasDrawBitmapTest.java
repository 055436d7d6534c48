/*
 * Starts ten threads that each draw a 128x128 bitmap onto a 256x256 bitmap one hundred times, then
 * waits for all of them. testPaintShared gives every thread the same Paint; testPaintNew gives
 * each thread its own copy of one Paint.
 */
package com.renmeza.seallibrary.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import junit.framework.TestCase;

/**
 * This JUnit-Test tests if Canvas#drawBitmap(Bitmap, Rect, Rect, Paint) works in parallel
 * threads, with and without all threads sharing the same Paint.
 */
public class CanvasDrawBitmapTest extends TestCase {

	public void testPaintNew() throws InterruptedException {
        executeTest(false);
    }

    public void testPaintShared() throws InterruptedException {
        executeTest(true);
    }

    public void executeTest(boolean sharePaint) throws InterruptedException {
        Paint paint = new Paint();

        DrawThread[] threads = new DrawThread[10];

        for (int i = 0; i < threads.length; i++) {
            Paint threadPaint;

            if (sharePaint) {
                threadPaint = paint;
            } else {
                // The copy constructor gives each thread a separate Paint with the same settings,
                // so no two threads draw with the same object.
                threadPaint = new Paint(paint);
            }

            DrawThread runner = new DrawThread(threadPaint);
            threads[i] = runner;
            runner.start();
        }

        // Joining in array order returns only once all ten threads have ended.
        for (int i = 0; i < threads.length; i++) {
            threads[i].join();
        }
    }

	
	private final static class DrawThread extends Thread{	
		private Paint paint;
		
		public DrawThread(Paint paint){
			this.paint = paint;
		}

		@Override
		public void run() {
			// Draw a bitmap to another bitmap
			Bitmap bmpTarget = Bitmap.createBitmap(256,256, Bitmap.Config.ARGB_8888);
			Bitmap bmpSrc = Bitmap.createBitmap(128,128, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmpTarget);
			// The source rectangle covers the whole source bitmap and the destination covers the
			// whole target, so each draw scales it up twice in each direction.
			Rect rectSrc = new Rect(0,0,128,128);
			Rect rectDest = new Rect(0,0,256,256);
			
			// With ten threads, 1000 draws run in total, many at the same time.
			for(int i=0; i<100; i++){
				canvas.drawBitmap(bmpSrc, rectSrc, rectDest, paint);
			}
		}
	}
}
