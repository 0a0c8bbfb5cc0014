/*
 * Dialog that shows one product's image, name, price, saving and comment text, and passes taps on
 * the price, saving and comment views to the listener given at construction. The constructor only
 * stores the values; onCreate inflates the layout and initViews writes them into the views. When
 * isOutsideCancelable is true, a touch on the content root outside the dialog body dismisses it.
 */
package com.bh.deal.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priletra.deal.R;
import com.bh.deal.imageloader.ImageLoader;
import com.bh.deal.util.StringConstants;

public class BuyRemindDialog extends Dialog implements android.view.View.OnClickListener,
		android.view.View.OnTouchListener {

	public interface BuyRemindDialogListener {
		public void onClick(View v);
	
	}
	private ImageView mProductImageView;
	private TextView mProductNameTextView;
	private TextView mPriceTextView;
	//节省多少钱  
	private TextView mSaveNumTextView;
	private TextView mViewTextView;
	
	private String mProductName="";
	private String mProductImg="";
	private String mProductPrice="";
	private String mProductSaveNum="";
	private String mProductComment="";
	
	private ImageLoader mImageLoader;
	private boolean isOutsideCancelable = true;
	private View dialogBody;
	private Context mContext;
    private BuyRemindDialogListener mListener;

	/**
	 * The strings are kept until onCreate, where initViews shows them.
	 */
	public BuyRemindDialog(Context context, int theme, String productName,
			 String productImg,String productPrice,String productSaveNum,String productComment,BuyRemindDialogListener listener) {
		super(context, theme);
		mContext = context;
		mListener = listener;
		mProductName=productName;
		mProductImg=productImg;
		mProductPrice=productPrice;
		mProductSaveNum=productSaveNum;
		mProductComment=productComment;
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View content = getLayoutInflater().inflate(R.layout.buy_remind_dialog,
				null);
		setContentView(content);
		// Made before initViews, which uses it to fetch the product image.
		mImageLoader=new ImageLoader(mContext);
		// The root and the body share this touch listener; onTouch tells them apart by comparing
		// the view with dialogBody.
		content.setOnTouchListener(this);
		initViews();
		
	}

	private void initViews() {
		dialogBody = findViewById(R.id.dialog_body);
		dialogBody.setOnTouchListener(this);
		mProductImageView = (ImageView) findViewById(R.id.product_img);
		Bitmap bitmap = mImageLoader.returnBitmap(mProductImg);
		mProductImageView.setImageBitmap(bitmap);	
		mPriceTextView= (TextView) findViewById(R.id.price);
		mPriceTextView.setOnClickListener(this);
	    mPriceTextView.setText(StringConstants.CURRENCY_SYMBOL + mProductPrice);
		mSaveNumTextView = (TextView) findViewById(R.id.save_num);
		mSaveNumTextView.setOnClickListener(this);
		mSaveNumTextView.setText(mProductSaveNum);
		mViewTextView = (TextView) findViewById(R.id.view_text);
		mViewTextView.setOnClickListener(this);
		mViewTextView.setText(mProductComment);
		mProductNameTextView=(TextView) findViewById(R.id.product_name);
		mProductNameTextView.setText(mProductName);
	}

	
	public void setOutsideCancelable(boolean isOutsideCancelable) 
	{
		this.isOutsideCancelable = isOutsideCancelable;
	}

	@Override
	public void onClick(View v) 
	{
	  // The listener receives the tapped view and must be non-null, since it is called without a
	  // check.
	  mListener.onClick(v);

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning true consumes the touch. A touch on the body is consumed without dismissing;
		// with isOutsideCancelable false the touch is passed on and the dialog stays open.
		boolean flag = true;
		if (isOutsideCancelable) {
			if (view != dialogBody) {
				dismiss();
			}
		} else {
			flag = false;
		}
		return flag;
	}
}
