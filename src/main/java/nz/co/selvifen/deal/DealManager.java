package nz.co.selvifen.deal;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.selvifen.SelviFenApplication;
import nz.co.selvifen.view.ProfileDealClaimed;

/**
 * Keeps the deals of the last poll and shows the first unclaimed one at the bottom of the map.
 */
public class DealManager {

	private static DealManager instance;

	/**
	 * Radius, in metres, around the user in which the server looks for deals
	 */
	private static int dealRadius;

	private boolean serverResponseContainedDeals;

	private List<Deal> deals = new ArrayList<Deal>();

	/**
	 * The map's bottom view holding the deal
	 */
	private LinearLayout holder;

	private Activity activity;

	private DealManager() {
	}

	public static synchronized DealManager GetInstance() {
		if (instance == null) {
			instance = new DealManager();
		}
		return instance;
	}

	public static void setDealRadius(int radius) {
		dealRadius = radius;
	}

	public static int getDealRadius() {
		return dealRadius;
	}

	public void notifyServerResponseContainedDeals(boolean contained) {
		serverResponseContainedDeals = contained;
	}

	public boolean serverResponseContainedDeals() {
		return serverResponseContainedDeals;
	}

	/**
	 * Keeps the deals and stores them, in place of the stored unclaimed ones.
	 */
	public void setDeals(List<Deal> deals) {
		this.deals = deals;
		VoucherDataBase.GetInstance(SelviFenApplication.getAppContext())
				.storeDeals(deals);
	}

	public List<Deal> getDeals() {
		return deals;
	}

	public void setHolder(LinearLayout holder) {
		this.holder = holder;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the first deal not claimed yet, or hides the view when all are; a tap claims it, shows
	 * the next one and opens ProfileDealClaimed.
	 */
	public void populateBottomDealView() {
		if (holder == null || activity == null || deals.isEmpty()) {
			return;
		}
		final Deal deal = firstUnclaimed();
		if (deal == null) {
			removeBottomDealView();
			return;
		}
		TextView dealView = new TextView(activity);
		dealView.setText(deal.getTitle() + "\n" + deal.getDescription());
		dealView.setPadding(16, 16, 16, 16);
		dealView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VoucherDataBase.GetInstance(activity).claim(deal);
				populateBottomDealView();
				activity.startActivity(new Intent(activity,
						ProfileDealClaimed.class));
			}
		});
		holder.removeAllViews();
		holder.addView(dealView);
		holder.setVisibility(View.VISIBLE);
	}

	private Deal firstUnclaimed() {
		for (Deal deal : deals) {
			if (!VoucherDataBase.GetInstance(activity).isClaimed(deal)) {
				return deal;
			}
		}
		return null;
	}

	public void removeBottomDealView() {
		if (holder == null) {
			return;
		}
		holder.removeAllViews();
		holder.setVisibility(View.GONE);
	}
}
