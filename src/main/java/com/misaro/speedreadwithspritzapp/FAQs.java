/*
 * Lists the questions from the faqs string array and opens Answers for the tapped row, passing the
 * row id as the "faq" extra.
 */
package com.misaro.speedreadwithspritzapp;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class FAQs extends ListActivity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        String[] faqs = getResources().getStringArray(R.array.faqs);
        // Each row is inflated from faq_item, with the question text placed in its label view.
        setListAdapter(new ArrayAdapter<>(this, R.layout.faq_item, R.id.label, faqs));

        ListView lv = getListView();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position,
                                    long id) {

                Intent i = new Intent(getApplicationContext(), Answers.class);
                // ArrayAdapter uses each row's position as its id, so the array order must match
                // the branches in Answers: the third row sends 2 and shows faq_login.
                i.putExtra("faq", id);
                startActivity(i);
            }
        });
    }
}
