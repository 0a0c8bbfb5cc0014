/*
 * Binds a list of string maps to grid cells that show an image, a name and a price. Cells are
 * reused through ViewHolder tags, and the image is loaded through ImageLoader.
 */
package com.bh.deal.activity;

import android.content.Context;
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

public class CollectionGridViewAdapter extends BaseAdapter
{
	/**
	 * Static, so each new adapter replaces the inflater shared by all instances.
	 */
	private static LayoutInflater         mInflater     = null;
	private ArrayList<HashMap<String, String>> mListData;
	public ImageLoader                    imageLoader ;
	private Context                       mContext;

	static class ViewHolder
	{
		private ImageView mItemView; // 图片
		private TextView  mItemTitle;
		private TextView  mItemPrice;
	}

	public CollectionGridViewAdapter(Context context, ArrayList<HashMap<String, String>> listData)
	{
		mContext = context;
		mListData = listData;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(mContext);
	}

	@Override
	public int getCount()
	{
		return mListData.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position, not the map; callers index the list themselves.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder myViews;
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.grid_item, null);
			myViews = new ViewHolder();
			myViews.mItemView = (ImageView) convertView.findViewById(R.id.item_image);
			myViews.mItemTitle = (TextView) convertView.findViewById(R.id.item_name);
			myViews.mItemPrice = (TextView) convertView.findViewById(R.id.item_price);
			convertView.setTag(myViews);
		}
		else
		{
			myViews = (ViewHolder) convertView.getTag();
		}

		HashMap<String, String> map = mListData.get(position);
		// The placeholder is set on every bind, so a recycled cell does not keep the previous
		// row's picture while the new one loads.
		myViews.mItemView.setImageResource(R.drawable.grid_item_loading_picture);
		String imageUrl = map.get("image_url");
		// The text "null" counts as missing, since org.json's getString turns a JSON null into
		// that string.
		if (imageUrl != null && !imageUrl.equals("") && !imageUrl.equals("null"))
		{
			imageLoader.DisplayImage(imageUrl, myViews.mItemView);
		}
		String itemTitle = map.get("name");
		if (itemTitle != null && !itemTitle.equals("") && !itemTitle.equals("null"))
		{
			myViews.mItemTitle.setText(itemTitle);
		}
		else
		{
			myViews.mItemTitle.setText("");
		}
		String itemPrice = map.get("price");
		if (itemPrice != null && !itemPrice.equals("") && !itemPrice.equals("null"))
		{
			myViews.mItemPrice.setText(StringConstants.CURRENCY_SYMBOL+itemPrice);
			myViews.mItemPrice.setVisibility(View.VISIBLE);
		}
		else
		{
			myViews.mItemPrice.setText("");
			myViews.mItemPrice.setVisibility(View.GONE);
		}
		// The store name fills the title only when the name is null or empty; a name equal to the
		// text "null" leaves the title blank.
		String storeName = map.get("store_name");
		if (storeName != null && !storeName.equals("") && !storeName.equals("null"))
		{
			if(itemTitle == null || itemTitle.equals(""))
			{
				myViews.mItemTitle.setText(storeName);
			}
		}
		return convertView;
	}

}
