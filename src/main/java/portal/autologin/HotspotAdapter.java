/*
 * Backs a list view of the supported hotspot providers. The constructor builds a fixed, ordered
 * provider list. getView shows each provider's label with an icon telling whether one of its SSIDs
 * is saved on the device. Tapping a row saves an open-network entry for that provider's first
 * SSID. The check result is cached in each provider's signalIcon, so refreshConfigured runs when a
 * row is first drawn and again after each tap. Row views are recycled, and a ViewHolder in the
 * view tag carries the current position to the shared click handler.
 */
package portal.autologin;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevia.macauwifi.MainActivity;
import com.veldevia.macauwifi.R;

import java.util.ArrayList;

public final class HotspotAdapter extends BaseAdapter
implements View.OnClickListener {
	public Context context;
	public ArrayList<AutoLoginProvider> items;
	public LayoutInflater inflater;
	
	public HotspotAdapter(MainActivity context) {
		this.context = context;
		ArrayList<AutoLoginProvider> items = new ArrayList<AutoLoginProvider>();
		// Insertion order is the row order, and getItemId returns the position, so reordering
		// these lines also changes the item ids.
		items.add(new WifigoProvider());
		items.add(new WifiguideMoProvider());
		items.add(new MacauAirportWifiLogin());
		items.add(new CtmWifiAutologin());
		items.add(new CcmGuestAutologin());
		items.add(new MtFreeWifiLogin());
		items.add(new StageApWifiLogin());
		items.add(new SandsResortsWifiLogin());
		items.add(new SheratonWifiLogin());
		items.add(new SofitelWifiLogin());
		items.add(new GalaxyWifiAutologin());
		items.add(new StudioCityWifiLogin());
		items.add(new KwhWifiLogin());
		items.add(new MpiPublicWifiLogin());
		items.add(new HkAirportAutologin());
		items.add(new Wifi3y5Provider());
		items.add(new HkGovAutologin());
		items.add(new HkdlGuestAutologin());
		items.add(new PccwFreeWifiLogin());
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public final int getCount() {
		return items.size();
	}
	
	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public final long getItemId(int position) {
		return position;
	}
	
	@Override
	public final View getView(int position, View v, ViewGroup parent) {
		final ViewHolder holder;
		if (v == null) {
			v = inflater.inflate(R.layout.hotspot, parent, false);
			holder = new ViewHolder();
			holder.hotspotText = v.findViewById(R.id.hotspotview);
			// The adapter itself is the single listener for every row; it finds the provider
			// through the holder's position.
			v.setOnClickListener(this);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// Set on every bind because a recycled view may have shown a different row before.
		holder.position = position;
		AutoLoginProvider provider = items.get(position);
		Context context = this.context.getApplicationContext();
		// Only an unchecked provider is refreshed here, so scrolling does not query the Wi-Fi
		// service on every bind.
		if (provider.signalIcon == Integer.MIN_VALUE) {
			provider.refreshConfigured(context);
		}
		int signalIcon = provider.signalIcon;
		// The tag is set after the holder is filled, so onClick and later recycling read the
		// current position.
		v.setTag(holder);
		holder.hotspotText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				signalIcon, 0);
		holder.hotspotText.setText(provider.getLabel(this.context
				.getApplicationContext()));
		return v;
	}
	
	@Override
	public final void onClick(View v) {
		ViewHolder holder = (ViewHolder) v.getTag();
		TextView view = holder.hotspotText;
		AutoLoginProvider provider = items.get(holder.position);
		Context context = this.context;
		// Adds an open network entry for the provider's first SSID
		WifiConfiguration wifiConfig = new WifiConfiguration();
		// Wi-Fi configurations take the SSID in double quotes, the same form refreshConfigured
		// strips; only the first SSID in getSsids is saved.
		wifiConfig.SSID = "\"" + provider.getSsids()[0] + "\"";
		wifiConfig.priority = 40;
		// Clearing the key management bits and setting only NONE makes this an open network with
		// no password.
		wifiConfig.allowedKeyManagement.clear();
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// addNetwork returns the new network id, or -1 on failure; the icon and toast update only
		// the tapped row.
		if (wifiManager.addNetwork(wifiConfig) > -1) {
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_done, 0);
			Toast.makeText(this.context, R.string.ui_configureok,
					Toast.LENGTH_SHORT).show();
		} else {
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_error, 0);
			Toast.makeText(this.context, R.string.ui_configurefail,
					Toast.LENGTH_SHORT).show();
		}
		// Recomputes the cached signalIcon that later getView calls use. It can differ from the
		// icon just set: without location permission it becomes the error icon even after a
		// successful add.
		provider.refreshConfigured(this.context.getApplicationContext());
	}
	
	/**
	 * Per-row state kept in the view tag: the bound position and the label view.
	 */
	public static final class ViewHolder {
		public int position;
		public TextView hotspotText;
	}
}
