/*
 * Binds a list of HistoryModel records to RecyclerView rows inflated from item_history. Each row
 * shows the record's date and, unless the record is minimal, a details line built from its
 * distance, max speed and average speed. Every row gets the same click listener, so the listener
 * receives only the tapped row's view, not its position.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norsaro.speedometergps.R;

import java.util.ArrayList;
import java.util.Locale;

import models.HistoryModel;

/**
 * Rows of the trip history list: date, distance and speeds of each record.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<HistoryModel> list;
    private final View.OnClickListener listener;
    private final Activity activity;

    public HistoryAdapter(Context context, ArrayList<HistoryModel> list, View.OnClickListener listener, Activity activity) {
        this.context = context;
        this.list = list;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_history, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HistoryModel model = list.get(position);
        holder.date.setText(model.date);
        // Minimal records get an empty details line. Other records fill the activity's
        // history_details string with distance, max speed and average speed in Locale.US, so the
        // numbers are formatted the same way whatever the device locale is.
        holder.details.setText(model.minimal ? "" : String.format(Locale.US, activity.getString(R.string.history_details),
                model.distance, model.maxSpeed, model.avgSpeed));
        holder.itemView.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView date;
        final TextView details;

        ViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.tv_date);
            details = itemView.findViewById(R.id.tv_details);
        }
    }
}
