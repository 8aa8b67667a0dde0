/*
 * Decodes an H.264 (AVC) stream with Android MediaCodec and renders the output onto this
 * SurfaceView's own surface, with pinch-zoom handled two ways. A caller pushes each frame to
 * InputData. Decoding waits for a frame flagged in its info array, then starts the codec lazily
 * through StartDec. Surface callbacks switch feeding on and off through _bSFCreate and close the
 * codec under the same instance lock. A static counter of open decoders across all instances caps
 * them at 8, and gestures are handled only while exactly one is open. ScaleGestureDetector zoom
 * resizes the layout; TouchListener tracks drag and zoom offsets that onDrawVideo applies as the
 * GL viewport.
 */
package com.lib.decoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.video.opengl.GLSurfaceView20;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("NewApi")
public class VideoDecoder extends SurfaceView implements SurfaceHolder.Callback, GLSurfaceView.Renderer {
    private int viewWidth = 0;  //屏幕（相框）的宽度
    private int viewHeight = 0; //屏幕（相框）的高度
    private boolean isFirst;    //是否第一次调用surfaceChanged()函数
    private float total;
    /**
     * Smaller x and y of the two fingers, recorded when the second finger goes down; reset to 0 on
     * ACTION_UP, which makes Change_RawPicture_Size skip its margin branch.
     */
    private float minX;
    private float minY;
    /**
     * Layout zoom before the latest ScaleGestureDetector step; used to map the recorded finger
     * position to the new scale.
     */
    private float beforeScale = 1f;
    private float scale = 1f;
    
    private float translationX = 0f;
	private float translationY = 0f;
	private float scaleOffsetX = 0f;
	private float scaleOffsetY = 0f;
	//width，height
	int _nWidth, _nHeight;
    //是否已经查找到第一帧
    boolean _bFindIFrame = false;
    //Surface是否已经创建
  	boolean _bSFCreate = false;
  	//当前正在连接的数目
  	static Integer s_nCount = 0;
    //屏幕的宽度和高度
  	private int mScreenWidth, mScreenHeight;
    
  	/**
  	 * Bounds for the layout zoom driven by ScaleGestureDetector; TouchListener has its own 1x–4x
  	 * bounds for the viewport zoom.
  	 */
  	private static final float MAX_SCALE=2f;
    private static final float MIN_SCALE=1f;
  	
  	
    /**
     * Registers itself as the SurfaceHolder callback so surface lifecycle drives the decoder, and
     * caches the display size that later serves landscape sizing.
     */
    public VideoDecoder(Context context) {
        super(context);
        isFirst = true;
        getHolder().addCallback(this);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    	mScreenWidth = wm.getDefaultDisplay().getWidth();
    	mScreenHeight = wm.getDefaultDisplay().getHeight();
    }
   
    /**
     * 设置soft decode parameter
     * 
     * */
    public int SetDecParam(int []pParam) {
    	// Writes static fields of SDecParam, not the _decparam instance; pParam needs at least
    	// three entries, and the method always returns 0.
    	SDecParam.st_00_type = pParam[0];
    	SDecParam.st_01_width = pParam[1];
    	SDecParam.st_02_height = pParam[2];
    	return 0;
    }
    
