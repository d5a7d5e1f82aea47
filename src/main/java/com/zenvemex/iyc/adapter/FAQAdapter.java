/*
 * Binds each FAQInfo in the list to a row_faq row, putting the question text in the toggle view
 * and the answer text in the expandable view.
 */
package com.zenvemex.iyc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.gson.FAQInfo;

import java.util.ArrayList;

/**
 * FAQ rows: the question is the toggle, the answer the view that slides open.
 */
public class FAQAdapter extends ArrayAdapter<FAQInfo> {

    public FAQAdapter(Context context, ArrayList<FAQInfo> faq) {
        super(context, R.layout.row_faq, faq);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when the list offers no recycled view; a recycled row keeps its
        // views and only gets new text.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_faq, parent, false);
        }
        FAQInfo info = getItem(position);
        ((TextView) convertView.findViewById(R.id.toggle)).setText(info.question);
        ((TextView) convertView.findViewById(R.id.expandable)).setText(info.answer);
        return convertView;
    }
}
