/*
 * Shows one picture, named by the "previewURL" intent extra, full screen in a transparent untitled
 * window, loaded through the app's shared image loader. A PhotoViewAttacher is attached to the
 * image view only once the image has loaded. From then on, a tap on the view closes the screen
 * with a slide-out animation, and each zoom or pan writes the displayed rectangle into a text
 * view. onDestroy releases the attacher if one was made.
 */
package com.solvito.tiku.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.util.Utils;
import com.solvito.wantiku.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewPictureActivity extends Activity
{

    private ImageView           mImageView;
    private TextView            mCurrMatrixTv;

    private PhotoViewAttacher   mAttacher;
    private Toast               mCurrentToast;
    private TextView            mBack;

    static final String         PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The window feature must be requested before setContentView, because Android throws if a
    	// feature is requested after content has been added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFormat(PixelFormat.TRANSPARENT); 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_picture);

        findViewById();
        initData();
    }

    private void findViewById() {
        mImageView = findViewById(R.id.iv_photo);
        mCurrMatrixTv = findViewById(R.id.tv_current_matrix);
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        String previewURL = bundle.getString("previewURL");
        // Utils.options holds the display options, and of the listener's four callbacks only the
        // one for a finished load does anything.
        ExamApplication.imageLoader.displayImage(previewURL, mImageView,
				Utils.options, new ImageLoadingListener()
				{
					
					@Override
					public void onLoadingStarted(String imageUri, View view)
					{
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason)
					{
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
					{
						// The attacher is built after the bitmap is in the view, so gestures act
						// on the loaded picture. If loading fails or is cancelled, mAttacher stays
						// null and the image cannot be zoomed or tapped away.
						mAttacher = new PhotoViewAttacher(mImageView);
				        mAttacher.setOnViewTapListener(new ViewTapListener());
				        mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
				        mAttacher.setOnPhotoTapListener(new PhotoTapListener());
				        
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view)
					{
					}
				});

    }
    
    private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

        @Override
        public void onPhotoTap(View view, float x, float y) {
        	if(mCurrentToast != null)
        		mCurrentToast.cancel();
        }
    }
    
    private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener {

        @Override
        public void onViewTap(View view, float x, float y) {
        	// overridePendingTransition is called right after finish so that it replaces the
        	// default exit animation.
        	finish();
        	overridePendingTransition(R.anim.animation, R.anim.animation_right_out);
        }
    }

    

    private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

        @Override
        public void onMatrixChanged(RectF rect) {
            // RectF.toString prints the four edges of the displayed image in view coordinates.
            mCurrMatrixTv.setText(rect.toString());
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a screen closed before its image finished loading, when no
        // attacher exists yet.
        if(null != mAttacher)
        	mAttacher.cleanup();
    }

}