    @Override  
    protected void onConfigurationChanged(Configuration newConfig) {
    	 // Only reacts while exactly one decoder is open. Landscape passes the cached height as
    	 // width and the width as height, swapping the dimensions captured at construction;
    	 // portrait goes back to the first surface size times the current layout scale.
    	 if(s_nCount.intValue()==1){
	    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
	    		isLandscape = true;
	    		Change_RawPicture_Size(VideoDecoder.this,mScreenHeight,mScreenWidth);
	    	}else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
	    		isLandscape = false;
	    		Change_RawPicture_Size(VideoDecoder.this,(int)(viewWidth*scale),(int)(viewHeight*scale));
	    	}
    	 }
        super.onConfigurationChanged(newConfig);
    } 

  	/**
  	 * Stays null until onSurfaceCreated runs, and onDrawVideo does nothing until then.
  	 */
  	private GL10 mOpenglesAgent;
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config){
    	mOpenglesAgent = gl;
    }
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }
    @Override
    public void onDrawFrame(GL10 gl) {
    }
    
    /**
     * Codec and its buffer arrays are set by StartDec and cleared by CloseDec; all access happens
     * under the instance lock.
     */
    MediaCodec _dec = null;
    ByteBuffer[] _inputBuffers = null;
    ByteBuffer[] _outBuffers = null;
    MediaCodec.BufferInfo _outBufInfo = new MediaCodec.BufferInfo();   
    /**
     * Each pass takes the instance lock, so surfaceDestroyed cannot release the codec mid-feed.
     * Returns 0 when the frame is queued, dropped before the first flagged frame, or the surface
     * is gone; returns -1 when the codec could not start. With no free input buffer, the lock is
     * released and the loop retries.
     */
    public int InputData(int[] pFrameInfo, byte[] pBuffer) { 
		while (_bSFCreate) {
			
			synchronized (VideoDecoder.this) {
				if (!_bSFCreate) {
					return 0;
				}
				// Copies params.length entries, so pFrameInfo must be at least that long.
				System.arraycopy(pFrameInfo, 0, _frameInfo.params, 0, _frameInfo.params.length);
				// A frame with params[1]==1 and params[2]==0 enables decoding, and params[9]/[10]
				// carry its size. A size change closes the codec so StartDec rebuilds it: 1280x720
				// followed by 640x480 closes the old codec, and the next start configures 640x480.
				if (_frameInfo.params[1] == 1 && _frameInfo.params[2] == 0) {
					if (_nWidth != _frameInfo.params[9] || _nHeight != _frameInfo.params[10]) {
						CloseDec();
						_nWidth = _frameInfo.params[9];
						_nHeight = _frameInfo.params[10];
					}
					_bFindIFrame = true;
				}
				if (!_bFindIFrame) {
					return 0;
				} 
				// On failure the flag is cleared, so feeding waits for the next flagged frame
				// before trying to start again.
				if (_dec == null && StartDec() < 0) {
					_bFindIFrame = false;
					return -1;
				}
				// Timeout is in microseconds.
				int inIndex = _dec.dequeueInputBuffer(5);
				// 没有空闲的输入缓冲区时重试
				if (inIndex >= 0) {
					int nDataLen = pBuffer.length;
					// dec input
					ByteBuffer buffer = _inputBuffers[inIndex];
					buffer.clear();
					// The whole array goes into one buffer; if pBuffer exceeds the buffer's
					// capacity, put throws BufferOverflowException.
					buffer.put(pBuffer, 0, nDataLen);
					_dec.queueInputBuffer(inIndex, 0, nDataLen, 0, 0);

					// dec out
					int outIndex = _dec.dequeueOutputBuffer(_outBufInfo, 0);
					while (outIndex >= 0) {
						_dec.releaseOutputBuffer(outIndex, true);
						outIndex = _dec.dequeueOutputBuffer(_outBufInfo, 0);
					}
					return 0;
				}
			} 
		} 
		return 0;
	}
	
	public float mTargetX, mTargetY;
	public float mTargetW, mTargetH;
	/**
	 * Viewport origin in pixels, moved by drag and zoom in TouchListener; 0 means unshifted, and
	 * negative values shift the picture left or down.
	 */
	public int mStartX, mStartY;
	public int mSrcBitmapW, mSrcBitmapH;
	
	/**
	 * Zoomed viewport size; stays 0 until onDrawVideo or a zoom sets it.
	 */
	public int mScaleBitmapW, mScaleBitmapH;
	
	/**
	 * Viewport zoom factor, 1 to 4, written by TouchListener.
	 */
	public float bitmapScale = 1f;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(s_nCount.intValue()==1){
			//当触点个数大于等于2是，获取最小的X和Y
			int nCnt = event.getPointerCount();
			// Records the pinch anchor only at the moment the second finger lands.
			if((event.getAction()&  MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN && 2 == nCnt){
				minX = Math.min(event.getX(0), event.getX(1));
		        minY = Math.min(event.getY(0), event.getY(1));  
			 }
			mScaleDetector.onTouchEvent(event);}
		// Runs for any instance count, so the anchor is cleared after every gesture.
		if (event.getAction() == MotionEvent.ACTION_UP) {
	        minX = 0;
	        minY = 0;
		}
        return super.onTouchEvent(event);
	}
	
	
	/**
	 * The parameters hide the fields of the same name. The first call seeds the zoomed size with
	 * the given size, and then the viewport is set from the current offset and zoomed size.
	 */
	public void onDrawVideo(int viewWidth,int viewHeight){	
		if (null == mOpenglesAgent) {
			return;
		}
		// 先计算图片的宽高和大小值
		mTargetX = 0;//当做渲染基点
		mTargetY = 0;
		mTargetW = viewWidth;
		mTargetH = viewHeight;
		mSrcBitmapW = viewWidth;
		mSrcBitmapH = viewHeight;
		
		// Before the first zoom the picture is drawn at the view's own size.
		if (mScaleBitmapW == 0) {
			mScaleBitmapW = viewWidth;
			mScaleBitmapH = viewHeight;
		}
		mOpenglesAgent.glViewport(mStartX, mStartY, mScaleBitmapW, mScaleBitmapH);
	}

	SDecParam _decparam = new SDecParam();
	/**
	 * Receives a copy of each frame's info in InputData.
	 */
	SFrameInfo _frameInfo = new SFrameInfo();
	
	/*手势控制实时监听器*/
	public class TouchListener implements View.OnTouchListener {

		private PointF startPoint = new PointF();
		private Matrix matrix = new Matrix();
		private Matrix currentMatrix = new Matrix();

		/**
		 * 0 means no gesture; set to DRAG on first finger and to ZOOM once two fingers are far
		 * enough apart.
		 */
		private int mode = 0;// 用于标记模式
		private static final int DRAG = 1;// 拖动
		private static final int ZOOM = 2;// 放大
		private float startDis;
		private PointF midPoint;// 中心点
		private int m_offset = 10;// 偏移量,为了让图片在边界的时候能有一些弹性，而不会直接反弹回来
		private static final float MAX_SCALE = 4f;
		private static final float MIN_SCALE = 1f;
		/**
		 * Minimum finger distance in pixels, so the zoom ratio is never taken from a near-zero
		 * spacing.
		 */
		private static final float MIN_SPACE = 10f;
		private static final int MIN_DISTANCE = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {

				// Snapshots the scale and offset that a later pinch is measured from. At scale 1
				// the edge flags are cleared so a new zoom is not pinned.
				case MotionEvent.ACTION_DOWN:
					mode = DRAG;
					preScale = bitmapScale;
					if(bitmapScale == 1f){
						IS_TOP = false;
						IS_RIGHT = false;
					}
					start.set(event.getX(), event.getY());
					startOffset.set(mStartX, mStartY);
					if(listener != null)
						listener.onScale(bitmapScale, v, event);
					break;
	
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					if (oldDist > MIN_SPACE) {
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
	
				// Falls through into ACTION_POINTER_UP, so lifting the last finger also ends the
				// gesture and undoes offsets when not zoomed in.
				case MotionEvent.ACTION_UP:
					if(listener != null)
						listener.onScale(bitmapScale, v, event);
				case MotionEvent.ACTION_POINTER_UP:
					mode = 0;
					if(bitmapScale <= 1){
						resetScaleInfo();
					}
					break;
	
				case MotionEvent.ACTION_MOVE:
					if(listener != null)
						listener.onScale(bitmapScale, v, event);
					if (mode == DRAG) {
						//左右边界反弹:往右拖拽
						//mStartX范围从-(mScaleBitmapW - viewWidth)~0
						if (bitmapScale > 1f) {
							// start is reset every move, so dtX and dtY are per-event deltas.
							float dtX = event.getX() - start.x;
							float dtY = event.getY() - start.y;
							
							start.set(event.getX(), event.getY());
							//点睛之笔：需要处理mStartX的拖拽逻辑
							mStartX += dtX;
							// Y is subtracted because glViewport measures from the bottom-left
							// while touch Y grows downward.
							mStartY -= dtY;
							
							if (dtX > 0f) {
								if (mScaleBitmapW < viewWidth) {
									//图片宽小于屏幕宽度，不能拖拽
									if (viewWidth - (mTargetX + mStartX + mScaleBitmapW) < 0f) {
										mStartX = viewWidth - (int) (mTargetX + mScaleBitmapW) - 0;
									}
								} else {
									//图片宽大于屏幕宽度，可以拖拽
									int w = mScaleBitmapW - viewWidth + 0;
									// With mTargetX 0 this reduces to mStartX > 0. Example: view
									// 1000, zoomed 2000, w=1000, mStartX 30 gives -30, so mStartX
									// is clamped to 0.
									if (viewWidth + w - (mTargetX + mStartX + mScaleBitmapW) < 0f) {
										mStartX = (viewWidth + w) - (int) (mTargetX + mScaleBitmapW);
										IS_LEFT = true;
									} else {
										IS_LEFT = false;
									}
								}
							} else {
								//往左拖拽
								if (mScaleBitmapW < viewWidth) {
									//图片宽小于屏幕宽度，不能拖拽
									if (mTargetX - Math.abs(mStartX) < 0f) {//左边超界
										mStartX = -(int) (mTargetX - 0f);
									}
								} else {
									//图片宽大于屏幕宽度，可以拖拽
									int w = mScaleBitmapW - viewWidth + 0;
									// True when mStartX < -w. Example: w=1000, mStartX -1050 gives
									// -50, so IS_RIGHT is set and mStartX is clamped to -1000.
									if (mTargetX + w - Math.abs(mStartX) < 0f) {//右边界超了
										IS_RIGHT = true;
									} else {
										IS_RIGHT = false;
									}
									
									if (mTargetX + w - Math.abs(mStartX) < 0f) {
										mStartX = (int) -(mTargetX + w);
									}
								}
							}
							
							if (dtY > 0f) {
								//往上拖拽
								if (mScaleBitmapH < viewHeight) {//y拖拽不动
									if (mTargetY - Math.abs(mStartY) < 0f) {
										mStartY = -(int) (mTargetY - 0f);
									}
								} else {
									int h = mScaleBitmapH - viewHeight + 0;
									// Same rule vertically: mStartY below -h is clamped to -h and
									// marks the top edge.
									if (mTargetY + h - Math.abs(mStartY) < 0f) {
										IS_TOP = true;
									} else {
										IS_TOP = false;
									}
									
									if (mTargetY + h - Math.abs(mStartY) < 0f) {
										mStartY = (int) -(mTargetY + h);
									}
								}
							} else {
								//往下拖拽
								if (mScaleBitmapH < viewHeight) {//y拖拽不动
									if (viewHeight - (mTargetY + mStartY + mScaleBitmapH) < 0f) {
										mStartY = viewHeight - (int) (mTargetY + mScaleBitmapH) - 0;
									}
								} else {
									int h = mScaleBitmapH - viewHeight + 0;
									Log.i("Drag-->Up", "mTargetY=" + mTargetY);
									if (viewHeight + h - (mTargetY + mStartY + mScaleBitmapH) < 0f) {//下边界超了
										mStartY = (viewHeight + h) - (int) (mTargetY + mScaleBitmapH);
									}
									
									if (viewHeight + h - (mTargetY + mStartY + mScaleBitmapH) < 0f) {//下边界超了
										IS_BOTTOM = true;
									} else {
										IS_BOTTOM = false;
									}
								}
							}
						}
					} else if (mode == ZOOM) {
						// The local scale below hides the outer layout scale field; only
						// bitmapScale changes here.
						float newDist = spacing(event);
						//放大过小的图片会有问题
						if (newDist > MIN_SPACE) {
							// Example: oldDist 200, newDist 300, preScale 1 gives 1.5; a 1000x600
							// view then becomes 1500x900.
							float scale = (newDist / oldDist) * preScale;
							scale = scale >= MAX_SCALE ? MAX_SCALE : scale;
							scale = scale <= MIN_SCALE ? MIN_SCALE : scale;
	
							bitmapScale = scale;
	
							if(listener != null)
								listener.onScale(bitmapScale, v, event);
	
							mScaleBitmapW = (int) (viewWidth * bitmapScale);
							mScaleBitmapH = (int) (viewHeight * bitmapScale);
	
							//计算缩放后的偏移量
							float dtX = (scale - preScale) * mSrcBitmapW/2f;
							float dtY = (scale - preScale) * mSrcBitmapH/2f;
							
							// Marks an edge when the centred offset would pass the overhang.
							// Example: overhang 300 and |offset| 350 pins mStartY to -300.
							if(bitmapScale != 1f && (mScaleBitmapH - viewHeight)-Math.abs(startOffset.y-dtY) < 0f){
								IS_TOP = true;
							
							}
							
							if(bitmapScale != 1f && (mScaleBitmapW-viewWidth) - Math.abs(startOffset.x - dtX) < 0f){
								IS_RIGHT = true;
					
							}
							 
							Log.i("OpenglesRender", "startOffset.x - dtX="+(startOffset.x - dtX)+"mScaleBitmapW - viewWidth="+(mScaleBitmapW-viewWidth));
							
							Log.i("OpenglesRender", "ZOOM:ZOOMMODE="+LIMIT_MODE+"dtX=" + dtX + ",dtY=" + dtY + ","
									+ "preScale=" + preScale + ",scale=" + scale+",mSrcBitmapW="+mSrcBitmapW);
							Log.i("OpenglesRender", "ZOOM:LIMITisLEFT="+IS_LEFT+"isRight="+IS_RIGHT+"isTOP="+IS_TOP+"isBOTTOM="+IS_BOTTOM);
							if(IS_TOP){
								mStartY = -(mScaleBitmapH - viewHeight);
							}else{
								// The centred offset is applied only while the origin is at or
								// left of/below zero.
								if(mStartY <= 0)
									mStartY = (int)(startOffset.y - dtY);
							}
							if(IS_RIGHT){
								mStartX = -(mScaleBitmapW - viewWidth);
							}else{
								if(mStartX <= 0)
									mStartX = (int) (startOffset.x - dtX);
							}
							
						}
					}
					break;
			}
			return true;
		}
		private float preScale;//前一个图片的缩放比例
		private float oldDist = 1f;
		private PointF start = new PointF();
		private PointF mid = new PointF();
		PointF startOffset = new PointF();

		/**
		 * Distance between the first two pointers; the event must have at least two.
		 */
		public float spacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		}
		
		public void midPoint(PointF point, MotionEvent event) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}
		
	}
	/**
	 * Returns the viewport to scale 1 with no offset.
	 */
	public void resetScaleInfo() {
		bitmapScale = 1f;
		mStartY = 0;
		mStartX = 0;
	}
	
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Only the first size is kept, so later surface changes keep the original size as the zoom
		// base.
		if (isFirst) {
		     viewWidth = width;
		     viewHeight = height;
		     isFirst = false;
        }
		// Closing here makes the next flagged frame start a codec bound to the current surface.
		synchronized (VideoDecoder.this) { 
			CloseDec();
			_bSFCreate = true;
			_bFindIFrame = false;
		}
    }

	/**
	 * Reserves a slot in the class-wide counter before creating the codec, and each failure path
	 * gives it back. Returns 0 on success, -1 when 8 are already open, -2 if no codec was created,
	 * -3 without a surface, -4 if configure throws.
	 */
	int StartDec() {
		synchronized (VideoDecoder.class) {
			if (s_nCount >= 8) {
				return -1;
			}
			s_nCount += 1;
		}

		// Uses the size from the last flagged frame.
		MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, _nWidth, _nHeight);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 125000);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		String type = mediaFormat.getString(MediaFormat.KEY_MIME);
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
		try {
			_dec = MediaCodec.createDecoderByType(type);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (_dec == null) {
			synchronized (VideoDecoder.class) {
				if (s_nCount > 0) {
					s_nCount -= 1;
				}
			}
			return -2;
		}

		if (getHolder().getSurface() == null) {
			synchronized (VideoDecoder.class) {
				if (s_nCount > 0) {
					s_nCount -= 1;
				}
			}
			return -3;
		}
 
		try {
			// Passing the holder's surface lets releaseOutputBuffer render directly; flags 0
			// configure a decoder.
			_dec.configure(mediaFormat, getHolder().getSurface(), null, 0);
		} catch (IllegalStateException e) {
			_dec.release();
			_dec = null;
			e.printStackTrace();
			synchronized (VideoDecoder.class) {
				if (s_nCount > 0) {
					s_nCount -= 1;
				}
			}
			return -4;
		}
		_dec.start();
		_inputBuffers = _dec.getInputBuffers();
		_outBuffers = _dec.getOutputBuffers();
		
		_outBufInfo = new MediaCodec.BufferInfo();
		return 0;
	}

	/**
	 * No-op without a codec. The codec is released even if flush or stop throws, and the slot is
	 * freed; the counter never drops below 0.
	 */
	void CloseDec() {
		if (_dec == null) {
			return;
		}

		// flush the decoder
		try {
			_dec.flush();
			_dec.stop();
			_dec.release();
			_bFindIFrame = false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			_dec.release();
		}
		_dec = null;
		synchronized (VideoDecoder.class) {
			if (s_nCount > 0) {
				s_nCount -= 1;
			}
		}
	}

    @Override
    public void surfaceCreated(SurfaceHolder sh) {
    	synchronized (VideoDecoder.this) { 
			 _bSFCreate = true;
		}
    }

    /**
     * Clearing the flag under the lock ends the InputData loop at its next check, and closing
     * under the same lock keeps queueInputBuffer off a released codec.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder sh) {
    	synchronized (VideoDecoder.this) { 
			_bSFCreate = false;
			CloseDec();
			_bFindIFrame = false;
		}
    }
    
    private View zoomChild;
    /**
     * Clamps now into [lower, upper]; for example, 2.3 within 1 to 2 gives 2.
     */
    private float between(float now, float lower, float upper){
        return Math.max(lower, Math.min(upper, now));
    }
    
    /**
     * 设置控件的宽和高
     * @param view
     */
    private void Change_RawPicture_Size(SurfaceView view,int width,int height) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
        		height);
        // Rounds to 1 below 1.5, so margins are zeroed. At 1.5 and above, margins are applied only
        // while a pinch anchor exists. Example: minX 300, beforeScale 1.6, scale 1.8 gives 337;
        // 1000-337 is not under 333, so leftMargin is -337.
        if (Math.round(scale) == 1) {
            params.leftMargin = 0;
            params.topMargin = 0;
            view.setLayoutParams(params);
        } else if (Math.round(scale) > MAX_SCALE) {
            scale = MAX_SCALE;
        } else {
            if (minX > 0 && minY > 0) {
                int newOriginX = (int) (minX / beforeScale * scale);
                if (viewWidth - newOriginX < viewWidth/3) {
                	newOriginX = viewWidth/3;
                }
                
                int newOriginY = (int) (minY / beforeScale * scale);
                if (viewHeight - newOriginY < viewHeight/3) {
                	newOriginY = viewHeight/3;
                }   
                
                params.leftMargin = -1*newOriginX;
                params.topMargin = -1*newOriginY;
                view.setLayoutParams(params);
           }
        }
    }
    
    
    
    
    
    /** 控制手势的监听 */
	private GLSurfaceView20.OnZoomListener listener;
	/**
	 * TouchListener reports bitmapScale to this listener on down, up, move and each zoom step.
	 */
	public void setOnZoomListener(GLSurfaceView20.OnZoomListener listener) {
		this.listener = listener;
	}
	private SurfaceHolder mSurfaceHolder;
    /** 控制缩放的手势 */
    private ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(
    		getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				// Multiplies by each step's factor and clamps: scale 1.2 times 1.1 gives 1.32.
				// Landscape sizes from the swapped screen dimensions.
				public boolean onScale(ScaleGestureDetector detector) {
					
					beforeScale = scale;
					float newScale = (scale * detector.getScaleFactor());
					newScale = between(newScale, MIN_SCALE, MAX_SCALE);
					scale = newScale;
					if(isLandscape){
						Change_RawPicture_Size(VideoDecoder.this, (int)(mScreenHeight*scale), (int)(mScreenWidth*scale));
					}else{
						Change_RawPicture_Size(VideoDecoder.this, (int)(viewWidth*scale), (int)(viewHeight*scale));
					}
					return true;
				}
				public void onScaleEnd(ScaleGestureDetector detector) {
					
				}
			});


    //是否是横向显示
	private boolean isLandscape = false;
    
    private int LIMIT_MODE = -1;
    /**
     * These record that the viewport offset is pinned at an edge; IS_TOP and IS_RIGHT override the
     * centred offset during zoom.
     */
    private boolean IS_TOP = false;//图片显示的顶部超出screen
    private boolean IS_BOTTOM = false;//图片显示的底部超出screen
    private boolean IS_RIGHT = false;
    private boolean IS_LEFT = false;
    
}
