/*
 * Binds a list of deal records, each a map of string fields, to rows of list_item_layout. getView
 * reuses recycled rows through a ViewHolder stored as the row's tag. It shows a placeholder
 * picture and then hands any image URL to an ImageLoader, and it hides the name and price views
 * when their values are empty or "0.0". The constructor keeps the list reference it is given, so
 * later changes to that list show up in getCount and getView.
 */
package com.bh.deal.activity;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priletra.deal.R;
import com.bh.deal.imageloader.ImageLoader;
import com.bh.deal.util.StringConstants;

import java.util.ArrayList;
import java.util.HashMap;

public class FlashViewAdapter extends BaseAdapter {
    private ArrayList<HashMap<String, String>> data;
    /**
     * Static, so all adapter instances share the inflater taken from the context of the most
     * recently constructed adapter.
     */
    private static LayoutInflater inflater = null;
    public ImageLoader imageLoader;
    
    public FlashViewAdapter(Context context, ArrayList<HashMap<String, String>> d) {
    	data = d;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(context);
    }
    
    @Override
	public int getCount() {
        return data.size();
    }

    @Override
	public Object getItem(int position) {
        // Returns the position itself rather than the record map, so code that needs the record
        // must index the list directly.
        return position;
    }

    @Override
	public long getItemId(int position) {
        return position;
    }
    
    /**
     * Via this structure to decrease the differing impact between findViewById and inflate
     *
     */
    static class ViewHolder {
    	private ImageView mItemImage;
    	private TextView mPriceTextView;
    	private TextView mListPriceTextView;
    	private TextView mVolumeTextView;
    	private TextView flash_item_name;
    	
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder myViews = null;
        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views are cached in a holder tag. Otherwise the tag set here is read back.
        if(convertView==null) {
            vi = inflater
                 .inflate(R.layout.list_item_layout, null);
            myViews = new ViewHolder();
            myViews.flash_item_name = (TextView)vi.findViewById(R.id.flash_item_name);
            myViews.mItemImage = (ImageView)vi.findViewById(R.id.flash_item_img);
            myViews.mPriceTextView = 
            		(TextView)vi.findViewById(R.id.price);
            myViews.mListPriceTextView = 
            		(TextView)vi.findViewById(R.id.list_price);
            myViews.mVolumeTextView = 
            		(TextView)vi.findViewById(R.id.bought_num);
            vi.setTag(myViews);
        } else {
        	myViews = (ViewHolder)convertView.getTag();
        }
        HashMap<String, String> itemmap = data.get(position);
        // The price, list_price and name keys must be present in every record, or these lookups
        // throw.
        String current_price = itemmap.get("price").toString();
        String original_price = itemmap.get("list_price").toString();
        
        // Reset to the placeholder first so that a recycled row does not keep the previous item's
        // picture while the new one loads or when there is no URL.
        myViews.mItemImage.setImageResource(R.drawable.grid_item_loading_picture);
        String imageUrl = itemmap.get("image_url");
        if (imageUrl != null && !imageUrl.equals("")) {
        	imageLoader.DisplayImage(imageUrl, myViews.mItemImage);
        }
        
        if (!itemmap.get("name").equals("")) {
       	 myViews.flash_item_name.setText(itemmap.get("name"));
       	 myViews.flash_item_name.setVisibility(View.VISIBLE);
       }else{
    	   myViews.flash_item_name.setVisibility(View.GONE);
       }
       // Prices are compared as text, so only the exact string "0.0" hides the view; "0" or "0.00"
       // would still show.
       if (!itemmap.get("price").equals("0.0")) {
    	   myViews.mPriceTextView.setText(StringConstants.CURRENCY_SYMBOL + current_price);
    	   myViews.mPriceTextView.setVisibility(View.VISIBLE);
       } else {
    	   myViews.mPriceTextView.setVisibility(View.GONE);
       }
       if (!itemmap.get("list_price").equals("0.0"))
	   {
    	   myViews.mListPriceTextView.setText(StringConstants.CURRENCY_SYMBOL + original_price);
    	   // ORs the strike-through bit into the paint's existing flags, so the list price is
    	   // drawn crossed out next to the current price.
    	   myViews.mListPriceTextView.getPaint().setFlags(myViews.mListPriceTextView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    	   myViews.mListPriceTextView.setVisibility(View.VISIBLE);
	   } else {
		   myViews.mListPriceTextView.setVisibility(View.GONE);
	   }
       String volume = itemmap.get("volume");
       // Appends a plus sign, so volume "120" shows as "120+". A missing volume shows as "null+"
       // through string concatenation.
       myViews.mVolumeTextView.setText(volume + "+");
        return vi;
    }
}
