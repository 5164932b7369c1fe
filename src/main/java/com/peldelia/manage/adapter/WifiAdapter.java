/*
 * Shows scanned Wi-Fi networks in a RecyclerView, one row per ScanObj labelled with its SSID. A
 * tap on a row passes that row's ScanObj to the listener set through setOnItemClickListener. The
 * adapter keeps the caller's list itself, so item count and binding read whatever that list holds
 * at the time.
 */
package com.peldelia.manage.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenbetia.blewifilib.ScanObj;
import com.peldelia.manage.R;

import java.util.List;

public class WifiAdapter extends RecyclerView.Adapter<WifiAdapter.UserViewHolder> {

    /**
     * Receives the ScanObj of the row the user tapped.
     */
    public interface OnItemYesClickListener {
        void onClick(ScanObj scanObj);
    }

    private List<ScanObj> wifiList;
    private OnItemYesClickListener onItemClickListener;

    public OnItemYesClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemYesClickListener onYesItemClickListener) {
        this.onItemClickListener = onYesItemClickListener;
    }

    public WifiAdapter(List<ScanObj> wifiList) {
        this.wifiList = wifiList;
    }

    public List<ScanObj> getWifiList() {
        return wifiList;
    }

    /**
     * Only swaps the list reference; RecyclerView shows the new rows after the caller notifies the
     * adapter of the change.
     */
    public void setWifiList(List<ScanObj> wifiList) {
        this.wifiList = wifiList;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_wifi, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        ScanObj scanObj = wifiList.get(position);
        holder.nameTextView.setText(scanObj.getSSID());

        // The listener field is read at tap time, not bind time, so a listener set after rows are
        // bound still gets their taps.
        holder.itemView.setOnClickListener(v -> onItemClickListener.onClick(scanObj));
    }

    @Override
    public int getItemCount() {
        return wifiList.size();
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        TextView nameTextView;

        public UserViewHolder(View itemView) {
            super(itemView);
            // wifiTextView in item_wifi is the only view filled, with the SSID.
            nameTextView = itemView.findViewById(R.id.wifiTextView);
        }
    }
}
