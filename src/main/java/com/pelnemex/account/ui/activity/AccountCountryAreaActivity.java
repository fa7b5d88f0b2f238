/*
 * Lets the user pick a country dial code from a searchable list and publishes the pick before the
 * screen closes. onCreate reads the preselected code from the launching intent. initView then
 * loads the list from CountryCodes, preselects that code, and wires up the list and the search
 * box. Each keystroke rebuilds the adapter's rows from the full list kept in countryCodes, so
 * filtering never loses entries. A selection, whether preselected or tapped, leaves through
 * CountryCodes.setCurrentCode and a StatusNotifier event rather than through an activity result.
 */
package com.pelnemex.account.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnemex.account.R;
import com.pelnemex.account.data.StatusNotifier;
import com.pelnemex.account.ui.flow.ActivityNavigator;
import com.pelnemex.account.ui.flow.CountryCodes;
import com.pelnemex.account.ui.flow.StatusBarHelper;
import com.pelnemex.account.ui.titlebar.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 国家区域码选择
 */
public class AccountCountryAreaActivity extends AppCompatActivity {
    /**
     * Preselected dial code; readIntent overwrites it with the "default_key" extra whenever
     * getIntent returns an intent.
     */
    private String defaultCode = "+86";
    private TitleBar titleBar;
    private EditText searchEdit;
    private ListView countryListView;

    /**
     * Full parsed list, never filtered in place; every search rebuilds the adapter's rows from it.
     */
    private List<CountryCodes.CountryCode> countryCodes;

    private CountryAreaAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_country_area);
        // Must run before initView, which preselects defaultCode.
        readIntent();

        titleBar = TitleBar.create(findViewById(R.id.rl_title_layout));

        searchEdit = (EditText) findViewById(R.id.et_search);
        countryListView = (ListView) findViewById(R.id.lv_country_code);
        // initView uses titleBar, searchEdit and countryListView, so all three are assigned first.
        initView();

    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            defaultCode = intent.getStringExtra("default_key");
        }
    }

    private void initView() {
        StatusBarHelper.setStatusBar(this, true);
        titleBar.leftIcon.setOnClickListener(backListener);
        titleBar.rightText.setVisibility(View.INVISIBLE);
        titleBar.titleText.setVisibility(View.VISIBLE);
        titleBar.titleText.setText(R.string.account_select_country_area);

        // Parsed with the application context, so the list does not hold this activity.
        countryCodes = CountryCodes.parseCountryCodes(this.getApplicationContext());


        adapter = new CountryAreaAdapter(this);
        adapter.addItems(countryCodes);
        // Selecting here also pushes the default code to CountryCodes and StatusNotifier
        // before the user taps anything.
        adapter.selectByCode(defaultCode);
        countryListView.setAdapter(adapter);
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's current, possibly filtered rows, so it selects
                // the row the user actually tapped.
                adapter.selectPosition(position);
                adapter.notifyDataSetChanged();
                // The screen closes right after a tap; selectPosition has already published the
                // choice.
                goBack();
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole current text from the field instead of using the callback's
                // arguments; the result is the same text.
                String searchString = searchEdit.getText().toString();
                filterCountries(searchString);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Rebuilds the adapter contents from countryCodes on every text change. The query and the names
     * are lowercased and matched as a substring against the name, then the dial code. Each country is
     * added at most once. For example, "86" matches a dial code of "+86".
     */
    private void filterCountries(String searchString) {
        // Locks on the activity while the adapter's rows are cleared and refilled.
        synchronized (this) {
            List<CountryCodes.CountryCode> searchedCodes = new ArrayList<>();
            if (TextUtils.isEmpty(searchString)) {
                searchedCodes.addAll(countryCodes);
            } else {
                searchString = searchString.toLowerCase();
                for (CountryCodes.CountryCode code : countryCodes) {
                    if (code.name.toLowerCase().startsWith(searchString) || code.name.toLowerCase().contains(searchString)) {
                        searchedCodes.add(code);
                    } else if (code.dialCode.startsWith(searchString) || code.dialCode.contains(searchString)) {
                        searchedCodes.add(code);
                    }
                }
            }

            // Clearing and re-adding replaces the rows but keeps selectedItem, so the check mark
            // comes back whenever the selected country is among the results.
            adapter.clearItems();
            adapter.addItems(searchedCodes);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        ActivityNavigator.finishActivityWithAnim(AccountCountryAreaActivity.this);
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };

    /**
     * Holds the rows on screen and the one selected country. Rows are marked by comparing names
     * with selectedItem, not by position, so the mark follows the country when filtering moves
     * rows.
     */
    private class CountryAreaAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<CountryCodes.CountryCode> items = new ArrayList<>();
        private CountryCodes.CountryCode selectedItem;

        public CountryAreaAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        public void addItems(List<CountryCodes.CountryCode> list){
            items.addAll(list);
        }

        public void clearItems(){
            items.clear();
        }

        /**
         * Scans rows in order and selects the first whose dial code equals code exactly, then
         * stops. For example, if the second row's dial code is "+86", passing "+86" selects index
         * 1. With no match, nothing is selected or published.
         */
        public void selectByCode(String code) {
            int i = 0;
            for (CountryCodes.CountryCode item:items) {
                if (code.equals(item.dialCode)) {
                    selectPosition(i);
                    break;
                }
                i++;
            }
        }

        /**
         * Besides marking the row, this publishes the dial code to CountryCodes and
         * StatusNotifier, which is how the choice leaves this screen.
         */
        public void selectPosition(int position) {
            // Stores the item itself rather than the index, so the selection stays valid after the
            // rows are replaced.
            selectedItem = items.get(position);
            CountryCodes.setCurrentCode(selectedItem.dialCode);
            StatusNotifier.getInstance().dispatchEvent(selectedItem.dialCode);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Position doubles as the id, so the same country gets a different id once filtering
            // shifts it.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            CountryViewHolder holder = null;
            // Only new rows are inflated and get a holder; a recycled row brings its holder back
            // through the view tag.
            if (view == null) {
                view = inflater.inflate(R.layout.layout_account_area_item,null,false);
                holder = new CountryViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (CountryViewHolder)view.getTag();
            }

            CountryCodes.CountryCode item = items.get(i);
            String label = item.name + " (" + item.dialCode + ")";
            // Matched by name, so every row whose name equals the selected one shows as selected.
            boolean itemSelected = selectedItem != null && selectedItem.name.equals(item.name);
            holder.title.setText(label);
            holder.title.setSelected(itemSelected);
            // INVISIBLE rather than GONE keeps the icon's space in every row.
            holder.icon.setVisibility(itemSelected ? View.VISIBLE : View.INVISIBLE);
            return view;
        }

        /**
         * Caches a row's label and check icon so getView skips repeated findViewById lookups.
         */
        public class CountryViewHolder {
            TextView title;
            ImageView icon;

            public CountryViewHolder(View view) {
                title = (TextView) view.findViewById(R.id.tv_content);
                icon = (ImageView) view.findViewById(R.id.iv_icon);
            }
        }
    }
}
