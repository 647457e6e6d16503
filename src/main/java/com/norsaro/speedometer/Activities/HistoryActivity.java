/*
 * Shows the saved history records in a scrolling list. onCreate sets up the RecyclerView and
 * creates both lists, fills them through loadHistoryFromDb, and then hands the filled model list
 * to a HistoryAdapter. loadHistoryFromDb reads every ID from the database, fetches and parses each
 * row's JSON with Gson, and builds a minimal model from fallback data when the JSON is missing or
 * cannot be parsed. historyIds and historyModels are filled in step, so each ID sits at the same
 * index as its model.
 */
package com.norsaro.speedometer.Activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.norsaro.speedometergps.R;

import java.util.ArrayList;
import java.util.Collections;

import adapters.HistoryAdapter;
import database.HistoryDbHelper;
import models.HistoryModel;

public class HistoryActivity extends AppCompatActivity {

    public HistoryActivity activity;
    public RecyclerView recyclerView;
    public HistoryAdapter historyAdapter;
    public static final String TAG = "HistoryActivity";
    /**
     * This list is static, so every instance shares it, and onCreate replaces it with a new list
     * each time it runs.
     */
    public static ArrayList<String> historyIds;

    public ArrayList<HistoryModel> historyModels;
    public HistoryDbHelper dbHelper;

    /**
     * Both lists must already exist (onCreate creates them); calling this earlier throws a
     * NullPointerException.
     */
    public void clearHistory() {
        historyIds.clear();
        historyModels.clear();
    }

    public void loadHistoryFromDb(Context  context) {
        this.clearHistory();
        dbHelper = new HistoryDbHelper(context);
        Cursor cursor = dbHelper.getAllIds();

        Log.d("checkJsonData", "getJsonFromDb: idCursor=" + cursor);

        if (cursor != null) {
            int count;
            try {
                // If the count cannot be read, the cursor is closed and the method returns with
                // both lists still empty.
                count = cursor.getCount();
            } catch (Exception e) {
                Log.e(TAG, "Error getting count from cursor", e);
                cursor.close();
                return;
            }

            Log.d("checkdatacount", "data count is " + count);

            if (count == 0) {
                // Handle empty table
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getResources().getString(R.string.no_record_found), Toast.LENGTH_SHORT).show();
                    }
                });
                cursor.close();
            } else {
                // Iterate through cursor
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            // A cursor without an "ID" column makes this throw; the per-row catch
                            // below then skips that row.
                            String id = cursor.getString(cursor.getColumnIndexOrThrow("ID"));
                            String jsonString = dbHelper.getJsonById(id);

                            HistoryModel historyModel = null;
                            if (jsonString != null) {
                                try {
                                    Log.d(TAG, "getJsonFromDb: json string length= " + jsonString.length());
                                    Gson gson = new Gson();
                                    historyModel = gson.fromJson(jsonString, HistoryModel.class);
                                } catch (Exception e) {
                                    Log.e(TAG, "Error parsing JSON for ID: " + id, e);
                                    String fallbackColumn = dbHelper.getFallbackData(id);
                                    // A row whose JSON fails to parse still shows up, built from
                                    // the fallback column, instead of being dropped.
                                    historyModel = HistoryModel.createMinimal(fallbackColumn, id);
                                }
                            } else {
                                Log.w(TAG, "JSON read failed for ID: " + id + " - creating minimal model");
                                String fallbackColumn = dbHelper.getFallbackData(id);
                                historyModel = HistoryModel.createMinimal(fallbackColumn, id);
                            }

                            // The ID and the model are added together so the two lists keep equal
                            // sizes and matching indexes.
                            if (historyModel != null) {
                                historyModels.add(historyModel);
                                historyIds.add(id);
                            }

                        } catch (Exception e) {
                            // The row is skipped and the loop goes on, so one bad row does not
                            // stop the rest from loading.
                            Log.e(TAG, "Error processing row", e);
                            // Continue to the next row instead of crashing
                            e.printStackTrace();
                        }

                    } while (cursor.moveToNext());
                    cursor.close();
                    // Both lists are reversed so they stay paired: IDs [a, b, c] with models [A,
                    // B, C] become [c, b, a] and [C, B, A].
                    Collections.reverse(historyModels);
                    Collections.reverse(historyIds);
                }
            }
        }

        Log.d("checkasdjqwieds", "historyModelsList size: " + historyModels.size());
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);


        LayoutInflater inflater = getLayoutInflater();
        // A freshly inflated copy of the layout replaces the one set above, so the keep-screen-on
        // flag is on the view that is actually shown.
        View contentView = inflater.inflate(R.layout.activity_history, null, false);
        contentView.setKeepScreenOn(true);
        setContentView(contentView);
        activity = this;
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The lists must exist before loadHistoryFromDb runs, because its clearHistory call
        // empties them.
        historyIds = new ArrayList<>();
        historyModels = new ArrayList<>();

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        loadHistoryFromDb(this);
        // The load runs synchronously, so the adapter receives the already filled list object.
        historyAdapter = new HistoryAdapter(this, this.historyModels, null, activity);
        recyclerView.setAdapter(historyAdapter);


    }


}
