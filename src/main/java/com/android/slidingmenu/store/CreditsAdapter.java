/*
 * Binds credit products to list rows and turns a tap on a row into a purchase call on
 * MainActivity. getView inflates a row and fills its title, subtitle, price, image and optional
 * counter from the CreditProduct at that position. It also wires two containers in the row to
 * purchaseOption with the product id. purchaseOption maps ids 1 to 3 directly to like-pack
 * purchases and ids 4 to 6 to gold purchases or subscriptions, which it blocks for users with
 * user_status "4" or genere "2". BuyCreditsFragment and GoldFragment both use it, each with its
 * own product list.
 */
package com.android.slidingmenu.store;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.model.CreditProduct;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.ViewUtils;
import com.quimica.android.R;

import java.util.ArrayList;

public class CreditsAdapter extends ArrayAdapter<CreditProduct> {

	private MainActivity activity;
	private ArrayList<CreditProduct> products;

	public CreditsAdapter(MainActivity context,
			ArrayList<CreditProduct> products) {
		super(context, R.layout.row_buy_credits, products);
		this.activity = context;
		this.products = products;
	}
	
	/**
	 * Ids outside 1 to 6 fall through the switch and do nothing. Both preferences are read on
	 * every call, so a status change applies on the next tap; for ids 4 to 6, a user with either
	 * value gets a modal dialog instead of the purchase.
	 */
	public void purchaseOption(int idOption){
		
		String status_user = Preferences.getString("user_status", activity);
		String genere = Preferences.getString("genere", activity);
		
		switch(idOption){
		
		case 1:
			
			activity.buyTenLikes();	
			
			break;
			
		case 2:
			activity.buySixtyLikes();	
			break;
			
		case 3:
			activity.buyOneHundredThirtyLikes();
			break;
			
		// Gold options are only offered to users who are not gold yet
		case 4:
			
			if(!status_user.equals("4") && !genere.equals("2"))
			activity.buyDayGold();
			else AppHelper.showModalDialog(activity, "", "Ya eres usuario GOLD");
			
			break;
			
		case 5:
			
			if(!status_user.equals("4") && !genere.equals("2"))
			activity.subscribeMonthly();
			else AppHelper.showModalDialog(activity, "", "Ya eres usuario GOLD");		
			
			
			break;
			
		case 6:
		
			if(!status_user.equals("4") && !genere.equals("2"))
			activity.subscribeQuarterly();
			else  AppHelper.showModalDialog(activity, "", "Ya eres usuario GOLD");		
			
			break;
		}	
			
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Every call inflates a new row and ignores convertView, so no state carries over between
		// rows; this is why the counter layout is only ever shown and never hidden again.
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.row_buy_credits, parent, false);
		
		TextView txtProductTitle = (TextView)rowView.findViewById(R.id.txtTitle);
		TextView txtSubTitle = (TextView)rowView.findViewById(R.id.txtSubtitle);
		TextView txtPrice = (TextView)rowView.findViewById(R.id.txtPrice);
		ImageView imgProduct = (ImageView)rowView.findViewById(R.id.imgProduct);
		LinearLayout containerBuy = (LinearLayout)rowView.findViewById(R.id.containerBuy);
		LinearLayout containerBuyCredits = (LinearLayout)rowView.findViewById(R.id.containerBuyCredits);
		TextView txtCounterWallas = (TextView)rowView.findViewById(R.id.txtCounterWallas);
		
		RelativeLayout layoutContadorWallas = (RelativeLayout)rowView.findViewById(R.id.relativeLayout8);
		
		txtProductTitle.setTypeface(FontUtils.getTypeface(activity));
		txtSubTitle.setTypeface(FontUtils.getTypeface(activity));
		txtPrice.setTypeface(FontUtils.getTypeface(activity));
		txtCounterWallas.setTypeface(FontUtils.getTypeface(activity));	
		
		// Rows read from the products list passed to the constructor, at the position the list
		// view asks for.
		final CreditProduct product =  products.get(position);
		
		LinearLayout.LayoutParams lp;

		
		if(product != null){
			
			// An empty subtitle is set to GONE so it takes no space; any other value is shown.
			if(product.subtitle.equals("")) txtSubTitle.setVisibility(View.GONE);
			else  txtSubTitle.setVisibility(View.VISIBLE);

			imgProduct.setImageResource(product.imageResource);
			txtProductTitle.setText(""+product.title);
			txtSubTitle.setText(""+product.subtitle);
			txtPrice.setText(""+product.price);
			
			// The counter area keeps its layout default unless the product has a non-empty
			// counter.
			if(!product.counter.equals("")){
				ViewUtils.show(layoutContadorWallas);
				txtCounterWallas.setText(""+ product.counter);
			}
			
			// Only ids 4, 5 and 6 resize the image, to fixed widths of 55, 70 and 85 pixels with
			// wrapped height; other ids keep the size set in the layout.
			switch (product.id) {
			
			case 4:
				
				lp = new LinearLayout.LayoutParams(55,  LinearLayout.LayoutParams.WRAP_CONTENT);
				imgProduct.setLayoutParams(lp);
				break;
				
			case 5:
				
				lp = new LinearLayout.LayoutParams(70,  LinearLayout.LayoutParams.WRAP_CONTENT);
				imgProduct.setLayoutParams(lp);
				break;
				
			case 6:
				
				lp = new LinearLayout.LayoutParams(85,  LinearLayout.LayoutParams.WRAP_CONTENT);
				imgProduct.setLayoutParams(lp);
				break;
			}			
		}

		// containerBuy and containerBuyCredits start the same purchase, using the id captured from
		// this row's product.
		containerBuy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				CreditsAdapter.this.purchaseOption(product.id);						
			}
		});
		
		containerBuyCredits.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)  {
				CreditsAdapter.this.purchaseOption(product.id);						
				
			}
		});		

		
		return rowView;
	
	}

}
