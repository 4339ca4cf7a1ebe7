/*
 * Shows the stat tables passed under the argument "all_stats", with a row of buttons that switches
 * which table is shown. Each table with data gets a button whose click turns every button white,
 * grays the clicked one, and gives the table view a new KOIStatsAdapter for that table. The first
 * button is clicked in code so that a table appears at once.
 */
package com.eldavex.athlete.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.eldavex.athlete.R;
import com.eldavex.athlete.pages.adapters.KOIStatsAdapter;
import com.eldavex.network.models.StatTable;
import com.eldavex.utils.KOIResourceUtils;
import com.inqbarna.tablefixheaders.TableFixHeaders;

import java.util.List;

import static butterknife.ButterKnife.findById;

/**
 * The game's stat tables (argument "all_stats"): a button per table with data, and the chosen
 * table under fixed headers.
 */
public class StatsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_stats, container, false);
        final LinearLayout buttonsLayout = findById(view, R.id.stats_table_buttons);
        final TableFixHeaders tableView = findById(view, R.id.stats_table);
        // The argument must hold a parcelable list. Its order sets the order of the buttons.
        List<StatTable> tables = getArguments().getParcelableArrayList("all_stats");

        for (final StatTable table : tables) {
            // Empty tables get no button and so can never be shown.
            if (table.isEmpty()) {
                continue;
            }
            Button button = new Button(getActivity());
            button.setText(table.getTableName());
            button.setBackgroundColor(KOIResourceUtils.getColor(R.color.white));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resetting every button first leaves exactly one button gray, the one for the
                    // table on screen.
                    for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
                        buttonsLayout.getChildAt(i).setBackgroundColor(KOIResourceUtils.getColor(R.color.white));
                    }
                    v.setBackgroundColor(KOIResourceUtils.getColor(R.color.light_gray));
                    // Each selection builds a fresh adapter rather than reusing one.
                    tableView.setAdapter(new KOIStatsAdapter(table));
                }
            });
            buttonsLayout.addView(button);
        }
        // With no non-empty tables, no adapter is ever set and the table view stays blank.
        if (buttonsLayout.getChildCount() > 0) {
            buttonsLayout.getChildAt(0).performClick();
        }
        return view;
    }
}
